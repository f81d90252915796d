import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * Three roles in one class. The static part is the text table read from /lang.dat (one "id=text"
 * line per text, "\n" standing for a line break) with the string helpers. An instance is a node
 * of a linked list whose head node is empty: iteration starts at next, and each node's item holds
 * the object. An instance is also one level record read by GameplayScreen.loadLevel: a level
 * object (type 0), a spawn pattern (type 1), a route (type 2) or a floating segment; update()
 * makes a record act on owner through GameplayScreen's public methods.
 */
public final class TextUtil {
	private static String[] texts = new String[0];
	public static byte[] tempArray = new byte[1];
	public static GameplayScreen owner;

	public TextUtil next;
	public Object item;
	public int size;

	private byte type;
	public int x;
	public int y;
	public int left;
	public int right;
	public int top;
	public int bottom;
	public byte flags;
	public byte kind;
	public int count;
	public int counter;
	public boolean solid;
	public int timer;
	public byte[] frames;
	public byte routeIndex = -1;
	public GameData follower;

	public TextUtil() {
	}

	/**
	 * A floating segment: length walkable tiles from (col, row); cellAt reads the length from
	 * counter.
	 */
	public TextUtil(int col, int row, int length) {
		x = col;
		y = row;
		counter = length;
		type = 3;
	}

	/**
	 * Type 0, a level object: flags, kind, x, y, width and height in pixels, count, size, route
	 * index, timer, then the tile action or parameter bytes. Type 1, a spawn pattern: kind, size,
	 * count, side flags and solid. Type 2, a route: its reference count, then the ids of the
	 * level objects it queues when released.
	 */
	public TextUtil(DataInputStream in, byte recordType) throws IOException {
		type = recordType;
		if (recordType == 0) {
			flags = in.readByte();
			kind = in.readByte();
			left = x = in.readShort() << 10;
			top = y = in.readShort() << 10;
			right = left + (in.readShort() << 10);
			bottom = top + (in.readShort() << 10);
			count = in.readByte();
			size = in.readByte();
			routeIndex = in.readByte();
			timer = in.readShort();
			frames = readBytes(in);
		} else if (recordType == 1) {
			kind = in.readByte();
			size = in.readByte();
			count = in.readByte();
			flags = in.readByte();
			solid = in.readBoolean();
		} else {
			counter = in.readByte();
			frames = readBytes(in);
		}
	}

	/**
	 * Makes a level object or a released route act on owner. Objects that own a route release it
	 * after acting, except zones (released on leaving) and the kinds that release it later
	 * themselves: a wave when its last enemy falls, a camera move on arrival, a hint when closed.
	 */
	public final void update() {
		GameplayScreen gs = owner;
		if (type == 2) {
			for (int i = 0; frames != null && i < frames.length; ++i) {
				gs.spawnAt(frames[i]);
			}
			return;
		}
		switch (kind) {
		case 0:
			gs.spawnBall((byte) count, (byte) size, this, timer != 0);
			break;
		case 1:
			gs.spawnPattern(this, (byte) size, count == 1);
			return;
		case 2:
			gs.spawnTiles(frames, x, y, false, this);
			break;
		case 3:
			gs.timedSpawners.add(this, null);
			break;
		case 4:
			GameplayScreen.attachFollower(this, (byte) size, (short) timer);
			break;
		case 5:
			// count 0 jumps to this point, 1 eases to it, 2 eases back to the player
			gs.followTargetAt(count == 2 ? null : this, count == 2 ? gs.playerBody : null, routeIndex, count != 0, (byte) size);
			return;
		case 6:
			gs.setBounds(left, right);
			break;
		case 7:
			gs.resetCamera();
			break;
		case 8:
			gs.playHeld = true;
			gs.pendingText = get(timer);
			gs.pendingSelection = routeIndex;
			gs.nextHintPage();
			gs.hintOpen = true;
			return;
		case 9:
			gs.playHeld = false;
			break;
		case 10:
			counter = 1;
			gs.bossBody = new Ball(this, null, (byte) 10, (byte) size, x, y, gs.hazardSprites);
			gs.initBoss();
			return;
		case 11:
			gs.enableBoss();
			break;
		case 12:
			gs.inTransition = true;
			break;
		case 13:
			gs.endRound();
			break;
		case 14:
			gs.pointSpots.add(this, null);
			break;
		case 15:
			if (count == 0) {
				gs.leftSwitchSpot = this;
			} else {
				gs.rightSwitchSpot = this;
			}
			break;
		case 16:
			gs.buildBalls();
			break;
		}
		if ((flags & 0xF) != 1) {
			gs.releaseRoute(routeIndex);
		}
	}

	// ---- linked list ----

	/**
	 * Inserts item before the given node of this list, or at the end when before is null.
	 */
	public final void add(Object value, TextUtil before) {
		TextUtil node = new TextUtil();
		node.item = value;
		TextUtil prev = this;
		while (prev.next != null && prev.next != before) {
			prev = prev.next;
		}
		node.next = prev.next;
		prev.next = node;
		++size;
	}

	public final void remove(TextUtil node) {
		for (TextUtil prev = this; prev.next != null; prev = prev.next) {
			if (prev.next == node) {
				prev.next = node.next;
				--size;
				return;
			}
		}
	}

	public final void clear() {
		next = null;
		size = 0;
	}

	/**
	 * The items in list order, or null when the list is empty; every item must be a TextUtil.
	 */
	public final TextUtil[] toArray() {
		if (size == 0) {
			return null;
		}
		TextUtil[] result = new TextUtil[size];
		int i = 0;
		for (TextUtil node = next; node != null; node = node.next) {
			result[i++] = (TextUtil) node.item;
		}
		return result;
	}

	// ---- text table and string helpers ----

	public static void load(String path) throws IOException {
		InputStream in = TextUtil.class.getResourceAsStream(path);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			data.write(buffer, 0, n);
		}
		in.close();
		String[] lines = split(new String(data.toByteArray(), "UTF-8"), '\n');
		String[] table = new String[0];
		for (int i = 0; i < lines.length; ++i) {
			String line = lines[i].trim();
			int eq = line.indexOf('=');
			if (eq <= 0 || line.charAt(0) == '#') {
				continue;
			}
			int id = Integer.parseInt(line.substring(0, eq));
			if (id >= table.length) {
				String[] grown = new String[id + 1];
				System.arraycopy(table, 0, grown, 0, table.length);
				table = grown;
			}
			table[id] = replace(line.substring(eq + 1), "\\n", "\n");
		}
		texts = table;
	}

	/**
	 * The text with this id, or an empty string when the table has none.
	 */
	public static String get(int id) {
		if (id < 0 || id >= texts.length || texts[id] == null) {
			return "";
		}
		return texts[id];
	}

	public static String replace(String text, String from, String to) {
		StringBuffer out = new StringBuffer();
		int start = 0;
		int at;
		while ((at = text.indexOf(from, start)) != -1) {
			out.append(text.substring(start, at)).append(to);
			start = at + from.length();
		}
		return out.append(text.substring(start)).toString();
	}

	public static String[] wrap(String text, int width, Font font) {
		return MenuScreen.wrapText(text, width, font, '\n');
	}

	/**
	 * Same length rule as MenuScreen's readShortArray: a signed length byte, and null for zero or
	 * less.
	 */
	public static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] result = null;
		byte len = in.readByte();
		if (len > 0) {
			result = new byte[len];
			in.readFully(result);
		}
		return result;
	}

	private static String[] split(String text, char at) {
		int n = 1;
		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) == at) {
				++n;
			}
		}
		String[] parts = new String[n];
		int start = 0;
		for (int i = 0; i < n; ++i) {
			int end = text.indexOf(at, start);
			if (end == -1) {
				end = text.length();
			}
			parts[i] = text.substring(start, end);
			start = end + 1;
		}
		return parts;
	}
}
