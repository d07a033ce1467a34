/*
 * Plays real battles through the running MIDlet's key handler. The setup starts a Beginner game
 * with a fixed seed, clears the computer robot's parts and places both robots, so each test can
 * press board keys and read robot fields back. Each key press goes through Game, which waits for
 * the game thread to settle, and endMove hands the turn to the computer and waits until the player
 * may move again. Robot stats are read by index: 0 full armour, 1 mobility, 2 accuracy, 3 shield,
 * 4 current armour and 5 the mobility points left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {

	private Robot me, computer;

	@Before
	public void onTheBoard() throws Exception {
		// Game.start launches the MIDlet only when no canvas exists yet in this JVM, so every test
		// after the first reuses the running game.
		Game.start();
		// Sound off: each sound played waits 100 ms.
		GameScreen.soundOff = true;
		// Menu value 7 is Beginner, and seed 5 fixes every random pick made on the way to the
		// board.
		Game.battle(7, 5);
		me = GameScreen.pieces[1];
		computer = GameScreen.pieces[0];
		computer.clearParts();
		Game.place(me, 20, 100, 0);
		Game.place(computer, 150, 10, 4);
	}

	private void endMove() throws Exception {
		// The count is read before '0' is pressed, so the wait below is satisfied only by the
		// computer's move and not by a count that was already reached.
		int moves = GameScreen.moveCount;
		Game.press('0');
		Game.waitFor("the computer's move", () -> GameScreen.moveCount > moves);
		// playerTurn also closes any message screens that come up between the two moves.
		Game.playerTurn();
	}

	@Test
	public void movingTurningJumpingAndEndingTheMove() throws Exception {
		int points = me.stats[1];
		// Setting the points left to the full mobility gives a known start: one step costs 10, and
		// the two turns cost 10 between them, so 20 are gone at the end.
		me.stats[5] = points;
		Game.press('2');
		Game.waitFor("the step", () -> Game.idle());
		// Facing 0 makes a step add 10 to x, so 20 becomes 30.
		assertEquals(30, me.x);
		assertEquals(points - 10, me.stats[5]);
		Game.press('4');
		assertEquals(1, me.facing);
		Game.press('6');
		assertEquals(0, me.facing);
		assertEquals(points - 20, me.stats[5]);

		boolean bars = GameScreen.boardFlipped;
		Game.press('*');
		assertEquals(!bars, GameScreen.boardFlipped);

		// Technology 19 in slot 6 lets '#' open the jump cursor, which sets bit 1 of stateFlags;
		// while the cursor is open, '*' closes it instead of flipping the board.
		me.parts[6] = 19 + 256;
		Game.press('#');
		assertEquals(1, GameScreen.stateFlags & 1);
		Game.press('*');
		assertEquals(0, GameScreen.stateFlags & 1);
		Game.press('#');
		Game.press('6');
		// The game thread moves the cursor, so the test waits for x 155 instead of reading it
		// straight after the key.
		Game.waitFor("the jump cursor", () -> GameScreen.cursorX == 155);
		Game.press('#');
		Game.waitFor("the jump", () -> Game.idle() && me.x == 155);
		// The jump lands on the cursor's x and leaves y at 100.
		assertEquals(100, me.y);

		endMove();
		assertEquals(1, GameScreen.currentPlayer);
		assertEquals(me.stats[1], me.stats[5]);
	}

	/**
	 * Two weapons, technology 6 in slot 3 and technology 10 in slot 5, fire with accuracy 1000 at
	 * a target of shield 5 and full armour, 40 to the right.
	 */
	@Test
	public void firingHitsWithEveryReadyWeaponOnceATurn() throws Exception {
		me.parts[3] = 6 + 256;
		me.parts[5] = 10 + 256;
		me.stats[2] = 1000;
		computer.stats[3] = 5;
		computer.stats[4] = computer.stats[0];
		Game.place(computer, 60, 100, 4);

		GameScreen.random = new Random(3);
		Game.press('5');
		Game.waitFor("the shots", () -> Game.idle());
		// With seed 3 the shots roll 15 and 13, so armour falls by 15 + 13 - 5 = 23, and the
		// shield drops from 5 to 4.
		assertEquals(computer.stats[0] - (15 + 13 - 5), computer.stats[4]);
		assertEquals(4, computer.stats[3]);

		// A second '5' in the same turn queues nothing: the game is idle straight away and the
		// shield stays at 4.
		Game.press('5');
		assertTrue(Game.idle());
		assertEquals(4, computer.stats[3]);
	}

	@Test
	public void specialTechnologiesRepairAddAMoveAndHide() throws Exception {
		me.parts[1] = 18 + 256;
		me.parts[6] = 25 + 256;
		me.parts[7] = 26 + 256;
		me.stats[4] = me.stats[0] - 20;

		endMove();
		// The computer's turn passes first; then the repair brings armour from 20 below full to 15
		// below.
		Game.waitFor("the repair", () -> me.stats[4] == me.stats[0] - 15);
		assertTrue(me.hasPart(25) && me.hasPart(26));

		int moves = GameScreen.moveCount;
		// With no points left, '0' does not hand the turn over: moveCount stays the same and the
		// points are refilled to full mobility.
		me.stats[5] = 0;
		Game.press('0');
		Game.playerTurn();
		assertEquals(moves, GameScreen.moveCount);
		assertEquals(me.stats[1], me.stats[5]);

		computer.parts[3] = 9 + 256;
		Game.place(computer, 41, 100, 4);
		endMove();
		// Armour ends 10 below full: another 5 is repaired, and the computer armed with technology
		// 9 at x 41 does no damage.
		assertEquals(me.stats[0] - 10, me.stats[4]);
	}

	@Test
	public void theAdvancedComputerEndsItsTurns() throws Exception {
		// Menu value 8 is Advanced; the robots are fetched and placed again for the new battle.
		Game.battle(8, 6);
		me = GameScreen.pieces[1];
		computer = GameScreen.pieces[0];
		computer.clearParts();
		me.parts[3] = 9 + 256;
		Game.place(me, 0, 100, 0);
		Game.place(computer, 100, 100, 0);

		endMove();
		endMove();
		// Two rounds must pass without the wait timing out, and the computer must have stepped or
		// turned from where it was placed.
		assertTrue(computer.x != 100 || computer.y != 100 || computer.facing != 0);
	}

	@Test
	public void destroyingTheComputerWinsAndLeadsToTheNextLevel() throws Exception {
		me.parts[3] = 9 + 256;
		computer.stats[3] = 0;
		computer.stats[4] = 5;
		// With no shield, 5 armour and x 41, the computer is destroyed by a single '5' with
		// technology 9.
		Game.place(computer, 41, 100, 4);

		Game.press('5');
		Game.waitFor("the result", () -> Game.isMessage());
		assertEquals("YOU WIN! The Battle is Over.  ", Game.text(GameScreen.current));
		// Clearing messages means the check below sees only texts closed after the result.
		Game.messages.setLength(0);
		Game.closeMessages();
		assertTrue(Game.messages.toString().contains("Next level: 2"));
		assertEquals(2, GameScreen.stage);
		// Kind 52 is the screen that the picking steps of the next level begin on.
		assertEquals(52, GameScreen.current.kind);
	}

	@Test
	public void theBattleMenuShowsBothRobotsAndTheDrawOffer() throws Exception {
		// The left soft key on the board opens the battle menu; the Sound item reads OFF because
		// the setup switched sound off.
		Game.press(Game.LEFT_SOFT);
		assertArrayEquals(new String[] {"Continue", "Credits", "About", "My Info", "Enemy Info", "Offer a Draw",
				"Sound OFF", "Exit"}, GameScreen.current.items);

		// Value 15 is Enemy Info, shown under the title FOE; its text starts with the robot's type
		// name and armour now/full.
		Game.choose(15);
		assertEquals("FOE", GameScreen.current.title);
		Game.press(Game.LEFT_SOFT);
		String info = Game.text(GameScreen.current);
		assertTrue(info, info.startsWith(GameTexts.texts[50 + computer.type] + " Armour :" + computer.stats[4] + "/"
				+ computer.stats[0] + " Mobility :"));
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.RIGHT_SOFT);

		Game.choose(16);
		// Value 16 is Offer a Draw; this early in the battle the answer is texts[140].
		assertEquals(GameTexts.texts[140] + " ", Game.text(GameScreen.current));
		Game.press(Game.LEFT_SOFT);
		// Value 0 is Continue, which shows the board again.
		Game.choose(0);
		assertSame(GameScreen.boardScreen, GameScreen.current);
	}

	@Test
	public void showingTheCanvasAgainOpensTheBattleMenu() throws Exception {
		// Showing another Displayable hides the canvas, as an incoming call would; showing the
		// canvas again must bring up the battle menu, kind 18, rather than the running board.
		RoboRampageMidlet.display.setCurrent(new javax.microedition.lcdui.Form("call"));
		Game.waitFor("the canvas hidden", () -> !RoboRampageMidlet.canvas.isShown());
		RoboRampageMidlet.display.setCurrent(RoboRampageMidlet.canvas);
		Game.waitFor("the battle menu", () -> GameScreen.current.kind == 18);
		assertEquals("Offer a Draw", GameScreen.current.items[5]);
		assertFalse(GameScreen.current == GameScreen.boardScreen);
	}
}
