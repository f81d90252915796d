/*
 * Runs one level of play: the constructor reads a level stream into a tile grid, object lists,
 * tile actions, spawn patterns, routes and portal links, then derives walkable segments and
 * per-column surface heights that spawning and cell lookup depend on. Each tick adds 40 ms of game
 * time, steps the state machine kept in gameState, updates queued and triggered objects, ticks the
 * sprite lists in a fixed order and moves the camera last. Paint draws the sky, parallax
 * backgrounds, the visible part of the tile grid and the sprite lists in a fixed layer order,
 * followed by hint, prompt and HUD overlays. The head nodes of the TextUtil lists are empty;
 * iteration starts at next and each node's item holds the object. Static fields share level tables
 * and the live screen in instance, which exitToMenu clears before the next tick builds the menu
 * screen.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Extends MenuScreen so the pause, game-over and title menus are drawn and updated by the
 * inherited menu code whenever update or paint hands control to it.
 */
public final class GameplayScreen extends MenuScreen {

    /**
     * Checked only by update while exiting; it selects which menu screen replaces this one, and is
     * reset to false once used.
     */
    public static boolean continueRequested;

    /**
     * Set by exitToMenu; on the next tick the screen is replaced, and in the meantime paint draws
     * only the inherited menu.
     */
    private static boolean exiting;
    /**
     * Copy of the tallyScore argument of exitToMenu; when set and no continue was requested,
     * update calls GameData.finishLevel before hiding the menu.
     */
    private static boolean tallyOnExit;

    /**
     * Mode 1 turns on the round timer, the per-side counters, the side spawn lists and the HUD in
     * drawHud; other modes show the energy and power bars.
     */
    public static byte gameMode;
    /**
     * Level type used as the index into the four per-type tile tables, topTileByLevel and
     * GameData.pathOffsets; it also selects music track 1 + levelType, and value 2 fills the rows
     * above the map.
     */
    public static byte levelType;
    /**
     * Recomputed every tick in mode 1 as 0 or 1 from the scores or counters of the active mode.
     */
    public static byte leadingSide;
    /**
     * Advances by 40 per tick only while play is not held after the first turn; lastScoreTime
     * is measured against it to clear the round message after 3000 ms.
     */
    public static long playClock;
    /**
     * Indexed by timeLimitOption to give the starting countdown in mode 1.
     */
    public static long[] levelTimes;
    /**
     * Per level type, the tile id that must sit directly above a walkable tile for loadLevel to
     * remap that tile.
     */
    public static byte[] topTileByLevel;
    public static byte[] levelBytes1;
    public static byte[] levelBytes2;
    public static byte[] levelBytes3;
    public static byte[] levelBytes4;
    /**
     * Looked up with playerIcon, either directly or through tileIndices, to choose the hint
     * portrait index.
     */
    public static byte[] hintPortraits;
    public static byte[] tileIndices;
    /**
     * Both limit tables are indexed by goalOption; a value of -1 disables the limit check in
     * update.
     */
    public static int[] scoreLimits;
    public static int[] flagLimits;
    public static boolean[] levelFlags1;
    public static boolean[] levelFlags2;
    public static boolean[] levelFlags3;
    public static boolean[] levelFlags4;
    public static boolean[] levelFlags5;
    public static boolean[] levelFlags6;
    public static boolean[] levelFlags7;
    public static boolean[] levelFlags8;
    public static boolean[] levelFlags9;
    public static boolean[] levelFlags10;
    public static boolean[] levelFlags11;
    public static boolean[] levelFlags12;
    /**
     * Indexed by goalOption to set both side counters at the start of mode 1.
     */
    public static int[] startScores;
    /**
     * The four arrays below hold one table per level type and are selected by levelType in
     * loadLevel.
     */
    public static byte[][] tileBankByLevel = new byte[4][];
    public static boolean[][] visibleTilesByLevel = new boolean[4][];
    public static boolean[][] walkableTilesByLevel = new boolean[4][];
    public static boolean[][] itemFlagsByLevel = new boolean[4][];
    /**
     * Points at the live screen from the end of the constructor until exitToMenu clears it.
     */
    public static GameplayScreen instance;

    public boolean finished;
    public boolean playHeld;
    /**
     * Stays true until the first tick in state 1 that finds a live player body, which then holds
     * play until a level object releases it.
     */
    public boolean firstTurn = true;
    private boolean blinkToggle;
    public boolean inTransition;
    private boolean transitionDone;
    public boolean ballsBuilt;
    public boolean flashScreen;
    private boolean pauseHeld;
    public boolean advanceRequested;
    public boolean hintOpen;
    /**
     * Set when a hint panel closes and cleared while a page is shown; paint draws the portrait and
     * text only while it is false.
     */
    private boolean hintHidden = true;
    private boolean cameraLocked;
    private boolean followingTarget;
    private boolean easeCamera;
    public boolean bossActive;
    public boolean bossPhaseTwo;
    /**
     * Lets the level music start on the first full tick and not in the constructor.
     */
    private boolean firstFrame = true;
    private boolean lockVertical;
    /**
     * States as set by this class: 0 pause menu, 1 play, 2 waiting after start or pause (the
     * constructor and onPause), 3 waiting for a key to leave (onPlayerDeath), 4 round over,
     * changed to 5 on the next tick, 5 game over with the menu shown after 2000 ms.
     */
    public byte gameState = 2;
    /**
     * Side of the last round result, or -1 for none; drawHud shows a message while it is set, and
     * update resets it after 3000 ms of playClock.
     */
    public byte lastSide = -1;
    private byte hintIndex;
    public byte pendingSelection;
    public byte lastChoice = -1;
    public byte comboCount;
    /**
     * Holds the state that was active before the pause, so that togglePause can restore it.
     */
    private byte savedState;
    public byte selection;
    /**
     * Route index passed to releaseRoute when the camera reaches its follow point; -1 means no
     * route.
     */
    private byte focusTarget = -1;
    private byte portalCount;
    /**
     * energy and health are clamped to 255 every tick; energy also sizes the 39-pixel bar and
     * drains during a transition.
     */
    public short energy;
    public short health;
    public short reserve;
    public int viewWidth;
    public int viewHeight;
    private int halfViewWidth;
    private int halfViewHeight;
    /**
     * Map size in tiles; worldWidth and worldHeight are the same size in pixels, at 16 pixels per
     * tile.
     */
    public int mapWidth;
    public int mapHeight;
    public int worldWidth;
    public int worldHeight;
    public int spareValue1;
    public int spareValue2;
    public int spareValue3;
    public int spareValue4;
    /**
     * Camera edges in fixed point (1024 units per pixel), each widened by 20000 units;
     * spawnPattern places enemies one tile beyond these edges.
     */
    public int viewLeft;
    public int viewRight;
    /**
     * Pixel scroll offsets for drawing; updateCamera never leaves either one above 0.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Point the camera aims at, in fixed-point world units.
     */
    private int targetX;
    private int targetY;
    /**
     * Horizontal camera centre after clamping to the bounds; resetCamera restores targetX from it.
     */
    private int clampedX;
    public int cameraY;
    /**
     * Fixed-point step per tick while the camera eases toward a follow point; 1024 is one pixel
     * per tick.
     */
    private int cameraSpeed = 1024;
    /**
     * Per-side counters for mode 1 with modeIndex 2; the HUD shows them divided by 1000, and a
     * value of -1 in ammoLeft turns off reduceCounter.
     */
    private int ammoLeft;
    private int ammoRight;
    public int scoreLeft;
    public int scoreRight;
    public int spareValue5;
    public int spareValue6;
    public int spareValue7;
    public int blinkCount;
    public int capturesLeft;
    public int capturesRight;
    /**
     * Amount by which the timed spawner timers drop this tick: 40, or 0 while the world is not in
     * the phase that runs them.
     */
    private int scrollStep;
    /**
     * Height in pixels of the bottom hint panel; paint and the sprite lists shift the view up by
     * this amount.
     */
    private int hudOffset;
    /**
     * Paging of the wrapped hint text: the total number of pages, the lines on each page and the
     * current page.
     */
    private int hintPages;
    private int hintLinesPerPage;
    private int hintPage;
    public int maxPower;
    public int power;
    /**
     * Index of the last rope point released in the boss sequence; -1 before the first step.
     */
    private int bossStep = -1;
    public int spareValue8;
    public int spareValue9;
    public int spareValue10;
    public int spareValue11;
    public long clockA;
    public long bossTimerLeft;
    public long bossTimerRight;
    public long clockB;
    public long clockC;
    private long lastBlinkTime;
    /**
     * Countdown in milliseconds for mode 1, or -1 when there is none; when it reaches 0, update
     * ends the round.
     */
    private long timeRemaining = -1L;
    public long lastScoreTime;
    private long lastBossTime;
    public long gameTime;
    /**
     * Game time at which the waiting state was last entered.
     */
    public long lastMenuTime;
    public long lastTick;
    public long deathTime;
    public String pendingText;
    /**
     * Each of these is the empty head of a linked list of sprites; update ticks them in one order
     * and paint draws them in another, which sets how they overlap.
     */
    public TextUtil playerSprites = new TextUtil();
    public TextUtil effectSprites = new TextUtil();
    public TextUtil pickupSprites = new TextUtil();
    public TextUtil bulletSprites = new TextUtil();
    public TextUtil enemySprites = new TextUtil();
    private TextUtil ropeEndSprites = new TextUtil();
    public TextUtil itemSprites = new TextUtil();
    public TextUtil backgroundSprites = new TextUtil();
    public TextUtil solidSprites = new TextUtil();
    public TextUtil hazardSprites = new TextUtil();
    /**
     * Objects whose spawn flag is 1 or 2, kept in ascending order of left edge so the scan in
     * update can stop early.
     */
    private TextUtil triggerList = new TextUtil();
    /**
     * Zone objects still containing the player point; each one releases its route once the player
     * leaves the zone.
     */
    private TextUtil activeZones = new TextUtil();
    /**
     * Objects queued by spawnAt; update updates them on the next frame and then empties the list.
     */
    private TextUtil spawnQueue = new TextUtil();
    /**
     * Routes whose reference count fell to zero in releaseRoute, updated once by the next tick.
     */
    private TextUtil releasedRoutes = new TextUtil();
    public TextUtil spareList = new TextUtil();
    /**
     * Spawn locations gathered by spawnBall in mode 1, from which getRoute picks at random.
     */
    private TextUtil leftSpawns = new TextUtil();
    private TextUtil rightSpawns = new TextUtil();
    public TextUtil timedSpawners = new TextUtil();
    public TextUtil pointSpots = new TextUtil();
    public TextUtil leftSwitchSpot;
    public TextUtil rightSwitchSpot;
    /**
     * Segment spanning the full map width at row 0, returned by cellAt for any point outside every
     * segment or outside the map.
     */
    private TextUtil emptyCell;
    private TextUtil followTarget;
    private GameData followOwner;
    public GameData spareActor1;
    public GameData spareActor2;
    public GameData leftSwitch;
    public GameData rightSwitch;
    public Ball playerBody;
    public Ball ballA;
    public Ball ballB;
    public Ball bossLeft;
    public Ball bossRight;
    public Ball spareBall;
    public Ball bossBody;
    /**
     * Parallel arrays indexed by tile action id, as read from the level: the action type and its
     * parameter.
     */
    private byte[] tileActions;
    private byte[] tileParams;
    /**
     * Indexed as [column][row], with row 0 at the bottom of the world; -1 marks an empty cell.
     */
    public byte[][] tileMap;
    public byte[] tileBank;
    public byte[] pointOwners;
    /**
     * Per-column walk limits derived at the end of loadLevel from the surface heights.
     */
    public short[] walkStartCol;
    public short[] walkEndCol;
    public short[][] pointTakeTimes;
    /**
     * Two ropes of 10 points each, stored as x,y pairs in fixed point, with velocities kept in the
     * same layout.
     */
    private int[][] ropePoints;
    private int[][] ropeVelocities;
    public boolean[] walkableTiles;
    private boolean[] visibleTiles;
    public boolean[] itemTiles;
    private String[] hintLines;
    /**
     * Route objects whose counter acts as a reference count, lowered by releaseRoute.
     */
    private TextUtil[] routes;
    private TextUtil[] spawnPatterns;
    public TextUtil[] levelObjects;
    public TextUtil[] segments;
    public Ball[] balls;
    private Sprite[] tileImages;
    public GameData[] slotOwners;
    /**
     * For each row, that row's floating segments in ascending start column, which lets cellAt stop
     * at the first segment that starts past the column.
     */
    private TextUtil[][] rowSegments;
    /**
     * Indexed [from][to], each entry holding a flag byte and an optional second byte read only
     * when the flag is nonzero; diagonal entries remain zero.
     */
    public byte[][][] portalLinks;

    /**
     * Loads the level and builds the screen; the stream is closed by loadLevel. Enemy data is read
     * once, level art is set up before the map is decoded, and level objects are then sorted by
     * spawn flag before the screen is published through instance.
     */
    public GameplayScreen(DataInputStream inputStream, byte mode, byte levelType, boolean loadMap, byte subMode) {
        super((byte) -3, (byte) 0);

        inGameMode = true;

        softSprites = Sprite.sprites[59];
        softkeyIcon = Sprite.sprites[83][0];

        // Centres one line of the menu font vertically within the panel height.
        textOffsetY = (rowHeight - MenuScreen.fontSmall.getHeight()) >> 1;

        itemGap = 20;

        GameData.pendingData = null;

        gameMode = mode;

        GameplayScreen.levelType = levelType;

        // Mode 1 starts with the countdown for the chosen time slot and both counters set to the
        // level's starting value.
        if (mode == 1) {
            timeRemaining = levelTimes[timeLimitOption];
            ammoLeft = ammoRight = startScores[goalOption];
        }

        viewWidth = GameCanvas.screenWidth;
        viewHeight = GameCanvas.screenHeight;
        halfViewWidth = GameCanvas.screenWidth / 2;
        halfViewHeight = GameCanvas.screenHeight / 2;

        try {
            // The progress bar counts 9 steps, seven of which are advanced inside loadLevel;
            // reading enemy data adds 2 more to both the total and the progress.
            loadTotal = 9;
            loadProgress = 0;

            // Enemy data is held statically, so it is read only on the first level that needs it.
            if (GameData.enemyData == null) {
                loadTotal += 2;
                DataInputStream enemyStream;
                GameData.loadEnemies(enemyStream = new DataInputStream(openResource("Enemies.dat")));
                enemyStream.close();
                loadProgress += 2;
            }

            TextUtil.owner = this;

            Sprite.setupLevel();

            // Must be assigned before loadLevel, which sizes its tile remapping table from
            // tileImages.length.
            tileImages = Sprite.tileSprites;

            loadLevel(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameData.bindLevel(this);

        // The low four bits of each object's flags choose how it enters play: 0 queues it for the
        // next tick, 1 and 2 go into the sorted trigger list, and other values are not added to
        // any list here.
        for (int i = 0; i < levelObjects.length; ++i) {
            byte spawnFlag;

            if ((spawnFlag = (byte) (levelObjects[i].flags & 0xF)) == 0) {
                spawnAt(i);
            } else if (spawnFlag == 2 || spawnFlag == 1) {
                // The loop below finds the first node whose left edge is not less than this one,
                // so equal edges keep file order; for example, lefts 10, 30 and then 20 give the
                // order 10, 20, 30.
                int left = levelObjects[i].left;

                TextUtil node;

                // keep the trigger list sorted by left edge
                for (node = triggerList.next; node != null && ((TextUtil) node.item).left < left; node = node.next) {
                }

                triggerList.add(levelObjects[i], node);
            }
        }

        // Frame delay passed to the inherited screen timing.
        setDelay(30);

        instance = this;

        MenuScreen.closeResource();

        System.gc();

        // Clears any key pressed during loading, so it does not act on the first tick.
        GameCanvas.keyState = 0;
    }

    public final void onIdle() {
    }

    /**
     * Leaves the level: the flags tell the next tick which menu to build, the forced repaint runs
     * paint with exiting set so it draws only the menu, and the level references are dropped
     * before garbage collection runs on both sides of a 400 ms pause.
     */
    public static void exitToMenu(boolean tallyScore) {

        tallyOnExit = tallyScore;

        instance = null;
        gameCanvas.gameScreen.screenState = 1;
        exiting = true;

        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
        GameData.cachedLevel = null;
        instance = null;
        TextUtil.owner = null;
        System.gc();
        Runtime.getRuntime().gc();

        try {
            Thread.sleep(400L);
        } catch (Exception e) {
        }
        System.gc();
        Runtime.getRuntime().gc();
    }

    public final void update() {

        // While exiting, the tick only replaces the screen with a menu and skips all game updates.
        if (exiting) {
            GameCanvas.keyState = 0;

            if (continueRequested) {
                // Quitting from mode 1 stops the music and opens menu 2 hidden; other modes
                // advance MenuScreen.currentLevel and open menu 1.
                if (gameMode == 1) {
                    Sprite.stopMusic();

                    gameCanvas.gameScreen = new MenuScreen((byte) 2, (byte) 0);

                    MenuScreen.recordScore(true);
                } else {
                    MenuScreen.currentLevel++;

                    gameCanvas.gameScreen = new MenuScreen((byte) 1, (byte) 0);
                }

                continueRequested = false;
            } else {
                Sprite.stopMusic();
                gameCanvas.gameScreen = new MenuScreen((byte) 2, (byte) 0);

                if (tallyOnExit) {
                    GameData.finishLevel(this);

                    MenuScreen.recordScore(gameMode == 1);
                }
            }

            exiting = false;
            return;
        }

        MenuScreen.tickBlink();

        // A blank frame uses up exactly one tick with no updates; paint fills that frame with
        // black.
        if (super.pendingFlag) {
            super.pendingFlag = false;
            return;
        }

        if (super.screenState == 0) {
            return;
        }

        // Game time advances a fixed 40 ms per tick, whatever the real frame time.
        gameTime = gameTime + 40L;
        // True in state 1 while play is not held; it skips the prompt handling below, and together
        // with state 3 it lets the timers and the item, pickup and bullet lists run.
        boolean flag = !playHeld && gameState == 1;

        // While paused, only the inherited menu runs, and the world is frozen.
        if (pauseHeld) {
            handleSelect();
            return;
        }

        // State 4 is turned into state 5 once: the game-over menu is shown, the level is finished
        // and deathTime records the moment.
        if (gameState == 4) {

            if (MenuScreen.selectPending) {
                MenuScreen.selectPending = false;
            }

            gameState = 5;

            setAction((byte) 16, false);

            GameData.finishLevel(this);

            deathTime = gameTime;
        }

        // For 2000 ms after deathTime, keys are dropped and the world keeps animating; after that,
        // only the menu is updated.
        if (gameState == 5) {
            flag = true;

            if (gameTime - deathTime > 2000L) {
                handleSelect();
                return;
            }

            GameCanvas.keyState = 0;
        }

        // Outside states 2 and 3, a held 0x80 key bit ends the tick before any world update.
        if (gameState != 3 && gameState != 2 && (GameCanvas.keyState & 0x80) != 0) {
            return;
        }

        // The 0x40 key bit toggles pause, but only in states 1 and 2.
        if ((gameState == 2 || gameState == 1) && (GameCanvas.keyState & 0x40) != 0) {
            togglePause();
        }

        if (!flag) {

            int state = GameCanvas.keyState;

            switch (gameState) {
                case 2:
                    // State 2 moves to play 3000 ms after lastMenuTime, or at once on any key.
                    if (gameTime - lastMenuTime > 3000L || state != 0) {
                        gameState = 1;
                        GameCanvas.keyState = 0;
                    }

                    break;

                // In state 3, any key adds the pending bonus to the score and leaves with
                // tallyScore set to true.
                case 3:
                    if (state != 0) {
                        GameCanvas.keyState = 0;

                        GameData.score += GameData.bonus;

                        exitToMenu(true);
                        return;
                    }

                    break;
            }
        }

        boolean flag1 = false;

        // flag1 is true at most once for each 50 units of clockA: with clockA rising by 40 it
        // fires every second tick (80 > 50), and with the 13 used in a transition it fires every
        // fourth tick (52 > 50).
        if (clockA - lastTick > 50L) {
            flag1 = true;
            lastTick = clockA;
        }

        if (energy > 255) {
            energy = 255;
        }

        if (health > 255) {
            health = 255;
        }

        // During a transition, clockA and clockC slow to 13 per tick; energy loses 5 every fourth
        // tick, so a full 255 runs out after 51 drains (204 ticks), which ends the transition.
        // Only rope 1 is simulated in this phase.
        if (inTransition) {
            clockA = clockA + 13L;
            clockB = clockB + 40L;
            clockC = clockC + 13L;

            if (flag1) {

                energy -= 5;

                if (energy <= 0) {
                    energy = 0;
                    clearTransition();
                }
            }

            updateBoss(1);
        } else {
            clockA = clockA + 40L;
            clockB = clockB + 40L;
            clockC = clockC + 40L;
        }

        // Mode 1 ends the round when the countdown is exhausted or when the active mode's goal is
        // reached.
        if (gameMode == 1 && gameState == 1) {

            boolean flag2 = false;

            if (timeRemaining == 0L) {
                flag2 = true;
            }

            int limit;

            switch (modeIndex) {
                // Mode 0 compares the scoreLeft and scoreRight pair and ends the round when either
                // one reaches the level's score limit.
                case 0:
                    leadingSide = (byte) (scoreLeft > scoreRight ? 0 : 1);
                    limit = scoreLimits[goalOption];

                    if ((scoreLeft >= limit || scoreRight >= limit) && limit != -1) {
                        flag2 = true;
                    }

                    break;

                // Mode 1 works the same way with capturesLeft and capturesRight against the flag
                // limit table.
                case 1:
                    leadingSide = (byte) (capturesLeft > capturesRight ? 0 : 1);
                    limit = flagLimits[goalOption];

                    if ((capturesLeft >= limit || capturesRight >= limit) && limit != -1) {
                        flag2 = true;
                    }

                    break;

                // Mode 2 counts down: the side with the smaller counter leads, and the round ends
                // as soon as either side reaches 0.
                case 2:
                    leadingSide = (byte) (ammoLeft < ammoRight ? 0 : 1);

                    if (ammoLeft == 0 || ammoRight == 0) {
                        flag2 = true;
                    }

                    break;
            }

            // endRound moves the game to state 4, which the next tick turns into the game-over
            // sequence.
            if (flag2) {
                endRound();
                GameCanvas.keyState = 0;
            }
        }

        // The round result message stays up for 3000 ms of playClock after lastScoreTime.
        if (lastSide != -1 && playClock - lastScoreTime > 3000L) {
            lastSide = -1;
        }

        scrollStep = 0;

        if (flag || gameState == 3) {
            scrollStep = 40;
        }

        // Both queues are copied and emptied before any update runs, so objects queued during
        // these updates wait for the next tick; each copy is processed from last to first.
        TextUtil[] pending = spawnQueue.toArray();
        spawnQueue.clear();

        TextUtil[] objects = releasedRoutes.toArray();
        releasedRoutes.clear();

        int i;
        if (pending != null) {
            for (i = pending.length - 1; i >= 0; --i) {
                pending[i].update();
            }
        }

        if (objects != null) {
            for (i = objects.length - 1; i >= 0; --i) {
                objects[i].update();
            }
        }

        TextUtil node;
        TextUtil result1;

        // Each timed spawner counts down by scrollStep; on crossing zero it spawns one randomly
        // chosen tile action at its position with effects enabled, and it stays at or below zero
        // afterwards, so it fires only once.
        for (result1 = timedSpawners.next; result1 != null; result1 = result1.next) {

            if ((node = (TextUtil) result1.item).timer > 0) {

                node.timer -= scrollStep;
                if (node.timer <= 0) {
                    TextUtil.tempArray[0] = node.frames[GameData.randomBelow(node.frames.length)];
                    spawnTiles(TextUtil.tempArray, node.x, node.y, true, node);
                    node.counter = 1;
                }
            }
        }

        // The test point is the player's left edge plus half its height, paired with its top edge;
        // in fixed point this is compared against the trigger boxes.
        if (playerBody != null) {

            int left = playerBody.left + (playerBody.height >> 1);
            int top = playerBody.top;
            TextUtil next;

            // Because the list is sorted by left edge, the scan stops at the first non-zone entry
            // that is not yet passed; zone entries (flag 1) ahead of it are still checked, since
            // their boxes also have a right, top and bottom.
            for (result1 = triggerList.next; result1 != null; result1 = next) {

                node = (TextUtil) result1.item;

                next = result1.next;

                if (node.left < left) {
                    // A zone fires only while the point is inside its box; other entries fire as
                    // soon as the point passes their left edge. Either way, the entry is removed
                    // so it fires only once.
                    if ((node.flags & 0xF) == 1) {
                        if (left <= node.right && top >= node.top && top <= node.bottom) {
                            triggerList.remove(result1);
                            node.update();

                            // After firing, a zone stays active when its count is 0 and its kind
                            // is -2, or when its count is 2, so that leaving it can release its
                            // route later.
                            if (node.count == 0 && node.kind == -2 || node.count == 2) {
                                activeZones.add(node, null);
                            }
                        }
                    } else {
                        triggerList.remove(result1);
                        node.update();
                    }
                } else if ((node.flags & 0xF) != 1) {
                    break;
                }
            }

            // Leaving an active zone's box releases its route once and sets routeIndex to -1, so a
            // later pass does not release it again.
            for (result1 = activeZones.next; result1 != null; result1 = next) {

                node = (TextUtil) result1.item;

                next = result1.next;

                if (left < node.left || left > node.right || top < node.top || top > node.bottom) {
                    activeZones.remove(result1);

                    if (node.routeIndex >= 0) {
                        releaseRoute(node.routeIndex);
                    }

                    node.routeIndex = -1;
                }
            }
        }

        if (gameState == 1) {
            // The first playable tick with a live player body holds play and clears the body's
            // motion and timers.
            if (firstTurn) {
                if (playerBody != null && playerBody.alive) {
                    playHeld = true;
                    firstTurn = false;
                    playerBody.stopped = false;
                    playerBody.velX = playerBody.velY = 0;
                    playerBody.moveTime = 0L;
                    playerBody.clearMotion();
                }
            } else {
                // Hint handling while the panel is open: the 0x2000 key skips the remaining text,
                // the 32 key turns the page, and turning past the last page loads the next text
                // segment. When no text remains, the pending route is released.
                if (playHeld && hintOpen) {
                    hudOffset = 38;

                    if (hudOffset == 38) {
                        hintHidden = false;
                        long result = 0L;

                        if ((GameCanvas.keyState & 0x2000) != 0) {
                            result = 1L;
                            GameCanvas.keyState = 0;
                            hintPages = 0;
                        }

                        if ((GameCanvas.keyState & 32) != 0) {
                            GameCanvas.keyState = 0;
                            ++hintPage;

                            if (hintPage == hintPages) {
                                result = nextHintPage() ? 1L : 0L;
                            }
                        }

                        if (result != 0) {
                            hintPages = 0;
                            releaseRoute(pendingSelection);
                            pendingSelection = -1;
                            --hudOffset;
                        }
                    } else {
                        if ((GameCanvas.keyState & 0x2000) != 0) {
                            GameCanvas.keyState = 0;
                            hudOffset = 38;
                        } else {
                            ++hudOffset;
                        }
                    }
                }

                // A requested advance, or play no longer held, closes the hint panel by setting
                // hudOffset to 0 and marks the hint as shown.
                if (!playHeld || advanceRequested) {

                    if (advanceRequested) {
                        hudOffset = 0;
                    }

                    if (hintOpen) {
                        hudOffset = 0;

                        if (hudOffset == 0) {
                            hintOpen = false;
                        } else {
                            if ((GameCanvas.keyState & 0x2000) != 0) {
                                GameCanvas.keyState = 0;
                                hudOffset = 0;
                            } else {
                                --hudOffset;
                            }
                        }

                        hintHidden = true;
                    }
                }
            }
        }

        // The play clock and the countdown run only in state 1 after the first turn, while playHeld
        // is false; the countdown stops at 0, which the round check above treats as the end.
        if (!playHeld && !firstTurn && gameState == 1) {

            playClock = playClock + 40L;

            if (timeRemaining != -1L) {

                timeRemaining = timeRemaining - 40L;

                if (timeRemaining <= 0L) {
                    timeRemaining = 0L;
                }
            }
        }

        // Every 150 units of clockA the logo visibility flips and one blink is used up; when the
        // last blink is used, the logo is left hidden.
        if (blinkCount > 0 && clockA - lastBlinkTime > 150L) {

            lastBlinkTime = clockA;
            blinkToggle = !blinkToggle;

            --blinkCount;

            if (blinkCount == 0) {
                blinkToggle = false;
            }
        }

        // Update order: solids, hazards, player sprites, enemies and HUD sprites always run;
        // items, pickups and bullets run only in the active or leaving phase; and the background
        // is frozen during a transition.
        tickSprites(solidSprites);
        tickSprites(hazardSprites);
        tickSprites(playerSprites);
        tickSprites(enemySprites);
        tickSprites(ropeEndSprites);

        if (flag || gameState == 3) {
            tickSprites(itemSprites);
            tickSprites(pickupSprites);
            tickSprites(bulletSprites);
        }

        if (!inTransition) {
            tickSprites(backgroundSprites);
        }

        // Every Ball in the solid and hazard lists is marked dirty after its update this tick;
        // both lists must hold only Ball items for the cast.
        markDirty(solidSprites);
        markDirty(hazardSprites);

        // Effect sprites are flushed and the list is emptied on every tick, so an effect lives for
        // one tick unless it is added again.
        for (result1 = effectSprites.next; result1 != null; result1 = result1.next) {

            ((GameData) result1.item).flush();
        }

        effectSprites.clear();

        // The camera moves after all sprites have moved, so the frame draws positions that match.
        updateCamera();

        // The music starts on the first full tick with track 1 plus the level type.
        if (firstFrame) {
            Sprite.playTrack(1 + levelType);
            firstFrame = false;
        }
    }

    /**
     * Returns to the waiting state and restarts the 3000 ms wait from the current game time.
     */
    public final void onPause() {
        gameState = 2;
        GameCanvas.keyState = 0;
        lastMenuTime = gameTime;
    }

    /**
     * After the player's death, the next key press leaves the level through state 3 in update.
     */
    public final void onPlayerDeath() {
        gameState = 3;
        GameCanvas.keyState = 0;
    }

    /**
     * Formats milliseconds as [h:]m:ss, with minutes padded only when hours are shown; for
     * example, 3725000 gives 3725 s, 62 min, 1 h, 2 min and 5 s, so "1:02:05", and 65000 gives
     * "1:05".
     */
    public static String formatTime(long i) {
        long time = i / 1000L;

        i = time / 60L;

        long hours = i / 60L;

        long minutes = i - hours * 60L;

        long seconds = time - i * 60L;

        String result = "";

        if (hours > 0L) {
            result = result + "" + hours + ":";

            if (minutes < 10L) {
                result = result + "0";
            }
        }

        result = result + "" + minutes + ":";

        if (seconds < 10L) {
            result = result + "0";
        }

        return result + seconds;
    }

    /**
     * Pausing saves the current state and opens menu 0 in state 0; the second call restores the
     * saved state. Either way, keys are cleared so the pause key does not repeat.
     */
    public final void togglePause() {

        GameCanvas.keyState = 0;

        if (pauseHeld) {
            gameState = savedState;
        } else {
            savedState = gameState;
            gameState = 0;
            setAction((byte) 0, false);
        }

        pauseHeld = !pauseHeld;
    }

    /**
     * Calls update on every item in the list; every item must be a GameData.
     */
    private static void tickSprites(TextUtil lds) {

        TextUtil node;

        for (node = lds.next; node != null; node = node.next) {
            ((GameData) node.item).update();
        }
    }

    /**
     * The next node is read before the ball is marked, so the walk keeps going even if marking
     * affects the list.
     */
    private static void markDirty(TextUtil lds) {

        TextUtil node = lds.next;

        while (node != null) {
            Ball ball = (Ball) node.item;
            node = node.next;

            ball.dirty = true;
        }
    }

    /**
     * Loads the next segment of pendingText into wrapped pages and returns true when no text
     * remains. Each segment begins with a marker character followed by a selector digit and runs
     * up to the next "$" found after index 1; for example, "$1Hi$0Bye" yields "Hi" with portrait
     * index 0 and leaves "$0Bye".
     */
    public final boolean nextHintPage() {
        if (pendingText == null || pendingText.length() == 0) {

            hintPages = 0;
            hintPage = 0;
            hintLines = null;

            return true;
        }

        String text = pendingText;
        int i = text.length();
        int j;

        if ((j = text.indexOf("$", 1)) != -1) {
            i = j;
        }

        char c;

        // Selector '0' takes the portrait from hintPortraits at playerIcon, '1' uses 0, and any
        // other character looks up hintPortraits through tileIndices.
        if ((c = text.charAt(1)) == '0') {
            hintIndex = hintPortraits[playerIcon];
        } else if (c == '1') {
            hintIndex = 0;
        } else {
            hintIndex = hintPortraits[tileIndices[playerIcon]];
        }

        String s = text.substring(2, i);

        pendingText = pendingText.substring(i, pendingText.length());
        // %U is replaced with the player name and %B with text 238 before wrapping to the view
        // width minus 40 pixels.
        hintLines = TextUtil.wrap(TextUtil.replace(TextUtil.replace(s, "%U", playerLabel(false)), "%B", TextUtil.get(238)), viewWidth - 40, MenuScreen.fontSmall);
        // Pages hold as many lines as fit into 34 pixels; with a 12-pixel font, 2 lines fit, so 5
        // lines make 2 full pages plus 1 for the remainder, 3 pages in all.
        hintLinesPerPage = 34 / MenuScreen.fontSmall.getHeight();
        hintPages = hintLines.length / hintLinesPerPage;

        if (hintLines.length % hintLinesPerPage != 0) {
            ++hintPages;
        }

        hintPage = 0;
        return false;
    }

    /**
     * Draws the sky, the backgrounds, the visible tiles, the sprite lists in layer order, the
     * energy and power bars, the hint panel and the state overlays. Nothing is drawn before the
     * screen is ready or while the player body is missing.
     */
    public final void paint(Graphics graphics) {

        if (exiting) {
            super.paint(graphics);
            return;
        }

        if (super.pendingFlag) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }

        if (super.screenState == 0) {
            return;
        }

        if (playerBody == null) {
            return;
        }

        graphics.setColor(Sprite.skyColor);
        graphics.fillRect(0, 0, viewWidth, viewHeight);

        // A transition replaces the ground band and background sprites with a solid fill and
        // drawTransition.
        if (inTransition) {
            graphics.setColor(-15524793);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            drawTransition(graphics);
        } else {
            graphics.setColor(Sprite.skyColor);
            graphics.fillRect(0, Sprite.skyTop - hudOffset, GameCanvas.screenWidth, Sprite.skyBottom - Sprite.skyTop);
            paintSprites(graphics, backgroundSprites);
        }

        // The visible tile range starts at the column and row where the negative scroll offset
        // falls, clamped at 0, and spans one screen of tiles clamped to the map; the row limit
        // stops at mapHeight - 2.
        short x = (short) (-scrollX / 16);
        short y = (short) (-scrollY / 16);

        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        short k = (short) (x + viewWidth / 16);
        short i = (short) (y + viewHeight / 16);

        if (k >= mapWidth) {
            k = (short) (mapWidth - 1);
        }

        if (i >= mapHeight - 1) {
            i = (short) (mapHeight - 2);
        }

        int col;

        // Java's % keeps the sign, so scrollX = -40 gives a first column of 2 drawn from pixel -8,
        // which leaves the tile partly off screen on the left.
        if (scrollX < 0) {
            col = scrollX % 16;
        } else {
            col = scrollX;
        }

        int row;

        if (scrollY < 0) {
            row = scrollY % 16;
        } else {
            row = scrollY;
        }

        // Screen y of the lowest visible row; rows are drawn upward from it, 16 pixels at a time,
        // because row 0 is the bottom of the map.
        int scrollZ = viewHeight - row - 16 - hudOffset;

        graphics.setColor(-256);

        if (!inTransition) {

            // The far layer scrolls at one third of the tile speed and is repeated across the
            // width, with its bottom edge on the bottom of the view above the hint panel.
            if (Sprite.farBackground != null) {
                int bgY = viewHeight - Sprite.farBackground.height - hudOffset;

                for (int bgX = scrollX / 3 % Sprite.farBackground.width; bgX < viewWidth; bgX += Sprite.farBackground.width) {
                    Sprite.farBackground.drawAt(graphics, bgX, bgY);
                }
            }

            // The near layer scrolls with the tiles and is drawn only while the view is close to
            // the bottom of the map; its height is offset by the level type's path offset.
            if (Sprite.nearBackground != null && y <= Sprite.nearBackground.height / 16 + 1) {
                int bgY = scrollZ + GameData.pathOffsets[levelType] - (1 - y << 4);

                for (int bgX = scrollX % Sprite.nearBackground.width; bgX < viewWidth; bgX += Sprite.nearBackground.width) {
                    Sprite.nearBackground.drawAt(graphics, bgX, bgY);
                }
            }
        }

        // Each row is drawn left to right from the partial first column until the screen width is
        // filled; a tile id of -1 leaves the cell empty.
        for (short t = y; t <= i; ++t) {
            int drawX = col;
            short drawCol = x;

            while (drawX < viewWidth) {
                byte type;

                if ((type = tileMap[drawCol][t]) != -1) {
                    tileImages[type].drawWithMask(graphics, drawX, scrollZ);
                }

                drawX += 16;
                drawCol++;
            }

            scrollZ -= 16;
        }

        // fill the rows above the map with the first tile
        if (scrollZ > -16 && levelType == 2) {
            for (; scrollZ > -16; scrollZ -= 16) {
                int drawX = col;

                for (short drawCol = x; drawCol <= k; ++drawCol) {
                    tileImages[0].drawAt(graphics, drawX, scrollZ);
                    drawX += 16;
                }
            }
        }

        // Layer order, from back to front: enemies, the right boss end, items, hazards, the left
        // boss end, solids, player sprites, pickups and bullets.
        paintSprites(graphics, enemySprites);

        if (bossRight != null && bossRight.hitPoints != -2) {
            bossRight.draw(graphics, scrollX, -scrollY - hudOffset);
        }

        paintSprites(graphics, itemSprites);
        paintSprites(graphics, hazardSprites);

        if (bossLeft != null && bossLeft.hitPoints != -2) {
            bossLeft.draw(graphics, scrollX, -scrollY - hudOffset);
        }

        paintSprites(graphics, solidSprites);
        paintSprites(graphics, playerSprites);
        paintSprites(graphics, pickupSprites);
        paintSprites(graphics, bulletSprites);
        drawHud(graphics);

        // Outside mode 1, the energy bar fills 39 pixels in proportion to energy out of 255; for
        // example, 128 gives 128 * 39 / 255 = 19 pixels. Its colour changes below 100.
        if (gameMode != 1) {
            graphics.setColor(-16777216);
            graphics.drawRect(15, viewHeight - 3 - 4, 40, 4);
            graphics.setColor(-1);
            graphics.fillRect(16, viewHeight - 3 - 4 + 1, 39, 3);
            graphics.setColor(energy < 100 ? -43657 : -16776961);
            graphics.fillRect(16, viewHeight - 3 - 4 + 1, energy * 39 / 255, 3);
            Sprite.sprites[18][0].drawAt(graphics, 10, viewHeight - 4 - 4);

            // The power bar fills power / maxPower of its inner width; for example, an inner width
            // of 99 with power 50 and maxPower 100 gives 49 pixels. The shift by 8 and back
            // cancels out.
            if (maxPower > 0) {
                int barX = Sprite.sprites[18][0].width + 7 + 40 + 5;
                int barY = viewHeight - 4 - 4;
                int barWidth = viewWidth - 2 - Sprite.sprites[83][0].width - barX;
                graphics.setColor(0, 0, 0);
                graphics.drawRect(barX, barY, barWidth, 6);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(barX + 1, barY + 1, barWidth - 1, 5);
                barWidth--;
                int fill = (barWidth * power << 8) / maxPower >> 8;
                graphics.setColor(204, 34, 153);
                graphics.fillRect(barX + 1, barY + 1, fill, 5);
            }
        }

        // The hint panel rises from the bottom by hudOffset pixels, with a 2-pixel border line at
        // its top.
        if (hintOpen) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, viewHeight - hudOffset, viewWidth, 2);
            graphics.setColor(-2434342);
            graphics.fillRect(0, viewHeight - hudOffset + 2, viewWidth, hudOffset - 2);

            if (hintHidden) {
                if (hudOffset > 6) {
                }
            } else {
                // Portrait choice: hintIndex + 1, where a 1 drops to 0 on one roll out of five;
                // values of 1 or less use portrait 8 and others subtract 2. The result is offset
                // into sprite group 37, so hintIndex 3 gives sprites[39].
                int portrait = 1 + hintIndex;

                if (portrait == 1) {
                    if (GameData.randomBelow(5) != 1) {
                        portrait = 1;
                    } else {
                        portrait = 0;
                    }
                }

                if (portrait <= 1) {
                    portrait = 8;
                } else {
                    portrait -= 2;
                }

                int boxY = viewHeight - hudOffset + 4;
                Sprite sprite = Sprite.sprites[portrait + 37][0];

                graphics.setColor(121, 64, 141);
                graphics.fillRect(2, boxY, 32, 32);
                graphics.setColor(0);
                graphics.drawRect(2, boxY, 32, 32);

                sprite.drawAt(graphics, 2 + (32 - sprite.width >> 1) + 1, boxY + (32 - sprite.height >> 1));

                if (hintPages > 0) {
                    graphics.setColor(-16777216);
                    graphics.setFont(MenuScreen.fontSmall);

                    int lineHeight = MenuScreen.fontSmall.getHeight();

                    // The current page shows the lines from hintPage times hintLinesPerPage,
                    // capped at the last wrapped line.
                    int first = hintLinesPerPage * hintPage;

                    int last = first + hintLinesPerPage;

                    if (last > hintLines.length) {
                        last = hintLines.length;
                    }

                    int lineY = viewHeight - hudOffset + lineHeight / 2 + 1;

                    for (; first < last; ++first) {
                        graphics.drawString(hintLines[first], 38, lineY - 1, Graphics.LEFT | Graphics.TOP);
                        lineY += lineHeight;
                    }

                    // The two soft key labels are drawn first in black, one pixel down and to the
                    // right, and then in white, giving them a shadow.
                    String result = TextUtil.get(242) + TextUtil.get(228);
                    String result1 = TextUtil.get(238) + TextUtil.get(229);

                    graphics.setColor(0);
                    graphics.drawString(result, 3, screenHeight - hudOffset - lineHeight + 2 - 1, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(result1, screenWidth - softkeyIcon.width - 2, screenHeight - hudOffset - lineHeight + 2 - 1, Graphics.RIGHT | Graphics.TOP);

                    graphics.setColor(-1);
                    graphics.drawString(result, 2, screenHeight - hudOffset - lineHeight + 2 - 1 - 1, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(result1, screenWidth - softkeyIcon.width - 2 - 1, screenHeight - hudOffset - lineHeight + 2 - 1 - 1, Graphics.RIGHT | Graphics.TOP);
                }
            }
        }

        if (blinkToggle) {
            Sprite sprite;
            (sprite = Sprite.logoSprite).drawAt(graphics, viewWidth - sprite.width - 5, viewHeight - sprite.height >> 1);
        }

        // A flash covers one frame and is cleared as it is drawn.
        if (flashScreen) {
            flashScreen = false;
            graphics.setColor(-1);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
        }

        String a = null;
        boolean drawPrompt = false;

        switch (gameState) {
            // State 0, and state 5 after its 2000 ms delay, replace the whole frame with a black
            // screen, a frame outline and the title from the inherited menu.
            case 0:
            case 5:
                if (gameState != 0 && gameTime - deathTime <= 2000L) {
                    break;
                }

                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(-1);
                graphics.drawRect(-1, 15, screenWidth + 2, screenHeight - 40 + 10 + 7);
                paintMenu(graphics);
                break;

            case 2:
                a = TextUtil.get(231);
                drawPrompt = true;
                break;

            case 3:
                a = TextUtil.get(232);
                drawPrompt = true;
                break;
        }

        // The prompt text is wrapped and centred vertically as a block: with a display height of
        // 200 and two 14-pixel lines, the first line starts at (200 - 32) >> 1 = 84.
        if (a != null) {
            String[] lines = TextUtil.wrap(a, screenWidth - 10, MenuScreen.fontSmall);
            int lineHeight = MenuScreen.fontSmall.getHeight();

            graphics.setFont(MenuScreen.fontSmall);

            int lineY = screenHeight - (lineHeight + 2) * lines.length >> 1;

            for (int j = 0; j < lines.length; ++j) {
                Sprite.drawOutlinedText(graphics, lines[j], screenWidth >> 1, lineY);
                lineY += lineHeight + 2;
            }
        }

        if (blinkFlag && drawPrompt) {
            graphics.setColor(16777215);
            graphics.drawString(TextUtil.get(230), screenWidth >> 1, (screenHeight >> 1) + 30, Graphics.HCENTER | Graphics.TOP);
        }

        // In play, the soft key icon sits in the bottom-left corner above the hint panel.
        if (gameState == 1) {
            softkeyIcon.drawAt(graphics, 1, screenHeight - softkeyIcon.height - hudOffset - 1);
        }
    }

    /**
     * Draws the mode 1 HUD at the top right: two side icons with that mode's score pair, the slot
     * icons for modeIndex 2, a centred countdown at the bottom, and the round result message.
     */
    public final void drawHud(Graphics graphics) {
        if (gameMode == 1) {
            int padding = 2;

            Sprite[] hudIcons = Sprite.sprites[70];

            int spriteX = viewWidth - padding - hudIcons[0].width;
            int spriteY = hudIcons[0].height + 1;

            hudIcons[1].drawAt(graphics, spriteX, 2);
            hudIcons[0].drawAt(graphics, spriteX, spriteY + padding);

            if (modeIndex == 0) {
                Sprite.drawNumber(graphics, "" + scoreLeft, spriteX + 30, 4, 2);
                Sprite.drawNumber(graphics, "" + scoreRight, spriteX + 30, spriteY + padding + padding, 2);
            } else if (modeIndex == 1) {
                Sprite.drawNumber(graphics, "" + capturesLeft, spriteX + 30, 4, 2);
                Sprite.drawNumber(graphics, "" + capturesRight, spriteX + 30, spriteY + padding + padding, 2);
            } else if (modeIndex == 2) {
                // Counters are shown in thousands, so each 100000 taken off by onSpriteDestroyed
                // lowers the number shown by 100.
                Sprite.drawNumber(graphics, "" + (ammoLeft / 1000), spriteX + 22, 4, 4);
                Sprite.drawNumber(graphics, "" + (ammoRight / 1000), spriteX + 22, spriteY + padding + padding, 4);

                int spriteY1 = spriteY + padding + spriteY;

                Sprite[] pickupIcons = Sprite.sprites[23];

                int spriteX1 = viewWidth;

                // Slot icons are laid out from right to left below the counters: type 0 uses frame
                // 2, type 1 uses frame 1, and any other type, including the starting -1, uses
                // frame 0.
                if (pointOwners != null) {
                    int count = pointOwners.length;

                    while (--count >= 0) {
                        spriteX1 -= pickupIcons[0].width + 2;

                        byte ammoTypeWithDamage = pointOwners[count];
                        int iconFrame = 0;

                        if (ammoTypeWithDamage == 0) {
                            iconFrame = 2;
                        }

                        if (ammoTypeWithDamage == 1) {
                            iconFrame = 1;
                        }

                        pickupIcons[iconFrame].drawAt(graphics, spriteX1, spriteY1);
                    }
                }
            }

            if (timeRemaining != -1L) {
                String timeText = formatTime(timeRemaining);

                Sprite clockIcon = Sprite.sprites[21][0];

                // The clock is centred on the assumption that each character is 5 pixels wide,
                // plus the icon width.
                int clockX = viewWidth - 5 * timeText.length() - clockIcon.width >> 1;
                int clockY = viewHeight - 9 + 1;

                clockIcon.drawAt(graphics, clockX, clockY);
                Sprite.drawNumber(graphics, timeText, clockX + 1 + clockIcon.width, clockY, 0);
            }

            if (lastSide != -1) {

                boolean leftSide = lastSide == 0;
                int winnerColor = leftSide ? -14251598 : -2875337;

                int messageHeight = MenuScreen.fontSmall.getHeight();
                int screenCenterX = screenWidth >> 1;

                // The two message lines are centred as a block in the upper half of the view; each
                // one has a black shadow one pixel to the right, with the first line coloured by
                // side.
                int baseY = (viewHeight >> 1) - messageHeight * 2 >> 1;
                String roundResultText = TextUtil.get(leftSide ? 116 : 117);
                String matchResultText = TextUtil.get(118);

                graphics.setColor(0);
                graphics.drawString(roundResultText, screenCenterX + 1, baseY + 1 - 1, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(matchResultText, screenCenterX + 1, baseY + messageHeight + 1 - 1, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(winnerColor);
                graphics.drawString(roundResultText, screenCenterX, baseY - 1, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(-1);
                graphics.drawString(matchResultText, screenCenterX, baseY + messageHeight - 1, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Draws every GameData in the list with the same offsets as the tiles; the y offset is negated
     * and raised by the hint panel height.
     */
    private void paintSprites(Graphics graphics, TextUtil lds) {

        TextUtil node;

        for (node = lds.next; node != null; node = node.next) {
            ((GameData) node.item).draw(graphics, scrollX, -scrollY - hudOffset);
        }
    }

    /**
     * Reads the level stream in this order: width, height, run-length tile rows, objects, tile
     * action pairs, spawn patterns, routes and an optional portal block. It closes the stream,
     * then derives the floating segments, the per-row segment tables, the column surface heights
     * and the walk limits.
     */
    private void loadLevel(DataInputStream inputStream) throws IOException {
        visibleTiles = visibleTilesByLevel[levelType];
        walkableTiles = walkableTilesByLevel[levelType];
        tileBank = tileBankByLevel[levelType];
        itemTiles = itemFlagsByLevel[levelType];

        // The top bit of the width is masked off, so only 15 bits give the width.
        mapWidth = inputStream.readShort() & 0x7FFF;
        mapHeight = inputStream.readShort();
        worldWidth = mapWidth << 4;
        worldHeight = mapHeight << 4;
        tileMap = null;
        tileMap = new byte[mapWidth][mapHeight];

        // run-length encoded rows, stored bottom-up
        for (int row = 0; row < mapHeight; ++row) {
            // A code byte with its high bit set means that the next byte repeats (code & 0x7F)
            // times: 0x83 followed by 5 writes 5 into this column and the next two, and the loop's
            // ++col moves past them.
            for (int col = 0; col < mapWidth; ++col) {

                byte code = inputStream.readByte();

                if ((code & 0x80) != 0) {
                    byte value = inputStream.readByte();
                    byte count = (byte) ((code & 0x7F) - 1);

                    col += count;

                    for (; count >= 0; --count) {
                        tileMap[col - count][mapHeight - 1 - row] = value;
                    }
                } else {

                    // A literal copies bit 6 into bit 7, so 0x45 stores -59, and 0x7F becomes -1,
                    // the empty cell.
                    tileMap[col][mapHeight - 1 - row] = (byte) (code | (code & 0x40) << 1);
                }
            }
        }

        ++loadProgress;

        // Gives each visible tile id, from the highest down, the next free id counted down from
        // the top of the image table; for example, with 10 images and only ids 9 and 5 visible, 9
        // maps to 9 and 5 maps to 8.
        byte[] nextIndex = new byte[tileImages.length];

        int remainingWalkable = tileImages.length - 1;

        for (int i = remainingWalkable; i >= 0; --i) {
            if (visibleTiles[i]) {
                nextIndex[i] = (byte) remainingWalkable;

                --remainingWalkable;
            }
        }

        // A walkable tile with the level type's top tile directly above it is replaced with its
        // remapped id when that id is above 0.
        for (int col = 0; col < mapWidth; ++col) {
            for (int row = mapHeight - 1; row >= 0; --row) {
                byte id;
                if ((id = tileMap[col][row]) == -1 || !walkableTiles[id]) {
                    continue;
                }

                if (row >= mapHeight - 1) {
                    continue;
                }

                byte typeAbove;
                if ((typeAbove = tileMap[col][row + 1]) != topTileByLevel[levelType] || nextIndex[id] <= 0) {
                    continue;
                }

                tileMap[col][row] = nextIndex[id];
            }
        }

        ++loadProgress;

        // Counts are read as signed bytes, so each section holds at most 127 entries.
        byte count = inputStream.readByte();

        levelObjects = new TextUtil[count];

        for (int i = 0; i < count; ++i) {

            levelObjects[i] = new TextUtil(inputStream, (byte) 0);
        }

        ++loadProgress;

        if ((count = inputStream.readByte()) > 0) {
            tileParams = new byte[count];
            tileActions = new byte[count];

            for (int i = 0; i < count; ++i) {
                tileActions[i] = inputStream.readByte();
                tileParams[i] = inputStream.readByte();
            }
        }

        ++loadProgress;

        if ((count = inputStream.readByte()) > 0) {
            spawnPatterns = new TextUtil[count];

            for (int i = 0; i < count; ++i) {
                spawnPatterns[i] = new TextUtil(inputStream, (byte) 1);
            }
        }

        ++loadProgress;

        count = inputStream.readByte();
        routes = new TextUtil[count];

        for (int i = 0; i < count; ++i) {

            routes[i] = new TextUtil(inputStream, (byte) 2);
        }

        ++loadProgress;

        // The portal block is present only when its flag byte is nonzero; it then holds the portal
        // count and, for each ordered pair of different portals, a flag byte followed by a value
        // byte when the flag is nonzero.
        if (inputStream.readByte() != 0) {
            portalCount = inputStream.readByte();
            portalLinks = new byte[portalCount][portalCount][2];

            for (int row = 0; row < portalCount; ++row) {
                for (int col = 0; col < portalCount; ++col) {

                    if (row != col) {
                        byte[] buffer = portalLinks[row][col];
                        byte flags = inputStream.readByte();

                        buffer[0] = flags;

                        if (flags != 0) {
                            portalLinks[row][col][1] = inputStream.readByte();
                        }
                    }
                }
            }
        }

        ++loadProgress;

        // The caller's stream is closed here, after the last section.
        inputStream.close();

        TextUtil[] rows = new TextUtil[mapHeight];

        for (int i = 0; i < mapHeight; ++i) {
            rows[i] = new TextUtil();
        }

        // connected[col] stays true while the column is solid from the bottom up; the first
        // walkable tile with no walkable tile above it sets the column's surface height in
        // columnHeights and clears the flag.
        boolean[] connected = new boolean[mapWidth];
        int col;

        for (int i = 0; i < mapWidth; ++i) {
            connected[i] = true;
        }

        TextUtil root = new TextUtil();

        emptyCell = new TextUtil(0, 0, mapWidth);

        root.add(emptyCell, null);
        GameData.columnHeights = new byte[mapWidth];

        // row + 1 is read, so the top row is skipped
        for (int row = 0; row < mapHeight - 1; ++row) {
            for (col = 0; col < mapWidth; ++col) {
                byte typeBelow;

                if ((typeBelow = tileMap[col][row]) == -1 || !walkableTiles[typeBelow]) {
                    continue;
                }

                // A walkable tile in a column above its surface starts a floating segment that
                // runs right across consecutive walkable tiles; for example, walkable tiles in
                // columns 4 to 6 of a row give a segment at column 4 of length 3. The outer loop
                // then continues after the run.
                if (!connected[col]) {

                    int startCol = col;
                    int startRow = row;
                    col++;
                    byte currentType;

                    for (; col < mapWidth && (currentType = tileMap[col][row]) != -1 && walkableTiles[currentType]; ++col) {
                    }
                    col = col - 1;

                    TextUtil segment = new TextUtil(startCol, startRow, col + 1 - startCol);

                    root.add(segment, null);
                    rows[row].add(segment, null);
                } else {
                    byte typeAbove;
                    connected[col] = (typeAbove = tileMap[col][row + 1]) != -1 && walkableTiles[typeAbove];

                    if (!connected[col]) {
                        GameData.columnHeights[col] = (byte) row;
                    }
                }
            }
        }

        // Segments were added to each row from left to right, so each row table is ordered by
        // start column.
        rowSegments = new TextUtil[mapHeight][];

        for (int i = 0; i < mapHeight; ++i) {

            rowSegments[i] = rows[i].toArray();

            rows[i].clear();
            rows[i] = null;
        }

        segments = root.toArray();
        int height = segments.length;

        root.clear();

        // The size field of each segment is reused to store its index in segments.
        for (int i = 0; i < height; ++i) {

            segments[i].size = i;
        }

        // walkStartCol[c] is the last column at or left of c whose surface is at least 2 rows
        // lower than the column to its left, or 0 when there is none; for example, heights
        // 5,5,2,2,6 give 0,0,2,2,2.
        walkStartCol = new short[mapWidth];
        walkEndCol = new short[mapWidth];

        remainingWalkable = 0;
        byte stableHeight = GameData.columnHeights[0];

        for (col = 1; col < mapWidth; ++col) {
            byte sampleHeight;

            if ((sampleHeight = GameData.columnHeights[col]) < stableHeight - 1) {

                remainingWalkable = col;
            }

            stableHeight = sampleHeight;
            walkStartCol[col] = (short) remainingWalkable;
        }

        // walkEndCol is built the same way from the right, storing the column found plus 1, except
        // for the last column, which stores itself; for example, heights 5,5,2,2,6 give 4
        // everywhere.
        remainingWalkable = mapWidth - 1;
        stableHeight = GameData.columnHeights[remainingWalkable];
        walkEndCol[remainingWalkable] = (short) remainingWalkable;

        for (col = mapWidth - 2; col >= 0; --col) {
            byte sampleHeight;

            if ((sampleHeight = GameData.columnHeights[col]) < stableHeight - 1) {

                remainingWalkable = col;
            }

            stableHeight = sampleHeight;
            walkEndCol[col] = (short) (remainingWalkable + 1);
        }
    }

    /**
     * Converts fixed-point world coordinates to a tile (16384 units per tile), then returns the
     * floating segment in that row that covers the column, treating the segment's counter as its
     * length. Integer division truncates toward zero, so coordinates from -16383 to -1 map to
     * column 0 rather than failing the range check.
     */
    public final TextUtil cellAt(int worldX, int worldY) {
        int col = worldX / 16384;
        int row = worldY / 16384;

        if (row < 0 || row >= mapHeight || col < 0 || col >= mapWidth) {
            return emptyCell;
        }

        TextUtil[] rowSegments;

        if ((rowSegments = this.rowSegments[row]) != null) {

            for (TextUtil segment : rowSegments) {

                if (segment.x > col) {
                    break;
                }

                if (col < segment.x + segment.counter) {
                    return segment;
                }
            }
        }

        return emptyCell;
    }

    /**
     * Side 0 raises scoreLeft, and any other side raises scoreRight; destroying the player body
     * also adds 500 to the bonus, and in modeIndex 2 the destroyed sprite's side loses 100000 from
     * its counter.
     */
    public final void onSpriteDestroyed(GameData sprite) {

        if (sprite.side == 0) {

            scoreLeft++;

            if (sprite == playerBody) {
                GameData.bonus += 500L;
            }
        } else {

            scoreRight++;
        }

        if (modeIndex == 2) {
            reduceCounter(sprite.side, 100000);
        }
    }

    /**
     * Only sides 0 and 1 change a counter; both counters are clamped at 0, and nothing changes
     * while ammoLeft is -1.
     */
    public final void reduceCounter(byte side, int amount) {

        if (ammoLeft == -1) {
            return;
        }

        if (side == 0) {
            ammoLeft -= amount;
        } else if (side == 1) {
            ammoRight -= amount;
        }

        if (ammoLeft < 0) {
            ammoLeft = 0;
        }

        if (ammoRight < 0) {
            ammoRight = 0;
        }
    }

    /**
     * While locked, the camera aim eases toward the follow point by cameraSpeed per tick on each
     * axis without passing it, or jumps there when easeCamera is false. On arrival it unlocks and
     * releases the focus route, but it goes on following only when the owner is the player body;
     * otherwise the aim is held where it is. Without a lock, the aim tracks the player centre.
     */
    private void updateCamera() {
        if (cameraLocked || followingTarget) {
            if (cameraLocked) {
                int left;
                int top;

                if (followTarget != null) {
                    left = followTarget.x;
                    top = followTarget.y;
                } else {
                    left = followOwner.left + followOwner.width / 2;
                    top = followOwner.top + followOwner.height / 2;
                }

                if (left < targetX) {
                    targetX -= cameraSpeed;

                    if (targetX < left) {
                        targetX = left;
                    }
                } else {
                    targetX += cameraSpeed;

                    if (targetX > left) {
                        targetX = left;
                    }
                }

                if (top < targetY) {
                    targetY -= cameraSpeed;

                    if (targetY < top) {
                        targetY = top;
                    }
                } else {
                    targetY += cameraSpeed;

                    if (targetY > top) {
                        targetY = top;
                    }
                }

                if (!easeCamera) {
                    targetX = left;
                    targetY = top;
                }

                if (targetX == left && targetY == top) {
                    cameraLocked = false;

                    if (focusTarget >= 0) {

                        releaseRoute(focusTarget);
                    }

                    focusTarget = 0;
                    if (followOwner == playerBody) {

                        followingTarget = false;
                    }
                }
            }
        } else if (playerBody != null) {
            targetX = playerBody.left + playerBody.width / 2;
            targetY = playerBody.top + playerBody.height / 2;
        }

        // The horizontal aim is clamped so that half a view fits inside the bounds on each side;
        // if the bounds are narrower than the view, the right-hand clamp is applied last and wins.
        int targetLeft = targetX;
        int targetTop = targetY;
        int halfWidth = halfViewWidth << 10;

        if (targetLeft < GameData.minX + halfWidth) {

            targetLeft = GameData.minX + halfWidth;
        }

        if (targetLeft > GameData.maxX - halfWidth) {

            targetLeft = GameData.maxX - halfWidth;
        }

        clampedX = targetLeft;

        cameraY = targetTop;
        viewLeft = targetLeft - halfWidth - 20000;
        viewRight = targetLeft + halfWidth + 20000;

        // Rounds fixed point to the nearest pixel: 5000 + 512 = 5512, and 5512 >> 10 = 5. The
        // halfWidth variable is reused here for the pixel y.
        targetLeft = targetLeft + 512 >> 10;
        halfWidth = targetTop + 512 >> 10;

        // Centres the aim in the view, then clamps so that neither world edge leaves a gap: with a
        // half view of 88 and an aim at pixel 300, scrollX is -212.
        scrollX = (short) (halfViewWidth - targetLeft);

        if (scrollX > 0) {
            scrollX = 0;
        } else if (scrollX < viewWidth - worldWidth) {
            scrollX = (short) (viewWidth - worldWidth);
        }

        // Vertical scroll is clamped only at 0 and is pinned there once enableBoss has set
        // lockVertical.
        scrollY = (short) (halfViewHeight - halfWidth);

        if (scrollY > 0 || lockVertical) {

            scrollY = 0;
        }
    }

    /**
     * Starts a camera move toward either a TextUtil point or the centre of an owner; speed is
     * given in pixels per tick and is stored in fixed point.
     */
    public final void followTargetAt(TextUtil target, GameData owner, byte focusIndex, boolean ease, byte speed) {
        followingTarget = true;
        cameraLocked = true;
        followOwner = owner;
        followTarget = target;
        focusTarget = focusIndex;
        easeCamera = ease;
        cameraSpeed = speed << 10;
    }

    /**
     * Lowers a route's reference count and queues the route for an update once the count is 0 or
     * below; every later release queues it again, and negative ids are ignored.
     */
    public final void releaseRoute(int id) {

        if (id < 0) {
            return;
        }

        if (--routes[id].counter <= 0) {
            releasedRoutes.add(routes[id], null);
        }
    }

    /**
     * Bounds are in fixed-point world units and are used by updateCamera to clamp the horizontal
     * aim.
     */
    public final void setBounds(int left, int right) {
        GameData.minX = left;
        GameData.maxX = right;
    }

    /**
     * Opens the bounds to the whole world and restarts the aim from the last clamped position, so
     * the camera does not jump.
     */
    public final void resetCamera() {
        GameData.minX = 0;
        GameData.maxX = worldWidth << 10;
        targetX = clampedX;
        targetY = cameraY;
    }

    public final void spawnAt(int id) {
        spawnQueue.add(levelObjects[id], null);
    }

    /**
     * The next tick turns state 4 into the game-over sequence; the power bar is emptied.
     */
    public final void endRound() {

        playHeld = true;
        gameState = 4;
        power = 0;
    }

    /**
     * Picks a random location from the left or right spawn list by skipping randomBelow(size)
     * nodes from the first one; the chosen list must not be empty.
     */
    public final TextUtil getRoute(boolean playerSide) {
        TextUtil rootRoute = leftSpawns;

        if (!playerSide) {

            rootRoute = rightSpawns;
        }

        TextUtil route;
        TextUtil node = rootRoute.next;
        route = (TextUtil) node.item;
        int skip = GameData.randomBelow(rootRoute.size);

        for (int i = 0; i < skip; ++i) {
            node = node.next;
            route = (TextUtil) node.item;
        }

        return route;
    }

    /**
     * Creates up to three balls from MenuScreen.levelSlots, where entry pair i is slot and skin
     * and a slot of -1 skips it; only index 1 uses a left route and the rest use right routes. The
     * player takes index 0 from the left, and each ball is then linked to its partner and to the
     * other pair.
     */
    public final void buildBalls() {
        TextUtil route;

        balls = new Ball[4];

        boolean primary = true;

        for (int i = 1; i < 4; ++i) {
            byte slot = MenuScreen.levelSlots[i << 1];
            byte skin = MenuScreen.levelSlots[(i << 1) + 1];

            if (slot != -1) {
                route = getRoute(primary);
                balls[i] = new Ball(route.x >> 10, route.y >> 10, skin, primary);
            }

            primary = false;
        }

        route = getRoute(true);
        balls[0] = playerBody = new Ball((byte) 0, route.x >> 10, route.y >> 10, solidSprites, MenuScreen.levelSlots[1]);
        playerBody.skin = MenuScreen.playerIcon;

        for (int i = 0; i < 4; ++i) {
            Ball ball = balls[i];

            if (ball == null) {
                continue;
            }

            // Indices 0 and 1 point to each other through ballA and to 2 and 3 through ballB and
            // ballC; indices 2 and 3 do the same the other way round, so 2 pairs with 3.
            if (i < 2) {
                ball.ballA = balls[(i + 1) % 2];
                ball.ballB = balls[2];
                ball.ballC = balls[3];
            } else {

                ball.ballA = balls[(i + 1) % 2 + 2];
                ball.ballB = balls[0];
                ball.ballC = balls[1];
            }
        }

        for (int i = 1; i < 4; ++i) {
            if (balls[i] != null) {

                balls[i].setTarget(null);
            }
        }

        // modeIndex 2 places one point on each point spot and starts each with no owner and take
        // times of 1000 and 1000; modeIndex 1 places one flag per side and two switches with
        // opposite sides.
        if (modeIndex == 2) {

            int count = pointSpots.size;
            pointOwners = new byte[count];
            slotOwners = new GameData[count];
            pointTakeTimes = new short[count][2];

            TextUtil node = pointSpots.next;
            int index = 0;

            while (node != null) {
                TextUtil slotLocation = (TextUtil) node.item;
                node = node.next;

                slotOwners[index] = GameData.spawnBattleObject(this, 1, slotLocation.x, slotLocation.y);
                slotOwners[index].slot = (byte) index;
                ++index;
            }

            for (int i = 0; i < count; ++i) {
                pointOwners[i] = -1;

                pointTakeTimes[i][0] = 1000;
                pointTakeTimes[i][1] = 1000;
            }
        } else if (modeIndex == 1) {
            route = getRoute(true);
            GameData.spawnBattleObject(this, 0, route.x, route.y);

            route = getRoute(false);
            GameData.spawnBattleObject(this, 0, route.x, route.y);

            TextUtil slotLocation = leftSwitchSpot;

            leftSwitch = GameData.spawnBattleObject(this, 2, slotLocation.x, slotLocation.y);
            leftSwitch.side = 0;
            leftSwitch.kind = 3;

            slotLocation = rightSwitchSpot;
            rightSwitch = GameData.spawnBattleObject(this, 2, slotLocation.x, slotLocation.y);
            rightSwitch.side = 1;
            rightSwitch.kind = 2;
        }

        // The camera is moved to the new player at once, so the first frame is already centred.
        updateCamera();

        ballsBuilt = true;
    }

    /**
     * In mode 1, spawn points are only collected into the side lists, with a flag placed when
     * spawnNow is set; otherwise only side 0 with index 0 creates the player body, at the location
     * converted to pixels.
     */
    public final void spawnBall(byte side, byte index, TextUtil location, boolean spawnNow) {

        if (gameMode == 1) {
            if (side == 0) {
                leftSpawns.add(location, null);
            } else {
                rightSpawns.add(location, null);
            }

            if (spawnNow) {
                GameData.spawnBattleObject(this, 0, location.x, location.y);
            }

            return;
        }

        if (side == 0 && index == 0) {
            playerBody = new Ball((byte) 0, location.x >> 10, location.y >> 10, solidSprites, playerIcon);
            playerBody.skin = MenuScreen.playerIcon;
            updateCamera();
        }
    }

    /**
     * Runs each tile action in the list from last to first; each id indexes tileActions and
     * tileParams, and a null list does nothing.
     */
    public final void spawnTiles(byte[] tileIds, int x, int y, boolean spawnEffectAndTrigger, TextUtil sourceRecord) {
        if (tileIds == null) {
            return;
        }

        for (int i = tileIds.length - 1; i >= 0; --i) {
            byte id = tileIds[i];

            byte type = tileActions[id];
            byte specialBehavior = tileParams[id];

            switch (type) {
                case -1:
                case 0:
                    break;

                // Action 12 places four effects starting 6 tiles left of the view edge, each
                // further left by 90000 / (k + 1) and each a quarter view height higher, beginning
                // one row above that column's surface; it then sets comboCount to 4.
                case 12:
                    int interval = (viewHeight << 10) / 4;
                    int px = viewLeft - 98304;
                    int py = GameData.surface(px);

                    for (int k = 0; k < 4; ++k) {
                        px -= 90000 / (k + 1);
                        py += interval;
                        GameData.spawnEffect(null, this, GameData.BOMB, px >> 10, py >> 10, 0);
                    }

                    comboCount = 4;
                    break;

                // Action 14 creates a non-collidable side 1 sprite at the given point and adds it
                // to the player sprite list.
                case 14:
                    GameData enemy;
                    (enemy = new GameData()).configure((byte) 11, x >> 10, y >> 10, 25, 18, false);
                    enemy.lifeMs = 300;
                    enemy.hitPoints = 300;
                    enemy.image = Sprite.sprites[58];
                    enemy.kind = 2;
                    enemy.group = playerSprites;
                    enemy.group.add(enemy, null);
                    enemy.collidable = false;
                    enemy.side = 1;
                    break;

                default:
                    // Any other action creates a GameData of that type with its parameter; with
                    // effects enabled it also gets two random values, from randomBelow(4) and from
                    // 5 plus randomBelow(3).
                    if (spawnEffectAndTrigger) {
                        new GameData(x >> 10, y >> 10, GameData.randomBelow(4), 5 + GameData.randomBelow(3), type, specialBehavior).sourceRecord = sourceRecord;
                    } else {
                        new GameData(x >> 10, y >> 10, 0, 0, type, specialBehavior).sourceRecord = sourceRecord;
                    }

                    break;
            }
        }
    }

    public static void attachFollower(TextUtil parent, byte kind, short delay) {
        parent.follower = new GameData(parent, kind, delay);
    }

    /**
     * Spawns pattern.count enemies for the parent and raises its counter once for each. Unless
     * immediateSpawn is set, each enemy appears one tile beyond the left or right camera edge, one
     * row above the surface, with up to 2 pixels of random x.
     */
    public final void spawnPattern(TextUtil parent, byte id, boolean immediateSpawn) {
        TextUtil pattern = spawnPatterns[id];

        for (int i = 0; i < pattern.count; ++i) {
            ++parent.counter;

            int spawnX = parent.x;
            int spawnY = parent.y;

            if (!immediateSpawn) {
                // The camera edges are both 0 until updateCamera first runs, so they are computed
                // here before they are used.
                if (viewLeft == viewRight) {
                    updateCamera();
                }

                int side;
                // The low four bits of the pattern's flags choose the side: 2 picks one at random,
                // and negative values are flipped.
                if ((side = pattern.flags & 0xF) == 2) {
                    side = GameData.randomBelow(2);
                }

                if (side < 0) {
                    side = -side;
                }

                int offset;
                int boundary;
                if (side == 0) {
                    boundary = viewLeft;
                    offset = -1;
                } else {
                    boundary = viewRight;
                    offset = 1;
                }

                // The edge column is kept from 1 to mapWidth - 3, so that the surface lookup stays
                // inside the map.
                int column;
                if ((column = boundary / 16384 + offset) <= 0) {
                    column = 1;
                }

                if (column >= mapWidth - 2) {
                    column = mapWidth - 3;
                }

                int height = GameData.columnHeights[column] + 1;

                spawnX = (column << 14) + GameData.randomBelow(2048);
                spawnY = (height << 14) + 10240;
            }

            // x is kept at least 24576 units (24 pixels) inside both world limits.
            if (spawnX < 24576) {

                spawnX = 24576;
            }

            if (spawnX + 24576 >= GameData.worldLimit) {
                spawnX = GameData.worldLimit - 24577;
            }

            Ball spawnedEnemy;

            // Kind 3 and above become generic balls in the hazard list for solid patterns or the
            // solid list otherwise; kind 2 becomes ballB on lane 2, and lower kinds become ballA
            // with the skin chosen by playerIcon.
            if (pattern.kind >= 3) {
                spawnedEnemy = new Ball(parent, pattern, pattern.kind, (byte) pattern.size, spawnX, spawnY, pattern.solid ? hazardSprites : solidSprites);
            } else if (pattern.kind == 2) {
                spawnedEnemy = new Ball(spawnX >> 10, spawnY >> 10, 3, !pattern.solid);
                ballB = spawnedEnemy;
                ballB.lane = 2;
            } else {
                spawnedEnemy = new Ball(spawnX >> 10, spawnY >> 10, tileIndices[playerIcon], !pattern.solid);
                ballA = spawnedEnemy;
            }

            spawnedEnemy.side = pattern.solid ? (byte) 1 : (byte) 0;
        }
    }

    /**
     * Gives each end a random timer of at least 2000, lays out two 10-point ropes leftward from
     * anchor points on the boss body, and puts a ball at the far end of each. The spacing is a
     * tenth of viewWidth << 8: a 176-pixel view gives 4505 units, about 4.4 pixels.
     */
    public final void initBoss() {

        bossTimerLeft = GameData.randomBelow(15000) + 2000;
        bossTimerRight = GameData.randomBelow(15000) + 2000;

        ropePoints = new int[2][20];
        ropeVelocities = new int[2][20];

        int x = bossBody.left + 34816;
        int y = bossBody.top + bossBody.height - 6144;
        int j = (viewWidth << 8) / 10;

        for (int k = 0; k < 10; ++k) {

            ropePoints[0][k << 1] = x;
            ropePoints[0][(k << 1) + 1] = y;

            x -= j;
        }

        x = bossBody.left + 11264;
        y = bossBody.top + bossBody.height - 1024;

        for (int i = 0; i < 10; ++i) {

            ropePoints[1][i << 1] = x;
            ropePoints[1][(i << 1) + 1] = y;

            x -= j;
        }

        bossLeft = new Ball(null, null, (byte) 12, (byte) 0, ropePoints[0][18], ropePoints[0][19], ropeEndSprites);
        bossRight = new Ball(null, null, (byte) 12, (byte) 0, ropePoints[1][18], ropePoints[1][19], ropeEndSprites);

        bossLeft.side = 1;
        bossRight.side = 1;
    }

    /**
     * Draws one rope's points as sprites relative to the boss body; once the boss sequence is
     * active, the points already released (up to bossStep) are skipped.
     */
    public final void paintBoss(Graphics graphics, int side, int x, int y) {
        int startSegment = 0;

        if (bossActive) {

            startSegment = bossStep + 1;
        }

        Sprite sprite = Sprite.sprites[14][0];
        int baseX = x - (bossBody.left >> 10);
        int baseY = y + (bossBody.top >> 10);

        for (int i = startSegment; i < 10; ++i) {

            // Rope y is subtracted from the base, so higher world y is drawn higher on screen.
            sprite.drawAt(graphics, baseX + (ropePoints[side][i << 1] >> 10) - 4, baseY - (ropePoints[side][(i << 1) + 1] >> 10) - 4);
        }
    }

    /**
     * Draws the transition phase over the solid fill: the boss rope that updateBoss(1) swings.
     */
    private void drawTransition(Graphics graphics) {
        paintBoss(graphics, 1, (bossBody.left >> 10) + scrollX, viewHeight - scrollY - hudOffset - (bossBody.top >> 10));
    }

    public final void clearTransition() {

        transitionDone = false;
        inTransition = false;
        lastChoice = -1;
    }

    /**
     * Pins vertical scroll at 0 and makes the rope ends follow the end balls, rather than the
     * balls following the rope.
     */
    public final void enableBoss() {
        lockVertical = true;
        bossPhaseTwo = true;
    }

    /**
     * When the boss sequence is active, side 0 releases one rope point per rope every 70 ms of
     * boss time as a pickup and finishes both end balls at step 9. Otherwise it anchors both ropes
     * to the body, ties the ends to the balls and steps the spring simulation for one rope.
     */
    public final void updateBoss(int side) {

        if (bossActive) {
            if (side == 0 && bossBody.time - lastBossTime > 70L) {

                lastBossTime = bossBody.time;
                ++bossStep;
                if (bossStep < 9) {

                    GameData.spawnPickup(this, (byte) 0, ropePoints[0][bossStep << 1], ropePoints[0][(bossStep << 1) + 1], 0, 0, 0, 0, 255, true);
                    GameData.spawnPickup(this, (byte) 0, ropePoints[1][bossStep << 1], ropePoints[1][(bossStep << 1) + 1], 0, 0, 0, 0, 255, true);

                } else if (bossStep == 9) {

                    bossRight.finish();
                    bossLeft.finish();
                }
            }
        } else {

            ropePoints[0][0] = bossBody.left + 34816;
            ropePoints[0][1] = bossBody.top + bossBody.height - 6144;

            ropePoints[1][0] = bossBody.left + 11264;
            ropePoints[1][1] = bossBody.top + bossBody.height - 1024;

            // Before phase two, the rope ends drive the balls; after enableBoss, the balls drive
            // the rope ends.
            if (bossPhaseTwo) {
                ropePoints[1][18] = bossRight.left + bossRight.halfWidth;
                ropePoints[1][19] = bossRight.top + (bossRight.height >> 1);
                ropePoints[0][18] = bossLeft.left + bossLeft.halfWidth;
                ropePoints[0][19] = bossLeft.top + (bossLeft.height >> 1);
            } else {

                bossRight.left = ropePoints[1][18] - bossRight.halfWidth;
                bossRight.top = ropePoints[1][19] - (bossRight.height >> 1);
                bossLeft.left = ropePoints[0][18] - bossLeft.halfWidth;
                bossLeft.top = ropePoints[0][19] - (bossLeft.height >> 1);
            }

            int ax;
            int ay;
            int dx;
            int dy;
            int is;
            int js;
            int acc;
            int soft;
            int minV;
            int maxV;
            int[] points = ropePoints[side];

            int[] vel = ropeVelocities[side];
            // Each inner point is pulled toward both neighbours, with the pull scaled by
            // approxDistance and shifted down by 18. The sum is multiplied by 51, the velocity is
            // damped by 962 / 1024 (1000 becomes 939), clamped to plus or minus 1200 per step, and
            // then added to the position.
            int i = 2;

            // spring step for the inner rope points
            for (int k = 1; k < 9; ++k) {
                dx = points[k - 1 << 1] - points[i];
                dy = points[(k - 1 << 1) + 1] - points[i + 1];
                ax = points[k + 1 << 1] - points[k << 1];
                ay = points[(k + 1 << 1) + 1] - points[i + 1];
                is = GameData.approxDistance(dx, dy);
                js = GameData.approxDistance(ax, ay);

                dx = dx * is >> 18;
                dy = dy * is >> 18;
                ax = ax * js >> 18;
                ay = ay * js >> 18;

                acc = 50 + 1;
                vel[i] += acc * (dx + ax);
                vel[i + 1] += acc * (dy + ay);

                soft = 938 + 24;

                vel[i] = vel[i] * soft >> 10;
                vel[i + 1] = vel[i + 1] * soft >> 10;

                minV = -1200;
                maxV = 1200;

                if (vel[i] > maxV) {
                    vel[i] = maxV;
                }

                if (vel[i] < minV) {
                    vel[i] = minV;
                }

                if (vel[i + 1] > maxV) {
                    vel[i + 1] = maxV;
                }

                if (vel[i + 1] < minV) {
                    vel[i + 1] = minV;
                }

                points[i] += vel[i];
                points[i + 1] += vel[i + 1];

                i += 2;
            }
        }
    }
}
