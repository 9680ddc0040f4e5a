import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp creates the screens and the score store once, shows the menu and starts
 * the game loop; destroyApp stops the loop.
 */
public final class TaxiRace extends MIDlet {
	Display display;
	TaxiMenuCanvas menuCanvas;
	TaxiGameCanvas gameCanvas;
	ScoreStore scoreStore;
	RegistrationForm registrationForm;
	SubmitScreen submitScreen;
	GameLoop gameLoop;

	protected void startApp() {
		if (display != null) {
			return;
		}
		display = Display.getDisplay(this);
		// The form reads the stored registration, so the store comes first.
		scoreStore = new ScoreStore(this);
		menuCanvas = new TaxiMenuCanvas(this);
		gameCanvas = new TaxiGameCanvas(this);
		registrationForm = new RegistrationForm(this);
		submitScreen = new SubmitScreen(this);
		gameLoop = new GameLoop(this);
		display.setCurrent(menuCanvas);
		new Thread(gameLoop).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		gameLoop.running = false;
	}
}
