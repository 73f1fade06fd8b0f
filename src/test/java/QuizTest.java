/*
 * Plays the quiz at grid entry 2 by keys: LEFT and RIGHT choose an answer, FIRE takes it, and a
 * dialog follows the last question. The result page then replaces the quiz in the same reader.
 * Tests switch demo mode off for full play, keep it on to see the purchase offer, change a catalog
 * name to reach the error dialog, and check that back asks before leaving.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The quiz that ships (grid entry 2): three questions sharing the answers Yes, No, Both. */
public class QuizTest {
	GameCanvas canvas;

	@Before
	public void start() throws Exception {
		canvas = Host.start();
	}

	private PageReader openQuiz() throws Exception {
		// Two RIGHTs from entry 0 select entry 2.
		Host.press(canvas, Host.RIGHT, Host.RIGHT, Host.FIRE);
		assertTrue(canvas.reader.testMode);
		return canvas.reader;
	}

	@Test
	public void theMostChosenAnswerPicksTheResult() throws Exception {
		canvas.demoMode = false;
		PageReader quiz = openQuiz();
		assertEquals("Which river are you?", canvas.title);
		assertEquals("Both", quiz.answerLabels[2]);
		// RIGHT selects No and FIRE takes it for question 0. The second FIRE takes No again for
		// question 1, leaving questionIndex at 2.
		Host.press(canvas, Host.RIGHT, Host.FIRE, Host.FIRE);
		assertEquals(2, quiz.questionIndex);
		// The two LEFTs leave Both selected, so the answers end as No, No, Both, and No is the
		// most chosen.
		Host.press(canvas, Host.LEFT, Host.LEFT);
		assertEquals(2, quiz.selectedAnswer);
		Host.send(canvas, Host.FIRE);
		// Dialog 32 only shows after the last FIRE, so this uses send and waits here. DOWN then
		// closes the dialog and ends test mode.
		assertTrue(Host.showsDialog(canvas, 32));
		Host.press(canvas, Host.DOWN);
		assertFalse(quiz.testMode);
		assertEquals("<i0507>", Host.text(quiz.items[0]));
		String result = "";
		// The loop keeps the last row whose text starts with "<s"; that row must begin the Thames
		// result.
		for (int i = 1; i < quiz.items.length; i++) {
			result = Host.text(quiz.items[i]).startsWith("<s") ? Host.text(quiz.items[i]) : result;
		}
		assertTrue(result, result.startsWith("<s0400>You are the Thames"));
	}

	@Test
	public void theDemoStopsAtTheFirstAnswer() throws Exception {
		PageReader quiz = openQuiz();
		// In demo mode the first answer brings the purchase offer. After DOWN the quiz is still in
		// test mode at question 0.
		Host.send(canvas, Host.FIRE);
		assertTrue(Host.showsDialog(canvas, GameCanvas.TEXT_PURCHASE));
		Host.press(canvas, Host.DOWN);
		assertTrue(quiz.testMode);
		assertEquals(0, quiz.questionIndex);
	}

	@Test
	public void aQuizWithoutItsKeyRowReportsTheDataErrorAndTheProgramGoesOn() throws Exception {
		canvas.demoMode = false;
		// This catalog name leaves the quiz without its key row. Closing dialog 32 then brings
		// TEXT_ERROR, and DOWN, FIRE return to the grid.
		canvas.catalog[3][0] = "tesbad";
		openQuiz();
		Host.send(canvas, Host.FIRE);
		assertTrue(Host.showsDialog(canvas, 32));
		Host.send(canvas, Host.DOWN);
		assertTrue(Host.showsDialog(canvas, GameCanvas.TEXT_ERROR));
		Host.press(canvas, Host.DOWN, Host.FIRE);
		assertEquals(0, canvas.depth);
		assertNotNull(canvas.grid);
	}

	@Test
	public void backAsksAndLeavesOnlyWhenConfirmed() throws Exception {
		PageReader quiz = openQuiz();
		// Back asks question 36. SOFT_RIGHT refuses and keeps the same reader, while FIRE confirms
		// and returns to the grid at depth 0.
		Host.send(canvas, Host.SOFT_RIGHT);
		assertTrue(Host.showsDialog(canvas, 36));
		Host.press(canvas, Host.SOFT_RIGHT);
		assertSame(quiz, canvas.reader);
		Host.send(canvas, Host.SOFT_RIGHT);
		assertTrue(Host.showsDialog(canvas, 36));
		Host.press(canvas, Host.FIRE);
		assertEquals(0, canvas.depth);
		assertNotNull(canvas.grid);
	}
}
