/*
 * Checks what start() leaves behind: text 55, 86 sprite sets with set 83 filled, the menu
 * background, and music muted after the sound prompt was answered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
	@Test
	public void startReachesMainMenuWithTextsAndSprites() {
		Driver.start();
		assertEquals("开始游戏", TextUtil.get(55));
		assertEquals(86, Sprite.sprites.length);
		assertNotNull(Sprite.sprites[83][3]);
		assertNotNull(MenuScreen.backgroundImage);
		assertEquals(true, Sprite.musicMuted);
	}
}
