import javax.microedition.lcdui.Graphics;

/**
 * A body that walks on the tile surface and fights: the player (moved by the keys), the AI
 * bodies of a battle and the allies and enemies of the spawn patterns, the boss and the two ends
 * of its ropes. Bodies stand on the column surfaces and the floating segments, are stopped by
 * steps higher than half a tile, and shoot along their facing.
 */
public final class Ball extends GameData {
	private static final int GRAVITY = 400;
	private static final int JUMP = 7168;
	private static final int WALK = 2048;

	public boolean alive = true;
	public boolean stopped;
	public boolean dirty;
	public long moveTime;
	public int skin;
	public int halfWidth;
	public byte lane;
	public Ball ballA;
	public Ball ballB;
	public Ball ballC;
	public GameData carrying;
	private Ball target;
	private TextUtil parent;
	private boolean onGround;
	private long fireTime;
	private long respawnTime;
	private int maxHitPoints;

	/**
	 * An AI soldier at pixel (px, py): on the player's side (in the solid list) when playerSide
	 * is set, else on the other side (in the hazard list).
	 */
	public Ball(int px, int py, int soldierSkin, boolean playerSide) {
		GameplayScreen gs = cachedLevel;
		setUp((byte) 1, px << 10, py << 10, playerSide ? gs.solidSprites : gs.hazardSprites, 0);
		side = (byte) (playerSide ? 0 : 1);
		skin = soldierSkin;
	}

	/**
	 * The player's body at pixel (px, py).
	 */
	public Ball(byte bodyKind, int px, int py, TextUtil list, int soldierSkin) {
		setUp(bodyKind, px << 10, py << 10, list, 0);
		side = 0;
		skin = soldierSkin;
	}

	/**
	 * A body of the given enemy kind at fixed-point (fx, fy): pattern enemies (3 to 9), the boss
	 * (10) and the rope ends (12). parent is the level object that counts it.
	 */
	public Ball(TextUtil parentRecord, TextUtil pattern, byte bodyKind, byte level, int fx, int fy, TextUtil list) {
		setUp(bodyKind, fx, fy, list, level * 10);
		parent = parentRecord;
		side = 1;
		image = Sprite.sprites[bodyKind == 10 ? 29 : 25];
		frame = bodyKind == 10 ? 0 : bodyKind;
	}

	private void setUp(byte bodyKind, int fx, int fy, TextUtil list, int extraHitPoints) {
		short[] stats = enemyData[bodyKind];
		kind = bodyKind;
		left = fx;
		top = fy;
		width = stats[5] << 10;
		height = stats[6] << 10;
		halfWidth = width >> 1;
		maxHitPoints = hitPoints = stats[0] + extraHitPoints;
		image = Sprite.sprites[24];
		if (list != null) {
			join(list);
		}
	}

	/**
	 * Picks the body this one aims at; null lets it choose the nearest opponent each tick.
	 */
	public void setTarget(Ball other) {
		target = other;
	}

	/**
	 * Clears motion and timers.
	 */
	public void clearMotion() {
		velX = velY = 0;
		moveTime = 0L;
		fireTime = 0L;
		time = 0L;
	}

	/**
	 * Ends a rope end once the boss has fallen.
	 */
	public void finish() {
		alive = false;
		remove();
	}

	public void flush() {
		GameplayScreen gs = cachedLevel;
		if (this == gs.playerBody && GameplayScreen.gameMode != 1) {
			int damage = pendingDamage;
			pendingDamage = 0;
			if (damage > 0 && alive) {
				gs.blinkCount = 6;
				if ((gs.energy -= damage) <= 0) {
					gs.energy = 0;
					destroyed(attacker);
				}
			}
			return;
		}
		super.flush();
	}

	protected void destroyed(GameData by) {
		GameplayScreen gs = cachedLevel;
		if (!alive) {
			return;
		}
		alive = false;
		if (carrying != null) {
			carrying.carrier = null;
			carrying = null;
		}
		spawnEffect(this, gs, BLAST, left >> 10, top >> 10, 0);
		if (GameplayScreen.gameMode == 1) {
			gs.onSpriteDestroyed(by != null ? by : this);
			if (by == gs.playerBody) {
				score += 100;
			}
			respawnTime = time + 2000;
			return;
		}
		if (this == gs.playerBody) {
			stopped = true;
			gs.onPlayerDeath();
			return;
		}
		if (by != null && by.side == 0) {
			score += enemyData[kind][4];
			gainPower(32);
		}
		if (parent != null && --parent.counter <= 0) {
			gs.releaseRoute(parent.routeIndex);
		}
		if (kind == 10) {
			gs.bossActive = true;
			return;
		}
		remove();
	}

	public void update() {
		GameplayScreen gs = cachedLevel;
		time += 40;
		if (kind == 10 && !gs.inTransition) {
			gs.updateBoss(0);
			gs.updateBoss(1);
		}
		if (!alive) {
			if (respawnTime != 0L && time >= respawnTime) {
				TextUtil spot = gs.getRoute(side == 0);
				left = spot.x;
				top = spot.y;
				hitPoints = maxHitPoints;
				alive = true;
				respawnTime = 0L;
				clearMotion();
			}
			return;
		}
		Ball player = gs.playerBody;
		boolean active = gs.gameState == 1 && !gs.playHeld && !stopped;
		int move = 0;
		boolean jump = false;
		boolean shoot = false;
		if (kind == 12) {
			if (player != null && player.alive && overlaps(player) && time >= fireTime) {
				player.hit(enemyData[12][2], this);
				fireTime = time + 500;
			}
			if (!gs.bossPhaseTwo) {
				return;
			}
			if (active && player != null) {
				move = player.left < left ? -1 : 1;
			}
		} else if (kind == 10) {
			facingLeft = true;
			shoot = active && player != null && player.alive;
		} else if (this == player) {
			if (gs.health > 0 && gs.energy < 255) {
				--gs.health;
				++gs.energy;
			}
			int keys = active ? GameCanvas.keyState : 0;
			move = (keys & 8) != 0 ? -1 : (keys & 16) != 0 ? 1 : 0;
			jump = (keys & 2) != 0;
			shoot = (keys & 32) != 0;
			if ((keys & 4) != 0 && gs.power >= gs.maxPower) {
				gs.power = 0;
				spawnEffect(this, gs, BOMB, (left >> 10) + (facingLeft ? -8 : 8), (top + height >> 10) + 8, facingLeft ? -3 : 3);
			}
		} else if (active) {
			Ball foe = target != null && target.alive ? target : nearestFoe(gs);
			int goal = foe != null ? foe.left : left;
			int keep = lane == 2 ? 120 << 10 : 48 << 10;
			GameData object = battleGoal(gs);
			if (object != null) {
				goal = object.left;
				keep = 0;
			}
			if (abs(goal - left) > keep + 2048) {
				move = goal < left ? -1 : 1;
			}
			if (foe != null) {
				facingLeft = foe.left < left;
				shoot = abs(foe.left - left) < 150 << 10 && abs(foe.top - top) < 32 << 10;
			}
		}
		if (move != 0) {
			facingLeft = move < 0;
		}
		if (image == Sprite.sprites[24]) {
			// the soldier sheet holds two walking frames per character
			int step = frame & 1;
			if (move != 0 && time - moveTime >= 160) {
				moveTime = time;
				step ^= 1;
			}
			frame = skin * 2 + step;
		}
		if (shoot && time >= fireTime) {
			fire(this, gs, enemyData[kind][2]);
			fireTime = time + enemyData[kind][3];
		}
		walk(gs, move * (kind == 0 ? WALK : enemyData[kind][1]), jump);
	}

	/**
	 * Moves by the walking speed and gravity: a step higher than half a tile stops the body (an
	 * AI body then jumps), and it lands on the column surface or on a floating segment it falls
	 * onto from above.
	 */
	private void walk(GameplayScreen gs, int speed, boolean jump) {
		int oldTop = top;
		int next = left + speed;
		if (next < 0) {
			next = 0;
		}
		if (next > worldLimit - width) {
			next = worldLimit - width;
		}
		int front = speed > 0 ? next + width - 1 : next;
		if (speed != 0 && surface(front) > top + 8192) {
			next = left;
			jump |= this != gs.playerBody;
		}
		left = next;
		if (jump && onGround) {
			velY = JUMP;
		}
		velY -= GRAVITY;
		if (velY < -12288) {
			velY = -12288;
		}
		top += velY;
		onGround = false;
		int center = left + halfWidth;
		int ground = surface(center);
		int row = top >> 14;
		TextUtil segment = gs.cellAt(center, top);
		if (velY <= 0 && segment.y == row && row > 0 && oldTop >= row + 1 << 14) {
			ground = row + 1 << 14;
		}
		if (top <= ground) {
			top = ground;
			velY = 0;
			onGround = true;
		}
	}

	/**
	 * The nearest live body of the other side.
	 */
	private Ball nearestFoe(GameplayScreen gs) {
		Ball best = null;
		int bestDistance = Integer.MAX_VALUE;
		TextUtil[] lists = {gs.solidSprites, gs.hazardSprites};
		for (int i = 0; i < lists.length; ++i) {
			for (TextUtil node = lists[i].next; node != null; node = node.next) {
				Ball other = (Ball) node.item;
				int distance = approxDistance(other.left - left, other.top - top);
				if (other.alive && other.side != side && other.kind != 12 && distance < bestDistance) {
					best = other;
					bestDistance = distance;
				}
			}
		}
		return best;
	}

	/**
	 * In a battle: mode 1 heads for a free flag, or with one for the other side's switch; mode 2
	 * heads for the nearest point its side does not hold. Null elsewhere.
	 */
	private GameData battleGoal(GameplayScreen gs) {
		if (GameplayScreen.gameMode != 1) {
			return null;
		}
		if (carrying != null) {
			return side == 0 ? gs.rightSwitch : gs.leftSwitch;
		}
		GameData best = null;
		for (TextUtil node = gs.enemySprites.next; node != null; node = node.next) {
			GameData object = (GameData) node.item;
			boolean wanted = object.type == FLAG ? object.carrier == null : object.type == POINT && gs.pointOwners[object.slot] != side;
			if (wanted && (best == null || abs(object.left - left) < abs(best.left - left))) {
				best = object;
			}
		}
		return best;
	}

	public void draw(Graphics g, int ox, int oy) {
		GameplayScreen gs = cachedLevel;
		if (kind == 10) {
			int sx = (left >> 10) + ox;
			int sy = GameCanvas.screenHeight + oy - (top >> 10);
			gs.paintBoss(g, 0, sx, sy);
			gs.paintBoss(g, 1, sx, sy);
		}
		if (alive) {
			super.draw(g, ox, oy);
		}
	}
}
