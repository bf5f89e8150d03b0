/*
 * Walks a first start on a fresh record store: the language chosen on screen 11 is stored and
 * loaded, the sound question on screen 12 is answered with sound off, then the splash (-1) leads
 * to the main menu (0).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A first start on a clean record store: the language, then the sound question. */
public class FirstStartTest {

   @Test
   public void firstStartChoosesLanguageThenSoundThenMenu() throws Exception {
      SniperMIDlet midlet = Game.start();
      Game.awaitScreen(midlet, 11, 10000);
      // Two DOWNs from the first entry pick the third language, stored as "2".
      Game.keys(Game.DOWN, 2);
      Game.key(Game.FIRE);
      Game.awaitScreen(midlet, 12, 5000);
      assertEquals("2", SniperMIDlet.readRecord("sniperOpsLang"));
      assertEquals(2, SniperMIDlet.getLanguageIndex());
      assertTrue(Resources.getLine(0).length() > 0);
      Game.key(Game.RIGHT_SOFT);
      Game.awaitScreen(midlet, -1, 5000);
      assertTrue(!midlet.sound.isEnabled());
      Game.key(Game.FIRE);
      Game.awaitScreen(midlet, 0, 8000);
   }
}
