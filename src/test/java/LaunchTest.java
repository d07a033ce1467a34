/*
 * Checks the state after setup in this JVM: a launch count of 1, all eleven images loaded, and the
 * About text shown over the main menu, which a single OK press reveals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {

	@Test
	public void firstLaunchShowsTheIntroOverTheMainMenu() throws Exception {
		Game.start();

		assertEquals(1, GameScreen.tutorialCount);
		for (int i = 1; i <= 11; i++)
			assertNotNull(GameScreen.images[i]);
		assertEquals(GameTexts.texts[92].replace('\n', ' ') + " ", Game.text(GameScreen.current));
		assertSame(GameScreen.mainScreen, GameScreen.current.previousScreen);

		Game.press(Game.LEFT_SOFT);
		assertSame(GameScreen.mainScreen, GameScreen.current);
	}
}
