/**
 * Runs on its own thread and drives the screen that activeScreen names every 60 ms: 0 the menu,
 * 1 the game canvas, 3 the submit screen. Any other value drives nothing.
 */
final class GameLoop implements Runnable {
	TaxiRace midlet;
	volatile int activeScreen;
	volatile boolean running = true;

	GameLoop(TaxiRace midlet) {
		this.midlet = midlet;
	}

	public void run() {
		while (running) {
			try {
				switch (activeScreen) {
					case 0:
						// The menu never repaints by itself; its splash and transition states
						// advance one step per paint.
						midlet.menuCanvas.requestRepaint();
						break;
					case 1:
						midlet.gameCanvas.step();
						midlet.gameCanvas.repaint();
						break;
					case 3:
						midlet.submitScreen.repaint();
						break;
				}
				Thread.sleep(60);
			} catch (Exception error) {
			}
		}
	}
}
