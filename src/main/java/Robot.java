/**
 * Models one robot: ten part slots that draw on one energy budget, the stats derived from them,
 * and a position and facing with moves that spend action points. Slot changes go through
 * trySetPart or recalcStats, so stats[6] tracks the summed part cost against maxEnergy, and
 * availableTechs and levelMask query that same budget. reset, loadStageRobot and the two choose
 * methods fill the slots, and autoRepair refills action points. moveTo, tryJump and move queue
 * actions on GameScreen, while isBlocked checks the board bounds and the other robot in
 * GameScreen.pieces.
 */
public final class Robot {

	/**
	 * Body type, picked from 28 to 31; in setType only type 29 keeps slot 2 and only type 30 keeps
	 * slot 4.
	 */
	public int type;

	public int x, y;

	/**
	 * Facing from 0 to 7; move turns it one unit at a time with wraparound, and the forward step
	 * takes its offset from it.
	 */
	public int facing;

	/**
	 * Alternates between 1 and 2 through 3 - walkFrame in moveBy.
	 */
	public int walkFrame = 1;

	/**
	 * One bit per part kind this robot may fit; availableTechs ANDs it with the slot's techMasks
	 * entry.
	 */
	public long techMask;

	// Each part: kind in the low byte, level in bits 8-13.
	public int[] parts = new int[10];

	/**
	 * Indices 0 to 3 come from parts of kinds 2 to 5 via partValue, else the defaults 100, 30, 100
	 * and 0; 4 starts as a copy of 0; 5 holds the action points that move spends and autoRepair
	 * refills from 1; 6 is the energy used.
	 */
	public int[] stats = new int[7];

	/**
	 * Indexed by part kind: the highest level allowed for kinds 1 to 6. Each step of levels[1]
	 * adds 40 to maxEnergy.
	 */
	public byte[] levels = new byte[7];

	/**
	 * Per slot, a bit mask of the kinds that slot may hold; the choose methods treat slots that
	 * share a value as one group.
	 */
	public final static long[] techMasks =
    {
        5L,
        128410001L,
        128410001L,
        139494977L,
        139494977L,
        139494977L,
        128940449L,
        128940449L,
        128940449L,
        9L
    };

	/**
	 * Energy cost per kind, indexed by kind - 2; partCost scales kinds 2 to 6 by level.
	 */
	public final static byte[] costs =
    {
        15, 8, 2, 5, 5, 10, 20, 10, 25, 15,
        30, 20, 25, 30, 25, 30, 50, 50, 40, 60,
        40, 50, 40, 100, 80, 80
    };

	/**
	 * Indexed by kind - 1 in partValue: a stat's value is the base plus one increment per level.
	 */
	public final static int[] baseValues = {100, 100, 30, 100, 9};
	public final static int[] increments = {50, 20, 20, 20, 1};

	/**
	 * Returns one bit per kind that fits at level 1 in slot partIdx in place of its current part.
	 * The slot is emptied during the scan so hasTech ignores its own part, the held part's cost is
	 * refunded into the budget, and the slot is restored before returning.
	 */
	public final long availableTechs(int partIdx) {
		int held = parts[partIdx];
		parts[partIdx] = 0;

		int budget = maxEnergy() - stats[6] + partCost(held);
		long mask = techMask & techMasks[partIdx];
		long result = 0L;

		for (int bit = 0; bit < 28; bit++) {
			long selBit = 1L << bit;
			if ((mask & selBit) == 0L) continue;

			// Kinds in this mask are skipped when another slot already holds them.
			if ((selBit & 0x7af79b0L) != 0L && hasTech(bit)) continue;
			// Kinds 12 and 19 exclude each other.
			if (bit == 12) { if (hasTech(19)) continue; }
			else if (bit == 19) { if (hasTech(12)) continue; }

			// 256 + bit is that kind at level 1.
			if (budget >= partCost(256 + bit)) result |= selBit;
		}

		parts[partIdx] = held;
		return result;
	}

	/**
	 * Examples: part 260 is kind 4 at level 1 and costs 2 * 1 = 2; part 1026 is kind 2 at level 4
	 * and costs 15 * 4 = 60; kind 6 at level 2 costs 5 * 2 + 20 = 30; kinds 7 and up cost a flat
	 * entry.
	 */
	public static int partCost(int part) {
		int level = (part >> 8) & 63;
		int kind = part & 255;
		if (kind < 2) return 0;

		int cost = costs[kind - 2];
		if (kind < 7) {
			cost *= level;
			if (kind == 6) cost += 20;
		}
		return cost;
	}

	/**
	 * Counts down from levels[kind] to the highest level that fits the budget, with the slot's own
	 * cost refunded, and returns bits 1 to that level. A top level of 3 gives (1 << 4) - 2 = 14;
	 * no affordable level gives 0.
	 */
	public final long levelMask(int partIdx) {
		int part = parts[partIdx];
		int budget = maxEnergy() - stats[6] + partCost(part);
		int kind = part & 255;
		int level = levels[kind];

		while (level > 0 && budget < partCost(kind + (level << 8))) --level;
		return (1 << (level + 1)) - 2;
	}

	/**
	 * The budget is the free energy plus the refund of the current part. With maxEnergy 140, 60
	 * used and an old part costing 20, the budget is 100; a new part costing 30 leaves stats[6] =
	 * 140 - 70 = 70. When the part does not fit, nothing changes.
	 */
	public final boolean trySetPart(int partIdx, int part) {
		int budget = maxEnergy() - stats[6] + partCost(parts[partIdx]);
		int cost = partCost(part);
		if (budget < cost) return false;

		parts[partIdx] = part;
		stats[6] = maxEnergy() - (budget - cost);
		return true;
	}

	/**
	 * Mask 33023 keeps the kind byte and bit 15, so the level is ignored and a part with bit 15
	 * set never matches a kind below 256.
	 */
	public final boolean hasTech(int tech) {
		for (int i = 0; i < 10; i++)
			if ((parts[i] & 33023) == tech) return true;
		return false;
	}

	/**
	 * Matches only an exact level 2 part of that kind, since 512 is level 2.
	 */
	public final boolean hasPart(int part) {
		part += 512;
		for (int i = 0; i < 10; i++)
			if (parts[i] == part) return true;
		return false;
	}

	/**
	 * Each row holds a type and then ten slot parts; the row used is GameScreen.stage - 1. Setting
	 * levels[1] to the stage first raises maxEnergy, and a part that doesn't fit the budget leaves
	 * its slot as it was.
	 */
	public final void loadStageRobot() {
        int[] defaults = {
                28, 258, 260, 0, 265, 0, 262, 264, 263, 261, 259,
                30, 514, 0, 0, 265, 265, 265, 268, 264, 517, 515,
                30, 770, 0, 0, 271, 271, 265, 268, 264, 773, 771,
                30, 1026, 0, 0, 271, 271, 265, 273, 264, 1029, 1027,
                29, 1026, 1284, 272, 1286, 0, 1286, 273, 269, 1285, 1283,
                29, 1026, 1540, 272, 1542, 0, 1542, 273, 280, 1541, 1283,
                29, 1026, 1796, 272, 283, 0, 1798, 269, 280, 1797, 1539,
        };

		levels[1] = (byte) GameScreen.stage;
		type = defaults[(GameScreen.stage - 1) * 11];

		for (int i = 0; i < 10; i++)
			trySetPart(i, defaults[1 + ((GameScreen.stage - 1) * 11) + i]);
	}

	/**
	 * Clears every level except levels[6], sets type 28 and empties all slots, which also zeroes
	 * the energy used.
	 */
	public final void reset() {
		techMask = 65L;

		for (int i = 0; i < 7; i++)
			levels[i] = 0;

		levels[6] = 1;
		type = 28;
		clearParts();
	}

	/**
	 * recalcStats rebuilds the stats and the energy used after the slots are cleared.
	 */
	public final void setType(int type) {
		this.type = type;

		if (this.type != 29)
			parts[2] = 0;

		if (this.type != 30)
			parts[4] = 0;

		stats[6] = 0;
		recalcStats();
	}

	public final void clearParts() {
		for (int i = 0; i < 10; i++)
			parts[i] = 0;

		stats[6] = 0;
		recalcStats();
	}

	public final void setPartLevel(int level, int kind) {
		for (int i = 0; i < 10; i++)
			if ((parts[i] & 33023) == kind) {
				parts[i] &= ~(63 << 8);
				parts[i] += level << 8;
			}
	}

	/**
	 * The choose methods treat bit 32 + slot as that slot being open; types 29 and 30 each add one
	 * more bit.
	 */
	public final long techFlags() {
		long flags = 4307852197888L;

		if (type == 29)
			flags |= 17179869184L;
		else if (type == 30)
			flags |= 68719476736L;

		return flags;
	}

	/**
	 * A kind 2 part at level 2 gives baseValues[1] + increments[1] * 2 = 140.
	 */
	public final int partValue(int part) {
		int kind = (part & 255) - 1;
		int level = (part >> 8) & 63;
		int value = baseValues[kind] + increments[kind] * level;

		if (kind == 5) value *= level;
		return value;
	}

	/**
	 * Rebuilds everything: defaults first, then each part's cost into stats[6] with kinds 2 to 5
	 * overriding stats 0 to 3, then type and tech bonuses. Parts with bit 15 set match no case but
	 * still count toward energy. Type 31 turns a stats[0] of 140 into 210.
	 */
	public final void recalcStats() {
		stats[6] = 0;
		stats[0] = 100;
		stats[1] = 30;
		stats[3] = 0;
		stats[2] = 100;

		for (int i = 0; i < 10; i++) {
			stats[6] += partCost(parts[i]);
			int idx = -1;

			switch (parts[i] & 33023) {
				case 2: idx = 0; break;
				case 3: idx = 1; break;
				case 4: idx = 2; break;
				case 5: idx = 3; break;
			}

			if (idx != -1) stats[idx] = partValue(parts[i]);
		}

		if (type == 28) stats[1] += 30;
		if (type == 31) stats[0] = stats[0] * 3 / 2;
		if (hasTech(8)) stats[3] += 5;

		// stats[4] is reset to the full stats[0] here.
		stats[4] = stats[0];
	}

	/**
	 * Names start at index 50 of GameScreen.strings, indexed by kind.
	 */
	public final String partName(int slot) {
		return GameScreen.strings[50 + (parts[slot] & 255)];
	}

	/**
	 * Kinds 25 and 26 go to level 2, and action points refill from stats[1]. Any shortfall of
	 * stats[4] below stats[0] heals by 5 with kind 18 plus 20 with kind 23.
	 */
	public final void autoRepair() {
		setPartLevel(2, 26);
		setPartLevel(2, 25);
		stats[5] = stats[1];

		int deficit = stats[0] - stats[4];
		if (deficit > 0) {
			int repair = 0;
			if (hasTech(18)) repair = 5;
			if (hasTech(23)) repair += 20;
			// A gap of 12 with both kinds: 25 is capped to 12 and queued as -12.
			if (repair > deficit) repair = deficit;
			if (repair != 0) GameScreen.queueAction(18, 10, -repair, 0);
		}

		// With kind 23 there is a 25% chance to queue a repair of one part with bit 15 set. The
		// scan starts at a random slot, wraps through slot % 10, stops at the first hit and gives
		// up after ten misses.
		if (hasTech(23) && Math.abs(GameScreen.random.nextInt()) % 100 < 25) {
			int slot = Math.abs(GameScreen.random.nextInt()) % 10;

			for (int tries = 0; tries < 10; slot++) {
				int idx = slot % 10;
				if ((parts[idx] & 32768) != 0) {
					GameScreen.queueAction(GameScreen.ACTION_REPAIR_PLUS, 10, idx, 0);
					break;
				}

                tries += 1;
			}
		}
	}

	/**
	 * Picks a random type from 28 to 31, then visits slots in slotOrder (target - 32 is the slot).
	 * A slot is used only while its bit in techFlags is set, and the bit is cleared after one
	 * visit. Bit 0 is never chosen.
	 */
	public final void chooseRandomParts() {
        byte[] slotOrder = {37, 32, 38, 41, 36, 35, 33, 33, 34, 38, 39, 40};
        int usedKind6 = 0;

		type = (Math.abs(GameScreen.random.nextInt()) % 4) + 28;
		long available = techFlags();

		for (int i = 0; i < 12; i++) {
            byte target = slotOrder[i];
			if ((available & (1L << target)) == 0L) continue;

			long mask = availableTechs(target - 32) & ~1L;

			// The third visit may take only kind 5; the seventh takes only kind 4 once kind 6 is
			// fitted and levels[4] is nonzero.
			if (i == 2) mask &= 32;
			else if (i == 6 && usedKind6 != 0 && levels[4] != 0) {
				mask &= 16L;
			} else if (techMasks[target - 32] == 139494977L) {
				if ((mask & 33280L) != 0L && Math.abs(GameScreen.random.nextInt()) % 100 < 30 || (mask & 64L) == 0L) {
					if ((mask & 32768L) != 0L) mask = 32768L;
					else {
						mask &= 512L;
					}

				} else {
					mask &= 64L;
				}
			}

			if (mask == 0L) continue;

			int part = GameScreen.pickRandomBit(mask);
			if (part == 6) usedKind6 = 1;

			// Kinds 1 to 6 start at levels[kind] and others at 1. The level drops until trySetPart
			// succeeds, and at 0 the slot stays unchanged.
			long level = 1L;
			if (part >= 1 && part <= 6)
				level = levels[part];

			while (level > 0L && !trySetPart(target - 32, (int) (part + (level << 8))))
				--level;

			available &= ~(1L << target);
		}
	}

	/**
	 * Runs 21 passes: nine preferred slots, then all ten in order, then slots 9 and 0 again. Only
	 * the first 19 passes check the open bit, so the last two may refit a slot, with trySetPart
	 * refunding the old part.
	 */
	public final void chooseAiParts() {
		type = (Math.abs(GameScreen.random.nextInt()) % 4) + 28;
		long available = techFlags();
		byte[] slotKinds = {5, 8, 4, 12, 19, 17, 24, 13, 16, 7, 21, 23, 14};
		byte[] specialSlots = {37, 38, 39, 36, 35, 33, 41, 40, 32, 41, 32};

		for (int i = 0; i < 21; i++) {
			int target;

			if (i < 9) target = specialSlots[i];
			else if (i >= 19) target = specialSlots[i - 10];
			else target = 32 + (i - 9);

			if (i < 19 && (available & (1L << target)) == 0L) continue;

			long mask = availableTechs(target - 32) & ~1L;
			if (mask == 0L) continue;

			// Picks kind 9 at stage 1, kind 15 at stages 3 and 4, and otherwise kind 6, each only
			// if allowed.
			if (techMasks[target - 32] == 139494977L) {
				if (GameScreen.stage == 1 && (mask & 512L) != 0L) mask = 512L;
				else if ((GameScreen.stage == 3 || GameScreen.stage == 4) && (mask & 32768L) != 0L) mask = 32768L;
				else if ((mask & 64L) != 0L) mask = 64L;

			} else if ((techMasks[target - 32] & 0x7af7980L) != 0L) {
				long pick = 10502432L;

				if (hasTech(9) || hasTech(15)) pick = 528384L;
				if (hasTech(6)) pick = 16982160L;

				pick &= mask;
				for (int k = 0; k < slotKinds.length; k++) {
					if ((pick & (1L << slotKinds[k])) != 0L) {
						mask = (1L << slotKinds[k]);
						break;
					}
				}
			}

			if (mask == 0L) continue;

			int part = GameScreen.pickRandomBit(mask);
			int level = 1;

			if (part >= 1 && part <= 6) {
				level = levels[part];

				// From pass 12 on, kinds 1 to 6 are capped at the stage. The cap is halved for
				// slot 9 unless kind 9 or 15 is fitted, and cut by 2 for slot 0 when it is the
				// only open slot; at 0 or below that slot is skipped. Stage 5 on slot 9 without
				// those kinds caps at 2.
				if (i >= 12) {
					int ceiling = GameScreen.stage;

					if (target == 41) {
						if (!hasTech(9) && !hasTech(15)) ceiling /= 2;
					} else if (target == 32) {
						if (available == 1L << target) ceiling -= 2;
						if (ceiling <= 0) continue;
					}

					if (ceiling < level) level = ceiling;
				}
			}

			while (level > 0 && !trySetPart(target - 32, part + (level << 8)))
				--level;

			available &= ~(1L << target);
		}
	}

	/**
	 * With kind 12 fitted, the step must also stay within 30 of the current position.
	 */
	public final boolean canStep(int tx, int ty) {
		if (isBlocked(tx, ty)) return false;
		if (hasTech(12)) {
			if (distance(tx - x, ty - y) > 30) return false;
		}

		return true;
	}

	/**
	 * A levels[1] of 2 gives 180.
	 */
	public final int maxEnergy() {
		return 100 + (40 * levels[1]);
	}

	/**
	 * Tries a jump first, then ends the turn when no action points remain. At the target it turns
	 * toward GameScreen.directionBetween(0) and ends the turn once facing it. Otherwise a blocked
	 * diagonal falls back to a free axis, and it steps forward only when no turn was needed.
	 */
	public final void moveTo(int tx, int ty) {
		if (tryJump(tx, ty)) return;

		if (stats[5] == 0) {
			GameScreen.endTurn();
			return;
		}

		if (tx == x && ty == y) {
			int dir = GameScreen.directionBetween(0);
			if (turnTo(dir)) return;
			else {
				GameScreen.endTurn();
				return;
			}
		}

		int dx = sign(tx - x);
		int dy = sign(ty - y);

		if (isBlocked(x + dx, y + dy)) {
			if (!isBlocked(x + dx, y)) dy = 0;
			else if (!isBlocked(x, y + dy)) dx = 0;
		}

		int dir = GameScreen.directionOf(-dx, -dy);
		if (turnTo(dir)) return;

		move(1);
	}

	/**
	 * Repeats single turns until facing dir or until the action points run out; returns true if it
	 * made any turn.
	 */
	public final boolean turnTo(int dir) {
		boolean any = false;
		while (turnToward(dir)) any = true;
		return any;
	}

	public final boolean turnToward(int dir) {
		if (dir == facing) return false;
		// Turns the shorter way: facing 6 toward 1 gives (1 - 6 + 8) % 8 = 3, so it counts up
		// through 7, 0 and 1. A gap of exactly 4 counts down.
		if ((dir - facing + 8) % 8 < 4) return move(2);
		return move(5);
	}

	/**
	 * Modes 2 and 5 turn up or down for 5 points, and mode 1 steps forward for 10, each clamped at
	 * 0. A blocked step costs nothing. The position is only queued here, not changed.
	 */
	public final boolean move(int dir) {
		if (stats[5] == 0) return false;

		switch (dir) {
			case 2:
			case 5:
				if (stats[5] > 5) stats[5] -= 5;
				else stats[5] = 0;
				if (dir == 2) facing = (facing != 7) ? facing + 1 : 0;
				else facing = (facing != 0) ? facing - 1 : 7;

				GameScreen.queueAction(GameScreen.ACTION_MOVE, 0, 0, 0);
				GameScreen.playSound(6);
				return true;
			case 1:
				dir = facing;
				// Facing 0 gives (1, 0), facing 1 gives (1, -1), and facing 2 gives (0, -1).
				int dx = directionOf(dir + 1);
				int dy = directionOf(dir + 3);

				if (isBlocked(x + dx, y + dy)) return false;

				if (stats[5] < 10) stats[5] = 0;
				else stats[5] -= 10;

				GameScreen.queueAction(GameScreen.ACTION_MOVE, ((dx != 0) && (dy != 0)) ? 7 : 10, dx, dy);
				return true;
		}

		return false;
	}

	/**
	 * Maps dir % 8 to 1 for 0 to 2, to -1 for 4 to 6, and to 0 for 3 and 7.
	 */
	public static int directionOf(int dir) {
		dir = dir % 8;

		if (dir < 3) return 1;
		if (dir != 3 && dir < 7) return -1;

		return 0;
	}

	/**
	 * walkFrame flips even when the step is blocked.
	 */
	public final boolean moveBy(int dx, int dy) {
		// When blocked, returns false and leaves x and y unchanged.
		walkFrame = 3 - walkFrame;
		if (isBlocked(x + dx, y + dy)) return false;

		x += dx;
		y += dy;
		return true;
	}

	/**
	 * Sets flag 2 in GameScreen.stateFlags, so later calls return false while it stays set. With
	 * kind 12 it slides toward the target one unit per axis per round while canStep allows, and
	 * jumps to where it stops. With kind 19 it jumps straight to the target; with neither it does
	 * nothing.
	 */
	public final boolean tryJump(int tx, int ty) {
		if ((GameScreen.stateFlags & 2) == 0) {
			GameScreen.stateFlags |= 2;

			if (tx == x && ty == y) return false;

			if (hasTech(12)) {
				int fx = x;
				int fy = y;
				boolean progressed = true;

				while (progressed) {
					progressed = false;
					int dx = sign(tx - fx);
					int dy = sign(ty - fy);

					if (dx != 0 && canStep(fx + dx, fy)) {
						fx += dx;
						progressed = true;
					}

					if (dy != 0 && canStep(fx, fy + dy)) {
						fy += dy;
						progressed = true;
					}
				}

				tx = fx;
				ty = fy;

			} else if (!hasTech(19)) {
				return false;
			}

			if (tx != x || ty != y) {
				GameScreen.queueAction(GameScreen.ACTION_JUMP, 3, tx, ty);
				return true;
			}
		}

		return false;
	}

	public final boolean isBlocked(int tx, int ty) {
		// The y range depends on GameScreen.boardFlipped. The other player's robot blocks a box 21
		// wide on each side and 21 tall, or 40 tall when flipped.
		if (tx < 0 || (tx > 155) || (ty < (GameScreen.boardFlipped ? 7 : 0)) || (ty > (GameScreen.boardFlipped ? 155 : 167))) {
			return true;
		}

		Robot enemy = GameScreen.pieces[1 - GameScreen.currentPlayer];
		return ((Math.abs(tx - enemy.x) < 21) && (Math.abs(ty - enemy.y) < (GameScreen.boardFlipped ? 40 : 21)));
	}

	/**
	 * Exact for offsets along one axis, otherwise an integer square root. For (3, 4): the sum is
	 * 25 and the guess goes 16, 8, 5, 5, so it returns 5.
	 */
	public final static int distance(int dx, int dy) {
		if ((dx == 0) || (dy == 0)) {
			dx += dy;
			if (dx > 0) return dx;
			return -dx;
		}

		// Newton iteration for the square root of dx^2 + dy^2
		int sum = (dx * dx) + (dy * dy);
		dy = dy * dy;

		for (int i = 0; i < 10; i++) {
			int next = (sum / dy + dy) / 2;

			// A zero guess would divide by zero on the next round, so it becomes 1.
			if (next != 0) dy = next;
			else dy = 1;
		}

		return dy;
	}

	public static int sign(int v) {
		if (v > 0) return 1;
		if (v < 0) return -1;
		return 0;
	}

}
