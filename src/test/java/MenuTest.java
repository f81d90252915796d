/*
 * Drives the main menu and the screens it opens, reading MenuScreen's private fields through
 * Driver.field. entry() is the highlighted main-menu entry. Each test starts from home(), which
 * resets that entry to 0, moves it with LEFT and RIGHT, then compares the menu id that SELECT
 * opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	static int entry() {
		return (Integer) Driver.field(Driver.screen(), "menuIndex");
	}

	@Test
	public void mainMenuCyclesItsEntriesSkippingFourAndOpensEach() {
		Driver.home();
		// From entry 0, three RIGHT presses reach 3 and the fourth jumps to 5, so entry 4 is
		// skipped. LEFT steps back over it the same way.
		Driver.press(Driver.RIGHT, Driver.RIGHT, Driver.RIGHT);
		assertEquals(3, entry());
		Driver.press(Driver.RIGHT);
		assertEquals(5, entry());
		Driver.press(Driver.LEFT);
		assertEquals(3, entry());
		// From 3, LEFT visits 2, 1 and 0, then wraps around to 7, the last entry.
		Driver.press(Driver.LEFT, Driver.LEFT, Driver.LEFT, Driver.LEFT);
		assertEquals(7, entry());
		// Each pair is a main-menu entry and the menu id that SELECT on it must open. Entries 4
		// and 7 are not in the list.
		int[][] opens = {{0, 1}, {1, 21}, {2, 20}, {3, 11}, {5, 17}, {6, 12}};
		for (int[] open : opens) {
			Driver.home();
			while (entry() != open[0]) {
				Driver.press(Driver.RIGHT);
			}
			Driver.press(Driver.SELECT);
			assertEquals(open[1], Driver.menu());
		}
	}

	@Test
	public void highScoresShowTheStoryOrTheBattleTable() {
		Driver.home();
		while (entry() != 5) {
			Driver.press(Driver.RIGHT);
		}
		// The first SELECT opens menu 17 and the second its first row, table 18 with hardMode set.
		// RIGHT_SOFT returns to 17, and DOWN then picks the same table with hardMode cleared.
		Driver.press(Driver.SELECT, Driver.SELECT);
		assertEquals(18, Driver.menu());
		assertTrue((Boolean) Driver.field(Driver.screen(), "hardMode"));
		Driver.press(Driver.RIGHT_SOFT);
		assertEquals(17, Driver.menu());
		Driver.press(Driver.DOWN, Driver.SELECT);
		assertEquals(18, Driver.menu());
		assertFalse((Boolean) Driver.field(Driver.screen(), "hardMode"));
		Driver.press(Driver.RIGHT_SOFT, Driver.RIGHT_SOFT);
		assertTrue(Driver.atMainMenu());
	}

	@Test
	public void helpFillsTheKeyNamesAndItsPagesWrap() {
		Driver.home();
		while (entry() != 3) {
			Driver.press(Driver.RIGHT);
		}
		Driver.press(Driver.SELECT);
		assertEquals(11, Driver.menu());
		// After the help opens, its text must contain string 235 and have no '%' left, so every
		// key-name marker was filled in.
		assertTrue(Sprite.helpText.contains(TextUtil.get(235)) && Sprite.helpText.indexOf('%') < 0);
		int pages = (Integer) Driver.field(Driver.screen(), "pageCount");
		assertTrue(pages > 1);
		// LEFT on page 0 wraps to the last page (pageCount - 1), and RIGHT from there wraps back
		// to 0.
		Driver.press(Driver.LEFT);
		assertEquals(pages - 1, Driver.field(Driver.screen(), "pageIndex"));
		Driver.press(Driver.RIGHT);
		assertEquals(0, Driver.field(Driver.screen(), "pageIndex"));
		Driver.press(Driver.RIGHT_SOFT);
		assertTrue(Driver.atMainMenu());
	}

	@Test
	public void soundSwitchAppliesAtOnceAndAWrongKeyClearsTheCode() {
		Driver.home();
		Driver.press(Driver.RIGHT, Driver.RIGHT, Driver.SELECT);
		assertEquals(20, Driver.menu());
		boolean muted = Sprite.musicMuted;
		Driver.press(Driver.LEFT);
		assertEquals(!muted, Sprite.musicMuted);
		// After the toggle, sound turned on shows text 105 and sets saveFlagsHigh to 16. Sound
		// turned off shows text 104 and sets it to 0.
		assertEquals(TextUtil.get(muted ? 105 : 104), ((String[]) Driver.field(Driver.screen(), "rowTexts"))[1]);
		assertEquals(muted ? 16 : 0, MenuScreen.saveFlagsHigh);
		// '#' is a wrong key. The first one clears any earlier input, the digits after it collect
		// as "84", and the second '#' empties the buffer again.
		Driver.press('#', '8', '4');
		assertEquals("84", Driver.field(MenuScreen.class, "cheatBuffer").toString());
		Driver.press('#');
		assertEquals("", Driver.field(MenuScreen.class, "cheatBuffer").toString());
		Driver.press(Driver.RIGHT_SOFT);
		assertTrue(Driver.atMainMenu());
	}

	@Test
	public void theCursorStopsAtTheFirstAndLastRows() {
		Driver.home();
		// The cursor does not wrap: in menu 1 three DOWN presses stop at row 1 and two UP presses
		// stop at row 0.
		Driver.press(Driver.SELECT, Driver.DOWN, Driver.DOWN, Driver.DOWN);
		assertEquals(1, Driver.field(Driver.screen(), "cursorRow"));
		Driver.press(Driver.UP, Driver.UP);
		assertEquals(0, Driver.field(Driver.screen(), "cursorRow"));
		// DOWN and SELECT on row 1 open the mode menu, where five DOWN presses stop at its last
		// row, 2.
		Driver.press(Driver.DOWN, Driver.SELECT, Driver.DOWN, Driver.DOWN, Driver.DOWN, Driver.DOWN, Driver.DOWN);
		assertEquals(2, Driver.field(Driver.screen(), "cursorRow"));
	}
}
