/*
 * Runs the application as a single state loop on its own thread. run dispatches on state to the
 * menu, game or demo until the state becomes -1, and then quits. Other classes steer the loop
 * through setState and setNextState. Settings such as the unlock level, volume and language are
 * each kept as one UTF string in a record store of their own. saveRecord writes them, and
 * readRecord returns "" when a value is absent. Static helpers load meshes from M3G files, detach
 * them from their scene, and turn on perspective correction and back-face culling.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SniperMIDlet extends MIDlet implements Runnable
{
  public SoundManager sound;
  public static boolean cheatAmmo = false;
  public static boolean cheatSpecialBullets;
  public static BitmapFont smallFont;
  public static BitmapFont largeFont;
  public static boolean soundOn;
  /**
   * Computed by updateElapsed from startTime. runGame and runDemo set both to 0.
   */
  private static long elapsedTime = 0L;
  private static long startTime;
  public static boolean savedOpsFound;
  /**
   * Filled by parseOps from the "sniperOps" record when loadOps finds it.
   */
  private static int opsProgress = 0;
  private static int opsTarget = 0;
  private static int bonusLevel = 0;
  private static int languageIndex;
  /**
   * Ranges from minUnlock to maxUnlock and is persisted in "sniperOpsUnlock".
   */
  private static int unlock;
  public static boolean campaignRun = false;
  public static boolean cheatGodMode = false;
  public static final boolean debug = false;
  public static final short stateExit = -1;
  public static final short initialState = 0;
  public static final short stateGame = 1;
  public static final short stateDemo = 2;
  public static final int defaultTimeout = -6;
  public static final int noSelection = -7;
  /**
   * state chooses the loop branch, and nextState is the screen the menu opens on.
   */
  private short state;
  private short nextState;
  private boolean paused;
  private Display display;
  private Thread thread;
  /**
   * Kept between menu passes and dropped when a game or demo begins.
   */
  private MenuCanvas stateHandler;
  private LoadingCanvas loader;
  private GameLevel level;
  private SniperCanvas gameCanvas;
  public static final int minUnlock = 1;
  public static final int maxUnlock = 4;
  public static final int zero = 0;
  public static final short stateMenu = 0;
  public static final int defaultVolume = 10;
 
 
  /**
   * Builds shared fonts and sound, picks the first menu screen, then makes the state loop's
   * thread; startApp starts it, so every field it reads is already set.
   */
  public SniperMIDlet()
  {
    // Statics are reset before anything reads them. Screen 12 opens when a saved language loads,
    // screen 11 otherwise.
    setDefaults();
    loadFonts();
    this.paused = false;
    this.state = initialState;
    if (loadLanguage())
      this.nextState = 12;
    else {
      this.nextState = 11;
    }
    this.display = Display.getDisplay(this);
    this.thread = new Thread(this);
  }

  /**
   * Only unlock comes from storage. Every other field gets a fixed start value.
   */
  private void setDefaults()
  {
    opsProgress = 0;
    bonusLevel = 0;
    unlock = loadUnlock();
    opsTarget = 10;
    savedOpsFound = false;
    cheatGodMode = false;
    cheatAmmo = false;
    cheatSpecialBullets = false;
    campaignRun = false;
  }

  /**
   * Capped at maxUnlock, and the record is written only when the value changes.
   */
  public static final void incrementUnlock()
  {
    if (unlock >= maxUnlock) {
      return;
    }
    unlock += 1;
    saveRecord("sniperOpsUnlock", Integer.toString(unlock));
  }

  /**
   * A missing record gives minUnlock. The text is split on '#', and only the first token is
   * parsed, so non-numeric text throws NumberFormatException.
   */
  private static final int loadUnlock() {
    String str = readRecord("sniperOpsUnlock");
    if (str.equals(""))
      return minUnlock;

    Tokenizer tokenizer = new Tokenizer(str, '#');
    return Integer.parseInt(tokenizer.nextToken());
  }

  /**
   * Same format as the unlock record. A missing record gives 10.
   */
  public static final int loadVolume() {
    String str = readRecord("sniperOpsVolumen");
    if (str.equals(""))
      return defaultVolume;

    Tokenizer tokenizer = new Tokenizer(str, '#');
    return Integer.parseInt(tokenizer.nextToken());
  }

  public static final void saveVolume(int volume)
  {
    saveRecord("sniperOpsVolumen", Integer.toString(volume));
  }

  public static final void setLanguageIndex(int index)
  {
    languageIndex = index;
  }

  public static final int getUnlockLevel()
  {
    return unlock;
  }

  public static final int getLanguageIndex()
  {
    return languageIndex;
  }

  public final void setPaused(boolean paramBoolean) {
    this.paused = paramBoolean;
  }

  public final boolean isPaused() {
    return this.paused;
  }

  /**
   * Uses wall-clock time, so while startTime is still 0 the result is the full current time in
   * milliseconds.
   */
  public static final void updateElapsed()
  {
    elapsedTime = System.currentTimeMillis() - startTime;
  }

  public static final void setStartTime(long time)
  {
    startTime = time;
  }

  public static final long getElapsed() {
    return elapsedTime;
  }

  public static final int getOpsTarget() {
    return opsTarget;
  }

  public static final void setOpsTarget(int target) {
    opsTarget = target;
  }

  public static final void setBonusLevel(int bonus) {
    bonusLevel = bonus;
  }

  /**
   * BitmapFont.load returns null on a read failure, so either font may be null.
   */
  public final void loadFonts() {
    smallFont = BitmapFont.load(Resources.getInstance().loadBytes("/r/smallfont_withoutstroke4d.nfont"));
    largeFont = BitmapFont.load(Resources.getInstance().loadBytes("/r/Sniper-Ops-Font.nfont"));
    sound = new SoundManager();
  }

  public final void setState(short newState)
  {
    this.state = newState;
  }

  public final void setNextState(short screen) {
    this.nextState = screen;
  }

  /**
   * The loading screen is shown first and then passed to both GameLevel and SniperCanvas, and the
   * level gets its canvas before loading runs. gameCanvas.run blocks until play ends. After that,
   * the level is disposed and every reference dropped so the collector can reclaim the scene.
   */
  private void runGame()
  {
    this.loader = new LoadingCanvas();
    this.loader.setTotalSteps(10);
    this.display.setCurrent(this.loader);
    this.level = new GameLevel(this, this.loader, false);
    this.gameCanvas = new SniperCanvas(this, this.level, this.loader);
    this.level.setStateHandler(this.gameCanvas);
    if (this.loader != null) {
      this.loader.run();
    }
    elapsedTime = 0L;
    startTime = 0L;
    if (this.gameCanvas != null) {
      this.display.setCurrent(this.gameCanvas);
      this.gameCanvas.run();
    }

    this.level.dispose();
    this.level = null;
    this.gameCanvas = null;
    this.loader = null;
    System.gc();
  }

  /**
   * Same sequence as runGame, but with the level built in demo mode.
   */
  private void runDemo() {
    this.loader = new LoadingCanvas();
    this.display.setCurrent(this.loader);
    this.loader.setTotalSteps(10);
    this.level = new GameLevel(this, this.loader, true);
    this.gameCanvas = new SniperCanvas(this, this.level, this.loader);
    this.level.setStateHandler(this.gameCanvas);
    if (this.loader != null) {
      this.loader.run();
    }
    elapsedTime = 0L;
    startTime = 0L;
    if (this.gameCanvas != null) {
      this.display.setCurrent(this.gameCanvas);
      this.gameCanvas.run();
    }

    this.level.dispose();
    this.level = null;
    this.gameCanvas = null;
    this.loader = null;
    System.gc();
  }

  protected void destroyApp(boolean paramBoolean) throws MIDletStateChangeException
  {
  }

  protected void pauseApp()
  {
  }

  /**
   * destroyApp runs before notifyDestroyed, because after that call the platform no longer calls
   * the MIDlet back.
   */
  protected void quitApp()
  {
    try
    {
      destroyApp(true);
      notifyDestroyed();
    } catch (MIDletStateChangeException localMIDletStateChangeException) {
      localMIDletStateChangeException.printStackTrace();
    }
  }

  protected void startApp() throws MIDletStateChangeException
  {
    // The loop starts here, not in the constructor: the host makes this MIDlet current only
    // just before startApp, and until then the loop's first screen finds none of its images.
    if (!this.thread.isAlive()) {
      // startApp can be called again after a pause, and starting a live Thread a second time
      // throws IllegalThreadStateException.
      this.thread.start();
    }
  }

  /**
   * The canvas opens on nextState, and music starts only when that is -1. run blocks. If the menu
   * switched state to game or demo, music stops and the canvas is dropped so it is rebuilt on the
   * next menu pass.
   */
  private final void runMenu()
  {
    if (this.stateHandler == null) {
      this.stateHandler = new MenuCanvas(this);
    }
    this.stateHandler.setScreen(this.nextState);
    showCanvas(this.stateHandler);
    if (this.nextState == -1) {
      sound.playMusic();
    }
    this.stateHandler.run();
    if ((this.state == stateDemo) || (this.state == stateGame)) {
      sound.stopMusic();
      this.stateHandler = null;
      pauseBriefly();
    }
  }

  private final void showCanvas(Canvas paramCanvas) {
    this.display.setCurrent(paramCanvas);
    paramCanvas.repaint();
  }

  /**
   * A state outside -1 to 2 matches no case, so the loop repeats without doing anything.
   */
  public final void run()
  {
    while (this.state != stateExit) {
      switch (this.state) {
      case stateMenu:
        runMenu();

        break;
      case stateGame:
        runGame();

        break;
      case stateDemo:
        runDemo();
      }

    }

    quitApp();
  }

  /**
   * The record holds "progress#target", and savedOpsFound says whether one existed.
   */
  public static final void loadOps() {
    String rec = readRecord("sniperOps");

    if (rec.equals("")) {
      savedOpsFound = false;
    } else {
      savedOpsFound = true;
      parseOps(rec);
    }
  }

  /**
   * The stored index selects an entry of LANGUAGE_FILES. Every two-character backslash-N sequence
   * in the loaded lines becomes a real newline. An index out of range throws.
   */
  public static final boolean loadLanguage() {
    String str = readRecord("sniperOpsLang");

    if (str.equals("")) {
      return false;
    }

    Tokenizer tokenizer = new Tokenizer(str, '#');

    languageIndex = Integer.parseInt(tokenizer.nextToken());

    Resources.loadLines("/r/" + Resources.LANGUAGE_FILES[languageIndex]);
    for (int i = 0; i < Resources.lines.length; i++)

    {
      Resources.lines[i] = Resources.replaceAll(Resources.lines[i], "\\N", "\n");
    }

    return true;
  }

  public static final void saveLanguage() {
    saveRecord("sniperOpsLang", Integer.toString(languageIndex));
  }

  private static final void parseOps(String paramString) {
    Tokenizer localTokenizer = new Tokenizer(paramString, '#');
    opsProgress = Integer.parseInt(localTokenizer.nextToken());
    opsTarget = Integer.parseInt(localTokenizer.nextToken());
  }

  public static final void setOpsProgress(int progress)
  {
    opsProgress = progress;
  }

  public static final int getOpsProgress()
  {
    return opsProgress;
  }

  public static final int getBonusLevel()
  {
    return bonusLevel;
  }

  /**
   * Opens or creates the store named by key, deletes every record in it, then adds one record
   * written by writeUTF, so each store holds at most one value. Any failure is printed and
   * otherwise ignored.
   */
  public static void saveRecord(String key, String data)
  {
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore(key, true);
      RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);

      while (recordEnum.hasNextElement()) {
        recordStore.deleteRecord(recordEnum.nextRecordId());
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeUTF(data);

      byte[] raw = baos.toByteArray();

      recordStore.addRecord(raw, 0, raw.length);
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Opening with create set means the final delete also works on a store that did not exist.
   */
  public static void deleteStore(String key)
  {
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore(key, true);
      RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);

      while (recordEnum.hasNextElement()) {
        recordStore.deleteRecord(recordEnum.nextRecordId());
      }
      recordStore.closeRecordStore();

      RecordStore.deleteRecordStore(key);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Opens without creating, so a missing store throws and "" is returned. An empty store does the
   * same, because nextRecord throws. Callers therefore treat a saved empty string the same as no
   * record.
   */
  public static String readRecord(String key)
  {
    String result = "";
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore(key, false);

      RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);

      ByteArrayInputStream bais = new ByteArrayInputStream(recordEnum.nextRecord());
      DataInputStream dis = new DataInputStream(bais);
      result = dis.readUTF();
      recordStore.closeRecordStore();
    }
    catch (Exception e) {
    }
    return result;
  }

  /**
   * Transformable.scale multiplies the current scale. The orientation is replaced by a rotation of
   * orientAngle degrees about Y, and the translation is set absolutely.
   */
  public static final void placeMesh(float x, float y, float z, float scale, float orientAngle, Mesh mesh)
  {
    Mesh localMesh = mesh;
    if (localMesh != null) {
      try
      {
        localMesh.scale(scale, scale, scale);
        localMesh.setOrientation(orientAngle, 0.0F, 1.0F, 0.0F);
        localMesh.setTranslation(x, y, z);
      }
      catch (Exception localException) {
      }
    }
  }

  public static final void setMeshFlags(boolean pickable, boolean visible, Mesh object)
  {
    Mesh localMesh = object;
    if (localMesh != null) {
      localMesh.setRenderingEnable(visible);
      localMesh.setPickingEnable(pickable);
    }
  }

  /**
   * Takes the first World in the file, finds the group by user ID id - 1 and the mesh inside it by
   * id. Each is then detached, because an M3G node can have only one parent. Any failure prints a
   * trace and returns null.
   */
  public static final Mesh loadGroupMesh(String objectFile, int id) {
    int groupId = id - 1;
    World world = null;
    Group group = null;
    Mesh object = null;
    try {
      Object3D[] object3Ds = Loader.load(objectFile);
      for (int i = 0; i < object3Ds.length; i++) {
        if ((object3Ds[i] instanceof World)) {
          world = (World)object3Ds[i];
          break;
        }
      }

      group = (Group)world.find(groupId);
      world.removeChild(group);
      object = (Mesh)group.find(id);
      PolygonMode polyMode = object.getAppearance(0).getPolygonMode();
      polyMode.setPerspectiveCorrectionEnable(true);
      polyMode.setCulling(PolygonMode.CULL_BACK);
      group.removeChild(object);
      world = null;
      group = null;
      System.gc();
      return object;
    } catch (Exception e) {
      e.printStackTrace();
    }return null;
  }

  /**
   * Runs the collector, then sleeps 20 ms.
   */
  public static final void pauseBriefly()
  {
    System.gc();
    try {
      Thread.sleep(20L);
    }
    catch (Exception localException) {
    }
  }

  /**
   * If the World is the first object in the file, the mesh's orientation is replaced by -90
   * degrees about X. The mesh is detached from the world and made unpickable.
   */
  public static final Mesh loadMesh(String objectFile, int id) {
    World world = null;
    Mesh object = null;
    try {
      Object3D[] object3Ds = Loader.load(objectFile);
      boolean orient = false;
      for (int i = 0; i < object3Ds.length; i++) {
        if ((object3Ds[i] instanceof World)) {
          world = (World)object3Ds[i];
          if (i == 0) {
            orient = true;
          }
          break;
        }
      }
      object = (Mesh)world.find(id);
      if (orient) {
        object.setOrientation(-90.0F, 1.0F, 0.0F, 0.0F);
      }
      PolygonMode polyMode = object.getAppearance(0).getPolygonMode();
      polyMode.setPerspectiveCorrectionEnable(true);
      polyMode.setCulling(PolygonMode.CULL_BACK);
      world.removeChild(object);
      object.setPickingEnable(false);
      world = null;
      System.gc();
      return object;
    } catch (Exception e) {
      e.printStackTrace();
    }return null;
  }
}
