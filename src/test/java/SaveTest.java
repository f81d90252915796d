/*
 * Checks that MenuScreen's saved statics survive a reload from the record store. The first test
 * changes settings through the menus and records a score. It then overwrites the statics and calls
 * loadSaveData to read them back. The second test plants a one-byte record and expects
 * loadSaveData to rebuild the defaults. get and set reach private statics of MenuScreen by
 * reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
	static Object get(String name) {
		return Driver.field(MenuScreen.class, name);
	}

	static void set(String name, Object value) {
		try {
			java.lang.reflect.Field f = MenuScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void settingsScoresLevelsSlotsAndSoundComeBackAfterARestart() {
		Driver.home();
		// sound off → on, saved on the way back
		Driver.press(Driver.RIGHT, Driver.RIGHT, Driver.SELECT);
		if (Sprite.musicMuted) {
			Driver.press(Driver.LEFT);
		}
		Driver.press(Driver.RIGHT_SOFT);
		// battle settings: limits one step down; team slot 1 switched off
		Driver.home();
		// Start, battle, the first mode, then the settings row, the same path BattleTest takes to
		// menu 5.
		Driver.press(Driver.SELECT, Driver.DOWN, Driver.SELECT, Driver.SELECT, Driver.DOWN, Driver.SELECT);
		// Starting both options at 2 makes each LEFT press store 1, which must come back after the
		// reload.
		MenuScreen.goalOption = 2;
		MenuScreen.timeLimitOption = 2;
		Driver.press(Driver.LEFT, Driver.DOWN, Driver.LEFT, Driver.RIGHT_SOFT);
		// These presses end on menu 10, where RIGHT cycles slot 2 until it reads -1.
		Driver.press(Driver.DOWN, Driver.DOWN, Driver.SELECT, Driver.SELECT, Driver.DOWN, Driver.SELECT);
		assertEquals(10, Driver.menu());
		while (MenuScreen.levelSlots[2] != -1) {
			Driver.press(Driver.RIGHT);
		}
		Driver.press(Driver.RIGHT_SOFT, Driver.RIGHT_SOFT, Driver.RIGHT_SOFT);
		set("unlockedLevels", (byte) 5);
		GameData.score = 4321L;
		// Passing false records into bestScoresHard, as the check after the reload shows.
		MenuScreen.recordScore(false);
		byte[][] slots = (byte[][]) get("slotRecords");
		// A copy is kept because slots[0] is replaced with a blank array below, before the reload.
		byte[] saved = slots[0].clone();
		// restart: the statics start over, and GameCanvas's constructor reads the store
		set("unlockedLevels", (byte) 1);
		set("bestScoresHard", new long[10]);
		slots[0] = new byte[8];
		MenuScreen.goalOption = 0;
		MenuScreen.timeLimitOption = 0;
		MenuScreen.saveFlagsHigh = 0;
		// Each value overwritten above must come back from the store alone.
		MenuScreen.loadSaveData();
		assertEquals(4321L, ((long[]) get("bestScoresHard"))[0]);
		assertEquals((byte) 5, get("unlockedLevels"));
		assertArrayEquals(saved, ((byte[][]) get("slotRecords"))[0]);
		assertEquals(-1, ((byte[][]) get("slotRecords"))[0][2]);
		assertEquals(1, MenuScreen.goalOption);
		assertEquals(1, MenuScreen.timeLimitOption);
		// 16 is the flag value that MenuTest ties to the sound being on.
		assertEquals(16, MenuScreen.saveFlagsHigh);
	}

	@Test
	public void aDamagedStoreIsReplacedByTheDefaults() throws Exception {
		Driver.start();
		RecordStore.deleteRecordStore("all");
		RecordStore store = RecordStore.openRecordStore("all", true);
		// A store holding only one one-byte record cannot be read as a save.
		store.addRecord(new byte[] {1}, 0, 1);
		store.closeRecordStore();
		// Slot 2 is changed so that the defaults must overwrite it.
		MenuScreen.levelSlots[2] = -1;
		MenuScreen.loadSaveData();
		assertArrayEquals(new byte[] {0, 1, 1, 2, 1, 3, 1, 4}, MenuScreen.levelSlots);
		store = RecordStore.openRecordStore("all", false);
		// The defaults are written back as four records.
		assertEquals(4, store.getNumRecords());
		store.closeRecordStore();
	}
}
