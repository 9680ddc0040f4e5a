import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Sends a finished run's score with the registration to the game's server and shows the outcome;
 * any key returns to the main menu.
 */
final class SubmitScreen extends Canvas {
	TaxiRace midlet;
	String message = "";

	SubmitScreen(TaxiRace midlet) {
		this.midlet = midlet;
	}

	/**
	 * Sends the score, the name and the registered email and country; message becomes the
	 * server's answer, or says that sending failed.
	 */
	final void submit(int score, String name) {
		message = "Sending...";
		try {
			String urlStr = "http://www.kestrelsoft.example/backend/submitscore1.asp?game=TaxiRace&score=" + score + "&name=" + TaxiMenuCanvas.urlEncode(name) + "&email=" + TaxiMenuCanvas.urlEncode(midlet.registrationForm.email) + "&country=" + TaxiMenuCanvas.urlEncode(midlet.registrationForm.country);
			HttpConnection conn = (HttpConnection) Connector.open(urlStr);
			InputStream in = conn.openInputStream();
			StringBuffer answer = new StringBuffer();
			int b;
			while ((b = in.read()) != -1) {
				answer.append((char) b);
			}
			in.close();
			conn.close();
			message = answer.toString();
		} catch (Exception error) {
			message = "Sending failed";
		}
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		TextRenderer.drawString(graphics, message, getWidth() / 2, 40, 20, TextRenderer.highlightStyle);
		TextRenderer.drawString(graphics, "Press any key", getWidth() / 2, 80, 20, TextRenderer.normalStyle);
	}

	public final void keyPressed(int keyCode) {
		midlet.menuCanvas.state = 2;
		midlet.gameLoop.activeScreen = 0;
		midlet.display.setCurrent(midlet.menuCanvas);
	}
}
