/*
 * Walks the menus of one running MIDlet with emulated keys and checks what each choice shows or
 * stores. The tests share the static MIDlet and run in name order, so each relies on the one
 * before leaving the main menu, and step8 expects the language saved by step3. Menu state is read
 * by reflection from the MIDlet's stateHandler; open and keyTo tap keys and wait for a screen,
 * while press holds a key until its effect appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The menus walked with key codes in one MIDlet, in name order; each test
 * starts and ends on the main menu (screen 0).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

   private static SniperMIDlet midlet;

   @BeforeClass
   public static void toMainMenu() throws Exception {
      midlet = Game.startToMainMenu();
   }

   private static Object menu() throws Exception {
      return Game.get(midlet, "stateHandler");
   }

   /**
    * DOWN counts assume the cursor stands on the first entry whenever a screen opens, so open(0,
    * n) confirms the first entry.
    */
   private static void open(int down, int screen) throws Exception {
      Game.keys(Game.DOWN, down);
      keyTo(Game.FIRE, screen);
   }

   private static void keyTo(int code, int screen) throws Exception {
      Game.key(code);
      Game.awaitScreen(midlet, screen, 5000);
   }

   /** Pause in play, then save and quit, back to the main menu. */
   private static void quitGame() throws Exception {
      // Waits for the game canvas's play phase 3, then pauses with right soft (phase 0), moves the
      // pause selection to 1 and confirms; each key is held until its effect shows.
      Game.await("play runs", () -> Game.get(midlet, "gameCanvas") != null
            && ((Byte) Game.get(Game.get(midlet, "gameCanvas"), "phase")).byteValue() == 3, 15000);
      press(Game.RIGHT_SOFT, () -> ((Byte) Game.get(Game.get(midlet, "gameCanvas"), "phase")).byteValue() == 0);
      press(Game.DOWN, () -> ((Byte) Game.get(Game.get(midlet, "level"), "selection")).byteValue() == 1);
      press(Game.FIRE, () -> Game.screen(midlet) != null);
      Game.awaitScreen(midlet, 0, 10000);
   }

   /** Holds the key down until it has acted: play and the keyboard cursor read held keys per frame. */
   private static void press(int code, Game.Condition acted) throws Exception {
      DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
      keys.keyPressed(code);
      long end = System.currentTimeMillis() + 5000;
      // Polling every 2 ms releases the key soon after it acts, so a held arrow carries the
      // keyboard cursor little past its goal.
      while (!acted.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("key " + code + " did not act");
         }
         Thread.sleep(2);
      }
      keys.keyReleased(code);
      Thread.sleep(60);
   }

   @Test
   public void step1MainMenuHelpCredits() throws Exception {
      Vector items = (Vector) Game.get(menu(), "optionTexts");
      int[] lines = {0, 2, 1, 86, 7, 3};
      assertEquals(6, items.size());
      for (int i = 0; i < 6; i++) {
         assertEquals(Resources.getLine(lines[i]), items.elementAt(i));
      }
      // From entry 0, UP wraps to the last entry, 5, and RIGHT wraps forward to 0; LEFT and DOWN
      // then bring the cursor back to 0.
      Game.key(Game.UP);
      assertEquals("5", String.valueOf(Game.get(menu(), "cursorIndex")));
      Game.key(Game.RIGHT);
      assertEquals("right moves forward", "0", String.valueOf(Game.get(menu(), "cursorIndex")));
      Game.key(Game.LEFT);
      Game.key(Game.DOWN);
      open(1, 4);
      keyTo(Game.RIGHT_SOFT, 0);
      open(4, 9);
      keyTo(Game.FIRE, 0);
   }

   @Test
   public void step2SoundAndVolume() throws Exception {
      open(2, 1);
      open(0, 10);
      Game.key(Game.FIRE);
      assertFalse(midlet.sound.isEnabled());
      assertEquals(Resources.getLine(11), ((Vector) Game.get(menu(), "optionTexts")).elementAt(0));
      Game.key(Game.FIRE);
      assertTrue(midlet.sound.isEnabled());
      // On the second row three RIGHTs and a LEFT are a net two steps, which must land on 30 in
      // the sound object and in players[0]'s VolumeControl; leaving with right soft stores the
      // record as "30".
      Game.key(Game.DOWN);
      Game.keys(Game.RIGHT, 3);
      Game.key(Game.LEFT);
      assertEquals(30, midlet.sound.getVolume());
      Player music = ((Player[]) Game.get(midlet.sound, "players"))[0];
      assertEquals(30, ((VolumeControl) music.getControl("javax.microedition.media.control.VolumeControl")).getLevel());
      keyTo(Game.RIGHT_SOFT, 1);
      assertEquals("30", SniperMIDlet.readRecord("sniperOpsVolumen"));
      keyTo(Game.RIGHT_SOFT, 0);
   }

   @Test
   public void step3Language() throws Exception {
      open(2, 1);
      open(1, 20);
      open(4, 0);
      assertEquals("4", SniperMIDlet.readRecord("sniperOpsLang"));
      assertEquals(spanishLine0(), Resources.getLine(0));
      assertEquals(Resources.getLine(0), ((Vector) Game.get(menu(), "optionTexts")).elementAt(0));
      assertTrue(Resources.getLine(29).indexOf('\n') >= 0);
   }

   private static String spanishLine0() throws Exception {
      return new BufferedReader(new InputStreamReader(
            MenuTest.class.getResourceAsStream("/r/spanish.txt"), "UTF-8")).readLine();
   }

   @Test
   public void step4CampaignBriefingLoading() throws Exception {
      open(0, 16);
      open(0, 6);
      assertTrue(SniperMIDlet.campaignRun);
      Game.await("the windows unroll", () -> ((Byte) Game.get(menu(), "animState")).byteValue() == 4, 8000);
      int[] keys = {Game.FIRE, Game.RIGHT_SOFT, Game.FIRE};
      for (int i = 0; i < 4; i++) {
         assertEquals(Resources.getLine(49 + i), Game.get(menu(), "messageText"));
         assertEquals(Resources.getLine(49 + i), Game.get(SniperMIDlet.smallFont, "text"));
         if (i < 3) {
            Game.key(keys[i]);
         }
      }
      // The loader is kept after the SniperCanvas replaces it so its final counts, 10 steps and 24
      // segments, can be checked.
      Game.key(Game.FIRE);
      final Display display = Display.getDisplay(midlet);
      Game.await("the loading screen", () -> display.getCurrent() instanceof LoadingCanvas, 5000);
      Object loader = display.getCurrent();
      Game.await("the game canvas", () -> display.getCurrent() instanceof SniperCanvas, 20000);
      assertEquals("10", String.valueOf(Game.get(loader, "completedSteps")));
      assertEquals("24", String.valueOf(Game.get(loader, "filledSegments")));
      quitGame();

      // A saved run with 2 as its first field: screen 13 reads progress 2, and its second entry
      // leads through screen 14 to a briefing with progress 0 and target 10, skipped with left
      // soft.
      SniperMIDlet.saveRecord("sniperOps", "2#7#0");
      open(0, 16);
      open(0, 13);
      assertEquals(2, SniperMIDlet.getOpsProgress());
      open(1, 14);
      keyTo(Game.FIRE, 6);
      assertEquals(0, SniperMIDlet.getOpsProgress());
      assertEquals(10, SniperMIDlet.getOpsTarget());
      Game.key(Game.LEFT_SOFT);
      quitGame();
   }

   @Test
   public void step5QuickPlay() throws Exception {
      SniperMIDlet.incrementUnlock();
      SniperMIDlet.setOpsProgress(0);
      open(0, 16);
      open(1, 15);
      String[] side = {Resources.getLine(81), Resources.getLine(81), Resources.getLine(82)};
      for (int i = 0; i < 3; i++) {
         assertTrue(((String) Game.get(menu(), "gradeText")).endsWith("\n" + side[i]));
         Game.key(Game.DOWN);
      }
      Game.key(Game.UP);
      Game.key(Game.FIRE);
      // FIRE on the entry reached by UP leaves screen 15 showing and progress 0, while one DOWN
      // and FIRE reach screen 6 with progress 1 and no campaign run.
      Thread.sleep(1500);
      assertEquals("15", String.valueOf(Game.screen(midlet)));
      assertEquals(0, SniperMIDlet.getOpsProgress());
      open(1, 6);
      assertEquals(1, SniperMIDlet.getOpsProgress());
      assertFalse(SniperMIDlet.campaignRun);
      Game.key(Game.LEFT_SOFT);
      quitGame();
   }

   @Test
   public void step6Records() throws Exception {
      SniperMIDlet.saveRecord("sniperOpsRecordStage1", "1500#87.5");
      open(3, 21);
      open(0, 2);
      assertEquals("01\n0\n0\n" + Resources.getLine(83), Game.get(menu(), "gradeText"));
      Game.key(Game.DOWN);
      assertEquals("02\n1500\n87\nB", Game.get(menu(), "gradeText"));
      Game.keys(Game.UP, 2);
      assertEquals("04\n0\n0\n" + Resources.getLine(83), Game.get(menu(), "gradeText"));
      keyTo(Game.RIGHT_SOFT, 21);
      keyTo(Game.RIGHT_SOFT, 0);
   }

   /** The cheat codes: each code sets its flags; a wrong one shows 25 and clears. */
   @Test
   public void step7Cheats() throws Exception {
      open(3, 21);
      open(1, 19);
      type("AMMO");
      assertFlags(true, false, false, 24);
      cell(1, 3);
      Game.key(Game.FIRE);
      assertEquals("AMM", Game.get(menu(), "typedText"));
      cell(6, 3);
      Game.key(Game.FIRE);
      assertFlags(false, false, false, 25);
      assertEquals("", Game.get(menu(), "typedText"));
      walk = false;
      type("GODMODE");
      assertFlags(false, true, false, 24);
      type("BULLETX");
      assertFlags(false, false, true, 24);
      type("GIVEMEALL");
      assertFlags(true, true, true, 24);
      keyTo(Game.RIGHT_SOFT, 21);
      keyTo(Game.RIGHT_SOFT, 0);
   }

   /** Types the word on the on-screen keyboard and presses a confirm cell. */
   private static void type(String word) throws Exception {
      // Letters A to X fill three rows of eight cells and Y and Z sit in row 3 at columns 3 and 4,
      // so M (12) is column 4 of row 1 and Z (25) is column 4 of row 3.
      Game.set(menu(), "typedText", "");
      for (int i = 0; i < word.length(); i++) {
         int letter = word.charAt(i) - 'A';
         cell(letter < 24 ? letter % 8 : letter - 21, letter < 24 ? letter / 8 : 3);
         Game.key(Game.FIRE);
      }
      assertEquals(word, Game.get(menu(), "typedText"));
      cell(6, 3);
      Game.key(Game.FIRE);
   }

   private static void assertFlags(boolean ammo, boolean god, boolean bullets, int line) throws Exception {
      assertEquals(ammo, SniperMIDlet.cheatAmmo);
      assertEquals(god, SniperMIDlet.cheatGodMode);
      assertEquals(bullets, SniperMIDlet.cheatSpecialBullets);
      assertEquals(Resources.getLine(line), Game.get(menu(), "hintText"));
      // The cheat flags are static; they are cleared here so the next code starts from none.
      SniperMIDlet.cheatAmmo = SniperMIDlet.cheatGodMode = SniperMIDlet.cheatSpecialBullets = false;
   }

   /** Arrow keys walk the cursor for the first code; later codes put it on the cells at once. */
   private static boolean walk = true;

   /** Holds arrow keys until the keyboard cursor is near the middle of the cell. */
   private static void cell(int col, int row) throws Exception {
      // Cells are 16 pixels square from keyLeft and keyTop, so column 6 aims at keyLeft + 104, its
      // centre.
      hold("cursorX", ((Integer) Game.get(menu(), "keyLeft")).intValue() + col * 16 + 8, Game.LEFT, Game.RIGHT);
      hold("cursorY", ((Integer) Game.get(menu(), "keyTop")).intValue() + row * 16 + 8, Game.UP, Game.DOWN);
   }

   private static void hold(String axis, int to, int less, int more) throws Exception {
      int from = ((Integer) Game.get(menu(), axis)).intValue();
      if (!walk) {
         Game.set(menu(), axis, Integer.valueOf(to));
         return;
      }
      if (Math.abs(from - to) <= 3) {
         return;
      }
      press(from > to ? less : more, () -> Math.abs(((Integer) Game.get(menu(), axis)).intValue() - to) <= 3);
   }

   @Test
   public void step8LaterStartAfterExit() throws Exception {
      // UP from the first entry wraps to the last, whose FIRE exits; the wait is for the MIDlet's
      // thread to end.
      Game.key(Game.UP);
      Game.key(Game.FIRE);
      final Thread loop = (Thread) Game.get(midlet, "thread");
      Game.await("the MIDlet exits", () -> !loop.isAlive(), 5000);
      // Drops the loaded lines so the restart must load them again; with a language stored it
      // skips screen 11 and opens on the sound question, in Spanish from step3.
      Resources.lines = null;
      midlet = Game.restart();
      Game.awaitScreen(midlet, 12, 10000);
      assertEquals(4, SniperMIDlet.getLanguageIndex());
      assertEquals(spanishLine0(), Resources.getLine(0));
   }
}
