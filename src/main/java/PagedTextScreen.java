/*
 * Draws one full-screen text page on a black background, with the layout picked by an integer
 * state. State 0 draws the text lines clipped above a footer row, then a blinking arrow, a page
 * counter and two corner labels; states 1 to 3 draw fixed strings. The arrow image is loaded on
 * the first state-0 draw and kept for later frames.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedTextScreen
{
  private byte pageOffset;
  private boolean extraPage;
  private String[] lines;
  private int state;
  public static GameCanvas host;
  private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int tick;
  private int scrollY;
  private Image arrowImage;
  private static int counter = 0;

  public final void handleState()
  {
    switch (state)
    {
    case 0:
      break;
    case 1:
      return;
    case 2:
      return;
    default:
      break;
    }
  }

  public final void drawPage(Graphics g, Image screenshot)
  {
    g.setFont(font);
    g.setColor(0);
    // Size comes from GameCanvas statics, so every call clears the whole screen.
    int w = GameCanvas.screenWidth;
    int h = GameCanvas.screenHeight;
    g.fillRect(0, 0, w, h);
    g.setColor(-1);

    switch (state)
    {
    case 0:
      // With pageOffset 2 and extraPage set, this gives page 3.
      int curPage = pageOffset + (extraPage ? 1 : 0);
      int pages = 0;
      Image background = null;

      // Counts state-0 frames and drives the arrow blink.
      this.tick += 1;
      if (background != null) {
        g.drawImage(background, 0, 0, Graphics.HCENTER | Graphics.TOP);
      }

      g.setColor(16777215);
      // The text stops at the footer row, which begins 10 pixels plus one font height above the
      // bottom.
      g.setClip(0, 0, w, h - 10 - font.getHeight());
      for (int i = 0; i < this.lines.length; i++) {
        // Line i sits i font heights below scrollY, so a more negative scrollY moves the text up.
        g.drawString(this.lines[i], w >> 1, this.scrollY + i * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
      }

      if (this.arrowImage == null) {
        // If loading fails, the field stays null and the load is tried again on the next frame.
        try {
          this.arrowImage = Image.createImage("/triangle.png");
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      int lastLineY = h - 10 - font.getHeight();

      // Resets the clip to the full screen so the footer row can be drawn.
      g.setClip(0, 0, w, h);
      boolean lastPage = this.scrollY > -(0 * font.getHeight());

      // blinking page arrow
      if ((lastPage) && (this.tick % 10 > 3)) {
        g.drawImage(this.arrowImage, w - 10, lastLineY, Graphics.RIGHT | Graphics.TOP);
      }

      g.drawString(curPage + "/" + pages, w >> 1, h - 10 - font.getHeight(), Graphics.HCENTER | Graphics.TOP);

      g.drawString("\u0237\ufffd\ufffd", 0, h, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString("\ufffd\ufffd\ufffd\ufffd", w, h, Graphics.RIGHT | Graphics.BOTTOM);
      break;
    case 1:
      g.drawString("\ufffd\ufffd\ufffd\u0373\u0279\ufffd", 0, 0, Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u0237\ufffd\ufffd", 0, 0, Graphics.LEFT | Graphics.BOTTOM);
      break;
    case 2:
      g.drawString("\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd", 0, 0, Graphics.HCENTER | Graphics.TOP);
      g.drawString("\ufffd\u0637\ufffd", 0, 0, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString("\ufffd\ufffd\ufffd\ufffd", 0, 0, Graphics.RIGHT | Graphics.BOTTOM);
      break;
    case 3:
      g.drawString("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd...", 0, 0, Graphics.HCENTER | Graphics.TOP);
      break;
    default:
      break;
    }
  }
}
