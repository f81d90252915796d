/*
 * MenuScreen runs the screens around play: loading, a logo splash, the page-based menu, the
 * scrolling intro and ending text, and the exit prompt. It also keeps settings, best scores and
 * player slots in the four-record store "all". It reads the resource pack and the lookup tables
 * into GameData and GameplayScreen. update advances one frame and paint draws it; both branch on
 * screenState, and run does the slow loading on a worker thread before replacing
 * gameCanvas.gameScreen. Inside the menu, setAction builds the rows of one page and handleSelect
 * reads GameCanvas.keyState every tick to move the cursor and switch pages. Casts of this to
 * GameplayScreen show that the in-game pause menu runs the same code.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class MenuScreen implements Runnable{


	 /**
	  * Index of the root menu entry. The entry is drawn as the image /menu_<index>.png, and left
	  * or right cycle it through 0 to menuCount-1, passing over 4.
	  */
	 private int menuIndex;

	 private int menuCount;

	 public static Image backgroundImage;

	 private Image softkeyImage;

	 private Image menuImage;

	public int screenWidth;

	public int screenHeight;

	/**
	 * Selects the branch in update, paint and run: -3 scrolling intro or ending text, -2 and -1
	 * first loading (-1 also shows the logo), 0 plain loading, 1 loading a level, 2 the menu, 3
	 * the exit prompt.
	 */
	public byte screenState = -1;

	public boolean pendingFlag;

	private static boolean pendingReturn;

	private static boolean snapCursor;

	private Sprite[] menuSprites;

	private Sprite[] arrowSprites;

	private Sprite[] iconSprites;

	public Sprite softkeyIcon;

	private boolean menuReady;

	/**
	 * Particle coordinates stored as x,y pairs: particle i uses indices i<<1 and (i<<1)+1.
	 * allocSprites sizes this together with the three per-particle byte arrays.
	 */
	private short[] spritePos;

	/**
	 * Particle age, set to 127 on spawn and lowered by spriteSpeed each tick. Zero means the
	 * particle respawns on the next emitSprites call, and paintSprites maps the value to a colour
	 * frame.
	 */
	private byte[] spriteLife;

	private byte[] spriteSpeed;

	private byte[] spriteDrift;

	public int textOffsetY;

	private int menuOffsetY;

	private static int bgOffsetX;

	public static int scrollOffset;

	private boolean startBackground;

	private boolean loadingDone;

	/**
	 * Ten best scores each for normal and hard play, kept in descending order by recordScore.
	 * Record 2 stores the hard table and record 3 the normal one.
	 */
	private static long[] bestScoresNormal = new long[10];

	private static long[] bestScoresHard = new long[10];

	/**
	 * The stored settings byte is split into its low two bits and the remaining bits;
	 * encodeSettings ORs them back together.
	 */
	private static byte saveFlagsLow = 2;

	public static byte saveFlagsHigh = 8;

	public boolean inGameMode;

	private static boolean saveOk;

	private static boolean exitOnBack;

	private static boolean fullVersion = false;

	public static byte timeLimitOption = 2;

	public static byte goalOption = 2;

	public static byte modeIndex;

	/**
	 * Four player slots stored as pairs: the even index holds the state (0, 1, or -1 for off) and
	 * the odd index a character number. slotRecords keeps one such copy per mode (three modes). It
	 * is copied in when a mode is chosen and copied back when the slot page is left.
	 */
	public static byte[] levelSlots = new byte[8];

	private static byte[][] slotRecords = new byte[3][8];

	private boolean paged;

	private int pageIndex;

	private int pageCount;

	private String pageTitle;

	private byte pendingState = 0;

	private int fadeAlpha;

	private int fadeIn;

	private long typeTimer;

	private String introText;

	private String typedText = "";

	private char typingChar = ' ';

	private int textX;

	private byte[] introMarks;

	private String[] introLines;

	private int introIndex;

	private boolean introRunning;

	private long elapsedTime;

	private String[] scrollLines;

	private int scrollLineHeight;

	private int scrollY;

	private int scrollEndY;

	private long scrollTimer;

	private boolean scrollDone = true;

	private int bounceOffset;

	private byte bounceDir = 1;

	private boolean bounceActive = true;

	private long bounceTimer;

	private Sprite currentSprite;

	private static Image menuBackground;

	public static boolean cheatA = false;

	public static boolean cheatB = false;

	public static boolean cheatC = false;

	private int frameCounter = 5;

	private int frameFactor = 1;

	public byte itemGap = 20;

	private byte[] rowKinds;

	private String[] rowTexts;

	private String[][] layoutRows;

	private Sprite[] rowSprites;

	public Sprite[] softSprites;

	private int[] rowAlpha;

	private byte lastAction = -1;

	private byte rowCount;

	private int visibleRows;

	private int lastRowIndex;

	private int selectableRows;

	private int cursorRow;

	private int scrollRow;

	private int scrollPixel;

	private int cursorPixel;

	private int scrollBarWidth = 50;

	private int scrollBarTarget;

	private boolean hasTitleRow;

	private int linesPerPage;

	private int textWidth;

	private int contentBottom;

	private boolean hardMode;

	private int scrollX;

	private boolean hasSelection;

	private int exitChoice;

	private String exitPrompt = "是否退出？";

	private String gameUrl = "http://portal.example/go";

	private Image exitImage;

	public static boolean blinkFlag;

	public static long blinkTimer;

	private static boolean splashShown = true;

	/**
	 * Key-state values matched on the sound page; the index of the matching entry is the digit
	 * appended to cheatBuffer. Only a key state exactly equal to one entry counts, so combined
	 * bits match nothing.
	 */
	private static final int[] digitKeyBits = {
			8192, 4096, 2, 512, 8, 32, 16, 1024, 4, 2048
	};

	/**
	 * Digit strings compared with the typed buffer on page 20; the index of the matching code
	 * decides which flag or unlock is set.
	 */
	private static final String[] cheatCodes = {
			"7266739", "847466", "43276924", "24267"
	};

	private static StringBuffer cheatBuffer = new StringBuffer();

	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

	public static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	private static Font fontBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Colour frame of sprite set 57 for each age band; paintSprites indexes it from the end, so
	 * new and dying particles use the same frame.
	 */
	private static byte[] fadeTable = {2, 2, 1, 0, 1, 2};

	public static byte rowHeight = 18;

	public static byte textLineStep = 15;

	private static byte[] characterIcons = {1, 0, 2};

	private static int[] characterNameIds = {144, 145, 146};

	private static int[] characterDescIds = {101, 102, 103};

	private static byte menuStyle = -1;

	private static String[] emptyTextLines = {""};

	/**
	 * Text ids of the goal option, per mode and indexed by goalOption 0 to 3. timeLimitTextIds
	 * below works the same way for timeLimitOption.
	 */
	private static byte[][] goalTextIds = {
			{96, 77, 78, 79}, {
			96, 85, 86, 87
	}, {
			96, 89, 90, 91
	}
	};

	private static byte[] timeLimitTextIds = {96, 81, 82, 83};

	private static byte[] goalHeaderIds = {76, 84, 88};

	private static byte[] modeNameIds = {66, 67, 68};

	private static byte[] modeDescIds = {69, 70, 71};

	public static int lineHeight = fontSmall.getHeight() + 2;

	private byte modeSelector;

	private static Sprite intermediateSprite;

	private static Sprite endingSprite;

	public static boolean selectPending = false;

	public static byte launchMode;

	private static boolean firstRun = true;

	private static String playerName = "\u514b\u83b1\u5c14";

	public static byte currentLevel;

	private static byte stageIndex;

	private static byte unlockedLevels = 1;

	private static byte playerLevel;

	private static String nameLocal;

	private static String nameRemote;

	private static boolean compactRecord;

	private static byte specialStage;

	public static int playerIcon;

	private static boolean usePlayerName = true;
	private static boolean firstInit = true;
	private static Sprite logoSprite;
	public static Sprite logoSprite2;
	private static long splashStart;
	public static GameCanvas gameCanvas;
	private static byte optionIndexA;
	private static byte optionIndexB;
	private static byte optionIndexC;
	private static byte optionIndexD;
	private static byte optionIndexE;
	private static byte optionIndexF;
	private static byte optionIndexG;
	private static byte optionIndexH;
	private static boolean canContinue;
	private static boolean canDelete;
	/**
	 * Saved cursor per page: byte action<<1 holds cursorRow and the next byte scrollRow, with
	 * scrollPixel in savedScrollPos[action]. The 64 and 32 entries cover page numbers 0 to 31.
	 */
	private static byte[] savedCursorXY = new byte[64];
	private static int[] savedScrollPos = new int[32];
	private static byte shownMode;
	private static int selectableCount;
	private static TextBox nameTextBox;
	private static Command okCommand;
	private static Command cancelCommand;
	private static int selectedIndex;
	private static long blinkTimerA;
	private static long blinkTimerB;
	private static boolean blinkStateA;
	private static boolean blinkStateB;
	private static String[] lutNames;
	public static int loadProgress = 1;
	public static int loadTotal = 1;
	/**
	 * Name lists filled by loadLevels from level file headers. A and C take the first name and B
	 * and D the second, for levels 0 to unlockedLevels-1 and for stages 12 to 15. Reading starts
	 * at the node after the head.
	 */
	private static TextUtil levelListA;
	private static TextUtil levelListB;
	private static TextUtil levelListC;
	private static TextUtil levelListD;
	private static boolean levelsPending = true;
	private static boolean stagesPending = true;
	private static String[] exitMessageLines;
	private static int wrapLineCount;
	/**
	 * Index of the resource pack, read once by run. Offsets are absolute positions in the pack,
	 * and resourcePos is how far the open stream has been read.
	 */
	private static DataInputStream resourceStream = null;
	private static String[] resourceNames;
	private static int[] resourceOffsets;
	private static int[] resourceSizes;
	private static int resourcePos;
	private static boolean resourceOpened;

	/**
	 * The hide hook GameCanvas calls when the host hides the canvas; a level overrides it.
	 */
	public void onPause() {
	}

	/**
	 * Sets the particle frame step of this screen's timing.
	 */
	public final void setDelay(int delay) {
		frameCounter = delay;
	}

	/**
	 * pendingFlag makes state -3 paint only a blank blinking screen. It is copied into each screen
	 * that replaces this one while loading.
	 */
	public void markPending() {
		pendingFlag = true;
	}

	/**
	 * Restores the settings, both score tables, the slot records and the two match options from
	 * the store. Any failure, such as a missing store, a record count other than four or a short
	 * record, closes and deletes the store, rebuilds default slots and writes a fresh store
	 * through saveRecords.
	 */
	public static final void loadSaveData() {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore("all", false)) == null) {
				throw new Exception();
			}
			// The layout is exactly four records: 1 settings, 2 and 3 score tables, 4 slot pairs
			// plus the two match options. encodeSettings, encodeScores and encodeSlots must write
			// the same fields in the same order.
			if (store.getNumRecords() != 4) {
				throw new Exception();
			}
			byte[] record = store.getRecord(1);
			ByteArrayInputStream stream = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(stream);
			byte flags = dis.readByte();
			// Reads the settings fields in the same order encodeSettings writes them: flags,
			// unlocked levels, stage, an optional name after a marker byte, and the icon.
			saveFlagsLow = (byte) (flags & 3);
			saveFlagsHigh = (byte) (flags & ~3);
			unlockedLevels = dis.readByte();
			stageIndex = dis.readByte();
			// The name follows only when the marker byte is 1; with marker 0 the next byte is
			// already the icon.
			if (dis.readByte() == 1) {
				usePlayerName = true;
				playerName = dis.readUTF();
			}
			usePlayerName = true;
			playerIcon = dis.readByte();
			// The useNormal flag of readScores picks the normal table when true, so record 2 fills
			// the hard scores and record 3 the normal ones.
			readScores(store.getRecord(2), false);
			readScores(store.getRecord(3), true);
			byte[] record2 = store.getRecord(4);
			ByteArrayInputStream stream2 = new ByteArrayInputStream(record2);
			DataInputStream dis2 = new DataInputStream(stream2);
			dis2.read(slotRecords[0]);
			dis2.read(slotRecords[1]);
			dis2.read(slotRecords[2]);
			timeLimitOption = dis2.readByte();
			goalOption = dis2.readByte();
			store.closeRecordStore();
		}
		catch (Exception ex) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			}
			catch (Exception ex2) {
			}
			saveOk = false;
			try {
				RecordStore.deleteRecordStore("all");
			}
			catch (Exception ex3) {
			}
			// Default slots: slot 0 state 0 with value 1, and slots 1 to 3 state 1 with values 2,
			// 3 and 4. All three mode records start as copies of these.
			levelSlots[0] = 0;
			levelSlots[2] = 1;
			levelSlots[4] = 1;
			levelSlots[6] = 1;
			levelSlots[1] = 1;
			levelSlots[3] = 2;
			levelSlots[5] = 3;
			levelSlots[7] = 4;
			System.arraycopy(levelSlots, 0, slotRecords[0], 0, levelSlots.length);
			System.arraycopy(levelSlots, 0, slotRecords[1], 0, levelSlots.length);
			System.arraycopy(levelSlots, 0, slotRecords[2], 0, levelSlots.length);
			saveRecords();
		}
	}

	/**
	 * Serialises record 1; loadSaveData must read these fields in this same order.
	 */
	private static byte[] encodeSettings() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(stream);
		dos.writeByte(saveFlagsLow | saveFlagsHigh);
		dos.writeByte(unlockedLevels);
		dos.writeByte(stageIndex);
		if (usePlayerName) {
			dos.writeByte(1);
			dos.writeUTF(playerName);
		}
		else {
			dos.writeByte(0);
		}
		dos.writeByte(playerIcon);
		return stream.toByteArray();
	}

	/**
	 * Inserts the finished game's score into the matching top-ten table and clears GameData.score.
	 * Each lower entry shifts down one place and the tenth is dropped. With [500, 300, 100, 0,
	 * ...] and score 250, the first entry smaller than 250 is at index 2, giving [500, 300, 250,
	 * 100, ...]. The comparison is strict, so an equal score lands after the existing one.
	 */
	public static void recordScore(boolean isNormal) {
		long score = GameData.score;
		GameData.score = 0L;
		int inserted = 0;
		long[] scores = isNormal ? bestScoresNormal : bestScoresHard;
		for (int i = 0; i < 10 && inserted == 0; ++i) {
			if (scores[i] < score) {
				inserted = 1;
				for (int j = 9; j > i; --j) {
					scores[j] = scores[j - 1];
				}
				scores[i] = score;
			}
		}
		// Saves when a score entered the table, and always after a normal game.
		if (inserted != 0 || isNormal) {
			saveRecords();
			exitOnBack = isNormal;
		}
		// Opens the score-table page on the current screen, showing the table that matches the
		// mode just played.
		gameCanvas.gameScreen.hardMode = !isNormal;
		gameCanvas.gameScreen.setAction((byte) 18, false);
		exitOnBack = true;
		setFlags(true, false);
	}

	/**
	 * Reads ten longs (80 bytes) into the table chosen by useNormal.
	 */
	private static void readScores(byte[] record, boolean useNormal) throws IOException {
		long[] scores = useNormal ? bestScoresNormal : bestScoresHard;
		ByteArrayInputStream stream = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(stream);
		for (int i = 0; i < 10; ++i) {
			scores[i] = dis.readLong();
		}
	}

	private static byte[] encodeScores(boolean useNormal) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(stream);
		long[] scores = useNormal ? bestScoresNormal : bestScoresHard;
		for (int i = 0; i < 10; ++i) {
			dos.writeLong(scores[i]);
		}
		return stream.toByteArray();
	}

	private static byte[] encodeSlots() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(stream);
		dos.write(slotRecords[0]);
		dos.write(slotRecords[1]);
		dos.write(slotRecords[2]);
		dos.writeByte(timeLimitOption);
		dos.writeByte(goalOption);
		return stream.toByteArray();
	}

	/**
	 * Writes all four records, creating the store if needed. When the store does not hold exactly
	 * four records, the four are appended, which gives ids 1 to 4 on a freshly created store.
	 * Otherwise each record is replaced by id. Errors are caught and the store is closed.
	 */
	public static void saveRecords() {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore("all", true)).getNumRecords() != 4) {
				byte[] data = encodeSettings();
				store.addRecord(data, 0, data.length);
				byte[] data2 = encodeScores(false);
				store.addRecord(data2, 0, data2.length);
				byte[] data3 = encodeScores(true);
				store.addRecord(data3, 0, data3.length);
				byte[] data4 = encodeSlots();
				store.addRecord(data4, 0, data4.length);
			}
			else {
				byte[] data = encodeSettings();
				store.setRecord(1, data, 0, data.length);
				byte[] data2 = encodeScores(false);
				store.setRecord(2, data2, 0, data2.length);
				byte[] data3 = encodeScores(true);
				store.setRecord(3, data3, 0, data3.length);
				byte[] data4 = encodeSlots();
				store.setRecord(4, data4, 0, data4.length);
			}
			store.closeRecordStore();
		}
		catch (Exception ex) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			}
			catch (Exception ex2) {
			}
		}
	}

	/**
	 * Maps a slot's state to a text id: 0 gives 94, 1 gives 95 and -1 gives 96. Slot 2, for
	 * instance, reads levelSlots[4].
	 */
	private static byte slotState(int slot) {
		byte state = levelSlots[slot << 1];
		switch (state) {
		case 0: {
			return 94;
		}
		case 1: {
			return 95;
		}
		case -1: {
			return 96;
		}
		default: {
			return -1;
		}
		}
	}

	/**
	 * Builds the label of a slot from levelSlots[slot<<1] and [(slot<<1)+1]. A slot that is on
	 * shows character name 144+value; with showParens it also gets text 54 in brackets. A slot
	 * that is off shows text 97, bracketed when showParens is set.
	 */
	private static String slotLabel(int slot, boolean showParens) {
		byte state = levelSlots[slot << 1];
		byte diff = levelSlots[(slot << 1) + 1];
		if (showParens) {
			if (state == -1) {
				return new StringBuffer().append("(").append(TextUtil.get(97)).append(")").toString();
			}
			return new StringBuffer().append(TextUtil.get(diff + 144)).append("(").append(TextUtil.get(54)).append(")").toString();
		}
		if (state == -1) {
			return TextUtil.get(97);
		}
		return TextUtil.get(diff + 144);
	}

	/**
	 * Sprite set of a slot's character (37+value), or -1 when the slot is off. slotText below
	 * picks description text 162+value in the same way.
	 */
	private static byte slotIcon(int slot) {
		byte state = levelSlots[slot << 1];
		byte diff = levelSlots[(slot << 1) + 1];
		if (state == -1) {
			return -1;
		}
		return (byte) (diff + 37);
	}

	private static String slotText(int slot) {
		byte state = levelSlots[slot << 1];
		byte diff = levelSlots[(slot << 1) + 1];
		if (state == -1) {
			return "";
		}
		return TextUtil.get(diff + 162);
	}

	/**
	 * Sets up one of the screen states. States -1 and -2 start the worker thread with
	 * startBackground set, so run ends with loadingDone instead of jumping to the menu. State 1
	 * collects garbage twice around a 500 ms pause before starting the level-loading thread. State
	 * 2 builds the menu.
	 */
	public MenuScreen(byte initialState, byte param) {
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		if (fullVersion) {
			unlockedLevels = 12;
		}
		screenState = initialState;
		switch (initialState) {
		case -1:
		case -2: {
			startBackground = true;
			new Thread(this).start();
			return;
		}
		case 0: {
			return;
		}
		case 1: {
			Runtime.getRuntime().gc();
			System.gc();
			try {
				Thread.sleep(500L);
			}
			catch (Exception ex) {
			}
			Runtime.getRuntime().gc();
			System.gc();
			new Thread(this).start();
			return;
		}
		// Menu setup: loads the level-name list and the menu background, takes the menu, arrow,
		// character and scroll-marker sprites from their sets, makes three particles and starts
		// track 0.
		case 2: {
			Sprite.stateIndex = 0;
			loadLevels(true);
			try {
				menuBackground = Image.createImage("/menu.png");
			}
			catch (Exception ex3) {
				ex3.printStackTrace();
			}
			// Centres the text vertically in a row; subtraction binds before the shift, so
			// rowHeight 18 and a 14 px font give 2.
			textOffsetY = rowHeight - fontSmall.getHeight() >> 1;
			menuSprites = Sprite.sprites[71];
			// Negative cap width: scrollBarTarget adds it to a row's text width, so 60 px of text
			// with a 10 px cap gives a 50 px bar between the caps.
			bgOffsetX = -menuSprites[0].width;
			arrowSprites = Sprite.sprites[72];
			(iconSprites = new Sprite[3])[0] = Sprite.sprites[38][0];
			iconSprites[1] = Sprite.sprites[37][0];
			iconSprites[2] = Sprite.sprites[39][0];
			softSprites = Sprite.sprites[59];
			menuOffsetY = rowHeight - menuSprites[0].height >> 1;
			allocSprites(3);
			Sprite.playTrack(0);
			break;
		}
		}
	}

	public final void allocSprites(int count) {
		spritePos = new short[count << 1];
		spriteLife = new byte[count];
		spriteSpeed = new byte[count];
		spriteDrift = new byte[count];
	}

	/**
	 * One frame of logic. The exit prompt reads its keys first. Menu and intro states then return,
	 * and only the loading states reach the loading-done handling at the end.
	 */
	public void update() {
		long currentTime = System.currentTimeMillis();
		tickBlink();
		// Exit prompt: on the first page one key opens the second page and the other returns to
		// the menu. On the second page one key requests gameUrl and ends the MIDlet, and the other
		// ends it directly. The key state is cleared so no key repeats.
		if (screenState == 3) {
			if (exitChoice == 0) {
				if ((GameCanvas.keyState & 0x40) != 0x0) {
					exitChoice = 1;
				}
				if ((GameCanvas.keyState & 0x80) != 0x0) {
					screenState = 2;
					exitImage = null;
					setAction((byte) 0, true);
				}
			}
			else {
				if ((GameCanvas.keyState & 0x40) != 0x0) {
					try {
						Main.requestStop();
						Main.instance.platformRequest(gameUrl);
						Main.instance.notifyDestroyed();
					}
					catch (ConnectionNotFoundException ex3) {
						ex3.printStackTrace();
					}
				}
				if ((GameCanvas.keyState & 0x80) != 0x0) {
					Main.instance.notifyDestroyed();
				}
			}
			GameCanvas.keyState = 0;
		}
		if (screenState == 1) {
			return;
		}
		if (screenState != -1 && screenState != -2) {
			if (screenState == 2) {
				handleSelect();
				emitSprites(false);
				menuReady = true;
			}
			// Intro and ending crawl. The clock advances a fixed 40 ms per call, so the 50 ms
			// bounce step and the 70 ms scroll step each fire every second call, and a new letter
			// appears every fourth call.
			if (screenState == -3) {
				boolean startGame = false;
				pendingFlag = false;
				elapsedTime += 40L;
				// The sprite window first opens until bounceOffset reaches half the sprite height
				// and then waits. When the scroll ends, bounceActive is set again with bounceDir
				// -1, so the window closes. Closing to zero triggers the next step chosen by
				// pendingState.
				if (bounceActive && elapsedTime - bounceTimer > 50L) {
					bounceTimer = elapsedTime;
					bounceOffset += bounceDir;
					if (bounceOffset <= 0) {
						bounceActive = false;
						bounceOffset = -1;
						// State 1 (intermediate screen) continues to the loading screen. State 2
						// (ending) starts typing the lines of text 224, and state 4 starts the
						// game.
						if (pendingState == 1) {
							gameCanvas.gameScreen = new MenuScreen((byte) -1, (byte) 0);
						}
						else if (pendingState == 2) {
							pendingState = 3;
							introLines = TextUtil.wrap(TextUtil.get(224), screenWidth - 20, fontSmall);
							setIntroText(introLines[0]);
							introRunning = true;
							// A line starting with '$' and two digits carries a 1-based icon
							// number that is cut off the text. For example "$02abc" stores mark 1
							// and text "abc"; lines of three characters or fewer are never
							// checked.
							int count = introLines.length;
							introMarks = new byte[count];
							for (int i = 0; i < count; ++i) {
								introMarks[i] = -1;
								if (introLines[i].length() > 3) {
									String sub = introLines[i].substring(1, 3);
									if (introLines[i].charAt(0) == '$') {
										introMarks[i] = (byte) (Integer.parseInt(sub) - 1);
										introLines[i] = introLines[i].substring(3);
									}
								}
							}
						}
						else if (pendingState == 4) {
							startGame = true;
						}
					}
					else if (bounceOffset >= currentSprite.height >> 1) {
						bounceOffset = currentSprite.height >> 1;
						bounceActive = false;
						bounceDir = -1;
					}
				}
				// Moves the text up one pixel per step. When it passes scrollEndY, scrolling stops
				// and the closing bounce begins.
				if (elapsedTime - scrollTimer > 70L && !scrollDone) {
					scrollTimer = elapsedTime;
					--scrollY;
					if (scrollY <= scrollEndY) {
						scrollDone = true;
						bounceActive = true;
					}
				}
				// Types introText one character at a time, then holds the finished line for 2000
				// ms while it fades before moving to the next line.
				if (introRunning) {
					int total = introText.length();
					int current = typedText.length();
					long since = elapsedTime - typeTimer;
					if (total != current) {
						if (since > 130L) {
							typeTimer = elapsedTime;
							typedText = new StringBuffer().append(typedText).append(introText.charAt(current)).toString();
						}
						// a random letter flickers where the next character appears
						typingChar = ((introText.charAt(current) == ' ') ? ' ' : ((char) (97 + GameData.randomBelow(25))));
						// The flickering letter fades in over the 130 ms before it is typed: 65 ms
						// after the last letter gives 65*256/130 = 128.
						fadeIn = ((int) since << 8) / 130;
						if (fadeIn < 0) {
							fadeIn = 0;
						}
						if (fadeIn > 255) {
							fadeIn = 255;
						}
						fadeAlpha = 255;
					}
					else {
						typingChar = ' ';
						// After the last line the closing message 225 scrolls with no sprite.
						// bounceDir is already -1, so the first bounce step after the scroll makes
						// bounceOffset negative and starts the game without reading the sprite's
						// height.
						if (since > 2000L) {
							fadeAlpha = 0;
							++introIndex;
							if (introIndex == introLines.length) {
								introRunning = false;
								currentSprite = null;
								setTimedMessage(225);
								pendingState = 4;
							}
							else {
								setIntroText(introLines[introIndex]);
							}
						}
						else {
							// Fades the finished line over 2000 ms: 1000 ms after the last letter
							// gives 255-128 = 127.
							fadeAlpha = 255 - ((int) since << 8) / 2000;
							if (fadeAlpha < 0) {
								fadeAlpha = 0;
							}
							if (fadeAlpha > 255) {
								fadeAlpha = 255;
							}
						}
					}
				}
				// The skip key or a finished sequence leaves the crawl. The new menu screen is
				// assigned before recordScore runs, so the score-table page it opens belongs to
				// that new screen.
				if ((GameCanvas.keyState & 0x2000) != 0x0 || startGame) {
					GameCanvas.keyState = 0;
					switch (pendingState) {
					case 1: {
						intermediateSprite = null;
						gameCanvas.gameScreen = new MenuScreen((byte) -1, (byte) 0);
						return;
					}
					case 2:
					case 3:
					case 4: {
						endingSprite = null;
						gameCanvas.gameScreen = new MenuScreen((byte) 2, (byte) 0);
						recordScore(GameplayScreen.gameMode == 1);
						break;
					}
					}
				}
			}
			return;
		}
		// Runs once the loading thread has finished. When splashShown is false, the logo stays for
		// 2000 ms from the first such frame. After that the logo is released, state 1 is painted
		// at once so the loading text shows, and then the menu screen is built.
		if (loadingDone) {
			if (!firstRun) {
				firstRun = true;
				MenuScreen returned = new MenuScreen((byte) 1);
				returned.pendingFlag = pendingFlag;
				gameCanvas.gameScreen = returned;
				return;
			}
			if (!splashShown) {
				if (splashStart == 0L) {
					splashStart = currentTime;
				}
				if (currentTime - splashStart > 2000L) {
					splashShown = true;
				}
			}
			else {
				logoSprite = null;
				Sprite.sprites[77] = null;
				GameCanvas.keyState = 0;
				gameCanvas.gameScreen.screenState = 1;
				GameCanvas.repaintNow();
				gameCanvas.gameScreen = new MenuScreen((byte) 2, (byte) 0);
			}
		}
	}

	/**
	 * Ages every particle one tick and respawns the dead ones at a random point with a random
	 * speed. Drift is only given when reset is true; update passes false, so menu particles do not
	 * move sideways.
	 */
	public final void emitSprites(boolean reset) {
		for (int i = 0; i < spriteLife.length; ++i) {
			if (spriteLife[i] == 0) {
				// Keeps randomBelow from receiving zero; frameFactor 0 then makes the drift zero.
				if (frameCounter == 0) {
					frameCounter = 1;
					frameFactor = 0;
				}
				spriteLife[i] = 127;
				spritePos[i << 1] = (short) GameData.randomBelow(screenWidth);
				spritePos[(i << 1) + 1] = (short) GameData.randomBelow(screenHeight);
				spriteSpeed[i] = (byte) (GameData.randomBelow(5) + 5);
				spriteDrift[i] = (reset ? ((byte) (frameFactor * (GameData.randomBelow(frameCounter) + frameCounter))) : 0);
			}
			else {
				// Age drops by the speed each tick and is clamped at 0: speed 9 goes 127, 118, ...
				// 1, then to -8, which is clamped to 0.
				spritePos[i << 1] -= spriteDrift[i];
				spriteLife[i] -= spriteSpeed[i];
				if (spriteLife[i] < 0) {
					spriteLife[i] = 0;
				}
			}
		}
	}

	/**
	 * Builds the rows of menu page action and resets the cursor. It first stores the cursor of the
	 * page being left unless restoreCursor is set. It then fills at most 20 rows, counts the
	 * selectable ones, works out how many fit on screen, and finally places the highlight or
	 * restores the saved cursor.
	 */
	public final void setAction(byte action, boolean restoreCursor) {
		textWidth = screenWidth - 40;
		// Number of text lines per page: with height 320, itemGap 20 and rowHeight 18 this is
		// (320-40-44)/15 = 15.
		linesPerPage = (screenHeight - 2 * itemGap - 2 * (rowHeight + 4)) / textLineStep;
		hasTitleRow = false;
		paged = false;
		if (!restoreCursor && lastAction != -1) {
			savedCursorXY[lastAction << 1] = (byte) cursorRow;
			savedCursorXY[(lastAction << 1) + 1] = (byte) scrollRow;
			savedScrollPos[lastAction] = scrollPixel;
		}
		setFlags(false, false);
		rowKinds = new byte[20];
		rowTexts = new String[20];
		rowSprites = new Sprite[20];
		rowAlpha = new int[20];
		layoutRows = new String[20][];
		// rowCount starts at -1 and each add first increments it, so during building it is the
		// index of the last row; the increment after the switch turns it into the row count.
		rowCount = -1;
		selectableCount = 0;
		menuStyle = -1;
		switch (action) {
		case 0: {
			menuStyle = 0;
			// In-game pause page made of text rows. E, F and H are set to -1 so they name no row,
			// which leaves their branches in handleSelect idle.
			if (inGameMode) {
				optionIndexA = addSelectableIdRow(106);
				optionIndexD = addSelectableIdRow(107);
				optionIndexB = addSelectableIdRow(56);
				optionIndexC = addSelectableIdRow(57);
				optionIndexG = addSelectableIdRow(61);
				optionIndexF = -1;
				optionIndexE = -1;
				optionIndexH = -1;
				setFlags(false, true);
				break;
			}
			// Outside play the root page has no rows; paintMenu draws the soft-key image and the
			// image of the current root entry instead.
			if (softkeyImage == null) {
				try {
					softkeyImage = Image.createImage("/k.png");
				}
				catch (Exception ex) {
				}
			}
			try {
				menuImage = Image.createImage(new StringBuffer().append("/menu_").append(menuIndex).append(".png").toString());
			}
			catch (Exception ex2) {
			}
			menuCount = 8;
			setFlags(false, false);
			break;
		}
		case 1: {
			addHeaderIdRow(55);
			optionIndexA = addSelectableIdRow(63);
			optionIndexB = addSelectableIdRow(64);
			setFlags(false, true);
			break;
		}
		// Header at row 0 and a spacer at row 1 put the first level name at row 2; handleSelect
		// subtracts 2 from the row index to get the level.
		case 2: {
			addHeaderIdRow(63);
			TextUtil levelA = levelListA.next;
			addSpacerRow(true);
			while (levelA != null) {
				addSelectableRow((String) levelA.item);
				levelA = levelA.next;
			}
			setFlags(false, true);
			break;
		}
		case 3: {
			addHeaderIdRow(65);
			optionIndexA = addSelectableIdRow(66);
			optionIndexB = addSelectableIdRow(67);
			optionIndexC = addSelectableIdRow(68);
			shownMode = -1;
			addSpacerRow(false);
			optionIndexE = addListRow(null);
			updateModeRow();
			setFlags(false, true);
			break;
		}
		case 4: {
			addHeaderIdRow(modeNameIds[modeIndex]);
			addSpacerRow(true);
			optionIndexA = addSelectableIdRow(72);
			addSpacerRow(true);
			optionIndexB = addSelectableIdRow(73);
			optionIndexC = addSelectableIdRow(74);
			optionIndexD = addSelectableIdRow(75);
			setFlags(false, true);
			break;
		}
		case 5: {
			addHeaderIdRow(73);
			addSpacerRow(true);
			addHeaderIdRow(goalHeaderIds[modeIndex]);
			optionIndexB = addSelectableIdRow(optionTextId(false));
			rowKinds[optionIndexB] = 2;
			addSpacerRow(false);
			addHeaderIdRow(80);
			optionIndexC = addSelectableIdRow(optionTextId(true));
			rowKinds[optionIndexC] = 2;
			setFlags(false, true);
			break;
		}
		case 6: {
			addHeaderRow(TextUtil.get(74));
			addSpacerRow(true);
			optionIndexB = addSelectableRow("");
			rowKinds[optionIndexB] = 2;
			addSpacerRow(true);
			addSpacerRow(false);
			optionIndexC = addListRow(null);
			refreshLevelPreview();
			setFlags(false, true);
			break;
		}
		case 7: {
			addHeaderIdRow(75);
			addSpacerRow(true);
			optionIndexB = addSelectableIdRow(92);
			optionIndexC = addSelectableIdRow(93);
			setFlags(false, true);
			break;
		}
		case 8: {
			addHeaderIdRow(92);
			addSpacerRow(true);
			optionIndexB = addSelectableRow(playerLabel(true));
			optionIndexC = addSelectableRow(slotLabel(1, true));
			setFlags(false, true);
			break;
		}
		case 9: {
			addHeaderIdRow(93);
			addSpacerRow(true);
			optionIndexB = addSelectableRow(slotLabel(2, true));
			optionIndexC = addSelectableRow(slotLabel(3, true));
			setFlags(false, true);
			break;
		}
		// Slot editor for slot modeSelector: state header, a character row with arrows, the
		// character sprite and the wrapped description. updateSlotRows refreshes the last three.
		case 10: {
			addHeaderIdRow(98);
			addSpacerRow(true);
			if (modeSelector == 0) {
				optionIndexB = addHeaderRow(playerLabel(true));
			}
			else {
				optionIndexB = addHeaderIdRow(slotState(modeSelector));
			}
			optionIndexC = addSelectableRow(slotLabel(modeSelector, false));
			rowKinds[optionIndexC] = 2;
			byte icon = slotIcon(modeSelector);
			Sprite[] set = (icon >= 0) ? Sprite.sprites[icon] : null;
			optionIndexD = addSpriteRow((set != null) ? set[0] : null);
			optionIndexE = addListRow((icon >= 0) ? TextUtil.wrap(slotText(modeSelector), textWidth, fontSmall) : emptyTextLines);
			updateSlotRows();
			setFlags(false, true);
			break;
		}
		case 11: {
			Sprite.buildHelpText();
			addTextRow(Sprite.helpText, 56, false);
			break;
		}
		case 12: {
			addTextRow(TextUtil.get(135), 61, false);
			break;
		}
		case 13: {
			addHeaderIdRow(58);
			addHeaderIdRow(99);
			optionIndexA = addSelectableRow(playerName);
			optionIndexB = addSelectableIdRow(100);
			setFlags(false, true);
			break;
		}
		case 14: {
			addHeaderIdRow(100);
			optionIndexA = addSelectableRow("");
			rowKinds[optionIndexA] = 2;
			addSpacerRow(true);
			optionIndexC = addSpriteRow(null);
			optionIndexD = addHeaderRow("");
			refreshCharacter();
			setFlags(false, true);
			break;
		}
		case 15: {
			addHeaderIdRow(108);
			setFlags(true, true);
			break;
		}
		// Results page. In mode 1 it shows the winner text and both sides' scores, with capture
		// counts in mode 1 of modeIndex. Otherwise it shows the hit ratio, play time, bonus and
		// total.
		case 16: {
			if (GameplayScreen.gameMode == 1) {
				addHeaderIdRow(123);
				addListRow(TextUtil.wrap(TextUtil.get((GameplayScreen.leadingSide == 0) ? 114 : 115), screenWidth - 20, fontSmall));
				optionIndexA = addSelectableIdRow(128);
				addSpacerRow(true);
				GameplayScreen gs = (GameplayScreen) this;
				if (modeIndex == 1) {
					addHeaderRow(new StringBuffer().append(TextUtil.get(119)).append(' ').append(gs.scoreLeft).append(' ').append(TextUtil.get(122)).append(" / ").append(gs.capturesLeft).append(' ').append(TextUtil.get(121)).toString());
				}
				else {
					addHeaderRow(new StringBuffer().append(TextUtil.get(119)).append(' ').append(gs.scoreLeft).append(' ').append(TextUtil.get(122)).toString());
				}
				if (modeIndex == 1) {
					addHeaderRow(new StringBuffer().append(TextUtil.get(120)).append(' ').append(gs.scoreRight).append(' ').append(TextUtil.get(122)).append(" / ").append(gs.capturesRight).append(' ').append(TextUtil.get(121)).toString());
				}
				else {
					addHeaderRow(new StringBuffer().append(TextUtil.get(120)).append(' ').append(gs.scoreRight).append(' ').append(TextUtil.get(122)).toString());
				}
				break;
			}
			addHeaderIdRow(113);
			addSpacerRow(false);
			String prefix = new StringBuffer().append(TextUtil.get(109)).append(' ').toString();
			String ratio;
			long totalChecks = GameData.countShots(false);
			if (totalChecks == 0L) {
				ratio = new StringBuffer().append(prefix).append("0.0%").toString();
			}
			else {
				// percentage in 22.10 fixed point, printed with two decimals
				long value = (100L * GameData.countShots(true) << 10) / totalChecks;
				// The ratio is kept with 10 fraction bits. For 3 hits in 8 shots, value =
				// 300*1024/8 = 38400, the whole part is 37, the remainder 512 gives 100*512>>10 =
				// 50, and the result is "37.50%".
				long intPart = value >> 10;
				ratio = new StringBuffer().append(prefix).append(intPart).append(".").toString();
				String fraction = new StringBuffer().append("").append(100L * (value - (intPart << 10)) >> 10).toString();
				// A one-digit fraction gets a leading zero, so 5 prints as ".05".
				if (fraction.length() < 2) {
					ratio = new StringBuffer().append(ratio).append('0').toString();
				}
				ratio = new StringBuffer().append(ratio).append(fraction).append('%').toString();
			}
			addHeaderRow(ratio);
			addHeaderRow(new StringBuffer().append(TextUtil.get(110)).append(' ').append(GameplayScreen.formatTime(GameplayScreen.playClock)).toString());
			addHeaderRow(new StringBuffer().append(TextUtil.get(111)).append(' ').append(GameData.bonus).toString());
			addHeaderRow(new StringBuffer().append(TextUtil.get(112)).append(' ').append(GameData.score + GameData.bonus).toString());
			optionIndexA = addSelectableIdRow(128);
			break;
		}
		case 17: {
			addHeaderIdRow(59);
			optionIndexA = addSelectableIdRow(63);
			optionIndexB = addSelectableIdRow(64);
			setFlags(false, true);
			break;
		}
		// Score-table page. Its only row names the table shown; pendingReturn, set when arriving
		// from page 17, decides whether the back key or the select key leaves it.
		case 18: {
			snapCursor = true;
			exitOnBack = false;
			optionIndexA = addSelectableRow(TextUtil.get(hardMode ? 63 : 64));
			if (pendingReturn) {
				setFlags(false, true);
			}
			else {
				setFlags(true, false);
			}
			pendingReturn = false;
			break;
		}
		case 19: {
			addParagraph(null, null, false);
			break;
		}
		case 20: {
			addHeaderIdRow(57);
			optionIndexA = addSelectableRow("");
			rowKinds[optionIndexA] = 2;
			setFlags(false, true);
			updateToggleLabel();
			break;
		}
		case 21: {
			// Portal confirmation page. paintMenu draws the image and the wrapped lines when it
			// reaches the header row.
			exitMessageLines = wrapText("确定要访问游戏频道并退出游戏？", screenWidth, largeFont, '\n');
			addHeaderRow("确定要访问游戏频道并退出游戏？");
			try {
				exitImage = Image.createImage("/logo/exit.png");
			}
			catch (Exception ex3) {
				System.out.println("你妹啊，退出背景没有");
			}
			setFlags(true, true);
			break;
		}
		}
		cursorRow = 0;
		lastAction = action;
		// Without any selectable row, lastRowIndex stays equal to the row count.
		lastRowIndex = ++rowCount;
		selectableRows = 0;
		// Height left for selectable rows after the margins and all fixed rows: sprite rows take
		// their height plus 8, text rows 15 per line plus 4 (nothing for paged text), and spacers
		// 12.
		int availableHeight = screenHeight - 2 * (itemGap + 6);
		for (int i = 0; i < rowCount; ++i) {
			if (rowKinds[i] == 0) {
				if (rowSprites[i] != null) {
					availableHeight -= rowSprites[i].height + 8;
				}
			}
			else if (rowKinds[i] == 3) {
				if (!paged) {
					if (layoutRows[i] != null) {
						availableHeight -= layoutRows[i].length * textLineStep;
					}
					else {
						availableHeight -= textLineStep;
					}
					availableHeight -= 4;
				}
			}
			else if (rowKinds[i] != 4 && rowKinds[i] != 5) {
				++selectableRows;
				// cursorRow is 0 here, so lastRowIndex becomes the index of the first selectable
				// row.
				if (cursorRow + 1 == selectableRows) {
					lastRowIndex = i;
				}
			}
			else {
				availableHeight -= 12;
			}
		}
		// With 268 px left and 22 px per row, 12 rows fit; handleSelect compares cursorRow with
		// scrollRow+visibleRows.
		visibleRows = availableHeight / (rowHeight + 4);
		scrollRow = cursorRow;
		updateRowAlpha(true);
		scrollPixel = itemGap;
		// Starting height of the highlight above the first selectable row. handleSelect later
		// eases it toward cursorPixel, which paintMenu measures.
		for (int i = 0; i < lastRowIndex; ++i) {
			if (rowKinds[i] == 0) {
				if (rowSprites[i] != null) {
					scrollPixel += rowSprites[i].height + 4;
				}
			}
			else if (rowKinds[i] == 3) {
				scrollPixel += textLineStep + 4;
			}
			else {
				scrollPixel += rowHeight + 4;
			}
		}
		if (restoreCursor) {
			cursorRow = savedCursorXY[action << 1];
			scrollRow = savedCursorXY[(action << 1) + 1];
			scrollPixel = savedScrollPos[action];
		}
		// Every row restarts at brightness 127, so updateRowAlpha fades them to their targets over
		// the next ticks.
		for (int i = 0; i < rowAlpha.length; ++i) {
			rowAlpha[i] = 127;
		}
	}

	/**
	 * canContinue shows the left soft-key icon and lets select leave the score table. canDelete
	 * shows the right icon and enables the back key in handleSelect.
	 */
	private static void setFlags(boolean flag1, boolean flag2) {
		canContinue = flag1;
		canDelete = flag2;
	}

	private void addTextRow(String text, int textId, boolean skipParagraph) {
		addParagraph(text, TextUtil.get(textId), false);
	}

	/**
	 * Sets up a paged text page: the wrapped lines form one list row, and paintMenu shows
	 * linesPerPage of them starting at pageIndex.
	 */
	private void addParagraph(String text, String title, boolean skip) {
		paged = true;
		String[] lines = TextUtil.wrap(text, textWidth, fontSmall);
		// Pages are rounded up: 32 lines at 15 per page is 2 full pages plus 2 lines, so 3 pages.
		int pages = lines.length / linesPerPage;
		if (pages * linesPerPage < lines.length) {
			++pages;
		}
		// With more than one page the title becomes a selectable row with arrows, so left and
		// right flip pages; with one page it is a plain header.
		if (pages > 1) {
			optionIndexA = addSelectableRow("");
			rowKinds[optionIndexA] = 2;
		}
		else {
			optionIndexA = addHeaderRow("");
		}
		setFlags(skip, !skip);
		addSpacerRow(false);
		pageIndex = 0;
		pageCount = lines.length / linesPerPage;
		if (pageCount * linesPerPage < lines.length) {
			++pageCount;
		}
		// The list row is added directly, with layoutRows, rather than through addListRow.
		++rowCount;
		rowKinds[rowCount] = 3;
		layoutRows[rowCount] = lines;
		pageTitle = title;
		optionIndexC = rowCount;
		updatePageLabel();
	}

	/**
	 * Label of the music toggle: text 105 while music plays, 104 while muted.
	 */
	private void updateToggleLabel() {
		if (!Sprite.musicMuted) {
			rowTexts[optionIndexA] = TextUtil.get(105);
		}
		else {
			rowTexts[optionIndexA] = TextUtil.get(104);
		}
		// The in-game menu draws no arrow sprites, so the arrows are written into the text.
		if (inGameMode) {
			rowTexts[optionIndexA] = new StringBuffer().append("<<  ").append(rowTexts[optionIndexA]).append("  >>").toString();
		}
	}

	/**
	 * Refreshes the slot editor rows after the slot changes; the four optionIndex rows must come
	 * from page 10.
	 */
	private void updateSlotRows() {
		if (modeSelector == 0) {
			rowTexts[optionIndexB] = playerLabel(true);
		}
		else {
			rowTexts[optionIndexB] = TextUtil.get(slotState(modeSelector));
		}
		rowTexts[optionIndexC] = slotLabel(modeSelector, false);
		byte icon = slotIcon(modeSelector);
		Sprite[] set = (icon >= 0) ? Sprite.sprites[icon] : null;
		rowSprites[optionIndexD] = ((set != null) ? set[0] : null);
		layoutRows[optionIndexE] = ((icon >= 0) ? TextUtil.wrap(slotText(modeSelector), textWidth, fontSmall) : emptyTextLines);
	}

	/**
	 * Text id for the current time-limit option, or the goal option of the current mode.
	 */
	private static byte optionTextId(boolean timeLimit) {
		if (timeLimit) {
			return timeLimitTextIds[timeLimitOption];
		}
		return goalTextIds[modeIndex][goalOption];
	}

	/**
	 * Each add helper returns the new row's index, which handleSelect compares with the cursor
	 * row. Only addSelectableRow raises selectableCount, which turns on the highlight bar.
	 */
	private byte addListRow(String[] lines) {
		++rowCount;
		rowKinds[rowCount] = 3;
		layoutRows[rowCount] = lines;
		return rowCount;
	}

	private byte addHeaderIdRow(int noteId) {
		return addHeaderRow(TextUtil.get(noteId));
	}

	private byte addHeaderRow(String text) {
		++rowCount;
		rowKinds[rowCount] = 3;
		rowTexts[rowCount] = text;
		return rowCount;
	}

	private byte addSelectableIdRow(int titleId) {
		return addSelectableRow(TextUtil.get(titleId));
	}

	/**
	 * Kind 1 is selectable with no arrows; callers change it to 2 when left and right change its
	 * value.
	 */
	private byte addSelectableRow(String text) {
		++rowCount;
		rowKinds[rowCount] = 1;
		rowTexts[rowCount] = text;
		++selectableCount;
		return rowCount;
	}

	private byte addSpacerRow(boolean thin) {
		++rowCount;
		rowKinds[rowCount] = (thin ? (byte) 5 : 4);
		return rowCount;
	}

	private byte addSpriteRow(Sprite sprite) {
		++rowCount;
		rowKinds[rowCount] = 0;
		rowSprites[rowCount] = sprite;
		return rowCount;
	}

	/**
	 * Advances the shared blink states from the wall clock: A flips every 500 ms and blinkFlag
	 * every 200 ms.
	 */
	public static void tickBlink() {
		long now = System.currentTimeMillis();
		// Only on the very first call, B's timer is set 250 ms ahead, so B first updates 750 ms
		// later and then a quarter second after A. Each update sets B to the opposite of A's
		// current state.
		if (blinkTimerA == 0L) {
			blinkTimerB = now + 250L;
		}
		if (now - blinkTimerA > 500L) {
			blinkTimerA = now;
			blinkStateA = !blinkStateA;
		}
		if (now - blinkTimerB > 500L) {
			blinkTimerB = now;
			blinkStateB = !blinkStateA;
		}
		if (now - blinkTimer > 200L) {
			blinkTimer = now;
			blinkFlag = !blinkFlag;
		}
	}

	/**
	 * One tick of menu input: cursor movement, easing of the highlight, finding the selected row,
	 * then select, left/right, back or idle handling for page lastAction. Each handled key clears
	 * GameCanvas.keyState so it acts once.
	 */
	public final void handleSelect() {
		if (lastAction == -1) {
			setAction((byte) 0, false);
		}
		// Scrolls the score-table ground strip 4 px per tick and wraps by one tile width: with
		// width 40 it runs -4 to -40 and then jumps back to 0.
		if (lastAction == 18) {
			scrollX -= 4;
			int w = Sprite.sprites[4][0].width;
			if (scrollX <= -w) {
				scrollX += w;
			}
		}
		int state = GameCanvas.keyState;
		// Code entry on the sound page: each recognised key appends its digit and the buffer is
		// compared with every code.
		if (lastAction == 20 && (state != 0)) {
			int matched = -1;
			for (int i = 0; i < digitKeyBits.length; ++i) {
				if (state == digitKeyBits[i]) {
					matched = i;
				}
			}
			if (matched != -1) {
				// Each recognised key appends the digit of its index in digitKeyBits, so typed
				// sequences compare against the digit strings in cheatCodes.
				cheatBuffer.append((char) (48 + matched));
				GameCanvas.keyState = 0;
				boolean allMatched = false;
				String typed = cheatBuffer.toString();
				// The buffer is kept while its length does not exceed at least one code's length,
				// whatever its digits. It is cleared once it is longer than every code, or by any
				// unrecognised key.
				for (int k = 0; k < cheatCodes.length; ++k) {
					if (typed.length() <= cheatCodes[k].length()) {
						allMatched = true;
						if (typed.equals(cheatCodes[k])) {
							if (k == 0) {
								cheatA = true;
							}
							else if (k == 1) {
								fullVersion = true;
								unlockedLevels = 12;
								levelsPending = true;
								loadLevels(true);
							}
							else if (k == 2) {
								cheatB = true;
							}
							else if (k == 3) {
								cheatC = true;
							}
						}
					}
				}
				if (!allMatched) {
					cheatBuffer = new StringBuffer();
				}
			}
			else {
				cheatBuffer = new StringBuffer();
			}
		}
		// The cursor stops at the last selectable row, and the list scrolls once the cursor passes
		// the last visible row. Page 1 keeps the cursor on its first two rows.
		if ((state & 0x4) != 0x0) {
			if (cursorRow != selectableRows - 1) {
				++cursorRow;
			}
			GameCanvas.keyState = 0;
			if (cursorRow > scrollRow + visibleRows) {
				++scrollRow;
			}
			if (cursorRow > 1 && lastAction == 1) {
				cursorRow = 1;
			}
		}
		if ((state & 0x2) != 0x0) {
			if (cursorRow != 0) {
				--cursorRow;
			}
			GameCanvas.keyState = 0;
			if (cursorRow < scrollRow) {
				--scrollRow;
			}
		}
		// Eases the highlight 8 px per tick toward the row paintMenu measured. The results page
		// snaps at once.
		scrollPixel = approach(scrollPixel, cursorPixel, 8);
		if (lastAction == 16) {
			scrollPixel = cursorPixel;
		}
		scrollBarWidth = approach(scrollBarWidth, scrollBarTarget, 5);
		updateRowAlpha(false);
		// Counts every row up to the one holding the cursor, so selectableIdx ends as that row's
		// index. This is the value the optionIndex fields hold. If no row matches, it ends at
		// rowCount-1.
		int selectableIdx = -1;
		selectedIndex = -1;
		for (int r = 0; r < rowCount; ++r) {
			++selectableIdx;
			if ((rowKinds[r] == 1 || rowKinds[r] == 2) && ++selectedIndex == cursorRow) {
				hasSelection = (rowKinds[r] == 2);
				r = rowCount;
			}
		}
		boolean navLeft = (state & 0x8) != 0x0;
		boolean navRight = (state & 0x10) != 0x0;
		// Select key: what happens depends on the page.
		if ((state & 0x60) != 0x0) {
			GameCanvas.keyState = 0;
			switch (lastAction) {
			case 0: {
				// Pause menu: the first row resumes play; the others open help, page 17, page 12,
				// the quit confirmation or the sound page.
				if (inGameMode) {
					if (selectableIdx == optionIndexA) {
						if (inGameMode) {
							((GameplayScreen) this).togglePause();
							return;
						}
						setAction((byte) 1, false);
						return;
					}
					if (selectableIdx == optionIndexB) {
						setAction((byte) 11, false);
						return;
					}
					if (selectableIdx == optionIndexE) {
						setAction((byte) 17, false);
						return;
					}
					if (selectableIdx == optionIndexG) {
						setAction((byte) 12, false);
						return;
					}
					if (selectableIdx != optionIndexF) {
						if (selectableIdx == optionIndexH) {
							setAction((byte) 15, false);
							screenState = 3;
							try {
								exitImage = Image.createImage("/logo/exit.png");
							}
							catch (Exception ex) {
								System.out.println("你妹啊，退出背景没有");
							}
							return;
						}
						if (selectableIdx == optionIndexD) {
							if (inGameMode) {
								setAction((byte) 15, false);
							}
							else {
								setAction((byte) 13, false);
							}
							return;
						}
						if (selectableIdx == optionIndexC) {
							setAction((byte) 20, false);
							return;
						}
					}
					break;
				}
				// Root menu: entry 0 opens page 1, 1 the portal confirmation, 2 sound, 3 help, 4
				// page 13, 5 page 17, 6 page 12, and 7 switches to the exit prompt.
				switch (menuIndex) {
				case 0: {
					setAction((byte) 1, false);
					break;
				}
				case 1: {
					setAction((byte) 21, false);
					break;
				}
				case 2: {
					setAction((byte) 20, false);
					break;
				}
				case 3: {
					setAction((byte) 11, false);
					break;
				}
				case 4: {
					setAction((byte) 13, false);
					break;
				}
				case 5: {
					setAction((byte) 17, false);
					break;
				}
				case 6: {
					setAction((byte) 12, false);
					break;
				}
				case 7: {
					setAction((byte) 15, false);
					screenState = 3;
					try {
						exitImage = Image.createImage("/logo/exit.png");
					}
					catch (Exception ex2) {
						System.out.println("你妹啊，退出背景没有");
						return;
					}
					break;
				}
				default: {
					return;
				}
				}

				break;
			}
			case 1: {
				if (selectableIdx == optionIndexA) {
					setAction((byte) 14, false);
				}
				else if (selectableIdx == optionIndexB) {
					setAction((byte) 3, false);
				}
				break;
			}
			case 2: {
				launchMode = 2;
				// Converts the row index into a level: row 4 is level 2, because of the header and
				// spacer rows.
				currentLevel = (byte) (selectableIdx - 1 - 1);
				GameData.reset();
				gameCanvas.gameScreen = new MenuScreen((byte) 1, (byte) 0);
				return;
			}
			// Loads the chosen mode's slots into levelSlots before the mode page is built.
			case 3: {
				System.arraycopy(slotRecords[modeIndex], 0, levelSlots, 0, levelSlots.length);
				setAction((byte) 4, false);
				return;
			}
			case 4: {
				launchMode = 2;
				if (selectableIdx == optionIndexA) {
					specialStage = 1;
					// Stages are levels 12 to 15 (the stage list is read from those files), so
					// stageIndex 1 starts level 13.
					currentLevel = (byte) (stageIndex + 12);
					GameData.reset();
					gameCanvas.gameScreen = new MenuScreen((byte) 1, (byte) 0);
					return;
				}
				if (selectableIdx == optionIndexB) {
					setAction((byte) 5, false);
					return;
				}
				if (selectableIdx == optionIndexC) {
					setAction((byte) 6, false);
					return;
				}
				if (selectableIdx == optionIndexD) {
					setAction((byte) 7, false);
					return;
				}
				break;
			}
			case 7: {
				if (selectableIdx == optionIndexB) {
					setAction((byte) 8, false);
				}
				else if (selectableIdx == optionIndexC) {
					setAction((byte) 9, false);
				}
				break;
			}
			case 8: {
				if (selectableIdx == optionIndexB) {
					modeSelector = 0;
					setAction((byte) 10, false);
				}
				else if (selectableIdx == optionIndexC) {
					modeSelector = 1;
					setAction((byte) 10, false);
				}
				break;
			}
			case 9: {
				if (selectableIdx == optionIndexB) {
					modeSelector = 2;
					setAction((byte) 10, false);
				}
				else if (selectableIdx == optionIndexC) {
					modeSelector = 3;
					setAction((byte) 10, false);
				}
				break;
			}
			case 13: {
				if (selectableIdx == optionIndexA) {
					// The name box takes at most 8 characters. "?" counts as no name, so the box
					// then starts empty.
					if (playerName.equals("?")) {
						nameTextBox = new TextBox(TextUtil.get(136), "", 8, TextField.ANY);
					}
					else {
						nameTextBox = new TextBox(TextUtil.get(136), playerName, 8, TextField.ANY);
					}
					okCommand = new Command(TextUtil.get(138), Command.OK, 0);
					cancelCommand = new Command(TextUtil.get(137), Command.BACK, 0);
					nameTextBox.addCommand(okCommand);
					nameTextBox.addCommand(cancelCommand);
					gameCanvas.showTextBox(nameTextBox);
					return;
				}
				setAction((byte) 14, true);
				return;
			}
			// Confirms the character and takes its name. With fewer than two level names it starts
			// level 0 directly; otherwise it opens the level list.
			case 14: {
				playerName = TextUtil.get(144 + playerIcon);
				if (levelListA.size < 2) {
					launchMode = 2;
					currentLevel = 0;
					GameData.reset();
					gameCanvas.gameScreen = new MenuScreen((byte) 1, (byte) 0);
					return;
				}
				setAction((byte) 2, true);
				return;
			}
			// Quit from the pause menu: ends the game, drops the menu sprites and returns to the
			// menu.
			case 15: {
				cheatC = false;
				GameData.endGame((GameplayScreen) this);
				clearMenuSprites();
				GameplayScreen.exitToMenu(false);
				break;
			}
			case 16: {
				GameplayScreen.continueRequested = true;
				GameplayScreen.exitToMenu(true);
				return;
			}
			case 17: {
				hardMode = (selectableIdx == optionIndexA);
				pendingReturn = true;
				setAction((byte) 18, false);
				return;
			}
			// On the score table, select leaves only when canContinue was set by setAction.
			case 18: {
				if (canContinue) {
					goBack();
					return;
				}
				break;
			}
			case 19: {
				return;
			}
			case 21: {
				try {
					Main.requestStop();
					Main.instance.platformRequest(gameUrl);
					Main.instance.notifyDestroyed();
				}
				catch (ConnectionNotFoundException ex3) {
					ex3.printStackTrace();
				}
				return;
			}
			}
			return;
		}
		// Left and right change a value on the current page.
		if (navLeft || navRight) {
			GameCanvas.keyState = 0;
			int delta = navLeft ? -1 : 1;
			switch (lastAction) {
			case 0: {
				// Root entries wrap around and pass over 4: right from 3 goes to 5, left from 5 to
				// 3, and left from 0 goes to 7.
				if (navLeft) {
					--menuIndex;
					if (menuIndex == 4) {
						menuIndex = 3;
					}
					if (menuIndex < 0) {
						menuIndex = menuCount - 1;
					}
				}
				else {
					++menuIndex;
					if (menuIndex == 4) {
						menuIndex = 5;
					}
					if (menuIndex > menuCount - 1) {
						menuIndex = 0;
					}
				}
				try {
					menuImage = Image.createImage(new StringBuffer().append("/menu_").append(menuIndex).append(".png").toString());
				}
				catch (Exception ex) {
				}
				return;
			}
			case 5: {
				if (selectableIdx == optionIndexC) {
					// Adding 4 keeps the sum positive before the modulo: option 0 moved left gives
					// (0+4-1)%4 = 3.
					timeLimitOption = (byte) ((timeLimitOption + 4 + delta) % 4);
					rowTexts[optionIndexC] = TextUtil.get(optionTextId(true));
				}
				else if (selectableIdx == optionIndexB) {
					goalOption = (byte) ((goalOption + 4 + delta) % 4);
					rowTexts[optionIndexB] = TextUtil.get(optionTextId(false));
				}
				break;
			}
			case 6: {
				// This wraps across the stage count the same way. It needs levelListC.size to be
				// non-zero.
				stageIndex = (byte) ((stageIndex + levelListC.size + delta) % levelListC.size);
				refreshLevelPreview();
				return;
			}
			case 10: {
				// A slot that is off turns on with the first or last character. Otherwise the
				// value cycles through characterCount+1 positions, where the extra position stands
				// for wrapping. With 3 characters and value 2, right gives (2+3+1+1)%4 = 3. Slot 1
				// then turns off; slot 0 moves to value 0.
				if (levelSlots[(modeSelector << 1)] == -1) {
					levelSlots[(modeSelector << 1)] = 1;
					levelSlots[(modeSelector << 1) + 1] = (byte) (navLeft ? (Sprite.characterCount - 1) : 0);
				}
				else {
					levelSlots[(modeSelector << 1) + 1] = (byte) ((levelSlots[(modeSelector << 1) + 1] + Sprite.characterCount + 1 + delta) % (Sprite.characterCount + 1));
					if (levelSlots[(modeSelector << 1) + 1] == Sprite.characterCount) {
						// slots 1 and 3 may also be switched off
						if (modeSelector != 0 && modeSelector != 2) {
							levelSlots[(modeSelector << 1)] = -1;
						}
						levelSlots[(modeSelector << 1) + 1] = (byte) (navLeft ? (Sprite.characterCount - 1) : 0);
					}
				}
				updateSlotRows();
				return;
			}
			case 11:
			case 12:
			case 19: {
				// Pages wrap: on page 0 of 3, left gives (0+3-1)%3 = 2.
				pageIndex = (pageIndex + pageCount + delta) % pageCount;
				updatePageLabel();
				return;
			}
			case 14: {
				// Cycles the three characters the same way and refreshes their name, sprite and
				// text.
				playerIcon = (playerIcon + 3 + delta) % 3;
				refreshCharacter();
				return;
			}
			case 20: {
				// Toggles music, applies the setting and stores it at once, and relabels the row.
				Sprite.musicMuted = !Sprite.musicMuted;
				Sprite.applySoundSetting();
				Sprite.saveSoundSetting();
				updateToggleLabel();
				break;
			}
			}
			return;
		}
		// Back key, accepted only while canDelete is set; most pages return to their parent and
		// restore its saved cursor.
		if ((state & 0x80) != 0x0 && canDelete) {
			GameCanvas.keyState = 0;
			switch (lastAction) {
			case 0: {
				((GameplayScreen) this).togglePause();
				return;
			}
			case 1:
			case 11:
			case 12: {
				setAction((byte) 0, true);
				return;
			}
			case 2:
			case 3: {
				setAction((byte) 1, true);
				return;
			}
			case 4: {
				setAction((byte) 3, true);
				return;
			}
			// Option and stage pages save before leaving. The slot page first copies levelSlots
			// back into the current mode's record.
			case 5:
			case 6: {
				saveRecords();
				setAction((byte) 4, true);
				return;
			}
			case 7: {
				System.arraycopy(levelSlots, 0, slotRecords[modeIndex], 0, levelSlots.length);
				saveRecords();
				setAction((byte) 4, true);
				return;
			}
			case 8:
			case 9: {
				setAction((byte) 7, true);
				return;
			}
			case 10: {
				if (modeSelector >= 2) {
					setAction((byte) 9, true);
					return;
				}
				setAction((byte) 8, true);
				break;
			}
			case 13: {
				saveRecords();
				setAction((byte) 0, true);
				return;
			}
			case 14: {
				setAction((byte) 1, true);
				return;
			}
			case 15: {
				setAction((byte) 0, true);
				return;
			}
			case 17: {
				setAction((byte) 0, true);
				return;
			}
			case 18: {
				goBack();
				return;
			}
			case 19: {
				return;
			}
			case 20: {
				saveRecords();
				setAction((byte) 0, true);
				return;
			}
			case 21: {
				exitImage = null;
				setAction((byte) 0, true);
				return;
			}
			}
			return;
		}
		// No key pressed: the root page outside play resets the mode. On the mode page the
		// highlighted mode becomes modeIndex, so the description follows the cursor; rows that are
		// not modes give -1 and clear it.
		switch (lastAction) {
		case 0: {
			if (!inGameMode) {
				modeIndex = 0;
			}
			break;
		}
		case 3: {
			if (selectableIdx == optionIndexA) {
				modeIndex = 0;
			}
			else if (selectableIdx == optionIndexB) {
				modeIndex = 1;
			}
			else if (selectableIdx == optionIndexC) {
				modeIndex = 2;
			}
			else {
				modeIndex = -1;
			}
			updateModeRow();
			return;
		}
		}
	}

	/**
	 * Leaving the score table: when exitOnBack is set the root page is built fresh with the
	 * highlight snapped into place; otherwise the choice page 17 returns with its saved cursor.
	 */
	private void goBack() {
		if (exitOnBack) {
			setAction((byte) 0, false);
		}
		else {
			setAction((byte) 17, true);
		}
		if (exitOnBack) {
			snapCursor = true;
		}
	}

	/**
	 * Walks stageIndex nodes into the stage lists for the row text and the wrapped description.
	 * currentLevel ends as unlockedLevels+stageIndex. stageIndex must be smaller than the list
	 * size.
	 */
	private void refreshLevelPreview() {
		TextUtil stage = levelListC.next;
		TextUtil name = levelListD.next;
		int step = 0;
		currentLevel = unlockedLevels;
		while (step != stageIndex) {
			stage = stage.next;
			name = name.next;
			++step;
			++currentLevel;
		}
		rowTexts[optionIndexB] = (String) stage.item;
		layoutRows[optionIndexC] = TextUtil.wrap((String) name.item, textWidth, fontSmall);
	}

	/**
	 * Page title with position, e.g. "Title 2/3", plus arrows in play; a single page shows only
	 * the title.
	 */
	private void updatePageLabel() {
		if (pageCount > 1) {
			if (inGameMode) {
				rowTexts[optionIndexA] = new StringBuffer().append("<<  ").append(pageTitle).append(' ').append(pageIndex + 1).append("/").append(pageCount).append("  >>").toString();
				return;
			}
			rowTexts[optionIndexA] = new StringBuffer().append(pageTitle).append(' ').append(pageIndex + 1).append("/").append(pageCount).toString();
			return;
		}
		rowTexts[optionIndexA] = pageTitle;
	}

	/**
	 * Player's own name, or the chosen character's name when usePlayerName is false, optionally
	 * followed by "(P1)".
	 */
	public static String playerLabel(boolean showParens) {
		String suffix = showParens ? "(P1)" : "";
		if (usePlayerName) {
			return new StringBuffer().append(playerName).append(suffix).toString();
		}
		return new StringBuffer().append(TextUtil.get(144 + playerIcon)).append(suffix).toString();
	}

	/**
	 * Fills the character page from the tables indexed by playerIcon 0 to 2.
	 */
	private void refreshCharacter() {
		rowTexts[optionIndexA] = TextUtil.get(characterNameIds[playerIcon]);
		rowSprites[optionIndexC] = iconSprites[characterIcons[playerIcon]];
		layoutRows[optionIndexD] = TextUtil.wrap(TextUtil.get(characterDescIds[playerIcon]), textWidth, fontSmall);
	}

	/**
	 * Moves current toward target by at most step without passing it: 45 toward 50 with step 8
	 * gives 50.
	 */
	private static int approach(int current, int target, int step) {
		if (current < target) {
			if ((current += step) > target) {
				current = target;
			}
		}
		else if (current > target) {
			if ((current -= step) < target) {
				current = target;
			}
		}
		return current;
	}

	/**
	 * Brightness of each selectable row falls by 50 per row away from the cursor, down to 0: two
	 * rows away gives 155, six rows gives 0. It eases by 10 per tick unless instant.
	 */
	private void updateRowAlpha(boolean instant) {
		for (int i = 0; i < selectableRows; ++i) {
			int alpha = rowAlpha[i];
			int target;
			if (i == cursorRow) {
				target = 255;
			}
			else {
				target = 255 - GameData.abs(i - cursorRow) * 50;
			}
			if (target < 0) {
				target = 0;
			}
			int value = approach(alpha, target, 10);
			if (instant) {
				value = target;
			}
			rowAlpha[i] = value;
		}
	}

	/**
	 * Draws the rows top-down from itemGap and the highlight at scrollPixel. While drawing, it
	 * records the cursor row's y in cursorPixel and its bar width in scrollBarTarget. handleSelect
	 * eases toward these on the next tick.
	 */
	public final void paintMenu(Graphics g) {
		boolean firstHeader = true;
		int y = itemGap;
		int lastVisible = scrollRow + visibleRows;
		int selectableIndex = 0;
		g.setFont(fontSmall);
		// Left edge of the centred highlight bar: on a 240 px screen a 50 px bar starts at 95.
		int crossHair = screenWidth - scrollBarWidth >> 1;
		if (selectableCount > 0) {
			// The in-game bar spans the whole width with no caps or arrow sprites; the menu bar
			// gets cap sprites, plus arrows on rows with a value.
			if (inGameMode) {
				g.setColor(115, 105, 156);
				g.fillRect(0, scrollPixel + menuOffsetY - 1 + scrollOffset, screenWidth, lineHeight);
				g.setColor(165, 85, 165);
				g.drawRect(-1, scrollPixel + menuOffsetY - 1 + scrollOffset, screenWidth + 2, lineHeight);
			}
			else {
				g.setColor(-15590330);
				g.fillRect(crossHair, scrollPixel + menuOffsetY, scrollBarWidth, lineHeight);
				g.setColor(7552900);
				g.drawRect(crossHair, scrollPixel + menuOffsetY, scrollBarWidth, lineHeight);
				menuSprites[0].drawAt(g, crossHair - menuSprites[0].width + 1, scrollPixel + menuOffsetY - 3);
				menuSprites[1].drawAt(g, crossHair + scrollBarWidth - 1, scrollPixel + menuOffsetY - 3);
				if (hasSelection) {
					arrowSprites[0].drawAt(g, crossHair - menuSprites[0].width + 1, scrollPixel + menuOffsetY - 3);
					arrowSprites[1].drawAt(g, crossHair + scrollBarWidth - 1 + menuSprites[0].width - arrowSprites[0].width, scrollPixel + menuOffsetY - 3);
				}
			}
		}
		boolean arrowsDrawn = false;
		for (int i = 0; i < rowCount; ++i) {
			switch (rowKinds[i]) {
			case 0: {
				if (rowSprites[i] != null) {
					// The sprite of set 39 is drawn 3 px higher.
					if (rowSprites[i] == Sprite.sprites[39][0]) {
						y -= 3;
					}
					if (rowSprites[i] != null) {
						rowSprites[i].drawAt(g, (screenWidth - rowSprites[i].width) >> 1, y);
					}
				}
				if (rowSprites[i] != null) {
					y += rowSprites[i].height;
				}
				y += 4;
				break;
			}
			case 3: {
				g.setColor(15654382);
				if (layoutRows[i] != null) {
					int start = 0;
					int end = layoutRows[i].length;
					if (paged) {
						start = pageIndex * linesPerPage;
						end = start + linesPerPage;
						if (end > layoutRows[i].length) {
							end = layoutRows[i].length;
						}
					}
					for (int j = start; j < end; ++j) {
						g.drawString(layoutRows[i][j], screenWidth >> 1, y + textOffsetY - 1, Graphics.HCENTER | Graphics.TOP);
						y += textLineStep;
					}
				}
				else if (rowTexts[i] != null) {
					g.setFont(fontSmall);
					// The portal confirmation draws its image and text lines in place of the rows
					// and ends painting there.
					if (lastAction == 21) {
						g.setColor(-11903629);
						g.setFont(fontBold);
						g.setColor(-1);
						g.drawImage(exitImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - exitImage.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
						paintExitPrompt(g, GameCanvas.screenHeight, exitMessageLines);
						return;
					}
					// Only the first header gets a dark shadow one pixel left; later headers are
					// drawn plain.
					if (firstHeader) {
						firstHeader = false;
						g.setColor(-11903629);
						g.setFont(fontBold);
						g.drawString(rowTexts[i], (screenWidth >> 1) - 1, y + textOffsetY + 1 - 1, Graphics.HCENTER | Graphics.TOP);
						g.setColor(-5459259);
					}
					g.drawString(rowTexts[i], screenWidth >> 1, y + textOffsetY - 1, Graphics.HCENTER | Graphics.TOP);
					y += textLineStep;
				}
				y += 4;
				break;
			}
			case 4: {
				int lineWidth = screenWidth * 100 / 255;
				int lineX = screenWidth - lineWidth >> 1;
				int lineY = y + 2;
				g.setColor(-1);
				g.drawLine(lineX, lineY, lineX + lineWidth, lineY);
				y += 4;
				break;
			}
			case 5: {
				y += 2;
				break;
			}
			default: {
				// Selectable row. Rows outside scrollRow to scrollRow+visibleRows take no height
				// and leave a scroll marker instead.
				if (selectableIndex == cursorRow) {
					cursorPixel = y;
					if (snapCursor) {
						scrollPixel = cursorPixel;
						snapCursor = false;
					}
					scrollBarTarget = fontSmall.stringWidth(rowTexts[i]) + bgOffsetX;
				}
				if (selectableIndex >= scrollRow && selectableIndex <= lastVisible) {
					// Dimmer rows shift toward blue: brightness 155 gives colour (118, 107, 155),
					// and full brightness is white.
					int alpha = rowAlpha[selectableIndex];
					if (alpha != 255) {
						int red = alpha - 37;
						if (red < 0) {
							red = 0;
						}
						int green = alpha - 48;
						if (green < 0) {
							green = 0;
						}
						g.setColor(red, green, alpha);
					}
					else {
						g.setColor(alpha, alpha, alpha);
					}
					g.drawString(rowTexts[i], screenWidth >> 1, y + textOffsetY - 1, Graphics.HCENTER | Graphics.TOP);
					y += rowHeight;
					// A selectable row directly followed by a text row gives up 8 px of its
					// spacing.
					if (i != rowCount - 1 && rowKinds[i + 1] == 3) {
						y -= 8;
					}
				}
				else {
					// Together with the 4 px added after each row, this makes a hidden row take no
					// height. The up marker is drawn once above the first visible row, and the
					// down marker below each row past the window.
					y -= 4;
					if (selectableIndex < scrollRow && !arrowsDrawn) {
						arrowsDrawn = true;
						softSprites[1].drawAt(g, screenWidth - softSprites[1].width >> 1, y - softSprites[1].height - 3);
					}
					if (selectableIndex > lastVisible) {
						arrowsDrawn = true;
						softSprites[0].drawAt(g, screenWidth - softSprites[1].width >> 1, y + 3);
					}
				}
				++selectableIndex;
				break;
			}
			}
			y += 4;
		}
		switch (lastAction) {
		case 0: {
			if (!inGameMode) {
				g.setColor(-1);
				g.drawImage(softkeyImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 47, Graphics.HCENTER | Graphics.TOP);
				g.drawImage(menuImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 40, Graphics.HCENTER | Graphics.TOP);
			}
			break;
		}
		}
		// Kept for the score table, which starts its ten rows at this height on the next paint.
		contentBottom = y;
		// The left icon shows when the page allows leaving, or when the cursor is on a plain
		// selectable row outside the score table.
		if (canContinue || (!hasSelection && selectedIndex >= 0 && lastAction != 18)) {
			Sprite icon = Sprite.sprites[83][blinkStateA ? 0 : 1];
			icon.drawAt(g, 12, screenHeight - icon.height - 8);
		}
		if (canDelete) {
			Sprite icon = Sprite.sprites[83][blinkStateB ? 2 : 3];
			icon.drawAt(g, screenWidth - icon.width - 12, screenHeight - icon.height - 8);
		}
	}

	/**
	 * Wraps text greedily by pixel width: each line takes characters until the next one would
	 * exceed width, and '\n' also ends a line. For "ab\ncd" with ample width the result is {"ab",
	 * "cd"}. wrapLineCount counts the lines begun.
	 */
	static String[] wrapText(String text, int width, Font font, char lineBreak) {
		wrapLineCount = 0;
		Vector lines = new Vector();
		int i = 0;
		int textLength = text.length();
		while (i < textLength) {
			++wrapLineCount;
			if (text.charAt(i) == '\n') {
				lines.addElement("");
				++i;
				continue;
			}
			int takeBreak = 0;
			for (int len = 1; i + len < textLength; ++len) {
				if (text.charAt(i + len) == '\n') {
					lines.addElement(text.substring(i, i + len));
					i += len + 1;
					takeBreak = 1;
					break;
				}
				// Measures from the start of the line up to and including the next character, so a
				// line ends just before the first character that does not fit.
				if (font.charsWidth(text.toCharArray(), i, len + 1) > width) {
					lines.addElement(text.substring(i, i + len));
					i += len;
					takeBreak = 1;
					break;
				}
			}
			if (takeBreak == 0) {
				lines.addElement(text.substring(i));
				break;
			}
		}
		int resultLen = lines.size();
		String[] result = new String[resultLen];
		for (int j = 0; j < resultLen; ++j) {
			result[j] = (String) lines.elementAt(j);
		}
		return result;
	}

	public final void paintSprites(Graphics g) {
		int levelCount = fadeTable.length - 1;
		for (int i = 0; i < spriteLife.length; ++i) {
			// Age maps onto the table from its end: 127 gives index 5-4 = 1, 64 gives 3 and 0
			// gives 5.
			int colorIndex = fadeTable[levelCount - spriteLife[i] * levelCount / 128];
			Sprite sprite = Sprite.sprites[57][colorIndex];
			int x = spritePos[i << 1];
			int y = spritePos[(i << 1) + 1];
			sprite.drawAt(g, x, y);
		}
	}

	/**
	 * Draws the prompt lines centred from just above mid-height, one small-font line apart, with
	 * the two soft-key labels in the bottom corners; the labels depend on exitChoice.
	 */
	private void paintExitPrompt(Graphics g, int height, String[] lines) {
		for (int i = 0; i < lines.length; ++i) {
			g.drawString(lines[i], GameCanvas.screenWidth >> 1, (height >> 1) - 10 + i * Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(), Graphics.HCENTER | Graphics.TOP);
		}
		String yes = "\u662f";
		if (exitChoice == 0) {
			g.drawString(yes, 3, GameCanvas.screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
		}
		else {
			g.drawString("确定", 3, GameCanvas.screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
		}
		yes = "\u5426";
		if (exitChoice == 0) {
			g.drawString(yes, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
		}
		else {
			g.drawString("退出", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * Draws the current state; each case returns or breaks once its screen is complete.
	 */
	public void paint(Graphics g) {
		g.setFont(fontSmall);
		switch (screenState) {
		// Crawl: black screen, footer strip below splitY with a blinking hint, and above it the
		// scrolling text, the sprite window and the typed line.
		case -3: {
			int splitY = screenHeight - fontSmall.getHeight() - 2;
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (pendingFlag) {
				if (blinkFlag) {
					g.setColor(16777215);
					g.drawString("", screenWidth >> 1, (screenHeight >> 1) + 20, Graphics.HCENTER | Graphics.TOP);
				}
				return;
			}
			g.setClip(0, 0, screenWidth, splitY);
			g.setFont(fontSmall);
			if (!scrollDone) {
				int cx = screenWidth >> 1;
				// Text is drawn only below barHeight, the lower edge of the sprite window less one
				// line, so the scrolling lines never cover the sprite.
				int barHeight = -scrollLineHeight;
				if (currentSprite != null) {
					barHeight += currentSprite.height + (bounceOffset >> 1);
				}
				int ty = scrollY;
				int li = 0;
				while (ty < screenHeight && li < scrollLines.length) {
					if (ty > barHeight) {
						g.setColor(-8421505);
						g.drawString(scrollLines[li], cx + 1, ty + 1 - 1, Graphics.HCENTER | Graphics.TOP);
						g.setColor(-1);
						g.drawString(scrollLines[li], cx, ty - 1, Graphics.HCENTER | Graphics.TOP);
					}
					ty += scrollLineHeight;
					++li;
				}
			}
			if (currentSprite != null && currentSprite.height != 2) {
				int mid = currentSprite.height >> 1;
				// The sprite shows through a band 2*bounceOffset tall centred on its middle,
				// outlined by a rectangle, so it opens and closes with the bounce.
				g.setClip(0, mid - bounceOffset, screenWidth, bounceOffset << 1);
				if (bounceOffset > 2) {
					currentSprite.drawAt(g, screenWidth - currentSprite.width >> 1, 0);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(-1);
				g.drawRect(-1, mid - bounceOffset, screenWidth + 1, bounceOffset << 1);
			}
			// Typed text in a violet scaled by fadeAlpha (128 gives 57, 46, 99); the flickering
			// next letter uses fadeIn.
			if (introRunning) {
				int fadeR = 114 * fadeIn >> 8;
				int fadeG = 92 * fadeIn >> 8;
				int fadeB = 198 * fadeIn >> 8;
				g.setColor(114 * fadeAlpha >> 8, 92 * fadeAlpha >> 8, 198 * fadeAlpha >> 8);
				g.drawString(typedText, textX, (screenHeight >> 1) - 1, Graphics.LEFT | Graphics.TOP);
				g.setColor(fadeR, fadeG, fadeB);
				g.drawString(new StringBuffer().append("").append(typingChar).toString(), textX + fontSmall.stringWidth(typedText), (screenHeight >> 1) - 1, Graphics.LEFT | Graphics.TOP);
				if (fadeAlpha <= 253 && fadeAlpha != 0 && introIndex < introMarks.length && introMarks[introIndex] != -1) {
					Sprite icon = Sprite.sprites[37 + (introMarks[introIndex] % Sprite.characterCount)][0];
					int travel = screenWidth + icon.width;
					// The marked icon slides right as the line fades: with a 240 px screen and a
					// 16 px icon, fadeAlpha 128 puts it at x = 240-128 = 112, and 0 puts it at
					// 240, off screen.
					int px = screenWidth - (travel * fadeAlpha >> 8);
					int py = (screenHeight >> 1) + (scrollLineHeight << 1);
					icon.drawAt(g, px, py);
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(-1);
			g.drawLine(0, splitY, screenWidth, splitY);
			g.setColor(-11202219);
			g.fillRect(0, splitY + 1, screenWidth, screenHeight - splitY);
			if (blinkFlag) {
				String hint = TextUtil.replace(TextUtil.get(227), "%B", TextUtil.get(238));
				g.setColor(0);
				g.drawString(hint, (screenWidth >> 1) - 1, splitY + 4 - 1, Graphics.HCENTER | Graphics.TOP);
				g.setColor(-1);
				g.drawString(hint, screenWidth >> 1, splitY + 3 - 1, Graphics.HCENTER | Graphics.TOP);
			}
			break;
		}
		// State -1 paints the splash only after loading; until then it falls through to the
		// loading text.
		case -1:
			if (loadingDone) {
				if (splashShown) {
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					if (blinkFlag) {
						g.setColor(16777215);
						g.drawString("", screenWidth >> 1, screenHeight - 20, Graphics.HCENTER | Graphics.TOP);
					}
					return;
				}
				g.setColor(-1);
				g.fillRect(0, 0, screenWidth, screenHeight);
				logoSprite.drawAt(g, screenWidth - logoSprite.width >> 1, screenHeight - logoSprite.height >> 1);
				return;
			}
		case -2:
		case 0:
		case 1: {
			// The level-loading state uses a dark blue background; the others use black.
			if (screenState == 1) {
				g.setColor(-15524793);
			}
			else {
				g.setColor(0);
			}
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(-1);
			g.drawString(GameCanvas.loadingText, screenWidth >> 1, (screenHeight >> 1) - 1, Graphics.HCENTER | Graphics.TOP);//loading画面
			return;
		}
		case 2: {
			if (!menuReady) {
				return;
			}
			// Score table: sky colour, a repeating ground strip from scrollX, then ten ranked rows
			// spread evenly from contentBottom down to the bottom edge.
			if (lastAction == 18) {
				Sprite set = Sprite.sprites[hardMode ? 4 : 6][0];
				g.setColor(GameData.skyColors[hardMode ? 0 : 1]);
				int offset = scrollX;
				int skyHeight = screenHeight - set.height;
				if (skyHeight > 0) {
					g.fillRect(0, 0, screenWidth, skyHeight);
				}
				while (offset < screenWidth) {
					set.drawAt(g, offset, skyHeight);
					offset += set.width;
				}
				int rowY = contentBottom;
				int spacing = (screenHeight - rowY) / 10;
				int rankX = (screenWidth - 70 >> 1) - 4;
				long[] scores = hardMode ? bestScoresHard : bestScoresNormal;
				int useEven = 0;
				for (int i = 0; i < 10; ++i) {
					String rank = new StringBuffer().append("").append(i + 1).toString();
					// Ranks are two digits, "01" to "10", and alternate between two fill colours.
					if (rank.length() < 2) {
						rank = new StringBuffer().append("0").append(rank).toString();
					}
					g.setColor(0);
					g.drawRect(rankX - 2, rowY - 2, 81, 10);
					g.setColor(useEven != 0 ? -15590330 : 7552900);
					useEven = (useEven == 0 ? 1 : 0);
					g.fillRect(rankX - 1, rowY - 1, 80, 9);
					Sprite.drawNumber(g, new StringBuffer().append(":").append(rank).append(":").toString(), rankX, rowY, 0);
					Sprite.drawNumber(g, new StringBuffer().append("").append(scores[i]).toString(), rankX + 35, rowY, 8);
					rowY += spacing;
				}
			}
			else {
				// Other pages: page background or black, particles clipped to a 16 px inset, then
				// the rows.
				g.setClip(0, 0, screenWidth, screenHeight);
				if (menuStyle == 0) {
					g.drawImage(menuBackground, 0, 0, 0);
				}
				else if (backgroundImage != null) {
					g.drawImage(backgroundImage, 0, 0, 0);
				}
				else {
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
				g.setClip(16, 16, screenWidth - 32, screenHeight - 32);
				paintSprites(g);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			paintMenu(g);
			return;
		}
		// Exit prompt: the first page shows exitPrompt; the second shows the image and a fixed
		// three-line message.
		case 3: {
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(16777215);
			if (exitChoice == 0) {
				paintExitPrompt(g, GameCanvas.screenHeight, wrapText(exitPrompt, GameCanvas.screenWidth, largeFont, '\n'));
				return;
			}
			g.drawImage(exitImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - exitImage.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
			paintExitPrompt(g, GameCanvas.screenHeight, wrapText("更多精彩游戏\n尽在游戏频道\nwap.portal.example", GameCanvas.screenWidth, largeFont, '\n'));
			return;
		}
		}
	}

	/**
	 * Worker thread body. The level-loading state opens the level and replaces this screen. The
	 * first loading pass reads the pack index, the lookup tables, the sprites and the sounds. It
	 * then either shows the menu or sets loadingDone for the splash.
	 */
	public void run() {
		if (screenState == -3) {
			GameCanvas.allowPause = true;
			return;
		}
		if (screenState != 0 && screenState != -1 && screenState != -2) {
			// Playing the highest unlocked level or beyond raises unlockedLevels and saves, except
			// on special stages. With 3 unlocked, level 3 makes it 4 and level 2 leaves it at 3.
			// Level 12 shows the ending instead of loading.
			if (currentLevel + 1 >= unlockedLevels && specialStage != 1) {
				if (currentLevel == 12) {
					MenuScreen returned = new MenuScreen((byte) 2);
					returned.pendingFlag = pendingFlag;
					gameCanvas.gameScreen = returned;
					return;
				}
				levelsPending = true;
				unlockedLevels = (byte) (currentLevel + 1);
				saveRecords();
			}
			// The level header must be read first, because openLevelStream sets specialStage and
			// playerLevel, which the GameplayScreen constructor receives with the stream.
			DataInputStream dis = openLevelStream();
			clearMenuSprites();
			GameplayScreen gs = new GameplayScreen(dis, specialStage, playerLevel, false, (byte) 0);
			gs.pendingFlag = pendingFlag;
			gameCanvas.gameScreen = gs;
			return;
		}
		// Tables and sprites are loaded only while Sprite.sprites is still null.
		if (Sprite.sprites == null) {
			try {
				if (!resourceOpened) {
					resourceOpened = true;
					try {
						closeResource();
						// pack header: data offset, entry count, then name, offset and size per entry
						resourceStream = new DataInputStream(getClass().getResourceAsStream("/resource0.pak"));
						// Entry offsets in the header are relative to dataOffset and are stored as
						// absolute positions in the pack.
						short dataOffset = resourceStream.readShort();
						short fileCount = resourceStream.readShort();
						resourceNames = new String[fileCount];
						resourceOffsets = new int[fileCount];
						resourceSizes = new int[fileCount];
						for (int i = 0; i < fileCount; ++i) {
							resourceNames[i] = resourceStream.readUTF();
							resourceOffsets[i] = resourceStream.readInt() + dataOffset;
							resourceSizes[i] = resourceStream.readShort();
						}
						closeResource();
					}
					catch (Exception ex2) {
					}
				}
				closeResource();
				// The lookup file holds a count-prefixed list of level file names followed by
				// tables in a fixed order; each read below must match the file's order.
				DataInputStream dis = new DataInputStream(openResource("lut_s60.dat"));
				lutNames = new String[dis.readByte()];
				for (int i = 0; i < lutNames.length; ++i) {
					lutNames[i] = dis.readUTF();
				}
				GameData.firstBytes = TextUtil.readBytes(dis);
				GameData.secondBytes = TextUtil.readBytes(dis);
				GameData.thirdBytes = TextUtil.readBytes(dis);
				GameData.firstInts = readIntArray(dis);
				GameData.shortTable = readShortMatrix(dis);
				GameData.fourthBytes = TextUtil.readBytes(dis);
				GameData.fifthBytes = TextUtil.readBytes(dis);
				GameData.firstShorts = readShortArray(dis);
				GameData.secondInts = readIntArray(dis);
				GameData.thirdInts = readIntArray(dis);
				GameData.secondShorts = readShortArray(dis);
				GameData.sixthBytes = TextUtil.readBytes(dis);
				GameData.seventhBytes = TextUtil.readBytes(dis);
				GameData.byteTable = readByteMatrix(dis);
				GameData.eighthBytes = TextUtil.readBytes(dis);
				GameData.longValues = readLongArray(dis);
				GameData.flagValues = readBoolArray(dis);
				GameData.ninthBytes = TextUtil.readBytes(dis);
				GameData.tenthBytes = TextUtil.readBytes(dis);
				GameData.eleventhBytes = TextUtil.readBytes(dis);
				GameplayScreen.topTileByLevel = TextUtil.readBytes(dis);
				GameplayScreen.levelFlags1 = readBoolArray(dis);
				GameplayScreen.levelFlags2 = readBoolArray(dis);
				GameplayScreen.levelFlags3 = readBoolArray(dis);
				GameplayScreen.levelBytes1 = TextUtil.readBytes(dis);
				GameplayScreen.levelFlags4 = readBoolArray(dis);
				GameplayScreen.levelFlags5 = readBoolArray(dis);
				GameplayScreen.levelFlags6 = readBoolArray(dis);
				GameplayScreen.levelBytes2 = TextUtil.readBytes(dis);
				GameplayScreen.levelFlags7 = readBoolArray(dis);
				GameplayScreen.levelFlags8 = readBoolArray(dis);
				GameplayScreen.levelFlags9 = readBoolArray(dis);
				GameplayScreen.levelBytes3 = TextUtil.readBytes(dis);
				GameplayScreen.levelFlags10 = readBoolArray(dis);
				GameplayScreen.levelFlags11 = readBoolArray(dis);
				GameplayScreen.levelFlags12 = readBoolArray(dis);
				GameplayScreen.levelBytes4 = TextUtil.readBytes(dis);
				GameplayScreen.levelTimes = readLongArray(dis);
				GameplayScreen.scoreLimits = readIntArray(dis);
				GameplayScreen.flagLimits = readIntArray(dis);
				GameplayScreen.hintPortraits = TextUtil.readBytes(dis);
				GameplayScreen.tileIndices = TextUtil.readBytes(dis);
				GameplayScreen.startScores = readIntArray(dis);
				GameplayScreen.visibleTilesByLevel[0] = GameplayScreen.levelFlags1;
				GameplayScreen.visibleTilesByLevel[1] = GameplayScreen.levelFlags4;
				GameplayScreen.visibleTilesByLevel[2] = GameplayScreen.levelFlags7;
				GameplayScreen.visibleTilesByLevel[3] = GameplayScreen.levelFlags10;
				GameplayScreen.walkableTilesByLevel[0] = GameplayScreen.levelFlags2;
				GameplayScreen.walkableTilesByLevel[1] = GameplayScreen.levelFlags5;
				GameplayScreen.walkableTilesByLevel[2] = GameplayScreen.levelFlags8;
				GameplayScreen.walkableTilesByLevel[3] = GameplayScreen.levelFlags11;
				GameplayScreen.tileBankByLevel[0] = GameplayScreen.levelBytes1;
				GameplayScreen.tileBankByLevel[1] = GameplayScreen.levelBytes2;
				GameplayScreen.tileBankByLevel[2] = GameplayScreen.levelBytes3;
				GameplayScreen.tileBankByLevel[3] = GameplayScreen.levelBytes4;
				GameplayScreen.itemFlagsByLevel[0] = GameplayScreen.levelFlags3;
				GameplayScreen.itemFlagsByLevel[1] = GameplayScreen.levelFlags6;
				GameplayScreen.itemFlagsByLevel[2] = GameplayScreen.levelFlags9;
				GameplayScreen.itemFlagsByLevel[3] = GameplayScreen.levelFlags12;
				GameData.twelfthBytes = TextUtil.readBytes(dis);
				GameData.thirteenthBytes = TextUtil.readBytes(dis);
				GameData.fourteenthBytes = TextUtil.readBytes(dis);
				TextUtil.readBytes(dis);
				TextUtil.readBytes(dis);
				GameData.fifteenthBytes = TextUtil.readBytes(dis);
				GameData.firstIntTable = readIntMatrix(dis);
				GameData.secondIntTable = readIntMatrix(dis);
				GameData.thirdIntTable = readIntMatrix(dis);
				GameData.fourthIntTable = readIntMatrix(dis);
				GameData.pathOffsets = readIntArray(dis);
				GameData.sixteenthBytes = TextUtil.readBytes(dis);
				TextUtil.readBytes(dis);
				TextUtil.readBytes(dis);
				GameData.seventeenthBytes = TextUtil.readBytes(dis);
				GameData.eighteenthBytes = TextUtil.readBytes(dis);
				GameData.nineteenthBytes = TextUtil.readBytes(dis);
				GameData.skyColors = readIntArray(dis);
				GameData.heightOffsets = readIntArray(dis);
				GameData.twentiethBytes = TextUtil.readBytes(dis);
				GameData.twentyFirstBytes = TextUtil.readBytes(dis);
				// each mask bit marks an own entry; bit 12 shares the base entry with slots 6 to 9
				byte[][][] steps = new byte[33][12][];
				// Slots 0 to 3 always receive the common array, and slots 6 to 9 receive it when
				// bit 12 is set. Each set low bit then replaces its slot with its own array. Mask
				// 0x1003 gives common arrays in 0 to 3 and 6 to 9, then separate arrays for slots
				// 0 and 1.
				for (int t = 0; t < 33; ++t) {
					short mask = dis.readShort();
					byte[] common = TextUtil.readBytes(dis);
					if ((mask & 0x1000) != 0x0) {
						steps[t][8] = (steps[t][6] = (steps[t][9] = (steps[t][7] = common)));
					}
					steps[t][1] = (steps[t][0] = (steps[t][3] = (steps[t][2] = common)));
					for (int slot = 0; slot < 12; ++slot) {
						if ((mask & 1 << slot) != 0x0) {
							steps[t][slot] = TextUtil.readBytes(dis);
						}
					}
				}
				GameData.frameSteps = steps;
				dis.close();
				Sprite.loadSprites(screenWidth);
				// Only on the first pass: creates the logos and checks the "levels" store, which
				// is recreated with an empty record if it cannot be opened or holds no records.
				// Then both name lists are loaded.
				if (firstInit) {
					firstInit = false;
					if (logoSprite == null) {
						logoSprite = new Sprite("a.png");
						logoSprite2 = new Sprite("a2.png");
					}
					RecordStore store = null;
					try {
						if ((store = RecordStore.openRecordStore("levels", false)) == null) {
							throw new Exception();
						}
						if (store.getNumRecords() <= 0) {
							throw new Exception();
						}
						byte[] data = store.getRecord(1);
						ByteArrayInputStream stream = new ByteArrayInputStream(data);
						new DataInputStream(stream);
						store.closeRecordStore();
					}
					catch (Exception ex) {
						try {
							if (store != null) {
								store.closeRecordStore();
							}
						}
						catch (Exception ex3) {
						}
						try {
							RecordStore.deleteRecordStore("levels");
						}
						catch (Exception ex4) {
						}
						store = null;
						try {
							store = RecordStore.openRecordStore("levels", true);
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							new DataOutputStream(out);
							byte[] data = out.toByteArray();
							if (store.getNumRecords() <= 0) {
								store.addRecord(data, 0, data.length);
							}
							else {
								store.setRecord(1, data, 0, data.length);
							}
							store.closeRecordStore();
						}
						catch (Exception ex5) {
							try {
								if (store != null) {
									store.closeRecordStore();
								}
							}
							catch (Exception ex6) {
							}
						}
					}
					loadLevels(true);
					loadLevels(false);
				}
				// The loading total counts level and stage lists only when they are still to be
				// loaded, matching the loadProgress increments in loadLevels.
				loadTotal = 92;
				if (levelsPending) {
					loadTotal += 12;
				}
				if (stagesPending) {
					loadTotal += 4;
				}
				loadProgress = 0;
				Sprite.buildSprites();
				Sprite.loadSounds();
				closeResource();
			}
			catch (Exception ex3) {
			}
		}
		// Without startBackground the menu follows at once; otherwise update waits for
		// loadingDone.
		if (!startBackground) {
			gameCanvas.gameScreen = new MenuScreen((byte) 2, (byte) 0);
			return;
		}
		loadingDone = true;
	}

	/**
	 * Collects level or stage names by reading the header of each level file. The pending flags
	 * make repeat calls return at once until a flag is set again. currentLevel is overwritten as a
	 * side effect.
	 */
	private static void loadLevels(boolean fullLevels) {
		try {
			Runtime.getRuntime().gc();
			if (fullLevels) {
				if (!levelsPending) {
					return;
				}
				levelsPending = false;
				levelListA = new TextUtil();
				levelListB = new TextUtil();
				// Reads only levels that are unlocked, so the level list grows as unlockedLevels
				// rises.
				for (byte i = 0; i < unlockedLevels; ++i) {
					++loadProgress;
					currentLevel = i;
					DataInputStream dis = openLevelStream();
					levelListA.add(nameLocal, null);
					levelListB.add(nameRemote, null);
					dis.close();
				}
			}
			else {
				if (!stagesPending) {
					return;
				}
				stagesPending = false;
				levelListC = new TextUtil();
				levelListD = new TextUtil();
				stageIndex = 0;
				// Stages are the level files 12 to 15.
				for (int i = 12; i < 16; ++i) {
					++loadProgress;
					currentLevel = (byte) i;
					DataInputStream dis = openLevelStream();
					levelListC.add(nameLocal, null);
					levelListD.add(nameRemote, null);
					dis.close();
				}
				if (stageIndex > levelListC.size) {
					stageIndex = 0;
				}
			}
			closeResource();
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Opens the file of level currentLevel and reads its header, leaving the stream just past it.
	 * Marker byte 1 means both names are text ids; otherwise they are UTF strings. playerLevel and
	 * specialStage follow. For level 16 or more it returns null.
	 */
	private static DataInputStream openLevelStream() {
		DataInputStream dis = null;
		try {
			if (currentLevel < 16) {
				dis = new DataInputStream(openResource(lutNames[currentLevel]));
			}
			if (compactRecord = (dis.readByte() == 1)) {
				byte local = dis.readByte();
				byte remote = dis.readByte();
				nameLocal = TextUtil.get(local);
				nameRemote = TextUtil.get(remote);
			}
			else {
				nameLocal = dis.readUTF();
				nameRemote = dis.readUTF();
			}
			playerLevel = dis.readByte();
			specialStage = dis.readByte();
		}
		catch (Exception ex) {
		}
		return dis;
	}

	/**
	 * Rewraps the mode description only when the highlighted mode changes, since handleSelect
	 * calls this every idle tick on the mode page.
	 */
	private void updateModeRow() {
		if (shownMode == modeIndex) {
			return;
		}
		shownMode = modeIndex;
		if (shownMode == -1) {
			layoutRows[optionIndexE] = null;
			return;
		}
		layoutRows[optionIndexE] = TextUtil.wrap(TextUtil.get(modeDescIds[modeIndex]), textWidth, fontSmall);
	}

	public static void resetSpriteCount() {
		Sprite.spriteCount = 0;
	}

	/**
	 * Reads a byte count and that many shorts. A count of zero or less returns null, not an empty
	 * array. readIntArray, readLongArray and readBoolArray do the same for their types.
	 */
	private static short[] readShortArray(DataInputStream in) throws IOException {
		short[] result = null;
		byte len = in.readByte();
		if (len > 0) {
			result = new short[len];
			for (int i = 0; i < len; ++i) {
				result[i] = in.readShort();
			}
		}
		return result;
	}

	private static int[] readIntArray(DataInputStream in) throws IOException {
		int[] result = null;
		byte len = in.readByte();
		if (len > 0) {
			result = new int[len];
			for (int i = 0; i < len; ++i) {
				result[i] = in.readInt();
			}
		}
		return result;
	}

	private static long[] readLongArray(DataInputStream in) throws IOException {
		long[] result = null;
		byte len = in.readByte();
		if (len > 0) {
			result = new long[len];
			for (int i = 0; i < len; ++i) {
				result[i] = in.readLong();
			}
		}
		return result;
	}

	private static boolean[] readBoolArray(DataInputStream in) throws IOException {
		boolean[] result = null;
		byte len = in.readByte();
		if (len > 0) {
			result = new boolean[len];
			for (int i = 0; i < len; ++i) {
				result[i] = in.readBoolean();
			}
		}
		return result;
	}

	/**
	 * Row count byte, then one length-prefixed array per row; rows may be null when their count is
	 * zero.
	 */
	private static int[][] readIntMatrix(DataInputStream in) throws IOException {
		byte count = in.readByte();
		int[][] result = new int[count][];
		for (int i = 0; i < count; ++i) {
			result[i] = readIntArray(in);
		}
		return result;
	}

	private static byte[][] readByteMatrix(DataInputStream in) throws IOException {
		byte count = in.readByte();
		byte[][] result = new byte[count][];
		for (int i = 0; i < count; ++i) {
			result[i] = TextUtil.readBytes(in);
		}
		return result;
	}

	private static short[][] readShortMatrix(DataInputStream in) throws IOException {
		byte count = in.readByte();
		short[][] result = new short[count][];
		for (int i = 0; i < count; ++i) {
			result[i] = readShortArray(in);
		}
		return result;
	}

	public static ByteArrayInputStream openResource(String path) {
		byte[] data = readResourceBytes(path);
		return new ByteArrayInputStream(data);
	}

	public static Image loadImageResource(String path) {
		byte[] data = readResourceBytes(path);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Finds path in the pack index by linear search and returns that entry's bytes, or null for an
	 * unknown name.
	 */
	private static byte[] readResourceBytes(String path) {
		try {
			for (int i = 0; i < resourceNames.length; ++i) {
				if (path.equals(resourceNames[i])) {
					// the pack is read forward only; reopen it when the entry lies behind the current position
					if (resourceOffsets[i] < resourcePos || resourceStream == null) {
						if (resourceStream != null) {
							closeResource();
						}
						resourceStream = new DataInputStream(MenuScreen.class.getResourceAsStream("/resource0.pak"));
						resourcePos = 0;
					}
					// Skips from the current position to the entry: from position 1000 an entry at
					// 1500 skips 500, while an entry at 400 first reopens the pack and skips 400.
					resourceStream.skipBytes(resourceOffsets[i] - resourcePos);
					byte[] buffer = new byte[resourceSizes[i]];
					// The position is advanced before reading; a failed read is rethrown unchecked
					// through sneakyThrow.
					resourcePos = resourceOffsets[i] + resourceSizes[i];
					resourceStream.readFully(buffer);
					return buffer;
				}
			}
			return null;
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Nulls the stream after closing, so the next readResourceBytes reopens the pack from the
	 * start.
	 */
	public static void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
				resourceStream = null;
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Crawl screen for the intermediate (1) or ending (2) sequence. It reuses the plain
	 * constructor to set state -3, then loads the matching sprite once and starts its scrolling
	 * message.
	 */
	private MenuScreen(byte introState) {
		this((byte) -3, (byte) 0);
		Sprite.playTrack(0);
		this.pendingState = introState;
		switch (introState) {
		case 1: {
			if (intermediateSprite == null) {
				intermediateSprite = new Sprite("_i.png");
			}
			this.currentSprite = intermediateSprite;
			this.setTimedMessage(222);
			break;
		}
		case 2: {
			if (endingSprite == null) {
				endingSprite = new Sprite("_e.png");
			}
			this.currentSprite = endingSprite;
			this.setTimedMessage(223);
			break;
		}
		}
	}

	private void setIntroText(String text) {
		this.introText = text;
		this.typedText = "";
		this.typingChar = ' ';
		// Places the line so that, once fully typed, it is centred; the typed part grows
		// rightwards from this fixed x.
		this.textX = screenWidth - fontSmall.stringWidth(this.introText) >> 1;
	}

	/**
	 * Starts a crawl of message textId, with %U replaced by the player's label. The lines rise
	 * from the bottom edge until scrollEndY: 4 lines of 15 px with an 80 px sprite stop at -75+80
	 * = 5.
	 */
	private void setTimedMessage(int textId) {
		String text = TextUtil.get(textId);
		text = TextUtil.replace(text, "%U", playerLabel(false));
		this.scrollLines = TextUtil.wrap(text, screenWidth - 3 - 3, fontSmall);
		this.scrollLineHeight = fontSmall.getHeight() + 1;
		this.scrollEndY = -(this.scrollLineHeight * (this.scrollLines.length + 1));
		if (this.currentSprite != null) {
			this.scrollEndY += this.currentSprite.height;
		}
		this.scrollDone = false;
		this.scrollY = screenHeight;
	}

	/**
	 * Drops the menu's images and sprites, including the shared background, before a level is
	 * built.
	 */
	private void clearMenuSprites() {
		this.softkeyIcon = null;
		this.menuSprites = null;
		this.arrowSprites = null;
		this.iconSprites = null;
		this.softSprites = null;
		this.currentSprite = null;
		this.rowSprites = null;
		menuBackground = null;
		this.softkeyImage = null;
		this.menuImage = null;
	}

	/**
	 * The cast to T is erased, so any Throwable leaves without being declared. The return type
	 * lets callers write throw at the call site.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
