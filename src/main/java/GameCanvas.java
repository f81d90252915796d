/*
 * Runs the game as a full-screen canvas with its own loop thread. The constructor sets the menu
 * layout metrics, preloads music, loads save data, makes the canvas current and starts run(). Each
 * loop pass does one of three things: it waits for the resume key while paused, updates the text
 * input while it is open, or updates the active MenuScreen, building that screen on the first
 * pass. It then repaints and sleeps out a 40 ms frame. Key events fold into the static keyState
 * bitmask, which the loop and the screens read, and hideNotify decides whether the game pauses.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	// Loading state and background data
	private boolean loading = true;
	private ResourceLoader resources;
	
	// Singleton
	public static GameCanvas instance;

	private static long nextFrameTime;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int keyState = 0;

	// System resources
	private Display display;
	/**
	 * The active screen, created on the first unpaused loop pass. paint shows the loading text
	 * until it exists.
	 */
	public MenuScreen gameScreen;
	
	// UI elements
	public boolean inputOpen;
	private final TextInput textInput = new TextInput();
	public boolean busy;
	public static String loadingText = "读取中···";

	// State flags for app lifecycle
	private static boolean shown = true;
	private static boolean pausedGame = false;

	// Pause behaviour
	public static boolean allowPause = true;
	
	// Blinking effect
	private static long lastBlinkTime;
	private static boolean blinkOn;
	private static boolean sizeKnown;
	
	/**
	 * The static hooks (instance, TextInput.host, MenuScreen.gameCanvas) must be set before the
	 * thread starts, because run and paint reach the canvas through them.
	 */
	public GameCanvas(MIDlet midlet) {
		this.setFullScreenMode(true);
		
		display = Display.getDisplay(midlet);
		
		MenuScreen.rowHeight=18;
		MenuScreen.textLineStep=19;
		// The selection bar is one font height plus 2.
		MenuScreen.lineHeight= MenuScreen.fontSmall.getHeight() +2 ;
		MenuScreen.scrollOffset=-3;

		instance = this;
		TextInput.host = this;
		// The music player is set up before loadSaveData and before the loop thread starts, since
		// both run after this point.
		Sprite.preloadMidi();
		MenuScreen.gameCanvas = this;
		busy = false;
		nextFrameTime = System.currentTimeMillis();
		MenuScreen.loadSaveData();
		resources = new ResourceLoader();
		
		this.display.setCurrent(this);
		new Thread(this).start();
	}
	
	/**
	 * The outer catch only prints exceptions, so a failing screen paint leaves that frame partly
	 * drawn instead of reaching the system paint call.
	 */
	public final void paint(Graphics g) {
		try {
			if (Main.instance == null)
				return;

			g.setClip(0, 0, this.getWidth(), this.getHeight());

			// While paused, the canvas draws only the black overlay, the blinking centred label
			// and the bottom-right hint, and returns before the screen or input layer.
			if (pausedGame) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			    if (Sprite.sprites == null
						|| Sprite.sprites[64] == null) {
					g.setColor(0xFFFFFF);
					String tip = TextUtil.get(0xE6);

					// blinkOn flips every 200 ms in run, so the label shows for about 200 ms and
					// hides for about 200 ms.
					if (blinkOn) {
						g.drawString("游戏暂停",
								screenWidth >> 1,
								screenHeight >> 1,
								Graphics.HCENTER | Graphics.TOP);
					}

					tip = TextUtil.get(0x7d);
					g.drawString(tip,
							screenWidth,
							screenHeight,
							Graphics.BOTTOM | Graphics.RIGHT);
				} else {
					g.setColor(0xFFFFFF);
					String tip = "游戏暂停";

					if (blinkOn) {
						g.drawString(tip,
								screenWidth >> 1,
								screenHeight >> 1,
								Graphics.HCENTER | Graphics.TOP);
					}

					tip = TextUtil.get(0x7d);
					g.drawString(tip,
							screenWidth,
							screenHeight,
							Graphics.BOTTOM | Graphics.RIGHT);
				}
				return;
			}

			if (gameScreen != null) {
				gameScreen.paint(g);
			} else if (screenWidth != 0) {
    			g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);

				g.setColor(0xFFFFFF);
				g.setFont(MenuScreen.fontSmall);
				g.drawString(loadingText,
						screenWidth >> 1,
						screenHeight >> 1,
						Graphics.HCENTER | Graphics.TOP);
			}

			// The text input is drawn last, so it sits above the screen or the loading text.
			if (inputOpen) {
				textInput.draw(g, null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// Maps a key code to its bit in keyState
	private int keyToFlag(int keyCode) {
		int rawCode = Math.abs(keyCode);
		int gameAction = this.getGameAction(keyCode);
		switch (gameAction) {
			case UP:
				return 2;
			case LEFT:
				return 8;
			case RIGHT:
				return 16;
			case DOWN:
				return 4;
			default:
				switch (rawCode) {
					case 5:
					case 8:
					case 20:
						return 32;
					case 6:
					case 21:
						return 64;
					case 7:
					case 22:
						return 128;
					default:
						switch (rawCode) {
							case KEY_POUND:
							case 106:
								return 16384;
							case KEY_STAR:
							case 117:
								return 4096;
							case KEY_NUM0:
							case 109:
								return 8192;
							case KEY_NUM1:
							case 114:
								return 256;
							case KEY_NUM2:
							case 116:
								return 2;
							case KEY_NUM3:
							case 121:
								return 512;
							case KEY_NUM4:
							case 102:
								return 8;
							case KEY_NUM5:
							case 103:
								return 32;
							case KEY_NUM6:
							case 104:
								return 16;
							case KEY_NUM7:
							case 118:
								return 1024;
							case KEY_NUM8:
							case 98:
								return 4;
							case KEY_NUM9:
							case 110:
								return 2048;
							default:
								return 32768;
						}
				}
		}
	}

	public final void keyPressed(int keyCode) {
		// Several key codes share a bit. Releasing any one of them clears that bit even if another
		// key on the same bit is still held.
		keyState |= this.keyToFlag(keyCode);
	}
	
    public final void keyReleased(int keyCode) {
		keyState &= ~this.keyToFlag(keyCode);
    }
    
	public final void showTextBox(TextBox textbox) {
		// Showing the text box hides this canvas. Clearing allowPause first makes the hideNotify
		// that follows leave pausedGame false.
		allowPause = false;
		display.setCurrent(textbox);

		repaint();
		serviceRepaints();
	}
	public final void showNotify() {
		// After a pause, music restarts only when run sees the resume key, not when the canvas is
		// shown again.
		if (!pausedGame) {
			Sprite.resumeMusic();
		}

		shown = true;
	}
	
	public final void hideNotify() {
		// Clearing keyState stops keys from staying held while the canvas is hidden, since their
		// release events may never arrive.
		keyState = 0;
		Sprite.stopMusic();

		if (gameScreen != null) {
			gameScreen.onPause();
		}

		shown = false;
		// Whether hiding pauses the game depends on allowPause at this moment. Only showTextBox
		// clears it, and it stays false afterwards.
		pausedGame = allowPause;
	}
	
	public static void repaintNow() {
		instance.repaint();
		instance.serviceRepaints();
	}

	public final void sizeChanged(int w, int h) {
		if (!sizeKnown) {
			sizeKnown = true;
		}
	}

	public final void run() {
    	// If a stop was requested before the thread ran, the app shuts down at once without
    	// entering the loop.
    	if (!Main.running) {
    		Sprite.stopMusic();
			Main.instance.notifyDestroyed();
			return;
    	}
    	while (Main.running) {
	        try {
    	    	long start = System.currentTimeMillis();
				long now = System.currentTimeMillis();
				if (now - lastBlinkTime > 200L) {
					lastBlinkTime = now;
					blinkOn = !blinkOn;
				}

				if (pausedGame) {
					if (shown) {
						// The game resumes only when keyState is exactly 128 (codes 7 or 22 held
						// alone). Any other held bit blocks resuming.
						if (keyState == 128) {
							keyState = 0;
							pausedGame = false;
							Sprite.resumeMusic();
						}
						repaintNow();
					}
				} else if (inputOpen) {
					textInput.update();
				} else {
					if (loading) {
						// Clearing the loader reference lets the collections below reclaim
						// whatever only it held, before the language table and the first screen
						// are allocated.
						resources = null;
						System.gc();
						Runtime.getRuntime().gc();
						try { Thread.sleep(400L); } catch (Exception ex) {}
						System.gc();
						Runtime.getRuntime().gc();
						try { TextUtil.load("/lang.dat"); } catch (Exception ex) { ex.printStackTrace(); }

						// loading becomes false only after the screen is built. If the constructor
						// throws, this whole block runs again on the next pass.
						gameScreen = new MenuScreen((byte) -2, (byte) 0);
						loading = false;
					}

					// Screen logic advances only while the canvas is shown. Repainting still
					// happens below.
					if (gameScreen != null && shown) {
						gameScreen.update();
					}
				}
				
				repaintNow();
				nextFrameTime += 40L;
				long elapsed = System.currentTimeMillis() - start;
				// The sleep fills the rest of a 40 ms frame. For example, 15 ms of work gives a 25
				// ms sleep. Work of 40 ms or more skips the sleep.
				if (elapsed < 40L) {
					try {
						Thread.sleep(40L - elapsed);
					} catch (Exception e) {}
				}
    		} catch (Exception e) {
				// Exceptions are printed and the loop continues, so one bad frame does not end the
				// thread.
				e.printStackTrace();
			}
    	}
		Sprite.stopMusic();
		Main.instance.notifyDestroyed();
    }
}
