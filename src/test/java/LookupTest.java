/*
 * Checks the look-up that starts from a row's full-text view. A second FIRE lists the titles
 * matching the row's text in interface mode 1. FIRE on a match opens that page one level deeper,
 * and back returns to the page with its row kept. The last test opens grid entry 5, checks that
 * the grid and depth stay, and then moves on to History.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Looking a row's text up among the titles from the full-text view, and the URL entry (grid entry 5). */
public class LookupTest {
	GameCanvas canvas;

	@Before
	public void start() throws Exception {
		canvas = Host.start();
	}

	/** Opens the page at a row of Articles, then the full text of its row and looks it up. */
	private void lookUp(int article, int row) throws Exception {
		// Each DOWN moves one row, so article 1 is London and article 2 is Free article, as the
		// other tests' titles show.
		Host.openTop(canvas, 1);
		for (int i = 0; i < article; i++) {
			Host.press(canvas, Host.DOWN);
		}
		Host.press(canvas, Host.FIRE);
		for (int i = 0; i < row; i++) {
			Host.press(canvas, Host.DOWN);
		}
		// The first FIRE opens the row's full text and the second looks that text up, which
		// switches interfaceMode to 1.
		Host.press(canvas, Host.FIRE, Host.FIRE);
		assertEquals(1, canvas.interfaceMode);
	}

	@Test
	public void aMatchIsListedAndOpened() throws Exception {
		// London's row 1 gives a one-entry list titled in lower case. Opening the match reaches
		// depth 3 with path id 15 and the title "Thames". Back then returns to London with row 1
		// still selected.
		lookUp(1, 1);
		assertEquals("thames", canvas.reader.title);
		assertEquals(1, canvas.reader.items.length);
		assertNotNull(canvas.findInterfaceIcon(canvas.reader.interfaceIcon, 0));
		Host.press(canvas, Host.FIRE);
		assertEquals(0, canvas.interfaceMode);
		assertEquals(3, canvas.depth);
		assertEquals(15, canvas.pathIds[3]);
		assertEquals("Thames", canvas.reader.title);
		Host.press(canvas, Host.SOFT_RIGHT);
		assertEquals(2, canvas.depth);
		assertEquals("London", canvas.reader.title);
		assertEquals(1, canvas.reader.selected);
	}

	@Test
	public void backLeavesTheListForThePage() throws Exception {
		// Back from the list skips the full-text view it came from: the page at depth 2 returns
		// with row 2 selected and inSubpage false.
		lookUp(1, 2);
		assertEquals("москва", canvas.reader.title);
		Host.press(canvas, Host.SOFT_RIGHT);
		assertEquals(0, canvas.interfaceMode);
		assertEquals(2, canvas.depth);
		assertEquals("London", canvas.reader.title);
		assertEquals(2, canvas.reader.selected);
		assertFalse(canvas.reader.inSubpage);
	}

	@Test
	public void aTextThatMatchesNothingShowsTheEmptyState() throws Exception {
		// Free article's row 1 matches nothing, so the only row is the empty-state text
		// texts[3][0] with no icon. FIRE on it keeps the same reader in mode 1.
		lookUp(2, 1);
		assertArrayEquals(canvas.texts[3][0], canvas.reader.items[0]);
		assertNull(canvas.findInterfaceIcon(canvas.reader.interfaceIcon, 0));
		PageReader list = canvas.reader;
		Host.press(canvas, Host.FIRE);
		assertSame(list, canvas.reader);
		assertEquals(1, canvas.interfaceMode);
	}

	@Test
	public void aUrlEntryIsHandedToThePlatformAndTheGridStays() throws Exception {
		ItemSelector grid = canvas.grid;
		// Entry 5 leaves the grid object, the depth 0 and the grid in place, and sets the title to
		// "Website". LEFT then selects entry 4, History.
		Host.openTop(canvas, 5);
		assertSame(grid, canvas.grid);
		assertEquals(0, canvas.depth);
		assertEquals("Website", canvas.title);
		Host.press(canvas, Host.LEFT, Host.FIRE);
		assertEquals(1, canvas.depth);
		assertEquals("History", canvas.reader.title);
	}
}
