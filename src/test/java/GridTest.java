/*
 * Drives the menu grid of a freshly started MIDlet with key presses and checks where the selection
 * lands and what each entry opens. The @Before method restarts the MIDlet for every test, so each
 * one begins at depth 0 with entry 0 selected.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The start and the main menu grid: buy, Articles, Quiz, Settings, History, Website, four a row. */
public class GridTest {
	GameCanvas canvas;

	@Before
	public void start() throws Exception {
		canvas = Host.start();
	}

	@Test
	public void movesInTheGridAndOpensTheSelectedEntry() throws Exception {
		assertEquals(0, canvas.depth);
		assertEquals(6, canvas.grid.labels.length);
		// Six labels at four a row: RIGHT takes entry 0 to 1, and DOWN adds a row of four, giving
		// 5.
		Host.press(canvas, Host.RIGHT, Host.DOWN);
		assertEquals(5, canvas.grid.selectedIndex);
		Host.press(canvas, Host.LEFT, Host.UP);
		assertEquals(0, canvas.grid.selectedIndex);
		// Entry 1 is Articles: opening it clears the grid, raises the depth to 1 and records path
		// id 2 with its title at index 1.
		Host.press(canvas, Host.RIGHT, Host.FIRE);
		assertNull(canvas.grid);
		assertEquals(1, canvas.depth);
		assertEquals(2, canvas.pathIds[1]);
		assertEquals("Articles", canvas.pathTitles[1]);
		assertTrue(canvas.reader.isFolder);
		assertEquals("Москва", Host.text(canvas.reader.items[0]));
	}

	@Test
	public void theBuyEntryBringsThePurchaseOfferAndTheGridStays() throws Exception {
		ItemSelector grid = canvas.grid;
		// This is send rather than press, because showsDialog does the waiting. The RIGHT that
		// follows answers the offer without replacing the grid or moving its selection.
		Host.send(canvas, Host.FIRE);
		assertTrue(Host.showsDialog(canvas, GameCanvas.TEXT_PURCHASE));
		Host.press(canvas, Host.RIGHT);
		assertSame(grid, canvas.grid);
		assertEquals(0, canvas.depth);
		assertEquals(0, grid.selectedIndex);
	}

	@Test
	public void theRightSoftKeyAtTheTopEndsTheMidlet() throws Exception {
		Host.press(canvas, Host.SOFT_RIGHT);
		assertNull(NET_Lizard.instance);
	}

	@Test
	public void theGridComesBackWithTheEntryThatWasLeft() throws Exception {
		// Three RIGHTs select entry 3 and FIRE opens it. The right soft key then goes back, and
		// the grid returns with index 3 still selected.
		Host.press(canvas, Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.FIRE, Host.SOFT_RIGHT);
		assertEquals(0, canvas.depth);
		assertEquals(3, canvas.grid.selectedIndex);
	}
}
