import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-canvas text entry that GameCanvas draws and updates in place of the game screen while
 * its inputOpen flag is set; select closes it.
 */
public final class TextInput {
	public static GameCanvas host;

	public final void draw(Graphics g, Image background) {
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

	public final void update() {
		if ((GameCanvas.keyState & 32) != 0) {
			GameCanvas.keyState = 0;
			host.inputOpen = false;
		}
	}
}
