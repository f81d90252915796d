import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in-process in MicroEmulator's headless host and plays it through
 * GameCanvas: keys go in as the host would send them, and the checks wait on what the game shows.
 */
final class Driver {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = '2';
	static final int DOWN = '8';
	static final int LEFT = '4';
	static final int RIGHT = '6';
	static final int SELECT = '5';

	private static boolean started;

	/**
	 * Starts the game once per test JVM, answers the sound prompt with 否 and waits for the main
	 * menu.
	 */
	static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "Main"});
		waitFor("the sound prompt", () -> Main.instance != null && !(Boolean) field(LogoCanvas.class, "showingSplash"), 10000);
		// LogoCanvas is current now; its right soft key answers 否
		((LogoCanvas) javax.microedition.lcdui.Display.getDisplay(Main.instance).getCurrent()).keyPressed(RIGHT_SOFT);
		waitFor("the main menu", Driver::atMainMenu, 20000);
	}

	/**
	 * Backs out with the right soft key until the main menu shows; the table shown after a game
	 * is left with select.
	 */
	static void home() {
		start();
		for (int i = 0; i < 8 && !atMainMenu(); ++i) {
			GameplayScreen level = GameplayScreen.instance;
			if (level != null && screen() == level) {
				// a level: leave through the prompt, the results, or the pause menu's quit
				if (level.gameState == 3 || level.gameState == 5) {
					press(SELECT);
				} else {
					press(LEFT_SOFT, DOWN, SELECT, SELECT);
				}
			} else {
				press(menu() == 18 ? SELECT : RIGHT_SOFT);
			}
			sleep(300);
		}
		waitFor("the main menu", Driver::atMainMenu, 2000);
		while ((Integer) field(screen(), "menuIndex") != 0) {
			press(RIGHT);
		}
	}

	static boolean atMainMenu() {
		GameCanvas canvas = GameCanvas.instance;
		return canvas != null && canvas.gameScreen != null && canvas.gameScreen.screenState == 2 && canvas.gameScreen.getClass() == MenuScreen.class && menu() == 0;
	}

	static MenuScreen screen() {
		return GameCanvas.instance.gameScreen;
	}

	/** The menu id the current screen shows (MenuScreen.lastAction). */
	static int menu() {
		return (Byte) field(screen(), "lastAction");
	}

	static Object field(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			java.lang.reflect.Field f = null;
			for (Class<?> c = type; f == null && c != null; c = c.getSuperclass()) {
				try {
					f = c.getDeclaredField(name);
				} catch (NoSuchFieldException e) {
				}
			}
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Presses and releases a key, then lets the loop run three frames. */
	static void press(int... keys) {
		for (int key : keys) {
			GameCanvas.instance.keyPressed(key);
			sleep(130);
			GameCanvas.instance.keyReleased(key);
			sleep(60);
		}
	}

	static void hold(int key, long ms) {
		GameCanvas.instance.keyPressed(key);
		sleep(ms);
		GameCanvas.instance.keyReleased(key);
	}

	static void waitFor(String what, BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(40);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
