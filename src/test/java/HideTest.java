/*
 * Simulates an incoming call by putting a Form in front of the game canvas and then putting the
 * canvas back. It then checks the pause the game keeps afterwards. GameCanvas's shown and
 * pausedGame flags and Sprite's trackPlaying are private statics read through Driver.field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideTest {
	static boolean paused() {
		return (Boolean) Driver.field(GameCanvas.class, "pausedGame");
	}

	/** A call: another screen comes to the front, then the game comes back. */
	static void call() {
		Display display = Display.getDisplay(Main.instance);
		display.setCurrent(new Form("call"));
		// Each wait follows the canvas's own hide or show handling, so callers see the state that
		// handling left.
		Driver.waitFor("the hide", () -> !(Boolean) Driver.field(GameCanvas.class, "shown"), 3000);
		display.setCurrent(GameCanvas.instance);
		Driver.waitFor("the show", () -> (Boolean) Driver.field(GameCanvas.class, "shown"), 3000);
	}

	@Test
	public void hidingPausesTheMenuUntilTheRightSoftKey() {
		Driver.home();
		Driver.press(Driver.RIGHT, Driver.RIGHT, Driver.SELECT, Driver.LEFT, Driver.RIGHT_SOFT); // the sound switch: on
		assertTrue((Boolean) Driver.field(Sprite.class, "trackPlaying"));
		call();
		assertTrue(paused());
		assertFalse((Boolean) Driver.field(Sprite.class, "trackPlaying"));
		// While paused, SELECT and LEFT_SOFT leave the menu where it was and the game still
		// paused; only RIGHT_SOFT clears the pause.
		Driver.press(Driver.SELECT, Driver.LEFT_SOFT);
		assertTrue(paused());
		assertTrue(Driver.atMainMenu());
		Driver.press(Driver.RIGHT_SOFT);
		assertFalse(paused());
		assertTrue(Driver.atMainMenu());
	}

	@Test
	public void hidingALevelMakesItWaitForAKey() {
		StoryTest.startStory();
		StoryTest.play(() -> StoryTest.level().playerBody.left > 60 << 10, 20000);
		GameplayScreen gs = StoryTest.level();
		call();
		assertTrue(paused());
		// The level is in state 2 after the call and stays there after the pause ends, even 200 ms
		// later, until SELECT returns it to state 1.
		assertEquals(2, gs.gameState);
		Driver.press(Driver.RIGHT_SOFT);
		assertFalse(paused());
		Driver.sleep(200);
		assertEquals(2, gs.gameState);
		Driver.press(Driver.SELECT);
		assertEquals(1, gs.gameState);
	}
}
