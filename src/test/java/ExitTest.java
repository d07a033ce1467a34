/*
 * Checks the Exit item, value 19, twice: in the in-game menu that the Tutorial's right soft key
 * opens, it returns to the main menu, and on the main menu it ends the MIDlet.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitInAnInGameMenuReturnsAndExitOnTheMainMenuEndsTheMidlet() throws Exception {
		Game.start();
		Game.toMainMenu();
		Game.choose(1);
		Game.closeMessages();
		Game.press(Game.RIGHT_SOFT);
		Game.choose(19);
		assertSame(GameScreen.mainScreen, GameScreen.current);

		Game.choose(19);
		Game.waitFor("the end of the MIDlet", () -> RoboRampageMidlet.runningMidlet == null);
		assertNull(RoboRampageMidlet.runningMidlet);
	}
}
