/*
 * Checks play rules without key timing: a GameLevel is built directly and every update is driven
 * by frame, which advances a clock the test owns, so each step is repeatable. Helpers stand
 * enemies up at known slots, zoom and reload through the level's key methods, and aim the camera
 * by reflection at a point on a sprite. Tests share the level in name order, and static counters
 * and cheat flags are set or reset by hand around each check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules play rests on, in district 1 built as runGame builds it (its canvas not shown) and
 * stepped frame by frame on a clock the test sets: hit zones and scores, penalties and misses,
 * pickups, cheats, the enemy ring, rounds and stage clearing, stage records, report grades.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest {

   private static SniperMIDlet midlet;
   private static GameLevel level;
   private static Enemy[] enemies;
   private static Vector3[] slots;
   /**
    * The clock passed to update; frame is its only writer, so the tests choose every time step.
    */
   private static long now = 100000L;

   @BeforeClass
   public static void buildLevel() throws Exception {
      midlet = Game.startInEnglish();
      level = new GameLevel(midlet, new LoadingCanvas(), false);
      SniperCanvas canvas = new SniperCanvas(midlet, level, new LoadingCanvas());
      level.setStateHandler(canvas);
      canvas.setPhase(GameLevel.PHASE_PLAY);
      enemies = (Enemy[]) Game.get(level, "enemies");
      slots = ((Vector3[][][]) Game.get(GameLevel.class, "TARGET_SLOTS"))[0][0];
      frame(20);
      // A high round limit keeps the kills of t1 to t5 from clearing the stage; t6 lowers it to 2
      // to check clearing.
      Game.set(level, "roundLimit", Integer.valueOf(100));
   }

   private static void frame(long ms) {
      now += ms;
      level.update(now);
   }

   /** Stands enemy i up at a slot of the first phase, as spawnTargets does after updateTargets. */
   private static Enemy place(int i, int tier, int skin, int slot) throws Exception {
      Enemy e = enemies[i];
      ((boolean[]) Game.get(level, "slotUsed"))[slot] = true;
      if (e.getAnimator() != null) {
         e.stopAnimation();
      }
      e.initScene(tier, skin, slots[slot].getX(), slots[slot].getY(), slots[slot].getZ(), 1.0f, 0, level.getCamera().getGroup(), level.getWorld());
      e.startCountdown(GameLevel.getTime());
      // The mode holds the slot index, which target reads back to free the slot.
      e.setMode(slot);
      return e;
   }

   /** A terrorist at slot 3, out of the way, and the given target at slot 1; their old slots freed. */
   private static Enemy target(int tier, int skin) throws Exception {
      boolean[] used = (boolean[]) Game.get(level, "slotUsed");
      // Frees the slots both enemies held from the previous call, so repeated calls keep reusing
      // slots 1 and 3.
      used[enemies[0].getMode()] = used[enemies[1].getMode()] = false;
      place(1, 1, 51, 3);
      return place(0, tier, skin, 1);
   }

   /** Reloads with 9 when the magazine is empty, zooms with 7, turns the scope to the point, FIRE. */
   private static void shootAt(float x, float y, float z) throws Exception {
      // An empty magazine gets one frame of the reload key and then four 1 s frames; state 0 is
      // the unzoomed scope, opened by one frame of zoom plus a 1 s frame.
      if (level.getBullets() == 0) {
         level.pressKey(GameLevel.KEY_RELOAD);
         frame(20);
         level.releaseKey(GameLevel.KEY_RELOAD);
         for (int k = 0; k < 4; k++) {
            frame(1000);
         }
      }
      if (level.getCamera().getState() == 0) {
         level.pressKey(GameLevel.KEY_ZOOM);
         frame(20);
         frame(1000);
      }
      Game.aim(level.getCamera(), x, y, z);
      frame(20);
      level.pressKey(GameLevel.KEY_FIRE);
      frame(20);
   }

   /** Shoots where the sprite of enemy 0, which faces the camera, has the cell (cx, cy) of hitTest. */
   private static void shootCell(float cx, float cy) throws Exception {
      Bounds3D b = enemies[0].getObject(0);
      Vector3 c = b.computeCenter();
      // Cell (cx, cy) lies on a 32 by 64 grid over the sprite's bounds, x from the left edge and y
      // down from the top, so (16, 32) is the box's centre.
      float x = b.getMin().getX() + (b.getMax().getX() - b.getMin().getX()) * cx / 32;
      float y = b.getMax().getY() - (b.getMax().getY() - b.getMin().getY()) * cy / 64, z = c.getZ();
      // Aiming changes the view direction d, so z is solved again four times to keep the point in
      // the plane through the sprite's centre square to d, where (point - centre) · d = 0.
      for (int k = 0; k < 4; k++) {
         Game.aim(level.getCamera(), x, y, z);
         float[] d = level.getCamera().getViewDirection();
         z = c.getZ() - (d[0] * (x - c.getX()) + d[1] * (y - c.getY())) / d[2];
      }
      shootAt(x, y, z);
   }

   private static void counts(int hits, int shots) throws Exception {
      Game.set(GameLevel.class, "hitCount", Integer.valueOf(hits));
      Game.set(GameLevel.class, "shotCount", Integer.valueOf(shots));
   }

   @Test
   public void t1HeadChestAndLimbHitsScore500And250And100() throws Exception {
      // Head, chest and two limb cells give zones 0, 1, 2 and 4 with 500, 250, 100 and 100 points;
      // each hit adds one hit and fells the terrorist.
      float[][] cells = {{14, 9}, {15, 22}, {23, 24}, {19, 45}};
      int[] zones = {0, 1, 2, 4}, points = {500, 250, 100, 100};
      for (int k = 0; k < cells.length; k++) {
         target(1, 51);
         int score = level.getScore(), hits = GameLevel.getHits();
         shootCell(cells[k][0], cells[k][1]);
         assertEquals(zones[k], level.getLastHit());
         assertEquals(points[k], level.getScore() - score);
         assertEquals(hits + 1, GameLevel.getHits());
         assertEquals("the terrorist falls", 3, enemies[0].getShotType());
      }
   }

   @Test
   public void t2Skin52FlinchesAtItsFirstHitAndFallsAtItsSecond() throws Exception {
      Enemy tough = target(1, 52);
      // Skin 52 takes two hits: the first sets shot type 2, two frames later it is back at 1, the
      // second sets 3, and within five frames it stops running.
      shootCell(15, 22);
      assertEquals("it flinches", 2, tough.getShotType());
      frame(20);
      frame(20);
      assertEquals("and aims again", 1, tough.getShotType());
      shootCell(15, 22);
      assertEquals("it falls", 3, tough.getShotType());
      boolean left = false;
      for (int k = 0; k < 5; k++) {
         frame(20);
         left |= !tough.isRunning();
      }
      assertTrue("and leaves", left);
   }

   @Test
   public void t3InnocentCostsScenerySkyAndPickups() throws Exception {
      // From a score of 1000, hitting the innocent skin 50 leaves 500 and counts one shot; a
      // building counts another shot and a shot into the sky adds no hit, and neither costs score.
      Game.set(level, "score", Integer.valueOf(1000));
      target(1, 50);
      int shots = GameLevel.getShots(), hits = GameLevel.getHits();
      shootCell(15, 25);
      assertEquals("an innocent costs 500", 500, level.getScore());
      assertEquals(shots + 1, GameLevel.getShots());
      Vector3 house = ((Vector3[][]) Game.get(GameLevel.class, "BUILDING_POSITIONS"))[0][0];
      shootAt(house.getX(), 0.05f, house.getZ());
      assertEquals("a building counts a miss", shots + 2, GameLevel.getShots());
      float[] eye = level.getCamera().getPositionSnapshot();
      shootAt(eye[0], eye[1] + 10, eye[2] - 1);
      assertEquals("the sky is no hit", hits, GameLevel.getHits());
      assertEquals(500, level.getScore());
      // Tier 2, skin 60 is a pickup: shooting its point from getTargetPosition(-1) raises getAmmo
      // by one and stops it running.
      Enemy life = target(2, 60);
      int health = level.getAmmo();
      Vector3 ring = life.getTargetPosition(-1);
      shootAt(ring.getX(), ring.getY(), ring.getZ());
      assertEquals("a life pickup adds one", health + 1, level.getAmmo());
      assertFalse("and is used up", life.isRunning());
   }

   @Test
   public void t4TerroristsShootBackAndCheatFlagsActInPlay() throws Exception {
      try {
         int health = level.getAmmo();
         target(1, 51);
         // The clock jumps 10001 then 15001 ms so the terrorist fires: the health kept in getAmmo
         // drops by one and the level is alerted, while with GODMODE the same jumps leave it
         // unchanged.
         frame(10001);
         frame(15001);
         assertEquals("a terrorist's shot costs health", health - 1, level.getAmmo());
         assertTrue("and shakes the screen", level.isAlerted());
         SniperMIDlet.cheatGodMode = true;
         frame(2001);
         target(1, 51);
         frame(10001);
         frame(15001);
         assertEquals("GODMODE", health - 1, level.getAmmo());
         SniperMIDlet.cheatAmmo = true;
         // With AMMO a shot leaves getBullets as it was; with BULLETX skin 52 falls at its first
         // hit, where t2 needed two.
         int lives = level.getBullets();
         target(1, 51);
         shootCell(15, 22);
         assertEquals("AMMO", lives, level.getBullets());
         SniperMIDlet.cheatSpecialBullets = true;
         assertTrue("BULLETX loads the special bullets", level.hasSpecialBullets());
         Enemy tough = target(1, 52);
         shootCell(15, 22);
         assertEquals("skin 52 falls at the first special bullet", 3, tough.getShotType());
      } finally {
         SniperMIDlet.cheatGodMode = SniperMIDlet.cheatAmmo = SniperMIDlet.cheatSpecialBullets = false;
      }
   }

   @Test
   public void t5BothTakenEnemiesAreUpdatedAndDrawnAndTheRingWalkEnds() throws Exception {
      target(1, 52);
      frame(10001);
      frame(20);
      assertEquals("both warmed up", Boolean.TRUE, Game.get(enemies[0], "charging"));
      assertEquals("both warmed up", Boolean.TRUE, Game.get(enemies[1], "charging"));
      // With started and spawnDone set and every target of both enemies done, the two frames run
      // on a daemon thread joined for 3 s, so a loop in updateTargets fails the test instead of
      // hanging it.
      Game.set(level, "started", Boolean.TRUE);
      Game.set(level, "spawnDone", Boolean.TRUE);
      try {
         enemies[0].markAllTargetsDone();
         enemies[1].markAllTargetsDone();
         Thread walk = new Thread() {
            public void run() {
               frame(20);
               frame(20);
            }
         };
         walk.setDaemon(true);
         walk.start();
         walk.join(3000);
         assertFalse("updateTargets ends", walk.isAlive());
         assertFalse("both are put away", enemies[0].getAnimator().isActive() || enemies[1].getAnimator().isActive());
         level.render(Image.createImage(176, 152).getGraphics());
         frame(20);
      } finally {
         Game.set(level, "started", Boolean.FALSE);
         Game.set(level, "spawnDone", Boolean.FALSE);
         frame(20);
      }
   }

   @Test
   public void t6KillingTheRoundLimitClearsTheStage() throws Exception {
      // With a limit of 2, two head shots bring roundCount to 1 and 2; within 50 frames the
      // level's phase field, an Integer unlike the canvas's Byte, turns 1, roundCount returns to 0
      // and the camera stops being interactive.
      Game.set(level, "roundLimit", Integer.valueOf(2));
      Game.set(level, "roundCount", Integer.valueOf(0));
      for (int k = 1; k <= 2; k++) {
         target(1, 51);
         shootCell(14, 9);
         assertEquals(Integer.valueOf(k), Game.get(level, "roundCount"));
      }
      for (int k = 0; k < 50 && Game.get(level, "phase").equals(Integer.valueOf(0)); k++) {
         frame(20);
      }
      assertEquals(Integer.valueOf(1), Game.get(level, "phase"));
      assertEquals(Integer.valueOf(0), Game.get(level, "roundCount"));
      assertFalse("the camera flies to the next post", level.getCamera().isInteractive());
   }

   @Test
   public void t7StageRecordIsReplacedOnlyByAStrictlyHigherAccuracy() throws Exception {
      // shotCount counts misses, so accuracy is hits / (hits + misses) × 100: 3 and 1 give 75.0
      // and store 300#75.0; 1 and 1 give 50, kept out though 900 scores higher; 6 and 2 give 75,
      // not strictly higher; 4 and 0 give 100, stored as 700#100.0.
      int[][] runs = {{300, 3, 1}, {900, 1, 1}, {600, 6, 2}, {700, 4, 0}};
      String[] kept = {"300#75.0", "300#75.0", "300#75.0", "700#100.0"};
      for (int k = 0; k < runs.length; k++) {
         Game.set(level, "score", Integer.valueOf(runs[k][0]));
         counts(runs[k][1], runs[k][2]);
         level.checkStageRecord(9);
         assertEquals(kept[k], SniperMIDlet.readRecord("sniperOpsRecordStage9"));
      }
   }

   @Test
   public void t8ReportGradesTheTruncatedAccuracy() throws Exception {
      // loadReport is private and called by reflection; accuracy is truncated before grading, so
      // 99.9 grades 1 like 80, 100 grades 0, 79 and 60 grade 2, 50 grades 3, and 49 or no shot at
      // all grade 4.
      Object menu = Game.get(midlet, "stateHandler");
      Method report = MenuCanvas.class.getDeclaredMethod("loadReport");
      report.setAccessible(true);
      // hits, shots (misses), grade: 100, 99.9, 80, 79, 60, 50, 49 and no shot at all
      int[][] runs = {{1, 0, 0}, {999, 1, 1}, {4, 1, 1}, {79, 21, 2}, {3, 2, 2}, {1, 1, 3}, {49, 51, 4}, {0, 0, 4}};
      for (int k = 0; k < runs.length; k++) {
         counts(runs[k][0], runs[k][1]);
         report.invoke(menu);
         assertEquals(runs[k][2], ((Number) Game.get(menu, "grade")).intValue());
      }
   }
}
