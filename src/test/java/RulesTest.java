/*
 * Checks, with JUnit 4, the menu rules that rest on saved records and loaded text: the unlock
 * level, Resources.replaceAll, and the saved ops, volume and language records read back. All three
 * tests share static state in SniperMIDlet and Resources, and they use whatever Game.start() sets
 * up once for the class. Their assertions on first values (unlock 1, no saved ops, volume 10, no
 * saved language) therefore expect a fresh store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on: unlock level, replaceAll, the saved records read back. */
public class RulesTest {

   @BeforeClass
   public static void startForTheRecordStore() throws Exception {
      Game.start();
   }

   @Test
   public void unlockRisesByOneUpToFourAndIsReadBack() throws Exception {
      assertEquals(1, SniperMIDlet.getUnlockLevel());
      SniperMIDlet.incrementUnlock();
      assertEquals(2, SniperMIDlet.getUnlockLevel());
      assertEquals("2", SniperMIDlet.readRecord("sniperOpsUnlock"));
      // From 2, four more increments would reach 6 without a cap, so the 4 below shows the level
      // stops at 4, both in memory and in the saved record.
      for (int i = 0; i < 4; i++) {
         SniperMIDlet.incrementUnlock();
      }
      assertEquals(4, SniperMIDlet.getUnlockLevel());
      assertEquals("4", SniperMIDlet.readRecord("sniperOpsUnlock"));
      // loadUnlock is private, so reflection calls it to show that the stored record parses back
      // to 4, not only the cached level.
      Method load = SniperMIDlet.class.getDeclaredMethod("loadUnlock");
      load.setAccessible(true);
      assertEquals(Integer.valueOf(4), load.invoke(null));
   }

   @Test
   public void replaceAllReplacesEveryMatchOnce() {
      assertEquals("a\nb\n", Resources.replaceAll("a\\Nb\\N", "\\N", "\n"));
      assertEquals("\n\nx", Resources.replaceAll("\\N\\Nx", "\\N", "\n"));
      assertEquals("a+b+c", Resources.replaceAll("a-b-c", "-", "+"));
      // The replacement contains the target, so "xxaxx" shows that inserted text is not scanned
      // again; the next two cases show that no match and empty input come back unchanged.
      assertEquals("xxaxx", Resources.replaceAll("xax", "x", "xx"));
      assertEquals("abc", Resources.replaceAll("abc", "\\N", "\n"));
      assertEquals("", Resources.replaceAll("", "\\N", "\n"));
   }

   @Test
   public void savedRecordsReadBack() throws Exception {
      SniperMIDlet.loadOps();
      assertFalse(SniperMIDlet.savedOpsFound);
      // Progress 3 and target 7 are the first two #-separated fields; the third field, 1500, is
      // not checked here.
      SniperMIDlet.saveRecord("sniperOps", "3#7#1500");
      SniperMIDlet.loadOps();
      assertTrue(SniperMIDlet.savedOpsFound);
      assertEquals(3, SniperMIDlet.getOpsProgress());
      assertEquals(7, SniperMIDlet.getOpsTarget());

      assertEquals(10, SniperMIDlet.loadVolume());
      SniperMIDlet.saveVolume(70);
      assertEquals(70, SniperMIDlet.loadVolume());

      assertFalse(SniperMIDlet.loadLanguage());
      SniperMIDlet.setLanguageIndex(1);
      SniperMIDlet.saveLanguage();
      SniperMIDlet.setLanguageIndex(0);
      // Clearing the loaded lines makes the checks below prove that loadLanguage reloads the text
      // for the saved index 1.
      Resources.lines = null;
      assertTrue(SniperMIDlet.loadLanguage());
      assertEquals(1, SniperMIDlet.getLanguageIndex());
      assertEquals(87, Resources.lines.length);
      assertEquals("JOUER", Resources.getLine(0));
      assertTrue(Resources.getLine(29).indexOf('\n') > 0);
      assertEquals(-1, Resources.getLine(29).indexOf("\\N"));
   }
}
