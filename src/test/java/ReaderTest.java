/*
 * Walks the Articles tree: folders, article pages and the full-text view of a page row. Page rows
 * are block rows followed by "<>" continuation rows, and moves and selects treat such a block as a
 * unit. Each test starts in Articles at depth 1, and the demo mode stays on, which cuts the Москва
 * page after its preview.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Folders, article pages and the full-text view, from the grid's Articles entry down. */
public class ReaderTest {
	/**
	 * Digit key codes. Two presses of '3' move the selection down 2*(visibleItems-1) rows, and
	 * three of '1' bring it back to row 0.
	 */
	static final int KEY_1 = '1', KEY_3 = '3';
	GameCanvas canvas;

	@Before
	public void openArticles() throws Exception {
		canvas = Host.start();
		Host.press(canvas, Host.RIGHT, Host.FIRE);
	}

	private void openFreeArticle() throws Exception {
		Host.press(canvas, Host.DOWN, Host.DOWN, Host.FIRE);
		assertEquals("Free article", canvas.reader.title);
	}

	/** A row's text; page rows keep the line's closing '\r'. */
	private String row(int index) {
		// trim removes the closing '\r' and any padding, so the asserts compare bare text.
		return Host.text(canvas.reader.items[index]).trim();
	}

	@Test
	public void aFolderInAFolderAndBackWithTheRowKept() throws Exception {
		// Row 3 of Articles is a folder with path id 11. Back restores Articles with row 3 still
		// selected.
		Host.press(canvas, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
		assertEquals(2, canvas.depth);
		assertEquals(11, canvas.pathIds[2]);
		assertEquals("Реки - Rivers", canvas.reader.title);
		assertTrue(canvas.reader.isFolder);
		assertEquals(2, canvas.reader.items.length);
		assertEquals("Thames", row(1));
		Host.press(canvas, Host.SOFT_RIGHT);
		assertEquals(1, canvas.depth);
		assertEquals("Articles", canvas.reader.title);
		assertEquals(3, canvas.reader.selected);
	}

	@Test
	public void aPageWrapsBlocksIntoContinuationRowsAndKeepsItsImage() throws Exception {
		openFreeArticle();
		// The block at row 5 wraps into the "<>" rows 6 and 7, and lineSpans[2] holds 3, a block's
		// span of three rows.
		assertEquals("<s2402>Bold blocks open in the full-text view, like this one.", row(5));
		assertEquals("<>", row(6));
		assertEquals("<>", row(7));
		assertEquals(3, canvas.reader.lineSpans[2]);
		// The image row is also followed by two continuation rows.
		assertEquals("<i0501>", row(10));
		assertEquals("<>", row(11));
		assertEquals("<>", row(12));
		assertEquals("A plain row of text. Строка простого текста.", row(canvas.reader.items.length - 1));
	}

	@Test
	public void theDemoCutsAPageAfterItsPreview() throws Exception {
		// Москва's row 3 ends with the notice texts[8][1], and every row after it is "<>".
		Host.press(canvas, Host.FIRE);
		assertEquals("Москва", canvas.reader.title);
		String notice = Host.text(canvas.texts[8][1]);
		String last = row(3);
		assertTrue(last, last.startsWith("<s0401>Москва - столица России") && last.endsWith(notice));
		for (int i = 4; i < canvas.reader.items.length; i++) {
			assertEquals("<>", row(i));
		}
	}

	@Test
	public void theFullTextViewOpensARowAndGoesToTheNextAndBack() throws Exception {
		openFreeArticle();
		// DOWN and FIRE open row 1's full text. RIGHT moves the view to row 2 without leaving it,
		// and back keeps row 2 selected.
		Host.press(canvas, Host.DOWN, Host.FIRE);
		assertTrue(canvas.reader.inSubpage);
		assertEquals("Nothing like this", Host.text(canvas.reader.textLines[0]).trim());
		Host.press(canvas, Host.RIGHT);
		assertEquals(2, canvas.reader.selected);
		assertEquals("Волга", Host.text(canvas.reader.textLines[0]).trim());
		Host.press(canvas, Host.SOFT_RIGHT);
		assertFalse(canvas.reader.inSubpage);
		assertEquals(2, canvas.reader.selected);
	}

	@Test
	public void aContinuationRowOpensItsBlockAndTheLongTextScrolls() throws Exception {
		openFreeArticle();
		PageReader reader = canvas.reader;
		Host.press(canvas, KEY_3, KEY_3);
		assertEquals(2 * (reader.visibleItems - 1), reader.selected);
		assertEquals("<>", row(reader.selected));
		// FIRE on a "<>" row opens its whole block. The view uses the very array cached at index
		// 4, and textScrollMax above 0 means the text is longer than the view.
		Host.press(canvas, Host.FIRE);
		assertTrue(reader.inSubpage);
		assertSame(reader.cachedLines[4], reader.textLines);
		assertTrue(reader.textScrollMax > 0);
		Host.press(canvas, Host.DOWN);
		// The wait lets the scroll move before textScroll is read.
		Thread.sleep(300);
		assertTrue(reader.textScroll > 0);
	}

	@Test
	public void aMoveAtTheEndOfAPageSkipsTheRestOfABlock() throws Exception {
		openFreeArticle();
		// After the two '3' presses, one DOWN reaches the last row and skips the rest of the block
		// in between.
		Host.press(canvas, KEY_3, KEY_3, Host.DOWN);
		assertEquals(canvas.reader.items.length - 1, canvas.reader.selected);
		Host.press(canvas, KEY_1, KEY_1, KEY_1);
		assertEquals(0, canvas.reader.selected);
	}

	@Test
	public void selectOnAnInactiveBlockMovesOn() throws Exception {
		openFreeArticle();
		Host.press(canvas, Host.DOWN, Host.DOWN, Host.DOWN);
		assertTrue(row(3).startsWith("<s1401>"));
		// Row 3's block "<s1401>" does not open. FIRE moves the selection on to row 4 instead.
		Host.press(canvas, Host.FIRE);
		assertFalse(canvas.reader.inSubpage);
		assertEquals(4, canvas.reader.selected);
	}
}
