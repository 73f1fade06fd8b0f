/*
 * Drives the settings rows through their questions, checks that the pages follow the settings, and
 * checks that a new GameCanvas reads the saved state back. The last test checks that History lists
 * the articles opened, newest first. answer sends FIRE, waits for the question with showsDialog,
 * then presses the reply.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The settings rows (grid entry 3: images, hyphenation, extra, full version, about, reset) and the history (entry 4). */
public class SettingsTest {
	/**
	 * Grid indices of the Settings and History entries, as used by Host.openTop.
	 */
	static final int SETTINGS = 3, HISTORY = 4;
	GameCanvas canvas;

	@Before
	public void start() throws Exception {
		canvas = Host.start();
	}

	/** Asks the question of the selected settings row and answers it. */
	private void answer(int question, int key) throws Exception {
		// This is send, not press, because the question is awaited by showsDialog before the reply
		// key is pressed.
		Host.send(canvas, Host.FIRE);
		assertTrue(Host.showsDialog(canvas, question));
		Host.press(canvas, key);
	}

	private void openLondon() throws Exception {
		Host.openTop(canvas, 1);
		Host.press(canvas, Host.DOWN, Host.FIRE);
		assertEquals("London", canvas.reader.title);
	}

	@Test
	public void aToggleIsConfirmedOrRefusedAndThePagesFollow() throws Exception {
		Host.openTop(canvas, SETTINGS);
		assertEquals("31", Host.text(canvas.reader.items[0]));
		// FIRE confirms question 24 and turns images off. SOFT_RIGHT refuses the same question, so
		// images stay off, and Free article then has no "<i" rows.
		answer(24, Host.FIRE);
		assertFalse(canvas.imagesEnabled);
		answer(24, Host.SOFT_RIGHT);
		assertFalse(canvas.imagesEnabled);
		Host.press(canvas, Host.SOFT_RIGHT);
		Host.openTop(canvas, 1);
		Host.press(canvas, Host.DOWN, Host.DOWN, Host.FIRE);
		for (int i = 0; i < canvas.reader.items.length; i++) {
			assertFalse(Host.text(canvas.reader.items[i]).startsWith("<i"));
		}
	}

	@Test
	public void extraContentNeedsTheFullVersion() throws Exception {
		Host.openTop(canvas, SETTINGS);
		Host.press(canvas, Host.DOWN, Host.DOWN);
		assertEquals("36", Host.text(canvas.reader.items[2]));
		// Confirming question 33 turns the extra content on. The full-version row brings the
		// purchase offer, and after DOWN the settings stay at depth 1 with row 3 selected.
		answer(33, Host.FIRE);
		assertTrue(canvas.extraEnabled);
		Host.press(canvas, Host.DOWN);
		answer(GameCanvas.TEXT_PURCHASE, Host.DOWN);
		assertEquals(1, canvas.depth);
		assertEquals(3, canvas.reader.selected);
	}

	@Test
	public void theStateIsSavedAndANewCanvasReadsItBack() throws Exception {
		// Opening London adds it to the history, and the two backs return to the grid.
		openLondon();
		Host.press(canvas, Host.SOFT_RIGHT, Host.SOFT_RIGHT);
		Host.openTop(canvas, SETTINGS);
		Host.press(canvas, Host.DOWN);
		answer(34, Host.FIRE);
		Host.press(canvas, Host.SOFT_RIGHT);
		GameCanvas next;
		// Holding canvas.frame, the lock Host.idle waits on, the new canvas is built while the
		// running one handles no key.
		synchronized (canvas.frame) {
			next = new GameCanvas();
		}
		assertFalse(next.altTextMode);
		assertTrue(next.imagesEnabled);
		assertArrayEquals(new String[] {"London"}, next.generatedItems);
		// The saved selection is grid entry 3 and settings row 1, where the canvas stood before
		// the last back.
		assertEquals(SETTINGS, next.savedSelection[0]);
		assertEquals(1, next.savedSelection[1]);
	}

	@Test
	public void resetClearsTheSettingsAndTheHistoryAndSavesThem() throws Exception {
		openLondon();
		Host.press(canvas, Host.SOFT_RIGHT, Host.SOFT_RIGHT);
		Host.openTop(canvas, SETTINGS);
		answer(24, Host.FIRE);
		// After images are turned off, five DOWNs reach the reset row. Confirming question 28
		// turns images back on and clears the history, also in a newly built canvas.
		Host.press(canvas, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN);
		assertEquals("34", Host.text(canvas.reader.items[canvas.reader.selected]));
		answer(28, Host.FIRE);
		assertTrue(canvas.imagesEnabled);
		assertNull(canvas.generatedItems);
		synchronized (canvas.frame) {
			assertNull(new GameCanvas().generatedItems);
		}
	}

	@Test
	public void theHistoryListsTheEntriesOpenedNewestFirst() throws Exception {
		Host.openTop(canvas, HISTORY);
		// The empty history shows texts[3][0], and FIRE on it opens nothing.
		assertTrue(canvas.reader.emptyList);
		assertArrayEquals(canvas.texts[3][0], canvas.reader.items[0]);
		Host.press(canvas, Host.FIRE);
		assertFalse(canvas.reader.inSubpage);
		Host.press(canvas, Host.SOFT_RIGHT);
		Host.openTop(canvas, 1);
		// Opening article 0 marks it and leaves article 1 unmarked. Opening London next puts it
		// first, ahead of Москва.
		Host.press(canvas, Host.FIRE, Host.SOFT_RIGHT);
		assertTrue(canvas.isMarked(0));
		assertFalse(canvas.isMarked(1));
		Host.press(canvas, Host.DOWN, Host.FIRE, Host.SOFT_RIGHT, Host.SOFT_RIGHT);
		Host.openTop(canvas, HISTORY);
		assertFalse(canvas.reader.emptyList);
		assertEquals("London", Host.text(canvas.reader.items[0]));
		assertEquals("Москва", Host.text(canvas.reader.items[1]));
	}
}
