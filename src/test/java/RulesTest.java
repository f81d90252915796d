/*
 * Builds small levels as byte streams and hands them to GameplayScreen's constructor. The tests
 * then check level loading, the camera, counters, round ends, score tables and actor updates.
 * level() also starts the game through Driver and leaves the main menu before building. Most tests
 * call update() once to create the player from a spawn point. The tests share the game's statics
 * (MenuScreen options, GameData fields, score tables), so each one sets what it reads before
 * building its level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The rules play rests on, on small levels built here and run through GameplayScreen's own
 * constructor and tick.
 */
public class RulesTest {
	/**
	 * Builds a level whose top row is empty (-1).
	 */
	static GameplayScreen level(byte mode, int spawnPoints) throws IOException {
		return level(mode, spawnPoints, (byte) -1);
	}

	/**
	 * A 40 x 4 map, written top row first: row 3 of the given tile, row 2 a literal 3 at column 0
	 * and a run of tile 2 over columns 2 to 4, row 1 empty, row 0 ground of tile 1. Then the given
	 * level objects (kind 0 spawn points at x 32 for side 0 and x 600 for side 1), tile 0 with
	 * action 12, no patterns, and one route whose count is 2.
	 */
	static GameplayScreen level(byte mode, int spawnPoints, byte topRow) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The width is written with its high bit set (0x8000 | 40); the height of 4 follows.
		out.writeShort(0x8000 | 40);
		out.writeShort(4);
		// Row 3 is a run byte of 0x80 | 40 that repeats the next tile across all 40 columns.
		out.write(new byte[] {(byte) 0x80 | 40, topRow});
		// Row 2 is a literal 3 at column 0, then 0x7F, which leaves column 1 empty. Next, 0x83
		// repeats tile 2 over columns 2 to 4, and 0x80 | 35 fills the remaining 35 columns with
		// -1, which makes 1 + 1 + 3 + 35 = 40.
		out.write(new byte[] {3, 0x7F, (byte) 0x83, 2, (byte) 0x80 | 35, -1});
		out.write(new byte[] {(byte) 0x80 | 40, -1});
		out.write(new byte[] {(byte) 0x80 | 40, 1});
		// Each spawn point takes 16 bytes. Even indexes go to side 0 at x 32, odd ones to side 1
		// at x 600.
		out.writeByte(spawnPoints);
		for (int i = 0; i < spawnPoints; ++i) {
			out.write(new byte[] {0, 0});
			out.writeShort(i % 2 == 0 ? 32 : 600);
			out.writeShort(16);
			out.writeInt(0);
			out.write(new byte[] {(byte) (i % 2), 0, -1, 0, 0, 0});
		}
		out.write(new byte[] {1, 12, 0, 0, 1, 2, 0, 0});
		Driver.start();
		if (Driver.atMainMenu()) {
			Driver.press(Driver.SELECT); // the main menu's loop resets modeIndex; menu 1 leaves it
		}
		GameplayScreen gs = new GameplayScreen(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), mode, (byte) 0, false, (byte) 0);
		return gs;
	}

	@Test
	public void loadLevelDecodesRunsLiteralsAndFloatingSegments() throws IOException {
		GameplayScreen gs = level((byte) 0, 0);
		assertEquals(40, gs.mapWidth);
		// tileMap is indexed [column][row] with row 0 at the bottom, so ground tile 1 sits at row
		// 0 and the literal 3 at column 0, row 2.
		assertEquals(1, gs.tileMap[39][0]);
		assertEquals(3, gs.tileMap[0][2]);
		assertEquals(-1, gs.tileMap[1][2]);
		assertEquals(2, gs.tileMap[4][2]);
		assertEquals(-1, gs.tileMap[5][2]);
		assertEquals(0, GameData.columnHeights[3]);
		// cellAt takes 16384 units per tile, so x 4 * 16384 + 100 is column 4 and y 2 * 16384 is
		// row 2. That cell is the run starting at column 2, with counter 3 matching its three
		// tiles.
		TextUtil segment = gs.cellAt(4 * 16384 + 100, 2 * 16384);
		assertEquals(2, segment.x);
		assertEquals(3, segment.counter);
		assertEquals(1, gs.cellAt(0, 2 * 16384).counter);
		// Columns 1 and 5, both empty on row 2, return one shared cell that differs from the
		// run's.
		assertSame(gs.cellAt(16384, 2 * 16384), gs.cellAt(5 * 16384, 2 * 16384));
		assertNotSame(segment, gs.cellAt(16384, 2 * 16384));
		// A point left of column 0 or past column 39 returns the same cell as (0, 0).
		assertSame(gs.cellAt(0, 0), gs.cellAt(-20000, 2 * 16384));
		assertSame(gs.cellAt(0, 0), gs.cellAt(41 * 16384, 0));
	}

	@Test
	public void groundInTheTopRowLoadsAndAnAirStrikeAtTheLeftEdgeFindsItsSurface() throws IOException {
		// With topRow 1, the top row loads too, reaching column 39 of row 3.
		GameplayScreen gs = level((byte) 0, 1, (byte) 1);
		assertEquals(1, gs.tileMap[39][3]);
		gs.update();
		// A spawn at x 0, the left edge, with row 3 solid, must end with comboCount at 4.
		gs.spawnTiles(new byte[] {0}, 0, 0, false, null);
		assertEquals(4, gs.comboCount);
	}

	@Test
	public void aRouteIsQueuedOnlyOnceItsCountIsUsedUp() throws IOException {
		GameplayScreen gs = level((byte) 0, 0);
		TextUtil queue = (TextUtil) Driver.field(gs, "releasedRoutes");
		// releaseRoute(-1) queues nothing, and route 0 with its count of 2 enters the queue only
		// on its second release.
		gs.releaseRoute(-1);
		gs.releaseRoute(0);
		assertEquals(0, queue.size);
		gs.releaseRoute(0);
		assertEquals(1, queue.size);
	}

	@Test
	public void theCameraStaysInsideTheWorldAndTheBounds() throws Exception {
		GameplayScreen gs = level((byte) 0, 1);
		gs.update();
		java.lang.reflect.Method update = GameplayScreen.class.getDeclaredMethod("updateCamera");
		update.setAccessible(true);
		// Positions are in 1/1024 pixel (<< 10). The world is 40 tiles of 16, so 640 wide. With
		// the player at 630, scrollX clamps to 240 - 640 = -400, putting the world's right edge at
		// the view's edge.
		gs.playerBody.left = 630 << 10;
		update.invoke(gs);
		assertEquals(240 - 640, Driver.field(gs, "scrollX"));
		// setBounds lowers the right limit to 320, so the same clamp gives 240 - 320 = -80.
		gs.setBounds(0, 320 << 10);
		update.invoke(gs);
		assertEquals(240 - 320, Driver.field(gs, "scrollX"));
		// At x 0 the left clamp holds scrollX at 0.
		gs.playerBody.left = 0;
		update.invoke(gs);
		assertEquals(0, Driver.field(gs, "scrollX"));
		// resetCamera must put GameData.maxX back to the full world width, 640 << 10.
		gs.resetCamera();
		assertEquals(640 << 10, GameData.maxX);
	}

	@Test
	public void formatTimeShowsHoursOnlyWhenThereAreAny() {
		// Input is in milliseconds. 65000 is 1 min 5 s, and 3725000 is 1 h 2 min 5 s, the only
		// case with an hour field.
		assertEquals("0:00", GameplayScreen.formatTime(0));
		assertEquals("1:05", GameplayScreen.formatTime(65000));
		assertEquals("1:02:05", GameplayScreen.formatTime(3725000));
	}

	@Test
	public void countersDropPerSideStopAtZeroAndAreOffAtMinusOne() throws Exception {
		// goalOption is read when the level is built. Setting 1 starts each counter at 1000000;
		// setting 0 leaves them at -1, and reduceCounter leaves -1 as it is.
		MenuScreen.goalOption = 1;
		GameplayScreen gs = level((byte) 1, 0);
		assertEquals(1000000, Driver.field(gs, "ammoLeft"));
		// Side 0 drops from 1000000 to 600000, side 1 stops at 0 instead of going negative, and
		// side 2 leaves ammoLeft unchanged.
		gs.reduceCounter((byte) 0, 400000);
		gs.reduceCounter((byte) 1, 2000000);
		gs.reduceCounter((byte) 2, 400000);
		assertEquals(600000, Driver.field(gs, "ammoLeft"));
		assertEquals(0, Driver.field(gs, "ammoRight"));
		MenuScreen.goalOption = 0;
		gs = level((byte) 1, 0);
		gs.reduceCounter((byte) 0, 400000);
		assertEquals(-1, Driver.field(gs, "ammoLeft"));
	}

	/** One tick of a battle in play: the round check of the active mode. */
	static GameplayScreen battleTick(int mode, int limitSetting, int scoreLeft) throws IOException {
		// The options must be set before level() constructs the screen. The same score also goes
		// into capturesLeft, so one helper serves both the kill mode and the flag mode.
		MenuScreen.modeIndex = (byte) mode;
		MenuScreen.goalOption = (byte) limitSetting;
		MenuScreen.timeLimitOption = 0;
		GameplayScreen gs = level((byte) 1, 0);
		gs.gameState = 1;
		gs.scoreLeft = scoreLeft;
		gs.capturesLeft = scoreLeft;
		gs.update();
		return gs;
	}

	@Test
	public void aRoundEndsAtItsLimitOrWhenTheCountdownRunsOut() throws IOException {
		// Mode 0 at setting 1 ends (state 4) at 5 kills with side 0 leading, but not at 4. Setting
		// 0 does not end on score even at 50. Mode 1 ends at 1 capture.
		assertEquals(4, battleTick(0, 1, 5).gameState);
		assertEquals(0, GameplayScreen.leadingSide);
		assertEquals(1, battleTick(0, 1, 4).gameState);
		assertEquals(1, battleTick(0, 0, 50).gameState);
		assertEquals(4, battleTick(1, 1, 1).gameState);
		GameplayScreen gs = battleTick(0, 0, 0);
		// With firstTurn cleared, a countdown of 40 reaches 0 on one tick while the state is still
		// 1, and the round ends only on the next tick.
		gs.firstTurn = false;
		setLong(gs, "timeRemaining", 40L);
		gs.update();
		assertEquals(0L, Driver.field(gs, "timeRemaining"));
		assertEquals(1, gs.gameState);
		gs.update();
		assertEquals(4, gs.gameState);
	}

	@Test
	public void spawnPointsOfABattleGoToTheirSide() throws IOException {
		GameplayScreen gs = level((byte) 1, 4);
		gs.update();
		// Repeated draws must never cross sides: getRoute(true) always gives the side-0 point at x
		// 32, and false the side-1 point at x 600.
		for (int i = 0; i < 10; ++i) {
			assertEquals(32 << 10, gs.getRoute(true).x);
			assertEquals(600 << 10, gs.getRoute(false).x);
		}
	}

	@Test
	public void scoresKeepDescendingOrderAndTiesDoNotDisplace() {
		Driver.start();
		long[] table = (long[]) Driver.field(MenuScreen.class, "bestScoresNormal");
		// Starting from 500, 300, then zeros, the tying 300 goes below the existing 300. 400 then
		// goes between 500 and 300, pushing both 300s down, and recordScore leaves GameData.score
		// at 0.
		java.util.Arrays.fill(table, 0L);
		table[0] = 500;
		table[1] = 300;
		GameData.score = 300;
		MenuScreen.recordScore(true);
		GameData.score = 400;
		MenuScreen.recordScore(true);
		assertTrue(java.util.Arrays.equals(new long[] {500, 400, 300, 300, 0, 0, 0, 0, 0, 0}, table));
		assertEquals(0L, GameData.score);
	}

	@Test
	public void anActorThatLeavesItsListDuringTheWalkLetsTheNextOneUpdate() throws Exception {
		GameplayScreen gs = level((byte) 0, 0);
		GameData first = new GameData(10, 10, 0, 0, GameData.BLAST, (byte) 0);
		GameData second = new GameData(20, 10, 0, 0, GameData.BLAST, (byte) 0);
		// The two actors are walked in backgroundSprites. first's 40 ms runs out on this tick
		// (hitPoints -2), and second must still get its update, reaching time 40.
		first.lifeMs = 40; // its life runs out in this walk
		java.lang.reflect.Method tick = GameplayScreen.class.getDeclaredMethod("tickSprites", TextUtil.class);
		tick.setAccessible(true);
		tick.invoke(null, gs.backgroundSprites);
		assertEquals(-2, first.hitPoints);
		assertEquals(40L, second.time);
	}

	@Test
	public void ofTwoBodiesOnAFreeFlagOneCarriesItAndTheOtherTakesItLater() throws IOException {
		GameplayScreen gs = level((byte) 1, 0);
		Ball a = new Ball(100, 16, 0, true);
		Ball b = new Ball(100, 16, 0, false);
		gs.balls = new Ball[] {a, b};
		// Both balls stand where the flag spawns, and a, the first in balls, takes it. Once a is
		// hit for all its hit points, b takes the flag on the next update.
		GameData flag = GameData.spawnBattleObject(gs, 0, a.left, a.top);
		flag.update();
		assertSame(a, flag.carrier);
		assertSame(null, b.carrying);
		a.hit(a.hitPoints, b);
		a.flush();
		flag.update();
		assertSame(b, flag.carrier);
	}

	@Test
	public void powerFromPickupsAndKillsStopsAtItsMaximum() throws IOException {
		GameplayScreen gs = level((byte) 0, 1);
		gs.update();
		Ball player = gs.playerBody;
		// Power starts one below its maximum. A power pickup, an enemy kill and a turret kill each
		// add to it, and it must stay at maxPower after each.
		gs.power = gs.maxPower - 1;
		new GameData(player.left >> 10, player.top >> 10, 0, 0, GameData.PICKUP_POWER, (byte) 64).update();
		assertEquals(gs.maxPower, gs.power);
		// The enemy stands 40 pixels (40960 >> 10) to the right of the player.
		Ball enemy = new Ball(null, null, (byte) 3, (byte) 0, player.left + 40960, player.top, gs.hazardSprites);
		enemy.hit(enemy.hitPoints, player);
		enemy.flush();
		assertEquals(gs.maxPower, gs.power);
		GameData turret = new GameData(200, 16, 0, 0, GameData.TURRET, (byte) 0);
		turret.hit(turret.hitPoints, player);
		turret.flush();
		assertEquals(gs.maxPower, gs.power);
	}

	/**
	 * As the start reads them: an image that lies before the levels in the pack, then the level
	 * list of twelve unlocked levels, whose headers lie beyond the stream's buffer.
	 */
	@Test
	public void theLevelListReadsEveryNameAfterAnEarlierEntryOfThePack() throws Exception {
		Driver.start();
		// Reading this image first moves the pack's stream past an earlier entry before the level
		// list is read.
		MenuScreen.loadImageResource("a2.png");
		SaveTest.set("unlockedLevels", Byte.valueOf((byte) 12));
		SaveTest.set("levelsPending", Boolean.TRUE);
		java.lang.reflect.Method load = MenuScreen.class.getDeclaredMethod("loadLevels", boolean.class);
		load.setAccessible(true);
		load.invoke(null, true);
		// The list starts with a head node, so the twelve names begin at its next node, in order.
		TextUtil node = ((TextUtil) Driver.field(MenuScreen.class, "levelListA")).next;
		for (int i = 1; i <= 12; ++i, node = node.next) {
			assertTrue((String) node.item, ((String) node.item).startsWith("第" + i + "关 "));
		}
	}

	/**
	 * Unlike Driver.field, this searches only the object's own class and writes the value as a
	 * primitive long.
	 */
	static void setLong(Object owner, String name, long value) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.setLong(owner, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
