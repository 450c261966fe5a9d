/*
 * Holds a tree of applications: each category keeps its own list and a list of child categories.
 * ApplicationsIterator walks the whole tree depth-first, yielding a category's applications before
 * those of its children. clear resets the counter and empties both lists.
 */
package com.syrorio.shelp.utils.software.types.category;

import com.syrorio.shelp.utils.software.types.Application;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class SoftwareCategory<T extends Application> {
	private ArrayList<T> applications = new ArrayList<>();
	private ArrayList<SoftwareCategory<T>> childCategories = new ArrayList<>();
	private Class<T> persistentClass;

	public SoftwareCategory(Class<T> persistentClass) {
		this.persistentClass = persistentClass;
	}

	/**
	 * Counts addApplication calls since construction or the last clear; child categories do not
	 * add to it.
	 */
	private int recursiveApplicationCount = 0;

	public void addApplication(T application) {
		applications.add(application);
		recursiveApplicationCount++;
	}

	public ArrayList<T> getApplications() {
		return applications;
	}

	public int getRecursiveApplicationCount() {
		return recursiveApplicationCount;
	}

	/**
	 * Serves as its own Iterable, so one instance supports a single for-each pass; hasNext
	 * advances the position, so each hasNext call must be followed by exactly one next.
	 */
	public static class ApplicationsIterator<T extends Application> implements Iterable<T>, Iterator<T> {
		private LinkedList<SoftwareCategory<T>> queue = new LinkedList<>();
		private SoftwareCategory<T> current;
		private int currentIndex;

		public ApplicationsIterator(SoftwareCategory<T> main) {
			queue.add(main);
		}

		@Override
		public boolean hasNext() {
			if (current != null) {
				currentIndex++;
			}

			if (current == null || currentIndex >= current.getApplications().size()) {
				if (queue.size() == 0) {
					return false;
				} else {
					current = queue.removeFirst();

					if (current.childCategories != null) {
						// Children are pushed onto the front in reverse, so the first child comes
						// next; with children A and B, the order is this category, then A and its
						// subtree, then B.
						for (int i = current.childCategories.size() - 1; i >= 0; i--) {
							queue.addFirst(current.childCategories.get(i));
						}
					}

					if (current.applications == null || current.applications.size() == 0) {
						// An empty category yields nothing, but its children were already queued,
						// so recursing continues with them.
						return hasNext();
					}

					currentIndex = 0;
				}
			}

			return true;
		}

		@Override
		public T next() {
			if (current == null || current.applications == null) {
				return null;
			} else {
				return current.applications.get(currentIndex);
			}
		}

		@Override
		public void remove() {
		}

		@Override
		public Iterator<T> iterator() {
			return this;
		}
	}

	public void clear() {
		this.recursiveApplicationCount = 0;
		applications.clear();
		childCategories.clear();
	}
}
