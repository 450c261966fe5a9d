/*
 * Presents a filtered view of a source EventList. It holds only the source elements whose text
 * matches the filter tokens, in source order, and listens to the source to stay current.
 * filterIndexToListIndex is an ascending array that maps each view position to its source index,
 * so binary search finds where a source index sits in the view. Filter changes go through
 * doFilter, which removes elements that no longer match and inserts newly matching ones. Source
 * events adjust the view and the mapping, and each batch of changes is wrapped in
 * startBatch/endBatch within try/finally.
 */
package utils.swing.simplelist.wrapper.filter;

import java.util.ArrayList;
import java.util.HashSet;

import utils.swing.simplelist.EventList;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.listener.ListEvent;
import utils.swing.simplelist.listener.ListListener;

public class FilterWrapper<E> extends SimpleList<E> implements ListListener<E> {

	protected EventList<E> listToBeFiltered;
	private boolean caseSensitive = true;
	private boolean useSpaceAsAnd = true;
	/**
	 * Null means no filter, so every element is included.
	 */
	private String[] filterTextSplit;
	/**
	 * Ascending source indices, one per view position; only the first filterIndexToListIndexSize
	 * entries are valid.
	 */
	private int[] filterIndexToListIndex = new int[100];
	private int filterIndexToListIndexSize = 0;

	public FilterWrapper(EventList<E> listToBeFiltered) {
		this.listToBeFiltered = listToBeFiltered;
		listToBeFiltered.addListListener(this);
	}

	// Mapping: filterIndexToListIndex[filterIndex] -> value is listIndex
	// -1 == not present.
	// The array is expanded by a fixed percentage.
	private void grow(int size) {
		if (size > filterIndexToListIndex.length) {
			// Example: capacity 100 and size 101 give 151. Only the used entries are copied.
			final int[] newArray = new int[(int) (Math.max(filterIndexToListIndex.length, size) * 1.5)];
			System.arraycopy(filterIndexToListIndex, 0, newArray, 0, filterIndexToListIndexSize);
			filterIndexToListIndex = newArray;
		}
	}

	private void removeFilterIndex(final int filterIndex) {
		// A negative index (element not in the view) leaves the mapping unchanged.
		if (filterIndex >= 0) {
			// The last entry needs no shift; it is marked -1 and dropped by the size decrement.
			if ((filterIndex + 1) >= filterIndexToListIndexSize) {
				filterIndexToListIndex[filterIndex] = -1;
			} else {
				try {
					System.arraycopy(filterIndexToListIndex, filterIndex + 1, filterIndexToListIndex, filterIndex,
							filterIndexToListIndexSize - filterIndex - 1);
				} catch (final ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
			filterIndexToListIndexSize--;
		}
	}

	private void insertListIndexForFilterIndex(final int listIndex) {
		// The position is looked up before shifting, against the old indices. Example: map
		// [0,2,5], insert at source 2 gives position 1, shift to [0,3,6], store to get [0,2,3,6].
		final int filterIndex = getFilterIndexForListIndex(listIndex);
		incrementSubsequentIndices(listIndex);
		insertListIndexForFilterIndex(listIndex, filterIndex);
	}

	// Stores a mapping for an element already in the source; inserts into the source shift later
	// entries first.
	private void insertListIndexForFilterIndex(final int listIndex, final int filterIndex) {
		grow(filterIndexToListIndexSize + 1);
		System.arraycopy(filterIndexToListIndex, filterIndex, filterIndexToListIndex, filterIndex + 1,
				filterIndexToListIndexSize - filterIndex);
		filterIndexToListIndex[filterIndex] = listIndex;
		filterIndexToListIndexSize++;
	}

	private void decrementSubsequentIndices(final int listIndexMin) {
		for (int i = 0; i < filterIndexToListIndexSize; i++) {
			if (filterIndexToListIndex[i] >= listIndexMin) {
				filterIndexToListIndex[i]--;
			}
		}
	}

	private void incrementSubsequentIndices(final int listIndexMin) {
		for (int i = 0; i < filterIndexToListIndexSize; i++) {
			if (filterIndexToListIndex[i] >= listIndexMin) {
				filterIndexToListIndex[i]++;
			}
		}
	}

	

	private int getListIndexForFilterIndex(final int filterIndex) {
		return filterIndexToListIndex[filterIndex];
	}

	private int getFilterIndexForListIndex(final int listIndex) {
		// A miss gives the insertion point: map [0,3,6] with listIndex 4 returns -3, turned into
		// 2.
		final int result = binarySearch(filterIndexToListIndex, 0, filterIndexToListIndexSize, listIndex);
		if (result < 0) {
			return -1 * (result + 1);
		} else {
			return result;
		}
	}
	
	// Binary search over a sorted range of the array.
	// Assumes filterIndexToListIndexSize is correct.
	private static int binarySearch(final int[] a, final int fromIndex, final int toIndex, final int key) {
		int low = fromIndex;
		int high = toIndex - 1;
		while (low <= high) {
			// The unsigned shift keeps the midpoint right even if low + high overflows int.
			final int mid = (low + high) >>> 1;
			final int midVal = a[mid];
			if (midVal < key) {
				low = mid + 1;
			} else if (midVal > key) {
				high = mid - 1;
			} else {
				return mid; // key found
			}
		}
		return -(low + 1); // key not found -> say where it would be inserted.
	}

	public void stats() {
		System.out.println(
				"FilterWrapper size:" + size() + " filterIndexToListIndexSize:" + this.filterIndexToListIndexSize);
		System.out.println(this);
		final StringBuilder builder = new StringBuilder();
		builder.append("[");
		for (int i = 0; i < filterIndexToListIndexSize; i++) {
			if (i > 0) {
				builder.append(",");
			}
			builder.append(i + "->" + filterIndexToListIndex[i]);
		}
		builder.append("]");
		System.out.println(builder);
	}

	public void useSpaceAsAnd(final boolean useSpaceAsAnd) {
		this.useSpaceAsAnd = useSpaceAsAnd;
	}

	public void setCaseSensitive(final boolean cs) {
		this.caseSensitive = cs;
	}

	public void setFilterTexts(final String[] filters) {
		this.filterTextSplit = filters;
		this.doFilter();
	}

	public void setFilterText(final String text) {
		if (text != null) {
			// Splits on runs of whitespace; a leading space yields an empty first token, which
			// every string contains.
			this.filterTextSplit = text.split("\\s+");
		} else {
			this.filterTextSplit = null;
		}
		this.doFilter();
	}

	protected void doFilter() {
		// Removed Items
		startBatch();
		try {
			final ArrayList<E> elementsToRemove = new ArrayList<E>();
			final HashSet<E> elementsAlreadyIncluded = new HashSet<E>();
			// First pass records which shown elements still match; later membership checks use
			// equals and hashCode.
			for (final E object : this) {
				if (!isIncluded(object)) {
					elementsToRemove.add(object);
				} else {
					elementsAlreadyIncluded.add(object);
				}
			}
			int index;
			for (final E object : elementsToRemove) {
				index = removeAndGetIndex(object);
				removeFilterIndex(index);
			}

			// index2 tracks the view position. It advances past kept elements and newly inserted
			// ones, so insertions land in source order.
			int index2 = 0;
			E object;
			for (int i = 0; i < listToBeFiltered.size(); i++) {
				object = listToBeFiltered.get(i);
				if (elementsAlreadyIncluded.contains(object)) {
					index2++;
				} else {
					if (isIncluded(object)) {
						insertListIndexForFilterIndex(i, index2);
						this.add(index2++, object);
					}
				}
			}
		} finally {
			endBatch();
		}
	}

	protected boolean isIncluded(final E object) {
		if (filterTextSplit == null) {
			return true;
		} else if (object == null) {
			return false; // Null always excluded if there is a filterText
		} else {
			final String objectString;
			if (object instanceof Filterable) {
				objectString = ((Filterable) object).getFilterString();
			} else {
				objectString = object.toString();
			}

			// With useSpaceAsAnd off, any token found is enough, and an empty token array matches
			// nothing; case-insensitive mode lowercases both sides.
			if (!useSpaceAsAnd) {
				for (final String filter : filterTextSplit) {
					if (caseSensitive) {
						if (objectString.contains(filter)) {
							return true;
						}
					} else if (objectString.toLowerCase().contains(filter.toLowerCase())) {
						return true;
					}
				}
				return false;
			} else {
				// With useSpaceAsAnd on, every token must be found, and an empty token array
				// matches everything.
				for (final String filter : filterTextSplit) {
					if (caseSensitive) {
						if (!objectString.contains(filter)) {
							return false;
						}
					} else if (!objectString.toLowerCase().contains(filter.toLowerCase())) {
						return false;
					}
				}
				return true;
			}
		}
	}

	@Override
	public void debugDump(final String tab) {
		System.out.println(tab + "--- Filter Wrapper---");
		super.debugDump(tab);
		System.out.println(tab + "--- wrapped up ---");
		((SimpleList<E>) listToBeFiltered).debugDump(tab + "\t");
	}
	
	// Event types: 0 = insert, 1 = remove, 2 = update
	@Override
	public void listAltered(final ListEvent<E> event) {
		switch (event.getBlockType()) {
			case ListEvent.INSERT:
				startBatch();
				try {
					int listStart = event.getBlockStart();
					// This branch walks the elements forward, appending each included one and
					// mapping it to its consecutive source index.
					if (event.getBlockEnd() == listToBeFiltered.size()) { // Adding to the end
						final ArrayList<E> affectedElements = event.getAffectedElements();
						for (final E element : affectedElements) {
							if (isIncluded(element)) {
								this.add(element);
								insertListIndexForFilterIndex(listStart);
								// Otherwise not included. We don't care...
							}
							listStart++;
						}
					} else {
						final ArrayList<E> affectedElements = event.getAffectedElements();
						E o;
						// The insertion point is found once from the block start, before any
						// shifting.
						int insertionPoint = -1;
						if (affectedElements.size() > 0) {
							insertionPoint = getFilterIndexForListIndex(event.getBlockStart());
						}
						// Elements are processed last to first at the same point, so earlier ones
						// end up in front. Example: with a and b at source 3, b is mapped to 3,
						// then shifted to 4 when a is mapped to 3.
						for (int i = affectedElements.size() - 1; i >= 0; i--) {
							o = affectedElements.get(i);
							incrementSubsequentIndices(event.getBlockStart());
							if (isIncluded(o)) {
								this.add(insertionPoint, o);
								insertListIndexForFilterIndex(event.getBlockStart(), insertionPoint);
							}
						}
					}

				} finally {
					endBatch();
				}
				return;
			case ListEvent.REMOVE:
				startBatch();
				try {
					final ArrayList<E> affectedElements = event.getAffectedElements();
					int removedFilterIndex;
					for (final E element : affectedElements) {
						removedFilterIndex = removeAndGetIndex(element);
						// Need to remove it also from filterIndexToListIndex
						// Also need to reduce all others by 1 (if > than removed one)
						removeFilterIndex(removedFilterIndex);
						// Shifts once per affected element, even for elements not shown. Example:
						// map [1,3,4,7] with block 3..4 removed becomes [1,4,7] then [1,3,6], then
						// [1,6] then [1,5].
						decrementSubsequentIndices(event.getBlockStart());
					}
				} finally {
					endBatch();
				}
				break;
			case ListEvent.CHANGE:
				startBatch();
				try {
					// Each element replaces the one shown for its source index; doFilter then
					// shows or hides it.
					int listIndex = event.getBlockStart();
					for (final E element : event.getAffectedElements()) {
						// Exact match only: a source index not in the view is skipped here and
						// left to doFilter.
						final int filterIndex = binarySearch(filterIndexToListIndex, 0, filterIndexToListIndexSize, listIndex++);
						if (filterIndex >= 0) {
							set(filterIndex, element);
						}
					}
				} finally {
					endBatch();
				}
				break;
			default:
				break;
		}

		// Insert returns earlier, so only remove, change and unknown types re-run the filter.
		doFilter();
	}

	public static void main(final String[] args) {
		// Demo: source 100, 101, 102 is filtered to "101", the filter is cleared, and the view is
		// printed.
		final SimpleList<Integer> list = new SimpleList<Integer>();
		final FilterWrapper<Integer> wrapper = new FilterWrapper<Integer>(list);
		list.add(100);
		list.add(101);
		list.add(102);
		wrapper.setFilterText("101");
		wrapper.setFilterText(null);
		for (int i = 0; i < wrapper.size(); i++) {
			System.out.println(wrapper.get(i));
		}
	}

	/**
	 * Lets an element supply the text matched by isIncluded instead of toString().
	 */
	public static interface Filterable {
		public String getFilterString();
	}
}
