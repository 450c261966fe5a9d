package utils.swing.simplelist.wrapper.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.wrapper.SortWrapper;

/**
 * The filtered view the program's tables show follows its list as the screens change it: cleared and refilled,
 * re-listed over the rows it had, with a filter text that is set and taken off again, and over a sorted list (the
 * administration's technicians) whose element is updated.
 */
public class FilterWrapperTest {

	SimpleList<String> list = new SimpleList<String>();
	FilterWrapper<String> view = new FilterWrapper<String>(list);

	@Test
	public void clearedListRefilledShowsOnlyTheNewElements() {
		list.setListContents(Arrays.asList("1", "2", "3"));
		list.clear();
		assertEquals("[]", view.toString());
		list.setListContents(Arrays.asList("4", "5"));
		assertEquals("[4, 5]", view.toString());
	}

	@Test
	public void filteredViewFollowsReplacedAndInsertedElements() {
		list.setListContents(Arrays.asList("a", "b", "c", "d", "e"));
		// re-listed over fewer rows: the replaced rows go
		list.setListContents(Arrays.asList("x", "y"));
		assertEquals("[x, y]", view.toString());

		list.setListContents(Arrays.asList("qa", "m", "qb", "qc"));
		view.setFilterText("q");
		assertEquals("[qa, qb, qc]", view.toString());
		view.setFilterText(null);
		assertEquals("[qa, m, qb, qc]", view.toString());
		view.setFilterText("q");
		// with the filter on, each change reaches the row that shows that element
		list.add(1, "qz");
		list.set(3, "qy");
		list.set(0, "n");
		assertEquals("[qz, qy, qc]", view.toString());
	}

	@Test
	public void viewOfASortedListKeepsItsOrderWhenAnElementIsUpdated() {
		FilterWrapper<String> sortedView = new FilterWrapper<String>(new SortWrapper<String>(list, Comparator.naturalOrder()));
		list.setListContents(Arrays.asList("m", "c"));
		list.notifyElementUpdate("m");
		assertEquals("[c, m]", sortedView.toString());
	}

	@Test
	public void filterTextHidesEveryCopyOfAnElementListedTwice() {
		list.setListContents(Arrays.asList("a", "b", "a"));
		view.setFilterText("b");
		assertEquals("[b]", view.toString());
	}

	@Test(timeout = 30000)
	public void sortedListTakesChangesFromAnotherThreadAfterItsComparatorFailed() throws Exception {
		SortWrapper<String> sorted = new SortWrapper<String>(list, (a, b) -> {
			if (a.equals("bad") || b.equals("bad"))
				throw new IllegalStateException("no order for " + a + " and " + b);
			return a.compareTo(b);
		});
		list.add("m");
		try {
			list.add("bad");
			fail("the comparator's failure reaches the caller");
		} catch (IllegalStateException expected) {
		}
		Thread other = new Thread(() -> list.add("c"));
		other.setDaemon(true);
		other.start();
		other.join(10000);
		assertFalse("a change from another thread waits for ever", other.isAlive());
		assertEquals("[c, m]", sorted.toString());
	}

	@Test(timeout = 30000)
	public void addFromAnotherThreadWaitsUntilTheBatchEnds() throws Exception {
		list.startBatch();
		Thread other = new Thread(() -> list.add("b"));
		other.setDaemon(true);
		other.start();
		other.join(500);
		list.add("a");
		list.endBatch();
		other.join(10000);
		assertEquals("[a, b]", view.toString());
	}
}
