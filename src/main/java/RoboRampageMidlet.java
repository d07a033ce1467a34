/*
 * Boots the game once and drives it from one thread: startApp fills the static display, canvas and
 * GameSetup, then starts run, which loops until destroyApp clears runningMidlet. Each pass waits
 * out GameScreen.inCommand, swaps in any pendingScreen with a repaint, then runs one frame;
 * exceptions are swallowed so the loop keeps going.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RoboRampageMidlet extends MIDlet implements Runnable {

	public static RoboRampageMidlet runningMidlet;

    public static Display display;

	public static GameCanvas canvas;

	public static GameScreen pendingScreen;


	public RoboRampageMidlet() {
        System.gc();
        System.out.println("a");
    }

	public final void pauseApp() {
    }

	public final void destroyApp(boolean unconditional) {
		if (runningMidlet != null) {
			runningMidlet = null;
			notifyDestroyed();
		}
	}

	public final void startApp() {
		// Repeat startApp calls return here, so setup and the game thread happen only once.
		if (runningMidlet != null)
			return;

		System.out.println("a");

		try {
			runningMidlet = this;
			display = Display.getDisplay(this);
			canvas = new GameCanvas();
			display.setCurrent(canvas);
			new GameSetup();
			new Thread(this).start();

		} catch (Exception e) {
		}
    }

	public final void run() {
		while (runningMidlet != null) {
			try {
				while (GameScreen.inCommand != 0)
					Thread.sleep(100L);

				if (pendingScreen != null) {
					GameCanvas.game = pendingScreen;
					canvas.repaint();

					pendingScreen = null;
				}

				GameScreen.current.runFrame();

			} catch (Exception e) {
			}
		}
	}

}
