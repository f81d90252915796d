/*
 * Wraps an image, or a rectangular region of a shared image, as a drawable frame. A frame can
 * carry a transform index and a second image drawn beneath it. loadSprites reads a sprite
 * descriptor resource into temporary tables. buildSprites then turns each of the 86 entries into a
 * frame array in sprites and frees those tables, so loadSprites must run first. The class also
 * holds per-level background choices, MIDI playback state shared through currentTrack,
 * trackPlaying and musicMuted, and text helpers.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sprite {
   /**
    * When false, loadSounds creates no players and playTrack only records the requested track.
    */
   private static boolean musicEnabled = true;
   public static byte quality = 9;
   private Image image;
   private Image maskImage;
   public int width;
   public int height;
   private int originX;
   private int maskOriginX;
   private int originY;
   private int maskOriginY;
   /**
    * clipped marks a frame that is a region of a larger image; hasMask marks the same thing for
    * the mask image.
    */
   private boolean clipped = false;
   private boolean hasMask = false;
   /**
    * Maps a frame's transform byte, built by OR-ing flag values, to a drawRegion transform code.
    * Combinations not listed map to 0, meaning no transform.
    */
   private static int[] transforms = new int[]{0, 2, 1, 3, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 5};
   private byte transform = 0;
   private byte maskTransform = 0;
   /**
    * One frame array per descriptor entry, indexed as sprites[entry][frame]; derived frames follow
    * the base frames.
    */
   public static Sprite[][] sprites = null;
   /**
    * Temporary descriptor tables filled by loadSprites and set to null at the end of buildSprites.
    */
   private static String[] spriteNames = null;
   private static byte[][][] spriteFrames = null;
   private static byte[] spriteInfo = null;
   public static byte stateIndex = 0;
   public static int skyColor;
   public static int skyTop;
   public static int skyBottom;
   public static Sprite logoSprite;
   public static Sprite leftSprite;
   public static Sprite nearBackground;
   public static Sprite farBackground;
   public static Sprite[] tileSprites;
   private static Player[] midiPlayers;
   private static Player currentPlayer;
   public static int spriteCount = 0;
   /**
    * The last requested track, kept even while muted so resumeMusic can start it later; -1 means
    * no track.
    */
   public static int currentTrack = -1;
   /**
    * True only after a player has started successfully, and cleared by stopMusic.
    */
   private static boolean trackPlaying;
   /**
    * Starts muted; the startup prompt sets it from the player's answer.
    */
   public static boolean musicMuted = true;
   public static String helpText;
   /**
    * Playable characters: portraits sprites[37 + n], names text 144 + n, descriptions text 162 + n.
    */
   public static byte characterCount = 8;

   /**
    * Draws the text four times, offset one pixel diagonally in the outline colour, then once in
    * white on top, centred horizontally at x with its top at y.
    */
   public static void drawOutlinedText(Graphics graphics, String text, int x, int y) {
      graphics.setColor(276381837);
      graphics.drawString(text, x - 1, y + 1, Graphics.HCENTER | Graphics.TOP);
      graphics.drawString(text, x - 1, y - 1, Graphics.HCENTER | Graphics.TOP);
      graphics.drawString(text, x + 1, y - 1, Graphics.HCENTER | Graphics.TOP);
      graphics.drawString(text, x + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
      graphics.setColor(-1);
      graphics.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Loads a whole image as a single frame. On failure the image stays null and the size stays 0,
    * and the exception is swallowed.
    */
   public Sprite(String path) {
      GameCanvas.repaintNow();

      try {
         this.image = MenuScreen.loadImageResource(path);
         this.width = (short)this.image.getWidth();
         this.height = (short)this.image.getHeight();
         System.gc();
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * A frame that shares the source image and shows only the frameWidth × frameHeight region whose
    * top-left corner is (x, y).
    */
   private Sprite(Sprite source, int x, int y, int frameWidth, int frameHeight) {
      this.image = source.image;
      this.width = (short)frameWidth;
      this.height = (short)frameHeight;
      this.originX = (short)x;
      this.originY = (short)y;
      this.clipped = true;
   }

   /**
    * Draws the frame with its top-left corner at (x, y). A region frame narrows the clip to the
    * frame's rectangle, draws, then restores the caller's clip.
    */
   public final void drawAt(Graphics graphics, int x, int y) {
      if (this.clipped) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         graphics.clipRect(x, y, Math.min(x + this.width, clipX + clipWidth) - x, Math.min(y + this.height, clipY + clipHeight) - y);
         if (this.transform == 0) {
            // Without a transform, the whole image is drawn shifted by the region origin, and the
            // clip keeps only the region visible.
            graphics.drawImage(this.image, x - this.originX, y - this.originY, Graphics.LEFT | Graphics.TOP);
         } else {
            graphics.drawRegion(this.image, this.originX, this.originY, this.width, this.height, transforms[this.transform], x, y, Graphics.LEFT | Graphics.TOP);
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      } else if (this.transform == 0) {
         graphics.drawImage(this.image, x, y, Graphics.LEFT | Graphics.TOP);
      } else {
         graphics.drawRegion(this.image, 0, 0, this.width, this.height, transforms[this.transform], x, y, Graphics.LEFT | Graphics.TOP);
      }

   }

   /**
    * Copies another frame and adds transform flags to it, sharing its images.
    */
   private Sprite(Sprite source, int flags) {
      this.image = source.image;
      this.width = source.width;
      this.height = source.height;
      this.originX = source.originX;
      this.originY = source.originY;
      this.clipped = source.clipped;
      this.maskImage = source.maskImage;
      this.maskOriginX = source.maskOriginX;
      this.maskOriginY = source.maskOriginY;
      this.hasMask = source.hasMask;
      this.transform = (byte)(source.transform | flags);
   }

   /**
    * Combines a base frame with the image and region of another frame from the same array, used as
    * a mask. The mask is drawn with the base frame's width and height.
    */
   private Sprite(Sprite[] frames, byte maskIndex, byte baseIndex) {
      this.transform = frames[baseIndex].transform;
      this.width = frames[baseIndex].width;
      this.height = frames[baseIndex].height;
      this.image = frames[baseIndex].image;
      this.originX = frames[baseIndex].originX;
      this.originY = frames[baseIndex].originY;
      this.clipped = frames[baseIndex].clipped;
      this.maskImage = frames[maskIndex].image;
      this.maskOriginX = frames[maskIndex].originX;
      this.maskOriginY = frames[maskIndex].originY;
      this.hasMask = frames[maskIndex].clipped;
      this.maskTransform = frames[maskIndex].transform;
   }

   /**
    * Draws the mask image first and the frame over it, so the frame stays on top; without a mask
    * this is just drawAt.
    */
   public final void drawWithMask(Graphics graphics, int x, int y) {
      if (this.maskImage != null) {
         if (this.hasMask) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.clipRect(x, y, Math.min(x + this.width, clipX + clipWidth) - x, Math.min(y + this.height, clipY + clipHeight) - y);
            if (this.maskTransform == 0) {
               graphics.drawImage(this.maskImage, x - this.maskOriginX, y - this.maskOriginY, Graphics.LEFT | Graphics.TOP);
            } else {
               graphics.drawRegion(this.maskImage, this.maskOriginX, this.maskOriginY, this.width, this.height, transforms[this.maskTransform], x, y, Graphics.LEFT | Graphics.TOP);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         } else if (this.maskTransform == 0) {
            graphics.drawImage(this.maskImage, x, y, Graphics.LEFT | Graphics.TOP);
         } else {
            graphics.drawRegion(this.maskImage, 0, 0, this.width, this.height, transforms[this.maskTransform], x, y, Graphics.LEFT | Graphics.TOP);
         }
      }

      this.drawAt(graphics, x, y);
   }

   /**
    * Reads the descriptor only once; later calls return at once while sprites is set. For each of
    * the 86 entries it reads a UTF name, a cell width byte, a cell height byte and an entry count,
    * followed by that many entries.
    */
   public static final void loadSprites(int reserved) throws IOException {
      if (sprites == null) {
         MenuScreen.resetSpriteCount();
         sprites = new Sprite[86][];
         spriteNames = new String[86];
         spriteFrames = new byte[86][][];
         spriteInfo = new byte[258];
         DataInputStream stream = new DataInputStream(MenuScreen.openResource("spr_s40_2.dat"));
         MenuScreen.closeResource();
         stream.readByte();

         for(int index = 0; index < 86; ++index) {
            spriteNames[index] = stream.readUTF();
            spriteInfo[index * 3] = stream.readByte();
            spriteInfo[index * 3 + 1] = stream.readByte();
            // spriteInfo keeps three bytes per entry (width, height, count); 86 × 3 = 258.
            byte readCount = spriteInfo[index * 3 + 2] = stream.readByte();
            byte frameCount = readCount;
            if (readCount > 0) {
               spriteFrames[index] = new byte[frameCount][];

               for(int frame = 0; frame < frameCount; ++frame) {
                  short kind = (short)stream.readByte();
                  short value = (short)stream.readByte();
                  // kind 4 entries carry an extra byte
                  if (kind == 4) {
                     spriteFrames[index][frame] = new byte[3];
                     spriteFrames[index][frame][2] = stream.readByte();
                  } else {
                     spriteFrames[index][frame] = new byte[2];
                  }

                  spriteFrames[index][frame][0] = (byte)kind;
                  spriteFrames[index][frame][1] = (byte)value;
               }
            }
         }

         stream.close();
      }

   }

   /**
    * Pads with leading zeros up to minDigits and draws each character from the digit frames in
    * sprites[0], advancing 5 pixels per glyph. For example, "7" with minDigits 3 becomes "007",
    * drawn at x, x+5 and x+10.
    */
   public static void drawNumber(Graphics graphics, String text, int x, int y, int minDigits) {
      int length;
      for(length = text.length(); length < minDigits; ++length) {
         text = new StringBuffer().append("0").append(text).toString();
      }

      int charIndex = 0;
      int drawX = x;

      for(int i = 0; i < length; ++i) {
         char ch;
         // The ':' glyph is frame 10, and the next glyph is placed one pixel closer.
         if ((ch = text.charAt(charIndex)) == ':') {
            sprites[0][10].drawAt(graphics, drawX, y);
            --drawX;
         } else {
            // Digits map to frames 0 to 9 by subtracting the code of '0' (48).
            sprites[0][ch - 48].drawAt(graphics, drawX, y);
         }

         drawX += 5;
         ++charIndex;
      }

   }

   /**
    * Builds the frame array for every entry that is still null, using the descriptor tables, then
    * frees the tables. After that only entries already built can be used.
    */
   public static void buildSprites() {
      for(int spriteIndex = 0; spriteIndex < 86; ++spriteIndex) {
         int id = spriteIndex;
         if (sprites[spriteIndex] == null) {
            MenuScreen.loadProgress++;
            int baseCount;
            Sprite[] frames;
            // A first entry of kind 32 or 64 is a header: its value gives the number of separate
            // image files, halved for kind 64.
            if (spriteInfo[id * 3 + 2] > 0 && (spriteFrames[id][0][0] == 32 || spriteFrames[id][0][0] == 64)) {
               baseCount = spriteFrames[id][0][1];
               if (spriteFrames[id][0][0] == 64) {
                  baseCount /= 2;
               }

               // The header entry does not become a frame, so the array gets one slot fewer than
               // the entry count.
               frames = new Sprite[baseCount + (spriteInfo[id * 3 + 2] - 1)];

               for(int part = 0; part < baseCount; ++part) {
                  // Each part is loaded from its own file named <name>_<part>.png.
                  frames[part] = new Sprite(new StringBuffer().append(spriteNames[id]).append("_").append(part).append(".png").toString());
               }
            } else {
               Sprite sheet = new Sprite(spriteNames[id]);
               // Cell sizes are stored as signed bytes and restored to 0 to 255; for example, a
               // stored -96 becomes 160.
               int cellWidth = spriteInfo[id * 3];
               int cellHeight = spriteInfo[id * 3 + 1];
               if (cellWidth < 0) {
                  cellWidth += 256;
               }

               if (cellHeight < 0) {
                  cellHeight += 256;
               }

               // A cell size of 0, or one not smaller than the sheet, gives a single column or
               // row. For example, a 60x20 sheet with 20x20 cells gives 3 columns, 1 row and 3
               // base frames.
               int columns = 1;
               if (cellWidth < sheet.width && cellWidth != 0) {
                  columns = sheet.width / cellWidth;
               }

               int rows = 1;
               if (cellHeight < sheet.height && cellHeight != 0) {
                  rows = sheet.height / cellHeight;
               }

               frames = new Sprite[(baseCount = columns * rows) + spriteInfo[id * 3 + 2]];
               if (baseCount == 1) {
                  frames[0] = sheet;
               } else {
                  for(int row = 0; row < rows; ++row) {
                     for(int col = 0; col < columns; ++col) {
                        frames[row * columns + col] = new Sprite(sheet, cellWidth * col, cellHeight * row, cellWidth, cellHeight);
                     }
                  }
               }
            }

            int shift = 0;

            // Derived frames go after the base frames in entry order.
            for(int entry = 0; entry < spriteInfo[id * 3 + 2]; ++entry) {
               // Under a kind 32 or 64 header, entries shift back one slot so the first derived
               // frame lands right after the base frames.
               if (spriteFrames[id][0][0] == 32 || spriteFrames[id][0][0] == 64) {
                  shift = -1;
               }

               // Two-byte entries become a copy of frame value with kind OR-ed into its transform.
               // None are built under a kind 32 header, and under kind 64 entry 0 is skipped.
               if (spriteFrames[id][entry].length == 2) {
                  if (spriteFrames[id][0][0] != 32 && (spriteFrames[id][0][0] != 64 || entry != 0)) {
                     try {
                        frames[baseCount + entry + shift] = new Sprite(frames[spriteFrames[id][entry][1]], spriteFrames[id][entry][0]);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               } else {
                  // Three-byte entries become a masked frame, with the second byte as the mask
                  // frame index and the third byte as the base frame index.
                  frames[baseCount + entry + shift] = new Sprite(frames, spriteFrames[id][entry][1], spriteFrames[id][entry][2]);
               }
            }

            sprites[id] = frames;
         }
      }

      // Set before the tables are freed; the frame arrays themselves stay in sprites.
      logoSprite = sprites[76][0];
      spriteNames = null;
      spriteFrames = null;
      spriteInfo = null;
   }

   /**
    * Picks the near background, far background and tile frames for GameplayScreen.levelType 0 to
    * 3. Types 2 and 3 have no near background, and other values leave all three null.
    */
   public static void setupLevel() {
      leftSprite = null;
      nearBackground = null;
      farBackground = null;
      tileSprites = null;
      switch(GameplayScreen.levelType) {
      case 0:
         nearBackground = sprites[3][0];
         farBackground = sprites[4][0];
         tileSprites = sprites[79];
         break;
      case 1:
         nearBackground = sprites[5][0];
         farBackground = sprites[6][0];
         tileSprites = sprites[80];
         break;
      case 2:
         nearBackground = null;
         farBackground = sprites[7][0];
         tileSprites = sprites[81];
         break;
      case 3:
         nearBackground = null;
         farBackground = sprites[8][0];
         tileSprites = sprites[82];
      }

      skyColor = GameData.skyColors[GameplayScreen.levelType];
      skyTop = 0;
      // With a near background, the sky ends at the screen height minus that level type's
      // offset; otherwise it is the full height.
      skyBottom = nearBackground == null ? GameCanvas.screenHeight : GameCanvas.screenHeight - GameData.heightOffsets[GameplayScreen.levelType];
   }

   /**
    * Only creates a MIDI player and discards it; any exception is ignored.
    */
   public static void preloadMidi() {
      try {
         Manager.createPlayer(null, "audio/midi");
      } catch (Exception e) {
      }

   }

   /**
    * Advances loadProgress by 6 even when music is off, so the loading count comes out the same
    * either way. Stops at the first failure.
    */
   public static void loadSounds() {
      try {
         if (!musicEnabled) {
            MenuScreen.loadProgress += 6;
         } else {
            midiPlayers = new Player[6];

            for(int i = 0; i < 6; ++i) {
               MenuScreen.loadProgress++;
               midiPlayers[i] = Manager.createPlayer(MenuScreen.openResource(new StringBuffer().append("").append('t').append(i).append(".mid").toString()), "audio/midi");
            }

         }
      } catch (Exception e) {
      }
   }

   /**
    * Restarts the remembered track only when nothing is playing.
    */
   public static void resumeMusic() {
      if (!trackPlaying) {
         playTrack(currentTrack);
      }
   }

   /**
    * A new player is created only for a different track or after a stop; a request for -1 is
    * recorded but plays nothing. When music is off or muted, only the track number is kept.
    */
   public static void playTrack(int track) {
      if (musicEnabled && !musicMuted) {
         if (currentTrack != track || !trackPlaying) {
            currentTrack = track;
            if (track != -1) {
               try {
                  stopMusic();
                  currentPlayer = Manager.createPlayer(GameCanvas.instance.getClass().getResourceAsStream(new StringBuffer().append("/t").append(track).append(".mid").toString()), "audio/midi");
                  currentPlayer.realize();
                  currentPlayer.prefetch();
                  // A loop count of -1 repeats the track until the player is stopped.
                  currentPlayer.setLoopCount(-1);
                  currentPlayer.start();
                  trackPlaying = true;
               } catch (Throwable e) {
               }

            }
         }
      } else {
         currentTrack = track;
      }
   }

   /**
    * Stops and releases the current player. trackPlaying is cleared even when music is disabled,
    * so a later resumeMusic will try again.
    */
   public static void stopMusic() {
      trackPlaying = false;
      if (musicEnabled) {
         try {
            if (currentPlayer != null) {
               currentPlayer.stop();
               currentPlayer.deallocate();
               currentPlayer = null;
            }
         } catch (Exception e) {
         }

      }
   }

   /**
    * Applies the sound switch (musicMuted) at once: stops the music, or resumes the current track.
    */
   public static void applySoundSetting() {
      if (musicMuted) {
         stopMusic();
      } else {
         resumeMusic();
      }
   }

   /**
    * Keeps the sound switch as bit 16 of the settings flags and writes the saved records.
    */
   public static void saveSoundSetting() {
      MenuScreen.saveFlagsHigh = (byte)(musicMuted ? 0 : 16);
      MenuScreen.saveRecords();
   }

   /**
    * Takes text 134 and replaces the eight placeholders %F, %M, %J, %Q, %W, %B, %L and %D with
    * texts 233 to 240, in the order of the nested calls.
    */
   public static final void buildHelpText() {
      helpText = TextUtil.replace(TextUtil.replace(TextUtil.replace(TextUtil.replace(TextUtil.replace(TextUtil.replace(TextUtil.replace(TextUtil.replace(TextUtil.get(134), "%F", TextUtil.get(233)), "%M", TextUtil.get(234)), "%J", TextUtil.get(235)), "%B", TextUtil.get(238)), "%L", TextUtil.get(239)), "%D", TextUtil.get(240)), "%Q", TextUtil.get(236)), "%W", TextUtil.get(237));
   }
}
