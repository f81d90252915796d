/*
 * Entry MIDlet: it stores itself as instance, reads three highscore properties from the
 * application descriptor, and shows a LogoCanvas. GameCanvas polls running every frame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	public static Main instance;

	public static String highscoreUrl;
	public static String gameCode;
	public static String portalCode;
	public static boolean running = true;
	
	public Main() {
		instance = this;
		gameCode = getAppProperty("ProvisionX-Highscore-gameCode");
		highscoreUrl = getAppProperty("ProvisionX-Highscore-Url");
		portalCode = getAppProperty("ProvisionX-Highscore-portalCode");
		try { Display.getDisplay(instance).setCurrent(new LogoCanvas()); } catch (Exception e) {}
	}
	protected void startApp() {}
	
	protected void pauseApp() {}
	
	protected void destroyApp(boolean unconditional) {}  

	/**
	 * Once running is false, the GameCanvas loop exits after its current pass, stops the music and
	 * calls notifyDestroyed.
	 */
	public static void requestStop() {
		running = false;
	}
}
