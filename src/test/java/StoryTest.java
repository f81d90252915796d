import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
	static GameplayScreen level() {
		return GameplayScreen.instance;
	}

	/** Main menu → story → first character → the level's waiting prompt and briefing. */
	static void startStory() {
		Driver.home();
		Driver.press(Driver.SELECT); // start
		Driver.waitFor("menu 1", () -> Driver.menu() == 1, 2000);
		Driver.press(Driver.SELECT); // story
		Driver.waitFor("menu 14", () -> Driver.menu() == 14, 2000);
		Driver.press(Driver.SELECT); // first character
		if (Driver.menu() == 2) {
			Driver.press(Driver.SELECT); // level 1 from the list
		}
		Driver.waitFor("the level", () -> level() != null && Driver.screen() == level(), 10000);
		Driver.press(Driver.SELECT); // leave the waiting prompt
		Driver.waitFor("the briefing", () -> level().hintOpen && level().playHeld, 5000);
	}

	/**
	 * Plays as a player would: skips dialogue with 0, turns toward the nearest enemy in reach and
	 * fires, else walks right, jumping when a step stops it. Sends no key once the player is dead,
	 * since in the death prompt any key leaves the level. Returns when done says so.
	 */
	static void play(java.util.function.BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		int lastX = -1;
		while (!done.getAsBoolean()) {
			assertTrue("play took too long", System.currentTimeMillis() < end);
			GameplayScreen gs = level();
			if (gs == null || gs.playerBody == null || !gs.playerBody.alive) {
				Driver.sleep(40);
				continue;
			}
			if (gs.playHeld && gs.hintOpen) {
				Driver.press('0');
				continue;
			}
			Ball me = gs.playerBody;
			Ball foe = null;
			for (TextUtil node = gs.hazardSprites.next; node != null; node = node.next) {
				Ball b = (Ball) node.item;
				if (b.alive && b.kind != 12 && (foe == null || Math.abs(b.left - me.left) < Math.abs(foe.left - me.left))) {
					foe = b;
				}
			}
			if (foe != null && Math.abs(foe.left - me.left) < 160 << 10) {
				int toward = foe.left < me.left ? Driver.LEFT : Driver.RIGHT;
				if (me.facingLeft != (toward == Driver.LEFT)) {
					Driver.hold(toward, 80);
				}
				if (me.alive) {
					Driver.press(Driver.SELECT);
				}
			} else {
				GameCanvas.instance.keyPressed(Driver.RIGHT);
				if (me.left == lastX && me.alive) {
					Driver.press(Driver.UP);
				}
				lastX = me.left;
				Driver.sleep(200);
				GameCanvas.instance.keyReleased(Driver.RIGHT);
			}
		}
	}

	@Test
	public void firstLevelPlaysToResultsAndOpensTheNextLevel() {
		startStory();
		play(() -> level().gameState == 5, 120000);
		Driver.waitFor("the results menu", () -> Driver.menu() == 16 && level().gameTime - level().deathTime > 2000, 5000);
		assertTrue(GameData.score > 0);
		Driver.press(Driver.SELECT);
		Driver.waitFor("level 2", () -> level() != null && MenuScreen.currentLevel == 1, 15000);
		assertEquals(2, (byte) (Byte) Driver.field(MenuScreen.class, "unlockedLevels"));
	}

	@Test
	public void dyingLeavesThroughThePromptAndRecordsTheScore() {
		startStory();
		play(() -> level().playerBody.left > 220 << 10, 30000);
		assertTrue(GameData.bonus > 0);
		// A fatal shot through hit, as enemy fire lands, queued while the pause menu holds the world
		// still; energy = 1 alone was not fatal, since a health drop picked up later refills it.
		Driver.press(Driver.LEFT_SOFT);
		level().playerBody.hit(255, null);
		Driver.press(Driver.RIGHT_SOFT);
		play(() -> level().gameState == 3, 30000);
		long score = GameData.score + GameData.bonus; // a shot still in flight may add to it
		Driver.sleep(300);
		Driver.press('9');
		Driver.waitFor("the story table", () -> Driver.menu() == 18, 5000);
		assertTrue(((long[]) Driver.field(MenuScreen.class, "bestScoresHard"))[0] >= score);
		Driver.press(Driver.SELECT);
		assertTrue(Driver.atMainMenu());
	}

	@Test
	public void pauseMenuResumesOrQuitsWithConfirmRecordingNothing() {
		startStory();
		play(() -> level().playerBody.left > 100 << 10, 30000);
		GameplayScreen gs = level();
		long[] table = ((long[]) Driver.field(MenuScreen.class, "bestScoresHard")).clone();
		Driver.press(Driver.LEFT_SOFT);
		assertEquals(0, gs.gameState);
		assertEquals(0, Driver.menu());
		long frozen = gs.clockA;
		Driver.sleep(300);
		assertEquals(frozen, gs.clockA);
		Driver.press(Driver.RIGHT_SOFT);
		assertEquals(1, gs.gameState);
		Driver.press(Driver.LEFT_SOFT, Driver.DOWN, Driver.SELECT);
		assertEquals(15, Driver.menu());
		Driver.press(Driver.RIGHT_SOFT);
		assertEquals(0, Driver.menu());
		Driver.press(Driver.SELECT);
		assertEquals(15, Driver.menu());
		Driver.press(Driver.SELECT);
		Driver.waitFor("the main menu", Driver::atMainMenu, 5000);
		assertEquals(0L, GameData.score);
		assertTrue(java.util.Arrays.equals(table, (long[]) Driver.field(MenuScreen.class, "bestScoresHard")));
	}
}
