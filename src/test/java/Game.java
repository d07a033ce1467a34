import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless mode and drives it as a player
 * does, through the canvas's keys.
 */
public class Game {

	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	public static synchronized void start() throws Exception {
		if (RoboRampageMidlet.canvas == null)
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "RoboRampageMidlet"});
		waitFor("the first screen", () -> GameScreen.current != null);
		settle();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + ": screen " + GameScreen.current.kind + " "
						+ GameScreen.current.title + ", player " + GameScreen.currentPlayer + ", action " + GameScreen.pendingAction
						+ ", flags " + GameScreen.stateFlags + ", phase " + GameScreen.gamePhase + ", mode " + GameScreen.mode);
			Thread.sleep(10);
		}
	}

	/** Waits until the game thread has put the current screen on the canvas. */
	public static void settle() throws Exception {
		waitFor("the screen change", () -> RoboRampageMidlet.canvas != null && GameScreen.inCommand == 0
				&& RoboRampageMidlet.pendingScreen == null && GameCanvas.game == GameScreen.current);
	}

	public static void press(int code) throws Exception {
		settle();
		RoboRampageMidlet.canvas.keyPressed(code);
		settle();
	}

	public static int key(int gameAction) {
		return RoboRampageMidlet.canvas.getKeyCode(gameAction);
	}

	public static boolean isMessage() {
		GameScreen s = GameScreen.current;
		return (s.kind == 1 || s.kind == 7) && s.commandMask == (1 << 15);
	}

	/** The texts of the messages closed so far. */
	public static StringBuffer messages = new StringBuffer();

	/** Presses OK on every message screen until another screen comes up. */
	public static void closeMessages() throws Exception {
		settle();
		while (isMessage()) {
			messages.append(text(GameScreen.current)).append('|');
			press(LEFT_SOFT);
		}
	}

	/** Runs the menu item whose value (its bit in buildMenuFromMask) is given. */
	public static void choose(int value) throws Exception {
		closeMessages();
		GameScreen menu = GameScreen.current;
		for (int i = 0; menu.values[menu.selected] != value; i++) {
			if (i > menu.values.length)
				throw new AssertionError("no menu item " + value);
			press(key(Canvas.DOWN));
		}
		press(key(Canvas.FIRE));
	}

	public static void toMainMenu() throws Exception {
		closeMessages();
		if (GameScreen.current != GameScreen.mainScreen) {
			GameScreen.mainScreen.show();
			settle();
		}
	}

	/** Starts a game of the given menu value and plays it to the player's first turn on the board. */
	public static void battle(int value, long seed) throws Exception {
		toMainMenu();
		GameScreen.random = new java.util.Random(seed);
		choose(2);
		choose(value);
		toBoard();
		playerTurn();
	}

	/** Presses Select, Next, OK and Start, taking what each screen offers, up to the board. */
	public static void toBoard() throws Exception {
		for (int i = 0; i < 60; i++) {
			closeMessages();
			if (GameScreen.current == GameScreen.boardScreen)
				return;
			press(LEFT_SOFT);
		}
		throw new AssertionError("no battle");
	}

	/** Waits until the player (robot 1) may press keys on the board. */
	public static void playerTurn() throws Exception {
		waitFor("the player's turn", () -> {
			settle();
			if (isMessage()) {
				closeMessages();
				return false;
			}
			return GameScreen.current == GameScreen.boardScreen && GameScreen.currentPlayer == 1 && idle();
		});
	}

	public static boolean idle() {
		return GameScreen.pendingAction == 0 && GameScreen.actionQueue[GameScreen.queueTail * 4] == 0;
	}

	public static void place(Robot robot, int x, int y, int facing) {
		robot.x = x;
		robot.y = y;
		robot.facing = facing;
	}

	public static String text(GameScreen screen) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < screen.items.length; i++)
			sb.append(screen.items[i]).append(' ');
		return sb.toString();
	}
}
