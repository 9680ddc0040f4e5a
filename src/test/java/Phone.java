import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM, headless, as the emulator does, and drives its screens.
 * Each test class runs in a JVM of its own.
 */
final class Phone {
	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	private static TaxiRace midlet;

	/**
	 * The running MIDlet, once its game loop has taken the splash to the intro.
	 */
	static synchronized TaxiRace start() throws InterruptedException {
		if (midlet == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "TaxiRace" });
			midlet = (TaxiRace) MIDletBridge.getCurrentMIDlet();
			waitFor(() -> midlet.menuCanvas.state != 0);
		}
		return midlet;
	}

	/**
	 * The started MIDlet with its game loop stopped, so that the test alone paints and steps.
	 */
	static TaxiRace held() throws InterruptedException {
		start().gameLoop.running = false;
		Thread.sleep(200);
		return midlet;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	static void press(TaxiRace midlet, int... keys) {
		for (int key : keys) {
			midlet.menuCanvas.keyPressed(key);
		}
	}

	static void paint(TaxiRace midlet) {
		midlet.menuCanvas.paint(Image.createImage(176, 220).getGraphics());
	}

	static void stepUntil(TaxiGameCanvas game, BooleanSupplier done) {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			game.step();
		}
	}

	/**
	 * Starts the given mode and stage through the menu's hand-over (state 35) and steps through
	 * the opening pan, once the display has switched, so that no menu paint is still to come.
	 */
	static TaxiGameCanvas play(TaxiRace midlet, int mode, int stage) throws InterruptedException {
		midlet.menuCanvas.modeIndex = mode;
		midlet.menuCanvas.stage = stage;
		midlet.menuCanvas.state = 35;
		paint(midlet);
		waitFor(() -> midlet.display.getCurrent() == midlet.gameCanvas);
		stepUntil(midlet.gameCanvas, () -> midlet.gameCanvas.gameStarted);
		return midlet.gameCanvas;
	}
}
