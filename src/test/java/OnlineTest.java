/*
 * A separate Java process runs stubs/ScoreServer.java on a free port, and the http.proxy
 * properties send every connection the MIDlet opens to it. The server is shared by all tests, and
 * a test that points the proxy elsewhere sets http.proxyPort back to the shared port.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registration, score submission and the global scorecard, against the score server stand-in in
 * stubs/, which the emulator reaches as its HTTP proxy.
 */
public class OnlineTest {
	private static Process server;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port; the socket is closed so the server process
		// can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The java launcher of the running JDK starts the server straight from its source file,
		// with the port as its argument.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port).inheritIO().start();
		// Tries to connect up to 100 times, 100 ms apart, so about ten seconds, until the server
		// accepts.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				break;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + port);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * Fills the form, presses OK and picks letter c, item 1 (Canada) on the country screen.
	 */
	private static void register(TaxiRace midlet, String name, String email) {
		midlet.registrationForm.nameField.setString(name);
		midlet.registrationForm.emailField.setString(email);
		// commandAction reads neither argument, so a null command is enough to leave the form for
		// state 60.
		midlet.registrationForm.commandAction(null, midlet.registrationForm);
		assertEquals(60, midlet.menuCanvas.state);
		// Starting from index 0 makes the key presses pick the same country on every run.
		midlet.menuCanvas.countryIndex = 0;
		Phone.press(midlet, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
	}

	@Test
	public void yesRegistersSavesAndSendsTheScoreAndShowsTheRank() throws Exception {
		TaxiRace midlet = Phone.held();
		midlet.gameCanvas.score = 12345;
		midlet.menuCanvas.state = 29;
		// Key code 42 is the star key; in state 29 it opens the registration form.
		Phone.press(midlet, 42);
		Phone.waitFor(() -> midlet.display.getCurrent() == midlet.registrationForm);
		assertSame(midlet.registrationForm, midlet.display.getCurrent());
		register(midlet, "Ann Lee", "ann@example.com");
		assertEquals("Ann Lee::ann@example.com::Canada::", midlet.scoreStore.userRecord);
		// A new ScoreStore finds 12345 on top, so registering also saved the score to the record
		// store.
		assertEquals(12345, new ScoreStore(midlet).topScores[0]);
		// Screen 3 makes the game loop repaint the submit screen.
		assertEquals(3, midlet.gameLoop.activeScreen);
		// The message is the assertion text, so a failure shows the server's answer.
		assertTrue(midlet.submitScreen.message, midlet.submitScreen.message.startsWith("Your rank: "));

		midlet.submitScreen.keyPressed(Phone.FIRE);
		assertEquals(2, midlet.menuCanvas.state);
		assertEquals(0, midlet.gameLoop.activeScreen);
	}

	@Test
	public void globalScorecardShowsTenRowsFromTheServerOrGoesBackWithout() throws Exception {
		TaxiRace midlet = Phone.held();
		midlet.registrationForm.email = "bo@example.com";
		// Sends 777 for Bo first, so the scorecard loaded below has to contain "Bo 777".
		midlet.submitScreen.submit(777, "Bo");
		midlet.menuCanvas.state = 13;
		// Key code 35, the pound key, leaves the scorecard screen without loading.
		Phone.press(midlet, 35);
		assertEquals(2, midlet.menuCanvas.state);

		midlet.menuCanvas.state = 13;
		Phone.press(midlet, 42);
		// The load does not finish inside the key press, so the test waits for state 28.
		Phone.waitFor(() -> midlet.menuCanvas.state == 28);
		assertEquals(28, midlet.menuCanvas.state);
		assertEquals(10, midlet.menuCanvas.highScores.length);
		assertTrue(String.join("|", midlet.menuCanvas.highScores).contains("Bo 777"));
		for (int i = 0; i < 7; i++) {
			Phone.press(midlet, Phone.DOWN);
			Phone.paint(midlet);
		}
		assertEquals(5, midlet.menuCanvas.scrollIndex);
		Phone.press(midlet, Phone.FIRE);
		assertEquals(2, midlet.menuCanvas.state);

		// With no server the scorecard goes back to the main menu and the submit screen says so.
		System.setProperty("http.proxyPort", "1");
		midlet.menuCanvas.state = 13;
		Phone.press(midlet, -6);
		Phone.waitFor(() -> midlet.menuCanvas.state == 2);
		assertEquals(2, midlet.menuCanvas.state);
		midlet.submitScreen.submit(1, "Bo");
		assertEquals("Sending failed", midlet.submitScreen.message);
		System.setProperty("http.proxyPort", "" + port);
	}

	@Test
	public void aScorecardOfOneEntryShowsAndTheKeysStayFreeWhileItLoads() throws Exception {
		TaxiRace midlet = Phone.held();
		// The latch holds back the answer until the test has seen the menu still in state 13 after
		// the key press.
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer oneEntry = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		oneEntry.createContext("/", exchange -> {
			try {
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException stop) {
			}
			// A length of 0 sends the body in chunks, and closing the exchange ends it.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("1. Di 9~~{1".getBytes());
			exchange.close();
		});
		oneEntry.start();
		System.setProperty("http.proxyPort", "" + oneEntry.getAddress().getPort());
		midlet.menuCanvas.state = 13;
		Phone.press(midlet, 42);
		assertEquals(13, midlet.menuCanvas.state);
		answer.countDown();
		Phone.waitFor(() -> midlet.menuCanvas.state == 28);
		oneEntry.stop(0);
		// The shared port is restored before the asserts, so a failed assert does not leave the
		// proxy on the stopped server.
		System.setProperty("http.proxyPort", "" + port);
		assertEquals(28, midlet.menuCanvas.state);
		// The first row is the text of the answer before its "~~".
		assertEquals("1. Di 9", midlet.menuCanvas.highScores[0]);
		Phone.paint(midlet);
	}

	@Test
	public void theRegistrationComesBackIntoTheFormAfterARestart() throws Exception {
		TaxiRace midlet = Phone.held();
		// With no submission pending, choosing the country ends in the main menu, state 2, instead
		// of sending a score.
		midlet.registrationForm.submitPending = false;
		midlet.menuCanvas.state = 29;
		register(midlet, "Cy", "cy@example.com");
		assertEquals(2, midlet.menuCanvas.state);

		// startApp builds the store and then the form, as a new run does.
		midlet.scoreStore = new ScoreStore(midlet);
		midlet.registrationForm = new RegistrationForm(midlet);
		// The new form takes the name, email and country back out of the record that the new
		// ScoreStore read.
		assertEquals("Cy", midlet.registrationForm.nameField.getString());
		assertEquals("cy@example.com", midlet.registrationForm.email);
		assertEquals("Canada", midlet.registrationForm.country);
	}
}
