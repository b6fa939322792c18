/*
 * Tests the helper framework's record store and string lists inside the emulator that Driver
 * starts, which supplies the phone runtime they need. Driver runs it with in-memory record stores,
 * so the store starts empty on every run.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tt.j2me.helper.framework.RecordStoreHelper;
import com.tt.j2me.helper.framework.ResourceLoader;

/**
 * The helper framework's record store and string lists, in the phone host.
 */
public class FrameworkTest {

	@BeforeClass
	public static void start() throws Exception {
		Driver.start();
	}

	@Test
	public void aStoreOpenedTwiceStaysOpenUntilClosedTwice() {
		RecordStoreHelper store = new RecordStoreHelper();
		store.open("counted");
		assertFalse(store.hasRecords());
		assertEquals(1, store.addRecord("first"));
		// The inner open/close pair leaves the store open, which the next two writes depend on.
		store.open("counted");
		store.close();
		store.setRecord(1, "second");
		assertEquals(2, store.addRecord("third"));
		store.close();
		// hasRecords reports false once the second close balances the opens.
		assertFalse("closed", store.hasRecords());
		store.open("counted");
		// Record ids start at 1, and setRecord replaced "first" in place.
		assertArrayEquals(new String[] {"second", "third"}, store.getRecords());
		assertNull(store.getRecord(3));
		store.close();
	}

	@Test
	public void stringListsHoldTheWordsTheScreensRead() {
		ResourceLoader loader = new ResourceLoader();
		assertArrayEquals(new String[] {"Select", "Exit", "Yes", "No", "Back", "Pause"}, loader.loadStrings("softkey"));
		assertEquals(5, loader.loadStrings("mainmenu").length);
		assertEquals(4, loader.loadStrings("pause").length);
		assertEquals(2, loader.loadStrings("option").length);
		assertTrue(loader.loadStrings("about").length > 1);
		// An unknown list name yields an empty array rather than null.
		assertEquals(0, loader.loadStrings("missing").length);
	}
}
