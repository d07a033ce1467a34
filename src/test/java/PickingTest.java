/*
 * Follows a Beginner game started with seed 3 through its setup screens: alternate technology
 * picks, the robot choice, tuning within the energy budget, and the menus reachable along the way;
 * the last test runs the tutorial from its hints to its battle's end. Screens are told apart by
 * kind and title, and titles are compared with entries of GameTexts.texts using ==, which holds
 * only when the screen keeps that same String object.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PickingTest {

	@Before
	public void started() throws Exception {
		Game.start();
	}

	private static void startBeginner() throws Exception {
		Game.toMainMenu();
		GameScreen.random = new java.util.Random(3);
		Game.choose(2);
		Game.choose(7);
	}

	private static void toRobotChoice() throws Exception {
		// OK is pressed through kind 52 screens, closing messages each round, until the screen
		// titled texts[116], the robot choice, comes up.
		for (Game.closeMessages(); GameScreen.current.kind == 52 && GameScreen.current.title != GameTexts.texts[116];
				Game.closeMessages())
			Game.press(Game.LEFT_SOFT);
	}

	@Test
	public void theSidesTakeTurnsPickingTechnologies() throws Exception {
		startBeginner();
		int mine = 0, theirs = 0;
		for (Game.closeMessages(); GameScreen.current.title != GameTexts.texts[116]; Game.closeMessages()) {
			GameScreen pick = GameScreen.current;
			long offered = pick.masks[0];
			// A screen titled texts[143] is the computer's pick: it offers exactly one technology,
			// and OK adds it to robot 0's techMask.
			if (pick.title == GameTexts.texts[143]) {
				int tech = pick.values[0];
				assertEquals(1L << tech, offered);
				Game.press(Game.LEFT_SOFT);
				assertTrue((GameScreen.pieces[0].techMask & (1L << tech)) != 0);
				theirs++;
			} else {
				// Any other pick must be the player's, titled texts[122]; RIGHT moves to another
				// offered technology, whose description and cost fill the text.
				assertEquals(GameTexts.texts[122], pick.title);
				int first = pick.values[0];
				Game.press(Game.key(Canvas.RIGHT));
				int tech = pick.values[0];
				assertNotEquals(first, tech);
				assertTrue((offered & (1L << tech)) != 0);
				String described = Game.text(pick);
				assertTrue(described, described.startsWith(GameTexts.texts[18 + tech].replace('\n', ' ')));
				assertTrue(described, described.contains("(cost: "));
				Game.press(Game.LEFT_SOFT);
				assertTrue((GameScreen.pieces[1].techMask & (1L << tech)) != 0);
				// A technology the player picks leaves availableMask, so it can't be offered
				// twice.
				assertEquals(0, GameScreen.availableMask & (1L << tech));
				mine++;
			}
		}
		// The loop ends at the robot choice after four picks on each side.
		assertEquals(4, mine);
		assertEquals(4, theirs);
	}

	@Test
	public void theRobotIsChosenAndTunedWithinItsEnergy() throws Exception {
		startBeginner();
		toRobotChoice();
		Robot me = GameScreen.pieces[1];
		Game.press(Game.key(Canvas.RIGHT));
		Game.press(Game.key(Canvas.RIGHT));
		Game.press(Game.key(Canvas.RIGHT));
		// Three RIGHT presses from the first offer reach robot type 31.
		assertEquals(31, GameScreen.current.values[0]);
		Game.press(Game.LEFT_SOFT);
		Game.closeMessages();

		GameScreen tuning = GameScreen.current;
		// Kind 53 is the tuning screen that follows the robot choice.
		assertEquals(53, tuning.kind);
		assertEquals(31, me.type);
		while (tuning.values[0] != 35)
			Game.press(Game.key(Canvas.RIGHT));
		// DOWN moves to the second row, whose value 6 becomes the technology in part slot 3.
		Game.press(Game.key(Canvas.DOWN));
		while (tuning.values[1] != 6)
			Game.press(Game.key(Canvas.RIGHT));
		assertEquals(6, me.parts[3] & 255);
		// stats[6] holds the energy spent and must lie between 25 and maxEnergy; the title shows
		// it as spent/max.
		assertTrue(me.stats[6] >= 25 && me.stats[6] <= me.maxEnergy());
		assertEquals("Tuning " + me.stats[6] + "/" + me.maxEnergy(), tuning.title);

		Game.press(Game.LEFT_SOFT);
		Game.closeMessages();
		assertSame(GameScreen.boardScreen, GameScreen.current);
		// gamePhase is 64 once the board is shown after tuning.
		assertEquals(64, GameScreen.gamePhase);
		Robot computer = GameScreen.pieces[0];
		assertTrue(computer.stats[6] > 0 && computer.stats[6] <= computer.maxEnergy());
	}

	@Test
	public void thePickingMenuOffersInfoHelpAndAChangeOfRobot() throws Exception {
		startBeginner();
		Game.closeMessages();
		// The computer may pick first; its screen is passed so that the right soft key opens the
		// player's picking menu.
		if (GameScreen.current.title == GameTexts.texts[143])
			Game.press(Game.LEFT_SOFT);
		Game.closeMessages();
		Game.press(Game.RIGHT_SOFT);
		assertArrayEquals(new String[] {"Continue", "Credits", "About", "Help",
				"Sound" + (GameScreen.soundOff ? " OFF" : " ON"), "Exit"}, GameScreen.current.items);
		// Help here opens buildHelpScreen, with texts[155], rather than the main menu's help.
		Game.choose(17);
		assertSame(GameScreen.buildHelpScreen, GameScreen.current);
		assertEquals(GameTexts.texts[155].replace('\n', ' ') + " ", Game.text(GameScreen.current));
		Game.press(Game.RIGHT_SOFT);
		Game.choose(0);
		assertEquals(52, GameScreen.current.kind);

		toRobotChoice();
		Game.press(Game.LEFT_SOFT);
		Game.closeMessages();
		GameScreen tuning = GameScreen.current;
		Game.press(Game.RIGHT_SOFT);
		assertArrayEquals(new String[] {"Continue", "Credits", "About", "Start", "Change Robot", "INFO", "Help",
				"Sound" + (GameScreen.soundOff ? " OFF" : " ON"), "Exit"}, GameScreen.current.items);
		// Value 13 is INFO: it keeps the tuning screen's title and lists armour, mobility,
		// accuracy and shield from stats 0 to 3.
		Game.choose(13);
		Robot me = GameScreen.pieces[1];
		assertEquals(tuning.title, GameScreen.current.title);
		assertEquals("LIGHT ROBOT Armour :" + me.stats[0] + " Mobility :" + me.stats[1] + " Accuracy :" + me.stats[2]
				+ " Shield :" + me.stats[3] + "  ", Game.text(GameScreen.current));
		Game.press(Game.RIGHT_SOFT);
		Game.choose(0);
		assertSame(tuning, GameScreen.current);

		Game.press(Game.RIGHT_SOFT);
		// Value 11 is Change Robot, which leads back to the robot choice titled texts[116].
		Game.choose(11);
		Game.closeMessages();
		assertEquals(GameTexts.texts[116], GameScreen.current.title);
	}

	@Test
	public void theTutorialRecommendsEachStepAndEndsAfterItsBattle() throws Exception {
		Game.toMainMenu();
		GameScreen.random = new java.util.Random(4);
		Game.messages.setLength(0);
		// Value 1 is the Tutorial, which runs as mode 4 with seed 4.
		Game.choose(1);
		assertEquals(4, GameScreen.mode);
		Game.toBoard();
		// The hints are the texts that closeMessages collected on the way to the board.
		String hints = Game.messages.toString();
		assertTrue(hints, hints.contains("I'd recommend:"));
		assertTrue(hints, hints.contains("I'd recommend: LIGHT ROBOT."));
		assertTrue(hints, hints.contains(GameTexts.texts[125].replace('\n', ' ')));
		Game.playerTurn();
		assertTrue(Game.messages.toString().contains(GameTexts.texts[128].replace('\n', ' ')));

		Robot me = GameScreen.pieces[1];
		Robot computer = GameScreen.pieces[0];
		me.parts[3] = 9 + 256;
		computer.stats[3] = 0;
		computer.stats[4] = 1;
		Game.place(me, 0, 100, 0);
		Game.place(computer, 21, 100, 4);
		// Technology 9 against a target with no shield and 1 armour at x 21 wins with one shot.
		Game.press('5');
		Game.waitFor("the result", () -> Game.isMessage());
		// The tutorial's win shows texts[148], and OK goes straight to the main menu with no next
		// level.
		assertEquals(GameTexts.texts[148] + " ", Game.text(GameScreen.current));
		Game.press(Game.LEFT_SOFT);
		assertSame(GameScreen.mainScreen, GameScreen.current);
	}
}
