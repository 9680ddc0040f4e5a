import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Asks for the player's name and email, starting from the stored registration; OK goes on to the
 * menu's country screen (state 60).
 */
final class RegistrationForm extends Form implements CommandListener {
	TaxiRace midlet;
	TextField nameField;
	TextField emailField;
	String name;
	String email;
	String country;
	int score;
	boolean submitPending;

	RegistrationForm(TaxiRace midlet) {
		super("Registration");
		this.midlet = midlet;
		// The stored record is name, email and country, each followed by "::".
		String record = midlet.scoreStore.userRecord;
		int nameEnd = record.indexOf("::");
		int emailEnd = record.indexOf("::", nameEnd + 2);
		if (emailEnd != -1) {
			name = record.substring(0, nameEnd);
			email = record.substring(nameEnd + 2, emailEnd);
			country = record.substring(emailEnd + 2, record.indexOf("::", emailEnd + 2));
		}
		nameField = new TextField("Name", name, 30, TextField.ANY);
		emailField = new TextField("Email", email, 60, TextField.EMAILADDR);
		append(nameField);
		append(emailField);
		addCommand(new Command("OK", Command.OK, 1));
		setCommandListener(this);
	}

	/**
	 * Takes the entered name and email and the run's score.
	 */
	final void save() {
		name = nameField.getString();
		email = emailField.getString();
		score = midlet.gameCanvas.score;
	}

	public void commandAction(Command command, Displayable displayable) {
		midlet.menuCanvas.state = 60;
		midlet.display.setCurrent(midlet.menuCanvas);
	}
}
