/*
 * Drives the main menu and the screens it opens, starting each test from the main menu. Items are
 * reached with Game.choose by their menu values: 2 START BATTLE, 3 Credits, 4 About, 17 Help and
 * 18 Sound. savedSettings reads the settings record back from the in-memory record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

	@Before
	public void atTheMainMenu() throws Exception {
		Game.start();
		Game.toMainMenu();
	}

	@Test
	public void mainMenuMovesTheSelectorAndRunsTheSelectedItem() throws Exception {
		GameScreen menu = GameScreen.mainScreen;
		assertArrayEquals(new String[] {"Tutorial", "START BATTLE", "Credits", "About", "Help",
				"Sound" + (GameScreen.soundOff ? " OFF" : " ON"), "Exit"}, menu.items);
		assertArrayEquals(new int[] {1, 0}, menu.softKeyIds);

		// The selector wraps around: UP from item 0 gives 6, and four DOWN presses go 0, 1, 2, 3,
		// which is About.
		menu.selected = 0;
		Game.press(Game.key(Canvas.UP));
		assertEquals(6, menu.selected);
		Game.press(Game.key(Canvas.DOWN));
		Game.press(Game.key(Canvas.DOWN));
		Game.press(Game.key(Canvas.DOWN));
		Game.press(Game.key(Canvas.DOWN));
		assertEquals(3, menu.selected);

		// The left soft key runs the selected item, as FIRE does.
		Game.press(Game.LEFT_SOFT);
		assertSame(GameScreen.aboutScreen, GameScreen.current);
	}

	@Test
	public void creditsScrollAtTheChosenSpeedAndGoBack() throws Exception {
		Game.choose(3);
		GameScreen credits = GameScreen.current;
		assertSame(GameScreen.creditsScreen, credits);
		assertEquals("CREDITS", credits.title);
		assertEquals(Credits.credits.split("\n", -1).length, credits.items.length);

		// DOWN starts the text scrolling up on its own and UP reverses it; each wait asks for at
		// least 8 pixels of travel, more than one step.
		Game.press(Game.key(Canvas.DOWN));
		int y = credits.scrollY;
		Game.waitFor("scrolling up", () -> credits.scrollY <= y - 8);
		Game.press(Game.key(Canvas.UP));
		int back = credits.scrollY;
		Game.waitFor("scrolling down", () -> credits.scrollY >= back + 8);

		Game.press(Game.LEFT_SOFT);
		assertSame(GameScreen.mainScreen, GameScreen.current);

		Game.choose(3);
		Game.press(Game.key(Canvas.DOWN));
		// This puts the text 10 pixels short of leaving the top; as it keeps scrolling up, the
		// credits end and the main menu comes back without a key press.
		credits.scrollY = 10 - credits.lineHeight * credits.items.length;
		Game.waitFor("the end of the credits", () -> GameScreen.current == GameScreen.mainScreen);
	}

	@Test
	public void aboutDescribesTheGameAndBackReturns() throws Exception {
		Game.choose(4);
		assertSame(GameScreen.aboutScreen, GameScreen.current);
		assertEquals("About", GameScreen.current.title);
		assertEquals(GameTexts.texts[92].replace('\n', ' ') + " ", Game.text(GameScreen.current));

		Game.press(Game.RIGHT_SOFT);
		assertSame(GameScreen.mainScreen, GameScreen.current);

		StringBuffer word = new StringBuffer("Wait");
		// The word grows by dots until the font measures it at 200 or more; wrapping must keep it
		// whole as the first line instead of breaking it.
		while (GameScreen.current.font.stringWidth(word.toString()) < 200)
			word.append('.');
		assertEquals(word.toString(), new GameScreen(word.toString()).items[0]);
	}

	@Test
	public void helpScrollsTheGameHelpAndShowsTheHint() throws Exception {
		Game.choose(17);
		GameScreen help = GameScreen.current;
		assertSame(GameScreen.helpScreen, help);
		assertEquals(GameTexts.texts[156].replace('\n', ' ') + " ", Game.text(help));
		// The hint starts at 2 and reads 3 after one DOWN, which moves scrollY by exactly one
		// lineHeight; UP moves it back.
		assertEquals(2, help.scrollHint);

		int top = help.scrollY;
		Game.press(Game.key(Canvas.DOWN));
		assertEquals(top - help.lineHeight, help.scrollY);
		assertEquals(3, help.scrollHint);
		Game.press(Game.key(Canvas.UP));
		assertEquals(top, help.scrollY);

		Game.press(Game.RIGHT_SOFT);
		assertSame(GameScreen.mainScreen, GameScreen.current);
	}

	@Test
	public void soundTogglesIsSavedAndSilencesAllButSoundZero() throws Exception {
		boolean before = GameScreen.soundOff;
		Game.choose(18);
		assertEquals(!before, GameScreen.soundOff);
		assertEquals("Sound" + (GameScreen.soundOff ? " OFF" : " ON"), GameScreen.mainScreen.items[5]);
		assertEquals(GameScreen.soundOff ? 1 : 0, savedSettings()[2]);

		// Sound is switched on here only if needed, so that the next choose switches it off again.
		if (!GameScreen.soundOff)
			Game.choose(18);
		// -1 stands for no sound played, so a sound that is skipped leaves it unchanged; sound 0
		// plays even while sound is off.
		GameCanvas.currentSound = -1;
		GameScreen.playSound(3);
		assertEquals(-1, GameCanvas.currentSound);
		GameScreen.playSound(0);
		assertEquals(0, GameCanvas.currentSound);

		Game.choose(18);
		GameScreen.playSound(3);
		assertEquals(3, GameCanvas.currentSound);
	}

	@Test
	public void aNewLaunchReadsTheSettingsBack() throws Exception {
		GameScreen.soundOff = true;
		GameScreen.boardFlipped = false;
		// The fields are changed after saving, so the values checked below can only come from the
		// record that the new GameSetup reads.
		GameScreen.saveRecord();
		int launches = GameScreen.tutorialCount;

		GameScreen.soundOff = false;
		GameScreen.boardFlipped = true;
		GameScreen.tutorialCount = 0;
		GameScreen.recordId = -1;
		new GameSetup();
		Game.settle();

		assertEquals("Sound OFF", GameScreen.mainScreen.items[5]);
		assertTrue(GameScreen.soundOff);
		assertEquals(false, GameScreen.boardFlipped);
		assertEquals(launches + 1, GameScreen.tutorialCount);
		// Each setup adds one launch and saves it; the record holds the count, then 0 for the
		// board that is not flipped, then 1 for sound off.
		assertArrayEquals(new byte[] {(byte) (launches + 1), 0, 1}, savedSettings());
	}

	@Test
	public void startBattleChoosesTheGameTypeAndStartsThatMode() throws Exception {
		Game.choose(2);
		GameScreen types = GameScreen.current;
		assertSame(GameScreen.gameTypeScreen, types);
		assertEquals("Choose Game Type", types.title);
		assertArrayEquals(new String[] {"Two Players", "Beginner", "Advanced", "Expert"}, types.items);

		Game.press(Game.RIGHT_SOFT);
		assertSame(GameScreen.mainScreen, GameScreen.current);

		// Values 6 to 9 give modes 0 to 3 in menu order; each game starts at stage 1 with 16 in
		// the high nibble of gamePhase and reaches kind 52 once its messages are closed.
		for (int value = 6; value <= 9; value++) {
			Game.toMainMenu();
			Game.choose(2);
			Game.choose(value);
			assertEquals(value - 6, GameScreen.mode);
			assertEquals(1, GameScreen.stage);
			assertEquals(16, GameScreen.gamePhase & 0xf0);
			Game.closeMessages();
			assertEquals(52, GameScreen.current.kind);
		}
	}

	/**
	 * Exactly one record must exist in the store "rec"; it is read by GameScreen.recordId, and the
	 * store is closed even when the assertion fails.
	 */
	private static byte[] savedSettings() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("rec", false);
		try {
			assertEquals(1, rs.getNumRecords());
			return rs.getRecord(GameScreen.recordId);
		} finally {
			rs.closeRecordStore();
		}
	}
}
