/*
 * Each test puts menuCanvas into a given state, sends keys and paints through Phone, then checks
 * the menu's state and page fields; the score test also drives ScoreStore.save directly through
 * gameCanvas.score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The main menu and the screens it opens, with the game loop held.
 */
public class MenuTest {
	@Test
	public void mainMenuWrapsBothWaysAndOpensStatesTenToFifteen() throws Exception {
		TaxiRace midlet = Phone.held();
		midlet.menuCanvas.state = 2;
		midlet.menuCanvas.menuIndex = 0;
		// From item 0, UP wraps to item 5 and DOWN then wraps back to 0, so the main menu has six
		// items.
		Phone.press(midlet, Phone.UP);
		assertEquals(5, midlet.menuCanvas.menuIndex);
		Phone.press(midlet, Phone.DOWN);
		assertEquals(0, midlet.menuCanvas.menuIndex);
		for (int i = 0; i < 6; i++) {
			// State and index are set again on each pass because FIRE moves the menu out of state
			// 2.
			midlet.menuCanvas.state = 2;
			midlet.menuCanvas.menuIndex = i;
			Phone.paint(midlet);
			Phone.press(midlet, Phone.FIRE);
			assertEquals(10 + i, midlet.menuCanvas.state);
		}
	}

	@Test
	public void instructionsScrollEightOfThirteenLinesAndFireGoesBack() throws Exception {
		TaxiRace midlet = Phone.held();
		midlet.menuCanvas.state = 11;
		for (int i = 0; i < 7; i++) {
			Phone.press(midlet, Phone.DOWN);
			Phone.paint(midlet);
		}
		assertEquals(5, midlet.menuCanvas.instructionPage);
		for (int i = 0; i < 7; i++) {
			Phone.press(midlet, Phone.UP);
		}
		// The seven UP presses from 5 stop at 0 rather than going below it.
		assertEquals(0, midlet.menuCanvas.instructionPage);
		Phone.press(midlet, Phone.FIRE);
		assertEquals(2, midlet.menuCanvas.state);
	}

	@Test
	public void topScoreShowsTheFiveBestHighestFirstKeptAcrossRuns() throws Exception {
		TaxiRace midlet = Phone.held();
		int[] scores = { 300, 500, 100, 400, 200, 600, 50 };
		for (int i = 0; i < scores.length; i++) {
			midlet.gameCanvas.score = scores[i];
			midlet.scoreStore.save();
		}
		// The first five saves fill 500, 400, 300, 200, 100; 600 goes first and pushes 100 out,
		// and 50 beats none.
		assertArrayEquals(new int[] { 600, 500, 400, 300, 200 }, midlet.scoreStore.topScores);
		// A fresh ScoreStore reads the record store again, so equal arrays show the scores were
		// written there.
		assertArrayEquals(midlet.scoreStore.topScores, new ScoreStore(midlet).topScores);
		midlet.menuCanvas.state = 12;
		Phone.paint(midlet);
		Phone.press(midlet, Phone.FIRE);
		assertEquals(2, midlet.menuCanvas.state);
	}

	@Test
	public void aboutIsShownAndFireGoesBack() throws Exception {
		TaxiRace midlet = Phone.held();
		midlet.menuCanvas.state = 14;
		Phone.paint(midlet);
		Phone.press(midlet, Phone.FIRE);
		assertEquals(2, midlet.menuCanvas.state);
	}
}
