/*
 * Plays one battle in each mode purely through Driver's key presses and checks how the round ends.
 * playMatch walks from the main menu to the chosen mode and lowers both limits by one step. It
 * then starts the first stage and lets StoryTest.play fight until gameState reaches 5. finish
 * waits for the results, leaves them and looks for the score in the normal table. The checks read
 * statics the game sets during the match, such as MenuScreen.modeIndex, GameData.score and
 * GameplayScreen.leadingSide.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
	/**
	 * Main menu → battle → the mode → settings: score limit and time limit one step down (5 kills
	 * / 1 flag / 1000 points, 1 minute) → start on the first stage, then plays until the results.
	 */
	static GameplayScreen playMatch(int mode) {
		Driver.home();
		Driver.press(Driver.SELECT);
		Driver.press(Driver.DOWN, Driver.SELECT);
		Driver.waitFor("the mode menu", () -> Driver.menu() == 3, 2000);
		// mode is a count of DOWN presses from the top row of the mode menu, so modeIndex must
		// equal it once the mode is chosen.
		for (int i = 0; i < mode; ++i) {
			Driver.press(Driver.DOWN);
		}
		Driver.press(Driver.SELECT);
		Driver.waitFor("the battle menu", () -> Driver.menu() == 4, 2000);
		assertEquals(mode, MenuScreen.modeIndex);
		Driver.press(Driver.DOWN, Driver.SELECT);
		Driver.waitFor("the settings", () -> Driver.menu() == 5, 2000);
		// Both options are forced to 2 so that one LEFT press on each lands on 1 whatever the
		// saved settings were; the two asserts below check that.
		MenuScreen.goalOption = 2;
		MenuScreen.timeLimitOption = 2;
		Driver.press(Driver.LEFT, Driver.DOWN, Driver.LEFT, Driver.RIGHT_SOFT);
		assertEquals(1, MenuScreen.goalOption);
		assertEquals(1, MenuScreen.timeLimitOption);
		Driver.press(Driver.UP, Driver.SELECT);
		// Loading a stage takes far longer than switching menus, hence 10000 ms here against 2000
		// ms for the menu waits.
		Driver.waitFor("the stage", () -> StoryTest.level() != null && Driver.screen() == StoryTest.level(), 10000);
		assertEquals(1, GameplayScreen.gameMode);
		Driver.press(Driver.SELECT);
		StoryTest.play(() -> StoryTest.level().gameState == 5, 90000);
		return StoryTest.level();
	}

	/** The winner the results show, then back to the battle high-score table. */
	static void finish(GameplayScreen gs) {
		// Besides showing the results menu, the level's gameTime must run more than 2000 ms past
		// deathTime before the SELECT press below.
		Driver.waitFor("the results", () -> Driver.menu() == 16 && gs.gameTime - gs.deathTime > 2000, 5000);
		// recordScore sets GameData.score back to 0, as RulesTest shows, so the value is read
		// before SELECT leaves the results.
		long score = GameData.score;
		Driver.press(Driver.SELECT);
		Driver.waitFor("the battle table", () -> Driver.menu() == 18, 10000);
		long[] table = (long[]) Driver.field(MenuScreen.class, "bestScoresNormal");
		// A zero score would match any empty slot of the table, so only a positive score is looked
		// for.
		if (score > 0) {
			assertTrue(java.util.Arrays.stream(table).anyMatch(v -> v == score));
		}
	}

	@Test
	public void killsToTheScoreLimit() {
		GameplayScreen gs = playMatch(0);
		// Mode 0 ends either when one side reaches the 5-kill limit or when the countdown reaches
		// 0.
		assertTrue(gs.scoreLeft >= 5 || gs.scoreRight >= 5 || (Long) Driver.field(gs, "timeRemaining") == 0L);
		// A tie expects side 1, since only a strictly higher left score gives 0.
		assertEquals(gs.scoreLeft > gs.scoreRight ? 0 : 1, GameplayScreen.leadingSide);
		finish(gs);
	}

	@Test
	public void flagsToTheirLimit() {
		GameplayScreen gs = playMatch(1);
		assertTrue(gs.capturesLeft >= 1 || gs.capturesRight >= 1 || (Long) Driver.field(gs, "timeRemaining") == 0L);
		finish(gs);
	}

	@Test
	public void pointsCountDownUntilTheTime() {
		GameplayScreen gs = playMatch(2);
		int left = (Integer) Driver.field(gs, "ammoLeft");
		int right = (Integer) Driver.field(gs, "ammoRight");
		// Here the counts fall, so at least one side must be below its start of 1000000. The side
		// with the lower count leads, and a tie again expects side 1.
		assertTrue(left < 1000000 || right < 1000000);
		assertEquals(left < right ? 0 : 1, GameplayScreen.leadingSide);
		finish(gs);
	}
}
