/*
 * Runs every screen outside gameplay as a state machine keyed by the screen field: splash, menus,
 * records, cheat keyboard, briefing, report, game over and ending. setScreen resets per-screen
 * state, loads that screen's images and builds its entries, and only then sets screenReady. run()
 * must then be started, so each tick calls updateScreen, repaints and sleeps 30 ms until running
 * goes false, after which releaseResources drops everything. Key presses go through handleKey to
 * per-screen handlers. A handler either changes local state such as cursorIndex or the volume,
 * stores a target for the menu slide-out, or calls notifyScreen and goToScreen to hand control
 * back to SniperMIDlet, which also stops the loop. Update, key and draw code share fields:
 * menuPhase and menuFraction drive menu slides, the held-direction flags link key events to the
 * keyboard cursor, and every fade draws the single fadeImage that createColorBlock replaces.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the menus, splash, briefing, report and cutscene screens on its own thread. The
 * field screen picks the behaviour, and its values are the SCREEN_* constants.
 * Layout is fixed to a 176x208 screen throughout.
 */
public class MenuCanvas extends Canvas implements java.lang.Runnable
{
    /**
     * ONE_SECOND_MS times the menu slide-in and slide-out and the two blinking phases of the
     * briefing intro. HINT_DURATION_MS is how long a cheat-code result line stays under the
     * keyboard before drawTypingScreen hides it.
     */
    private static final long ONE_SECOND_MS = 1000L;
    private static final long HINT_DURATION_MS = 1000L;
    private static final int SLOT_ZERO = 0; // 0
    private static final int SLOT_ONE = 1; // 1
    private static final int SLOT_TWO = 2; // 2
    public static final int ITEM_ZERO = 0;
    private static final int FLAG_ZERO = 0;
    private static final int SPACING_A = 29; // 0x1d
    private static final int TEXT_OFFSET = 20;
    private static final int ROW_STEP = 5;
    private static final int BAR_TOP = 73; // 0x49
    private static final int BAR_LEFT = 89; // 0x59
    private static final short LETTERBOX_HEIGHT = (short) 30;
    private static final short LETTERBOX_TOP = (short) 0;
    private static final short SHORT_C = (short) 178; // 178
    public static final int KEY_DIGIT_0 = 48; // '0'
    public static final int KEY_DIGIT_1 = 49; // '1'
    public static final int KEY_D = 68; // 'D'
    public static final int ROW_LIMIT = 16; // 16
    public static final int KEY_N = 78; // 'N'
    public static final int ICON_CODE_B = 84; // 'T'
    public static final int ICON_CODE_C = 36; // '$'
    public static final int ICON_CODE_D = 123; // '{'
    public static final int ICON_CODE_E = 67; // 'C'
    public static final int ICON_CODE_F = 26; // 26
    private static final int PANEL_W = 90; // 90 x
    private static final int PANEL_H = 170; // 170 y
    private static final int HEALTH_SEGMENTS = 10;
    private static final int SEG_COUNT = 4; // 4
    private static final int SEG_HEIGHT = 12; // 12
    private static final int SEG_MARGIN = 3;
    private static final int COLOR_GREEN = -16711936;
    private static final int COLOR_YELLOW = -256;
    private static final int COLOR_RED = -65536;
    private static final byte BYTE_EIGHT = (byte) 8;
    private static final byte BYTE_TEN = (byte) 10;
    private static final byte BYTE_TEN_B = (byte) 10;
    private static final byte BYTE_FIVE = (byte) 5;
    private static final byte BYTE_TEN_C = (byte) 10;
    /**
     * applyCheatCode compares these with String.equals, so only an exact match counts. Entry 0
     * sets the ammo flag, 1 god mode, 2 special bullets and 3 all three flags. The ending's last
     * state also shows the entry picked by cheatIndex.
     */
    private static final String[] CHEAT_CODES = {"AMMO", "GODMODE", "BULLETX", "GIVEMEALL"};
    private static final int COLOR_GRAY = -8421505;
    /**
     * Length of the two growing phases of the briefing intro, states 1 and 3 in updateTransition.
     * For elapsed 500 ms the interpolation fraction is 500 / 2000 = 0.25.
     */
    private static final int PHASE_B_MS = 2000;
    private static final int PHASE_A_MS = 1000;
    private static final int SKIP_Y = 186; // 0xba
    private static final int SIX = 6;
    private static final int SKIP_X = 160; // 0xa0
    private static final byte BYTE_ZERO = (byte) 0;
    private static final byte BYTE_ONE = (byte) 1;
    private static final byte BYTE_TWO = (byte) 2;
    private static final byte BYTE_THREE = (byte) 3;
    private static final byte BYTE_FOUR = (byte) 4;
    private static final int NINE_A = 9;
    private static final int NINE_B = 9;
    /**
     * RECT_A to RECT_E are {x, y, width, height} pieces of the gray window: RECT_A the inner
     * panel, then the left, top, right and bottom edges. The ending draws each with 30 added to y,
     * so the window sits just under the top letterbox bar.
     */
    public static final int[] RECT_A = {6, 6, 164, 65};
    public static final int[] RECT_B = {3, 3, 2, 71};
    public static final int[] RECT_C = {5, 3, 166, 2};
    public static final int[] RECT_D = {171, 3, 2, 71};
    public static final int[] RECT_E = {5, 72, 166, 2};
    /**
     * Message box {x, y, width, height} to the right of the portrait that drawTiledImage draws at
     * (9, 9). The ending's cop line uses the same box moved down 30.
     */
    private static final int[] RECT_F = {62, 11, 103, 58};
    /**
     * Unlike the other rects, RECT_G and RECT_H hold a start point and an end point.
     * updateTransition moves the window corner from (3, 3) to (166, 71) in state 1, and the map
     * corner from (3, 76) to (165, 197) in state 3.
     */
    private static final int[] RECT_G = {3, 3, 166, 71};
    private static final int TEXT_ROW_GAP = 3;
    private static final int FOOT_Y = 76; // 0x4c
    /**
     * The start point (3, 76) is also where drawMap draws the map image and where the district
     * sprites are offset.
     */
    private static final int[] RECT_H = {3, 76, 165, 197};
    /**
     * Values of the screen field. setScreen, loadScreenImages, the key handlers, updateScreen and
     * drawScreen each switch on them, so a new screen needs a case in every one of those it relies
     * on.
     */
    public static final short SCREEN_NONE = -2;
    public static final short SCREEN_SPLASH = -1;
    public static final short SCREEN_MAIN_MENU = 0;
    public static final short SCREEN_OPTIONS = 1;
    public static final short SCREEN_RECORDS = 2;
    public static final short SCREEN_KEYBOARD = 3;
    public static final short SCREEN_HELP = 4;
    public static final short SCREEN_BLANK = 5;
    public static final short SCREEN_BRIEFING = 6;
    public static final short SCREEN_REPORT = 7;
    public static final short STATE_EIGHT = (short) 8;
    public static final short SCREEN_CREDITS = 9;
    public static final short SCREEN_SOUND = 10;
    public static final short SCREEN_FIRST_LANGUAGE = 11;
    public static final short SCREEN_SOUND_PROMPT = 12;
    public static final short SCREEN_CONTINUE_OR_NEW = 13;
    public static final short SCREEN_CONFIRM_NEW = 14;
    public static final short SCREEN_DISTRICTS = 15;
    public static final short SCREEN_PLAY_MENU = 16;
    public static final short SCREEN_GAME_OVER = 17;
    public static final short SCREEN_ENDING = 18;
    public static final short SCREEN_CHEAT_CODE = 19;
    public static final short SCREEN_LANGUAGE = 20;
    public static final short SCREEN_EXTRAS = 21;
    public static final byte BYTE_ZERO_A = (byte) 0;
    public static final byte BYTE_ZERO_B = (byte) 0;
    public static final byte BYTE_ONE_A = (byte) 1;
    public static final byte BYTE_TWO_A = (byte) 2;
    public static final byte BYTE_TWO_B = (byte) 2;
    public static final short SHORT_NINE = (short) 9;
    public static final short SHORT_NINE_B = (short) 9;
    public static final short SHORT_TEN = (short) 10;
    public static final short SHORT_ONE = (short) 1;
    /**
     * Values of skyState. The ending passes through -2, -1, 0, 1, 2 and then 4. The game-over
     * screen goes from -2 to the literal 3 for its scrolling step, then to 2, then back to the
     * main menu.
     */
    public static final byte SKY_FADE_IN = -2;
    public static final byte SKY_FLIGHT = -1;
    public static final byte SKY_COP_SPEAKS = 0;
    public static final byte SKY_SNIPER_SPEAKS = 1;
    public static final byte SKY_FADE_OUT = 2;
    public static final byte BYTE_THREE_A = (byte) 3;
    public static final byte SKY_CHEAT_REVEAL = 4;
    /**
     * Idle time on the main menu after which checkIdle may switch to the demo state. The clock
     * restarts on every key press and on each entry to the main menu.
     */
    public static final long IDLE_DEMO_MS = 5000; // 0x1388
    public static final int HEIGHT_A = 30; // 0x1e
    /**
     * Each splash phase lasts SPLASH_PHASE_MS, and its fade overlay starts darkening FADE_DELAY_MS
     * in. CUTSCENE_STEP_MS is the length of every timed step of the game-over and ending screens.
     */
    public static final long SPLASH_PHASE_MS = 3000; // 0xbb8
    public static final long FADE_DELAY_MS = 1500; // 0x5dc
    public static final long CUTSCENE_STEP_MS = 5000; // 0x1388
    public static final int BOX_HEIGHT_A = 80; // 0x50
    public static final int DEFAULT_Y = 147; // 0x93
    public static final int NEG_FIVE = -5;
    public static final int TEN = 10; // 0xa
    public static final int BOX_HEIGHT_B = 75; // 0x4b
    public static final int BOX_HEIGHT_C = 500; // 0x1f4
    public static final int BOX_HEIGHT_D = 66; // 0x42
    public static final int CLOUD_MAX = 141; // 0x8d
    public static final int CLOUD_SCROLL_MS = 6000; // 0x1770
    public static final int HEIGHT_B = 30; // 0x1e
    public static final int NEG_EIGHTY_ONE = -81; // 0xffffffaf
    /**
     * Helicopter waypoints as {x, y}. The first flight leg goes from entry 0 to entry 1 and the
     * second from 1 to 2, each over CUTSCENE_STEP_MS, so the helicopter enters from x -67 off the
     * left edge.
     */
    public static final int[][] SUN_KEYS = {{ -67, 51}, { -9, 79}, {3, 135}};
    public static final int ZERO_INT = 0;
    public static final int SUN_Y_MAX = 131; // 0x83
    public static final int SCREEN_BOTTOM = 208; // 0xd0
    public static final int SUN_Y_MIN = 65; // 0x41
    public static final int SKY_Y = 117; // 0x75
    public static final int SKY_COLOR = -3635934;
    public static final int SKY_STEPS = 4; // 4
    public static final int BAR_BEAT = 5;
    public static final int FLAG_COUNT = 4; // 4
    public static final int SUN_X = 132; // 0x84
    public static final int LOGO_Y = 108; // 0x6c
    public static final int MENU_MAX = 8; // 8
    public static final long CLOUD_MS = 5000; // 0x1388

    /**
     * Owner of the sound player and of the screen state machine. Transitions are reported to it
     * through setState and setNextState.
     */
    private SniperMIDlet midlet;

    /**
     * Keeps run() looping. notifyScreen, goToScreen and resetState clear it, and while it is false
     * paint draws nothing and keyPressed drops every key.
     */
    private boolean running;

    /**
     * Becomes true only at the very end of setScreen, so keys and paints are ignored while a new
     * screen's images and entries are still being set up.
     */
    private boolean screenReady;

    /**
     * Makes the first paint after setScreen clear the whole 176x208 area to black before drawing,
     * for screens whose drawing does not cover every pixel.
     */
    private boolean firstPaint;

    /**
     * Set by any key on the splash, and updateScreen then advances splashPhase. updateSplash does
     * not clear it, so after one press each following tick moves on a phase until the main menu.
     */
    private boolean skipRequested;

    /**
     * blinkUp and blinkDown give the direction in which updateBlink moves blinkOffset. updateBlink
     * always flips both together, so exactly one of them is true.
     */
    private boolean blinkDown = false;

    private boolean blinkUp = true;

    /**
     * Pixels the selected menu entry is shifted right, from 0 to 10.
     */
    private int blinkOffset = 0;

    /**
     * Volume step from 0 to 10. The player is given level * 10, and setScreen derives the step by
     * integer division, so a stored volume of 55 becomes level 5.
     */
    private int level;

    /**
     * True for screens that use the menu slide. It makes setScreen start slide-in phase 0 and
     * makes activateSelection start slide-out phase 2.
     */
    private boolean needsRepaint;

    /**
     * Menu slide phase. 0 slides the entries in from x 220 to 80, 1 holds them with the cursor
     * shown, and 2 slides them out and then performs the pending screen change.
     */
    private int menuPhase;

    private long menuStartTime;

    /**
     * Elapsed slide time divided by 1000 ms, for example 0.25 after 250 ms. drawMenuItems passes
     * it to MathUtil.lerpInt for the entries' x.
     */
    private float menuFraction;

    /**
     * nextScreenArg and nextMidletState are the screen and midlet state chosen on an animated
     * menu, applied only when the slide-out ends. resetState does not clear them.
     */
    private short nextScreenArg;

    private short nextMidletState;

    /**
     * Labels column of the records and districts panels, built once in setScreen.
     */
    private String infoText;

    /**
     * Values column drawn beside infoText. updateInfoText rebuilds it on entry and after every
     * cursor move on those two screens.
     */
    private String gradeText;

    /**
     * Index into CHEAT_CODES shown in the ending's last state. It is picked when the ending's
     * fade-out finishes.
     */
    private int cheatIndex;

    /**
     * Splash phase from 0 to 2, advanced by updateSplash. Each phase draws different content under
     * the fade overlay in drawScreen.
     */
    private byte splashPhase;

    private int tickCount = 0;

    /**
     * Toggles between 0 and 1 on each call of drawCopsRow, drawMapScreen or drawMapScreenWide. The
     * highlighted district sprite is drawn only on 0, which makes it blink.
     */
    private int spriteFrame = 0;
    /**
     * Entry labels in menu order. drawMenuItems reads entries 0 to optionCount - 1, and the sound
     * screen rewrites entry 0 when sound is toggled. optionValues holds the value passed for each
     * label at the same index.
     */
    private Vector optionTexts;
    private Vector optionValues;
    private short screen;
    /**
     * Number of cursor positions used for wrapping. It can differ from the label count: records
     * and districts use 4 with no labels, and the language screens use 5, one per flag.
     */
    private short optionCount;
    /**
     * Selected position, kept in 0 to optionCount - 1 by the wrap in the direction handlers and
     * reset to 0 by resetState.
     */
    private short cursorIndex;

    private long splashStart;

    /**
     * Time of the last key press or main-menu entry, compared with IDLE_DEMO_MS by checkIdle.
     */
    private long idleStart;

    /**
     * Logo top-left. The splash centers the logo on the full screen, and credits centers it in the
     * lower half.
     */
    private int logoX;

    private int logoY;

    /**
     * The back icon sits 2 px in from the bottom-right corner, and the accept icon is at x 2 on
     * the same row.
     */
    private int backX;

    private int backY;

    private int acceptX;

    private int acceptY;

    /**
     * Title image position and size. The size also sizes the splash overlay in phase 2, so the
     * fade darkens exactly the title.
     */
    private int titleX;

    private int titleY;

    private int titleWidth;

    private int titleHeight;

    /**
     * Current briefing message, handed to the small font by playMessage.
     */
    private String messageText;

    /**
     * Briefing intro state from 0 to 4, stepped by updateTransition. State 4 is the interactive
     * briefing with messages.
     */
    private byte animState;

    /**
     * Toggled every tick in intro states 0 and 2. drawBriefing draws the corner only when it is 0,
     * so the corner shows every other frame.
     */
    private int spinFrame;

    /**
     * Which set of alternate lines drawTiledImage shows, 0 or 1. Each call toggles it, and
     * setScreen resets it for the briefing.
     */
    private int tileOffset;

    /**
     * clipWidth and clipHeight hold the x and y of the moving window corner in intro states 0 to
     * 2, and drawBorders clips to that point plus 8.
     */
    private int clipWidth;

    private int clipHeight;

    /**
     * gameWidth and gameHeight hold the x and y of the moving map corner from intro state 2 on,
     * and drawMap clips to that point plus 8.
     */
    private int gameWidth;

    private int gameHeight;

    private long animStartTime;

    /**
     * Offset of the shown message within the stage's lines, starting at
     * BRIEFING_FIRST_LINES[stageIndex].
     */
    private int messageIndex;

    /**
     * Stage whose briefing is shown, read from getOpsProgress when the briefing opens. It indexes
     * both BRIEFING_FIRST_LINES and BRIEFING_LINE_COUNTS.
     */
    private int stageIndex;

    /**
     * Credits scroll value. It starts at 141 in setScreen and scrollBackground lowers it by one
     * each tick.
     */
    private int backgroundOffset;

    /**
     * Report grade from 0 to 4, used directly as the frame index of the grades sprite.
     */
    private int grade;

    /**
     * ctsX, ctsY, ctsWidth and ctsHeight are the top-left and size of the centered clipboard
     * image, and all report text and the grade sprite are placed relative to them.
     */
    private int ctsY;

    private int ctsX;

    private int ctsWidth;

    private int ctsHeight;

    /**
     * Report labels, one per row with blank lines between, so they line up row for row with
     * reportText in the column beside them.
     */
    private String reportBody;

    private String reportText;

    private String reportTitle;

    /**
     * keyCols, keyRows, keyCellW and keyCellH are the grid size in cells and the cell size in
     * pixels, set by buildKeyboard.
     */
    private int keyCols;

    private int keyRows;

    private int keyCellW;

    private int keyCellH;

    /**
     * keyLeft and keyTop are the screen position of the keyboard image. Together with keyRight and
     * keyBottom they bound the cursor.
     */
    private int keyLeft;

    private int keyTop;

    /**
     * Cursor center in screen pixels. The cell under it is ((cursorX - keyLeft) / 16, (cursorY -
     * keyTop) / 16).
     */
    private int cursorX;

    private int cursorY;

    private int keyRight;

    private int keyBottom;

    /**
     * Set by appendLetter when a confirm cell is chosen, so that activateSelection checks the
     * typed code right after.
     */
    private boolean wantsHint;

    /**
     * Letters typed so far, at most 10. It is set to empty on entering the cheat screen and after
     * a code that matches nothing.
     */
    private String typedText;

    /**
     * hintStart, showHint and hintText describe the result line shown under the typed text after a
     * check. drawTypingScreen hides it once HINT_DURATION_MS has passed.
     */
    private long hintStart;

    private boolean showHint;

    private String hintText;

    /**
     * Helicopter position in the ending, interpolated between SUN_KEYS entries. The blades sprite
     * is drawn at the same point.
     */
    private int heliX;

    private int heliY;

    /**
     * The y at which drawSky draws buildingsImage. The sun image itself stays fixed at (65, 117).
     */
    private int sunY;

    /**
     * Start of the current flight leg in the ending.
     */
    private long sunStart;

    /**
     * sunIndex and sunNext are the SUN_KEYS entries the current leg flies from and to: 0 to 1
     * first, then 1 to 2.
     */
    private int sunIndex;

    private int sunNext;

    /**
     * sunFromY and sunTargetY are the buildings' y at the start and end of a leg: 208 to 131 on
     * the first leg, which raises them into view, then 131 to 131.
     */
    private int sunFromY;

    private int sunTargetY;

    /**
     * skyState is the current SKY_* state of the game-over or ending screen, and skyStart is when
     * that state began.
     */
    private byte skyState;

    private long skyStart;

    /**
     * y of the cemetery image. It starts at 30 and moves up during the game-over scroll step.
     */
    private int cloudY;

    /**
     * Per-screen images are loaded by loadScreenImages and dropped by releaseResources. Each
     * screen's draw code uses only the images its own case loads.
     */
    private Image menuImage;

    private Image logoImage;

    private Image skipImage;

    private Image menuCursorImage;

    private Image mapImage;

    private Image copImage;

    private Image clipboardImage;

    private Image cemeteryImage;

    private Image cutsceneImage;

    private Image spareImage;

    private Image fadeImage;

    private Image keyboardImage;

    private Image backIcon;

    private Image acceptIcon;

    /**
     * Five flags /r/flag0 to flag4. The same cursorIndex picks a flag here and a file in
     * LANGUAGE_FILES.
     */
    private Image[] flagImages;

    private Image titleImage;

    private Image windowCornerImage;

    private Image gradesImage;

    private Image messageFrameImage;

    private Image sniperFaceImage;

    private Image helicopterImage;

    private Image buildingsImage;

    private Image bladesImage;

    private Image sunImage;

    private Image logoZedImage;

    private Image unusedImage;

    private Image districtLockedImage;

    private Image districtUnlockedImage;

    /**
     * Frame sheets: the grades sheet uses the report grade as its frame, the blades are animated
     * by time, and the district sheets use the district index 0 to 3 as their frame.
     */
    private SpriteAnimation clipboardSprite;

    private SpriteAnimation bladesSprite;

    private SpriteAnimation districtLockedSprite;

    private SpriteAnimation districtUnlockedSprite;

    /**
     * The four held flags are set by the direction handlers on press and cleared in keyReleased.
     * On the keyboard screens each set flag moves the cursor 2 px per tick, so two flags at once
     * move it diagonally.
     */
    private boolean upHeld;

    private boolean downHeld;

    private boolean leftHeld;

    private boolean rightHeld;

    public MenuCanvas(SniperMIDlet midlet)
    {
        this.midlet = midlet;
        // Full-screen mode gives the whole 176x208 area the layout assumes. Nothing reacts to keys
        // or paints until setScreen has run and run() has started.
        setFullScreenMode(true);
        running = false;
    }

    private final void moveCursorRight()
    {
        // Steps 2 px and clamps the center 4 px inside the right edge, matching the 4 px half-size
        // at which drawTypingScreen draws the cursor. With the grid spanning x 24 to 152, x stops
        // at 148. The other three move methods mirror this on their own edges.
        cursorX += 2;
        if(cursorX + 4 >= keyRight) {
            cursorX = keyRight - 4;
        }
    }

    private final void moveCursorLeft()
    {
        cursorX -= 2;
        if(cursorX - 4 <= keyLeft) {
            cursorX = keyLeft + 4;
        }
    }

    private final void moveCursorUp()
    {
        cursorY -= 2;
        if(cursorY - 4 <= keyTop) {
            cursorY = keyTop + 4;
        }
    }

    private final void moveCursorDown()
    {
        cursorY += 2;
        if(cursorY + 4 >= keyBottom) {
            cursorY = keyBottom - 4;
        }
    }

    /**
     * Rebuilds gradeText for the stage or district under the cursor. Screens other than records
     * and districts leave it unchanged.
     */
    private final void updateInfoText() {
        switch (screen) {
        case SCREEN_RECORDS:
        {
            // The record key is the prefix plus the zero-based cursor, so stage 0 reads
            // sniperOpsRecordStage0. An empty string means no saved result, which shows as score 0
            // at 0 percent.
            String record = SniperMIDlet.readRecord((new StringBuffer()).append("sniperOpsRecordStage").append((int) cursorIndex).toString());
            if (record.equals("")) {
                setGradeText((int) cursorIndex + 1, 0, 0.0F);
            } else {
                // The code reads the record as two '#'-separated tokens, an integer score then a
                // float percentage. For example, 1200#85.5 gives score 1200 and 85.5 percent.
                Tokenizer tokens = new Tokenizer(record, '#');
                int stage = Integer.parseInt(tokens.nextToken());
                float fraction = Float.parseFloat(tokens.nextToken());
                setGradeText((int) cursorIndex + 1, stage, fraction);
            }
            break;
        }
        case SCREEN_DISTRICTS:
        {
            String text;
            if (cursorIndex < SniperMIDlet.getUnlockLevel()) {
                text = Resources.getLine(81);
            } else {
                text = Resources.getLine(82);
            }
            // The shown number is one-based with a leading 0, so cursor 2 shows as 03.
            gradeText = (new StringBuffer()).append("0").append((int) cursorIndex + 1).append("\n").append(text).toString();
            break;
        }
        default:
            break;
        }
    }

    private final void setGradeText(int slot, int score, float percent) {
        String letter;
        if (percent == 100.0F) {
            letter = "A";
        }
        else if (percent < 100.0F && percent >= 80.0F) {
            letter = "B";
        }
        else if (percent < 80.0F && percent >= 60.0F) {
            letter = "C";
        }
        else if (percent < 60.0F && percent >= 50.0F) {
            letter = "D";
        }
        else if (percent < 50.0F && percent > 0.0F) {
            letter = "F";
        } else {
            letter = Resources.getLine(83);
        }
        gradeText = (new StringBuffer()).append("0").append(slot).append("\n").append(score).append("\n").append((int) percent).append("\n").append(letter).toString();
    }

    // Letter grid: three full rows A-X; the last row holds Y and Z between two action keys.
    private final void buildKeyboard() {
        // Draws a 128x64 image of 8 by 4 cells of 16 px, filled black first so unused cells stay
        // black. Rows 0 to 2 get A to X from code 65 + row * 8 + col. In the bottom row, cells 3
        // and 4 get Y and Z, and cells 0 to 2 and 5 to 7 each get one label three cells wide.
        keyCols = 8;
        keyRows = 4;
        keyCellW = 16;
        keyCellH = 16;
        int height = keyCellH * keyRows;
        int width = keyCellW * keyCols;
        keyboardImage = Image.createImage(width, height);
        keyboardImage.getGraphics().setColor(-16777216);
        keyboardImage.getGraphics().fillRect(0, 0, width, height);
        for (int row = 0; row < keyRows; row++) {
            for (int col = 0; col < keyCols; col++) {
                char letter = (char) (row * keyCols + col + 65);
                switch (row) {
                case SLOT_ZERO:
                case SLOT_ONE:
                case SLOT_TWO:
                    SniperMIDlet.smallFont.drawWrapped(keyboardImage.getGraphics(), String.valueOf(letter), col * keyCellW, row * keyCellH, keyCellW, keyCellH, 3);
                    break;
                case SLOT_TWO + SLOT_ONE:
                    if (col == 3 || col == 4) {
                        // col - 3 maps cell 3 to 65 + 24, which is Y, and cell 4 to Z, the only
                        // letters past X.
                        char letterShifted = (char) (row * keyCols + (col - 3) + 65);
                        SniperMIDlet.smallFont.drawWrapped(keyboardImage.getGraphics(), String.valueOf(letterShifted), col * keyCellW, row * keyCellH, keyCellW, keyCellH, 3);
                    }
                    break;
                }
            }
        }
        SniperMIDlet.smallFont.drawWrapped(keyboardImage.getGraphics(), Resources.getLine(65), 0, 3 * keyCellH, keyCellW * 3, keyCellH, 3);
        SniperMIDlet.smallFont.drawWrapped(keyboardImage.getGraphics(), Resources.getLine(38), 5 * keyCellW, 3 * keyCellH, keyCellW * 3, keyCellH, 3);
        // Centers the grid: (176 - 128) / 2 = 24 and (208 - 64) / 2 = 72. The grid spans x 24 to
        // 152 and y 72 to 136, and the cursor starts at (88, 104).
        keyLeft = (176 - width) / 2;
        keyTop = (208 - height) / 2;
        cursorX = keyLeft + width / 2;
        cursorY = keyTop + height / 2;
        keyRight = keyLeft + width;
        keyBottom = keyTop + height;
    }

    // Black overlay with the given alpha, used for fades.
    private final void createColorBlock(int width, int height, int alpha) {
        // Every call fills a new width * height buffer and replaces fadeImage, so each fade frame
        // allocates; a 176x148 block is 26048 ints. Alpha 0 gives a fully transparent block and
        // 255 an opaque one. It must stay within 0 to 255, since it is shifted straight into the
        // top byte.
        int[] pixels = new int[width * height];
        int argb = alpha << 24 | 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                pixels[row * width + col] = argb;
            }
        }
        fadeImage = Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Advances the briefing intro from animStartTime once per tick. State 0 blinks the window
     * corner at (3, 3) for 1 s, and state 1 moves it to (166, 71) over 2 s. State 2 blinks the map
     * corner at (3, 76) for 1 s, and state 3 moves it to (165, 197) over 2 s. State 4 needs no
     * update.
     */
    private final void updateTransition() {
        long now = System.currentTimeMillis();
        long elapsed = now - animStartTime;
        switch (animState) {
        case SLOT_ZERO:
            if (elapsed > ONE_SECOND_MS) {
                animStartTime = now;
                animState = 1;
            } else {
                // spinFrame alternates each tick. drawBriefing draws the frame only on 0, which
                // makes it blink.
                spinFrame = (spinFrame + 1) % 2;
                clipWidth = RECT_G[0];
                clipHeight = RECT_G[1];
            }
            break;
        case SLOT_ONE:
            if (elapsed > PHASE_B_MS) {
                animStartTime = now;
                animState = 2;
                gameWidth = RECT_H[0];
                gameHeight = RECT_H[1];
                // The end values are start plus end, 169 and 74, so drawBorders clips to 177 by 82
                // and every border piece stays visible, including the right edge at x 171 to 173.
                clipWidth = RECT_G[0] + RECT_G[2];
                clipHeight = RECT_G[1] + RECT_G[3];
            } else {
                // For elapsed 1000 of 2000 ms the fraction is 0.5.
                float t = (float) elapsed * 1.0F / (float) PHASE_B_MS;
                clipWidth = MathUtil.lerpInt(RECT_G[0], RECT_G[2], t);
                clipHeight = MathUtil.lerpInt(RECT_G[1], RECT_G[3], t);
            }
            break;
        case SLOT_TWO:
            if (elapsed > ONE_SECOND_MS) {
                animStartTime = now;
                animState = 3;
                gameWidth = RECT_H[0];
                gameHeight = RECT_H[1];
            } else {
                spinFrame = (spinFrame + 1) % 2;
            }
            break;
        case SLOT_TWO + SLOT_ONE:
            if (elapsed > PHASE_B_MS) {
                // Messages are read from BRIEFING_FIRST_LINES[stageIndex] + messageIndex, starting at 0.
                messageIndex = 0;
                messageText = Resources.getLine(Resources.BRIEFING_FIRST_LINES[stageIndex] + messageIndex);

                // Re-running playMessage restarts the text reveal at this moment, so message 0
                // appears once the map is in place. Message steps that keys took during the intro
                // are discarded by the reset above.
                SniperMIDlet.smallFont.setRevealSpeed(20);
                playMessage();
                animState = 4;
                // The final map corner is start plus end, 168 by 273, beyond the screen, so
                // drawMap's clip no longer cuts off any part of the map.
                gameWidth = RECT_H[0] + RECT_H[2];
                gameHeight = RECT_H[1] + RECT_H[3];
            } else {
                float t = (float) elapsed * 1.0F / (float) PHASE_B_MS;
                gameWidth = MathUtil.lerpInt(RECT_H[0], RECT_H[2], t);
                gameHeight = MathUtil.lerpInt(RECT_H[1], RECT_H[3], t);
            }
            break;
        default:
            return;
        }
    }

    /**
     * Called when the run loop ends. It drops every per-screen image, sprite, text and both option
     * lists, so any later drawing needs a new setScreen, which reloads them; resetState recreates
     * the lists.
     */
    public final void releaseResources()
    {
        menuImage = null;
        logoImage = null;
        menuCursorImage = null;
        copImage = null;
        fadeImage = null;
        cemeteryImage = null;
        clipboardImage = null;
        mapImage = null;
        spareImage = null;
        cutsceneImage = null;
        backIcon = null;
        acceptIcon = null;
        titleImage = null;
        windowCornerImage = null;
        skipImage = null;
        gradesImage = null;
        clipboardSprite = null;
        sunImage = null;
        helicopterImage = null;
        sniperFaceImage = null;
        buildingsImage = null;
        bladesImage = null;
        bladesSprite = null;
        reportTitle = null;
        reportBody = null;
        reportText = null;
        messageText = null;
        districtLockedImage = null;
        districtUnlockedImage = null;
        typedText = null;
        hintText = null;
        districtLockedSprite = null;
        districtUnlockedSprite = null;
        logoZedImage = null;
        infoText = null;
        gradeText = null;
        optionTexts = null;
        optionValues = null;
        SniperMIDlet.pauseBriefly();
    }

    private final void loadReport() {
        // Accuracy is truncated to int before banding, so 79.9 becomes 79 and grade 2. Unlike
        // setGradeText, 0 accuracy falls into grade 4 along with every value below 50.
        int accuracy = (int) GameLevel.getAccuracy();
        reportTitle = Resources.getLine(17);
        reportBody = (new StringBuffer()).append(Resources.getLine(19)).append("\n\n").append(Resources.getLine(20)).append("\n\n").append(Resources.getLine(21)).append("\n\n").append(Resources.getLine(18)).append("\n\n").append(Resources.getLine(22)).toString();

        if (accuracy == 100.0F) {
            grade = 0;
        }
        else if (accuracy < 100.0F && accuracy >= 80.0F) {
            grade = 1;
        }
        else if (accuracy < 80.0F && accuracy >= 60.0F) {
            grade = 2;
        }
        else if (accuracy < 60.0F && accuracy >= 50.0F) {
            grade = 3;
        } else {
            grade = 4;
        }
        // Values column: hits, shots, kills and accuracy, each followed by a blank line, plus a
        // blank last row, matching the five label rows of reportBody.
        reportText = (new StringBuffer()).append("").append(GameLevel.getHits()).append("\n\n").append(GameLevel.getShots()).append("\n\n").append(GameLevel.getKills()).append("\n\n").append(accuracy).append("\n\n").append(" ").toString();
    }

    /**
     * The stage's messages are BRIEFING_FIRST_LINES[stageIndex] + 0 up to BRIEFING_LINE_COUNTS[stageIndex] - 1.
     * Stepping past the last one leaves the briefing via notifyScreen(SniperMIDlet.stateGame).
     */
    public final void nextMessage() {
    	++this.messageIndex;
    	if(this.messageIndex >= Resources.BRIEFING_LINE_COUNTS[this.stageIndex]) {
    		this.notifyScreen(SniperMIDlet.stateGame);
    	}else {
    		this.messageText = Resources.getLine(Resources.BRIEFING_FIRST_LINES[this.stageIndex] + this.messageIndex);
    		// Each new message gets its own reveal start time through playMessage, so the text
    		// appears from scratch.
    		this.playMessage();
    	}
    }

    /**
     * Clears the per-screen flags and held keys and creates fresh option lists. nextScreenArg and
     * nextMidletState are left as they were, and setScreen sets the animation fields a screen
     * needs.
     */
    private final void resetState() {
        cursorIndex = ITEM_ZERO;
        screenReady = false;
        needsRepaint = false;
        skipRequested = false;
        // running goes false here, and run() sets it true again when the loop starts.
        running = false;
        firstPaint = true;
        wantsHint = false;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        optionTexts = new Vector();
        optionValues = new Vector();
    }

    /**
     * Prepares a screen while the loop is stopped. Because resetState leaves running false, run()
     * has to be started afterwards for updates, paints and keys to resume.
     */
    public final void setScreen(short newScreen) {
        // Order matters. resetState must run first, and screen must be set before the image
        // loaders because both switch on it. The per-screen setup below relies on loaded images,
        // for example SCREEN_CREDITS draws logoImage at logoX/logoY.
        resetState();
        screen = newScreen;
        loadIconImages();
        loadScreenImages();

        switch (screen) {
        case SCREEN_SPLASH:
            optionCount = 0;
            splashStart = System.currentTimeMillis();
            break;
        case SCREEN_MAIN_MENU:
            recordStartTime();
            addItem(Resources.getLine(0));
            addItem(Resources.getLine(2));
            addItem(Resources.getLine(1));
            addItem(Resources.getLine(86));
            addItem(Resources.getLine(7));
            addItem(Resources.getLine(3));
            // BYTE_EIGHT - 2 is 6, one position per entry added above. activateSelection maps
            // positions 0 to 5 to play, help, options, extras, credits and exit.
            optionCount = BYTE_EIGHT - 2;
            needsRepaint = true;
            break;
        case SCREEN_OPTIONS:
            addItem(Resources.getLine(6));
            addItem(Resources.getLine(68));
            optionCount = (short) SLOT_TWO;
            needsRepaint = true;
            break;
        case SCREEN_RECORDS:
            // Records have no option labels. optionCount 4 lets the cursor pick stages 0 to 3, and
            // updateInfoText fills the values for stage 0 right away.
            infoText = (new StringBuffer()).append(Resources.getLine(16)).append("\n").append(Resources.getLine(85)).append("\n").append(Resources.getLine(18)).append("\n").append(Resources.getLine(22)).toString();

            updateInfoText();
            optionCount = (short) 4;
            break;
        case SCREEN_HELP:
            optionCount = ITEM_ZERO;
            break;
        case SCREEN_BLANK:
            optionCount = ITEM_ZERO;
            break;
        case SCREEN_BRIEFING:
            // The intro starts in state 0 with the corner at (3, 3). animStartTime is taken here,
            // so the intro clock includes any time before run() starts.
            animState = 0;
            spinFrame = 0;
            tileOffset = 0;
            animStartTime = System.currentTimeMillis();
            clipWidth = RECT_G[0];
            clipHeight = RECT_G[1];
            optionCount = ITEM_ZERO;

            // getOpsProgress picks which stage's lines the briefing reads.
            stageIndex = SniperMIDlet.getOpsProgress();

            messageIndex = 0;
            messageText = Resources.getLine(Resources.BRIEFING_FIRST_LINES[stageIndex] + messageIndex);

            SniperMIDlet.smallFont.setRevealSpeed(20);
            playMessage();
            break;
        case SCREEN_REPORT:
            loadReport();
            break;
        case SCREEN_CREDITS:
            // Renders the credits text and the logo into a 176x500 black image, with the logo at
            // its centered lower-half position. backgroundOffset 141 is the starting value for
            // scrollBackground.
            backgroundOffset = 141;
            cutsceneImage = Image.createImage(176, 500);
            cutsceneImage.getGraphics().setColor(-16777216);
            cutsceneImage.getGraphics().fillRect(0, 0, 176, 500);
            SniperMIDlet.smallFont.drawWrapped(cutsceneImage.getGraphics(), Resources.getLine(48), 0, 0, 176, 500, 3);
            cutsceneImage.getGraphics().drawImage(logoImage, logoX, logoY, TEXT_OFFSET);
            break;
        case SCREEN_SOUND:
            // On entry the first label shows the current on or off state.
            level = midlet.sound.getVolume() / 10;
            if (midlet.sound.isEnabled()) {
                addItem(Resources.getLine(10));
            } else {
                addItem(Resources.getLine(11));
            }
            addItem(Resources.getLine(66));
            optionCount = (short) SLOT_TWO;
            needsRepaint = true;
            break;
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_LANGUAGE:
            // Five positions, one per flag. LANGUAGE_FILES and LANGUAGE_PROMPTS are indexed by the
            // same cursor.
            optionCount = (short) 5;
            break;
        case SCREEN_SOUND_PROMPT:
            optionCount = (short) ITEM_ZERO;
            break;
        case SCREEN_CONTINUE_OR_NEW:
            addItem(Resources.getLine(4));
            addItem(Resources.getLine(5));
            needsRepaint = true;
            optionCount = (short) SLOT_TWO;
            break;
        case SCREEN_CONFIRM_NEW:
            optionCount = ITEM_ZERO;
            break;
        case SCREEN_DISTRICTS:
            infoText = (new StringBuffer()).append(Resources.getLine(16)).append("\n").append(Resources.getLine(84)).toString();

            updateInfoText();
            optionCount = (short) 4;
            needsRepaint = true;
            break;
        case SCREEN_PLAY_MENU:
            addItem(Resources.getLine(14));
            addItem(Resources.getLine(15));
            optionCount = (short) SLOT_TWO;
            needsRepaint = true;
            break;
        case SCREEN_GAME_OVER:
            // The fade-in starts from an opaque 176x148 overlay that exactly covers the band
            // between the two 30 px letterbox bars (30 + 148 = 178). cloudY 30 places the cemetery
            // at the top of that band.
            skyState = SKY_FADE_IN;

            skyStart = System.currentTimeMillis();
            optionCount = ITEM_ZERO;
            cloudY = 30;

            createColorBlock(176, 148, 255);
            break;
        case SCREEN_ENDING:
            skyState = SKY_FADE_IN;

            skyStart = System.currentTimeMillis();
            optionCount = ITEM_ZERO;
            // Same opaque starting overlay as game over, which the fade-in then clears.
            createColorBlock(176, 148, 255);
            break;
        case SCREEN_CHEAT_CODE:
            optionCount = ITEM_ZERO;
            typedText = "";
            break;
        case SCREEN_EXTRAS:
            addItem(Resources.getLine(8));
            addItem(Resources.getLine(9));
            addItem(Resources.getLine(67));
            optionCount = (short) SLOT_TWO + SLOT_ONE;
            needsRepaint = true;
            break;
        default:
            break;
        }

        // Screens that set needsRepaint start the slide-in clock here, so the 1 s slide runs from
        // the end of loading, not from the key press.
        if (needsRepaint) {
            menuStartTime = System.currentTimeMillis();
            menuPhase = 0;
        }
        // From here on keys are handled and paint draws, as long as run() has set running.
        screenReady = true;
    }

    private final void playMessage() {

        // Lays the message out in RECT_F and restarts the font's reveal clock. drawRevealedMessage
        // then renders it against the current time at the reveal speed set before this call.
        SniperMIDlet.smallFont.setText(messageText, RECT_F[0], RECT_F[1], RECT_F[2], RECT_F[3], TEXT_OFFSET);
        SniperMIDlet.smallFont.setStartTime(System.currentTimeMillis());
    }

    public final short getScreen() {
        return screen;
    }

    public final void loadIconImages() {
        // Reloaded on every setScreen because releaseResources drops it. With a 16x16 icon, back
        // would land at (158, 190) and accept at (2, 190).
        backIcon = Resources.createImage("/r/iconBack.png");

        backX = 176 - backIcon.getWidth() - 2;
        backY = 208 - backIcon.getHeight() - 2;
        acceptIcon = Resources.createImage("/r/iconAccept.png");
        acceptX = 2;
        acceptY = backY;
    }

    public final void loadScreenImages() {
        // Loads only what the current screen draws, so screen must already hold the new value when
        // this runs.
        switch (screen) {
        case SCREEN_SPLASH:
            logoImage = Resources.createImage("/r/logo.png");

            // A transparent full-screen block, so phase 0 starts fully visible until fadeSplash
            // begins darkening it.
            createColorBlock(176, 208, ITEM_ZERO);
            logoX = (176 - logoImage.getWidth()) / 2;

            logoY = (208 - logoImage.getHeight()) / 2;
            titleImage = Resources.createImage("/r/title.png");
            logoZedImage = Resources.createImage("/r/logoZed.png");
            titleWidth = titleImage.getWidth();
            titleHeight = titleImage.getHeight();
            titleX = (176 - titleWidth) / 2;

            titleY = (208 - titleHeight) / 2;
            break;
        case SCREEN_MAIN_MENU:
        case SCREEN_OPTIONS:
        case SCREEN_SOUND:
        case SCREEN_CONTINUE_OR_NEW:
        case SCREEN_CONFIRM_NEW:
        case SCREEN_PLAY_MENU:
        case SCREEN_EXTRAS:
            menuImage = Resources.createImage("/r/menuImage.png");

            menuCursorImage = Resources.createImage("/r/menuCursor.png");

            if (menuImage == null) {
            }
            // Only the new-game confirmation draws the message frame.
            if (screen == SCREEN_CONFIRM_NEW) {
                messageFrameImage = Resources.createImage("/r/messageFrame.png");
            }
            break;
        case SCREEN_RECORDS:
        case SCREEN_BRIEFING:
        case SCREEN_DISTRICTS:
            windowCornerImage = Resources.createImage("/r/windowcorner.png");

            copImage = Resources.createImage("/r/cop.png");

            mapImage = Resources.createImage("/r/map.png");

            skipImage = Resources.createImage("/r/skip.png");

            districtLockedImage = Resources.createImage("/r/districtLocked.png");

            districtUnlockedImage = Resources.createImage("/r/districtUnlocked.png");

            districtLockedSprite = new SpriteAnimation(districtLockedImage);
            districtLockedSprite.loadButtonLayout();
            districtUnlockedSprite = new SpriteAnimation(districtUnlockedImage);

            districtUnlockedSprite.loadButtonLayout();
            break;
        case SCREEN_KEYBOARD:
        case SCREEN_CHEAT_CODE:
            menuCursorImage = Resources.createImage("/r/menuCursor.png");

            // Builds the letter grid and places the cursor at its center.
            buildKeyboard();
            break;
        case SCREEN_REPORT:
            clipboardImage = Resources.createImage("/r/clipboard.png");

            // The clipboard is centered, and drawClipboard places every report text and the grade
            // sprite at offsets from ctsX and ctsY.
            ctsWidth = clipboardImage.getWidth();
            ctsHeight = clipboardImage.getHeight();
            ctsX = (176 - ctsWidth) / 2;

            ctsY = (208 - ctsHeight) / 2;
            gradesImage = Resources.createImage("/r/grades.png");

            skipImage = Resources.createImage("/r/skip.png");

            clipboardSprite = new SpriteAnimation(gradesImage);
            clipboardSprite.loadBarLayout();
            break;
        case SCREEN_CREDITS:
            logoImage = Resources.createImage("/r/logo.png");

            logoX = (176 - logoImage.getWidth()) / 2;
            // Centers the logo vertically within rows 104 to 207: (104 - h) / 2 + 104.
            logoY = (104 - logoImage.getHeight()) / 2 + 104;
            break;
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_LANGUAGE:
            // Five flags, files flag0..flag4, matching optionCount 5 for
            // these screens.
            flagImages = new Image[5];
            for (int i = 0; i < 5; i++) {
                flagImages[i] = Resources.createImage((new StringBuffer()).append("/r/flag").append(i).append(".png").toString());
            }
            break;
        case SCREEN_GAME_OVER:
            cemeteryImage = Resources.createImage("/r/cementery.png");
            break;
        case SCREEN_ENDING:
            sunImage = Resources.createImage("/r/sun.png");
            helicopterImage = Resources.createImage("/r/helicopter.png");
            sniperFaceImage = Resources.createImage("/r/sniperFace.png");
            buildingsImage = Resources.createImage("/r/buildings.png");
            bladesImage = Resources.createImage("/r/blades.png");
            copImage = Resources.createImage("/r/cop.png");
            bladesSprite = new SpriteAnimation(bladesImage);
            bladesSprite.loadPanelLayout();
            break;
        default:
            break;
        }
    }

    public final int addItem(String text)
    {
        // Stores the label as its own value.
        return addItem(text, text);
    }

    public int addItem(String text, String value)
    {
        // Appends to both lists together, so index i names the same entry in each. It returns the
        // new entry's index, 0 for the first.
        optionTexts.addElement(text);
        optionValues.addElement(value);
        return optionTexts.size() - 1;
    }

    protected final void keyPressed(int keyCode) {
        // Keys are dropped before setScreen finishes and once a transition has stopped the loop,
        // so a second press can't act on a screen that is being left.
        if (running && screenReady) {
            handleKey(keyCode);
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Not gated on running, so held flags are cleared even between screens. Only the four
        // directions are tracked here.
        int gameAction = getGameAction(keyCode);

        if(keyCode == javax.microedition.lcdui.Canvas.KEY_NUM2 || gameAction == javax.microedition.lcdui.Canvas.UP)
        	upHeld = false;
        else if(keyCode == javax.microedition.lcdui.Canvas.KEY_NUM8 || gameAction == javax.microedition.lcdui.Canvas.DOWN)
        	downHeld = false;
        else if(keyCode == javax.microedition.lcdui.Canvas.KEY_NUM4 || gameAction == javax.microedition.lcdui.Canvas.LEFT)
        	leftHeld = false;
        else if(keyCode == javax.microedition.lcdui.Canvas.KEY_NUM6 || gameAction == javax.microedition.lcdui.Canvas.RIGHT)
        	rightHeld = false;
    }

    private final void handleKey(int keyCode) {
        // Digit keys 2, 8, 4, 6 and 5 act as up, down, left, right and fire alongside the device
        // game actions. Directions are checked before fire, then the two soft keys. Every key
        // restarts the idle clock, even one that matches nothing.
        int gameAction = getGameAction(keyCode);
        recordStartTime();
        if (keyCode == javax.microedition.lcdui.Canvas.KEY_NUM2 || gameAction == javax.microedition.lcdui.Canvas.UP) {
            selectPrevious();
        }
        else if (keyCode == javax.microedition.lcdui.Canvas.KEY_NUM8 || gameAction == javax.microedition.lcdui.Canvas.DOWN) {
            selectNext();
        }
        else if (keyCode == javax.microedition.lcdui.Canvas.KEY_NUM4 || gameAction == javax.microedition.lcdui.Canvas.LEFT) {
            previousOption();
        }
        else if (keyCode == javax.microedition.lcdui.Canvas.KEY_NUM6 || gameAction == javax.microedition.lcdui.Canvas.RIGHT) {
            nextOption();
        }
        else if (keyCode == javax.microedition.lcdui.Canvas.KEY_NUM5 || gameAction == javax.microedition.lcdui.Canvas.FIRE) {
            activateSelection();
        }
        else if (keyCode == -6) {
            handleLeftSoftKey();
        }
        else if (keyCode == -7) {
            handleRightSoftKey();
        }
    }

    private final void handleLeftSoftKey() {
        // The left soft key matches the accept icon drawn bottom-left, so on most screens it acts
        // like fire. On help it returns to the main menu, on the briefing it skips to the game
        // through previousOption, and on the sound prompt it turns sound on.
        switch (screen) {
        case SCREEN_MAIN_MENU:
        case SCREEN_OPTIONS:
        case SCREEN_SOUND:
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_CONTINUE_OR_NEW:
        case SCREEN_CONFIRM_NEW:
        case SCREEN_DISTRICTS:
        case SCREEN_PLAY_MENU:
        case SCREEN_GAME_OVER:
        case SCREEN_ENDING:
            activateSelection();
            break;
        case SCREEN_HELP:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_BRIEFING:
            previousOption();
            break;
        case SCREEN_SOUND_PROMPT:
            midlet.sound.enable();
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_SPLASH);
            break;
        default:
            break;
        }
    }

    private final void handleRightSoftKey() {
        // The right soft key matches the back icon. Each screen returns to its parent menu, while
        // on the briefing it advances a message and on the report it acts like fire.
        switch (screen) {
        case SCREEN_OPTIONS:
        case SCREEN_KEYBOARD:
        case SCREEN_HELP:
        case SCREEN_PLAY_MENU:
        case SCREEN_EXTRAS:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_RECORDS:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_EXTRAS);
            break;
        case SCREEN_BRIEFING:
            nextOption();
            break;
        case SCREEN_REPORT:
            activateSelection();
            break;
        case SCREEN_CREDITS:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_SOUND:
            // Saves level * 10, the same scale passed to setVolume, so the stored value is 0 to
            // 100.
            SniperMIDlet.saveVolume(level * 10);
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_OPTIONS);
            break;
        case SCREEN_SOUND_PROMPT:
            midlet.sound.disable();
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_SPLASH);
            break;
        case SCREEN_CONTINUE_OR_NEW:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_CONFIRM_NEW:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_CONTINUE_OR_NEW);
            break;
        case SCREEN_DISTRICTS:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_PLAY_MENU);
            break;
        case SCREEN_CHEAT_CODE:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_EXTRAS);
            break;
        case SCREEN_LANGUAGE:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_MAIN_MENU);
            break;
        default:
            break;
        }
    }

    private final void selectPrevious() {
        // The up flag is set on every screen, but only the keyboard screens read it. List screens
        // move the cursor back and wrap, for example from 0 to optionCount - 1. With optionCount
        // 0, as on help or blank, cursorIndex becomes -1.
        upHeld = true;
        switch (screen) {
        case SCREEN_SPLASH:
            skipRequested = true;
            break;
        case SCREEN_MAIN_MENU:
        case SCREEN_OPTIONS:
        case SCREEN_RECORDS:
        case SCREEN_HELP:
        case SCREEN_BLANK:
        case SCREEN_SOUND:
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_CONTINUE_OR_NEW:
        case SCREEN_DISTRICTS:
        case SCREEN_PLAY_MENU:
        case SCREEN_LANGUAGE:
        case SCREEN_EXTRAS:
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = (short) (optionCount - 1);
            }
            // Records and districts show text for the selected entry, so it is rebuilt after each
            // move.
            if (screen == SCREEN_RECORDS || screen == SCREEN_DISTRICTS) {
                updateInfoText();
            }
            break;
        case SCREEN_CREDITS:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_MAIN_MENU);
            break;
        default:
            break;
        }
    }

    private final void decreaseLevel() {
        // Clamps at 0 and applies the new volume immediately, so level 3 becomes 2 and the volume
        // becomes 20.
        if (level <= 0) {
            level = 0;
        } else {
            level--;
        }
        midlet.sound.setVolume(level * 10);
    }

    private final void increaseLevel() {
        // Clamps at 10 and applies the new volume immediately, so the volume never exceeds 100.
        if (level >= 10) {
            level = 10;
        } else {
            level++;
        }
        midlet.sound.setVolume(level * 10);
    }

    private final void selectNext() {
        // Mirror of selectPrevious: wraps from optionCount - 1 to 0, and with optionCount 0 the
        // cursor lands on 0. On sound, up and down switch between the on/off entry and the volume
        // entry.
        downHeld = true;
        switch (screen) {
        case SCREEN_SPLASH:
            skipRequested = true;
            break;
        case SCREEN_MAIN_MENU:
        case SCREEN_OPTIONS:
        case SCREEN_RECORDS:
        case SCREEN_HELP:
        case SCREEN_BLANK:
        case SCREEN_SOUND:
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_CONTINUE_OR_NEW:
        case SCREEN_DISTRICTS:
        case SCREEN_PLAY_MENU:
        case SCREEN_LANGUAGE:
        case SCREEN_EXTRAS:
            cursorIndex++;
            if (cursorIndex >= optionCount) {
                cursorIndex = (short) ITEM_ZERO;
            }
            if (screen == SCREEN_RECORDS || screen == SCREEN_DISTRICTS) {
                updateInfoText();
            }
            break;
        case SCREEN_CREDITS:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_MAIN_MENU);
            break;
        default:
            break;
        }
    }

    private final void previousOption()
    {
    	// Left works like up on list screens except sound, where it lowers the volume only while
    	// the cursor is on entry 1. On the briefing it goes straight to the game state, and on
    	// report and credits it returns to the main menu.
    	leftHeld = true;
        switch (screen)
        {
		case SCREEN_SPLASH:
		    skipRequested = true;
		    break;
        case SCREEN_MAIN_MENU:
        case SCREEN_OPTIONS:
        case SCREEN_RECORDS:
        case SCREEN_HELP:
        case SCREEN_BLANK:
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_CONTINUE_OR_NEW:
        case SCREEN_DISTRICTS:
        case SCREEN_PLAY_MENU:
        case SCREEN_EXTRAS:
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = (short) (optionCount - 1);
            }
            if (screen == SCREEN_RECORDS || screen == SCREEN_DISTRICTS) {
                updateInfoText();
            }
            break;
        case SCREEN_BRIEFING:
            notifyScreen(SniperMIDlet.stateGame);
            break;
        case SCREEN_REPORT:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_CREDITS:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_SOUND:
            if(cursorIndex == 1)
            {
                decreaseLevel();
            }
			break;
        default:
            break;
        }
    }

    // Applies the keyboard cell at (col, row): the bottom row holds delete, Y, Z and the confirm key.
    private final String appendLetter(int col, int row, String text)
    {
        // Returns the new text, or the same text when the cell adds nothing. A letter is appended
        // only while the text has fewer than 10 characters, and delete on an empty string leaves
        // it empty. For cursor (100, 90): column (100 - 24) / 16 = 4, row (90 - 72) / 16 = 1,
        // index 12, so M is appended.
        switch (row)
        {
			case SLOT_ZERO:
			case SLOT_ONE:
			case SLOT_TWO: {
			    int index = row * 8 + col;
			    if (text.length() < 10) {
			        return (new StringBuffer()).append(text).append(String.valueOf((char) (65 + index))).toString();
			    }
			    break;
			}
			case SLOT_TWO + SLOT_ONE:
			    switch (col) {
				    case SLOT_ZERO:
				    case SLOT_ONE:
				    case SLOT_TWO: {
				        int length = text.length();
				        if (length > 0) {
				            length--;
				            return text.substring(0, length);
				        }
				        break;
				    }
				    case SLOT_TWO + SLOT_ONE: {
				        // Index 24 is Y and 25 is Z, the letters drawn in cells 3 and 4 of the
				        // bottom row.
				        int index = row * 8 + 0;
				        if (text.length() < 10) {
				            return (new StringBuffer()).append(text).append(String.valueOf((char) (65 + index))).toString();
				        }
				        break;
				    }
				    case 4: {
				        int index = row * 8 + 1;
				        if (text.length() < 10) {
				            return (new StringBuffer()).append(text).append(String.valueOf((char) (65 + index))).toString();
				        }
				        break;
				    }
				    case 5:
				    case 6:
				    case 7:
				        // This only flags the request and returns the text unchanged.
				        // activateSelection runs the check right after.
				        wantsHint = true;
				        break;
			    }
			    break;
        }
        return text;
    }

    private final void nextOption()
    {
    	// Right mirrors previousOption. On the briefing it steps to the next message, and on sound
    	// entry 1 it raises the volume.
    	rightHeld = true;
        switch (screen)
        {
		    case SCREEN_SPLASH:
		    	skipRequested = true;
		    	break;
            case SCREEN_MAIN_MENU:
            case SCREEN_OPTIONS:
            case SCREEN_RECORDS:
            case SCREEN_HELP:
            case SCREEN_BLANK:
            case SCREEN_FIRST_LANGUAGE:
            case SCREEN_CONTINUE_OR_NEW:
            case SCREEN_DISTRICTS:
            case SCREEN_PLAY_MENU:
            case SCREEN_EXTRAS:
                cursorIndex++;
                if (cursorIndex >= optionCount) {
                    cursorIndex = (short) ITEM_ZERO;
                }
                if (screen == SCREEN_RECORDS || screen == SCREEN_DISTRICTS) {
                    updateInfoText();
                }
                break;
            case SCREEN_BRIEFING:
                nextMessage();
                break;
            case SCREEN_REPORT:
                notifyScreen(SniperMIDlet.stateMenu);
                goToScreen(SCREEN_MAIN_MENU);
                break;
            case SCREEN_CREDITS:
                notifyScreen(SniperMIDlet.stateMenu);
                goToScreen(SCREEN_MAIN_MENU);
                break;
            case SCREEN_SOUND:
            	if(cursorIndex == 1)
            	{
            		increaseLevel();
            	}
                break;
            default:
                break;
        }
    }

    private final void applyCheatCode() {
        if (typedText.equals(CHEAT_CODES[0])) {
            SniperMIDlet.cheatAmmo = true;
            hintStart = System.currentTimeMillis();
            showHint = true;
            hintText = Resources.getLine(24);
        }
        else if (typedText.equals(CHEAT_CODES[1])) {
            SniperMIDlet.cheatGodMode = true;
            hintStart = System.currentTimeMillis();
            hintText = Resources.getLine(24);

            showHint = true;
        }
        else if (typedText.equals(CHEAT_CODES[2])) {
            SniperMIDlet.cheatSpecialBullets = true;
            hintStart = System.currentTimeMillis();
            hintText = Resources.getLine(24);

            showHint = true;
        }
        else if (typedText.equals(CHEAT_CODES[3])) {
            SniperMIDlet.cheatSpecialBullets = true;
            SniperMIDlet.cheatGodMode = true;
            SniperMIDlet.cheatAmmo = true;
            hintStart = System.currentTimeMillis();
            hintText = Resources.getLine(24);

            showHint = true;
        } else {
            hintStart = System.currentTimeMillis();
            showHint = true;
            hintText = Resources.getLine(25);

            typedText = "";
        }
    }

    private final void activateSelection() {
        // On animated menus, choosing an entry starts the 1 s slide-out. The chosen
        // nextMidletState/nextScreenArg are applied when it ends in updateScreen.
        if (needsRepaint) {
            menuStartTime = System.currentTimeMillis();
            menuPhase = 2;
        }
        // On animated screens this switch only stores nextMidletState and nextScreenArg, and the
        // change happens after the slide-out. Other screens switch at once through notifyScreen
        // and goToScreen.
        switch (screen) {
        case SCREEN_SPLASH:
            skipRequested = true;
            break;
        case SCREEN_MAIN_MENU:
            switch (cursorIndex) {
            case 0:
                nextMidletState = SniperMIDlet.stateMenu;
                nextScreenArg = SCREEN_PLAY_MENU;
                break;
            case 1:
                nextMidletState = SniperMIDlet.stateMenu;
                nextScreenArg = SCREEN_HELP;
                break;
            case 2:
                nextMidletState = SniperMIDlet.stateMenu;
                nextScreenArg = SCREEN_OPTIONS;
                break;
            case 3:
                nextMidletState = SniperMIDlet.stateMenu;
                nextScreenArg = SCREEN_EXTRAS;
                break;
            case 4:
                nextMidletState = SniperMIDlet.stateMenu;
                nextScreenArg = SCREEN_CREDITS;
                break;
            case 5:
                nextMidletState = SniperMIDlet.stateExit;
                nextScreenArg = SCREEN_NONE;
                break;
            default:
                break;
			}
            break;
        case SCREEN_OPTIONS:
            switch (cursorIndex)
            {
		        case SLOT_ZERO:
		            nextMidletState = SniperMIDlet.stateMenu;
		            nextScreenArg = SCREEN_SOUND;
		            break;
		        case SLOT_ONE:
		            nextMidletState = SniperMIDlet.stateMenu;
            		nextScreenArg = SCREEN_LANGUAGE;
		            break;
		        default:
		            break;
			}
            break;
        case SCREEN_BRIEFING:
            nextMessage();
            break;
        case SCREEN_REPORT:
            // campaignRun is true only when the run was started from the first entry of screen 16.
            // Otherwise the report returns to the main menu.
            if (SniperMIDlet.campaignRun) {
                if (SniperMIDlet.getOpsProgress() == SLOT_ZERO) {
                	notifyScreen(SniperMIDlet.stateMenu);
                    goToScreen(SCREEN_ENDING);
                    break;
                }
                notifyScreen(SniperMIDlet.stateMenu);
                goToScreen(SCREEN_BRIEFING);
                break;
            }
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_CREDITS:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_SOUND:
            switch (cursorIndex)
            {
	            case SLOT_ZERO:
	                if (midlet.sound.isEnabled()) {
	                    midlet.sound.stopMusic();
	                    midlet.sound.disable();
	                    optionTexts.setElementAt(Resources.getLine(11), SLOT_ZERO);
	                } else {
	                    optionTexts.setElementAt(Resources.getLine(10), SLOT_ZERO);
	                    midlet.sound.enable();
	                }
	                // Setting the phase back to 1 cancels the slide-out started above, so the
	                // sound menu stays on screen after a toggle and no screen change follows.
	                menuPhase = 1;
	                break;
	            case SLOT_ONE:
	                menuPhase = 1;
	                break;
	            default:
	                break;
            }
            break;
        case SCREEN_FIRST_LANGUAGE:
            // Builds a path from /r/ and the chosen LANGUAGE_FILES entry. Each loaded line then
            // has every two-character sequence backslash-N replaced with a real newline, which the
            // wrapped text drawing relies on.
            Resources.loadLines((new StringBuffer()).append("/r/").append(Resources.LANGUAGE_FILES[cursorIndex]).toString());

            for (int i = 0; i < Resources.lines.length; i++) {
                Resources.lines[i] = Resources.replaceAll(Resources.lines[i], "\\N", "\n");
            }
            SniperMIDlet.setLanguageIndex(cursorIndex);
            SniperMIDlet.saveLanguage();
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_SOUND_PROMPT);
            break;
        case SCREEN_SOUND_PROMPT:
            midlet.sound.enable();
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_SPLASH);
            break;
        case SCREEN_CONTINUE_OR_NEW:
            switch (cursorIndex)
            {
	            case SLOT_ZERO:
	                nextMidletState = SniperMIDlet.stateMenu;
	                nextScreenArg = SCREEN_BRIEFING;
	                break;
	            case SLOT_ONE:
	                nextMidletState = SniperMIDlet.stateMenu;
	                nextScreenArg = SCREEN_CONFIRM_NEW;
	                break;
	            default:
	                break;
            }
            break;
        case SCREEN_CONFIRM_NEW:
            // Starts a fresh campaign with progress 0, target 10 and bonus 0, the same values the
            // play menu uses when no save is found.
            SniperMIDlet.setOpsProgress(SLOT_ZERO);
            SniperMIDlet.setOpsTarget(BYTE_TEN);
            SniperMIDlet.setBonusLevel(SLOT_ZERO);
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_BRIEFING);
            break;
        case SCREEN_DISTRICTS:
            // Only unlocked districts set a target and progress. A locked choice leaves
            // nextMidletState and nextScreenArg as they were before.
            if (cursorIndex < SniperMIDlet.getUnlockLevel()) {
                SniperMIDlet.setOpsProgress(cursorIndex);
                nextMidletState = SniperMIDlet.stateMenu;
                nextScreenArg = SCREEN_BRIEFING;
            }
            break;
        case SCREEN_PLAY_MENU:
            switch (cursorIndex)
            {
	        case SLOT_ZERO:
	            SniperMIDlet.loadOps();
	            // loadOps must run first, because savedOpsFound is read right after it to choose
	            // between continue-or-new and a fresh start.
	            if (SniperMIDlet.savedOpsFound) {
	            	 nextMidletState = SniperMIDlet.stateMenu;
                     nextScreenArg = SCREEN_CONTINUE_OR_NEW;
	            } else {
	                SniperMIDlet.setOpsProgress(0);
	                SniperMIDlet.setOpsTarget(10);
	                SniperMIDlet.setBonusLevel(0);
	                nextMidletState = SniperMIDlet.stateMenu;
                    nextScreenArg = SCREEN_BRIEFING;
	            }
	            // The report screen reads campaignRun to decide whether to continue the campaign
	            // or return to the main menu.
	            SniperMIDlet.campaignRun = true;
                break;
            case SLOT_ONE:
                SniperMIDlet.campaignRun = false;
                nextMidletState = SniperMIDlet.stateMenu;
                nextScreenArg = SCREEN_DISTRICTS;
                break;
            default:
                break;
            }
			break;
        case SCREEN_GAME_OVER:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_ENDING:
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_CHEAT_CODE:
            // The cell comes from the cursor center. The starting cursor (88, 104) gives column 4,
            // row 2, index 20, which is U.
            typedText = appendLetter((cursorX - keyLeft) / keyCellW, (cursorY - keyTop) / keyCellH, typedText);
            if (wantsHint) {
                applyCheatCode();
                wantsHint = false;
            }
            break;
        case SCREEN_LANGUAGE:
            Resources.loadLines((new StringBuffer()).append("/r/").append(Resources.LANGUAGE_FILES[cursorIndex]).toString());

            for (int i = 0; i < Resources.lines.length; i++) {
                Resources.lines[i] = Resources.replaceAll(Resources.lines[i], "\\N", "\n");
            }
            SniperMIDlet.setLanguageIndex(cursorIndex);
            SniperMIDlet.saveLanguage();
            notifyScreen(SniperMIDlet.stateMenu);
            goToScreen(SCREEN_MAIN_MENU);
            break;
        case SCREEN_EXTRAS:
            switch (cursorIndex) {
            case 0:
                nextMidletState = SniperMIDlet.stateMenu;
                nextScreenArg = SCREEN_RECORDS;
                break;
            case SLOT_ONE:
                nextMidletState = SniperMIDlet.stateMenu;
                nextScreenArg = SCREEN_CHEAT_CODE;
                break;
            case SLOT_TWO:
                // Extras entry 2 hands over to the demo state with no menu screen to follow.
                nextMidletState = SniperMIDlet.stateDemo;
                nextScreenArg = SCREEN_NONE;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    private final void goToScreen(short newScreen) {
        // Gives the midlet the next screen and stops the loop, which then releases resources. Most
        // transitions call notifyScreen first, so the midlet receives the state before the screen.
        midlet.setNextState(newScreen);
        running = false;
        repaint();
        serviceRepaints();
    }

    private final void notifyScreen(short newScreen) {
        // Reports a midlet state and stops the loop. Used alone, as for the briefing skip, the
        // last message or the idle demo, it leaves the next screen up to the midlet.
        midlet.setState(newScreen);
        running = false;
    }

    protected final void
    paint(Graphics graphics)
    {
        // Draws only while the loop runs and setScreen has finished, since the per-screen images
        // exist only in that window.
        if (running && screenReady) {
            if (firstPaint) {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 176, 208);
                firstPaint = false;
            }
            drawScreen(graphics);
        }
    }

    public final void drawBackButton(Graphics graphics)
    {
        if (screen == SCREEN_CONFIRM_NEW) {
            SniperMIDlet.smallFont.drawString(graphics, Resources.getLine(37), backX - 3, backY, TEXT_OFFSET);

        } else {
            graphics.drawImage(backIcon, backX, backY, TEXT_OFFSET);
        }
    }

    public final void drawAcceptButton(Graphics graphics) {
        if (screen == SCREEN_CONFIRM_NEW) {
            SniperMIDlet.smallFont.drawString(graphics, Resources.getLine(36), acceptX, acceptY, TEXT_OFFSET);

        } else {
            graphics.drawImage(acceptIcon, acceptX, acceptY, TEXT_OFFSET);
        }
    }

    private final void drawWindowFrame(Graphics graphics, int x, int y)
    {
        // Resets the clip to the full screen before drawing the corner image at (x, y), so the
        // corner is drawn whole even when drawMap has just clipped the map.
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(windowCornerImage, x, y, TEXT_OFFSET);
    }

    private final void drawBorders(Graphics graphics) {
        // Clips from (0, 0) to the corner plus 8, so only the border pieces up to the moving
        // corner show. Corner (84, 37) reveals x 0 to 92 and y 0 to 45. The full clip is restored
        // afterwards.
        graphics.setClip(0, 0, clipWidth + 8, clipHeight + 8);
        graphics.setColor(-8421505);
        graphics.fillRect(RECT_A[0], RECT_A[1], RECT_A[2], RECT_A[3]);
        graphics.fillRect(RECT_B[0], RECT_B[1], RECT_B[2], RECT_B[3]);
        graphics.fillRect(RECT_C[0], RECT_C[1], RECT_C[2], RECT_C[3]);
        graphics.fillRect(RECT_D[0], RECT_D[1], RECT_D[2], RECT_D[3]);
        graphics.fillRect(RECT_E[0], RECT_E[1], RECT_E[2], RECT_E[3]);
        graphics.setClip(0, 0, 176, 208);
    }

    private final void drawVolumeBar(Graphics graphics)
    {
        // Ten 4x12 segments at x 90 + 7 * segment and y 170. Lit segments all share one color
        // chosen by the level: up to 4 green, 5 to 7 yellow, above 7 red. At level 6, segments 0
        // to 5 are yellow and 6 to 9 black.
        graphics.setColor(-16777216);
        for (int segment = 0; segment < 10; segment++) {
            if (segment < level) {
                if (level <= SEG_COUNT) {
                    graphics.setColor(-16711936);
                } else if (level > SEG_COUNT && level <= 7) {
                    graphics.setColor(-256);
                } else {
                    graphics.setColor(-65536);
                }
            } else {
                graphics.setColor(-16777216);
            }
            graphics.fillRect(PANEL_W + segment * 7, PANEL_H, SEG_COUNT, SEG_HEIGHT);
        }
    }

    private final void drawMap(Graphics graphics)
    {
        // Clips to the map corner plus 8, draws the map at (3, 76), then draws the corner, which
        // is unclipped because drawWindowFrame resets the clip.
        graphics.setClip(0, 0, gameWidth + 8, gameHeight + 8);
        graphics.drawImage(mapImage, 3, 76, TEXT_OFFSET);
        drawWindowFrame(graphics, gameWidth, gameHeight);

        graphics.setClip(0, 0, 176, 208);
    }

    private final void drawCopsRow(Graphics graphics) {
        // Four district markers offset to the map's top-left. Districts before the campaign
        // progress are drawn steadily, the current one blinks, and later ones use the locked
        // sheet. At progress 2, districts 0 and 1 are solid, 2 blinks and 3 is locked.
        districtUnlockedSprite.offsetX = 3;
        districtUnlockedSprite.offsetY = 76;
        districtLockedSprite.offsetX = 3;
        districtLockedSprite.offsetY = 76;
        for (int i = 0; i < SEG_COUNT; i++) {

            graphics.setClip(0, 0, 176, 208);
            if (i <= SniperMIDlet.getOpsProgress()) {
                if (i == SniperMIDlet.getOpsProgress()) {

                    if (spriteFrame == 0) {
                        districtUnlockedSprite.drawFrame(graphics, i);

                    }
                } else {

                    districtUnlockedSprite.drawFrame(graphics, i);
                }
            } else {

                districtLockedSprite.drawFrame(graphics, i);
            }
        }

        spriteFrame = (spriteFrame + 1) % 2;
        graphics.setClip(0, 0, 176, 208);
    }

    // Draws every other line of the image, alternating the lines each frame.
    private final void drawTiledImage(Graphics graphics, int x, int y, Image image) {
        // Each pass clips to a 1 px band at y + 2 * row + tileOffset and draws the whole image, so
        // only that line shows.
        for (int row = 0; row < image.getHeight(); row++) {
            graphics.setClip(x, y + 2 * row + tileOffset, image.getWidth(), 1);
            graphics.drawImage(image, x, y, TEXT_OFFSET);
        }
        tileOffset = (tileOffset + 1) % 2;
    }

    private final void drawBottomButtons(Graphics graphics) {
        // Two skip images at x 6 and 16, both at y 186.
        for (int i = 0; i < 2; i++) {
            graphics.drawImage(skipImage, i * 10 + 6, 186, TEXT_OFFSET);
        }
    }

    private final void drawSkipButton(Graphics graphics) {

        // Single skip image near the bottom-right corner at (160, 186).
        graphics.drawImage(skipImage, 160, 186, TEXT_OFFSET);
    }

    private final void drawBriefing(Graphics graphics) {
        // Clears to black every frame, then draws what the current intro state has revealed.
        // States 0 and 2 show the corner only on even spinFrame, and state 4 adds the cop
        // portrait, district markers, buttons and the revealing message.
        graphics.setColor(-16777216);
        graphics.fillRect(SLOT_ZERO, SLOT_ZERO, 176, 208);
        switch (animState) {
        case SLOT_ZERO:
            switch (spinFrame) {
            case SLOT_ZERO:
                drawWindowFrame(graphics, clipWidth, clipHeight);
                return;
            default:
                return;
            }
        case SLOT_ONE:
            drawBorders(graphics);
            break;
        case SLOT_TWO:
            drawBorders(graphics);
            switch (spinFrame) {
            case SLOT_ZERO:
                drawWindowFrame(graphics, gameWidth, gameHeight);
                return;
            default:
                return;
            }
        case SLOT_TWO + SLOT_ONE:
            drawBorders(graphics);
            drawMap(graphics);
            break;
        case 4:
            drawBorders(graphics);
            drawTiledImage(graphics, NINE_A, NINE_B, copImage);

            drawMap(graphics);
            drawCopsRow(graphics);
            drawBottomButtons(graphics);
            drawSkipButton(graphics);
            drawRevealedMessage(graphics);
            break;
        default:
            break;
        }
    }

    private final void drawFlagMenu(Graphics graphics)
    {
        // Flags are drawn at x 73, y 45, 70, 95, 120 and 145. The selected flag gets a 33x24 green
        // fill at (71, y - 2) behind it, and its language prompt is wrapped into the top 45 px.
        int y = 45;
        graphics.setColor(-16777216);
        graphics.fillRect(SLOT_ZERO, SLOT_ZERO, 176, 208);
        for (int i = 0; i < 5; i++)
        {
            if (i == cursorIndex) {
                graphics.setColor(COLOR_GREEN);
                SniperMIDlet.smallFont.drawWrapped(graphics, Resources.LANGUAGE_PROMPTS[i], 0, 0, 176, 45, 3);
                graphics.fillRect(71, y - SLOT_TWO, 33, 24);
            }
            graphics.drawImage(flagImages[i], BAR_TOP, y, TEXT_OFFSET);
            y += 25;
        }
    }

    // Moves the selected menu entry back and forth.
    private final void updateBlink()
    {
        // Moves blinkOffset 1 px per call up to 10, then back down to 0, so one full swing takes
        // 20 calls. drawMenuItems calls it only for the selected entry, once per paint, and
        // tickCount % 1 is always 0.
        tickCount++;
        if (tickCount % 1 == 0)
        {
            if (blinkUp) {
                blinkOffset++;
                if (blinkOffset >= 10) {
                	 blinkDown = true;
                     blinkUp = false;
                }
            } else if (blinkDown) {
                blinkOffset--;
                if (blinkOffset == 0) {
                    blinkUp = true;
                    blinkDown = false;
                }
            }
        }
    }

    private final void drawBars(Graphics graphics) {
        // Black letterbox bars over rows 0 to 29 and 178 to 207. They are drawn after the scene so
        // they hide anything that moves past those rows.
        graphics.setClip(SLOT_ZERO, SLOT_ZERO, 176, 208);
        graphics.setColor(-16777216);
        graphics.fillRect(SLOT_ZERO, SLOT_ZERO, 176, HEIGHT_A);
        graphics.fillRect(SLOT_ZERO, SHORT_C, 176, HEIGHT_A);
    }

    private final void drawMapScreen(Graphics graphics)
    {
        graphics.setColor(-16777216);
        graphics.fillRect(SLOT_ZERO, SLOT_ZERO, 176, 208);

        graphics.setColor(COLOR_GRAY);
        graphics.fillRect(RECT_A[0], RECT_A[1], RECT_A[2], RECT_A[3]);
        graphics.fillRect(RECT_B[0], RECT_B[1], RECT_B[2], RECT_B[3]);

        graphics.fillRect(RECT_C[0], RECT_C[1], RECT_C[2], RECT_C[3]);
        graphics.fillRect(RECT_D[0], RECT_D[1], RECT_D[2], RECT_D[3]);

        graphics.fillRect(RECT_E[0], RECT_E[1], RECT_E[2], RECT_E[3]);
        drawTiledImage(graphics, NINE_A, NINE_B, copImage);

        graphics.setClip(SLOT_ZERO, SLOT_ZERO, 176, 208);
        graphics.drawImage(mapImage, 3, 76, TEXT_OFFSET);

        SniperMIDlet.smallFont.drawWrapped(graphics, infoText, 61, 12, 54, 56, TEXT_OFFSET);
        SniperMIDlet.smallFont.drawWrapped(graphics, gradeText, 115, 12, 34, 56, 24);

        districtUnlockedSprite.offsetX = 3;
        districtUnlockedSprite.offsetY = 76;
        districtLockedSprite.offsetX = 3;
        districtLockedSprite.offsetY = 76;

        for (int i = 0; i < SEG_COUNT; i++) {
            graphics.setClip(SLOT_ZERO, SLOT_ZERO, 176, 208);
            if (i < SniperMIDlet.getUnlockLevel()) {
                if (i == cursorIndex) {
                    if (spriteFrame == 0) {
                        districtUnlockedSprite.drawFrame(graphics, i);
                    }
                } else {
                    districtUnlockedSprite.drawFrame(graphics, i);
                }
            } else if (i == cursorIndex) {
                if (spriteFrame == 0) {
                    districtLockedSprite.drawFrame(graphics, i);
                }
            } else {
                districtLockedSprite.drawFrame(graphics, i);
            }
        }
        graphics.setClip(SLOT_ZERO, SLOT_ZERO, 176, 208);
        drawBackButton(graphics);

        spriteFrame = (spriteFrame + 1) % 2;
    }

    private final void drawMapScreenWide(Graphics graphics) {
        // Districts screen: the same layout as drawMapScreen, plus the accept button and a values
        // column 54 px wide.
        graphics.setColor(-16777216);
        graphics.fillRect(SLOT_ZERO, SLOT_ZERO, 176, 208);
        graphics.setColor(COLOR_GRAY);
        graphics.fillRect(RECT_A[0], RECT_A[1], RECT_A[2], RECT_A[3]);
        graphics.fillRect(RECT_B[0], RECT_B[1], RECT_B[2], RECT_B[3]);
        graphics.fillRect(RECT_C[0], RECT_C[1], RECT_C[2], RECT_C[3]);
        graphics.fillRect(RECT_D[0], RECT_D[1], RECT_D[2], RECT_D[3]);
        graphics.fillRect(RECT_E[0], RECT_E[1], RECT_E[2], RECT_E[3]);
        drawTiledImage(graphics, NINE_A, NINE_B, copImage);

        graphics.setClip(SLOT_ZERO, SLOT_ZERO, 176, 208);
        graphics.drawImage(mapImage, 3, 76, TEXT_OFFSET);

        SniperMIDlet.smallFont.drawWrapped(graphics, infoText, 61, 12, 54, 56, TEXT_OFFSET);
        SniperMIDlet.smallFont.drawWrapped(graphics, gradeText, 115, 12, 54, 56, TEXT_OFFSET);
        districtUnlockedSprite.offsetX = 3;
        districtUnlockedSprite.offsetY = 76;
        districtLockedSprite.offsetX = 3;
        districtLockedSprite.offsetY = 76;
        for (int i = 0; i < SEG_COUNT; i++) {
            graphics.setClip(SLOT_ZERO, SLOT_ZERO, 176, 208);

            if (i < SniperMIDlet.getUnlockLevel()) {

                if (i == cursorIndex) {

                    if (spriteFrame == 0)
                        districtUnlockedSprite.drawFrame(graphics, i);
                } else {

                    districtUnlockedSprite.drawFrame(graphics, i);
                }
            } else {

                if (i == cursorIndex) {

                    if (spriteFrame == 0)
                        districtLockedSprite.drawFrame(graphics, i);
                } else {

                    districtLockedSprite.drawFrame(graphics, i);
                }
            }
        }
        graphics.setClip(SLOT_ZERO, SLOT_ZERO, 176, 208);
        drawAcceptButton(graphics);

        drawBackButton(graphics);
        spriteFrame = (spriteFrame + 1) % 2;
    }

    private final void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 176, 208);
        SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(39), 0, 0, 176, 208, 3);
        SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(36), acceptX, acceptY, 176, 208, TEXT_OFFSET);
        SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(37), 0, acceptY, 176 - 2, 208, 24);
    }

    private final void drawHelp(Graphics graphics) {
        graphics.setColor(-16777216);

        graphics.fillRect(0, 0, 176, 208);
        SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(59), 0, 0, 176, 208, 3);
    }

    private final void drawMenuItems(Graphics graphics) {
        // Entry i is drawn at (x - 5 * i, 147 + 10 * i), so six main-menu entries run down to y
        // 197 and step 25 px left. Only in phase 1 does the selected entry get the cursor at (x -
        // 19, y - 2) and the blink shift. The slide phases move x between 220 and 80 by
        // menuFraction.
        int x = 80;
        int y = DEFAULT_Y;
        switch (menuPhase) {
        case SLOT_ZERO:
            x = MathUtil.lerpInt(220, 80, menuFraction);
            y = 147;
            break;
        case SLOT_ONE:
            x = 80;
            y = 147;
            break;
        case SLOT_TWO:
            x = MathUtil.lerpInt(80, 220, menuFraction);
            y = 147;
            break;
        default:
            break;
        }
        for (int i = 0; i < optionCount; i++) {
            int blinkShift;
            if (i == cursorIndex && menuPhase == SLOT_ONE) {
                graphics.drawImage(menuCursorImage, x - NINE_A - 10, y - 2, TEXT_OFFSET);
                updateBlink();
                blinkShift = blinkOffset;
            } else {
                blinkShift = 0;
            }

            SniperMIDlet.smallFont.drawString(graphics, (String) optionTexts.elementAt(i), x + blinkShift, y, TEXT_OFFSET);

            x -= 5;
            y += 10;
        }
    }

    public final void drawRevealedMessage(Graphics graphics) {
    	// Draws the text prepared by playMessage, revealed up to the current time.
    	SniperMIDlet.smallFont.render(graphics, System.currentTimeMillis());
    }

    private final void drawCemetery(Graphics graphics) {
        // The bars are drawn after the cemetery, so as cloudY goes negative the part of the image
        // above row 30 stays hidden. The overlay is drawn only while fading.
        graphics.drawImage(cemeteryImage, SLOT_ZERO, cloudY, TEXT_OFFSET);
        SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(29), 0, 0, 176, 208, 3);

        drawBars(graphics);
        switch (skyState) {
        case SKY_FADE_IN:
        case SKY_FADE_OUT:
            graphics.drawImage(fadeImage, 0, HEIGHT_A, TEXT_OFFSET);
            break;
        default:
            break;
        }
        drawAcceptButton(graphics);
    }

    private final void drawSky(Graphics graphics) {
        // Fills the 148 px band under the top bar with the sky color and draws the fixed sun.
        // Except during the fade-in, it draws the blades, helicopter and buildings. The two
        // speaking states add the gray window 30 px lower with a striped portrait, the cop on the
        // left at x 9 and the sniper on the right at x 112. Bars go on last.
        graphics.setColor(SKY_COLOR);
        graphics.fillRect(0, HEIGHT_A, 176, 148);
        graphics.drawImage(sunImage, SUN_X - 67, SKY_Y, TEXT_OFFSET);
        if (skyState != SKY_FADE_IN) {
            bladesSprite.offsetX = (short) heliX;
            bladesSprite.offsetY = (short) heliY;
            graphics.setClip(0, 0, 176, 208);
            bladesSprite.drawAtTime(graphics, System.currentTimeMillis());
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(helicopterImage, heliX, heliY, TEXT_OFFSET);
            graphics.drawImage(buildingsImage, 0, sunY, TEXT_OFFSET);
        }
        switch (skyState) {
        case SKY_COP_SPEAKS:
            graphics.setColor(COLOR_GRAY);
            graphics.fillRect(RECT_A[0], RECT_A[1] + HEIGHT_A, RECT_A[2], RECT_A[3]);

            graphics.fillRect(RECT_B[0], RECT_B[1] + HEIGHT_A, RECT_B[2], RECT_B[3]);

            graphics.fillRect(RECT_C[0], RECT_C[1] + HEIGHT_A, RECT_C[2], RECT_C[3]);

            graphics.fillRect(RECT_D[0], RECT_D[1] + HEIGHT_A, RECT_D[2], RECT_D[3]);

            graphics.fillRect(RECT_E[0], RECT_E[1] + HEIGHT_A, RECT_E[2], RECT_E[3]);

            drawTiledImage(graphics, BYTE_TEN - 1, 9 + HEIGHT_A, copImage);

            break;
        case SKY_SNIPER_SPEAKS:
            graphics.setColor(COLOR_GRAY);

            graphics.fillRect(RECT_A[0], RECT_A[1] + HEIGHT_A, RECT_A[2], RECT_A[3]);

            graphics.fillRect(RECT_B[0], RECT_B[1] + HEIGHT_A, RECT_B[2], RECT_B[3]);

            graphics.fillRect(RECT_C[0], RECT_C[1] + HEIGHT_A, RECT_C[2], RECT_C[3]);

            graphics.fillRect(RECT_D[0], RECT_D[1] + HEIGHT_A, RECT_D[2], RECT_D[3]);

            graphics.fillRect(RECT_E[0], RECT_E[1] + HEIGHT_A, RECT_E[2], RECT_E[3]);

            drawTiledImage(graphics, 112, 9 + HEIGHT_A, sniperFaceImage);

            break;
        default:
            break;
        }
        graphics.setClip(0, 0, 176, 208);
        drawBars(graphics);
    }

    private final void drawScreen(Graphics graphics)
    {
        switch (screen)
        {
        case SCREEN_SPLASH:
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 176, 208);
            // Phase 0 draws the logo scene with a full-screen overlay, phase 1 a text line with an
            // overlay sized to the logo, and phase 2 the title with a title-sized overlay.
            // fadeSplash sizes each overlay to match.
            switch (splashPhase) {
            case SLOT_ZERO:
                graphics.setColor(-6697984);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(logoZedImage, 17, 0, TEXT_OFFSET);
                graphics.setColor(-16777216);
                graphics.fillRoundRect(-19, 48, 181, 129, 19, 19);
                graphics.drawImage(logoImage, logoX, logoY, TEXT_OFFSET);
                graphics.drawImage(fadeImage, 0, 0, TEXT_OFFSET);
                return;
            case SLOT_ONE:
                SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(40), 0, 0, 176, 208, 3);
                graphics.drawImage(fadeImage, logoX, logoY, TEXT_OFFSET);
                return;
            case SLOT_TWO:
                graphics.drawImage(titleImage, titleX, titleY, TEXT_OFFSET);
                graphics.drawImage(fadeImage, titleX, titleY, TEXT_OFFSET);
                return;
            default:
                return;
            }
        case SCREEN_MAIN_MENU:
		case SCREEN_OPTIONS:
        case SCREEN_SOUND:
        case SCREEN_CONTINUE_OR_NEW:
        case SCREEN_PLAY_MENU:
        case SCREEN_EXTRAS:
            graphics.drawImage(menuImage, SLOT_ZERO, SLOT_ZERO, TEXT_OFFSET);
            drawMenuItems(graphics);
            if (screen != SCREEN_MAIN_MENU) {
                drawBackButton(graphics);
            }
            if (screen == SCREEN_SOUND && cursorIndex == SLOT_ONE) {
                drawVolumeBar(graphics);
            }
            drawAcceptButton(graphics);
            break;
        case SCREEN_RECORDS:
            drawMapScreen(graphics);
            break;
        case SCREEN_HELP:
            drawHelp(graphics);
            drawBackButton(graphics);
            break;
        case SCREEN_BRIEFING:
            drawBriefing(graphics);
            break;
        case SCREEN_REPORT:
            drawClipboard(graphics);

            graphics.setClip(SLOT_ZERO, SLOT_ZERO, 176, 208);
            drawSkipButton(graphics);
            break;
        case SCREEN_CREDITS:
            drawCredits(graphics);
            graphics.setClip(SLOT_ZERO, SLOT_ZERO, 176, 208);
            drawBackButton(graphics);
            break;
        case SCREEN_FIRST_LANGUAGE:
        case SCREEN_LANGUAGE:
            drawFlagMenu(graphics);
            drawAcceptButton(graphics);
            if (screen == SCREEN_LANGUAGE) {
                drawBackButton(graphics);
            }
            break;
        case SCREEN_SOUND_PROMPT:
            drawSoundPrompt(graphics);
            break;
        case SCREEN_CONFIRM_NEW:
            drawMessageFrame(graphics);
            drawBackButton(graphics);
            drawAcceptButton(graphics);
            break;
        case SCREEN_DISTRICTS:
            drawMapScreenWide(graphics);
            break;
        case SCREEN_GAME_OVER:
            drawCemetery(graphics);
            break;
        case SCREEN_ENDING:
            switch (skyState) {
            case SKY_FADE_IN:
            case SKY_FADE_OUT:
                drawSky(graphics);
                graphics.drawImage(fadeImage, 0, HEIGHT_A, TEXT_OFFSET);
                break;
            case SKY_FLIGHT:
                drawSky(graphics);
                break;
            case SKY_COP_SPEAKS:
                drawSky(graphics);
                SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(42), RECT_F[0], RECT_F[1] + HEIGHT_A, RECT_F[2], RECT_F[3], TEXT_OFFSET);
                break;
            case SKY_SNIPER_SPEAKS:
                drawSky(graphics);
                SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(58), NINE_A, NINE_B + HEIGHT_A, RECT_F[2], RECT_F[3], TEXT_OFFSET);
                break;
            case SKY_CHEAT_REVEAL:
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 176, 208);
                SniperMIDlet.smallFont.drawWrapped(graphics, (new StringBuffer()).append(Resources.getLine(9)).append(" : ").append(CHEAT_CODES[cheatIndex]).toString(), 0, 0, 176, 208, 3);
                break;
            default:
                break;
            }
            drawAcceptButton(graphics);
            break;
        case SCREEN_CHEAT_CODE:
            drawTypingScreen(graphics);
            drawBackButton(graphics);
            break;
        default:
            break;
        }
    }

    private final void drawTypingScreen(Graphics graphics)
    {
        // Typed text goes 5 px under the keyboard at y 141, and the hint line goes at y 156. The 1
        // s hint timeout is checked here during paint, not in updateScreen.
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(keyboardImage, keyLeft, keyTop, TEXT_OFFSET);
        graphics.drawImage(menuCursorImage, cursorX - 4, cursorY - 4, TEXT_OFFSET);

        SniperMIDlet.smallFont.drawWrapped(graphics, (new StringBuffer()).append(Resources.getLine(23)).append(typedText).toString(), 0, keyTop + keyboardImage.getHeight() + 5, 176, 20, 3);
        if (showHint) {
            SniperMIDlet.smallFont.drawWrapped(graphics, hintText, 0, keyTop + keyboardImage.getHeight() + 20, 176, 20, 3);

            if (System.currentTimeMillis() - hintStart > HINT_DURATION_MS) {
                showHint = false;
            }
        }
    }

    private final void drawCredits(Graphics graphics) {
        // Draws the credits text in the top 104 rows and the logo at y 104.
        graphics.setClip(0, 0, 176, 208);
        SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(48), 0, 0, 176, 104, 3);
        graphics.drawImage(logoImage, logoX, 104, TEXT_OFFSET);
    }

    private final void drawMessageFrame(Graphics graphics) {

        graphics.drawImage(messageFrameImage, 34, 84, TEXT_OFFSET);
        SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(41), 34, 84, 108, 39, 3);
    }

    private final void drawClipboard(Graphics graphics) {
        // Title at ctsY + 53 across the clipboard's width. Labels at offset (27, 77) in a 67 px
        // column and values at offset (96, 77) in a 26 px column, each 78 px high. The grade
        // sprite frame goes at offset (106, 155).
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(clipboardImage, ctsX, ctsY, TEXT_OFFSET);

        graphics.setClip(0, 0, 176, 208);
        SniperMIDlet.smallFont.drawWrapped(graphics, reportTitle, ctsX, ctsY + 53, ctsWidth, 16, 3);
        graphics.setClip(0, 0, 176, 208);
        SniperMIDlet.smallFont.drawWrapped(graphics, reportBody, ctsX + 27, ctsY + 77, 67, 78, TEXT_OFFSET);
        graphics.setClip(0, 0, 176, 208);
        SniperMIDlet.smallFont.drawWrapped(graphics, reportText, ctsX + 96, ctsY + 77, 26, 78, 1);
        graphics.setClip(0, 0, 176, 208);
        clipboardSprite.offsetX = (short) (ctsX + 106);
        clipboardSprite.offsetY = (short) (ctsY + 155);
        clipboardSprite.drawFrame(graphics, grade);
    }

    private void recordStartTime() {
        // Restarts the idle clock that checkIdle compares against.
        idleStart = System.currentTimeMillis();
    }

    private void checkIdle(long now) {
        // Switches to the demo state only when at least 5000 ms have passed since the last key or
        // menu entry and midlet.isPaused() also returns true.
        if (now - idleStart >= IDLE_DEMO_MS && midlet.isPaused()) {
            notifyScreen(SniperMIDlet.stateDemo);
        }
    }

    private final void scrollBackground() {
        // Decrements by one per tick and stops at -359, exactly 500 below the starting 141, the
        // height of the credits image. That takes 500 ticks, at least 15 s at 30 ms per tick.
        backgroundOffset--;
        if (backgroundOffset <= -359) {
            backgroundOffset = -359;
        }
    }

    private final void updateSplash(long now) {
        // Phases 0 and 1 advance, restart the phase clock and start the next phase's overlay fully
        // transparent: logo-sized for phase 1 and title-sized for phase 2. After phase 2 it leaves
        // for the main menu.
        if (splashPhase < 2) {
            splashPhase++;
            splashStart = now;
            switch (splashPhase) {
            case SLOT_ZERO:
            case SLOT_ONE:
                createColorBlock(logoImage.getWidth(), logoImage.getHeight(), 0);
                break;
            case SLOT_TWO:
                createColorBlock(titleWidth, titleHeight, 0);
                break;
            default:
                break;
            }
        } else {
            goToScreen(SCREEN_MAIN_MENU);
        }
    }

    private final void fadeSplash(long elapsed) {
        // Before 1.5 s the transparent block made by setScreen or updateSplash stays as it is.
        // Afterwards the overlay is rebuilt every tick with the ramped alpha.
        if (elapsed >= FADE_DELAY_MS) {
            // The overlay stays transparent for the first 1.5 s, then ramps to alpha 255 over the
            // next 1.5 s. That makes it fully opaque right at the 3 s SPLASH_PHASE_MS switch. For
            // example, elapsed 2250 gives a fraction of 750/1500 = 0.5.
            int alpha = MathUtil.lerpInt(0, 255, (float) (elapsed - FADE_DELAY_MS) * 1.0F / (float) FADE_DELAY_MS);
            switch (splashPhase) {
            case SLOT_ZERO:
                createColorBlock(176, 208, alpha);
                break;
            case SLOT_ONE:
                createColorBlock(logoImage.getWidth(), logoImage.getHeight(), alpha);
                break;
            case SLOT_TWO:
                createColorBlock(titleWidth, titleHeight, alpha);
                break;
            default:
                break;
            }
        }
    }

    private final void updateScreen() {
        // One tick of screen logic, using a single clock reading for every comparison in the tick.
        long currentTime = System.currentTimeMillis();

        switch (screen) {
        case SCREEN_SPLASH:
        {
            long elapsed = currentTime - splashStart;
            fadeSplash(elapsed);

            // A phase ends after 3 s or at once when a key has set skipRequested.
            if (elapsed >= SPLASH_PHASE_MS || skipRequested) {
                updateSplash(currentTime);
            }
            break;
        }
        case SCREEN_MAIN_MENU:
        case SCREEN_OPTIONS:
        case SCREEN_SOUND:
        case SCREEN_CONTINUE_OR_NEW:
        case SCREEN_DISTRICTS:
        case SCREEN_PLAY_MENU:
        case SCREEN_EXTRAS:
            switch (menuPhase) {
            case SLOT_ZERO:
            {
                long elapsed = currentTime - menuStartTime;
                // For elapsed 600 ms, menuFraction is 0.6. Past 1000 ms the slide-in ends and the
                // cursor appears.
                menuFraction = (float) elapsed * 1.0F / (float) ONE_SECOND_MS;
                if (elapsed > ONE_SECOND_MS) {
                    menuPhase = SLOT_ONE;
                }
                break;
            }
            case SLOT_TWO:
            {
                long elapsed = currentTime - menuStartTime;
                menuFraction = (float) elapsed * 1.0F / (float) ONE_SECOND_MS;
                if (elapsed > ONE_SECOND_MS) {
                    // The state given by nextMidletState is reported first. goToScreen then hands
                    // over the next state and stops the loop.
                    notifyScreen(nextMidletState);

                    goToScreen(nextScreenArg);
                }
                break;
            }
            default:
                break;
            }

			// Only the main menu can fall into the demo after idling.
			if(screen == SCREEN_MAIN_MENU)
			{
	            checkIdle(currentTime);
			}
			break;
        case SCREEN_KEYBOARD:
        case SCREEN_CHEAT_CODE:

        	// Each held direction moves the cursor 2 px per tick, and the move methods clamp it
        	// inside the grid.
        	if(leftHeld)
        		moveCursorLeft();

        	if(rightHeld)
        		moveCursorRight();

        	if(downHeld)
        		moveCursorDown();

        	if(upHeld)
        		moveCursorUp();

            break;
        case SCREEN_BRIEFING:

            updateTransition();
            break;
        case SCREEN_CREDITS:
            scrollBackground();
            break;
        case SCREEN_GAME_OVER:
            switch (skyState) {
            case SKY_FADE_IN:
            {
                long elapsed = currentTime - skyStart;
                // Game over runs fade-in (alpha from 255 down to 0 over 5 s), then the 5 s scroll,
                // then fade-out (0 up to 255 over 5 s), then returns to the main menu.
                if (elapsed > CUTSCENE_STEP_MS) {
                    skyStart = currentTime;

                    skyState = 3;
                } else {
                    createColorBlock(176, 148,
                            MathUtil.lerpInt(255, SLOT_ZERO, (float) elapsed * 1.0F / (float) CUTSCENE_STEP_MS));
                }
                break;
            }
            case SKY_FADE_OUT:
            {
                long elapsed = currentTime - skyStart;
                if (elapsed > CUTSCENE_STEP_MS)
                    goToScreen(SCREEN_MAIN_MENU);
                else
                    createColorBlock(176, 148,
                            MathUtil.lerpInt(SLOT_ZERO, 255, (float) elapsed * 1.0F / (float) CUTSCENE_STEP_MS));

                break;
            }
            case 3:
            {
                long elapsed = currentTime - skyStart;
                if (elapsed > CUTSCENE_STEP_MS) {
                    skyState = SKY_FADE_OUT;

                    skyStart = currentTime;
                } else {
                    // The fraction is taken over CLOUD_SCROLL_MS (6 s), but this state ends after
                    // CUTSCENE_STEP_MS (5 s). cloudY therefore only gets 5000/6000 of the way from 30
                    // towards -81.
                    cloudY = MathUtil.lerpInt(HEIGHT_A, -81,
                            (float) elapsed * 1.0F / (float) CLOUD_SCROLL_MS);
                }
                break;
            }
            default:
                break;
            }
            break;
        case SCREEN_ENDING:

            switch (skyState) {
            case SKY_FADE_IN:
            {
                long elapsed = currentTime - skyStart;

                if (elapsed > CUTSCENE_STEP_MS) {

                    skyStart = currentTime;
                    sunStart = currentTime;

                    sunIndex = SLOT_ZERO;
                    sunNext = SLOT_ONE;
                    sunY = 208;
                    sunFromY = 208;
                    sunTargetY = 131;
                    skyState = SKY_FLIGHT;
                } else {
                    createColorBlock(176, 148,
                            MathUtil.lerpInt(255, SLOT_ZERO, (float) elapsed * 1.0F / (float) CUTSCENE_STEP_MS));
                }
                break;
            }
            case SKY_FLIGHT:
            {
                // Legs are timed from sunStart. At 2500 ms into the first leg the fraction is 0.5,
                // partway from (-67, 51) toward (-9, 79). When a leg passes 1.0 and sunNext is
                // below 2, the next leg starts at fraction 0. Otherwise the cop-speaks state
                // begins on that same tick.
                float fraction = (float) (currentTime - sunStart) * 1.0F / (float) CUTSCENE_STEP_MS;

                if (fraction > 1.0F) {
                    if (sunNext < 2) {
                        sunTargetY = 131;
                        sunFromY = 131;

                        sunIndex = sunNext;

                        sunNext++;
                        sunStart = currentTime;
                        // Starting the new leg at 0 keeps positions from jumping past the new
                        // leg's start on this tick.
                        fraction = 0;
                    } else {
                        skyStart = currentTime;
                        skyState = SKY_COP_SPEAKS;
                    }
                }
                sunY = MathUtil.lerpInt(sunFromY, sunTargetY, fraction);
                heliX = MathUtil.lerpInt(SUN_KEYS[sunIndex][0], SUN_KEYS[sunNext][0], fraction);
                heliY = MathUtil.lerpInt(SUN_KEYS[sunIndex][1], SUN_KEYS[sunNext][1], fraction);
                break;
            }
            case SKY_COP_SPEAKS:
                if (currentTime - skyStart > CUTSCENE_STEP_MS) {

                    skyState = SKY_SNIPER_SPEAKS;

                    skyStart = currentTime;
                }
                break;
            case SKY_SNIPER_SPEAKS:
                if (currentTime - skyStart > CUTSCENE_STEP_MS) {

                    skyState = SKY_FADE_OUT;

                    skyStart = currentTime;
                    // Resets the overlay to transparent so the fade-out starts clear, rather than
                    // from the last near-transparent fade-in frame.
                    createColorBlock(176, 148, 0);
                }
                break;
            case SKY_FADE_OUT:
            {
                long elapsed = currentTime - skyStart;
                if (elapsed > CUTSCENE_STEP_MS) {

                    skyState = SKY_CHEAT_REVEAL;
                    skyStart = currentTime;
                    // cheatIndex indexes CHEAT_CODES when state 4 is drawn.
                    cheatIndex = MathUtil.randomInt(0, 2);
                } else {
                    createColorBlock(176, 148,
                            MathUtil.lerpInt(0, 255, (float) elapsed * 1.0F / (float) CUTSCENE_STEP_MS));
                }
                break;
            }
            case SKY_CHEAT_REVEAL:
            {
                long elapsed = currentTime - skyStart;
                if (elapsed > CUTSCENE_STEP_MS) {
                    goToScreen(SCREEN_CREDITS);
                } else {
                    MathUtil.lerpInt(0, 255, (float) elapsed * 1.0F / (float) CUTSCENE_STEP_MS);
                }
                break;
            }
            default:
                break;
            }

            break;
        default:
            break;
        }
    }

    public final void run()
    {
        // Each tick updates, repaints and waits for the paint through serviceRepaints, then sleeps
        // 30 ms, so a tick takes at least 30 ms. Slides and cutscenes follow the clock, but
        // blinking, striping, credits scrolling and cursor movement advance per tick. Interrupts
        // are ignored, and resources are released once running goes false.
        running = true;
        while (running) {
            updateScreen();
            repaint();
            serviceRepaints();
            try {
        		java.lang.Thread.sleep(30L);
        	} catch (InterruptedException e) {
        	}
        }
        releaseResources();
    }

}
