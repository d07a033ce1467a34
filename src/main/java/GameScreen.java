/*
 * Holds the whole game's shared state in static fields and uses each instance as one screen: a
 * text page, popup, menu, option picker, robot build view or the battle board. A game runs as a
 * chain of calls: startGame and checkPlacementState offer tech picks, recordPick counts them in
 * gamePhase, showRobotChoice and showBuildScreen set up both robots, and startBattle and startTurn
 * begin play. On the board, runFrame calls updateAnimation, which moves the jump cursor or drains
 * the five-slot actionQueue through processActions and lets the computer side act through
 * runAutoPlay. Keys reach handleKey, and soft keys reach runCommand. paint draws only the current
 * screen, and only while no command is running.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen {

	static {
		// A GameCanvas is constructed once, when this class is first loaded; the instance is not
		// kept by this class.
		new GameCanvas();
	}

	/**
	 * Size of the drawing area. The soft-key strip is drawn below it, at y 188 with height 20.
	 * Robots are 21 pixels square, so their top-left corner ranges over 0..155 horizontally and
	 * 0..167 vertically.
	 */
	private static final int GC_WIDTH  = 176;
	private static final int GC_HEIGHT = 188;

	/**
	 * Action codes double as bit indexes in the long masks used below. For example, 0x8200L has
	 * bits 9 and 15 set, which marks the two disk weapons that need close range and run for 9
	 * frames.
	 */
	static final int ACTION_LASER         = 6;
	static final int ACTION_SHIELD_WASTER = 10;
	static final int ACTION_DRAGGER       = 20;
	static final int ACTION_GAMMA_GUN     = 22;
	static final int ACTION_BLOCKER       = 27;

	static final int ACTION_REPAIR_PLUS   = 23;
	static final int ACTION_MOVE          = 28;
	static final int ACTION_TIME_SQUEEZE  = 25;
	static final int ACTION_JUMP          = 29;
	static final int ACTION_DESTROYED     = 30;

	/**
	 * Static part
	 */

	public static boolean soundOff;
	/**
	 * When false, the sound menu row shows strings[159] and choosing it changes nothing.
	 */
	public static boolean soundAvailable = true;
	/**
	 * Set by the kind-0 constructor; wrapText breaks an overlong word after one of these
	 * characters.
	 */
	public static char[] wrapChars;
	/**
	 * The screen that receives keys, paints and runs commands. show replaces it.
	 */
	public static GameScreen current;
	public static Random random = new Random();
	/**
	 * Nonzero while runCommand runs, so that paint skips frames while screens are being swapped.
	 */
	public static int inCommand = 0;

	public static GameScreen gameTypeScreen;
	public static GameScreen mainScreen;
	public static GameScreen creditsScreen;
	public static GameScreen aboutScreen;
	public static GameScreen helpScreen;
	public static GameScreen buildHelpScreen;
	public static GameScreen boardScreen;

	/**
	 * Images and strings are addressed by fixed indexes throughout this class and are filled
	 * outside it.
	 */
	public static final Image[] images = new Image[13];
	public static String[] strings = new String[160];

	public static final Font smallFont   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font largeFont   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	/**
	 * Stored as byte 0 of the settings record. While it is below 5, extra hint popups appear.
	 * loadRecord raises it by one per start, up to 5.
	 */
	public static int tutorialCount;
	/**
	 * Counts games started in this run; together with tutorialCount it limits the hint popups to
	 * the first few games.
	 */
	public static int playCount = 0;
	/**
	 * Stored as byte 1 of the settings record. When set, robots keep y within 7..155 so there is
	 * room for the bars and label drawn above and below them, and the vertical gap in
	 * boardDistance becomes 40 instead of 21.
	 */
	public static boolean boardFlipped;

	/**
	 * Bit 1 marks the jump cursor as open, 2 means the jump is used this turn, 4 means weapons
	 * were fired this turn, 8 hides the active robot mid-jump, 0x10 hides the other robot during
	 * destruction, and 0x20 means the battle is ending.
	 */
	public static int stateFlags;
	/**
	 * 0 is two players on one device. Any other value makes pieces[0] the computer side, and the
	 * value picks its pick and build strategy. 4 also fixes the human as first player and adds
	 * hint popups.
	 */
	public static int mode;
	public static int currentPlayer;
	/**
	 * The high bits give the phase: 16 picks, 32 robot choice, 48 building, 64 battle. The low
	 * nibble counts picks or choices inside the phase.
	 */
	public static int gamePhase;
	/**
	 * Raised by startBattle and lowered by acceptDraw. checkPlacementState clears it when the pick
	 * phase ends.
	 */
	public static int battleCount;
	public static int stage;
	/**
	 * Bit n set means tech n can still be picked. startGame sets bits 0..27, recordPick clears the
	 * picked bit, and nextStage puts bits 1..6 back.
	 */
	public static long availableMask;

	/**
	 * Stays -1 until saveRecord adds the settings record or loadRecord finds one.
	 */
	public static int recordId = -1;

	/**
	 * pieces[1] is the human side whenever mode is not 0, and pieces[0] is the computer side.
	 */
	public static Robot[] pieces = new Robot[] {new Robot(), new Robot()};
	public static Robot   activePiece;
	public static Robot   otherPiece;
	/**
	 * Top-left corner of the 21-pixel jump cursor, kept within 0..155 by 0..167 by
	 * updateAnimation.
	 */
	public static int     cursorX;
	public static int     cursorY;

	/**
	 * Action code of the queue's tail slot, or 0 when the queue is idle. paintScreen and
	 * drawActionHints read it.
	 */
	public static int  pendingAction;
	/**
	 * Holds Canvas game-action values: UP 1, LEFT 2, RIGHT 5, DOWN 6. Other values leave the
	 * cursor still.
	 */
	public static int  moveDirection;

	// five queued actions, four ints each: action, frames, arg1, arg2.
	public static int[] actionQueue = new int[20];
	/**
	 * queueHead is the slot queueAction writes next, and queueTail is the slot processActions
	 * works on. Both wrap modulo 5.
	 */
	public static int   queueHead = 0;
	public static int   queueTail = 0;
	/**
	 * True while the tail slot still needs its start step; processActions clamps the amount then
	 * and clears it. When true at frame 0, the effect is skipped.
	 */
	public static boolean actionStarted;

	/**
	 * moveCount rises each time the turn passes, lastMoveCount is set when fireWeapons queues an
	 * attack, and checkpointMoves limits how often isLosing evaluates.
	 */
	public static int moveCount;
	public static int lastMoveCount;
	public static int checkpointMoves;

	/**
	 * Non-null only while paint runs; every drawing method uses it.
	 */
	public static Graphics graphics;

	/**
	 * The index of an action here selects its icon pair in drawActionHints: icon 4 + 2 * index,
	 * plus one on odd frames.
	 */
	public static final byte[] ActionCodes = {ACTION_LASER, ACTION_SHIELD_WASTER, ACTION_DRAGGER, ACTION_GAMMA_GUN, ACTION_BLOCKER};

	/**
	 * Non-static part
	 */

	public int   titleHeight;
	/**
	 * Bit n set means command n is enabled for this screen; runCommandIfEnabled tests it.
	 */
	public int   commandMask;
	public GameScreen previousScreen;
	// command ids shown on the left and right soft keys.
	public int[] softKeyIds;
	/**
	 * Milliseconds runFrame sleeps after a frame; 0 skips the sleep. Above 300, repaintIfSlow
	 * repaints after changes. At 300 or below, runFrame repaints and services every frame instead.
	 */
	public long  frameDelay;
	/**
	 * 1 text, 3 scrolling credits, 6 board, 7 popup over the previous screen, 18 menu, 52 single
	 * option picker, 53 robot parts editor. Kinds 18, 52 and 53 all have bit 0x10, which animates
	 * their arrows and cursor.
	 */
	public int   kind;
	public int   animFrame;
	/**
	 * Selected row for menus and pickers. The credits screen uses it as its scroll speed in pixels
	 * per frame instead.
	 */
	public int   selected;
	public String title;
	/**
	 * Bit 1 means the text can scroll up and bit 2 means it can scroll down; the value 1..3 also
	 * selects the arrow image drawn at the bottom.
	 */
	public int   scrollHint;
	public int   scrollY;
	public String[] items;
	public Font  font;
	public int   lineHeight;
	public int   textX;
	public int   textAnchor;
	/**
	 * For pickers, values[i] is the bit index currently chosen in row i, and masks[i] holds the
	 * bits it may take. For menus, values[i] is the command value of row i.
	 */
	public int[] values;
	public long[] masks;

	public static final void playSound(int id) {
		GameCanvas.playSound(id);
	}

	public static void repaintCanvas() {
		RoboRampageMidlet.canvas.repaint();
	}

	public static int keyCodeFor(int gameAction) {
		return RoboRampageMidlet.canvas.getKeyCode(gameAction);
	}

	public GameScreen() {}

	public static void serviceRepaints() {
		RoboRampageMidlet.canvas.serviceRepaints();
	}

	/**
	 * True only when the canvas's active game object is this screen and the canvas is on display.
	 */
	public final boolean isShownCurrent() {
		if (GameCanvas.game == this && RoboRampageMidlet.canvas.isShown())
			return true;
		return false;
	}

	/**
	 * show records the current screen as the main menu's back target, so it is cleared right
	 * after. The hint popup that follows then returns to the main menu. Any exception is
	 * swallowed.
	 */
	public static final void returnToMenu() {
		try {
			mainScreen.show();
			mainScreen.previousScreen = null;

			if (tutorialCount >= 5) return;

			(new GameScreen(strings[92])).show();
		}
		catch (Exception e) {}
	}

	/**
	 * Returns true when another frame should be drawn at once. On the board, frameDelay 0 makes
	 * runFrame loop without sleeping while the cursor moves or actions run; with nothing to do it
	 * idles at 500 ms.
	 */
	public boolean updateAnimation() {
		if (kind == 6) {
			boolean running = false;
			frameDelay = 0;
			if ((stateFlags & 1) != 0) { // moving cursor.
				if (moveDirection == 5) {
					// Cursor moves one pixel per frame and stops at the edges: 155 is 176 minus
					// the 21-pixel cursor, and 167 is 188 minus 21.
					if (cursorX < 155) {
						++cursorX;
						running = true;
					}
				}
				else if (moveDirection == 2) {
					if (cursorX > 0) {
						--cursorX;
						running = true;
					}
				}
				else if (moveDirection == 6) {
					if (cursorY < 167) {
						++cursorY;
						running = true;
					}
				}
				else if (moveDirection == 1) {
					if (cursorY > 0) {
						--cursorY;
						running = true;
					}
				}
			}
			else if (processActions() || ((stateFlags & 0x20) == 0 && runAutoPlay()))
				running = true;

			if (running) return true;
			frameDelay = 500;
		}
		else {
			// Screens with bit 0x10 in kind cycle animFrame through 0..3 on every frame.
			if ((kind & 0x10) != 0) {
				++animFrame;
				if (animFrame == 4)
					animFrame = 0;
				return true;
			}
			if (kind == 3) {
				// scrolling text finished.
				if ((scrollY + lineHeight * items.length) < 0) {
					runCommandIfEnabled(15);
					return false;
				}

				// Scrolling back with a negative speed is capped so the first line stays visible.
				// For example, lineHeight 14 gives a largest scrollY of 152.
				scrollY -= selected;
				if (scrollY > 166 - lineHeight) scrollY = 166 - lineHeight;
				frameDelay = 100;
				return true;
			}
		}
		return false;
	}

	public final void resetAndShow() {
		previousScreen = null;
		show();
	}

	/**
	 * Draws the animation of the tail action. timeLeft counts the slot's frames down, and arg2 0
	 * marks a hit. The text appears only on a hit and only in the last 10 frames, and is drawn
	 * over the target robot unless a case flips it to the attacker.
	 */
	public final void drawActionHints() throws Exception {

		graphics.setClip(0, 0, GC_WIDTH, GC_HEIGHT);

		int robot = currentPlayer ^ 1;
		int showAmount = 1;
		int timeLeft = actionQueue[queueTail * 4 + 1];
		String message = null;

		graphics.setGrayScale(0);

		int effectRow = -1;
		boolean hit = (actionQueue[queueTail * 4 + 3] == 0);

		if ((timeLeft < 10) && hit) {
			switch (pendingAction) {
			// Action 18 flips the robot and then shares the laser message.
			case 18:
				robot ^= 1;
			case ACTION_LASER:
			case 9:
			case 15:
				effectRow = 0;
				message = strings[117];
				break;
			case ACTION_SHIELD_WASTER:
				effectRow = 1;
				message = strings[120];
				break;
			case ACTION_DRAGGER:
				effectRow = 2;
				message = strings[118];
				break;
			case ACTION_GAMMA_GUN:
				effectRow = 3;
				message = strings[119];
				break;
			case ACTION_REPAIR_PLUS:
				showAmount = 0;
				robot ^= 1;
				// For REPAIR_PLUS, arg1 is the repaired part's slot on the active robot.
				message = strings[133] +
					activePiece.partName(actionQueue[queueTail * 4 + 2]);
				break;
			case ACTION_TIME_SQUEEZE:
				robot ^= 1;
				showAmount = 0;
				message = strings[75];
				break;
			case ACTION_BLOCKER:
				effectRow = 4;
				showAmount = 0;
				message = strings[134] +
					pieces[robot].partName(actionQueue[queueTail * 4 + 2]);
				break;
			}

			if (message != null) {
				if (showAmount != 0)
					message += " " + (-actionQueue[queueTail * 4 + 2]);
				drawSpeechBubble(message, timeLeft, robot);
			}
		}

		switch (pendingAction) {
		case ACTION_LASER:
		case ACTION_SHIELD_WASTER:
		case ACTION_DRAGGER:
		case ACTION_GAMMA_GUN:
		case ACTION_BLOCKER:
		{
			frameDelay = 100;
			int counter = effectRow;

			// With no hit message yet, the icon row is found by searching ActionCodes. Every code
			// reaching this case is in the table, so the counter stops below 5.
			if (counter == -1) {
				counter = 0;
				while (pendingAction != ActionCodes[counter] && ++counter < 5);
			}

			if (counter < 5) {
				for (int i = 0; i < 2; ++i) {
					// The attacker always shows the weapon icon, and the target shows it only on a
					// hit; the frame alternates with timeLeft's parity.
					if ((i == currentPlayer) || hit)
						drawSmallIcon(pieces[i].x + 10 - 5, pieces[i].y + 10 - 5,
							      4 + counter * 2 + (timeLeft & 1));
				}
				graphics.setClip(0, 0, GC_WIDTH, GC_HEIGHT);
			}

			// The beam is drawn three frames of every four. Sound 3 plays on the fourth frame of
			// each cycle, except on a hit's last three frames.
			int quad = timeLeft & 3;
			if (quad != 0) {
				if (quad == 3 && (!hit || timeLeft > 3))
					playSound(3);

				if (!hit) {
					// On a miss, the beam starts at the attacker's centre and runs off the board
					// along its facing, using the two Robot.directionOf results as x and y
					// components.
					int wx = activePiece.x + 10;
					int wy = activePiece.y + 10;

					int nx = wx + Robot.directionOf(activePiece.facing + 1) * GC_WIDTH;
					int ny = wy + Robot.directionOf(activePiece.facing + 3) * GC_HEIGHT;

					graphics.drawLine(wx, wy, nx, ny);
					return;
				}

				graphics.drawLine(pieces[0].x + 10, pieces[0].y + 10,
						  pieces[1].x + 10, pieces[1].y + 10);
			}
			if (effectRow != -1) {
				drawHitEffect(effectRow, timeLeft);
				return;
			}
			break;
		}
		case 9:
		case 15:
			drawSpinningDisk(timeLeft);
			return;
		}
	}

	/**
	 * Handles one key for this screen. Soft keys come first; the board then has its own controls;
	 * other screens map arrows to number keys for scrolling, selection and option changes.
	 */
	public final void handleKey(int code) {
		if (current != this) return;

		if (softKeyIds != null) {
			int index = -1;
			// Key codes -6 and -7 select the left and right soft key. An empty key swallows the
			// press.
			if (code == -6)
				index = 0;
			else if (code == -7)
				index = 1;

			if (index != -1) {
				if (softKeyIds[index] != 0)
					runCommandIfEnabled(softKeyIds[index]);
				return;
			}
		}

		// Popups react only to their soft keys.
		if (kind == 7) return;

		if (kind == 6) {
			if ((stateFlags & 0x20) != 0)
				return;
			// Keys are ignored while any action is queued or during the computer side's turn.
			if (isInputBlocked())
				return;

			int gameAction = RoboRampageMidlet.canvas.getGameAction(code);

			if ((stateFlags & 1) != 0) {
				// moving the jump cursor.
				if (code != Canvas.KEY_POUND) {
					if (code == Canvas.KEY_STAR) {
						stateFlags &= ~1;
						repaintIfSlow();
						return;
					}
					if (code == Canvas.KEY_NUM2) {
						moveDirection = 1;
						return;
					}
					if (code == Canvas.KEY_NUM8) {
						moveDirection = 6;
						return;
					}
					if (code == Canvas.KEY_NUM4) {
						moveDirection = 2;
						return;
					}
					if (code == Canvas.KEY_NUM6) {
						moveDirection = 5;
						return;
					}
					// The chosen direction persists: updateAnimation keeps stepping the cursor
					// until an edge or another key. A non-direction game action stops it.
					moveDirection = gameAction;
					return;
				}
				// Pound confirms the jump only on a square canStep accepts. Bit 2 then blocks a
				// second jump this turn, and the 2-frame ACTION_JUMP moves the robot.
				if (activePiece.canStep(cursorX, cursorY)) {
					stateFlags &= ~1;
					stateFlags |= 2;
					queueAction(ACTION_JUMP, 2, cursorX, cursorY);
				}
				return;
			}

			if (code == Canvas.KEY_NUM0) {
				endTurn();
				return;
			}

			if ((code == Canvas.KEY_NUM5) || (code == Canvas.KEY_NUM3) || (gameAction == Canvas.FIRE)) {
				// Weapons fire at most once per turn because bit 4 stays set until startTurn
				// clears stateFlags.
				if ((stateFlags & 4) == 0) {
					stateFlags |= 4;
					fireWeapons();
				}
				return;
			}

			if (code == Canvas.KEY_STAR) {
				boardFlipped = !boardFlipped;
				saveRecord();
				if (boardFlipped) {
					// keep both robots inside the board and apart.
					int upper = 0;
					int odd = 0;
					// upper ends up as the index of the robot with the larger y, which is pushed
					// down while the other goes up. Example: equal x, y 100 and 110: overlap 30,
					// so one moves to 125 and the other to 85, a gap of 40, and the loop stops.
					if (pieces[0].y < pieces[1].y)
						upper = 1;
					while (true) {
						for (int i = 0; i < 2; ++i) {
							if (pieces[i].y < 7)
								pieces[i].y = 7;
							else if (pieces[i].y > 155)
								pieces[i].y = 155;
						}
						if (Math.abs(pieces[0].x - pieces[1].x) >= 21)
							break;
						int overlap = 40 - Math.abs(pieces[0].y - pieces[1].y);
						if (overlap <= 0)
							break;
						pieces[upper].y += (overlap + odd) / 2;
						// odd alternates so that an odd overlap is split with the extra pixel
						// going to each side in turn.
						odd = 1 - odd;
						pieces[1 - upper].y -= (overlap + odd) / 2;
					}
				}
				repaintIfSlow();
				return;
			}

			if (code == Canvas.KEY_POUND) {
				// The jump cursor opens only if no jump was made this turn and the robot has tech
				// 12 or 19; it starts on the robot's own square.
				if (((stateFlags & 2) == 0) &&
				    (activePiece.hasTech(12) || activePiece.hasTech(19))) {
					stateFlags |= 1;
					cursorX = activePiece.x;
					cursorY = activePiece.y;
					repaintIfSlow();
				}
				return;
			}

			if (code == Canvas.KEY_NUM2)
				gameAction = Canvas.UP;
			else if (code == Canvas.KEY_NUM4)
				gameAction = Canvas.LEFT;
			else if (code == Canvas.KEY_NUM6)
				gameAction = Canvas.RIGHT;

			// Only UP, LEFT and RIGHT reach Robot.move; DOWN and key 8 do nothing on the board.
			if ((gameAction == Canvas.RIGHT) || (gameAction == Canvas.LEFT) || (gameAction == Canvas.UP))
				activePiece.move(gameAction);
			return;
		}

		// FIRE selects on menus (command 1). On a picker, it records the pick (command 2) and then
		// opens the build screen (command 3), each only when enabled.
		if (code == keyCodeFor(Canvas.FIRE)) {
			if (kind == 18) {
				runCommandIfEnabled(1);
				return;
			}
			if (kind == 52) {
				runCommandIfEnabled(2);
				runCommandIfEnabled(3);
				return;
			}
		}

		// Arrow keys are turned into number keys so that the code below only tests 2, 4, 6 and 8.
		if (code == keyCodeFor(Canvas.UP)) code = Canvas.KEY_NUM2;
		else
		if (code == keyCodeFor(Canvas.DOWN)) code = Canvas.KEY_NUM8;
		else
		if (code == keyCodeFor(Canvas.RIGHT)) code = Canvas.KEY_NUM6;
		else
		if (code == keyCodeFor(Canvas.LEFT)) code = Canvas.KEY_NUM4;

		if (kind == 3) {
			// In the credits, 2 and 8 set the scroll speed to 4 pixels per frame backwards or
			// forwards.
			if (code == Canvas.KEY_NUM2) selected = -4;
			else
			if (code == Canvas.KEY_NUM8) selected = 4;
		}
		else if (values != null) {
			if (code == Canvas.KEY_NUM2) moveSelection(-1);
			else
			if (code == Canvas.KEY_NUM8) moveSelection(1);
		}

		// Text scrolls by one line. After scrolling up, both arrows stay while lines remain above
		// the top (scrollY below 0). After scrolling down, both stay while the text still reaches
		// past 140.
		if (((scrollHint & 1) != 0) && (code == Canvas.KEY_NUM2)) {
			scrollY += lineHeight;
			if (scrollY < 0)
				scrollHint = 3;
			else scrollHint = 2;
			repaintIfSlow();
			return;
		}
		if (((scrollHint & 2) != 0) && (code == Canvas.KEY_NUM8)) {
			scrollY -= lineHeight;
			if ((scrollY + lineHeight * items.length) > 140)
				scrollHint = 3;
			else scrollHint = 1;
			repaintIfSlow();
			return;
		}
		if (code == Canvas.KEY_NUM6) {
			adjustOption(1);
			return;
		}
		if (code == Canvas.KEY_NUM4)
			adjustOption(-1);
	}

	/**
	 * Passing -1 names the current player. Mode 0 gives strings[137] followed by 1 or 2; other
	 * modes use fixed names for the human (1) and the computer (0).
	 */
	public static String playerName(int who) {
		if (who == -1) who = currentPlayer;
		if (mode == 0)
			return strings[137] + (who + 1);
		if (who == 1)
			return strings[135];
		return strings[136];
	}

	/**
	 * One step of the computer's close-in strategy for pieces[0]. runAutoPlay calls it again each
	 * time the queue empties, so each call does one thing: jump, turn, move, fire, or end the
	 * turn.
	 */
	public static void aiCloseIn() {
		if ((stateFlags & 2) == 0) {
			stateFlags |= 2;
			// On the first step of a turn, a robot that is apart from its opponent and has tech 12
			// or 19 tries to jump. The target starts on the opponent's own square and backs off
			// one pixel per axis until canStep accepts.
			if ((boardDistance() != 0) && (pieces[0].hasTech(12) || pieces[0].hasTech(19))) {
				int dx = pieces[1].x - pieces[0].x;
				int dy = pieces[1].y - pieces[0].y;

				// Offsets under 21 pixels, the robot size, already overlap on that axis and are
				// treated as 0.
				if (dx < 21 && (-dx) < 21) dx = 0;
				if (dy < 21 && (-dy) < 21) dy = 0;
				int offsetX = 0;
				int offsetY = 0;

				if (dx > 0) offsetX = -1;
				else if (dx < 0) offsetX = 1;
				if (dy > 0) offsetY = -1;
				else if (dy < 0) offsetY = 1;

				while (!pieces[0].canStep(dx + pieces[0].x, dy + pieces[0].y)) {
					if (dx != 0)
						dx += offsetX;
					if (dy != 0)
						dy += offsetY;
				}
				// The jump is queued only when both offsets are still nonzero. Otherwise the turn
				// falls through to turning and moving.
				if ((dx != 0) && (dy != 0)) {
					queueAction(ACTION_JUMP, 5,
						    dx + pieces[0].x, dy + pieces[0].y);
					return;
				}
			}
		}

		if (pieces[0].turnTo(directionBetween(0))) return;

		if (pieces[0].move(1)) return;

		if ((stateFlags & 4) == 0) {
			stateFlags |= 4;
			fireWeapons();
			return;
		}
		endTurn();
	}

	/**
	 * Returns the index of one set bit, chosen uniformly, or 0 for an empty mask. Example: mask
	 * 0b1010 has 2 set bits, so a target of 0 returns 1 and a target of 1 returns 3.
	 */
	public static int pickRandomBit(long mask) {
		if (mask == 0) return 0;

		int count = 0;
		for (int bit = 1; bit <= mask; bit <<= 1) {
			if ((bit & mask) != 0)
				++count;
		}
		int target = Math.abs(random.nextInt()) % count;

		int i = 0;
		for (int bit = 1; bit <= mask; bit <<= 1) {
			if ((bit & mask) != 0) {
				if (target == 0) return i;
				--target;
			}
			++i;
		}

		return i;
	}

	public final void moveSelection(int offset) {
		for (int i = values.length; i > 0; --i) {
			// Steps with wraparound, for example 3 rows, selected 2, offset 1 gives 0. It skips
			// rows whose mask is empty or holds only the current value, trying at most
			// values.length rows.
			selected = (values.length + selected + offset) % values.length;

			// skip entries that have no choice.
			if (masks == null ||
			    (masks[selected] != 0 && (1L << values[selected]) != masks[selected]))
				break;
		}

		// Menus then scroll one line at a time until the selected row lies between the title and
		// the bottom of the drawing area.
		if (kind == 18) {
			while (true) {
				int y = titleHeight + scrollY + lineHeight * selected;
				if (y < titleHeight) {
					scrollY += lineHeight;
					continue;
				}
				if (y <= GC_HEIGHT - lineHeight)
					return;
				scrollY -= lineHeight;
			}
		}
	}

	public static final Image loadImage(int imageId) throws Exception {
		// Images are read from resources named by their number, such as /3.png.
		return Image.createImage("/" + imageId + ".png");
	}

	public final void drawSoftKeys() {
		if (softKeyIds != null) {
			graphics.setClip(0, GC_HEIGHT, GC_WIDTH, 20);
			graphics.setColor(0xffffff);
			graphics.fillRect(0, GC_HEIGHT, GC_WIDTH, 20);
			graphics.setColor(0);
			graphics.setFont(largeFont);
			for (int i = 0; i < 2; ++i) {
				// A command's label is strings[id + 1]. The left key is drawn left-aligned at x 1,
				// and the right key right-aligned to the edge.
				if (softKeyIds[i] != 0)
					graphics.drawString(strings[softKeyIds[i] + 1], i == 0 ? 1 : GC_WIDTH, 190,
							    i == 0 ? (Graphics.TOP | Graphics.LEFT) : (Graphics.TOP | Graphics.RIGHT));
			}
			graphics.setClip(0, 0, GC_WIDTH, GC_HEIGHT);
		}
	}

	/**
	 * Measures only the empty space between the robots: each axis difference minus the robot size
	 * (21, or 40 vertically when boardFlipped), floored at 0, then combined by Robot.distance. For
	 * example, x 0 and 155 on one row gives dx 134 and dy 0.
	 */
	public static int boardDistance() {
		int dy = 0, dx = Math.abs(pieces[0].x - pieces[1].x) - 21;
		if (dx < 0)
			dx = 0;
		dy = Math.abs(pieces[0].y - pieces[1].y) - (boardFlipped ? 40 : 21);
		if (dy < 0) dy = 0;

		return Robot.distance(dx, dy);
	}

	public static boolean rollSuccess(int distance, int attackingPiece) {

		// Succeeds with hitChance percent probability: a chance of 60 succeeds for draws 0..59.
		if (hitChance(distance, attackingPiece) -
		    (Math.abs(random.nextInt()) % 100) > 0) return true;

		return false;

	}

	/**
	 * Maps a vector to one of eight directions 0..7. An axis counts as dominant when twice the
	 * other component is still smaller than it; otherwise the result is a diagonal. Example: (-10,
	 * 3) gives 0, (5, 5) gives 3, and (0, 0) gives 5.
	 */
	public static int directionOf(int dx, int dy) {
		int direction;
		if (dx < 0) {
			dx = -dx;

			if (dy > 0) {
				if (dy * 2 < dx)
					direction = 0;
				else if (dx * 2 < dy)
					direction = 2;
				else
					direction = 1;
			}
			else {
				dy = -dy;
				if (dy * 2 < dx)
					direction = 0;
				else if (dx * 2 < dy)
					direction = 6;
				else
					direction = 7;
			}
		}
		else {
			if (dy > 0) {
				if (dy * 2 < dx)
					direction = 4;
				else if (dx * 2 < dy)
					direction = 2;
				else
					direction = 3;
			}
			else {
				dy = -dy;
				if (dy * 2 < dx)
					direction = 4;
				else if (dx * 2 < dy)
					direction = 6;
				else
					direction = 5;
			}
		}

		return direction;
	}

	/**
	 * In mode 0, true means the current player; otherwise true means the human at index 1. Command
	 * bit 11 makes the parts screen show the player's name as its title.
	 */
	public static void showRobotInfo(boolean my) {
		int cur;
		if (mode == 0)
			cur = my ? currentPlayer : (1 - currentPlayer);
		else
			cur = my ? 1 : 0;
		(new GameScreen(pieces[cur], 0x1800)).show();
	}

	public static boolean isAiTurn(int player) {
		return player == 0 && mode != 0;
	}

	/**
	 * Builds the end-of-battle text and stores the follow-up in gamePhase: 320 next stage, 576
	 * choose robots again, 832 back to the menu. runCommand reads it when the popup is closed.
	 * Sound 1 plays unless the computer side is current.
	 */
	public final void showBattleResult() {
		StringBuffer sb = new StringBuffer();
		boolean won = true;
		if (mode == 0) {
			if (stage == 7) {
				sb.append(strings[145]);
				gamePhase = 832;
			} else {
				sb.append(strings[146]);
				gamePhase = 320;
			}
			sb.append(strings[137]);
			sb.append(currentPlayer + 1);
			sb.append(strings[147]);
		}
		else if (mode == 4) {
			sb.append(strings[148]);
			gamePhase = 832;
		}
		else if (currentPlayer == 0) {
			won = false;
			sb.append(strings[149]);
			// After the third battle with the computer side current, the game ends; otherwise the
			// robots are chosen again.
			if (battleCount == 3) {
				sb.append(strings[145]);
				gamePhase = 832;
			} else {
				sb.append(strings[146]);
				sb.append(strings[151]);
				gamePhase = 576;
			}
		}
		else {
			sb.append(strings[150]);
			if (stage == 7) {
				sb.append(strings[145]);
				gamePhase = 832;
			} else {
				sb.append(strings[146]);
				gamePhase = 320;
			}
		}
		playSound(won ? 1 : 2);
		(new GameScreen(sb.toString())).show();
	}

	/**
	 * Starts the next stage's pick phase with a pick count of 0. Techs 1..6 become pickable again,
	 * and from the second battle on player 0 picks first.
	 */
	public static void nextStage() {
		++stage;
		if (battleCount > 1)
			currentPlayer = 0;
		gamePhase = 16;
		availableMask |= 0x7eL;
		checkPlacementState();
		(new GameScreen(strings[138] + stage)).show();
	}

	public static void checkTurnOver() {

		// Nothing ends while stat 5 is above 0.
		if (activePiece.stats[5] != 0) return;

		if ((stateFlags & 4) == 0) {
			// Before firing, any enabled weapon part keeps the turn open. Bit 15 of a part marks
			// it disabled, and its tech code is in the low byte.
			for (int m = 0; m < 10; ++m) {
				if ((activePiece.parts[m] & 0x8000) == 0 &&
				    ((1L << (activePiece.parts[m] & 0x80ff)) & 0x8508640L) != 0)
					return;
			}
		}

		if (((stateFlags & 2) == 0) &&
		    (activePiece.hasTech(12) || activePiece.hasTech(19)))
			return;

		endTurn();
	}

	/**
	 * Moves values[selected] by offset to the next bit set in masks[selected]; the loop ends only
	 * on such a bit. Going down wraps from below 0 to 41. Going up wraps to 0 once the bit exceeds
	 * the mask. Example: mask bits {3, 5} at 5 with offset 1 tries 6, wraps and lands on 3.
	 */
	public final void adjustOption(int offset) {
		if (masks == null) return;

		int x = values[selected];
		long mask;
		do {
			x += offset;
			if (x < 0) x = 41;

			mask = (1L << x);
			if ((offset > 0) && (mask > masks[selected])) {
				x = 0;
				mask = 1;
			}
		} while ((mask & masks[selected]) == 0);

		if (values[selected] == x) return;
		values[selected] = x;

		if (kind == 52) {
			int tech = values[selected];

			// Techs 2..27 show their cost from Robot.costs, with "20+" for tech 6 and "*level" for
			// techs below 7; the text replaces items through wrapText.
			StringBuffer sb = new StringBuffer(strings[18 + tech]);
			if ((tech > 1) && (tech < 28)) {
				sb.append(" (cost: ");
				if (tech == 6) {
					sb.append("20+");
				}
				sb.append(Robot.costs[tech - 2]);
				if (tech < 7) {
					sb.append("*level");
				}
				sb.append(").");
			}
			this.wrapText(sb.toString());
		}
		else if (kind == 53) {
			// Row 0 picks a slot as bit 32..41, which is parts index 0..9. A part packs its tech
			// in the low byte, its level from bit 8, and bit 15 marks it disabled. A new tech
			// starts at level 1.
			if (selected == 1) {
				activePiece.parts[values[0] - 32] = values[1] + (1 << 8);
				activePiece.recalcStats();
			}
			else if (selected == 2) {
				activePiece.parts[values[0] - 32] = values[1] + (values[2] << 8);
				activePiece.recalcStats();
			}

			// Rows below the changed one are rebuilt from the robot.
			for (int j = selected + 1; j < 4; ++j) {
				if (j == 1) {
					int slot = values[0] - 32;
					values[1] = activePiece.parts[slot] & 255;
					masks[1] = activePiece.availableTechs(slot);
				}
				else if (j == 2) {
					int tech = values[1];
					// Only techs 1..6 have levels, so other techs get an empty mask and the level
					// row is not drawn.
					if ((tech < 1) || (tech > 6)) {
						masks[2] = 0;
						continue;
					}
					int slot = values[0] - 32;
					masks[2] = activePiece.levelMask(slot);
					if (selected == 1) {
						int mostUpgraded;
						// A newly chosen tech takes a level starting at levels[tech], stepping
						// down until 1 shifted by that level is no greater than the slot's level
						// mask.
						for (mostUpgraded = activePiece.levels[values[1]];
						     (1L << mostUpgraded) > masks[2]; --mostUpgraded);
						activePiece.parts[slot] = values[1] + (mostUpgraded << 8);
						values[2] = mostUpgraded;
					}
					else
						values[2] = (activePiece.parts[slot] >> 8) & 63;
				}
				else if (j == 3) {
					// Row 3's mask is nonzero exactly when the part is disabled; paintScreen then
					// shows row 3 instead of the level row.
					masks[3] = activePiece.parts[values[0] - 32] & 0x8000;
					continue;
				}

				// Outside building (gamePhase & 0x30 zero, as in battle), every row is locked to
				// its current value, so the screen only displays.
				if ((gamePhase & 0x30) == 0)
					masks[j] = 1L << values[j];
			}

			if (mode == 4) {
				if (selected == 0) {
					if ((values[1] == 0) && (masks[1] != 1L)) {
						// Hint for mode 4: names the highest tech at or below 9 among the hint
						// bits the slot allows, or among all it allows.
						int k = 9;
						long hint = masks[1] & 0x32eL;
						if (hint == 0)
							hint = masks[1];

						while ((hint & (1L << k)) == 0)
							--k;
						(new GameScreen(strings[153] + strings[50 + k])).show();
					}
				}
				else if ((selected == 1) && (findFreeSlot() == -1)) {
					(new GameScreen(strings[154])).show();
				}
			}
			if (selected != 0)
				refreshStatus();
		}

		repaintIfSlow();
	}

	/**
	 * Splits str into items lines narrower than 171 pixels in the screen's font. A line breaks at
	 * its last space, at a newline, after wrap punctuation when a word is too long, or before an
	 * unclosed '<'. skip 1 drops the separating character, and skip 0 keeps it for the next line.
	 */
	public final void wrapText(String str) {
		Vector v = new Vector();
		int len = str.length();
		int skip;
		int j;

		// The bound includes len, so an empty string gives one empty line, and a string ending in
		// a newline gives an empty last line.
		for (int i = 0; i <= len; i = j + skip) {
			int w = 0;
			int k = i;
			skip = 1;
			j = 0;
			// position of an unclosed '<', or 0.
			int tagStart = 0;

			while (true) {
				if (k == len) {
					j = k;
					break;
				}

				char ch = str.charAt(k);

				if (ch == ' ')
					j = k;
				if (ch == '\n') {
					j = k;
					break;
				}

				w += font.charWidth(ch);
				if (w < (GC_WIDTH - 5)) {
					if (ch == '<')
						tagStart = k;
					else if (ch == '>')
						tagStart = 0;
					++k;
					continue;
				}

				if (j == 0) {
					if (tagStart == 0) {
						j = k;
						// Starting at the character that overflowed, the break moves past each
						// following wrap character. If that first character is not one, the line
						// breaks just before it.
						while (true) { // break after punctuation.
							int c;
							for (c = 0; c < wrapChars.length; ++c) {
								if (ch == wrapChars[c]) {
									++j;
									break;
								}
							}
							if (c == wrapChars.length || j == len) break;

							ch = str.charAt(j);
						}
					}
					else j = tagStart;
					skip = 0;
				}
				break;
			}

			v.addElement(str.substring(i, j));
		}

		int size = v.size();
		items = new String[size];

		for (int i = 0; i < size; ++i)
			items[i] = (String)v.elementAt(i);

		v = null;
		System.gc();
	}

	public static void showOpponentPick() {
		// The pickable set is techs 1..6 plus three stage techs starting at bit 7 + (stage - 1) *
		// 3: bits 7..9 in stage 1 and bits 25..27 in stage 7.
		long mask = availableMask & (126 | (7L << ((stage - 1) * 3 + 7)));
		int ndx = 0;
		switch (mode) {
			case 1:
			case 4:
				ndx = pickRandomBit(mask);
				break;
			case 2:
				// Mode 2 weighs by the computer robot's own levels; mode 3 uses the human robot's
				// levels.
				ndx = pickWeightedBit(mask, 0);
				break;
			case 3:
				ndx = pickWeightedBit(mask, 1);
				break;
		}
		(new GameScreen(strings[143], (1L << ndx), 64)).show();
	}

	public static void queueAction(int action, int frames,
				       int arg1, int arg2) {
		actionQueue[queueHead * 4 + 0] = action;
		actionQueue[queueHead * 4 + 1] = frames;
		actionQueue[queueHead * 4 + 2] = arg1;
		actionQueue[queueHead * 4 + 3] = arg2;
		// No full-queue test is made; with the head wrapping at 5, a write can land on an
		// unfinished slot.
		queueHead = (queueHead + 1) % 5;
	}

	public final void drawBar(int x, int y, int value, int max, int height) {
		graphics.setClip(x, y, 21, height);
		graphics.setColor(0);
		graphics.drawRect(x, y, 20, height - 1);
		graphics.setColor(0xff);
		if (value != 0) {
			// Fill width is scaled to 19 pixels, and any nonzero value shows at least 1. Example:
			// 30 of 100 fills 5 pixels.
			value = 19 * value / max;
			if (value == 0)
				value = 1;
		}
		graphics.fillRect(x + 1, y + 1, value, height - 2);
	}

	/**
	 * Carries out command ids from soft keys and menus; exceptions from any command are swallowed
	 * and inCommand is cleared afterwards.
	 */
	public static final void runCommand(int commandId) {
		inCommand = 1;

		try {
			// Commands 15 and 12 both mean back or continue.
			if ((commandId == 15) || (commandId == 12)) {
				// gamePhase doubles as the follow-up of the result screen: 320 starts the next
				// stage, 576 repeats the robot choice, 832 returns to the main menu. Any other
				// value goes back to the previous screen.
				if (gamePhase == 320)
					nextStage();
				else if (gamePhase == 576) {
					gamePhase = 0;
					showRobotChoice();
				}
				else if (gamePhase == 832) mainScreen.show();
				else current.previousScreen.show();
			}
			else if (commandId == 16) RoboRampageMidlet.runningMidlet.destroyApp(true);
			else if (commandId == 1) { // menu.
				// The menu row's value is its bit index from buildMenuFromMask. Values up to 9
				// fall to startGame(value - 6), so 7 starts mode 1.
				int value = current.values[current.selected];

				if (value == 0)
					runCommand(12);
				else if (value == 1)
					startGame(4);
				else if (value == 2) gameTypeScreen.show();
				else if (value == 3) creditsScreen.resetAndShow();
				else if (value == 4) aboutScreen.resetAndShow();
				else if (value <= 9)
					startGame(value - 6);
				else if (value == 10) runCommand(4);
				else if (value == 11) showRobotChoice();
				else if (value == 12)
					runCommand(12);
				else if (value == 13)
					runCommand(11);
				else if (value == 14)
					showRobotInfo(true);
				else if (value == 15)
					showRobotInfo(false);
				else if (value == 16)
					offerDraw();
				else if (value == 17) runCommand(9);
				else if (value == 18) {
					if (soundAvailable) {
						soundOff = !soundOff;
						// The row text is rebuilt in place so that the menu shows the new setting
						// at once, and the setting is saved.
						current.items[current.selected] =
							strings[112] + strings[soundOff ? 158 : 157];
						saveRecord();
					}
				}
				else if (value == 19) {
					if (mainScreen == current)
						runCommand(16);
					else {
						// Clearing current first means show records no back target for the main
						// menu.
						current = null;
						mainScreen.selected = 0;
						mainScreen.moveSelection(0);
						mainScreen.show();
					}
				}
			}
			else if ((commandId == 2) || (commandId == 6))
				current.recordPick();
			else if (commandId == 3)
				showBuildScreen();
			else if (commandId == 4) {
				++gamePhase;
				showRobotChoice();
			}
			else if (commandId == 7) {
				long mask = 0;
				// Each phase offers its own set of menu entries.
				int phase = gamePhase & 0xf0;
				if (phase == 16)
					mask = 917529L;
				else if (phase == 32)
					mask = 917529L;
				else if (phase == 48)
					mask = 928793L;
				(buildMenuFromMask(mask)).show();
			}
			else if (commandId == 8) {
				long mask = 835609L;
				// quitting the game is offered only on the human's turn.
				if (((gamePhase & 0xf0) == 64) && ((stateFlags & 0x20) == 0) &&
				    ((mode == 0) || ((mode != 0) && (currentPlayer == 1))))
					mask |= 0x10000;

				(buildMenuFromMask(mask)).show();
			}
			else if (commandId == 11) {
				StringBuffer p = new StringBuffer(100);

				// Robot summary: type name, then four stats. During the build phases the first two
				// rows show only the maximum; in battle they show remaining/maximum from stats 4/0
				// and 5/1.
				p.append(strings[activePiece.type + 50]).append('\n');

				for (int z = 0; z < 4; ++z) {
					p.append(strings[117 + z]);
					if ((z < 2) && ((gamePhase & 0x30) == 0))
						p.append(activePiece.stats[z + 4]).append('/');

					p.append(activePiece.stats[z]).append('\n');
				}

				(new GameScreen(current.kind == 18 ? current.previousScreen.title : current.title,
						p.toString(), 135168)).show();
			}
			else if (commandId == 9) {
				if (current == mainScreen)
					helpScreen.resetAndShow();
				else if ((gamePhase & 0xf0) == 64)
					helpScreen.resetAndShow();
				else
					buildHelpScreen.resetAndShow();
			}
			else if (commandId == 14)
				runCommand(15);
			else if (commandId == 13)
				acceptDraw();
		}
		catch (Exception e) {
		}

		inCommand = 0;
	}

	/**
	 * Queues one attack per enabled weapon part of the active robot. Disk weapons (9, 15) need
	 * distance below 10 and skip entirely on a miss. Others roll hitChance and on a miss queue
	 * arg2 1 for display. The turn then ends through checkTurnOver if nothing set attacked.
	 */
	public static void fireWeapons() {
		boolean attacked = false;

		activePiece.setPartLevel(1, 26);

		if (!otherPiece.hasPart(26)) {
			boolean reachable;
			// Tech 11 lets the robot hit regardless of its facing.
			if (activePiece.hasTech(11))
				reachable = true;
			else
				reachable = canReach(currentPlayer);

			int distance = boardDistance();

			for (int m = 0; m < 10; ++m) {

				if ((activePiece.parts[m] & 0x8000) != 0) continue;

				int part = activePiece.parts[m] & 0x80ff;

				long bit = (1L << part);
				if ((bit & 0x8508640L) == 0) continue;

				if (reachable &&
				    ((((bit & 0x8200L) != 0) && (distance < 10)) ||
				     (((bit & 0x8200L) == 0) && rollSuccess(distance, currentPlayer)))) {

					int dice = 0;
					switch (part) {
						case ACTION_LASER:
							// The laser rolls 1 + level dice of 0..20. Tech 7 then adds 10% and
							// tech 13 adds 25%, both rounded down.
							for (int n = 1 + ((activePiece.parts[m] >> 8) & 0x3f); n > 0; --n)
								dice += Math.abs(random.nextInt()) % 21;
							if (activePiece.hasTech(7))
								dice = dice * 11 / 10;
							if (activePiece.hasTech(13))
								dice = dice * 5 / 4;
							break;

						case 9:
							dice = 31 + (Math.abs(random.nextInt()) % 10);
							break;

						// The cases fall through, so the base amounts add up: BLOCKER
						// 5+10+9+1 = 25, GAMMA GUN 20, DRAGGER 10, SHIELD WASTER 1.
						case ACTION_BLOCKER: dice += 5;
						case ACTION_GAMMA_GUN: dice += 10;
						case ACTION_DRAGGER: dice += 9;
						case ACTION_SHIELD_WASTER: ++dice;
							if (activePiece.hasTech(7)) {
								// These round up, unlike the laser. Worked example: 25 becomes
								// (275+9)/10 = 28 with tech 7, then (140+3)/4 = 35 with tech 13.
								dice = (dice * 11 + 9) / 10;
							}

							if (activePiece.hasTech(13)) {
								dice = (dice * 5 + 3) / 4;
							}

							if (activePiece.hasTech(24))
								dice *= 2;

							if (part == ACTION_BLOCKER) {
								// look for a usable part on the opponent.
								int peek = Math.abs(random.nextInt()) % 10;
								int tries = 0;
								do {
									if ((((1L << (otherPiece.parts[peek % 10] & 255)) & 0xffffec0L) != 0) &&
									    ((otherPiece.parts[peek % 10] & 0x8000) == 0)) {
										// For the blocker, the queued arg1 is this slot index, and
										// processActions disables that slot on a hit.
										dice = peek % 10;
										break;
									}
									++tries;
									++peek;
								} while (tries < 10);

								// The opponent has no such part, so nothing is queued for this
								// blocker.
								if (tries == 10) {
									dice = -1;
									break;
								}

								if ((peek % 100) < dice) {
									queueAttack(part, 0, -1);
									dice = -1;
									break;
								}
							}

							// These weapons queue their amount here and then fall into default.
							// Their -1 skips the damage step and also skips setting attacked
							// below.
							queueAttack(part, dice, 0);
						default:
							dice = -1;
							break;

						case 15:
							dice = 41 + (Math.abs(random.nextInt()) % 20);
							break;
					}

					if (dice < 0) continue;

					// Only laser, 9 and 15 reach this point. The opponent's stat 3 is subtracted
					// from the roll, halved first when the attacker has tech 17. The damage never
					// drops below 0.
					int shield = otherPiece.stats[3];
					if (activePiece.hasTech(17)) {
						shield = shield / 2;
					}
					// Example: roll 52 against stat 3 of 20, halved to 10 by tech 17, gives 42,
					// and tech 24 doubles it to 84.
					int amount;
					if (dice > shield) amount = dice - shield;
					else amount = 0;

					if (activePiece.hasTech(24))
						amount *= 2;

					queueAttack(part, amount, 0);
				}
				else {
					if ((bit & 0x8200L) != 0) continue;
					queueAttack(part, 0, 1);
				}

				attacked = true;
			}
		}
		if (!attacked) checkTurnOver();
		else           lastMoveCount = moveCount;
	}

	public static void saveRecord() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("rec", true);
			// Three bytes: tutorialCount, boardFlipped and soundOff. Errors while writing are
			// ignored, and the store is closed in its own try.
			byte[] data = new byte[3];
			data[0] = (byte)tutorialCount;
			data[1] = (byte)(boardFlipped ? 1 : 0);
			data[2] = (byte)(soundOff ? 1 : 0);

			if (recordId == -1)
				recordId = rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(recordId, data, 0, data.length);
		}
		catch (Exception e) {
		}
		try {
			if (rs == null) return;
			rs.closeRecordStore();
		}
		catch (Exception e) {
		}
	}

	public static void resetQueue() {
		queueHead = 0;
		queueTail = 0;
		// Only the action codes are cleared; pendingAction 0 then reads the queue as empty.
		for (int i = 0; i < 5; ++i)
			actionQueue[i * 4] = 0;
		pendingAction = 0; // no action
		actionStarted = true;
	}

	public final void recordPick() {
		int type = values[0];
		long mask = (1L << type);

		// Picks alternate between the players: the owner is (currentPlayer + pick count) & 1.
		int m = (currentPlayer + gamePhase) & 0x01;
		pieces[m].techMask |= mask;

		// Techs 1..6 record a level equal to the stage, or stage + 1 for tech 6. For example, tech
		// 6 picked in stage 2 gets level 3.
		if ((type >= 1) && (type <= 6)) {
			byte oldStage = (byte)stage;
			if (type == 6) ++oldStage;
			pieces[m].levels[type & 0xf] = oldStage;
		}

		availableMask &= (~mask);

		++gamePhase;
		checkPlacementState();
	}

	/**
	 * One frame: advance the animation, repaint if it changed, and sleep frameDelay. Fast screens
	 * (300 ms or less) service repaints synchronously. A screen not on display sleeps 500 ms.
	 */
	public final void runFrame() {
		try {
			long delay = 500;
			if (isShownCurrent()) {
				if (updateAnimation()) {
					// A command run during the update may have shown another screen; this one must
					// not draw then.
					if (current != this) return;

					repaintCanvas();

					if (frameDelay <= 300)
						serviceRepaints();
				}
				delay = frameDelay;
			}

			System.gc();

			if (delay == 0) return;

			Thread.sleep(delay);
		}
		catch (Exception e) { }
	}

	public final void removeCommand(int commandId) {
		commandMask &= ~(1 << commandId);

		if (softKeyIds != null) {
			for (int i = 0; i < 2; ++i) {
				if (softKeyIds[i] == commandId) {
					softKeyIds[i] = 0;

					// When both keys are empty, the array is dropped so that drawSoftKeys and
					// handleKey treat the screen as having no soft keys.
					if (softKeyIds[1 - i] == 0) {
						softKeyIds = null;
						return;
					}
				}
			}
		}
	}

	public final void setCommandMask(int mask) {
		int i;
		// Only ids 0..16 are read, in ascending order, so soft-key placement follows addCommand
		// for each id.
		for (i = 0; (mask != 0) && (i < 17); mask >>= 1, ++i)
			if ((mask & 1) == 1) addCommand(i);
	}

	/**
	 * True when the opponent lies ahead of the robot's facing, using the two Robot.directionOf
	 * values as x and y components. Diagonal facings accept the whole quadrant. Straight facings
	 * also need the cross offset no larger than the forward one: facing right, dx 50 allows dy up
	 * to 50.
	 */
	public static boolean canReach(int player) {
		int dx = pieces[1 - player].x - pieces[player].x;
		int dy = pieces[1 - player].y - pieces[player].y;

		int cur = pieces[player].facing;
		int unitX = Robot.directionOf(cur + 1);
		int unitY = Robot.directionOf(cur + 3);

		if (unitX * dx < 0) return false;
		if (unitY * dy < 0) return false;

		if (unitY == 0) {
			if (Math.abs(dy) > dx * unitX) return false;
		}
		else if (unitX == 0) {
			if (Math.abs(dx) > dy * unitY) return false;
		}

		return true;
	}

	/**
	 * The computer side's test for whether to settle for a draw. True after more than 20 passes
	 * without an attack. Otherwise it is judged at most once per new moveCount, with a 3 percent
	 * random yes.
	 */
	public static boolean isLosing() {

		if (moveCount - lastMoveCount > 20) return true;

		if (moveCount <= checkpointMoves) return false;
		checkpointMoves = moveCount;

		int[] value = new int[2];

		if ((Math.abs(random.nextInt()) % 100) < 3) return true;

		// After move 20, true whenever the human's stat 4 is above a tenth of its stat 0. For
		// example, 50 of 100 gives 50 < 90.
		if ((moveCount > 20) &&
		    (pieces[1].stats[0] - pieces[1].stats[4] < ((pieces[1].stats[0] * 90) / 100)))
			return true;

		// Each side's expected damage from laser, 9 and 15 parts, reduced by the other's stat 3 and
		// by techs 18 and 23, is weighted by its own remaining stat 4.
		for (int z = 0; z < 2; ++z) {
			value[z] = 0;
			for (int m = 0; m < 10; ++m) {
				int d;
				switch (pieces[z].parts[m] & 0x80ff) {
					case ACTION_LASER:
						// Expected laser damage is 10 per die: level 1 counts as 20 before techs 7
						// and 13.
						d = (1 + ((pieces[z].parts[m] >> 8) & 0x3f)) * 10;
						if (pieces[z].hasTech(7))
							d = d * 11 / 10;
						if (pieces[z].hasTech(13))
							d = d * 5 / 4;
						break;

					case 9:
						d = 35;
						break;

					case 15:
						d = 50;
						break;

					default:
						continue;
				}

				int defense = pieces[1 - z].stats[3];
				if (pieces[z].hasTech(17))
					defense /= 2;

				if (d > defense) d -= defense;
				else d = 0;

				if (pieces[z].hasTech(24))
					d *= 2;

				value[z] += d;
			}
			if (pieces[z].hasTech(18))
				value[z] -= 5;

			if (pieces[z].hasTech(23))
				value[z] -= 20;

			value[z] *= pieces[z].stats[4];
		}

		// Ties count as losing for the computer side.
		if (value[0] > value[1]) return false;
		else return true;
	}

	public static void endTurn() {
		// Part 25 grants another turn: stat 5 is refilled from stat 1, and ACTION_TIME_SQUEEZE is
		// queued instead of passing the turn.
		if (activePiece.hasPart(25)) {
			activePiece.setPartLevel(1, 25);
			activePiece.stats[5] = activePiece.stats[1];
			stateFlags = 0;
			queueAction(ACTION_TIME_SQUEEZE, 10, 0, 0);
			return;
		}
		++moveCount;
		currentPlayer = 1 - currentPlayer;
		startTurn();
	}

	public static void loadRecord() throws Exception {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("rec", true);

			// With no records yet, the board defaults to flipped.
			if (recordStore.getNumRecords() != 0) {
				// The last id handed out is taken to be the settings record. The record's three
				// bytes are tutorialCount, boardFlipped and soundOff.
				recordId = recordStore.getNextRecordID();
				if (recordId > 0) --recordId;

				byte[] byteArray = recordStore.getRecord(recordId);

				if (byteArray != null) {
					tutorialCount = byteArray[0];
					boardFlipped = byteArray[1] == 1;
					soundOff = byteArray[2] == 1;
				}
			}
			else
				boardFlipped = true;
		}
		finally {
			if (recordStore != null)
				recordStore.closeRecordStore();
		}

		// Each start raises tutorialCount until it reaches 5, so the hints fade out after a few
		// runs.
		if (tutorialCount < 5) {
			++tutorialCount;
			saveRecord();
		}

		playSound(0);
	}

	/**
	 * Builds a menu with one row per set bit in the long mask. Example: mask 0b1011 gives values
	 * 0, 1 and 3 with titles strings[94], strings[95] and strings[97].
	 */
	public static final GameScreen buildMenuFromMask(long mask) {
		int count = 0;

		// The test bit < mask still reaches the highest set bit of any mask with two or more bits
		// set.
		for (long bit = 1; bit < mask; bit <<= 1)
			if ((bit & mask) != 0)
				++count;

		String[] titles = new String[count];
		int[]    values = new int[count];

		int j = 0;
		long bit = 1;
		int i = 0;
		while (bit < mask) {
			if ((bit & mask) != 0) {
				// Each entry's value is its bit index, and its title is strings[94 + index],
				// except the sound toggle at bit 18.
				values[i] = j;

				if (j == 18) // sound.
					titles[i] = strings[112] + strings[soundAvailable ? (soundOff ? 158 : 157) : 159];
				else titles[i] = strings[94 + j];

				i++;
			}
			bit <<= 1;
			++j;
		}
		GameScreen g = new GameScreen(strings[93], titles);

		g.values = values;

		return g;
	}

	public static final void showBuildScreen() {
		// The robot being built alternates with the pick count, as in recordPick. The chosen type
		// comes from the picker's values[0], and the phase becomes building with the count kept.
		Robot robot = pieces[(currentPlayer + gamePhase) & 1];

		robot.setType(current.values[0]);
		gamePhase = (gamePhase & 0xf) | 0x30;
		(new GameScreen(robot, 144)).show();
		// Popups shown after the build screen stack on top of it, since each records the current
		// screen as its back target.
		if (mode == 4) {
			(new GameScreen(strings[125])).show();
		}
		if (((tutorialCount < 5) && (playCount < 3)) || (mode == 4))
			(new GameScreen(strings[152])).show();
	}

	public static void buildAiRobot() {
		pieces[0].clearParts();

		switch (mode) {
		case 1:
		case 4:
			pieces[0].chooseRandomParts();
			break;
		case 2:
			pieces[0].chooseAiParts();
			break;
		case 3:
			pieces[0].loadStageRobot();
			break;
		}
		pieces[0].recalcStats();
	}

	public final void addCommand(int commandId) {
		commandMask |= (1 << commandId);

		// The key array is created on demand; removeCommand drops it again when both keys are
		// empty.
		if (softKeyIds == null)
			softKeyIds = new int[2];

		// commands in 0xad7f prefer the left soft key.
		int index = ((1 << commandId) & 0xad7f) != 0 ? 0 : 1;
		// If the preferred key is taken, the command goes to the other key, replacing whatever was
		// there.
		if (softKeyIds[index] == 0)
			softKeyIds[index] = commandId;
		else
			softKeyIds[1 - index] = commandId;
	}

	public static final void runCommandIfEnabled(int commandId) {
		if ((current != null) && ((current.commandMask & (1 << commandId)) != 0))
			runCommand(commandId);
	}

	/**
	 * Draws this screen into graphics. The board draws the cursor, robots, bars and action
	 * animations; popups draw the previous screen first; other kinds draw the title, picker rows,
	 * scroll arrow and text lines.
	 */
	public void paintScreen() throws Exception {

		drawSoftKeys();

		if (kind == 6) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, GC_WIDTH, GC_HEIGHT + 1);

			if ((stateFlags & 1) != 0) {
				graphics.setColor(0xa0a0a0);
				// The cursor square is crossed out when canStep rejects its position.
				graphics.clipRect(cursorX, cursorY, 21, 21);
				graphics.fillRect(cursorX, cursorY, 21, 21);
				if (!activePiece.canStep(cursorX, cursorY)) {
					graphics.setColor(0);
					graphics.drawLine(cursorX, cursorY, cursorX + 21 - 1, cursorY + 21 - 1);
					graphics.drawLine(cursorX, cursorY + 21 - 1, cursorX + 21 - 1, cursorY);
				}
			}

			if ((stateFlags & 0x20) != 0) {
				int cursorIndex = 0;
				if (pendingAction == ACTION_DESTROYED) {
					cursorIndex = actionQueue[queueTail * 4 + 1] - 2;
					if (cursorIndex < 0) cursorIndex = 0;
				}
				drawHitEffect(6, cursorIndex);
			}

			for (int i = 0; i < 2; ++i) {
				Robot robot = pieces[i];

				int walkRow = 0;
				if (currentPlayer == i) {
					if ((stateFlags & 8) != 0)
						continue;

					if (pendingAction == ACTION_MOVE)
						walkRow = robot.walkFrame * 21;
				}
				else if ((stateFlags & 0x10) != 0)
					continue;

				// Robot types start at 28, so sprite sheets are images 4 onward. Each 21-pixel
				// frame is at column facing and row walkFrame while an ACTION_MOVE runs.
				int ts = 4 + robot.type - 28;
				int dx = robot.facing * 21;

				graphics.setClip(robot.x, robot.y, 21, 21);
				graphics.drawImage(images[ts], robot.x - dx, robot.y - walkRow,
						   Graphics.LEFT | Graphics.TOP);

				// Bars appear only on the flipped board, where y limits leave room: stat 4 of 0
				// above, and for the current player stat 5 of 1 below, otherwise a name label kept
				// on screen.
				if (boardFlipped) {
					drawBar(robot.x, robot.y - 7, robot.stats[4], robot.stats[0], 7);
					if (currentPlayer == i)
						drawBar(robot.x, robot.y + 21, robot.stats[5], robot.stats[1], 12);
					else {
						graphics.setFont(smallFont);
						graphics.setColor(0xff0000);
						String label = playerLabel(i);
						int h = smallFont.getHeight();
						int w = smallFont.stringWidth(label);
						int idx = robot.x + 10 - w / 2;
						int idy = robot.y + 21;

						if (idx < 0) idx = 0;
						else if ((idx + w) > GC_WIDTH)
							idx = GC_WIDTH - w;

						if ((idy + h) > GC_HEIGHT)
							idy = GC_HEIGHT - h;

						graphics.setClip(idx, idy, w, h);
						graphics.drawString(label, idx, idy, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			// The mask's bits are exactly the action codes drawActionHints handles.
			if (((1L << pendingAction) & 0xad48640L) != 0)
				drawActionHints();

			if (pendingAction == ACTION_DESTROYED)
				drawHitEffect(5, actionQueue[queueTail * 4 + 1] - 6);
			return;
		}

		if (kind == 7) {
			previousScreen.paintScreen();
			drawSoftKeys();
			graphics.setClip(0, 0, GC_WIDTH, GC_HEIGHT);
			graphics.setColor(0x1a4339);
			graphics.setFont(font);

			int maxWidth = 0;
			int i;

			for (i = 0; i < items.length; ++i) {
				int w = font.stringWidth(items[i]);
				if (w > maxWidth)
					maxWidth = w;
			}

			maxWidth += 5;

			// The popup box is centred on x 88, half the width, and is 5 pixels wider than the
			// longest line. The double border is then clipped to the screen.
			graphics.fillRect(88 - maxWidth / 2,
					  scrollY - 1,
					  maxWidth,
					  lineHeight * items.length + 3);

			graphics.setColor(0xffff00);

			for (i = 0; i < items.length; ++i)
				graphics.drawString(items[i], 88, scrollY + lineHeight * i,
						    Graphics.TOP | Graphics.HCENTER);

			int x1 = 88 - maxWidth / 2 - 1;
			int y1 = scrollY - 3;
			int h  = lineHeight * items.length + 6;
			int w  = maxWidth + 2;

			if (x1 < 0) {
				w -= x1;
				x1 = 0;
			}

			if (x1 + w >= GC_WIDTH)
				w = GC_WIDTH - x1 - 1;

			graphics.setColor(0xffffff);
			graphics.drawRect(x1, y1, w, h);
			x1++;
			y1++;
			h -= 2;
			w -= 2;

			graphics.setColor(0xff0000);
			graphics.drawRect(x1, y1, w, h);
			return;
		}

		graphics.setColor(0x1a4339);
		graphics.fillRect(0, 0, GC_WIDTH, GC_HEIGHT + 1);

		int y = 0;
		int clipBottomY = GC_HEIGHT;

		if (title != null) {
			graphics.setFont(largeFont);
			graphics.drawImage(images[11], GC_WIDTH / 2, 1,
					   Graphics.TOP | Graphics.HCENTER);
			int index;
			// long titles are split into two lines at the first space.
			if ((largeFont.stringWidth(title) > (GC_WIDTH - 6)) &&
			    ((index = title.indexOf(' ')) != -1)) {
				graphics.setClip(0, 19, GC_WIDTH, 22);
				graphics.drawImage(images[11], GC_WIDTH / 2, 16,
						   Graphics.TOP | Graphics.HCENTER);
				y = 38;

				graphics.setClip(0, 0, GC_WIDTH, GC_HEIGHT);
				graphics.drawString(title.substring(0, index), GC_WIDTH / 2,
						    2, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(title.substring(index + 1), GC_WIDTH / 2,
						    2 + largeFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
			}
			else {
				y = 23;
				graphics.drawString(title, GC_WIDTH / 2, 2,
						    Graphics.TOP | Graphics.HCENTER);
			}
			titleHeight = y;
		}

		graphics.setColor(0xffff00);
		graphics.setFont(font);

		if (masks != null) {
			for (int i = 0; i < masks.length; ++i) {
				if (masks[i] == 0) continue;

				int iconImage = 0;
				int dx = 0;
				int h;

				// Row 0 of a multi-row picker shows a 30-pixel slot icon; a single-row picker or
				// row 1 shows a 20-pixel tech icon. Other rows are text, with a height of one font
				// line.
				if ((masks.length != 1) && (i != 1)) {
					if ((masks.length != 1) && (i == 0)) {
						iconImage = 3;
						h = 30;
						dx = -(values[i] - 32) * h;
					}
					else
						h = font.getHeight();
				}
				else {
					iconImage = 2;
					h = 20;
					dx = -values[i] * h;
				}

				String label = strings[iconImage];

				if (iconImage != 0) {
					label = strings[50 + values[i]];
				}
				else if (i == 2) {
					// The level row is hidden while the part is disabled; the row-3 label is shown
					// instead.
					if (masks[3] != 0) continue;
					label = strings[130] + values[2];
				}
				else if (i == 3)
					label = strings[131];

				int x2 = 0;
				int x3 = GC_WIDTH;

				// Arrows appear only when the row has more than one choice. The selected row
				// animates them with animFrame, mapping frame 3 back to 1; other rows use fixed
				// frames 4 and 5.
				if ((1L << values[i]) != masks[i]) {
					if (selected == i) {
						int quad = animFrame;
						if (quad == 3)
							quad = 1;

						int iy = y + h / 2 - 5;
						int x = 0;
						for (int arrow = 0; arrow < 2; ++arrow) {
							graphics.setClip(x, iy, 6, 11);
							graphics.drawImage(images[10], x - (quad * 2 + arrow) * 6, iy,
									   Graphics.LEFT | Graphics.TOP);
							x = GC_WIDTH - 6;
						}

						x2 += 10;
						x3 -= 10;
					}
					else if (masks[i] != 0) {
						int iy = y + h / 2 - 5;
						int x = 0;
						for (int arrow = 0; arrow < 2; ++arrow) {
							graphics.setClip(x, iy, 6, 11);
							graphics.drawImage(images[10], x - (4 + arrow) * 6, iy,
									   Graphics.LEFT | Graphics.TOP);
							x = GC_WIDTH - 6;
						}

						x2 += 10;
						x3 -= 10;
					}
				}

				if (iconImage != 0) {
					graphics.setClip(x2, y, h, h);
					graphics.drawImage(images[iconImage], dx + x2, y, Graphics.LEFT | Graphics.TOP);
					x2 += h;
				}

				graphics.setClip(0, 0, GC_WIDTH, GC_HEIGHT);

				if (font.stringWidth(label) < (x3 - x2)) {
					graphics.drawString(label,
							    (x2 + x3) / 2,
							    y + (h - font.getHeight()) / 2,
							    Graphics.TOP | Graphics.HCENTER);
				}
				else {
					// A label too wide for its space is split at its first space into two lines,
					// and the row grows to two font heights if needed.
					int offset = label.indexOf(' ');

					graphics.drawString(label.substring(0, offset),
							    (x2 + x3) / 2,
							    y,
							    Graphics.TOP | Graphics.HCENTER);

					graphics.drawString(label.substring(offset + 1),
							    (x2 + x3) / 2,
							    y + font.getHeight(),
							    Graphics.TOP | Graphics.HCENTER);

					if (font.getHeight() * 2 > h)
						h = font.getHeight() * 2;
				}

				y += h + 3;
				graphics.drawLine(0, y - 2, GC_WIDTH, y - 2);
			}
		}

		if (scrollHint != 0) {
			graphics.setClip(66, 162, 44, 26);
			graphics.drawImage(images[1], 66 - 44 * (scrollHint - 1), 162,
					   Graphics.LEFT | Graphics.TOP);
			clipBottomY = 162;
		}

		graphics.setClip(0, y, GC_WIDTH, clipBottomY - y);

		if (scrollHint != 0)
			clipBottomY -= lineHeight;

		if (items != null) {

			graphics.setFont(font);

			int i = 0;
			int py = y + scrollY;

			// Credits may draw one line above the top of the text area so that lines leave
			// smoothly.
			if (kind == 3)
				y -= lineHeight;
			for (; (py <= clipBottomY) && (i < items.length); ++i, py += lineHeight)
				if (py >= y)
					graphics.drawString(items[i], textX, py, textAnchor);

			if (kind == 18) {
				int sy = y + scrollY + lineHeight * selected;
				graphics.clipRect(0, sy, 11, 11);
				graphics.drawImage(images[8], -animFrame * 11, sy,
						   Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Like playerName but shorter, for the label under a robot: "#1" or "#2" in mode 0.
	 */
	public static String playerLabel(int who) {
		if (who == -1) who = currentPlayer;
		if (mode == 0) {
			return "#" + (who + 1);
		}
		if (who == 1)
			return strings[135];
		return strings[136];
	}

	/**
	 * Only during the pick and build phases: stats are recalculated and the title shows stat 6
	 * against maxEnergy.
	 */
	public final void refreshStatus() {
		if ((gamePhase & 0x30) != 0)
			activePiece.recalcStats();
		if ((gamePhase & 0x30) != 0)
			title = strings[121] + activePiece.stats[6] + "/" + activePiece.maxEnergy();
	}

	/**
	 * Clears the queue and the turn flags, points activePiece and otherPiece at the new sides, and
	 * runs autoRepair before redrawing the board.
	 */
	public static void startTurn() {
		resetQueue();
		if (mode == 0)
			(new GameScreen(playerName(-1) + strings[127])).show();
		else if ((mode == 4) && (moveCount < 2)) {
			if (currentPlayer == 1)
				(new GameScreen(strings[128])).show();
			else if (currentPlayer == 0)
				(new GameScreen(strings[129])).show();
		}
		stateFlags = 0;
		activePiece = pieces[currentPlayer];
		otherPiece = pieces[1 - currentPlayer];
		activePiece.autoRepair();
		boardScreen.repaintIfSlow();
	}

	public final void drawSpinningDisk(int frame) throws Exception {
		// The disk circles the attacker 16 pixels out. Every 4 frames it moves one direction
		// onward, and in between it blends two direction vectors by quad/4. Example: frame 9 gives
		// quad 1, so one quarter of one vector and three quarters of the next.
		int cur = directionBetween(currentPlayer) + 8 - frame / 4;
		int quad = frame % 4;
		int wx = activePiece.x + 10 - 6;
		int wy = activePiece.y + 10 - 6;

		int normals = 4 - quad;
		int twx = Robot.directionOf(cur + 1) * 16 * quad + Robot.directionOf(cur + 2) * 16 * normals;
		int twy = Robot.directionOf(cur + 3) * 16 * quad + Robot.directionOf(cur + 4) * 16 * normals;

		twx /= 4;
		twy /= 4;
		drawSmallIcon(wx + twx, wy + twy, quad % 4);
		if (quad == 0)
			playSound(3);
	}

	/**
	 * The low nibble of gamePhase counts picks made in this phase. Picks alternate between the
	 * players through (currentPlayer + count) & 1, and the AI side draws its pick with
	 * showOpponentPick.
	 */
	public static final void checkPlacementState() {

		// Picks continue while the low nibble allows; the computer side's pick is drawn at random,
		// and the human gets a picker of the available stage techs.
		int mask = gamePhase & 0xf;

		// Picks continue up to count 7, but only up to 6 when battleCount is 3. After that the
		// phase ends, battleCount resets and robot choice follows.
		if ((mask <= 7) && ((battleCount != 3) || (mask != 7))) {

			if (isAiTurn((currentPlayer + mask) & 1))
				showOpponentPick();
			else {
				current = null;
				(new GameScreen(strings[122], availableMask & (126 | (7L << ((stage - 1) * 3 + 7))), 132)).show();

				if (mode == 0)
					(new GameScreen(playerName((currentPlayer + gamePhase) & 1))).show();
				else if (mode == 4)
					(new GameScreen(statusText())).show();
			}

			if ((mask == 0) && (tutorialCount < 5) && (playCount < 2))
				// first stage only.
				(new GameScreen(strings[114])).show();
			return;
		}

		battleCount = 0;
		gamePhase = 32;
		showRobotChoice();
		if (mask == 7)
			(new GameScreen(strings[115])).show();
	}

	/**
	 * Names the highest available tech at or below 9 among the hint bits, or among all available
	 * bits if none of those remain.
	 */
	public static String statusText() {
		int k = 9;
		long mask = availableMask & 0x32eL;
		if (mask == 0)
			mask = availableMask;

		while ((mask & (1L << k)) == 0)
			--k;
		return strings[144] + strings[50 + k] + '.';
	}

	/**
	 * Screens with frameDelay of 300 or less repaint every frame in runFrame anyway.
	 */
	public final void repaintIfSlow() {
		if (frameDelay > 300)
			repaintCanvas();
	}

	/**
	 * Advances the action at queueTail by one frame. A slot runs in three stages: a start step
	 * that clamps or cancels it, a frame countdown with jump, destruction and move effects, and a
	 * finish that applies its stat change and frees the slot. Returns false only when the queue
	 * was already empty.
	 */
	public final boolean processActions() {
		pendingAction = actionQueue[queueTail * 4];
		while (true) {
			if (pendingAction == 0) {
				actionStarted = true;
				return false;
			}

			if (actionQueue[queueTail * 4 + 1] == 0) {
				// action finished: apply its effect.
				if (!actionStarted) {
					Robot target = activePiece;
					// Action 18 harms the active robot itself; all other actions target its
					// opponent.
					if (pendingAction != 18)
						target = pieces[1 - currentPlayer];

					int stat;
					switch (pendingAction) {
						case ACTION_LASER:
						case 9:
						case 15:
						case 18:
							stat = 4;
							break;
						case ACTION_SHIELD_WASTER:
							stat = 3;
							break;
						case ACTION_DRAGGER:
							stat = 1;
							break;
						case ACTION_GAMMA_GUN:
							stat = 2;
							break;
						default:
							stat = 0;
							break;
					}

					if (stat != 0) {
						target.stats[stat] -= actionQueue[queueTail * 4 + 2];
						// An exact test for zero is enough because the start step capped the
						// amount at the stat's current value. Action 18 is the exception, since it
						// is never capped. A robot with no stat 4 left ends the battle: the queue
						// is cleared and replaced by the 10-frame ACTION_DESTROYED sequence.
						if ((stat == 4) && (target.stats[stat] == 0)) {
							resetQueue();
							queueAction(ACTION_DESTROYED, 10, 0, 0);
							stateFlags |= 0x20;
							pendingAction = ACTION_DESTROYED;
							continue;
						}
					}
					else if (pendingAction == ACTION_BLOCKER) {
						// For ACTION_BLOCKER, arg1 is a part slot index. Setting bit 15 (0x8000)
						// marks that part disabled, but only on a hit (arg2 == 0).
						if (actionQueue[queueTail * 4 + 3] == 0)
							target.parts[actionQueue[queueTail * 4 + 2]] |= 0x8000;
					}
					else if (pendingAction == ACTION_REPAIR_PLUS) {
						activePiece.parts[actionQueue[queueTail * 4 + 2]] &= ~0x8000;
					}
				}

				actionQueue[queueTail * 4] = 0;
				queueTail = (queueTail + 1) % 5;
				actionStarted = true;
				pendingAction = actionQueue[queueTail * 4];
				if (pendingAction == 0) {
					// After the last slot, the computer side takes its next step, or the human's
					// turn may end automatically.
					if (((stateFlags & 0x20) == 0) && !runAutoPlay())
						checkTurnOver();
					return true;
				}
				continue;
			}

			if (actionStarted) {
				if (pendingAction == ACTION_BLOCKER) {
					// A blocker aimed at a part that is already disabled turns into a miss.
					if ((actionQueue[queueTail * 4 + 3] == 0) &&
					    ((pieces[1 - currentPlayer].parts[actionQueue[queueTail * 4 + 2]] & 0x8000) != 0)) {
						actionQueue[queueTail * 4 + 2] = 0;
						actionQueue[queueTail * 4 + 3] = 1;
						continue;
					}
				}
				else if (pendingAction != 18) {
					int stat;
					switch (pendingAction) {
						case ACTION_LASER:
						case 9:
						case 15:
						case 18:
							stat = 4;
							break;
						case ACTION_SHIELD_WASTER:
							stat = 3;
							break;
						case ACTION_DRAGGER:
							stat = 1;
							break;
						case ACTION_GAMMA_GUN:
							stat = 2;
							break;
						default:
							stat = 0;
							break;
					}

					if ((stat != 0) && (pendingAction != 18)) {
						int available = pieces[1 - currentPlayer].stats[stat];
						// If the target has none of that stat left, the slot's frames are zeroed;
						// actionStarted is still true then, so the finish step applies nothing.
						if (available == 0) {
							actionQueue[queueTail * 4 + 1] = 0;
							continue;
						}
						if (actionQueue[queueTail * 4 + 2] > available)
							actionQueue[queueTail * 4 + 2] = available;
					}
				}
				actionStarted = false;
				continue;
			}

			actionQueue[queueTail * 4 + 1]--;

			if (pendingAction != ACTION_MOVE) {
				if (pendingAction == ACTION_JUMP) {
					// A jump lasts 2 frames. The first tick hides the robot and waits 1000 ms; the
					// second places it at (arg1, arg2) and shows it again.
					switch (actionQueue[queueTail * 4 + 1]) {
						case 0:
							stateFlags &= ~8;
							activePiece.x = actionQueue[queueTail * 4 + 2];
							activePiece.y = actionQueue[queueTail * 4 + 3];
							break;
						case 1:
							stateFlags |= 8;
							frameDelay = 1000;
							return true;
					}
				}
				else if (pendingAction == ACTION_DESTROYED) {
					// Destruction lasts 10 frames. At 4 frames left the other robot is hidden, and
					// at 0 the result screen appears.
					switch (actionQueue[queueTail * 4 + 1]) {
						case 0:
							showBattleResult();
							break;
						case 4:
							stateFlags |= 0x10;
							break;
					}
				}
				break;
			}

			// ACTION_MOVE steps by (arg1, arg2) once per frame. When moveBy returns false, the
			// frame count is zeroed and the slot finishes on the next pass.
			if (activePiece.moveBy(actionQueue[queueTail * 4 + 2], actionQueue[queueTail * 4 + 3])) {
				playSound(6);
				break;
			}
			actionQueue[queueTail * 4 + 1] = 0;
		}

		frameDelay = 100;
		return true;
	}

	/**
	 * Chooses the computer side's next step and returns true when it acted. Roughly every 5 passes
	 * it may offer a draw. While the human robot has part 26 it passes at once. Otherwise it
	 * closes in or keeps range depending on mode, disk techs and hit chances.
	 */
	public static boolean runAutoPlay() {
		if (!isAiTurn(currentPlayer)) return false;

		if (((moveCount - checkpointMoves) > 5) && isLosing()) {
			checkpointMoves = moveCount;
			offerDraw();
			return true;
		}

		if (pieces[1].hasPart(26))
			endTurn();
		else
		if (mode == 1)
			aiCloseIn();
		else
		if (!(pieces[0].hasTech(9) || pieces[0].hasTech(15))) {
			if (!(pieces[1].hasTech(9) || pieces[1].hasTech(15))) {
				int d = boardDistance();
				if (hitChance(d, 0) > hitChance(d, 1)) {
					autoMoveTowardTarget();
				}
				else
					aiCloseIn();
			}
			else
				autoMoveTowardTarget();
		}
		else
			aiCloseIn();
		return true;
	}

	public static void autoMoveTowardTarget() {
		// Ranged step: fire if the opponent is ahead or tech 11 applies, else turn to face; once
		// fired, retreat to a corner.
		if ((stateFlags & 4) == 0) {
			if (pieces[0].hasTech(11) || canReach(0)) {
				stateFlags |= 4;
				fireWeapons();
				return;
			}
			if (pieces[0].turnTo(directionBetween(0)))
				return;
		}

		// pick a board corner away from the opponent.
		int corner = 0;
		int targetCorner = 0;
		if (pieces[0].x > pieces[1].x)
			corner = 1;
		if (pieces[0].y > pieces[1].y)
			corner += 2;
		if (pieces[1].x > 77)
			targetCorner = 1;
		if (pieces[1].y > 83)
			targetCorner += 2;

		// When the opponent sits in the chosen corner's quarter, a neighbouring corner is taken
		// instead, based on the larger offset.
		if (targetCorner == corner) {
			int dx = pieces[0].x - pieces[1].x;
			int dy = pieces[0].y - pieces[1].y;
			if (boardFlipped) {
				if (dy > 0)
					dy -= 19;
				else
					dy += 19;
			}
			switch (corner) {
				case 0:
				case 3:
					if (dx > dy)
						corner = 1;
					else
						corner = 2;
					break;
				case 1:
				case 2:
					if (dx > -dy)
						corner = 3;
					else
						corner = 0;
					break;
			}
		}

		int tx;
		if ((corner & 1) != 0)
			tx = 155;
		else
			tx = 0;
		int ty;
		if ((corner & 2) != 0)
			ty = boardFlipped ? 155 : 167;
		else
			ty = boardFlipped ? 7 : 0;
		pieces[0].moveTo(tx, ty);
	}

	/**
	 * Draws a tech index for a pick. With 30 percent chance it takes a random stage tech (bits
	 * 7..27). Otherwise it takes one of techs 1..6 among those with the lowest level in
	 * pieces[player], weighted. Example: techs 1 and 3 at level 0 have weights 10 and 4, and a
	 * roll of 0..13 picks 1 below 10, else 3.
	 */
	public static int pickWeightedBit(long mask, int player) {
		int[] weights = { 10, 5, 4, 5, 8, 6 };

		if (((Math.abs(random.nextInt()) % 100) < 30) && ((mask & 0xfffff80L) != 0))
			return pickRandomBit(mask & 0xfffff80L);
		if ((mask & 0x7eL) == 0) return pickRandomBit(mask);

		long techs = mask & 0x7eL;

		byte minLevel = 30;
		int totalWeight = 0;
		int i;
		// The weight at index i and the level at index i + 1 belong to bit i + 1. techs only holds
		// bits 1..6, so the weight at index 6 is never read.
		for (i = 0; i < 7; ++i)
			if ((techs & (1L << (i + 1))) != 0)
				if (minLevel > pieces[player].levels[i + 1])
					minLevel = pieces[player].levels[i + 1];

		for (i = 0; i < 7; ++i)
			if ((techs & (1L << (i + 1))) != 0)
				if (minLevel == pieces[player].levels[i + 1])
					totalWeight += weights[i];

		int roll = Math.abs(random.nextInt()) % totalWeight;

		for (i = 0; i < 7; ++i)
			if ((techs & (1L << (i + 1))) != 0)
				if (minLevel == pieces[player].levels[i + 1]) {
					if (roll < weights[i])
						return i + 1;
					roll -= weights[i];
				}

		return 6;
	}

	/**
	 * Hit chance in percent for actor at the given distance.
	 */
	public static int hitChance(int distanceIndex, int actor) {

		int actorExploit = pieces[actor].stats[2];
		int pieceDefense = pieces[1 - actor].stats[1];
		// Tech 16 halves the distance used.
		if (pieces[actor].hasTech(16))
			distanceIndex /= 2;

		int result = actorExploit - pieceDefense;
		if (result < 10) result = 10;

		result = (result * 100) / (distanceIndex + 40);
		result += 5;

		if (pieces[1 - actor].hasTech(14))
			result = result * 3 / 4;
		if (pieces[1 - actor].hasTech(21))
			result /= 2;
		if (result > 95) result = 95;
		return result;
	}

	public static void offerDraw() {
		// On the human's turn against the computer, the computer accepts at once when isLosing
		// says so, else a refusal popup is shown. In mode 0 the other player is asked on a screen
		// with accept and decline commands.
		if ((mode != 0) && (currentPlayer == 1)) {
			if (isLosing()) {
				acceptDraw();
				return;
			}
			(new GameScreen(strings[140])).show();
			return;
		}
		(new GameScreen(strings[139], playerName(currentPlayer) + strings[141], 24576)).show();
	}

	/**
	 * Sets both robots in opposite corners with stat 4 refilled from stat 0. The side with the
	 * higher stat 1 starts; a tie keeps currentPlayer. The side that does not start gets part 26
	 * at level 2.
	 */
	public static void startBattle() {

		gamePhase = 64;

		boardScreen.show();

		++battleCount;

		pieces[1].x = 0;
		pieces[1].y = boardFlipped ? 155 : 167;
		pieces[1].facing = 1;
		pieces[1].stats[4] = pieces[1].stats[0];

		pieces[0].x = 155;
		pieces[0].y = boardFlipped ? 7 : 0;
		pieces[0].facing = 5;
		pieces[0].stats[4] = pieces[0].stats[0];

		moveCount = 0;
		lastMoveCount = 0;
		checkpointMoves = 0;

		if (pieces[0].stats[1] > pieces[1].stats[1])
			currentPlayer = 0;
		else if (pieces[0].stats[1] < pieces[1].stats[1])
			currentPlayer = 1;

		pieces[1 - currentPlayer].setPartLevel(2, 26);

		startTurn();

		if (tutorialCount < 5 && playCount < 3)
			(new GameScreen(strings[126])).show();
	}

	/**
	 * Draws 11-pixel frame index of images[8] at the given corner.
	 */
	public final void drawSmallIcon(int wx, int wy, int index) throws Exception {
		graphics.setClip(wx, wy, 11, 11);
		graphics.drawImage(images[8], wx - index * 11, wy,
				   Graphics.LEFT | Graphics.TOP);
	}

	public static void queueAttack(int action, int arg1, int arg2) {
		// Disk weapons (bits 9 and 15) run 9 frames; all other attacks run 20.
		queueAction(action, ((1L << action) & 0x8200L) == 0 ? 20 : 9, arg1, arg2);
	}

	public final void drawHitEffect(int action,
						 int quad) throws Exception {
		// Only quads 0..3 draw; drawActionHints and paintScreen pass frame counts that fall
		// outside this range for most of an action.
		if ((quad < 0) || (quad > 3)) return;

		if (quad == 3) {
			if (action < 5)
				playSound(4);
			else if (action == 5)
				playSound(5);
		}
		int wx = otherPiece.x + 10 - 20;
		int wy = otherPiece.y + 10 - 20;
		int w = 40;
		int h = w;

		graphics.setClip(wx, wy, w, h);
		// The 40-pixel frame is centred on the other robot; its column is quad and its row is the
		// action row.
		graphics.drawImage(images[9],
				   wx - w * quad,
				   wy - h * action,
				   Graphics.LEFT | Graphics.TOP);
	}

	public static void acceptDraw() {
		// The drawn battle does not count toward battleCount, and 576 makes the popup lead back to
		// robot choice.
		--battleCount;
		gamePhase = 576;
		(new GameScreen(strings[142])).show();
	}

	public final void initScreen() {

		frameDelay = 500;

		if (font == null)
			font = defaultFont;
		lineHeight = font.getHeight() + 2;
		scrollY = 0;

		// Unless a constructor set an anchor, text is centred horizontally.
		if (textAnchor == 0) {
			textX = (GC_WIDTH / 2);
			textAnchor = Graphics.TOP | Graphics.HCENTER;
		}
	}

	public GameScreen(int kind) {
		this();
		this.kind = kind;
		// Kind 0 is only used to set the shared wrap characters.
		if (this.kind == 0)
			wrapChars = new char[] {'\n', '.', ')', ',', '\u3002', '\uff0c'};
		if (this.kind == 6) {
			addCommand(8);
			addCommand(9);
			font = smallFont;
		}
		initScreen();
		if (this.kind == 3) {
			frameDelay = 0;
			title = strings[97].toUpperCase();
			addCommand(15);
			// Credits start scrolling from the bottom when shown, at 1 pixel per frame with no
			// sleep.
			wrapText(Credits.credits);
			scrollHint = 0;
		}
	}

	public GameScreen(String title, String txt, int commands) {
		this();
		kind = 1;
		this.title = title;
		setCommandMask(commands);
		initScreen();
		wrapText(txt);
		layoutItems();
	}

	public GameScreen(String txt) {
		this();

		kind = 1;

		title = strings[93];
		initScreen();
		wrapText(txt);
		layoutItems();

		// short messages are shown as a popup over the previous screen.
		if (items.length < 4) {
			kind = 7;
			scrollY += 11;
		}

		addCommand(15);
	}

	public GameScreen(String title, String[] items) {
		this();
		kind = 18;
		this.title = title;
		this.items = items;
		textAnchor = Graphics.TOP | Graphics.LEFT;
		textX = 12;
		initScreen();
		// 300 ms keeps menus on the fast repaint path.
		frameDelay = 300;
		addCommand(1);
		addCommand(12);
	}

	public GameScreen(String title, long mask, int commands) {
		this();
		initScreen();
		frameDelay = 300;
		kind = 52;
		this.title = title;
		setCommandMask(commands);
		masks = new long[1];
		masks[0] = mask;
		values = new int[1];
		values[0] = -1;
		selected = 0;
		scrollY = 0;
		adjustOption(1);
	}

	public GameScreen(Robot piece, int commands) {
		this();
		activePiece = piece;
		initScreen();
		lineHeight -= 2;
		kind = 53;
		frameDelay = 300;
		setCommandMask(commands);
		// Command bit 11 marks the read-only info view, titled with the owner's name.
		if ((commands & 0x800) != 0)
			title = playerName(piece == pieces[0] ? 0 : 1);
		selected = 0;
		masks = new long[4];
		masks[0] = activePiece.techFlags();
		values = new int[4];
		values[0] = -1;
		// values[0] of -1 makes adjustOption select the lowest slot bit.
		adjustOption(1);
		refreshStatus();
	}

	public final void paint(Graphics g) {

		if (current != this) return;
		if (inCommand != 0) return;
		// A non-null graphics means a paint is already in progress, so nested calls return.
		if (graphics != null) return;

		graphics = g;

		try {
			paintScreen();
		} catch (Exception e) {}

		graphics = null;
	}

	/**
	 * Centres text in 166 pixels. Longer text shows 140 / lineHeight lines with a down arrow,
	 * raised 13 pixels. Example: 20 lines of 14 pixels gives 10 lines and scrollY 13 - 13 = 0.
	 */
	public final void layoutItems() {
		int yp = items.length;
		if ((yp * lineHeight) > 166) {
			scrollHint = 2;
			yp = 140 / lineHeight;
		}
		scrollY = ((166 - yp * lineHeight) / 2);
		if (scrollHint == 2) scrollY -= 13;
	}

	public final boolean isInputBlocked() {
		// The board takes keys only when the queue is idle and it is not the computer side's turn.
		if (pendingAction == 0 && !isAiTurn(currentPlayer))
			return false;
		return true;
	}

	/**
	 * Returns the first slot bit, 32..41, that the picker allows, is empty, and offers more than
	 * the empty choice; -1 if there is none.
	 */
	public final int findFreeSlot() {
		for (int i = 32; i <= 41; ++i) {
			if (((masks[0] & (1L << i)) != 0) &&
			    ((activePiece.parts[i - 32] & 0xff) == 0) &&
			    (activePiece.availableTechs(i - 32) != 1L))
				return i;
		}
		return -1;
	}

	/**
	 * A low nibble greater than 1 means both sides have chosen a robot, so the battle starts. The
	 * AI side builds its robot through buildAiRobot without showing a menu.
	 */
	public static final void showRobotChoice() {
		if ((gamePhase & 0xf) > 1) {
			startBattle();
			return;
		}
		// The computer side builds without a menu, and the method repeats for the next chooser.
		if (isAiTurn((currentPlayer + gamePhase) & 1)) {
			buildAiRobot();
			++gamePhase;
			showRobotChoice();
			return;
		}

		gamePhase = (gamePhase & 0xf) | 0x20;
		(new GameScreen(strings[116], 4026531840L, 136)).show();

		if (mode == 0)
			(new GameScreen(playerName((currentPlayer + gamePhase) & 1))).show();
		else if (mode == 4)
			(new GameScreen(strings[123] + strings[78] + '.')).show();

		if (((tutorialCount < 5) && (playCount < 3)) || (mode == 4))
			(new GameScreen(strings[124])).show();
	}

	/**
	 * The back target is recorded only the first time a screen is shown; showing it again keeps
	 * it. RoboRampageMidlet.pendingScreen is set to this screen.
	 */
	public final void show() {
		RoboRampageMidlet.pendingScreen = this;
		if (previousScreen == null)
			previousScreen = current;

		current = this;

		if (kind == 3) {
			scrollY = 166;
			selected = 1;
			return;
		}
		if (kind == 1) {
			if (scrollHint != 0) {
				layoutItems();
			}
		}
		else if (kind == 6)
			activePiece = pieces[currentPlayer];
	}

	public static int directionBetween(int piece) {
		// The vector runs from the other robot to the given one.
		return directionOf(pieces[piece].x - pieces[1 - piece].x,
				   pieces[piece].y - pieces[1 - piece].y);
	}

	/**
	 * Draws action text over a robot, clamped to the width. A robot in the upper half has its text
	 * drift down and one in the lower half has it drift up. Example: y 40 gives ty = 38 + 15 * (10
	 * - timeLeft).
	 */
	public final void drawSpeechBubble(String text, int timeLeft, int robot) {
		Font bubbleFont = defaultFont;
		int width = bubbleFont.stringWidth(text);
		Robot p = pieces[robot];
		int cx = p.x + 10;
		if (cx + width / 2 >= GC_WIDTH)
			cx = GC_WIDTH - width / 2 - 1;
		else if (cx < width / 2)
			cx = width / 2;

		// the bubble drifts away from the robot as time runs out.
		int py = p.y;
		int ty;
		if (py < 84) {
			py -= 2;
			ty = py + (GC_HEIGHT - py) / 10 * (10 - timeLeft);
		}
		else
			ty = py - py / 10 * (10 - timeLeft);

		graphics.setFont(bubbleFont);
		graphics.drawString(text, cx, ty, Graphics.TOP | Graphics.HCENTER);
	}

	public static final void startGame(int newMode) {
		mode = newMode;
		// In mode 4 the human always starts; otherwise a random bit picks the first player.
		if (mode == 4)
			currentPlayer = 1;
		else
			currentPlayer = Math.abs(random.nextInt()) & 1;
		gamePhase = 16;
		// All techs 0..27 start available, as a mask of 28 bits.
		availableMask = 268435455L;
		battleCount = 0;
		stage = 1;
		for (int i = 0; i < 2; ++i)
			pieces[i].reset();
		checkPlacementState();
		++playCount;
	}
}
