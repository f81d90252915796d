import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: blank single-colour PNGs, MIDI files with
 * one empty track, and resource0.pak with the tables (lut_s60.dat), the sprite table
 * (spr_s40_2.dat), the enemy table (Enemies.dat) and the 16 level files, in the formats the game's
 * loaders read. /lang.dat is plain text kept by hand. Run from the project root:
 * java tools/MakeResources.java
 */
public class MakeResources {
	static final File ROOT = new File("src/main/resources");
	static final List<String> packNames = new ArrayList<>();
	static final List<byte[]> packData = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
		file("menu.png", png(240, 320, 0x1E2A44));
		file("ditu.png", png(240, 320, 0x203040));
		file("k.png", png(120, 14, 0x556677));
		for (int i = 0; i < 8; ++i) {
			file("menu_" + i + ".png", png(120, 30, 0x3366AA + i * 0x101010));
		}
		file("logo.png", png(60, 30, 0xCC9933));
		file("icond0.png", png(16, 16, 0x888888));
		file("icond1.png", png(16, 16, 0x999999));
		file("logo/we.png", png(100, 40, 0xDDDDDD));
		file("logo/bg.png", png(176, 208, 0x102030));
		for (int i = 0; i < 6; ++i) {
			file("logo/logo" + i + ".png", png(30, 30, 0x4080C0 + i * 0x080808));
		}
		file("logo/logo51.png", png(30, 30, 0xC08040));
		file("logo/logo52.png", png(30, 30, 0xC0A060));
		file("logo/exit.png", png(240, 120, 0x333355));
		file("logo/sound1.mid", midi);
		for (int i = 0; i < 6; ++i) {
			file("t" + i + ".mid", midi);
			pack("t" + i + ".mid", midi);
		}
		pack("a.png", png(40, 40, 0xAA3333));
		pack("a2.png", png(40, 40, 0x33AA33));
		pack("_i.png", png(240, 100, 0x444466));
		pack("_e.png", png(240, 100, 0x664444));
		pack("Enemies.dat", enemies());
		sprites();
		String[] levelNames = new String[16];
		for (int i = 0; i < 16; ++i) {
			levelNames[i] = "level" + i + ".dat";
			pack(levelNames[i], i < 12 ? storyLevel(i) : battleStage(i - 12));
		}
		pack("lut_s60.dat", tables(levelNames));
		writePack();
	}

	// ---- tables ----

	static byte[] tables(String[] levelNames) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(levelNames.length);
		for (String name : levelNames) {
			out.writeUTF(name);
		}
		for (int i = 0; i < 3; ++i) {
			out.writeByte(0); // first to third bytes
		}
		out.writeByte(0); // firstInts
		out.writeByte(0); // shortTable
		out.writeByte(0); // fourthBytes
		out.writeByte(0); // fifthBytes
		out.writeByte(0); // firstShorts
		out.writeByte(0); // secondInts
		out.writeByte(0); // thirdInts
		out.writeByte(0); // secondShorts
		out.writeByte(0); // sixthBytes
		out.writeByte(0); // seventhBytes
		out.writeByte(0); // byteTable
		out.writeByte(0); // eighthBytes
		out.writeByte(0); // longValues
		out.writeByte(0); // flagValues
		for (int i = 0; i < 3; ++i) {
			out.writeByte(0); // ninth to eleventh bytes
		}
		writeBytes(out, new int[] {1, 1, 1, 1}); // topTileByLevel: ground top tile
		boolean[] visible = {true, true, true, true, true, true, true, true};
		boolean[] walkable = {true, true, true, true, false, false, false, false};
		boolean[] items = {false, false, false, false, true, false, false, false};
		for (int type = 0; type < 4; ++type) {
			bools(out, visible);
			bools(out, walkable);
			bools(out, items);
			writeBytes(out, new int[] {0, 1, 2, 3, 4, 5, 6, 7});
		}
		longs(out, new long[] {-1, 60000, 180000, 300000}); // levelTimes
		ints(out, new int[] {-1, 5, 10, 20}); // scoreLimits (kills)
		ints(out, new int[] {-1, 1, 3, 5}); // flagLimits
		writeBytes(out, new int[] {1, 2, 3, 4, 5, 6, 7, 8}); // hintPortraits: one per character
		writeBytes(out, new int[] {1, 2, 0}); // tileIndices: partner of each story character
		ints(out, new int[] {-1, 1000000, 2000000, 3000000}); // startScores
		for (int i = 0; i < 6; ++i) {
			out.writeByte(0); // twelfth to fifteenth bytes and two skipped
		}
		for (int i = 0; i < 4; ++i) {
			out.writeByte(0); // int tables
		}
		ints(out, new int[] {0, 0, 0, 0}); // pathOffsets
		for (int i = 0; i < 6; ++i) {
			out.writeByte(0); // sixteenth to nineteenth bytes and two skipped
		}
		ints(out, new int[] {0x6688CC, 0x88AA66, 0x554466, 0x223344}); // skyColors
		ints(out, new int[] {64, 64, 0, 0}); // heightOffsets
		out.writeByte(0); // twentiethBytes
		out.writeByte(0); // twentyFirstBytes
		for (int t = 0; t < 33; ++t) {
			out.writeShort(0); // no own entries: one frame list for every state
			writeBytes(out, new int[] {0});
		}
		return bytes.toByteArray();
	}

	static byte[] enemies() throws IOException {
		int[][] table = {
				{100, 2048, 10, 240, 0, 14, 22}, // 0 player
				{100, 1536, 10, 600, 100, 14, 22}, // 1 soldier (battle body, ally)
				{60, 1536, 8, 700, 50, 14, 22},
				{30, 1024, 8, 1200, 100, 14, 22}, // 3 grunt
				{20, 2048, 6, 1600, 120, 12, 18}, // 4 runner
				{40, 0, 8, 1600, 150, 16, 16}, // 5 turret
				{80, 768, 15, 1400, 200, 18, 26}, // 6 heavy
				{40, 2560, 10, 1000, 180, 14, 18}, // 7 alien
				{50, 1024, 10, 1000, 150, 14, 22},
				{60, 1280, 12, 900, 200, 14, 22},
				{400, 0, 10, 1600, 5000, 48, 48}, // 10 boss
				{30, 1024, 8, 1200, 100, 14, 22},
				{200, 512, 5, 0, 300, 10, 10}, // 12 rope end
		};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(table.length);
		for (int[] row : table) {
			for (int v : row) {
				out.writeShort(v);
			}
		}
		return bytes.toByteArray();
	}

	// ---- sprites: 86 entries, one blank sheet each ----

	static void sprites() throws IOException {
		int[][] sheets = new int[86][];
		for (int i = 0; i < 86; ++i) {
			sheets[i] = new int[] {8, 8, 1, 1, 0x808080};
		}
		// {cell width, cell height, columns, mirrored copies (0/1), colour}
		sheets[0] = new int[] {5, 7, 11, 0, 0xFFFFFF};
		sheets[3] = new int[] {240, 64, 1, 0, 0x446644};
		sheets[4] = new int[] {240, 96, 1, 0, 0x557755};
		sheets[5] = new int[] {240, 64, 1, 0, 0x665544};
		sheets[6] = new int[] {240, 96, 1, 0, 0x776655};
		sheets[7] = new int[] {240, 96, 1, 0, 0x444455};
		sheets[8] = new int[] {240, 96, 1, 0, 0x333344};
		sheets[14] = new int[] {8, 8, 1, 0, 0xCCCC33};
		sheets[18] = new int[] {6, 6, 1, 0, 0xFF4444};
		sheets[21] = new int[] {7, 7, 1, 0, 0xFFFFFF};
		sheets[23] = new int[] {10, 10, 3, 0, 0xDDDD00};
		sheets[24] = new int[] {14, 22, 16, 1, 0x3366FF};
		sheets[25] = new int[] {16, 24, 13, 1, 0xCC3333};
		sheets[26] = new int[] {4, 2, 1, 0, 0xFFFF66};
		sheets[27] = new int[] {12, 12, 6, 0, 0x33CC33};
		sheets[28] = new int[] {32, 16, 2, 0, 0xFF9933};
		sheets[29] = new int[] {48, 48, 1, 0, 0x993399};
		sheets[30] = new int[] {16, 16, 4, 0, 0xEEEEEE};
		for (int i = 37; i <= 45; ++i) {
			sheets[i] = new int[] {28, 28, 1, 0, 0x886644 + (i - 37) * 0x070707};
		}
		sheets[57] = new int[] {4, 4, 3, 0, 0xAACCFF};
		sheets[58] = new int[] {25, 18, 2, 0, 0xFFCC66};
		sheets[59] = new int[] {9, 5, 2, 0, 0xFFFFFF};
		sheets[70] = new int[] {44, 12, 2, 0, 0x66CCFF};
		sheets[71] = new int[] {6, 20, 2, 0, 0x7340A0};
		sheets[72] = new int[] {6, 20, 2, 0, 0x3060C0};
		sheets[76] = new int[] {40, 20, 1, 0, 0xFF3333};
		for (int i = 79; i <= 82; ++i) {
			sheets[i] = new int[] {16, 16, 8, 0, 0x805030 + (i - 79) * 0x101010};
		}
		sheets[83] = new int[] {12, 12, 4, 0, 0xFFFFFF};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		for (int i = 0; i < 86; ++i) {
			int[] s = sheets[i];
			String name = "s" + i + ".png";
			out.writeUTF(name);
			out.writeByte(s[2] > 1 ? s[0] : 0);
			out.writeByte(s[2] > 1 ? s[1] : 0);
			int mirrored = s[3] * s[2];
			out.writeByte(mirrored);
			for (int f = 0; f < mirrored; ++f) {
				out.writeByte(1);
				out.writeByte(f);
			}
			pack(name, png(s[0] * s[2], s[1], s[4]));
		}
		pack("spr_s40_2.dat", bytes.toByteArray());
	}

	// ---- levels ----

	/** Level object fields: flags, kind, x, y, w, h (pixels), count, size, route, timer, bytes. */
	static final class Level {
		final DataOutputStream out;
		final ByteArrayOutputStream objects = new ByteArrayOutputStream();
		final DataOutputStream obj = new DataOutputStream(objects);
		int objectCount;
		final int width;
		final int[] surface;
		final List<int[]> platforms = new ArrayList<>();

		Level(ByteArrayOutputStream bytes, String name, String text, int type, int mode, int width) throws IOException {
			out = new DataOutputStream(bytes);
			out.writeByte(0);
			out.writeUTF(name);
			out.writeUTF(text);
			out.writeByte(type);
			out.writeByte(mode);
			this.width = width;
			surface = new int[width];
			java.util.Arrays.fill(surface, 2);
		}

		int object(int flags, int kind, int x, int y, int w, int h, int count, int size, int route, int timer, int... data) throws IOException {
			obj.writeByte(flags);
			obj.writeByte(kind);
			obj.writeShort(x);
			obj.writeShort(y);
			obj.writeShort(w);
			obj.writeShort(h);
			obj.writeByte(count);
			obj.writeByte(size);
			obj.writeByte(route);
			obj.writeShort(timer);
			writeBytes(obj, data);
			return objectCount++;
		}

		/** Writes the map, the objects and the given actions, patterns and routes. */
		byte[] finish(ByteArrayOutputStream bytes, int[][] actions, int[][] patterns, int[][] routes) throws IOException {
			int height = 20;
			out.writeShort(width);
			out.writeShort(height);
			for (int row = height - 1; row >= 0; --row) {
				int[] cells = new int[width];
				for (int col = 0; col < width; ++col) {
					cells[col] = row < surface[col] ? 0 : row == surface[col] ? 1 : 0x7F;
				}
				for (int[] p : platforms) {
					if (p[1] == row) {
						for (int col = p[0]; col < p[0] + p[2]; ++col) {
							cells[col] = 2;
						}
					}
				}
				if (row == surface[4] + 1) {
					cells[4] = 4; // a decoration standing on the ground
				}
				for (int col = 0; col < width;) {
					int run = 1;
					while (col + run < width && cells[col + run] == cells[col] && run < 127) {
						++run;
					}
					out.writeByte(0x80 | run);
					out.writeByte(cells[col] == 0x7F ? -1 : cells[col]);
					col += run;
				}
			}
			out.writeByte(objectCount);
			out.write(objects.toByteArray());
			out.writeByte(actions.length);
			for (int[] a : actions) {
				out.writeByte(a[0]);
				out.writeByte(a[1]);
			}
			out.writeByte(patterns.length);
			for (int[] p : patterns) {
				out.writeByte(p[0]);
				out.writeByte(p[1]);
				out.writeByte(p[2]);
				out.writeByte(p[3]);
				out.writeBoolean(p[4] != 0);
			}
			out.writeByte(routes.length);
			for (int[] r : routes) {
				out.writeByte(r[0]);
				int[] ids = new int[r.length - 1];
				System.arraycopy(r, 1, ids, 0, ids.length);
				writeBytes(out, ids);
			}
			out.writeByte(0); // no portals
			return bytes.toByteArray();
		}
	}

	static final String[] STORY = {"山路", "村庄", "森林", "河谷", "矿井", "雷达站", "降落点", "残骸", "地下通道", "洞穴", "核心区", "控制室"};
	static final String[] STAGES = {"山谷", "废墟", "矿坑", "基地"};

	/**
	 * A story level: the briefing at the start, a wave from both sides after the first pickups,
	 * a mid-level hint zone, a camera pan over the route ahead, a supply helicopter, an arena
	 * with a second wave, and the exit. The last level has the boss with its ropes and the
	 * transition phase in place of the second wave.
	 */
	static byte[] storyLevel(int index) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int width = 64;
		Level level = new Level(bytes, "第" + (index + 1) + "关 " + STORY[index], "任务目标：穿过" + STORY[index] + "，到达撤离点。", index / 3, 0, width);
		for (int col = 20; col < 24; ++col) {
			level.surface[col] = 3; // a step to jump over
		}
		level.platforms.add(new int[] {28, 6, 5}); // a floating ledge
		int ground = 48;
		boolean boss = index == 11;
		level.object(0, 0, 32, ground, 0, 0, 0, 0, -1, 0); // 0 the player
		level.object(0, 8, 0, 0, 0, 0, 0, 0, 0, 2 * index + 1); // 1 briefing, then route 0
		level.object(3, 9, 0, 0, 0, 0, 0, 0, -1, 0); // 2 play
		level.object(0, 2, 160, ground + 40, 0, 0, 0, 0, -1, 0, 0, 1, 4); // 3 pickups and a mine
		level.object(2, 1, 240, ground, 0, 0, 0, 0, 1, 0); // 4 wave of pattern 0, route 1 when cleared
		level.object(1, 8, 420, 0, 40, 200, 0, 0, 2, 2 * index + 2); // 5 hint zone, route 2
		level.object(3, 9, 0, 0, 0, 0, 0, 0, -1, 0); // 6 play
		level.object(3, 5, 900, ground, 0, 0, 1, 6, 3, 0); // 7 camera pan to the exit, route 3
		level.object(3, 5, 0, 0, 0, 0, 2, 8, -1, 0); // 8 camera back to the player
		level.object(0, 3, 300, ground + 60, 0, 0, 0, 0, -1, 6000, 1, 3); // 9 timed drop
		level.object(2, 4, 560, ground, 0, 0, 0, 0, -1, 1500, 0, 3); // 10 supply helicopter
		level.object(2, 6, 560, 0, 320, 0, 0, 0, -1, 0); // 11 bounds: arena from 560 to 880
		level.object(3, 7, 0, 0, 0, 0, 0, 0, -1, 0); // 12 bounds open again
		level.object(boss ? 3 : 2, 13, 960, 0, 0, 0, 0, 0, -1, 0); // 13 the exit ends the level
		level.object(2, 2, 440, ground + 80, 0, 0, 0, 0, -1, 0, 5, 6); // 14 air strike and flare
		if (boss) {
			level.object(0, 10, 800, ground, 0, 0, 0, 0, 4, 0); // 15 the boss, route 4 when it falls
			level.object(1, 12, 480, 0, 40, 300, 0, 0, -1, 0); // 16 transition zone
			level.object(2, 2, 520, ground + 40, 0, 0, 0, 0, -1, 0, 0, 3); // 17 supplies after it
			level.object(2, 11, 720, 0, 0, 0, 0, 0, -1, 0); // 18 the ropes break loose
		} else {
			level.object(2, 1, 600, ground, 0, 0, 0, 1, 4, 0); // 15 wave of pattern 1, route 4
			level.object(2, 1, 560, ground, 0, 0, 1, 2, -1, 0); // 16 an ally joins at once
			level.object(2, 1, 640, ground, 0, 0, 0, 3, -1, 0); // 17 a sniper
		}
		int[][] actions = {{1, 60}, {3, 20}, {2, 64}, {4, 80}, {6, 40}, {12, 0}, {14, 0}};
		int[][] patterns = {{3 + index % 5, index / 4, 2, 2, 1}, {4, 0, 3, 1, 1}, {0, 0, 1, 0, 0}, {2, 0, 1, 1, 1}};
		int[][] routes = {{1, 2}, {1, 7}, {1, 6}, {1, 8}, {1, 12, 13}};
		return level.finish(bytes, actions, patterns, routes);
	}

	/**
	 * A battle stage: two spawn points per side, three points for mode 2, the two switch spots
	 * for mode 1, the briefing and the bodies built from the team slots.
	 */
	static byte[] battleStage(int index) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int width = 48;
		Level level = new Level(bytes, STAGES[index], "对战场景：" + STAGES[index] + "，地形开阔，注意两侧来敌。", index, 1, width);
		level.platforms.add(new int[] {20, 6, 8});
		int ground = 48;
		int w = width * 16;
		level.object(0, 16, 0, 0, 0, 0, 0, 0, -1, 0); // 0 bodies (queued last)
		level.object(0, 8, 0, 0, 0, 0, 0, 0, 0, 25); // 1 briefing, route 0
		level.object(3, 9, 0, 0, 0, 0, 0, 0, -1, 0); // 2 play
		level.object(0, 0, 40, ground, 0, 0, 0, 0, -1, 0); // 3..6 spawn points
		level.object(0, 0, 80, ground, 0, 0, 0, 1, -1, 0);
		level.object(0, 0, w - 56, ground, 0, 0, 1, 0, -1, 0);
		level.object(0, 0, w - 96, ground, 0, 0, 1, 1, -1, 0);
		level.object(0, 14, w / 4, ground, 0, 0, 0, 0, -1, 0); // 7..9 points
		level.object(0, 14, w / 2, ground, 0, 0, 0, 0, -1, 0);
		level.object(0, 14, 3 * w / 4, ground, 0, 0, 0, 0, -1, 0);
		level.object(0, 15, 8, ground, 0, 0, 0, 0, -1, 0); // 10, 11 switch spots
		level.object(0, 15, w - 24, ground, 0, 0, 1, 0, -1, 0);
		return level.finish(bytes, new int[0][], new int[0][], new int[][] {{1, 2}});
	}

	// ---- output ----

	static void writeBytes(DataOutputStream out, int[] data) throws IOException {
		out.writeByte(data.length);
		for (int v : data) {
			out.writeByte(v);
		}
	}

	static void bools(DataOutputStream out, boolean[] data) throws IOException {
		out.writeByte(data.length);
		for (boolean v : data) {
			out.writeBoolean(v);
		}
	}

	static void ints(DataOutputStream out, int[] data) throws IOException {
		out.writeByte(data.length);
		for (int v : data) {
			out.writeInt(v);
		}
	}

	static void longs(DataOutputStream out, long[] data) throws IOException {
		out.writeByte(data.length);
		for (long v : data) {
			out.writeLong(v);
		}
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static void file(String name, byte[] data) throws IOException {
		File f = new File(ROOT, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	static void pack(String name, byte[] data) {
		packNames.add(name);
		packData.add(data);
	}

	/** Header: data offset, entry count, then name, offset from the data start and size. */
	static void writePack() throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(header);
		int offset = 0;
		for (int i = 0; i < packNames.size(); ++i) {
			out.writeUTF(packNames.get(i));
			out.writeInt(offset);
			out.writeShort(packData.get(i).length);
			offset += packData.get(i).length;
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		DataOutputStream pak = new DataOutputStream(all);
		pak.writeShort(4 + header.size());
		pak.writeShort(packNames.size());
		pak.write(header.toByteArray());
		for (byte[] data : packData) {
			pak.write(data);
		}
		file("resource0.pak", all.toByteArray());
	}
}
