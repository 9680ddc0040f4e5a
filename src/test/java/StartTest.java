import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Jobs driven by the MIDlet's own game loop: the start, and a practise stage played to the kept
 * score.
 */
public class StartTest {
	@Test
	public void splashFillsOverFourteenPaintsThenIntroThenFireOpensMainMenu() throws Exception {
		TaxiRace midlet = Phone.start();
		// The loop's repaints have taken the real menu through the splash to the intro.
		assertEquals(1, midlet.menuCanvas.state);
		Phone.press(midlet, Phone.FIRE);
		assertEquals(2, midlet.menuCanvas.state);

		TaxiMenuCanvas splash = new TaxiMenuCanvas(midlet);
		for (int i = 0; i < 13; i++) {
			splash.paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
		}
		assertEquals(0, splash.state);
		splash.paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
		assertEquals(1, splash.state);
	}

	@Test
	public void practiseIsDrivenToTheDestinationAndItsScoreKept() throws Exception {
		TaxiRace midlet = Phone.start();
		midlet.menuCanvas.state = 31;
		midlet.menuCanvas.modeIndex = 0;
		Phone.press(midlet, Phone.FIRE, Phone.FIRE);
		Phone.waitFor(() -> midlet.gameCanvas.gameStarted);
		assertSame(midlet.gameCanvas, midlet.display.getCurrent());

		// Stage 0's destination is at column 21, row 12: right to the edge, then down.
		midlet.gameCanvas.keyPressed(Canvas.KEY_NUM6);
		Phone.waitFor(() -> midlet.gameCanvas.taxiX == 420 && midlet.gameCanvas.dirX == 0);
		midlet.gameCanvas.keyPressed(Canvas.KEY_NUM8);
		Phone.waitFor(() -> midlet.menuCanvas.state == 33);
		assertTrue(midlet.gameCanvas.finished);
		assertTrue(midlet.gameCanvas.score > 0);

		Phone.press(midlet, Phone.FIRE);
		assertEquals(29, midlet.menuCanvas.state);
		Phone.press(midlet, 35);
		assertEquals(2, midlet.menuCanvas.state);
		assertEquals(midlet.gameCanvas.score, midlet.scoreStore.topScores[0]);
		assertEquals(midlet.gameCanvas.score, new ScoreStore(midlet).topScores[0]);
	}
}
