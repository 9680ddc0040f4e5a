import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the game menu goes through state 23 to 15, where the loop's repaint ends the MIDlet.
 */
public class ExitTest {
	@Test
	public void exitStopsTheGameLoopAndEndsTheMidlet() throws Exception {
		TaxiRace midlet = Phone.start();
		midlet.menuCanvas.state = 3;
		midlet.menuCanvas.menuIndex = 3;
		Phone.press(midlet, Phone.FIRE);
		Phone.waitFor(() -> !midlet.gameLoop.running);
		assertFalse(midlet.gameLoop.running);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
