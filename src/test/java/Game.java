import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts SniperMIDlet in MicroEmulator's headless device (memory record store) inside the test's
 * JVM, as the host does, and drives it with the phone's key codes. Surefire gives every test class
 * a JVM of its own, so each class starts from a clean record store.
 */
final class Game {

   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
   static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
   static final int KEY_5 = 53, KEY_7 = 55, KEY_9 = 57;

   interface Condition {
      boolean holds() throws Exception;
   }

   private Game() {
   }

   static SniperMIDlet start() throws Exception {
      Headless.main(new String[] {"--appclassloader", "system", "SniperMIDlet"});
      return current();
   }

   /** Starts the MIDlet on a clean record store and picks the first language: the sound question. */
   static SniperMIDlet startInEnglish() throws Exception {
      SniperMIDlet midlet = start();
      awaitScreen(midlet, 11, 10000);
      key(FIRE);
      awaitScreen(midlet, 12, 5000);
      return midlet;
   }

   /** As startInEnglish, then sound on and the splash skipped: the main menu. */
   static SniperMIDlet startToMainMenu() throws Exception {
      SniperMIDlet midlet = startInEnglish();
      key(LEFT_SOFT);
      awaitScreen(midlet, -1, 5000);
      key(FIRE);
      awaitScreen(midlet, 0, 8000);
      return midlet;
   }

   /** Starts the MIDlet again in the same emulator, which keeps its record stores. */
   static SniperMIDlet restart() throws Exception {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      return current();
   }

   private static SniperMIDlet current() throws Exception {
      await("the MIDlet starts", new Condition() {
         public boolean holds() {
            return MIDletBridge.getCurrentMIDlet() instanceof SniperMIDlet;
         }
      }, 20000);
      return (SniperMIDlet) MIDletBridge.getCurrentMIDlet();
   }

   static void key(int code) throws Exception {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
      Thread.sleep(40);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
      Thread.sleep(160);
   }

   /** Holds the key down until the game has acted on it (play reads held keys once a frame). */
   static void pressUntil(int code, Condition acted) throws Exception {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
      try {
         await("key " + code + " acts", acted, 5000);
      } finally {
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
         Thread.sleep(60);
      }
   }

   /** Turns the camera to look at (x, y, z), as the held arrow keys turn it in the scope. */
   static void aim(CameraController camera, float x, float y, float z) throws Exception {
      float[] o = camera.getPositionSnapshot();
      float dx = x - o[0], dy = y - o[1], dz = z - o[2];
      set(camera, "yawAngle", new Float((float) Math.toDegrees(Math.atan2(-dx, -dz))));
      set(camera, "pitchAngle", new Float((float) Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)))));
      camera.applyTransform();
   }

   static void keys(int code, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         key(code);
      }
   }

   static void await(String what, Condition condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting until " + what);
         }
         Thread.sleep(50);
      }
   }

   /** A field of the object (or of its superclasses), private ones too. */
   static Object get(Object owner, String name) throws Exception {
      Field field = field(owner instanceof Class ? (Class) owner : owner.getClass(), name);
      return field.get(owner instanceof Class ? null : owner);
   }

   static void set(Object owner, String name, Object value) throws Exception {
      Field field = field(owner instanceof Class ? (Class) owner : owner.getClass(), name);
      field.set(owner instanceof Class ? null : owner, value);
   }

   private static Field field(Class type, String name) throws Exception {
      for (Class c = type; c != null; c = c.getSuperclass()) {
         try {
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            return field;
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      throw new NoSuchFieldException(name);
   }

   /** The menu screen shown by the MIDlet's menu canvas, or null while no menu canvas runs. */
   static Short screen(SniperMIDlet midlet) throws Exception {
      Object menu = get(midlet, "stateHandler");
      return menu == null ? null : (Short) get(menu, "screen");
   }

   static void awaitScreen(final SniperMIDlet midlet, final int screen, long millis) throws Exception {
      await("screen " + screen, new Condition() {
         public boolean holds() throws Exception {
            Short now = screen(midlet);
            return now != null && now.shortValue() == screen
                  && Boolean.TRUE.equals(get(get(midlet, "stateHandler"), "screenReady"));
         }
      }, millis);
   }
}
