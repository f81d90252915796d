import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * An actor of a level: position and size in GameplayScreen's fixed point (1024 units per pixel,
 * y up, top being the lower edge), the frames it draws and the list it lives in. Tile actions
 * make pickups, mines, turrets and effects; spawnBattleObject makes the battle objects. The
 * static part holds the tables MenuScreen.run loads from lut_s60.dat, the enemy table from
 * Enemies.dat, the level's column heights and bounds, and the game-wide score.
 */
public class GameData {
	public static byte[] firstBytes;
	public static byte[] secondBytes;
	public static byte[] thirdBytes;
	public static byte[] fourthBytes;
	public static byte[] fifthBytes;
	public static byte[] sixthBytes;
	public static byte[] seventhBytes;
	public static byte[] eighthBytes;
	public static byte[] ninthBytes;
	public static byte[] tenthBytes;
	public static byte[] eleventhBytes;
	public static byte[] twelfthBytes;
	public static byte[] thirteenthBytes;
	public static byte[] fourteenthBytes;
	public static byte[] fifteenthBytes;
	public static byte[] sixteenthBytes;
	public static byte[] seventeenthBytes;
	public static byte[] eighteenthBytes;
	public static byte[] nineteenthBytes;
	public static byte[] twentiethBytes;
	public static byte[] twentyFirstBytes;
	public static int[] firstInts;
	public static int[] secondInts;
	public static int[] thirdInts;
	public static short[] firstShorts;
	public static short[] secondShorts;
	public static short[][] shortTable;
	public static byte[][] byteTable;
	public static long[] longValues;
	public static boolean[] flagValues;
	public static int[][] firstIntTable;
	public static int[][] secondIntTable;
	public static int[][] thirdIntTable;
	public static int[][] fourthIntTable;
	/**
	 * Per level type: the sky colour, the ground band height and the near background offset.
	 */
	public static int[] skyColors;
	public static int[] heightOffsets;
	public static int[] pathOffsets;
	/**
	 * Animation frames per actor type [type][state]; states 0 to 3 share one entry, and 6 to 9
	 * when bit 12 of the entry's mask is set.
	 */
	public static byte[][][] frameSteps;
	/**
	 * Per enemy kind, read from Enemies.dat: hit points, speed, damage, fire delay in ms, score,
	 * width and height in pixels.
	 */
	public static short[][] enemyData;

	/**
	 * The score of the running game and the bonus of the running level.
	 */
	public static long score;
	public static long bonus;
	private static long shots;
	private static long hits;
	public static GameplayScreen cachedLevel;
	public static GameData pendingData;
	/**
	 * Row of the surface tile of each column, set by GameplayScreen.loadLevel.
	 */
	public static byte[] columnHeights;
	public static int minX;
	public static int maxX;
	public static int worldLimit;
	private static Random random = new Random();

	public static final byte PICKUP_ENERGY = 1;
	public static final byte PICKUP_POWER = 2;
	public static final byte PICKUP_SCORE = 3;
	public static final byte PICKUP_HEALTH = 4;
	public static final byte TURRET = 5;
	public static final byte MINE = 6;
	public static final byte BOMB = 7;
	public static final byte BLAST = 8;
	public static final byte FLAG = 16;
	public static final byte POINT = 17;
	public static final byte SWITCH = 18;
	public static final byte BULLET = 20;
	public static final byte HELICOPTER = 21;

	public int left;
	public int top;
	public int width;
	public int height;
	public int velX;
	public int velY;
	public byte type;
	public byte side = -1;
	public byte kind;
	public byte slot;
	/**
	 * Remaining life in ms, 0 for none; the actor is removed when it runs out.
	 */
	public int lifeMs;
	/**
	 * Hit points; -2 once the actor is gone.
	 */
	public int hitPoints;
	public int value;
	public int frame;
	public boolean facingLeft;
	public boolean collidable = true;
	public long time;
	public Sprite[] image;
	public TextUtil group;
	public TextUtil sourceRecord;
	public GameData carrier;
	protected int pendingDamage;
	protected GameData attacker;
	private int homeX;
	private int homeY;

	public GameData() {
	}

	/**
	 * The actor of a tile action at pixel (px, py), moving by (vx, vy) pixels per tick at first
	 * (y up); param is its value.
	 */
	public GameData(int px, int py, int vx, int vy, byte actionType, byte param) {
		GameplayScreen gs = cachedLevel;
		TextUtil list = gs.pickupSprites;
		int size = 12;
		if (actionType == TURRET) {
			list = gs.enemySprites;
			size = 16;
			hitPoints = enemyData[actionType][0];
			side = 1;
		} else if (actionType == MINE) {
			list = gs.itemSprites;
		} else if (actionType >= BOMB) {
			list = gs.backgroundSprites;
			lifeMs = actionType == BOMB ? 0 : 400;
			collidable = false;
		}
		configure(actionType, px, py, size, size, false);
		image = Sprite.sprites[actionType == TURRET ? 25 : actionType >= BOMB ? 28 : 27];
		frame = actionType == TURRET ? actionType : actionType >= BOMB ? 0 : actionType - 1;
		value = param;
		velX = vx << 10;
		velY = vy << 10;
		join(list);
	}

	/**
	 * A follower of a level object: after delay ms a helicopter crosses the view toward the
	 * object's point and drops the object's tile actions there.
	 */
	public GameData(TextUtil parent, byte followerKind, short delay) {
		GameplayScreen gs = cachedLevel;
		configure(HELICOPTER, (gs.viewLeft + 20000 >> 10) - 40, (parent.y >> 10) + 80, 32, 16, false);
		kind = followerKind;
		sourceRecord = parent;
		time = -delay;
		collidable = false;
		image = Sprite.sprites[28];
		frame = 1;
		join(gs.backgroundSprites);
	}

	public final void configure(byte actorType, int px, int py, int w, int h, boolean faceLeft) {
		type = actorType;
		left = px << 10;
		top = py << 10;
		width = w << 10;
		height = h << 10;
		facingLeft = faceLeft;
	}

	protected final void join(TextUtil list) {
		group = list;
		list.add(this, null);
	}

	/**
	 * Takes the actor out of its list; it is not drawn or updated again.
	 */
	public void remove() {
		hitPoints = -2;
		if (group != null) {
			for (TextUtil node = group.next; node != null; node = node.next) {
				if (node.item == this) {
					group.remove(node);
					break;
				}
			}
		}
	}

	public final boolean overlaps(GameData other) {
		return left < other.left + other.width && other.left < left + width && top < other.top + other.height && other.top < top + height;
	}

	/**
	 * Queues damage; it is applied once per tick by flush, when the effect list is emptied.
	 */
	public final void hit(int damage, GameData by) {
		if (pendingDamage == 0) {
			cachedLevel.effectSprites.add(this, null);
		}
		pendingDamage += damage;
		attacker = by;
	}

	public void flush() {
		int damage = pendingDamage;
		pendingDamage = 0;
		if (damage > 0 && hitPoints > 0 && (hitPoints -= damage) <= 0) {
			destroyed(attacker);
		}
	}

	/**
	 * Called once when the hit points run out.
	 */
	protected void destroyed(GameData by) {
		if (by != null && by.side == 0) {
			score += 50;
			gainPower(16);
		}
		spawnEffect(this, cachedLevel, BLAST, left >> 10, top >> 10, 0);
		remove();
	}

	public void update() {
		GameplayScreen gs = cachedLevel;
		time += 40;
		if (time < 0) {
			return;
		}
		if (lifeMs > 0 && (lifeMs -= 40) <= 0) {
			remove();
			return;
		}
		Ball player = gs.playerBody;
		switch (type) {
		case BULLET:
			left += velX;
			if (left < 0 || left > worldLimit || top < surface(left + (width >> 1))) {
				remove();
				return;
			}
			GameData target = bulletTarget(gs);
			if (target != null) {
				target.hit(value, carrier);
				if (carrier == player) {
					++hits;
				}
				remove();
			}
			return;
		case HELICOPTER:
			left += 3072;
			if (sourceRecord != null && left >= sourceRecord.x) {
				gs.spawnTiles(sourceRecord.frames, sourceRecord.x, sourceRecord.y + 40960, true, sourceRecord);
				sourceRecord = null;
			}
			if (left > gs.viewRight) {
				remove();
			}
			return;
		case TURRET:
			facingLeft = player != null && player.left < left;
			if (player != null && player.alive && time % enemyData[TURRET][3] == 0 && Math.abs(player.left - left) < 120 << 10) {
				fire(this, gs, 4);
			}
			return;
		case FLAG:
			updateFlag(gs);
			return;
		case POINT:
			updatePoint(gs);
			return;
		case SWITCH:
			frame = kind;
			return;
		}
		// pickups, mines and effects fall to the ground
		velY -= 300;
		left += velX;
		top += velY;
		int ground = surface(left + (width >> 1));
		if (top <= ground) {
			top = ground;
			velX = velY = 0;
		}
		if (type == BOMB && top == ground) {
			type = BLAST;
			lifeMs = 400;
			for (TextUtil node = gs.hazardSprites.next; node != null; node = node.next) {
				GameData enemy = (GameData) node.item;
				if (Math.abs(enemy.left - left) < 40 << 10) {
					enemy.hit(60, player);
				}
			}
		}
		if (type > PICKUP_HEALTH && type != MINE || player == null || !player.alive || !overlaps(player)) {
			return;
		}
		switch (type) {
		case PICKUP_ENERGY:
			gs.energy += value;
			break;
		case PICKUP_POWER:
			gainPower(value);
			break;
		case PICKUP_SCORE:
			bonus += value * 10;
			break;
		case PICKUP_HEALTH:
			gs.health += value;
			break;
		case MINE:
			player.hit(value, this);
			spawnEffect(this, gs, BLAST, left >> 10, top >> 10, 0);
			break;
		}
		remove();
	}

	/**
	 * The first live body of the other side, or turret, that the bullet touches.
	 */
	private GameData bulletTarget(GameplayScreen gs) {
		TextUtil[] lists = {gs.solidSprites, gs.hazardSprites, gs.enemySprites};
		for (int i = 0; i < lists.length; ++i) {
			for (TextUtil node = lists[i].next; node != null; node = node.next) {
				GameData other = (GameData) node.item;
				if (other.collidable && other.side != side && other.side != -1 && other.hitPoints > 0 && overlaps(other)) {
					return other;
				}
			}
		}
		return null;
	}

	/**
	 * A flag of mode 1: a body that touches it carries it; carried to the other side's switch it
	 * scores for the carrier's side and goes home.
	 */
	private void updateFlag(GameplayScreen gs) {
		Ball body = (Ball) carrier;
		if (body != null && !body.alive) {
			carrier = null;
		}
		if (carrier == null) {
			for (int i = 0; i < gs.balls.length; ++i) {
				Ball ball = gs.balls[i];
				if (ball != null && ball.alive && ball.carrying == null && overlaps(ball)) {
					carrier = ball;
					ball.carrying = this;
					break;
				}
			}
			return;
		}
		left = carrier.left;
		top = carrier.top + carrier.height;
		GameData goal = carrier.side == 0 ? gs.rightSwitch : gs.leftSwitch;
		if (goal != null && carrier.overlaps(goal)) {
			if (carrier.side == 0) {
				++gs.capturesLeft;
			} else {
				++gs.capturesRight;
			}
			gs.lastSide = carrier.side;
			gs.lastScoreTime = GameplayScreen.playClock;
			((Ball) carrier).carrying = null;
			carrier = null;
			left = homeX;
			top = homeY;
		}
	}

	/**
	 * A point of mode 2: a side alone on it takes it after a second; every tick it lowers its
	 * owner's counter.
	 */
	private void updatePoint(GameplayScreen gs) {
		int present = -1;
		for (int i = 0; i < gs.balls.length; ++i) {
			Ball ball = gs.balls[i];
			if (ball != null && ball.alive && overlaps(ball)) {
				present = present == -1 || present == ball.side ? ball.side : -2;
			}
		}
		byte owner = gs.pointOwners[slot];
		if (present >= 0 && present != owner && (gs.pointTakeTimes[slot][present] -= 40) <= 0) {
			gs.pointOwners[slot] = (byte) present;
			gs.pointTakeTimes[slot][0] = gs.pointTakeTimes[slot][1] = 1000;
		}
		if (owner >= 0 && gs.gameState == 1 && !gs.playHeld) {
			gs.reduceCounter(owner, 40);
		}
		frame = owner + 1;
	}

	/**
	 * Pixel position (sx, sy) of the lower left corner on screen is (left + ox, view height + oy -
	 * top); the drawn frame is image[frame], mirrored when facing left.
	 */
	public void draw(Graphics g, int ox, int oy) {
		if (image == null || time < 0 || hitPoints == -2) {
			return;
		}
		int index = frame;
		byte[] steps = frameSteps[type][0];
		if (steps != null && steps.length > 1) {
			index += steps[(int) (time / 200 % steps.length)];
		}
		int half = image.length / 2;
		if (facingLeft && half > 0 && index < half) {
			index += half;
		}
		Sprite sprite = image[index % image.length];
		sprite.drawAt(g, (left >> 10) + ox, GameCanvas.screenHeight + oy - (top >> 10) - sprite.height);
	}

	/**
	 * Top of the ground at fixed-point x: one row above the column's surface tile.
	 */
	public static int surface(int fx) {
		int col = fx >> 14;
		if (col < 0) {
			col = 0;
		}
		if (col >= columnHeights.length) {
			col = columnHeights.length - 1;
		}
		return columnHeights[col] + 1 << 14;
	}

	/**
	 * Adds power to the bound level; it stops at maxPower.
	 */
	static void gainPower(int amount) {
		cachedLevel.power = Math.min(cachedLevel.power + amount, cachedLevel.maxPower);
	}

	public static void fire(GameData shooter, GameplayScreen gs, int damage) {
		GameData bullet = new GameData();
		bullet.configure(BULLET, (shooter.left + (shooter.width >> 1) >> 10) - 2, (shooter.top + (shooter.height * 2 / 3) >> 10), 4, 2, false);
		bullet.velX = shooter.facingLeft ? -8192 : 8192;
		bullet.side = shooter.side;
		bullet.carrier = shooter;
		bullet.value = damage;
		bullet.lifeMs = 1000;
		bullet.collidable = false;
		bullet.image = Sprite.sprites[26];
		bullet.join(gs.bulletSprites);
		if (shooter == gs.playerBody) {
			++shots;
		}
	}

	public static GameData spawnBattleObject(GameplayScreen gs, int objectKind, int fx, int fy) {
		GameData object = new GameData();
		object.configure((byte) (FLAG + objectKind), fx >> 10, fy >> 10, 16, 16, false);
		object.homeX = object.left;
		object.homeY = object.top;
		object.collidable = false;
		object.image = Sprite.sprites[30];
		object.frame = objectKind == 2 ? 3 : 0;
		object.join(gs.enemySprites);
		return object;
	}

	public static void spawnEffect(GameData source, GameplayScreen gs, byte effectType, int px, int py, int dir) {
		GameData effect = new GameData(px, py, dir, 0, effectType, (byte) 0);
		effect.sourceRecord = source != null ? source.sourceRecord : null;
	}

	/**
	 * A pickup at a fixed-point (or pixel) position, moving by (vx, vy) fixed-point units per
	 * tick, worth value.
	 */
	public static void spawnPickup(GameplayScreen gs, byte pickupType, int x, int y, int vx, int vy, int delayMs, int lifeMs, int value, boolean fixedPoint) {
		if (!fixedPoint) {
			x <<= 10;
			y <<= 10;
		}
		GameData pickup = new GameData(x >> 10, y >> 10, 0, 0, (byte) (pickupType + PICKUP_ENERGY), (byte) 0);
		pickup.velX = vx;
		pickup.velY = vy;
		pickup.time = -delayMs;
		pickup.lifeMs = lifeMs;
		pickup.value = value;
	}

	public static void loadEnemies(DataInputStream in) throws IOException {
		short[][] table = new short[in.readByte()][7];
		for (int i = 0; i < table.length; ++i) {
			for (int j = 0; j < 7; ++j) {
				table[i][j] = in.readShort();
			}
		}
		enemyData = table;
	}

	public static int randomBelow(int bound) {
		return bound <= 0 ? 0 : (random.nextInt() >>> 1) % bound;
	}

	public static int abs(int value) {
		return value < 0 ? -value : value;
	}

	/**
	 * Octagonal estimate of the length of (dx, dy): the larger part plus half the smaller.
	 */
	public static int approxDistance(int dx, int dy) {
		dx = abs(dx);
		dy = abs(dy);
		return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
	}

	public static long countShots(boolean onlyHits) {
		return onlyHits ? hits : shots;
	}

	/**
	 * A new game: no score, no bonus, and its play time starts at zero.
	 */
	public static void reset() {
		score = 0L;
		bonus = 0L;
		GameplayScreen.playClock = 0L;
	}

	/**
	 * Publishes the level to the actors: its world limits, full energy, and fresh shot counts.
	 */
	public static void bindLevel(GameplayScreen gs) {
		cachedLevel = gs;
		worldLimit = gs.worldWidth << 10;
		minX = 0;
		maxX = worldLimit;
		gs.energy = 255;
		gs.maxPower = 255;
		shots = 0L;
		hits = 0L;
	}

	/**
	 * A level that ended with the results screen adds its bonus to the score; a lost level has
	 * added it already.
	 */
	public static void finishLevel(GameplayScreen gs) {
		if (gs.gameState == 5) {
			score += bonus;
		}
		bonus = 0L;
	}

	/**
	 * Quitting from the pause menu records nothing.
	 */
	public static void endGame(GameplayScreen gs) {
		score = 0L;
		bonus = 0L;
	}
}
