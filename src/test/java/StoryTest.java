import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
	static GameplayScreen level() {
		return GameplayScreen.instance;
	}

	/** Main menu → story → first character → the level's waiting prompt and briefing. */
	static void startStory() {
		Driver.start();
		Driver.press(Driver.SELECT); // start
		Driver.waitFor("menu 1", () -> Driver.menu() == 1, 2000);
		Driver.press(Driver.SELECT); // story
		Driver.waitFor("menu 14", () -> Driver.menu() == 14, 2000);
		Driver.press(Driver.SELECT); // first character, level 1
		Driver.waitFor("the level", () -> level() != null && Driver.screen() == level(), 10000);
		Driver.press(Driver.SELECT); // leave the waiting prompt
		Driver.waitFor("the briefing", () -> level().endingRound && level().started, 5000);
	}

	/**
	 * Plays as a player would: skips dialogue with 0, turns toward the nearest enemy in reach and
	 * fires, else walks right, jumping when a step stops it. Returns when done says so.
	 */
	static void play(java.util.function.BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		int lastX = -1;
		while (!done.getAsBoolean()) {
			assertTrue("play took too long", System.currentTimeMillis() < end);
			GameplayScreen gs = level();
			if (gs == null || gs.playerBody == null) {
				Driver.sleep(40);
				continue;
			}
			if (gs.started && gs.endingRound) {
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
				Driver.press(Driver.SELECT);
			} else {
				GameCanvas.instance.keyPressed(Driver.RIGHT);
				if (me.left == lastX) {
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
		assertEquals(0, MenuScreen.currentLevel);
		Driver.waitFor("the results menu", () -> Driver.menu() == 16 && level().gameTime - level().deathTime > 2000, 5000);
		assertTrue(GameData.score > 0);
		Driver.press(Driver.SELECT);
		Driver.waitFor("level 2", () -> level() != null && MenuScreen.currentLevel == 1, 15000);
		assertEquals(2, (byte) (Byte) Driver.field(MenuScreen.class, "unlockedLevels"));
	}
}
