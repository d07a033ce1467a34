/*
 * Calls the battle rules of GameScreen and Robot directly on the test thread while the main menu
 * is shown. The setup gives every test the same start: an empty queue, no flags, Beginner mode,
 * player 1 to move, all counters at zero, both robots reset, 10 mobility points left, and the
 * player at x 0 with the computer at x 21. Actions are queued four ints per entry in actionQueue,
 * and play runs processActions until nothing is left. Results are read from robot stats and parts
 * and from the text of the screen shown.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the battle rests on, called while the main menu is shown and the board stands still. */
public class RulesTest {

	private Robot me, computer;

	@Before
	public void atTheMainMenu() throws Exception {
		Game.start();
		Game.toMainMenu();
		GameScreen.resetQueue();
		GameScreen.stateFlags = 0;
		GameScreen.mode = 1;
		GameScreen.currentPlayer = 1;
		GameScreen.moveCount = GameScreen.lastMoveCount = GameScreen.checkpointMoves = 0;
		me = GameScreen.activePiece = GameScreen.pieces[1];
		computer = GameScreen.otherPiece = GameScreen.pieces[0];
		me.reset();
		computer.reset();
		me.stats[5] = 10;
		Game.place(me, 0, 100, 0);
		Game.place(computer, 21, 100, 4);
	}

	/**
	 * A screen shown here, on the test thread, can cross the game thread's unlocked hand-over and be
	 * dropped. Once nothing is pending, the main menu is handed over again for the next test.
	 */
	@After
	public void backToTheMainMenu() throws Exception {
		Game.waitFor("the hand-over", () -> RoboRampageMidlet.pendingScreen == null);
		GameScreen.mainScreen.show();
	}

	private static String shown() {
		// trim drops the trailing space that Game.text adds after every item.
		return Game.text(GameScreen.current).trim();
	}

	private static String plain(String text) {
		// Newlines become spaces, as they do on wrapped screens, so the texts can be compared with
		// shown().
		return text.replace('\n', ' ').trim();
	}

	@Test
	public void partsFitTheEnergyBudget() {
		me.techMask |= (1L << 2) | (1L << 12) | (1L << 19);
		me.levels[2] = 5;
		// With these three technologies and levels[2] at 5, the budget is 100.
		assertEquals(100, me.maxEnergy());

		// A part value is a technology number plus a number shifted left by 8; technology 2 with 3
		// in slot 0 and technology 6 with 1 in slot 3 spend 45 + 25 = 70.
		assertTrue(me.trySetPart(0, 2 + (3 << 8)));
		assertTrue(me.trySetPart(3, 6 + (1 << 8)));
		assertEquals(45 + 25, me.stats[6]);
		assertEquals(1L | (1L << 12), me.availableTechs(6));
		// levelMask(0) is 62, bits 1 to 5; once the whole budget is spent it drops to 14, bits 1
		// to 3.
		assertEquals(62, me.levelMask(0));

		assertTrue(me.trySetPart(6, 12 + (1 << 8)));
		assertEquals(100, me.stats[6]);
		assertEquals(14, me.levelMask(0));
		assertEquals(1L | (1L << 12), me.availableTechs(6));
		assertEquals(1L, me.availableTechs(7));
		// Raising slot 3 to 2 would go past the budget, so trySetPart refuses and leaves the part
		// and the energy spent unchanged.
		assertFalse(me.trySetPart(3, 6 + (2 << 8)));
		assertEquals(6 + (1 << 8), me.parts[3]);
		assertEquals(100, me.stats[6]);

		me.levels[1] = 1;
		// levels[1] = 1 lifts the budget to 140, which makes technology 19 available in slot 6 but
		// not in slot 7.
		assertEquals(140, me.maxEnergy());
		assertEquals(1L | (1L << 12) | (1L << 19), me.availableTechs(6));
		assertEquals(0L, me.availableTechs(7) & (1L << 19));
	}

	@Test
	public void hitChanceFollowsAccuracyMobilityDistanceAndDevices() {
		me.stats[2] = 100;
		computer.stats[1] = 60;
		// With accuracy 100 against mobility 60, the chance is 95 at distance 0 and 45 at distance
		// 60; technology 16 on the shooter raises it to 62, technology 14 or 21 on the target
		// lowers it to 33 or 22, and accuracy 50 gives 15.
		assertEquals(95, GameScreen.hitChance(0, 1));
		assertEquals(45, GameScreen.hitChance(60, 1));
		me.parts[1] = 16 + 256;
		assertEquals(62, GameScreen.hitChance(60, 1));
		me.parts[1] = 0;
		computer.parts[1] = 14 + 256;
		assertEquals(33, GameScreen.hitChance(60, 1));
		computer.parts[1] = 21 + 256;
		assertEquals(22, GameScreen.hitChance(60, 1));
		computer.parts[1] = 0;
		me.stats[2] = 50;
		assertEquals(15, GameScreen.hitChance(60, 1));

		GameScreen.random = new Random(13);
		// Seeds 13 and 9 give rolls on either side of the chance.
		assertTrue(GameScreen.rollSuccess(60, 1));
		GameScreen.random = new Random(9);
		assertFalse(GameScreen.rollSuccess(60, 1));
	}

	/**
	 * Returns the damage field, index 2, of the first queued entry; index 0 holds the technology
	 * that fired.
	 */
	private int fire(long seed) {
		GameScreen.resetQueue();
		GameScreen.random = new Random(seed);
		GameScreen.fireWeapons();
		return GameScreen.actionQueue[2];
	}

	@Test
	public void damageIsTheRollLessTheShield() {
		computer.stats[3] = 15;
		me.parts[3] = 9 + 256;
		// Technology 9 rolls 31 plus the first random int mod 10, so seed 1 fixes the expected
		// value, from which the shield of 15 is taken.
		int disk = 31 + Math.abs(new Random(1).nextInt()) % 10;
		assertEquals(disk - 15, fire(1));
		assertEquals(9, GameScreen.actionQueue[0]);
		// Technology 17 in slot 1 leaves only 7 of the shield in force, and technology 24 in slot
		// 2 then doubles the result.
		me.parts[1] = 17 + 256;
		assertEquals(disk - 7, fire(1));
		me.parts[2] = 24 + 256;
		assertEquals((disk - 7) * 2, fire(1));

		me.parts[1] = me.parts[2] = 0;
		me.parts[3] = 6 + (1 << 8);
		me.parts[6] = 7 + 256;
		me.parts[7] = 13 + 256;
		me.stats[2] = 1000;
		Random roll = new Random(3);
		roll.nextInt();
		// After one draw that plays no part in the damage, the laser adds two rolls of 0 to 20,
		// scales the sum by 11/10 and then by 5/4 with integer division, and takes off the shield.
		int laser = Math.abs(roll.nextInt()) % 21 + Math.abs(roll.nextInt()) % 21;
		assertEquals(laser * 11 / 10 * 5 / 4 - 15, fire(3));

		me.stats[2] = 0;
		computer.stats[1] = 1000;
		// With accuracy 0 against mobility 1000 the shot misses: damage is 0 and the fourth field
		// is 1.
		assertEquals(0, fire(16));
		assertEquals(1, GameScreen.actionQueue[3]);

		me.parts[3] = 9 + 256;
		Game.place(computer, 41, 100, 4);
		fire(1);
		// At x 41 technology 9 queues nothing, and technology 26 on the target with count 2 also
		// stops the entry at x 21.
		assertEquals(0, GameScreen.actionQueue[0]);
		Game.place(computer, 21, 100, 4);
		computer.parts[7] = 26 + (2 << 8);
		fire(1);
		assertEquals(0, GameScreen.actionQueue[0]);
	}

	private static void play() {
		// Each round must drain something; failing after 1000 rounds keeps a queue that never
		// empties from hanging the test.
		for (int i = 0; GameScreen.boardScreen.processActions(); i++)
			assertTrue(i < 1000);
	}

	@Test
	public void queuedActionsDrainIntoTheStatsAndEndTheBattle() {
		computer.stats[1] = 60;
		computer.stats[2] = 100;
		computer.stats[3] = 0;
		computer.stats[4] = 50;
		computer.parts[5] = 6 + 256;
		GameScreen.queueAttack(10, 1, 0);
		GameScreen.queueAttack(20, 10, 0);
		GameScreen.queueAttack(22, 20, 0);
		GameScreen.queueAttack(27, 5, 0);
		GameScreen.queueAttack(6, 30, 0);
		play();
		// After the queue drains, mobility falls by 10, accuracy by 20 and armour by 30, the
		// shield stays 0, slot 5 gets bit 0x8000, and the turn stays with player 1.
		assertArrayEquals(new int[] {0, 50, 80, 20}, new int[] {computer.stats[3], computer.stats[1],
				computer.stats[2], computer.stats[4]});
		assertTrue((computer.parts[5] & 0x8000) != 0);
		assertEquals(1, GameScreen.currentPlayer);

		GameScreen.queueAttack(6, 99, 0);
		play();
		// A 99-point hit leaves armour at 0, not below; bit 0x20 of stateFlags is set and the win
		// text is shown.
		assertEquals(0, computer.stats[4]);
		assertEquals(0x20, GameScreen.stateFlags & 0x20);
		assertEquals(plain(GameTexts.texts[150] + GameTexts.texts[146]), shown());
	}

	@Test
	public void repairsHealAndEnableDisabledParts() {
		me.parts[1] = 23 + 256;
		me.parts[3] = 6 + 256 + 0x8000;
		me.parts[7] = 18 + 256;
		me.stats[4] = me.stats[0] - 50;
		GameScreen.random = new Random(5);
		me.autoRepair();
		// autoRepair refills the mobility points at once, and its queued repair, with seed 5,
		// heals 25 armour and clears bit 0x8000 from slot 3.
		assertEquals(me.stats[1], me.stats[5]);
		play();
		assertEquals(me.stats[0] - 25, me.stats[4]);
		assertEquals(6 + 256, me.parts[3]);
	}

	@Test
	public void theStartOfATurnKeepsInvisibilityAndTimeSqueeze() {
		me.parts[6] = 25 + 256;
		me.parts[7] = 26 + 256;
		me.autoRepair();
		// At the start of a turn the counts of technologies 25 and 26 go from 1 to 2; firing
		// brings 26 back to 1.
		assertEquals(25 + (2 << 8), me.parts[6]);
		assertEquals(26 + (2 << 8), me.parts[7]);

		me.parts[3] = 9 + 256;
		fire(1);
		assertEquals(26 + (1 << 8), me.parts[7]);
		GameScreen.endTurn();
		// With technology 25 in place, endTurn keeps player 1 to move and brings 25 back to 1.
		assertEquals(1, GameScreen.currentPlayer);
		assertEquals(25 + (1 << 8), me.parts[6]);
	}

	@Test
	public void theAdvancedComputerWalksAwayAndEndsItsTurn() {
		// Advanced mode with the computer to move, 30 points and x 80, 80.
		GameScreen.mode = 2;
		GameScreen.currentPlayer = 0;
		GameScreen.activePiece = computer;
		GameScreen.otherPiece = me;
		GameScreen.stateFlags = 4;
		me.parts[3] = 9 + 256;
		computer.stats[5] = 30;
		Game.place(computer, 80, 80, 0);

		// With points left the computer either queues an action or has already passed the turn,
		// and runAutoPlay returns true.
		assertTrue(GameScreen.runAutoPlay());
		assertTrue(GameScreen.actionQueue[GameScreen.queueTail * 4] != 0 || GameScreen.currentPlayer == 1);

		computer.stats[5] = 0;
		GameScreen.resetQueue();
		GameScreen.runAutoPlay();
		// With no points left the computer's turn goes straight back to player 1.
		assertEquals(1, GameScreen.currentPlayer);
	}

	@Test
	public void theComputerBuildsItsRobotWithinItsEnergy() {
		GameScreen.stage = 1;
		// For Beginner, Advanced and Expert, with every technology in the 28-bit mask and levels
		// at 1, the build must stay within the energy budget and put in each slot only a
		// technology that techMasks allows there.
		for (GameScreen.mode = 1; GameScreen.mode <= 3; GameScreen.mode++) {
			computer.reset();
			computer.techMask = 0xfffffffL;
			for (int i = 1; i <= 6; i++)
				computer.levels[i] = 1;
			GameScreen.random = new Random(GameScreen.mode);
			GameScreen.buildAiRobot();
			assertTrue(computer.stats[6] > 0 && computer.stats[6] <= computer.maxEnergy());
			for (int i = 0; i < 10; i++)
				assertTrue(((1L << (computer.parts[i] & 255)) & Robot.techMasks[i]) != 0);
		}
		// The last build, Expert with seed 3, gives these parts, all at count 1, and type 28.
		assertArrayEquals(new int[] {258, 260, 0, 265, 0, 262, 264, 263, 261, 259}, computer.parts);
		assertEquals(28, computer.type);

		computer.reset();
		// Over 3800 draws from bits 1 to 6 with seed 1, bit 1 comes up more than twice as often as
		// bit 3, and bit 5 more often than bit 2.
		GameScreen.random = new Random(1);
		int[] count = new int[7];
		for (int i = 0; i < 3800; i++)
			count[GameScreen.pickWeightedBit(0x7eL, 0)]++;
		assertTrue(count[1] > 2 * count[3] && count[5] > count[2]);
	}

	@Test
	public void theResultLeadsToTheNextLevelARetryOrTheEnd() {
		GameScreen.stage = 1;
		GameScreen.battleCount = 1;
		GameScreen.boardScreen.showBattleResult();
		assertEquals(plain(GameTexts.texts[150] + GameTexts.texts[146]), shown());
		// Command 15 is OK on the result: a win at stage 1 moves on to stage 2 and shows "Next
		// level: 2".
		GameScreen.runCommand(15);
		assertEquals(2, GameScreen.stage);
		assertEquals(16, GameScreen.gamePhase & 0xf0);
		assertEquals("Next level: 2", shown());

		GameScreen.currentPlayer = 0;
		GameScreen.boardScreen.showBattleResult();
		// A loss with one battle played shows texts[149], [146] and [151], and OK leads back to
		// the robot choice to try again.
		assertEquals(plain(GameTexts.texts[149] + GameTexts.texts[146] + GameTexts.texts[151]), shown());
		GameScreen.runCommand(15);
		while (GameScreen.current.kind != 52)
			GameScreen.runCommand(15);
		assertEquals(GameTexts.texts[116], GameScreen.current.title);

		GameScreen.currentPlayer = 0;
		GameScreen.battleCount = 3;
		GameScreen.boardScreen.showBattleResult();
		// A loss with battleCount 3 shows texts[149] and [145], and OK returns to the main menu.
		assertEquals(plain(GameTexts.texts[149] + GameTexts.texts[145]), shown());
		GameScreen.runCommand(15);
		assertSame(GameScreen.mainScreen, GameScreen.current);

		GameScreen.currentPlayer = 1;
		GameScreen.stage = 7;
		GameScreen.boardScreen.showBattleResult();
		// A win at stage 7 shows texts[150] with texts[145].
		assertEquals(plain(GameTexts.texts[150] + GameTexts.texts[145]), shown());

		GameScreen.mode = 0;
		GameScreen.stage = 3;
		GameScreen.boardScreen.showBattleResult();
		// In two-player mode the text names the winning player, and gamePhase becomes 320.
		assertEquals("The Battle is Over. Player 2 WINS!", shown());
		assertEquals(320, GameScreen.gamePhase);
	}

	@Test
	public void aDrawIsAcceptedOnlyFromTheLosingSide() {
		GameScreen.battleCount = 2;
		GameScreen.offerDraw();
		// At moveCount 0 the offer is refused with texts[140].
		assertEquals(GameTexts.texts[140], shown());

		GameScreen.moveCount = 30;
		GameScreen.offerDraw();
		assertEquals(plain(GameTexts.texts[142]), shown());
		assertEquals(1, GameScreen.battleCount);
		// At 30 moves the offer is accepted: texts[142] shows, battleCount drops from 2 to 1, and
		// gamePhase becomes 576.
		assertEquals(576, GameScreen.gamePhase);

		GameScreen.currentPlayer = 0;
		GameScreen.checkpointMoves = 0;
		// On the computer's turn with checkpointMoves 0, autoplay offers a draw to the player.
		assertTrue(GameScreen.runAutoPlay());
		assertEquals("FOE offers a draw. Do you accept?", shown());

		GameScreen.mode = 0;
		GameScreen.currentPlayer = 1;
		GameScreen.offerDraw();
		// In two-player mode an offer becomes a question to the other player, and command 13
		// accepts it.
		assertEquals("Player 2 offers a draw. Do you accept?", shown());
		GameScreen.runCommand(13);
		assertEquals(plain(GameTexts.texts[142]), shown());
	}
}
