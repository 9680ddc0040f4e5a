/*
 * Runs the game's menu system as one canvas driven by the int state, from the splash bar and intro
 * through the main and in-game menus, help pages, top scores, stage briefings, the result screen,
 * the global scorecard and the country picker. paint draws the screen for the current state, and
 * some states only redirect or hand control to the game canvas when they are painted. keyPressed
 * moves the selection indices for the current state and passes the select key to onFire, which
 * picks the next state. The host midlet's gameCanvas, scoreStore and registrationForm are read and
 * written along the way. The global scorecard is fetched over HTTP on a background thread, parsed
 * into highScores, and then shown as state 28.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TaxiMenuCanvas extends Canvas {
	/**
	 * Host midlet, used for the display, the game canvas, the score store, the registration form
	 * and the game loop.
	 */
	TaxiRace midlet;
	/**
	 * Current screen number, read by paint, keyPressed and onFire; starts at 0 (splash). Main-menu
	 * choices map to 10-15 and in-game menu choices to 20-23.
	 */
	int state;
	/**
	 * Width in pixels of the splash progress bar's black fill; grows by 5 per paint up to 70.
	 */
	int progress;
	/**
	 * Selected row of the main menu (state 2) or in-game menu (state 3); onFire adds it to 10 or
	 * 20 to get the next state.
	 */
	int menuIndex;
	/**
	 * First global-scorecard row shown in state 28, kept between 0 and 5 by keyPressed.
	 */
	int scrollIndex;
	/**
	 * Entry count parsed from the server reply; sets the size of highScores.
	 */
	int highScoreCount;
	/**
	 * Race stage 0 to 3, reset in state 31 and advanced after each won stage in state 33.
	 */
	int stage;
	/**
	 * Selected mode: 0 is practise, 1 is race.
	 */
	int modeIndex;
	/**
	 * First instruction line shown; 13 lines with 8 visible gives a range of 0 to 5.
	 */
	int instructionPage;
	int howToPlayPage;
	String[] highScores;
	/**
	 * Raw HTTP reply text, filled by fetchHighScores and consumed from the front by
	 * parseHighScores.
	 */
	private String responseBuffer;
	int canvasWidth;
	/**
	 * Horizontal position passed to TextRenderer for menu and help text.
	 */
	int textX;
	Image introImage;
	Image menuBackground;
	Image logoImage;
	Image pressImage;
	Image dotImage;
	Image scoreImage;
	Image timeImage;
	/**
	 * Slot i holds the image for digit i; the result screen builds times and scores from these.
	 */
	Image[] digitImages = new Image[10];
	String[] mainMenuItems = { "Start Game", "Instructions", "Top Score", "Global Scorecard", "About Kestrelsoft", "Exit" };
	String[] gameMenuItems = { "Continue Game", "New Game", "Main menu", "Exit" };
	String[] modeItems = { "Practise", "Race" };
	String[] scorecardHelpLines = { "Retrieval of Global", "Scorecard will", "depend on carrier", "networks and", "handset compatibility" };
	String[] submitLines = { "Submit your score to", "compete with gamers", "all round the globe.", "(This feature will", "depend on carrier ", "networks and handset", "compatibility.)" };
	String[] aboutLines = { "Did you know that", "Fugu is a fatal", "delicacy? Now", "experience the", "same heart pounding", "but yet deliciously", "prepared menu of", "games @", "www.kestrelsoft.example.", "What r u waiting for?", "Get Hooked!" };
	String[] instructionLines = { "Initially the screen", "pans to where the", "passenger is waiting", "and to his final", "destination. Use", "your mobile keypad", "(2,4,6,8) to control", "your taxi. Press 5", "to stop to pick up", "passengers. Pick up", "and drop passengers", "before the rival", "taxi company does." };
	String[] howToPlayLines = { "Drive your taxi", "across the city", "picking up passengers", "and dropping them", "off in the shortest", "time following the", "shortest route.", "Remember you have", "competition, a rival", "taxi company is", "trying to grab your", "customers promising", "a faster service.", "You need to step", "on the pedal and", "race across town,", "each time you hear", "Yo! Taxi" };
	/**
	 * Letter strip for the country picker; index i matches row i of countries.
	 */
	String[] alphabet = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z" };
	/**
	 * Selected letter and row of countries, 0 to 25, wrapping at both ends.
	 */
	int countryIndex;
	/**
	 * Selected entry within the current countries row; reset to 0 whenever the letter changes.
	 */
	int countryItemIndex;
	/**
	 * Twenty-six rows, one per letter in alphabet order, each ending with "other"; rows with no
	 * listed country hold only "other".
	 */
	String[][] countries;

	/**
	 * Loads the splash images, then the menu images, then builds the country table. Image loading
	 * failures are ignored and leave the fields null.
	 */
	public TaxiMenuCanvas(TaxiRace midlet) {
		this.midlet = midlet;
		canvasWidth = 128;
		textX = 64;

		try {
			logoImage = Image.createImage("/fuguLogo.png");
			introImage = Image.createImage("/intro.png");
		} catch (Exception error) {
		}

		loadImages();
		countries = new String[][] { { "Algeria", "Argentina", "Armenia", "Australia", "Austria", "Azerbaijan", "other" }, { "Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei", "Bulgaria", "other" }, { "Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia", "Cuba", "Cyprus", "Czech Republic", "other" }, { "Denmark", "other" }, { "Ecuador", "Egypt", "Estonia", "Ethiopia", "other" }, { "Finland", "France", "other" }, { "Germany", "Ghana", "Greece", "other" }, { "Hong Kong", "Hungary", "other" }, { "India", "Indonesia", "Iran", "Ireland", "Israel", "Italy", "other" }, { "Jamaica", "Japan", "Jordan", "other" }, { "Kazakhstan", "Kenya", "Kuwait", "other" }, { "Latvia", "Lebanon", "Libya", "Lithuania", "other" }, { "Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico", "Morocco", "other" }, { "Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria", "Norway", "other" }, { "Oman", "other" }, { "Pakistan", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "other" }, { "Qatar", "other" }, { "Romania", "Russia", "other" }, { "Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia", "South Africa", "Spain", "Sri Lanka", "Sweden", "Switzerland", "Syria", "other" }, { "Taiwan", "Tanzania", "Thailand", "Turkey", "other" }, { "Uganda", "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay", "other" }, { "Venezuela", "Vietnam", "other" }, { "other" }, { "other" }, { "Yemen", "other" }, { "Zambia", "Zimbabwe", "other" } };
	}

	/**
	 * Loads the menu background, the press image and the scorecard images. They share one try
	 * block, so the first failure skips every load after it.
	 */
	final void loadImages() {
		try {
			menuBackground = Image.createImage("/menu.png");
			pressImage = Image.createImage("/pess.png");

			for (int i = 0; i < 10; i++) {
				// Digit i comes from /scorecard/i.png, so slot index and digit value match.
				digitImages[i] = Image.createImage("/scorecard/" + i + ".png");
			}
			dotImage = Image.createImage("/scorecard/dot.png");
			scoreImage = Image.createImage("/scorecard/score.png");
			timeImage = Image.createImage("/scorecard/time.png");
		} catch (Exception error) {
		}
	}

	/**
	 * Drops every image reference so the images can be reclaimed before the game canvas is shown
	 * in states 35 and 36. loadImages restores all of them except the logo and intro images.
	 */
	private void releaseImages() {
		logoImage = null;
		introImage = null;
		menuBackground = null;
		pressImage = null;

		for (int i = 0; i < 10; i++) {
			digitImages[i] = null;
		}
		dotImage = null;
		scoreImage = null;
		timeImage = null;
	}

	/**
	 * Draws each string on its own row, lineHeight pixels below the previous one, starting at y.
	 */
	private void drawLines(Graphics graphics, String[] items, int x, int y, int lineHeight) {
		for (int i = 0; i < items.length; i++) {
			TextRenderer.drawString(graphics, items[i], x, y + i * lineHeight, 20, TextRenderer.normalStyle);
		}
	}

	/**
	 * Rows are 15 pixels apart. The selected row uses the highlight style and gets a 2-pixel
	 * yellow bar 10 pixels below its top.
	 */
	private void drawMenu(Graphics graphics, String[] items, int selected, int y) {
		for (int i = 0; i < items.length; i++) {
			if (i == selected) {
				TextRenderer.drawString(graphics, items[i], textX, y + i * 15, 20, TextRenderer.highlightStyle);
				graphics.setColor(255, 245, 0);
				graphics.fillRect(10, y + i * 15 + 10, 108, 2);
			} else {
				TextRenderer.drawString(graphics, items[i], textX, y + i * 15, 20, TextRenderer.normalStyle);
			}
		}
	}

	/**
	 * Draws the screen for the current state. States 15, 20-23, 35 and 36 draw nothing of their
	 * own and instead change state, exit or switch displays, so they take effect on the next
	 * paint.
	 */
	public final void paint(Graphics graphics) {
		switch (state) {
			case 0:
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, canvasWidth, 160);
				// Starting from 0 and rising by 5 per paint, progress reaches exactly 70 on the
				// 14th paint, which fills the 70-pixel red bar and moves on to the intro.
				progress += 5;
				// Anchor 3 centres the logo on (textX, 64).
				graphics.drawImage(logoImage, textX, 64, 3);
				graphics.setColor(255, 0, 0);
				graphics.fillRect(28, 120, 70, 8);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(28, 120, progress, 8);
				if (progress == 70) {
					state = 1;
					progress = 0;
				}
				break;
			case 1:
				graphics.drawImage(introImage, 0, 0, 20);
				break;
			case 2:
				graphics.drawImage(menuBackground, 0, 0, 20);
				drawMenu(graphics, mainMenuItems, menuIndex, 20);
				break;
			case 3:
				graphics.drawImage(menuBackground, 0, 0, 20);
				drawMenu(graphics, gameMenuItems, menuIndex, 20);
				break;
			// Start Game screen: how-to-play pages, skipped straight to resuming (36) when the
			// game canvas reports a game already started.
			case 10:
				if (midlet.gameCanvas.gameStarted) {
					state = 36;
					break;
				}
				graphics.drawImage(menuBackground, 0, 0, 20);
				for (int i = 0; i < 8; i++) {
					// Eight of the 18 lines show at a time, so howToPlayPage runs from 0 to 10 (18 -
					// 8); keyPressed enforces the same limit.
					TextRenderer.drawString(graphics, howToPlayLines[i + howToPlayPage], textX, 10 + i * 12, 20, TextRenderer.normalStyle);
				}
				// The upper marker appears only when earlier lines exist, and the lower one only
				// while more lines lie below.
				if (howToPlayPage > 0) {
					TextRenderer.drawString(graphics, "}", textX, 112, 20, TextRenderer.normalStyle);
				}

				if (howToPlayPage < 10) {
					TextRenderer.drawString(graphics, "{", textX, 106, 20, TextRenderer.normalStyle);
				}
				break;
			// Instruction pages: 8 of the 13 lines at a time, scrolled by instructionPage.
			case 11:
				graphics.drawImage(menuBackground, 0, 0, 20);
				for (int i = 0; i < 8; i++) {
					TextRenderer.drawString(graphics, instructionLines[i + instructionPage], textX, 10 + i * 12, 20, TextRenderer.normalStyle);
				}
				if (instructionPage > 0) {
					TextRenderer.drawString(graphics, "}", textX, 112, 20, TextRenderer.normalStyle);
				}

				if (instructionPage < 5) {
					TextRenderer.drawString(graphics, "{", textX, 106, 20, TextRenderer.normalStyle);
				}
				break;
			// Top-five table built from the five values in scoreStore.topScores, drawn with the
			// small system font; anchor 17 centres each label on its x.
			case 12:
				graphics.drawImage(menuBackground, 0, 0, 20);
				String[] rankLabels = { "Top5", "1", "2", "3", "4", "5" };
				String[] scoreLabels = { "Score", "" + midlet.scoreStore.topScores[0], "" + midlet.scoreStore.topScores[1], "" + midlet.scoreStore.topScores[2], "" + midlet.scoreStore.topScores[3], "" + midlet.scoreStore.topScores[4] };
				for (int i = 0; i < rankLabels.length; i++) {
					graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					graphics.setColor(255, 255, 255);
					graphics.drawString(rankLabels[i], 42, 20 + i * 15, 17);
					graphics.drawString(scoreLabels[i], 82, 20 + i * 15, 17);
					graphics.setColor(255, 0, 0);
					graphics.drawLine(14, 32 + i * 15, 108, 32 + i * 15);
				}
				break;
			// Notice before the global fetch. Star or the left soft key starts the fetch, and
			// pound or the right soft key goes back to the main menu.
			case 13:
				graphics.drawImage(menuBackground, 0, 0, 20);
				drawLines(graphics, scorecardHelpLines, textX, 30, 12);
				TextRenderer.drawString(graphics, "(#)Back", 95, 110, 20, TextRenderer.normalStyle);
				TextRenderer.drawString(graphics, "Continue(*)", 40, 110, 20, TextRenderer.normalStyle);
				break;
			case 14:
				graphics.drawImage(menuBackground, 0, 0, 20);
				drawLines(graphics, aboutLines, textX, 10, 10);
				break;
			// Exit: the midlet's destroyApp runs before notifyDestroyed.
			case 15:
				midlet.destroyApp(false);
				midlet.notifyDestroyed();
				break;
			// In-game menu choices: 20 (Continue) goes through state 10, which resumes the game
			// while gameStarted is set.
			case 20:
				state = 10;
				break;
			// New Game clears gameStarted so state 10 shows the how-to-play pages instead of
			// resuming.
			case 21:
				midlet.gameCanvas.gameStarted = false;
				state = 10;
				menuIndex = 0;
				break;
			case 22:
				menuIndex = 0;
				state = 2;
				break;
			case 23:
				state = 15;
				break;
			// Global scorecard: five rows from highScores, starting at scrollIndex.
			case 28:
				graphics.drawImage(menuBackground, 0, 0, 20);
				for (int i = 0; i < 5; i++) {
					graphics.setColor(255, 0, 0);
					graphics.drawLine(12, 72 + i * 15, 104, 72 + i * 15);
					// Five rows show and scrollIndex goes up to 5; the server may send fewer than
					// ten entries, and rows past the last one stay empty.
					if (i + scrollIndex < highScores.length) {
						TextRenderer.drawString(graphics, highScores[i + scrollIndex], 64, 60 + i * 15, 20, TextRenderer.normalStyle);
					}
				}

				if (scrollIndex > 0) {
					TextRenderer.drawString(graphics, "}", 64, 141, 20, TextRenderer.normalStyle);
				}
				if (scrollIndex < 5) {
					TextRenderer.drawString(graphics, "{", 64, 135, 20, TextRenderer.normalStyle);
				}
				break;
			// Prompt asking whether to submit the score; keyPressed handles its star and pound
			// keys.
			case 29:
				graphics.drawImage(menuBackground, 0, 0, 20);
				drawLines(graphics, submitLines, textX, 20, 12);
				TextRenderer.drawString(graphics, "(#)No", 100, 110, 20, TextRenderer.normalStyle);
				TextRenderer.drawString(graphics, "Yes(*)", 30, 110, 20, TextRenderer.normalStyle);
				break;
			// Mode choice, using the same menu drawing as the main menu but starting lower at y
			// 35.
			case 31:
				graphics.drawImage(menuBackground, 0, 0, 20);
				drawMenu(graphics, modeItems, modeIndex, 35);
				break;
			// Briefing: one text for practise, otherwise a text picked by stage 0 to 3.
			case 32:
				graphics.drawImage(menuBackground, 0, 0, 20);
				if (modeIndex == 0) {
					TextRenderer.drawString(graphics, "Get your feel for", 64, 30, 20, TextRenderer.normalStyle);
					TextRenderer.drawString(graphics, "the city and the", 64, 42, 20, TextRenderer.normalStyle);
					TextRenderer.drawString(graphics, "streets, drive to", 64, 54, 20, TextRenderer.normalStyle);
					TextRenderer.drawString(graphics, "the destination", 64, 66, 20, TextRenderer.normalStyle);
					TextRenderer.drawString(graphics, "point as quickly", 64, 78, 20, TextRenderer.normalStyle);
					TextRenderer.drawString(graphics, "as you can", 64, 90, 20, TextRenderer.normalStyle);
					break;
				}

				switch (stage) {
					case 0:
						TextRenderer.drawString(graphics, "Reach the destination", 64, 42, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "point before your", 64, 54, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "rival does", 64, 66, 20, TextRenderer.normalStyle);
						break;
					case 1:
						TextRenderer.drawString(graphics, "Pick up 1 passenger", 64, 20, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "and reach the", 64, 32, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "destination point", 64, 44, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "before your rival", 64, 56, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "does (press 5 to", 64, 68, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "stop in front of", 64, 80, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "the passenger)", 64, 92, 20, TextRenderer.normalStyle);
						break;
					case 2:
						TextRenderer.drawString(graphics, "Pick up 2 passenger", 64, 20, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "and reach the", 64, 32, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "destination point", 64, 44, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "before your rival", 64, 56, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "does (press 5 to", 64, 68, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "stop in front of", 64, 80, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "the passenger)", 64, 92, 20, TextRenderer.normalStyle);
						break;
					case 3:
						TextRenderer.drawString(graphics, "Pick up 3 passenger", 64, 20, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "and reach the", 64, 32, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "destination point", 64, 44, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "before your rival", 64, 56, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "does (press 5 to", 64, 68, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "stop in front of", 64, 80, 20, TextRenderer.normalStyle);
						TextRenderer.drawString(graphics, "the passenger)", 64, 92, 20, TextRenderer.normalStyle);
						break;
				}
				break;
			// Result screen: the message depends first on fareLost and then on the mode, followed
			// by the time as hh.mm.ss and the score.
			case 33:
				graphics.drawImage(menuBackground, 0, 0, 20);
				if (midlet.gameCanvas.fareLost) {
					TextRenderer.drawString(graphics, "You lost the fare!", 64, 10, 20, TextRenderer.highlightStyle);
					TextRenderer.drawString(graphics, "I don't pay for", 64, 20, 20, TextRenderer.highlightStyle);
					TextRenderer.drawString(graphics, "free rides around", 64, 30, 20, TextRenderer.highlightStyle);
					TextRenderer.drawString(graphics, "the city. Its game", 64, 40, 20, TextRenderer.highlightStyle);
					TextRenderer.drawString(graphics, "over for you.", 64, 50, 20, TextRenderer.highlightStyle);
				} else if (modeIndex == 0) {
					TextRenderer.drawString(graphics, "Well done! I think you", 64, 20, 20, TextRenderer.highlightStyle);
					TextRenderer.drawString(graphics, "have what it takes to", 64, 30, 20, TextRenderer.highlightStyle);
					TextRenderer.drawString(graphics, "be a taxi driver", 64, 40, 20, TextRenderer.highlightStyle);
				} else {
					TextRenderer.drawString(graphics, "You are our ace", 64, 10, 20, TextRenderer.highlightStyle);
					TextRenderer.drawString(graphics, "driver. Keep this", 64, 20, 20, TextRenderer.highlightStyle);
					TextRenderer.drawString(graphics, "up and one day you", 64, 30, 20, TextRenderer.highlightStyle);
					TextRenderer.drawString(graphics, "may run your own", 64, 40, 20, TextRenderer.highlightStyle);
					TextRenderer.drawString(graphics, "Taxi service", 64, 50, 20, TextRenderer.highlightStyle);
				}
				graphics.drawImage(this.timeImage, 64, 60, 17);
				// Each time field is drawn as two digits: values under 10 get a leading zero
				// image, and larger ones are split by decimal characters, so 7 shows 0,7 and 42
				// shows 4,2.
				if (midlet.gameCanvas.timeHours < 10) {
					graphics.drawImage(digitImages[0], 22, 70, 20);
					graphics.drawImage(digitImages[midlet.gameCanvas.timeHours], 35, 70, 20);
				} else {
					String s = "" + midlet.gameCanvas.timeHours;
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(0, 1))], 22, 70, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(1))], 35, 70, 20);
				}

				graphics.drawImage(dotImage, 45, 70, 20);
				if (midlet.gameCanvas.timeMinutes < 10) {
					graphics.drawImage(digitImages[0], 54, 70, 20);
					graphics.drawImage(digitImages[midlet.gameCanvas.timeMinutes], 67, 70, 20);
				} else {
					String s = "" + midlet.gameCanvas.timeMinutes;
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(0, 1))], 54, 70, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(1))], 67, 70, 20);
				}

				graphics.drawImage(dotImage, 77, 70, 20);
				if (midlet.gameCanvas.timeSeconds < 10) {
					graphics.drawImage(digitImages[0], 86, 70, 20);
					graphics.drawImage(digitImages[midlet.gameCanvas.timeSeconds], 99, 70, 20);
				} else {
					String s = "" + midlet.gameCanvas.timeSeconds;
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(0, 1))], 86, 70, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(1))], 99, 70, 20);
				}

				graphics.drawImage(this.scoreImage, 64, 90, 17);
				// The score is padded to five digits at x 34 to 86 in 13-pixel steps; for example,
				// 345 takes the 100-999 branch and shows 0,0,3,4,5. Scores of 100000 or more draw
				// no digits.
				if (midlet.gameCanvas.score < 10) {
					graphics.drawImage(digitImages[0], 34, 100, 20);
					graphics.drawImage(digitImages[0], 47, 100, 20);
					graphics.drawImage(digitImages[0], 60, 100, 20);
					graphics.drawImage(digitImages[0], 73, 100, 20);
					graphics.drawImage(digitImages[midlet.gameCanvas.score], 86, 100, 20);
				} else if (midlet.gameCanvas.score >= 10 && midlet.gameCanvas.score < 100) {
					String s = "" + midlet.gameCanvas.score;
					graphics.drawImage(digitImages[0], 34, 100, 20);
					graphics.drawImage(digitImages[0], 47, 100, 20);
					graphics.drawImage(digitImages[0], 60, 100, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(0, 1))], 73, 100, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(1))], 86, 100, 20);
				} else if (midlet.gameCanvas.score >= 100 && midlet.gameCanvas.score < 1000) {
					String s = "" + midlet.gameCanvas.score;
					graphics.drawImage(digitImages[0], 34, 100, 20);
					graphics.drawImage(digitImages[0], 47, 100, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(0, 1))], 60, 100, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(1, 2))], 73, 100, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(2))], 86, 100, 20);
				} else if (midlet.gameCanvas.score >= 1000 && midlet.gameCanvas.score < 10000) {
					String s = "" + midlet.gameCanvas.score;
					graphics.drawImage(digitImages[0], 34, 100, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(0, 1))], 47, 100, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(1, 2))], 60, 100, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(2, 3))], 73, 100, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(3))], 86, 100, 20);
				} else if (midlet.gameCanvas.score >= 10000 && midlet.gameCanvas.score < 100000) {
					String s = "" + midlet.gameCanvas.score;
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(0, 1))], 34, 100, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(1, 2))], 47, 100, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(2, 3))], 60, 100, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(3, 4))], 73, 100, 20);
					graphics.drawImage(digitImages[Integer.parseInt(s.substring(4))], 86, 100, 20);
				}
				break;
			// New game: frees the menu images, initializes and resets the game canvas, points the
			// game loop at screen 1 and shows the game canvas.
			case 35:
				releaseImages();
				midlet.gameCanvas.initialize();
				midlet.gameCanvas.reset();
				midlet.gameLoop.activeScreen = 1;
				midlet.gameCanvas.finished = false;
				midlet.gameCanvas.gameStarted = false;
				midlet.display.setCurrent(midlet.gameCanvas);
				break;
			// Resume: like 35 but without reset, and it also clears the paused flag.
			case 36:
				releaseImages();
				midlet.gameCanvas.initialize();
				midlet.gameCanvas.gameStarted = false;
				midlet.gameCanvas.paused = false;
				midlet.gameLoop.activeScreen = 1;
				midlet.display.setCurrent(midlet.gameCanvas);
				break;
			// Country picker: a light grey full-screen background and a 15-letter strip under the
			// title.
			case 60:
				graphics.setColor(233, 233, 233);
				graphics.fillRect(0, 0, 240, 320);
				TextRenderer.drawString(graphics, "select your country", 88, 10, 20, 0, TextRenderer.plainStyle);
				TextRenderer.drawString(graphics, "{", 10, 30, 20, 0, TextRenderer.plainStyle);
				TextRenderer.drawString(graphics, "}", 167, 30, 20, 0, TextRenderer.plainStyle);
				for (int i = 0; i < 15; i++) {
					// For letters a to o the strip shows a-o with the chosen one highlighted. Past
					// that, the strip shifts so the chosen letter sits in the last slot; for
					// countryIndex 20 the offset is 6, the slots show g to u, and slot 14 holds u.
					if (countryIndex < 15) {
						if (i == countryIndex) {
							TextRenderer.drawString(graphics, alphabet[i], 18 + i * 10, 30, 20, 0, TextRenderer.selectedStyle);
						} else {
							TextRenderer.drawString(graphics, alphabet[i], 18 + i * 10, 30, 20, 0, TextRenderer.plainStyle);
						}
					} else if (i == 14) {
						TextRenderer.drawString(graphics, alphabet[i + (countryIndex - 14)], 18 + i * 10, 30, 20, 0, TextRenderer.selectedStyle);
					} else {
						TextRenderer.drawString(graphics, alphabet[i + (countryIndex - 14)], 18 + i * 10, 30, 20, 0, TextRenderer.plainStyle);
					}
				}

				// Lists the countries of the chosen letter 10 pixels apart, highlighting
				// countryItemIndex.
				for (int i = 0; i < countries[countryIndex].length; i++) {
					if (i == countryItemIndex) {
						TextRenderer.drawString(graphics, countries[countryIndex][i], 88, 50 + i * 10, 20, 0, TextRenderer.selectedStyle);
					} else {
						TextRenderer.drawString(graphics, countries[countryIndex][i], 88, 50 + i * 10, 20, 0, TextRenderer.plainStyle);
					}
				}
				graphics.drawImage(pressImage, 88, 190, 17);
				break;
		}

		// Runs after every state and blacks out the band from y 128 down.
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 128, 128, 50);
	}

	// Handle key events
	public final void keyPressed(final int keyCode) {
		try {
			// Direction actions move the selection for the current state, the fire action goes to
			// onFire, and other keys are matched by raw key code in the default branch. Any
			// exception in the handler is ignored.
			switch (getGameAction(keyCode)) {
				case Canvas.UP:
				case Canvas.KEY_NUM2:
					if (state == 2) {
						// Wraps upward: from row 0 it jumps to the last row, so with six main-menu
						// items 0 becomes 5.
						menuIndex = (menuIndex <= 0 ? menuIndex + (mainMenuItems.length - 1) : menuIndex - 1);
						return;
					} else if (state == 3) {
						menuIndex = (menuIndex <= 0 ? menuIndex + (gameMenuItems.length - 1) : menuIndex - 1);
						return;
					} else if (state == 31) {
						modeIndex = (modeIndex <= 0 ? modeIndex + (modeItems.length - 1) : modeIndex - 1);
						return;
					} else if (state == 10) {
						if (howToPlayPage > 0) {
							howToPlayPage--;
							return;
						}
					} else if (state == 11) {
						if (instructionPage > 0) {
							instructionPage--;
							return;
						}
					} else if (state == 28) {
						if (scrollIndex > 0) {
							scrollIndex--;
							return;
						}
					} else if (state == 60) {
						// Wraps within the current letter's row, whose length differs from letter
						// to letter.
						countryItemIndex = (countryItemIndex <= 0 ? countryItemIndex + (countries[countryIndex].length - 1) : countryItemIndex - 1);
						return;
					}
					break;
				case Canvas.DOWN:
				case Canvas.KEY_NUM8:
					if (state == 2) {
						menuIndex = (menuIndex >= mainMenuItems.length - 1 ? 0 : menuIndex + 1);
						return;
					} else if (state == 3) {
						menuIndex = (menuIndex >= gameMenuItems.length - 1 ? 0 : menuIndex + 1);
						return;
					} else if (state == 31) {
						modeIndex = (modeIndex >= modeItems.length - 1 ? 0 : modeIndex + 1);
						return;
					} else if (state == 10) {
						// Stops at page 10, the last start that still fills 8 of the 18 lines.
						if (howToPlayPage < 10) {
							howToPlayPage++;
							return;
						}
					} else if (state == 11) {
						if (instructionPage < 5) {
							instructionPage++;
							return;
						}
					} else if (state == 28) {
						if (scrollIndex < 5) {
							scrollIndex++;
							return;
						}
					} else if (state == 60) {
						countryItemIndex = (countryItemIndex >= countries[countryIndex].length - 1 ? 0 : countryItemIndex + 1);
						return;
					}
					break;
				case Canvas.RIGHT:
				case Canvas.KEY_NUM6:
					if (state == 60) {
						// Letters wrap from z (25) back to a, and the item returns to 0 because
						// the new row may be shorter.
						countryIndex = (countryIndex >= 25 ? 0 : countryIndex + 1);
						countryItemIndex = 0;
						return;
					} else {
						break;
					}
				case Canvas.LEFT:
				case Canvas.KEY_NUM4:
					if (state == 60) {
						countryIndex = (countryIndex <= 0 ? countryIndex + 25 : countryIndex - 1);
						countryItemIndex = 0;
						return;
					} else {
						break;
					}
				case Canvas.FIRE:
				case Canvas.KEY_NUM5:
					onFire();
					return;
				default:
					// Soft keys (-6, -7) and the star and pound keys
					if ((keyCode == -6 || keyCode == KEY_STAR) && state == 13) {
						// The request runs on its own thread so that the keys and screen stay free.
						new Thread() {
							public void run() {
								fetchHighScores();
							}
						}.start();
						return;
					}
					if ((keyCode == -7 || keyCode == KEY_POUND) && state == 13) {
						state = 2;
						return;
					}
					// Yes to submitting marks a pending submission and opens the registration
					// form; onFire in state 60 later checks that flag.
					if ((keyCode == -6 || keyCode == KEY_STAR) && state == 29) {
						midlet.registrationForm.submitPending = true;
						midlet.display.setCurrent(midlet.registrationForm);
						return;
					}
					if ((keyCode == -7 || keyCode == KEY_POUND) && state == 29) {
						// No to submitting saves the form and store only when the score beats at
						// least one of the five top scores; either way, control returns to the
						// main menu.
						if (midlet.scoreStore.topScores[0] >= midlet.gameCanvas.score && midlet.scoreStore.topScores[1] >= midlet.gameCanvas.score && midlet.scoreStore.topScores[2] >= midlet.gameCanvas.score && midlet.scoreStore.topScores[3] >= midlet.gameCanvas.score && midlet.scoreStore.topScores[4] >= midlet.gameCanvas.score) {
							state = 2;
							return;
						} else {
							midlet.registrationForm.save();
							midlet.scoreStore.save();
							state = 2;
							return;
						}
					}
					// Anywhere else, star or the left soft key acts like the select key.
					if (keyCode == -6 || keyCode == KEY_STAR) {
						onFire();
					}
					break;
			}
		} catch (Exception error) {
		}
	}

	/**
	 * Synchronized, so two fetch threads cannot interleave their use of responseBuffer. It sends
	 * the registered name and email as encoded query values, reads the whole body, then parses it;
	 * any failure returns to the main menu.
	 */
	private synchronized void fetchHighScores() {
		try {
			responseBuffer = "";
			String urlStr = "http://www.kestrelsoft.example/backend/globalhighscore1.asp?game=TaxiRace&name=" + urlEncode(midlet.registrationForm.name) + "&email=" + urlEncode(midlet.registrationForm.email);
			HttpConnection conn = (HttpConnection) Connector.open(urlStr);
			InputStream in = conn.openInputStream();
			conn.getLength();
			conn.getResponseCode();
			while (true) {
				int b = in.read();
				if (b == -1) {
					break;
				}

				// Each byte becomes one char, so a multi-byte UTF-8 character arrives as several
				// separate chars.
				responseBuffer += (char) b;
			}
			in.close();
			conn.close();

			parseHighScores();
			return;
		} catch (Exception error) {
			state = 2;
			error.printStackTrace();
		}
	}

	// Percent-encodes a query parameter value as UTF-8
	static String urlEncode(String value) throws Exception {
		// String.valueOf turns a null value into the text "null", which is then encoded like any
		// other.
		byte[] bytes = String.valueOf(value).getBytes("UTF-8");
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking makes the byte unsigned (0 to 255), so shifting right by 4 yields a nibble 0
			// to 15.
			int ch = bytes[i] & 0xFF;
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '.' || ch == '-' || ch == '_') {
				out.append((char) ch);
			} else {
				out.append('%');
				// Writes the high nibble then the low one as uppercase hex; a space (0x20) becomes
				// %20, so "Jo Ann" becomes Jo%20Ann.
				out.append("0123456789ABCDEF".charAt(ch >> 4));
				out.append("0123456789ABCDEF".charAt(ch & 0x0F));
			}
		}
		return out.toString();
	}

	/**
	 * Expects entries each ending in "~~", followed by '{' and the entry count. For "A 10~~B
	 * 5~~{2" the count is 2, giving entries "A 10" and "B 5"; storing the second switches to state
	 * 28. A count that isn't a number sends control back to the main menu.
	 */
	private void parseHighScores() {
		try {
			// The count is everything after the first '{' to the end of the reply.
			highScoreCount = Integer.parseInt(responseBuffer.substring(responseBuffer.indexOf('{') + 1, responseBuffer.length()));
			highScores = new String[highScoreCount];

			int index = 0;
			while (responseBuffer.indexOf("~~") != -1) {
				String highScore = responseBuffer.substring(0, responseBuffer.indexOf("~~"));
				highScores[index] = highScore;
				// Cuts the stored entry and its "~~" off the front, so the loop ends when no
				// separator is left.
				responseBuffer = responseBuffer.substring(responseBuffer.indexOf("~~") + 2);
				// Once index reaches the last slot it stays there, so any extra entries overwrite
				// that last slot.
				if (index < highScoreCount - 1) {
					index++;
				} else {
					// The switch to state 28 happens once the last slot is stored.
					state = 28;
					midlet.display.setCurrent(midlet.menuCanvas);
				}
			}
		} catch (Exception error) {
			state = 2;
			error.printStackTrace();
		}
	}

	/**
	 * Applies the select key to the current state; states not listed here ignore it.
	 */
	private void onFire() {
		switch (state) {
			case 1:
				state = 2;
				return;
			case 2:
				// Main-menu row n leads to state 10+n: Start 10, Instructions 11, Top Score 12,
				// Global 13, About 14, Exit 15.
				state = menuIndex + 10;
				if (state == 10) {
					menuIndex = 0;
				}
				return;
			case 3:
				// In-game menu row n leads to state 20+n, a redirect state handled in paint.
				state = menuIndex + 20;
				return;
			// From the how-to-play pages to the mode choice.
			case 10:
				state = 31;
				return;
			case 11:
				state = 2;
				break;
			case 12:
				state = 2;
				break;
			case 14:
				state = 2;
				break;
			case 28:
				state = 2;
				break;
			// Starting a mode resets the stage and score before showing the briefing.
			case 31:
				stage = 0;
				midlet.gameCanvas.score = 0;
				state = 32;
				return;
			case 32:
				state = 35;
				return;
			// A won race stage before stage 3 advances to the next briefing, so winning stage 1
			// leads to stage 2 and state 32. Practise, the final stage or a lost fare lead to the
			// submit prompt.
			case 33:
				if (modeIndex != 0 && stage != 3 && !midlet.gameCanvas.fareLost) {
					stage++;
					state = 32;
					return;
				} else {
					state = 29;
					return;
				}
			// Stores the chosen country, saves the form and a "name::email::country::" record in
			// the score store. With a submission pending, it then hands the form's score and name
			// to the submit screen; otherwise it returns to the main menu.
			case 60:
				midlet.registrationForm.country = countries[countryIndex][countryItemIndex];
				midlet.registrationForm.save();
				midlet.scoreStore.userRecord = midlet.registrationForm.name + "::" + midlet.registrationForm.email + "::" + midlet.registrationForm.country + "::";
				midlet.scoreStore.save();
				if (midlet.registrationForm.submitPending) {
					midlet.gameLoop.activeScreen = 3;
					midlet.submitScreen.submit(midlet.registrationForm.score, midlet.registrationForm.name);
					midlet.display.setCurrent(midlet.submitScreen);
					return;
				} else {
					state = 2;
				}
				break;
		}
	}

	/**
	 * Schedules a paint. The redirect states act only inside paint, so they need such a call to
	 * take effect.
	 */
	public final void requestRepaint() {
		repaint();
	}
}
