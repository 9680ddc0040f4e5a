import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race through the city. The game loop calls step once per tick: first the view pans over the
 * waiting passengers and the destination and back to the taxi, then the taxi, the rival and the
 * clock move. The canvas hands back to the menu at a stage's end (state 33) and on pause (state 3).
 */
public final class TaxiGameCanvas extends Canvas {
	// The city is a grid of 22 by 22 cells of 20 pixels; every third row and column is a street
	// and the rest are blocks of 2 by 2 cells.
	private static final int CELL = 20;
	private static final int COLS = 22;
	private static final int ROWS = 22;
	// Pixels per step: the taxi crosses a cell in 4 steps, the rival in 5.
	private static final int TAXI_SPEED = 5;
	private static final int RIVAL_SPEED = 4;
	private static final int PAN_SPEED = 10;
	// Directions up, right, down and left.
	private static final int[] DX = { 0, 1, 0, -1 };
	private static final int[] DY = { -1, 0, 1, 0 };
	// Per stage: the destination's column and row, then each waiting passenger's. Every one lies
	// on a street.
	private static final int[][] LAYOUTS = { { 21, 12 }, { 21, 21, 12, 6 }, { 6, 21, 18, 3, 9, 12 }, { 21, 0, 3, 15, 14, 9, 12, 18 } };

	TaxiRace midlet;
	boolean gameStarted;
	boolean fareLost;
	boolean finished;
	boolean paused;
	int score;
	int timeHours;
	int timeMinutes;
	int timeSeconds;
	Image cityImage;
	int viewX;
	int viewY;
	int panIndex;
	long playTime;
	long lastStep;
	// Positions are in pixels, directions are -1, 0 or 1; the taxi takes the wanted direction at
	// the next cell where the street allows it, and stops there when it is 0.
	int taxiX;
	int taxiY;
	int dirX;
	int dirY;
	int wantX;
	int wantY;
	int rivalX;
	int rivalY;
	int rivalDirX;
	int rivalDirY;
	int destX;
	int destY;
	int[] passengerX;
	int[] passengerY;
	boolean[] waiting;

	public TaxiGameCanvas(TaxiRace midlet) {
		this.midlet = midlet;
	}

	/**
	 * Draws the city once into an off-screen image and starts the pan; used for a new game and on
	 * resume.
	 */
	final void initialize() {
		cityImage = Image.createImage(COLS * CELL, ROWS * CELL);
		Graphics graphics = cityImage.getGraphics();
		graphics.setColor(80, 80, 80);
		graphics.fillRect(0, 0, COLS * CELL, ROWS * CELL);
		for (int x = 1; x < COLS; x += 3) {
			for (int y = 1; y < ROWS; y += 3) {
				graphics.setColor(40, 120, 50);
				graphics.fillRect(x * CELL + 2, y * CELL + 2, 2 * CELL - 4, 2 * CELL - 4);
				graphics.setColor(150, 90, 60);
				graphics.fillRect(x * CELL + 8, y * CELL + 8, 2 * CELL - 16, 2 * CELL - 16);
			}
		}
		panIndex = 0;
	}

	/**
	 * Lays out menuCanvas.stage: the taxi and the rival at the top left corner, stage waiting
	 * passengers and the destination. The clock and fareLost are cleared; the score is kept.
	 */
	final void reset() {
		int[] layout = LAYOUTS[midlet.menuCanvas.stage];
		destX = layout[0];
		destY = layout[1];
		passengerX = new int[layout.length / 2 - 1];
		passengerY = new int[passengerX.length];
		waiting = new boolean[passengerX.length];
		for (int i = 0; i < passengerX.length; i++) {
			passengerX[i] = layout[2 + 2 * i];
			passengerY[i] = layout[3 + 2 * i];
			waiting[i] = true;
		}
		taxiX = taxiY = dirX = dirY = wantX = wantY = 0;
		rivalX = rivalY = rivalDirX = rivalDirY = 0;
		viewX = viewY = 0;
		playTime = 0;
		timeHours = timeMinutes = timeSeconds = 0;
		fareLost = false;
	}

	private static boolean isStreet(int x, int y) {
		return x >= 0 && y >= 0 && x < COLS && y < ROWS && (x % 3 == 0 || y % 3 == 0);
	}

	/**
	 * Moves the view at most speed pixels toward centring the cell at pixel x, y; true once there.
	 */
	private boolean moveView(int x, int y, int speed) {
		int goalX = Math.max(0, Math.min(COLS * CELL - getWidth(), x + CELL / 2 - getWidth() / 2));
		int goalY = Math.max(0, Math.min(ROWS * CELL - getHeight(), y + CELL / 2 - getHeight() / 2));
		viewX += Math.max(-speed, Math.min(speed, goalX - viewX));
		viewY += Math.max(-speed, Math.min(speed, goalY - viewY));
		return viewX == goalX && viewY == goalY;
	}

	/**
	 * The direction, an index into DX and DY, of the first move on a shortest street route from
	 * one cell to another, found by a breadth-first search back from the goal.
	 */
	private static int routeStep(int fromX, int fromY, int toX, int toY) {
		int[] distance = new int[COLS * ROWS];
		int[] queue = new int[COLS * ROWS];
		int head = 0;
		int tail = 0;
		queue[tail++] = toX + toY * COLS;
		distance[toX + toY * COLS] = 1;
		while (head < tail) {
			int cell = queue[head++];
			for (int d = 0; d < 4; d++) {
				int x = cell % COLS + DX[d];
				int y = cell / COLS + DY[d];
				if (isStreet(x, y) && distance[x + y * COLS] == 0) {
					distance[x + y * COLS] = distance[cell] + 1;
					queue[tail++] = x + y * COLS;
				}
			}
		}

		int d = 0;
		while (d < 3 && !(isStreet(fromX + DX[d], fromY + DY[d]) && distance[fromX + DX[d] + (fromY + DY[d]) * COLS] == distance[fromX + fromY * COLS] - 1)) {
			d++;
		}
		return d;
	}

	/**
	 * One tick of the game: the pan before play, then the clock, the taxi and, in a race, the
	 * rival.
	 */
	final void step() {
		long now = System.currentTimeMillis();
		if (!gameStarted) {
			int count = waiting.length;
			if (panIndex < count ? moveView(passengerX[panIndex] * CELL, passengerY[panIndex] * CELL, PAN_SPEED) : panIndex == count ? moveView(destX * CELL, destY * CELL, PAN_SPEED) : moveView(taxiX, taxiY, PAN_SPEED)) {
				panIndex++;
			}
			gameStarted = panIndex > count + 1;
			lastStep = now;
			return;
		}
		playTime += now - lastStep;
		lastStep = now;
		int seconds = (int) (playTime / 1000);
		timeHours = seconds / 3600;
		timeMinutes = seconds / 60 % 60;
		timeSeconds = seconds % 60;

		if (taxiX % CELL == 0 && taxiY % CELL == 0) {
			int column = taxiX / CELL;
			int row = taxiY / CELL;
			if (isStreet(column + wantX, row + wantY)) {
				dirX = wantX;
				dirY = wantY;
			}
			if (!isStreet(column + dirX, row + dirY)) {
				dirX = dirY = 0;
			}
			// A waiting passenger gets in when the taxi stands still in their cell.
			boolean allAboard = true;
			for (int i = 0; i < waiting.length; i++) {
				if (dirX == 0 && dirY == 0 && column == passengerX[i] && row == passengerY[i]) {
					waiting[i] = false;
				}
				allAboard &= !waiting[i];
			}
			if (allAboard && column == destX && row == destY) {
				// A stage pays 20000 less 100 a second, at least 1000, so four stages stay
				// below 100000.
				score += 20000 - Math.min(seconds, 190) * 100;
				endStage();
				return;
			}
		}
		taxiX += dirX * TAXI_SPEED;
		taxiY += dirY * TAXI_SPEED;
		moveView(taxiX, taxiY, CELL);

		// In a race the rival drives to the waiting passengers in turn, then to the destination,
		// and takes the fare when it gets to one of them first.
		if (midlet.menuCanvas.modeIndex != 0) {
			if (rivalX % CELL == 0 && rivalY % CELL == 0) {
				int target = 0;
				while (target < waiting.length && !waiting[target]) {
					target++;
				}
				int targetX = target < waiting.length ? passengerX[target] : destX;
				int targetY = target < waiting.length ? passengerY[target] : destY;
				if (rivalX == targetX * CELL && rivalY == targetY * CELL) {
					fareLost = true;
					endStage();
					return;
				}
				int direction = routeStep(rivalX / CELL, rivalY / CELL, targetX, targetY);
				rivalDirX = DX[direction];
				rivalDirY = DY[direction];
			}
			rivalX += rivalDirX * RIVAL_SPEED;
			rivalY += rivalDirY * RIVAL_SPEED;
		}
	}

	private void endStage() {
		finished = true;
		gameStarted = false;
		handBack(33);
	}

	/**
	 * Drops the city image and gives the screen back to the menu in the given state.
	 */
	private void handBack(int state) {
		cityImage = null;
		midlet.menuCanvas.loadImages();
		midlet.menuCanvas.state = state;
		midlet.gameLoop.activeScreen = 0;
		midlet.display.setCurrent(midlet.menuCanvas);
	}

	public final void paint(Graphics graphics) {
		// After the hand-back the city is dropped; the menu draws from then on.
		if (cityImage == null) {
			return;
		}
		graphics.translate(-viewX, -viewY);
		graphics.drawImage(cityImage, 0, 0, 20);
		graphics.setColor(255, 0, 0);
		graphics.fillRect(destX * CELL + 2, destY * CELL + 2, CELL - 4, CELL - 4);
		for (int i = 0; i < waiting.length; i++) {
			if (waiting[i]) {
				graphics.setColor(255, 255, 255);
				graphics.fillArc(passengerX[i] * CELL + 7, passengerY[i] * CELL + 2, 6, 6, 0, 360);
				graphics.fillRect(passengerX[i] * CELL + 7, passengerY[i] * CELL + 9, 6, 9);
			}
		}
		if (midlet.menuCanvas.modeIndex != 0) {
			graphics.setColor(40, 90, 255);
			graphics.fillRect(rivalX + 3, rivalY + 3, CELL - 6, CELL - 6);
		}
		graphics.setColor(255, 210, 0);
		graphics.fillRect(taxiX + 3, taxiY + 3, CELL - 6, CELL - 6);
		graphics.translate(viewX, viewY);

		String clock = (timeHours < 10 ? "0" : "") + timeHours + (timeMinutes < 10 ? ":0" : ":") + timeMinutes + (timeSeconds < 10 ? ":0" : ":") + timeSeconds;
		TextRenderer.drawString(graphics, clock, getWidth() / 2, 2, 20, TextRenderer.normalStyle);
	}

	// 2/4/6/8 (or the arrows) turn the taxi, 5 (or fire) stops it; the right soft key or # pauses
	// a game in play.
	public final void keyPressed(int keyCode) {
		if (keyCode == -7 || keyCode == KEY_POUND) {
			if (gameStarted) {
				paused = true;
				midlet.menuCanvas.menuIndex = 0;
				handBack(3);
			}
			return;
		}
		// MicroEmulator's getGameAction gives 0 for the digit keys, so their codes are tested too.
		int action = getGameAction(keyCode);
		if (action == UP || keyCode == KEY_NUM2) {
			wantX = 0;
			wantY = -1;
		} else if (action == DOWN || keyCode == KEY_NUM8) {
			wantX = 0;
			wantY = 1;
		} else if (action == LEFT || keyCode == KEY_NUM4) {
			wantX = -1;
			wantY = 0;
		} else if (action == RIGHT || keyCode == KEY_NUM6) {
			wantX = 1;
			wantY = 0;
		} else if (action == FIRE || keyCode == KEY_NUM5) {
			wantX = wantY = 0;
		}
	}
}
