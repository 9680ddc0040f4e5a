import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The game canvas as the menu hands over to it, stepped by the test with the game loop held.
 * Stage 0 has its destination at column 21, row 12; stage 1 a passenger at 12, 6 and the
 * destination at 21, 21; a cell is 20 pixels.
 */
public class GameTest {
	/**
	 * Drives right to the edge, then down column 21 to the destination (stage 0's and stage 1's
	 * both lie on it).
	 */
	private static void driveRightToTheEdgeThenDownToTheDestination(TaxiGameCanvas game) {
		game.keyPressed(Canvas.KEY_NUM6);
		Phone.stepUntil(game, () -> game.taxiX == 420 && game.dirX == 0);
		game.keyPressed(Canvas.KEY_NUM8);
		Phone.stepUntil(game, () -> game.finished);
	}

	/**
	 * Drives right to column 12, down to row 6 and stops there.
	 */
	private static void driveToStageOnePassenger(TaxiGameCanvas game) {
		game.keyPressed(Canvas.KEY_NUM6);
		Phone.stepUntil(game, () -> game.taxiX == 240);
		game.keyPressed(Canvas.KEY_NUM8);
		Phone.stepUntil(game, () -> game.taxiY == 120);
		game.keyPressed(Canvas.KEY_NUM5);
		game.step();
	}

	@Test
	public void startGameLeadsThroughHowToPlayModeAndBriefingToThePannedCity() throws Exception {
		TaxiRace midlet = Phone.held();
		midlet.menuCanvas.state = 2;
		midlet.menuCanvas.menuIndex = 0;
		midlet.menuCanvas.howToPlayPage = 0;
		midlet.menuCanvas.modeIndex = 0;
		Phone.press(midlet, Phone.FIRE, Phone.DOWN);
		assertEquals(1, midlet.menuCanvas.howToPlayPage);
		Phone.paint(midlet);
		assertEquals(10, midlet.menuCanvas.state);
		Phone.press(midlet, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(32, midlet.menuCanvas.state);
		assertEquals(1, midlet.menuCanvas.modeIndex);
		Phone.paint(midlet);
		Phone.press(midlet, Phone.FIRE);
		Phone.paint(midlet);
		TaxiGameCanvas game = midlet.gameCanvas;
		Phone.waitFor(() -> midlet.display.getCurrent() == game);
		assertSame(game, midlet.display.getCurrent());
		assertEquals(1, midlet.gameLoop.activeScreen);

		// The view pans to the destination and back to the taxi before the clock starts.
		boolean destinationShown = false;
		while (!game.gameStarted) {
			game.step();
			destinationShown |= game.viewX + game.getWidth() > 420 && game.viewY + game.getHeight() > 240;
			assertEquals(0, game.playTime);
		}
		assertTrue(destinationShown);
		assertEquals(0, game.viewX + game.viewY);
	}

	@Test
	public void passengerGetsInOnlyWhenTheTaxiStopsInTheirCell() throws Exception {
		TaxiRace midlet = Phone.held();
		// Practise mode at stage 1: a passenger and no rival.
		TaxiGameCanvas game = Phone.play(midlet, 0, 1);
		game.keyPressed(Canvas.KEY_NUM6);
		Phone.stepUntil(game, () -> game.taxiX == 240);
		game.keyPressed(Canvas.KEY_NUM8);
		Phone.stepUntil(game, () -> game.taxiY == 140);
		assertTrue("driven through", game.waiting[0]);
		game.keyPressed(Canvas.KEY_NUM5);
		Phone.stepUntil(game, () -> game.dirY == 0);
		assertEquals(140, game.taxiY);
		assertTrue("stopped a cell away", game.waiting[0]);
		game.keyPressed(Canvas.KEY_NUM2);
		Phone.stepUntil(game, () -> game.taxiY == 120);
		game.keyPressed(Canvas.KEY_NUM5);
		game.step();
		assertFalse(game.waiting[0]);

		driveRightToTheEdgeThenDownToTheDestination(game);
		assertEquals(33, midlet.menuCanvas.state);
		assertFalse(game.fareLost);
	}

	@Test
	public void rivalTakesTheFareAtAWaitingPassengerOrTheDestination() throws Exception {
		TaxiRace midlet = Phone.held();
		TaxiGameCanvas game = Phone.play(midlet, 1, 1);
		Phone.stepUntil(game, () -> game.finished);
		assertTrue(game.fareLost);
		assertTrue(game.waiting[0]);

		// At full speed the taxi is at the passenger first; standing there, it loses the
		// destination to the rival.
		Phone.play(midlet, 1, 1);
		driveToStageOnePassenger(game);
		assertFalse(game.waiting[0]);
		assertFalse(game.fareLost);
		Phone.stepUntil(game, () -> game.finished);
		assertTrue(game.fareLost);
		assertEquals(33, midlet.menuCanvas.state);
		assertNull(game.cityImage);
		Phone.press(midlet, Phone.FIRE);
		assertEquals(29, midlet.menuCanvas.state);
	}

	@Test
	public void clockSplitsPlayTimeAndAFasterWinScoresMore() throws Exception {
		TaxiRace midlet = Phone.held();
		TaxiGameCanvas game = Phone.play(midlet, 0, 0);
		game.score = 0;
		game.step();
		Thread.sleep(1100);
		game.step();
		assertEquals(1, game.timeSeconds);
		game.playTime = 3661000;
		game.step();
		assertEquals(1, game.timeHours);
		assertEquals(1, game.timeMinutes);
		assertEquals(1, game.timeSeconds);

		game.playTime = 61000;
		driveRightToTheEdgeThenDownToTheDestination(game);
		assertEquals(1, game.timeMinutes);
		assertEquals(20000 - (60 + game.timeSeconds) * 100, game.score);
	}

	@Test
	public void pauseOpensTheGameMenuWhoseItemsResumeRestartOrLeave() throws Exception {
		TaxiRace midlet = Phone.held();
		TaxiGameCanvas game = Phone.play(midlet, 1, 2);
		game.keyPressed(Canvas.KEY_NUM6);
		Phone.stepUntil(game, () -> game.taxiX == 100);
		int rivalX = game.rivalX + game.rivalY;
		long playTime = game.playTime;
		game.keyPressed(-7);
		assertTrue(game.paused && game.gameStarted);
		assertEquals(3, midlet.menuCanvas.state);
		assertEquals(0, midlet.gameLoop.activeScreen);

		// Continue Game: 20, 10, then 36 hands the game back as it was, after the pan.
		Phone.press(midlet, Phone.FIRE);
		for (int i = 0; i < 3; i++) {
			Phone.paint(midlet);
		}
		Phone.waitFor(() -> midlet.display.getCurrent() == game);
		assertSame(game, midlet.display.getCurrent());
		assertFalse(game.paused);
		Phone.stepUntil(game, () -> game.gameStarted);
		assertEquals(100, game.taxiX);
		assertEquals(rivalX, game.rivalX + game.rivalY);
		assertEquals(playTime, game.playTime);

		// New Game: the how-to-play text again, not a resume.
		game.keyPressed(Canvas.KEY_POUND);
		Phone.press(midlet, Phone.DOWN, Phone.FIRE);
		Phone.paint(midlet);
		Phone.paint(midlet);
		assertEquals(10, midlet.menuCanvas.state);

		midlet.menuCanvas.state = 3;
		midlet.menuCanvas.menuIndex = 2;
		Phone.press(midlet, Phone.FIRE);
		Phone.paint(midlet);
		assertEquals(2, midlet.menuCanvas.state);
	}

	@Test
	public void aWonRaceStageGoesOnToTheNextBriefingKeepingItsScore() throws Exception {
		TaxiRace midlet = Phone.held();
		TaxiGameCanvas game = Phone.play(midlet, 1, 0);
		game.score = 0;
		driveRightToTheEdgeThenDownToTheDestination(game);
		assertFalse(game.fareLost);
		int score = game.score;
		Phone.paint(midlet);
		Phone.press(midlet, Phone.FIRE);
		assertEquals(32, midlet.menuCanvas.state);
		assertEquals(1, midlet.menuCanvas.stage);
		Phone.press(midlet, Phone.FIRE);
		Phone.paint(midlet);
		assertEquals(1, game.waiting.length);
		assertEquals(score, game.score);

		midlet.menuCanvas.state = 33;
		midlet.menuCanvas.stage = 3;
		Phone.press(midlet, Phone.FIRE);
		assertEquals(29, midlet.menuCanvas.state);
	}
}
