/*
 * Types a key sequence on the sound menu so that the twelfth level can be picked from the level
 * list. It then plays that level through its boss to the results and the ending. Finally it checks
 * that the score becomes the top entry of the hard table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
	@Test
	public void unlockCodeThenTheBossLevelLeadsToTheEndingAndTheStoryTable() {
		Driver.home();
		Driver.press(Driver.RIGHT, Driver.RIGHT, Driver.SELECT);
		Driver.waitFor("the sound menu", () -> Driver.menu() == 20, 2000);
		// The digits go into the sound menu's code buffer, and RIGHT_SOFT leaves the menu, as
		// MenuTest's sound test shows.
		Driver.press('8', '4', '7', '4', '6', '6', Driver.RIGHT_SOFT);
		Driver.press(Driver.LEFT, Driver.LEFT, Driver.SELECT, Driver.SELECT, Driver.SELECT);
		Driver.waitFor("the level list", () -> Driver.menu() == 2, 2000);
		// Eleven DOWN presses move from the first entry to the twelfth. currentLevel counts from
		// zero, so level 12 reads as 11.
		for (int i = 0; i < 11; ++i) {
			Driver.press(Driver.DOWN);
		}
		Driver.press(Driver.SELECT);
		Driver.waitFor("level 12", () -> StoryTest.level() != null && Driver.screen() == StoryTest.level(), 10000);
		assertEquals(11, MenuScreen.currentLevel);
		GameplayScreen gs = StoryTest.level();
		Driver.press(Driver.SELECT);
		// The boss parts are checked once inTransition is first seen, before the second play runs
		// on to gameState 5.
		StoryTest.play(() -> gs.inTransition, 60000);
		assertTrue(gs.bossBody != null && gs.bossLeft != null);
		StoryTest.play(() -> gs.gameState == 5, 120000);
		assertTrue(gs.bossActive);
		Driver.waitFor("the results", () -> Driver.menu() == 16 && gs.gameTime - gs.deathTime > 2000, 5000);
		long score = GameData.score;
		Driver.press(Driver.SELECT);
		Driver.waitFor("the ending", () -> Driver.screen().screenState == -3, 15000);
		// '0' leaves the ending screen, whose screenState is -3.
		Driver.press('0');
		Driver.waitFor("the story table", () -> Driver.menu() == 18, 5000);
		assertEquals(score, ((long[]) Driver.field(MenuScreen.class, "bestScoresHard"))[0]);
	}
}
