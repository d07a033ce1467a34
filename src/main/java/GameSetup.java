/**
 * Sets the game up once, from RoboRampageMidlet.startApp: the texts, the art, the settings record
 * (before the menus, whose Sound item reads it) and the screens that GameScreen's static fields
 * name; then it shows the main menu.
 */
public class GameSetup {

	public GameSetup() throws Exception {
		GameScreen.strings = GameTexts.texts;

		// wrapText needs wrapChars, which only GameScreen(0) fills.
		new GameScreen(0);

		for (int i = 1; i <= 11; i++)
			GameScreen.images[i] = GameScreen.loadImage(i);

		GameScreen.loadRecord();

		// Tutorial, START BATTLE, Credits, About, Help, Sound and Exit.
		GameScreen.mainScreen = GameScreen.buildMenuFromMask(917534L);
		GameScreen.mainScreen.removeCommand(12);

		// Two Players, Beginner, Advanced and Expert.
		GameScreen.gameTypeScreen = GameScreen.buildMenuFromMask(960L);
		GameScreen.gameTypeScreen.title = GameScreen.strings[99];

		GameScreen.creditsScreen = new GameScreen(3);
		GameScreen.aboutScreen = new GameScreen(GameScreen.strings[98], GameScreen.strings[92], 4096);
		GameScreen.helpScreen = new GameScreen(GameScreen.strings[111], GameScreen.strings[156], 4096);
		GameScreen.buildHelpScreen = new GameScreen(GameScreen.strings[111], GameScreen.strings[155], 4096);
		GameScreen.boardScreen = new GameScreen(6);

		GameScreen.returnToMenu();
	}
}
