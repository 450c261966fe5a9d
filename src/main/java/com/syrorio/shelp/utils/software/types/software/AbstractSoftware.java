/*
 * Base for Software implementations that keeps applications and updates in two SoftwareCategory
 * trees, both also listed in allCategories. Each getter wraps a tree in a new
 * ApplicationsIterator, and the Array variants drain it into a fresh list, so every call starts a
 * new walk. The update methods here only record collectionTime.
 */
package com.syrorio.shelp.utils.software.types.software;

import com.syrorio.shelp.utils.software.types.AbstractApplication;
import com.syrorio.shelp.utils.software.types.AbstractUpdate;
import com.syrorio.shelp.utils.software.types.Application;
import com.syrorio.shelp.utils.software.types.category.SoftwareCategory;

import java.util.ArrayList;

public abstract class AbstractSoftware<T extends AbstractApplication, U extends AbstractUpdate> implements Software<T, U> {
	protected final ArrayList<SoftwareCategory<? extends Application>> allCategories = new ArrayList<>();

	protected final SoftwareCategory<T> apps;
	protected final SoftwareCategory<U> updates;

	protected long collectionTime;

	public AbstractSoftware(Class<T> tClass, Class<U> uClass) {
		apps = new SoftwareCategory<>(tClass);
		updates = new SoftwareCategory<>(uClass);

		allCategories.add(apps);
		allCategories.add(updates);
	}

	@Override
	public boolean hasUpdateDetails() {
		// True once addUpdate has been called since the last clear, because the counter grows only
		// through addApplication.
		return updates.getRecursiveApplicationCount() > 0;
	}

	public Iterable<T> getApplications() {
		return new SoftwareCategory.ApplicationsIterator<>(apps);
	}

	@Override
	public ArrayList<T> getApplicationsArray() {
		return getAsArray(getApplications());
	}

	public Iterable<U> getUpdates() {
		return new SoftwareCategory.ApplicationsIterator<>(updates);

	}

	@Override
	public ArrayList<U> getUpdatesArray() {
		return getAsArray(getUpdates());
	}

	@Override
	public void updateAvailableUpdates() {

	}

	@Override
	public void updateCurrentlyInstalledApps() {
		collectionTime = System.currentTimeMillis();
	}

	@Override
	public void updatePreviouslyInstalledApps() {
		collectionTime = System.currentTimeMillis();
	}

	/**
	 * The for-each loop calls hasNext once before each next, which is the call order
	 * ApplicationsIterator needs.
	 */
	public static <TT extends Application> ArrayList<TT> getAsArray(Iterable<TT> iterable) {
		ArrayList<TT> list = new ArrayList<>();
		for (TT app : iterable) {
			list.add(app);
		}
		return list;
	}

	public void addUpdate(U update) {
		updates.addApplication(update);
	}
}
