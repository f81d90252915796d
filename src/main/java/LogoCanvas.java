/*
 * Runs the startup sequence on its own thread: a splash image for two seconds, then a sound
 * prompt, then an animation driven row by row by a frame table, and finally the hand-over to the
 * game canvas. The static flags showingSplash, showingPrompt and running pick which branch paint
 * draws and which loop in run is active. Each phase ends by clearing its flag: run clears the
 * splash flag, keyPressed on the UI thread clears the prompt flag, and run clears running after
 * the last table row. The constructor must finish building the table, images and player before it
 * starts the thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class LogoCanvas extends Canvas implements Runnable {
   /**
    * clipWidth and clipHeight are the game screen size taken from GameCanvas. windowWidth and
    * windowHeight are this canvas's own full-screen size, and the two pairs can differ.
    */
   private int clipWidth;
   private int clipHeight;
   private int windowWidth;
   private int windowHeight;
   /**
    * soundEnabled becomes true only when the prompt is answered with the left key. At frame 0 it
    * decides whether the player is started or closed.
    */
   private static boolean soundEnabled = false;
   private static boolean running = true;
   private static boolean showingSplash = true;
   private static boolean showingPrompt = true;
   private Image logoImage;
   /**
    * The soft key codes are tested in keyPressed together with the alternative codes ±21 and ±22.
    */
   private int softKeyLeft = -6;
   private int softKeyRight = -7;
   /**
    * Holds the thread running run(), set by the constructor; stopThread clears it under the
    * object's lock.
    */
   private volatile Thread thread;
   /**
    * Time stamp taken after each animation frame; 0 means no frame has finished yet, so the first
    * frame gets no padding.
    */
   private long lastFrameTime = 0L;
   /**
    * Minimum gap in milliseconds between frame time stamps, and also the sleep time stored in most
    * frame table rows.
    */
   private static int frameDelay = 40;
   private Image overlayImage = null;
   private Image altOverlayImage = null;
   private Player soundPlayer;
   private Image backgroundImage = null;
   private Image[] logoImages;
   /**
    * Index of the frame table row being shown. Row 0 is where the sound player is started or
    * released.
    */
   private static int frameIndex = 0;
   /**
    * Horizontal centres of the three animation columns inside the 176-pixel-wide area.
    */
   private int[] trackX = new int[]{35, 88, 140};
   /**
    * Vertical offsets added to y = 100 when a track draws one of the numbered logo images.
    */
   private int[] trackOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
   /**
    * Values that a kind 5 cell's second entry is compared against in paint to choose which image
    * to draw.
    */
   private int[] trackIds;
   /**
    * Each row holds three (kind, value) pairs for tracks 0 to 2 at indices 0 to 5, and a sleep in
    * milliseconds at index 6. Kind -1 hides the track, and kind 5 picks its image by value. Any
    * other kind indexes logoImages, with value as the y offset.
    */
   private int[][] frameTable;

   /**
    * Only drops the thread reference; run does not test it, so this does not stop a running loop
    * by itself.
    */
   private synchronized void stopThread() {
      if (this.thread != null) {
         this.thread = null;
      }

   }

   /**
    * Acts only in the prompt phase after the splash. Either answer clears showingPrompt, which
    * ends run's 200 ms polling loop. The left answer enables sound and unmutes Sprite music; the
    * right answer leaves soundEnabled false and mutes the music.
    */
   public final void keyPressed(int keyCode) {
      if (!showingSplash && showingPrompt) {
         if (keyCode == this.softKeyLeft || keyCode == -21 || keyCode == 21) {
            soundEnabled = true;
            running = true;
            showingPrompt = false;
            Sprite.musicMuted = false;
         }

         if (keyCode == this.softKeyRight || keyCode == -22 || keyCode == 22) {
            showingPrompt = false;
            Sprite.musicMuted = true;
         }
      }

   }

   public final void keyReleased(int keyCode) {
   }

   /**
    * Draws one of four screens chosen by the static flags: splash, prompt, an animation frame, or
    * plain black once the animation has ended.
    */
   public final void paint(Graphics graphics) {
      // Blanks the whole window before clipping to the game screen size, so any margin on a larger
      // display stays black.
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.windowWidth, this.windowHeight);
      graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
      if (showingSplash) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.clipWidth, this.clipHeight);
         // The logo's bottom edge sits 56 px above the clip bottom, where the prompt text starts.
         graphics.drawImage(this.logoImage, this.clipWidth >> 1, this.clipHeight - 56 - this.logoImage.getHeight(), Graphics.HCENTER | Graphics.TOP);
      } else if (showingPrompt) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.clipWidth, this.clipHeight);
         graphics.drawImage(this.logoImage, this.clipWidth >> 1, this.clipHeight - 56 - this.logoImage.getHeight(), Graphics.HCENTER | Graphics.TOP);
         graphics.setColor(-1);
         graphics.drawString("是否开启音效", this.clipWidth >> 1, this.clipHeight - 56, Graphics.HCENTER | Graphics.TOP);
         // The labels sit in the bottom corners, above the soft keys.
         graphics.drawString("是", 2, this.clipHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
         graphics.drawString("否", this.clipWidth - 2, this.clipHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
      } else if (running) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
         // centre the 176x208 animation on the screen
         graphics.translate(this.windowWidth - 176 >> 1, this.windowHeight - 208 >> 1);
         // For example, on a 240x320 window the translate moves the origin to (32, 56), and every
         // coordinate below is relative to the 176x208 area.
         graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
         graphics.setColor(0);
         graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
         graphics.drawImage(this.backgroundImage, 0, 0, 0);

         // Track t reads its kind at index 2t and its value at 2t+1 of the current row; a kind of
         // -1 skips the track.
         for(int track = 0; track < 3; ++track) {
            if (this.frameTable[frameIndex][track << 1] != -1) {
               int[] frame = this.frameTable[frameIndex];
               int slot = track << 1;
               int x = this.trackX[track];
               // Kinds 3 and 4 are pinned to the left and right columns whatever track holds them,
               // so one image can appear in a column other than its own.
               if (frame[slot] == 3) {
                  x = this.trackX[0];
               } else if (frame[slot] == 4) {
                  x = this.trackX[2];
               }

               frame = this.frameTable[frameIndex];
               slot = track << 1;
               // For kind 5 the value is an image selector rather than an offset; a value equal to
               // trackIds[3] draws nothing in this frame.
               if (frame[slot] == 5) {
                  int[] xAdjust = new int[]{0, -1, -1};
                  frame = this.frameTable[frameIndex];
                  slot = (track << 1) + 1;
                  if (frame[slot] == this.trackIds[0]) {
                     graphics.drawImage(this.overlayImage, x + xAdjust[track], 73, Graphics.HCENTER | Graphics.TOP);
                  } else if (frame[slot] == this.trackIds[1]) {
                     // The kind here is 5, so this draws logoImages[5] at the fixed height y =
                     // 100.
                     graphics.drawImage(this.logoImages[frame[track << 1]], x, 100, Graphics.HCENTER | Graphics.VCENTER);
                  } else if (frame[slot] == this.trackIds[2]) {
                     graphics.drawImage(this.altOverlayImage, x + xAdjust[track], 72, Graphics.HCENTER | Graphics.TOP);
                  }
               } else {
                  // The image is centred on (x, offset + 100); for example, offset 16
                  // centres it at y = 116.
                  graphics.drawImage(this.logoImages[frame[slot]], x, this.frameTable[frameIndex][(track << 1) + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
               }
            }
         }

         graphics.translate(-(this.windowWidth - 176) >> 1, -(this.windowHeight - 208) >> 1);
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
      }

   }

   /**
    * Runs the phases in order on the animation thread. repaint followed by serviceRepaints forces
    * each frame to be painted before the sleep.
    */
   public final void run() {
      try {
         if (showingSplash) {
            this.repaint();
            this.serviceRepaints();
            Thread.sleep(2000L);
            showingSplash = false;
         }

         while(showingPrompt) {
            this.repaint();
            this.serviceRepaints();
            Thread.sleep(200L);
         }

         // Each pass paints the current row, sleeps for that row's time, then advances. The 34
         // rows sleep 500 + 32 × 40 + 1000 = 2780 ms in total, plus painting time.
         while(running) {
            if (frameIndex == 0) {
               try {
                  // If sound was declined, the player is closed and dropped at the first frame. If
                  // it was never created, the resulting exception is swallowed here.
                  if (soundEnabled) {
                     if (this.soundPlayer != null) {
                        this.soundPlayer.start();
                     }
                  } else {
                     this.soundPlayer.close();
                     this.soundPlayer = null;
                  }
               } catch (Exception e) {
               }
            }

            this.repaint();
            this.serviceRepaints();
            // Index 6 of each row is that frame's own display time, for example 500 ms for the
            // first row.
            Thread.sleep((long)this.frameTable[frameIndex][6]);
            ++frameIndex;
            long elapsed;
            // Pads the gap since the last stamp up to frameDelay; because each row already sleeps
            // at least 40 ms, this rarely adds time.
            if (this.lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - this.lastFrameTime) < (long)frameDelay) {
               Thread.sleep((long)frameDelay - elapsed);
            }

            this.lastFrameTime = System.currentTimeMillis();
            // Passing the last row ends the loop, which leads to the finally block.
            if (frameIndex >= this.frameTable.length) {
               running = false;
            }
         }
      } catch (Exception e) {
      } finally {
         // Runs after the animation ends or after any exception, such as an interrupted sleep, so
         // the game screen is still created.
         this.stopThread();
         this.releaseImages();

         try {
            // GameCanvas makes itself current; setting it again would hide and pause it at once.
            new GameCanvas(Main.instance);
         } catch (Exception e) {
         }

      }

   }

   /**
    * The sound player is created here, before the thread starts, so it is already realized when
    * frame 0 starts it.
    */
   public LogoCanvas() {
      this.trackIds = new int[]{18, 15, -2, 0};
      // Built in the constructor because the rows read trackOffsets and trackIds, which are only
      // set once the field initialisers have run.
      this.frameTable = new int[][]{
         {2, this.trackOffsets[6], 0, this.trackOffsets[6], 1, this.trackOffsets[6], 500},
         {2, this.trackOffsets[2], 0, this.trackOffsets[2], 1, this.trackOffsets[2], frameDelay},
         {2, this.trackOffsets[1], 0, this.trackOffsets[1], 1, this.trackOffsets[1], frameDelay},
         {2, this.trackOffsets[0], 0, this.trackOffsets[0], 1, this.trackOffsets[0], frameDelay, 2},
         {-1, this.trackIds[0], -1, this.trackIds[0], -1, this.trackIds[0], frameDelay},
         {-1, this.trackIds[0], 5, this.trackIds[0], -1, this.trackIds[0], frameDelay},
         {-1, this.trackIds[0], 5, this.trackIds[1], -1, this.trackIds[0], frameDelay},
         {-1, this.trackIds[0], 5, this.trackIds[2], -1, this.trackIds[0], frameDelay},
         {-1, this.trackIds[0], 5, this.trackIds[3], -1, this.trackIds[0], frameDelay},
         {-1, this.trackIds[0], 5, this.trackIds[0], -1, this.trackIds[0], frameDelay},
         {-1, this.trackIds[0], 5, this.trackIds[1], 5, this.trackIds[0], frameDelay, 1},
         {-1, this.trackIds[0], 5, this.trackIds[2], 5, this.trackIds[1], frameDelay},
         {5, this.trackIds[0], 5, this.trackIds[3], 5, this.trackIds[2], frameDelay},
         {5, this.trackIds[1], 5, this.trackIds[0], 5, this.trackIds[3], frameDelay},
         {5, this.trackIds[2], 5, this.trackIds[1], 5, this.trackIds[0], frameDelay},
         {5, this.trackIds[3], 5, this.trackIds[2], 5, this.trackIds[1], frameDelay},
         {5, this.trackIds[0], 5, this.trackIds[3], 5, this.trackIds[2], frameDelay},
         {5, this.trackIds[1], 5, this.trackIds[0], 5, this.trackIds[3], frameDelay},
         {5, this.trackIds[2], 2, this.trackOffsets[0], 5, this.trackIds[0], frameDelay},
         {5, this.trackIds[3], 2, this.trackOffsets[1], 5, this.trackIds[1], frameDelay},
         {5, this.trackIds[0], 2, this.trackOffsets[2], 5, this.trackIds[2], frameDelay},
         {5, this.trackIds[1], 2, this.trackOffsets[3], 5, this.trackIds[3], frameDelay},
         {5, this.trackIds[2], 2, this.trackOffsets[4], 5, this.trackIds[0], frameDelay},
         {5, this.trackIds[3], 2, this.trackOffsets[5], 5, this.trackIds[1], frameDelay},
         {3, this.trackOffsets[0], 2, this.trackOffsets[6], 5, this.trackIds[2], frameDelay},
         {3, this.trackOffsets[1], 2, this.trackOffsets[6], 5, this.trackIds[3], frameDelay},
         {3, this.trackOffsets[2], 2, this.trackOffsets[6], 5, this.trackIds[0], frameDelay},
         {3, this.trackOffsets[3], 2, this.trackOffsets[6], 5, this.trackIds[1], frameDelay},
         {3, this.trackOffsets[4], 2, this.trackOffsets[6], 5, this.trackIds[2], frameDelay},
         {3, this.trackOffsets[5], 2, this.trackOffsets[6], 5, this.trackIds[3], frameDelay},
         {4, this.trackOffsets[0], 2, this.trackOffsets[6], 3, this.trackOffsets[6], frameDelay},
         {4, this.trackOffsets[1], 2, this.trackOffsets[6], 3, this.trackOffsets[6], frameDelay},
         {4, this.trackOffsets[2], 2, this.trackOffsets[6], 3, this.trackOffsets[6], frameDelay},
         {4, this.trackOffsets[6], 2, this.trackOffsets[6], 3, this.trackOffsets[6], 1000}
      };
      // Full-screen mode is set before reading the size, so the window size covers the whole
      // display.
      this.setFullScreenMode(true);
      this.windowWidth = this.getWidth();
      this.windowHeight = this.getHeight();
      this.clipWidth = GameCanvas.screenWidth;
      this.clipHeight = GameCanvas.screenHeight;
      this.loadImages();

      try {
         // Realizing the player first makes its controls available. A missing VolumeControl leaves
         // the default volume, and a failure leaves the player null or unrealized.
         this.soundPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");
         this.soundPlayer.realize();
         VolumeControl volume;
         if ((volume = (VolumeControl)this.soundPlayer.getControl("VolumeControl")) != null) {
            volume.setLevel(60);
         }
      } catch (Exception e) {
      }

      // The thread is started last, so run sees every field already set.
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Loads the splash logo, the background, logo0 to logo5 and the two overlay images. A failure
    * prints a message and leaves the images after the failed one null.
    */
   private void loadImages() {
      try {
         this.logoImage = Image.createImage("/logo/we.png");
         this.backgroundImage = Image.createImage("/logo/bg.png");
         this.logoImages = new Image[6];

         for(int i = 0; i < 6; ++i) {
            this.logoImages[i] = Image.createImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
         }

         this.overlayImage = Image.createImage("/logo/logo51.png");
         this.altOverlayImage = Image.createImage("/logo/logo52.png");
      } catch (Exception e) {
         System.out.println("there is a error when init");
      }

   }

   /**
    * Drops every image reference and closes the player so their memory can be reclaimed before the
    * game canvas loads.
    */
   private void releaseImages() {
      this.logoImage = null;
      this.backgroundImage = null;
      this.logoImages = null;
      this.overlayImage = null;
      this.altOverlayImage = null;
      if (this.soundPlayer != null) {
         this.soundPlayer.close();
         this.soundPlayer = null;
      }

   }
}
