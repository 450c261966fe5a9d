package utils.progtools.statemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The state monitor's list of collections reachable from a source object.
 */
public class CollectionsIntrospectorTest {

	static class Holder {
		List<String> names = new ArrayList<String>();
	}

	@Test
	public void liveCollectionStaysListedAfterGarbageCollection() {
		Holder holder = new Holder();
		CollectionsIntrospector intro = new CollectionsIntrospector();
		intro.buildCollectionsList(holder, "holder");
		System.gc();
		ArrayList<NamedObject> all = intro.getAllCollections();
		assertEquals(1, all.size());
		assertSame(holder.names, all.get(0).object);
	}

	@Test
	public void listHoldingItselfIsListed() {
		Holder holder = new Holder();
		List<Object> self = new ArrayList<Object>();
		self.add(self);
		holder.names = (List) self;
		CollectionsIntrospector intro = new CollectionsIntrospector();
		intro.buildCollectionsList(holder, "holder");
		assertSame(self, intro.getAllCollections().get(0).object);
	}
}
