/*
 * Plays through real menus and play in one running MIDlet, in name order, each test starting and
 * ending on the main menu. campaign saves a run record and walks the menus into play, shoot zooms,
 * aims and holds FIRE, and listeners added at setup count how often players 1 and 2 start, taken
 * as the reload and shot sounds. Waits are bounded polls on reflected fields, so a stuck step
 * fails with a timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play in one MIDlet, walked with key codes from the main menu and back to it: a level
 * played through its phases to the report and the ending, the pause menu, death, the demo.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

   private static SniperMIDlet midlet;
   /**
    * STARTED events per player since setup; tests compare differences, and index 0 is never
    * counted.
    */
   private static final int[] starts = new int[3];

   @BeforeClass
   public static void toMainMenuWithSound() throws Exception {
      midlet = Game.startToMainMenu();
      Object[] players = (Object[]) Game.get(midlet.sound, "players");
      for (int i = 1; i < 3; i++) {
         final int player = i;
         ((Player) players[i]).addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player p, String event, Object data) {
               if (PlayerListener.STARTED.equals(event)) {
                  starts[player]++;
               }
            }
         });
      }
   }

   /**
    * The game canvas's phase: 3 in play, 0 in the pause menu.
    */
   private static int phase() throws Exception {
      return ((Byte) Game.get(Game.get(midlet, "gameCanvas"), "phase")).intValue();
   }

   /** Saves a run as save-and-quit does, then main menu, play, campaign, continue, briefing skipped. */
   private static GameLevel campaign(String run) throws Exception {
      // Expects the main menu with its cursor on the first entry; three FIREs pass screens 16, 13
      // and 6, and left soft skips the briefing.
      SniperMIDlet.saveRecord("sniperOps", run);
      Game.key(Game.FIRE);
      Game.awaitScreen(midlet, 16, 8000);
      Game.key(Game.FIRE);
      Game.awaitScreen(midlet, 13, 8000);
      Game.key(Game.FIRE);
      Game.awaitScreen(midlet, 6, 8000);
      Game.key(Game.LEFT_SOFT);
      Game.await("play", () -> Game.get(midlet, "gameCanvas") != null && phase() == 3, 20000);
      return (GameLevel) Game.get(midlet, "level");
   }

   /** Zooms the scope (7), turns it to the point and shoots with FIRE. */
   private static void shoot(GameLevel level, Vector3 at) throws Exception {
      CameraController camera = level.getCamera();
      // Waits until the scope reads keys at a settled camera state, 0 or 2; 7 is held until the
      // state leaves 0, then the test waits for 2 before aiming.
      Game.await("the scope is free", () -> camera.isInteractive() && !level.isBusy() && camera.getState() % 2 == 0, 15000);
      if (camera.getState() == 0) {
         Game.pressUntil(Game.KEY_7, () -> camera.getState() != 0);
      }
      Game.await("zoomed", () -> camera.getState() == 2, 3000);
      Game.aim(camera, at.getX(), at.getY(), at.getZ());
      int lives = level.getBullets();
      // Holding FIRE until the bullet count drops makes each call exactly one shot.
      Game.pressUntil(Game.FIRE, () -> level.getBullets() < lives);
   }

   @Test
   public void step1LastDistrictPlayedToTheReportAndTheEnding() throws Exception {
      // A run with first field 3 is the last district: its slots are TARGET_SLOTS[3][0] and its
      // record key is Stage3.
      GameLevel level = campaign("3#10#0");
      Enemy[] enemies = (Enemy[]) Game.get(level, "enemies");
      Vector3[] slots = ((Vector3[][][]) Game.get(GameLevel.class, "TARGET_SLOTS"))[3][0];
      // Each spawned enemy stands exactly on the slot its mode names, in x and z.
      Game.await("targets spawn", () -> enemies[0].isRunning() && enemies[1].isRunning(), 5000);
      for (int i = 0; i < 2; i++) {
         assertEquals(slots[enemies[i].getMode()].getX(), enemies[i].getPosition().getX(), 0f);
         assertEquals(slots[enemies[i].getMode()].getZ(), enemies[i].getPosition().getZ(), 0f);
      }
      int fired = 0, shotSounds = starts[2];
      boolean tutorial = false, vehicleMoved = false;
      float vehicleX = Float.NaN;
      long end = System.currentTimeMillis() + 180000;
      while (!level.isGameOver()) {
         assertTrue("the level ends", System.currentTimeMillis() < end);
         tutorial |= level.isTutorialActive();
         Vector3 at = null;
         // A moving type 1 enemy not yet fallen gives its aim point; a type 3 enemy, the vehicle,
         // has its x tracked and gives the point of its first pending target; x == x skips NaN,
         // and moving needs two readings that differ.
         for (int i = 0; i < 2 && at == null; i++) {
            Enemy e = enemies[i];
            if (e.isRunning() && e.getType() == 1 && e.isInMotion() && e.getShotType() != 3) {
               at = e.getTargetPosition(-1);
            } else if (e.isRunning() && e.getType() == 3) {
               float x = e.getPosition().getX();
               if (x == x) {
                  vehicleMoved |= vehicleX == vehicleX && vehicleX != x;
                  vehicleX = x;
               }
               boolean[] pending = (boolean[]) Game.get(e, "pending");
               for (int k = 0; k < pending.length && at == null; k++) {
                  at = pending[k] ? e.getTargetPosition(k) : null;
               }
            }
         }
         // No target, a NaN point or the tutorial waits 100 ms instead of shooting.
         if (at == null || at.getX() != at.getX() || level.isTutorialActive()) {
            Thread.sleep(100);
         } else if (level.getBullets() == 0) {
            int reloads = starts[1];
            Game.await("the reload key is read", () -> level.getCamera().isInteractive() && !level.isBusy(), 15000);
            // 9 is held at least 400 ms, across several frames, and until the reload sound has
            // started; the count must then show one start, so a held key reloads only once.
            long held = System.currentTimeMillis() + 400;
            Game.pressUntil(Game.KEY_9, () -> starts[1] > reloads && System.currentTimeMillis() > held);
            Game.await("reloaded", () -> level.getBullets() == 6 && !level.isBusy(), 5000);
            assertEquals("a held 9 reloads once", reloads + 1, starts[1]);
         } else {
            shoot(level, at);
            fired++;
         }
      }
      assertTrue("the tutorial came before the vehicle", tutorial);
      assertTrue("the vehicle drives its route", vehicleMoved);
      // The shot sound must have started once per shot, the stage record must hold score#accuracy,
      // and the report on screen 7 must begin with hits, shots, kills and truncated accuracy
      // separated by blank lines.
      assertEquals("each shot starts the shot sound", fired, starts[2] - shotSounds);
      assertEquals(level.getScore() + "#" + GameLevel.getAccuracy(), SniperMIDlet.readRecord("sniperOpsRecordStage3"));
      Game.awaitScreen(midlet, 7, 10000);
      // Finishing the campaign deletes the sniperOps record store.
      assertFalse("the finished campaign's store is deleted", Arrays.asList(RecordStore.listRecordStores()).contains("sniperOps"));
      String report = GameLevel.getHits() + "\n\n" + GameLevel.getShots() + "\n\n" + GameLevel.getKills() + "\n\n" + (int) GameLevel.getAccuracy();
      assertTrue(((String) Game.get(Game.get(midlet, "stateHandler"), "reportText")).startsWith(report));
      Game.key(Game.FIRE);
      Game.awaitScreen(midlet, 18, 8000);
      // While screen 18 runs, each skyState value seen is collected until screen 9 appears; six
      // different ones must show.
      Set<Object> scenes = new HashSet<Object>();
      Game.await("the credits", () -> {
         Short screen = Game.screen(midlet);
         if (screen != null && screen.shortValue() == 18) {
            scenes.add(Game.get(Game.get(midlet, "stateHandler"), "skyState"));
         }
         return screen != null && screen.shortValue() == 9;
      }, 45000);
      assertEquals("sky, helicopter, two texts, fade, closing text", 6, scenes.size());
      Game.awaitScreen(midlet, 9, 5000);
      Game.key(Game.FIRE);
      Game.awaitScreen(midlet, 0, 8000);
   }

   @Test
   public void step2PauseResumesAndSaveAndQuitKeepsTheRun() throws Exception {
      // Right soft pauses: time stands for 300 ms and goes on after FIRE; selection 1 then saves
      // and quits, and the stored run begins with district index 0 and ends with 0, not the 250
      // loaded.
      GameLevel level = campaign("0#10#250");
      Game.pressUntil(Game.RIGHT_SOFT, () -> phase() == 0);
      long frozen = GameLevel.getTime();
      Thread.sleep(300);
      assertEquals("time stands in the pause menu", frozen, GameLevel.getTime());
      Game.pressUntil(Game.FIRE, () -> phase() == 3);
      Game.await("play goes on", () -> GameLevel.getTime() > frozen, 2000);
      Game.pressUntil(Game.RIGHT_SOFT, () -> phase() == 0);
      Game.pressUntil(Game.DOWN, () -> level.getSelection() == 1);
      Game.key(Game.FIRE);
      Game.awaitScreen(midlet, 0, 10000);
      String run = SniperMIDlet.readRecord("sniperOps");
      assertTrue("district 1 and this run's score 0: " + run, run.startsWith("0#") && run.endsWith("#0"));
   }

   @Test
   public void step3DeathShowsTheCemeteryThenTheMainMenu() throws Exception {
      GameLevel level = campaign("0#10#0");
      // Health 1 means one terrorist shot ends the run; isWon is awaited, then health 0, the
      // shake, screen 17 and the main menu.
      Game.set(level, "ammo", Integer.valueOf(1));
      Game.await("a terrorist's shot", level::isWon, 60000);
      assertEquals(0, level.getAmmo());
      assertTrue("the screen shakes", level.isAlerted());
      Game.awaitScreen(midlet, 17, 10000);
      Game.awaitScreen(midlet, 0, 30000);
   }

   @Test
   public void step4DemoFliesUntilFireThenExtras() throws Exception {
      // The fourth entry opens screen 21 and its third entry starts the demo; a change in camera
      // and bus positions shows it moving, and FIRE ends it back at screen 21.
      Game.keys(Game.DOWN, 3);
      Game.key(Game.FIRE);
      Game.awaitScreen(midlet, 21, 8000);
      Game.keys(Game.DOWN, 2);
      Game.key(Game.FIRE);
      Game.await("the demo", () -> Game.get(midlet, "gameCanvas") != null && phase() == 3, 20000);
      GameLevel demo = (GameLevel) Game.get(midlet, "level");
      assertTrue(demo.isDemo());
      Actor[] buses = (Actor[]) Game.get(demo, "actors");
      assertEquals("a bus drives its first leg", 0, ((Integer) Game.get(buses[1], "fromIndex")).intValue());
      Thread.sleep(500);
      float camX = demo.getCamera().getCamX(), busX = buses[0].getPosition().getX(), bus2X = buses[1].getPosition().getX();
      Game.await("the camera flies and a bus drives", () -> demo.getCamera().getCamX() != camX
            && (buses[0].getPosition().getX() != busX || buses[1].getPosition().getX() != bus2X), 15000);
      Game.pressUntil(Game.FIRE, () -> Game.get(midlet, "gameCanvas") == null);
      Game.awaitScreen(midlet, 21, 10000);
      Game.key(Game.RIGHT_SOFT);
      Game.awaitScreen(midlet, 0, 8000);
   }
}
