/*
 * Prepares the first launch. The constructor resets Sprite.stateIndex and reads the first byte of
 * record 1 in the "cgtime" store, then adds one to it to get dayCount. It also loads the logo, the
 * two icons and the background, which it stores in MenuScreen.backgroundImage. GameCanvas creates
 * the loader before starting its loop and drops it on the first loop pass.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader {
	private Image logo;
	private Image icon0;
	private Image icon1;
	private int cooldown = 0;
	private int maxDays;
	private int dayCounter = 0;
	private byte dayCount;
	private boolean firstRun = true;
	private String introText = "你好！上尉，我是军情处的长官戴尔，我们的情报部门刚才收到消息，有来自外星的不明飞行物通过了地球的大气层，降落在了罗马尼亚西北部的山区，我们派出先头侦查队进入该地区，";
	private String briefingText = "飞机现在已经将你们运送到了我们的前沿基地，你们准备好以后随时可以出发，在执行任务时，我们会根据情况为你们提供掩护，最后，我祝你们好运，成功完成任务！";
	private String failureText = "但目前没有任何消息传回来，估计他们的任务都已经失败，而且我们的飞机，装甲车一旦进入该地区雷达信号就马上消失，无法跟踪。现在需要你带领你最精锐的“蝎子”小队成员去查探那里的情况，然后把情报传递给我们。";
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public ResourceLoader() {
		maxDays = 30;
		Sprite.stateIndex = 0;
		byte times;
		try {
			// The false flag makes the call throw when the store does not exist. The catch then
			// sets times to 0, so a first launch gives dayCount 1.
			RecordStore rs = RecordStore.openRecordStore("cgtime", false);
			times = rs.getRecord(1)[0];
			rs.closeRecordStore();
			System.out.println(times);

		} catch (Exception e) {
			times = 0;
		}
        
        // times is a byte, so a stored value of 127 wraps to -128.
        times++;
        dayCount = times;

        try { logo = Image.createImage("/logo.png"); } catch (IOException e) { e.printStackTrace(); }
		// The three images share one try, so if the background fails to load, neither icon is
		// attempted.
		try {
			MenuScreen.backgroundImage = Image.createImage("/ditu.png");
			icon0 = Image.createImage("/icond0.png");
			icon1 = Image.createImage("/icond1.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
