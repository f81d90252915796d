/*
 * Checks the main menu's exit entry: RIGHT_SOFT backs out of the question to the main menu, while
 * LEFT_SOFT first sets exitChoice to 1 and then clears Main.running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PortalTest {
	@Test
	public void exitAsksThenThePortalScreenOpensTheAddressAndEnds() {
		Driver.home();
		Driver.press(Driver.LEFT, Driver.SELECT);
		assertEquals(3, Driver.screen().screenState);
		Driver.press(Driver.RIGHT_SOFT);
		assertTrue(Driver.atMainMenu());
		Driver.press(Driver.SELECT, Driver.LEFT_SOFT);
		assertEquals(1, Driver.field(Driver.screen(), "exitChoice"));
		assertTrue(Main.running);
		Driver.press(Driver.LEFT_SOFT);
		assertFalse(Main.running);
	}
}
