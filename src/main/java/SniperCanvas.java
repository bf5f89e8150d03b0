/*
 * Runs one game session on a full-screen MIDP canvas. The Runnable loop in run() steps a phase
 * value through timed fade and banner-slide transitions around play, calls the GameLevel's update
 * for the active phase, then repaints and sleeps 20 ms each frame. Each paint renders the M3G
 * world from the GameLevel into a 176x152 off-screen buffer, adds the level's own 2D drawing,
 * copies the buffer between a 28-pixel top banner and a 28-pixel footer, and then draws the HUD,
 * bullets, impact zones, messages, menu and tutorial blueprint on top. Key events reach the
 * GameLevel only while the loop is running and the phase is 0 or 3. Until the constructor has
 * loaded everything, and after the loop stops, paint shows only black; when the loop ends all
 * images and references are dropped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

/**
 * The state in these fields is shared by the run() loop and the MIDP callbacks paint, keyPressed
 * and keyReleased, which check running, ready, phase and paused before touching anything else.
 */
public class SniperCanvas extends GameCanvas implements Runnable {

    private static final int HUD_ROW_TOP = 14;

    private static final int ORIGIN_X = 0;
    public static final int ORIGIN_Y = 0;
    public static final int MAX_ITEM_STEP = 20;
    public static final int LAYER_COUNT = 3;
    /**
     * Sleep after each frame's repaint, so one loop pass takes at least 20 ms, which caps the loop
     * at 50 passes per second.
     */
    public static final long FRAME_MS_LONG = 20L;

    private Graphics backBufferGraphics;
    private Image backdropImage;
    private Image scopeImage;
    private Image bulletHoleImage;
    private Image bulletsImage;

    /**
     * Loop phase: 0 updates the level untimed and shows the menu, 1 fades in, 2 slides the banner
     * in, 3 is timed play, 4 slides the banner out and 5 fades out. run() advances it, setPhase
     * can override it, and paint and the key handlers read it.
     */
    private byte phase;

    /**
     * Vertical offset of the banner image and the HUD text and icons drawn in it: -28 puts the
     * banner fully above the screen and 0 shows it in place. Phases 2 and 4 interpolate between
     * these two values.
     */
    private int bannerOffsetY;

    private SniperMIDlet midlet;

    public static final int SCREEN_WIDTH = 176;

    /**
     * The screen is split vertically into a 28-pixel banner, a 152-pixel play panel and a 28-pixel
     * footer, and 28 + 152 + 28 = 208.
     */
    public static final int SCREEN_HEIGHT = 208;

    public static final int HUD_HEIGHT = 28;

    public static final int CENTER_X = SCREEN_WIDTH / 2;

    public static final int CENTER_Y = 76;

    /**
     * Argument fed to Math.sin for the alert shake. It grows by 15 on every painted frame while
     * the level is alerted and is never reset.
     */
    private int shakeTick;

    private SpriteAnimation bulletSprite;

    public static final int BANNER_WIDTH = 176;

    public static final int BANNER_HEIGHT = 28;

    public static final int PANEL_HEIGHT = 152;

    public static final int SCOPE_CENTER_X = 88;

    public static final int SCOPE_CENTER_Y = 76;

    public static final int FOOTER_Y = 162;

    private static final int MAGAZINE_X = 139;

    private static final int MAGAZINE_Y = 166;

    /**
     * Left edge of the bullet sprites. Their rows start at BULLET_SPRITE_Y and each further bullet
     * is drawn BULLET_ROW_SPACING (5) pixels lower.
     */
    private static final int BULLET_SPRITE_X = 141;

    private static final int BULLET_SPRITE_Y = 167;

    public static final int TOTAL_ROWS = 39;

    public static final short ORIGIN_ZERO = 0;

    public static final short SPRITE_STATE_NONE = 0;

    private static final int TARGET_MIN_X = 46;

    private static final int TARGET_MAX_X = 96;

    private static final byte LEVEL_THREE = 3;

    private static final byte MODE_THREE_ALT = 3;

    public static final byte MODE_IDLE = 0;

    public static final byte MODE_IDLE_ALT = 0;

    public static final byte MODE_ONE = 1;

    public static final byte MODE_TWO = 2;

    public static final byte MODE_THREE = 3;

    public static final byte PHASE_SLIDE_OUT = 4;

    public static final byte MODE_FIVE = 5;

    public static final byte MODE_FIVE_ALT = 5;

    private GameLevel gameState;

    /**
     * Length of phase 1 and of phase 5, in milliseconds of frameTime.
     */
    private static final int FADE_DURATION_MS = 500;

    public static final int SPEED_SCALE_A = 1000;

    public static final int SPEED_SCALE_B = 1000;

    public static final int SPEED_SCALE_C = 1000;

    public static final int HUD_TEXT_ORIGIN = 0;

    private static final int MENU_ROW_HEIGHT = 10;

    private LoadingCanvas controls;

    private Image upBannerImage;

    private Image cursorImage;

    public static final int ROW_COUNT = 7;

    public static final int CURSOR_OFFSET_X = 27;

    public static final int CURSOR_OFFSET_Y = 41;

    public static final int BULLET_ROW_SPACING = 5;

    public static final int ICON_SPACING = 108;

    /**
     * Length of the banner slide in phase 2 and phase 4, in milliseconds.
     */
    private static final int SLIDE_DURATION_MS = 2000;

    public static final int HUD_FONT_Y = 28;

    public static final int MENU_TOP = 34;

    public static final int MENU_FRAME_Y = 84;

    public static final int FOOTER_HEIGHT = 28;

    public static final int HALF_WIDTH = 176;

    /**
     * Top of the footer bar, equal to BANNER_HEIGHT + PANEL_HEIGHT (28 + 152).
     */
    public static final int FOOTER_BASE_Y = 180;

    public static final int HALF_HEIGHT = 88;

    public static final int BULLET_Y = 104;

    private static final int TARGET_MIN_Y = 96;

    private static final int TARGET_MAX_Y = 62;

    public static final int MESSAGE_Y = 144;

    public static final int MESSAGE_BOTTOM_Y = 138;

    public static final short STATE_ONE_ALT = 1;

    /**
     * Time stamp for the current loop pass: System.currentTimeMillis() minus
     * SniperMIDlet.getElapsed(). All phase timing and gameState.update(long) use it.
     */
    private long frameTime;

    private static final byte PHASE_FADE_OUT = 5;

    private Image impactZonesImage;

    private SpriteAnimation impactZoneSprite;

    public static final short AMMO_WIDTH = 22;

    public static final short PANEL_TOP = 68;

    public static final short STATE_ONE = 1;

    public static final int COLUMN_COUNT = 3;

    public static final short PANEL_BOTTOM = 146;

    public static final int MAX_RANGE = 52;

    private Image bulletsIconImage;

    public static final short ICON_SIZE_A = 16;

    private Image vestIconImage;

    public static final short ICON_SIZE_B = 16;

    public static final short ICON_SIZE_C = 16;

    public static final short AMMO_X = 14;

    public static final short NUM_WIDTH = 22;

    private Image magazineImage;

    private Image specialBulletHeadImage;

    private Image humanBodyImage;

    public static final int COLOR_BLACK = 0xFF000000;

    private Image blankImage;

    public static final int COLOR_WHITE = 0xFFFFFFFF;

    public static final int COLOR_RED = 0xFFFF0000;

    public static final byte MODE_FOUR_ALT = 4;

    private Image messageFrameImage;

    /**
     * Horizontal shift for the first bullet during the second half of drawFlashSequence; it counts
     * 0 to 3 and startFlash resets it.
     */
    private int flashIndex;

    private Image mark0Image;

    private Image mark1Image;

    private Image blueprintImage;

    /**
     * Placement and size of the blueprint panel, computed once in loadImages from the loaded
     * blueprint image so that the panel is centred in the play panel.
     */
    private int blueprintX;

    private int blueprintY;

    private int blueprintWidth;

    private int blueprintHeight;

    /**
     * Counts 0 to 3 in the first half of drawFlashSequence and is used as the upward offset of the
     * bullet rows; startFlash resets it.
     */
    private int flashStep;

    /**
     * frameTime at which the current timed phase began; phases 1, 2, 4 and 5 subtract it from
     * frameTime to get the elapsed time.
     */
    private long phaseStartTime;

    /**
     * Flips between 0 and 1 on each frame in tutorial steps 0, 3 and 4. paint shows the tutorial
     * message only on 0 frames, and step 3 draws the marks only on 0 frames, so both blink at half
     * the frame rate.
     */
    private int markerToggle = 0;

    private Image menuCursorImage;

    /**
     * Loop flag. run() sets it true, and finishPhase or setRunning(false) ends the loop after the
     * current pass. paint and the key handlers ignore everything while it is false.
     */
    private boolean running;

    public static final short OFFSET_ZERO = 0;

    /**
     * One table per blueprint image, indexed by SniperMIDlet.getOpsProgress(), so that index must
     * be 0 to 3. Each pair is the x,y of a mark0 marker relative to the blueprint's top-left
     * corner; the image is drawn 8 pixels left and 7 pixels up from that point.
     */
    private static final int[][][] MARK_POSITIONS_A = {
            // blueprint0
            {
                    {46, 44},
                    {110, 29},
                    {46, 78},
                    {110, 79}
            },
            // blueprint1
            {
                    {65, 38},
                    {44, 27},
                    {44, 50},
                    {121, 31},
                    {109, 27},
                    {133, 27},
                    {43, 79},
                    {65, 84},
                    {108, 79},
                    {132, 80}
            },
            // blueprint2
            {
                    {48, 35},
                    {48, 54},
                    {105, 89},
                    {123, 89}
            },
            // blueprint3
            {
                    {34, 21},
                    {33, 57},
                    {88, 30},
                    {122, 30},
                    {34, 82},
                    {88, 82},
                    {122, 82}
            }
    };

    /**
     * Same layout as MARK_POSITIONS_A, four tables indexed by getOpsProgress(), but for mark1
     * markers, which are drawn 4 pixels left and 4 pixels up from each point.
     */
    private static final int[][][] MARK_POSITIONS_B = {
            {
                    {64, 38},
                    {64, 51},
                    {103, 30},
                    {118, 30},
                    {64, 79},
                    {103, 79},
                    {118, 79}
            },
            {
                    {39, 39},
                    {120, 22},
                    {38, 75},
                    {119, 75}
            },
            {
                    {28, 29},
                    {28, 60},
                    {28, 83},
                    {100, 83},
                    {127, 83}
            },
            {
                    {37, 28},
                    {37, 49},
                    {96, 17},
                    {115, 17},
                    {37, 69},
                    {96, 68},
                    {116, 68}
            }
    };

    /**
     * Set by startFlash and cleared when drawFlashSequence completes. While it is set, paint
     * routes the footer through drawFlashIntro whenever the camera reports isMoving.
     */
    private boolean flashActive;

    /**
     * Becomes true once the timed bullet sprite animation has stopped. drawBullets then uses the
     * shifted layout that drawFlashSequence drives.
     */
    private boolean flashEnded;

    public static final int INDEX_ZERO = 0;

    public static final int ZERO_INT = 0;

    /**
     * Makes phase 1 take its start time from the first loop pass rather than from construction, so
     * loading time does not use up the fade.
     */
    private boolean firstFrame;

    /**
     * Off-screen buffer the size of the play panel (176x152). The 3D world and the level's 2D
     * overlay are drawn into it before it is copied to the screen at y = 28.
     */
    private Image backBuffer;

    public static final short TEXT_LENGTH_MAX = 36;

    public static final short FONT_SIZE = 33;

    public static final short SPRITE_ID_A = 4;

    public static final short SPRITE_ID_B = 169;

    public static final int SPRITE_Y = 142;

    private Graphics3D renderer3D;

    public static final int REFRESH_LEVEL = 2;

    public static final int RETRY_DELAY = 10;

    public static final int MAX_SHOTS = 10;

    /**
     * While true, the next paint blanks the whole screen and redraws every bar and HUD element
     * once, then clears the flag. Later frames repaint the bars only when the level asks for it.
     */
    private boolean paused;

    public static final int MAX_ENEMIES = 10;

    public static final int LIVES = 14;

    public static final int FIELD_ZERO = 0;

    public static final int HINT_ARROW_X = 168;

    public static final int CORNER_RADIUS = 3;

    /**
     * Loads everything before marking the canvas ready. The LoadingCanvas is advanced after the
     * backdrop and again after the images.
     */
    public SniperCanvas(SniperMIDlet midlet, GameLevel gameState, LoadingCanvas controls)
    {
        // false keeps ordinary key events enabled, so keyPressed and keyReleased receive
        // callbacks.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        this.controls = controls;
        this.gameState = gameState;
        // Starting paused forces the first real paint to draw all bars and the HUD in full.
        paused = true;
        createBackBuffer();
        renderer3D = Graphics3D.getInstance();
        loadBackdrop();
        this.controls.advance();
        loadImages();
        this.controls.advance();
        // paint draws only black until this point, so it cannot reach images that are still null.
        ready = true;
        // The banner starts hidden above the screen; phase 2 slides it down to 0.
        bannerOffsetY = -BANNER_HEIGHT;
        firstFrame = true;
    }

    /**
     * Drops every image, sprite and collaborator reference once the loop has ended. After this
     * only the running check at the top of paint and of the key handlers keeps the callbacks away
     * from the nulled fields.
     */
    private void releaseResources()
    {
        scopeImage = null;
        backBuffer = null;
        backdropImage = null;

        specialBulletHeadImage = null;
        upBannerImage = null;
        bulletsImage = null;
        cursorImage = null;

        impactZonesImage = null;
        bulletHoleImage = null;
        bulletsIconImage = null;
        vestIconImage = null;
        magazineImage = null;

        menuCursorImage = null;
        humanBodyImage = null;
        blankImage = null;
        messageFrameImage = null;
        mark0Image = null;

        mark1Image = null;
        blueprintImage = null;
        bulletSprite = null;
        impactZoneSprite = null;
        midlet = null;

        gameState = null;
        backBufferGraphics = null;
        controls = null;
        renderer3D = null;

        SniperMIDlet.pauseBriefly();
    }

    public static final int SCREEN_OFFSET_Y = 149;

    public static final int SCORE_START = 0;

    /**
     * Loads the HUD images and sprites and derives the blueprint placement and the crosshair
     * centre from the loaded image sizes.
     */
    private void loadImages()
    {
        scopeImage = Resources.createImage("/r/scope.png");

        bulletHoleImage = Resources.createImage("/r/bullethole.png");

        bulletsImage = Resources.createImage("/r/bullets.png");
        bulletSprite = new SpriteAnimation(bulletsImage);
        bulletSprite.loadIconLayout();


        magazineImage = Resources.createImage("/r/magazine.png");
        cursorImage = Resources.createImage("/r/cursor.png");

        impactZonesImage = Resources.createImage("/r/impactZones.png");


        upBannerImage = Resources.createImage("/r/upBanner.png");

        specialBulletHeadImage = Resources.createImage("/r/specialBulletHead.png");
        humanBodyImage = Resources.createImage("/r/humanBody.png");

        // The blueprint file is chosen by getOpsProgress(), the same index that drawBlueprint uses
        // to pick a marker table.
        blueprintImage = Resources.createImage("/r/blueprint" + SniperMIDlet.getOpsProgress() + ".png");
        blueprintWidth = blueprintImage.getWidth();
        blueprintHeight = blueprintImage.getHeight();
        // Centres the blueprint in the panel; for example a 150x100 image gives x = (176 - 150) /
        // 2 = 13 and y = (152 - 100) / 2 + 28 = 54.
        blueprintX = (SCREEN_WIDTH - blueprintWidth) / 2;
        blueprintY = (PANEL_HEIGHT - blueprintHeight) / 2 + BANNER_HEIGHT;
        mark0Image = Resources.createImage("/r/mark0.png");
        mark1Image = Resources.createImage("/r/mark1.png");
        vestIconImage = Resources.createImage("/r/iconBulletProofVest.png");

        bulletsIconImage = Resources.createImage("/r/iconBullets.png");
        menuCursorImage = Resources.createImage("/r/menuCursor.png");
        messageFrameImage = Resources.createImage("/r/messageFrame.png");


        impactZoneSprite = new SpriteAnimation(impactZonesImage);

        // Places the impact-zone frames at (5, 162), the same point where drawHumanBody draws the
        // body image, so each zone frame lies over the body.
        impactZoneSprite.loadLayoutWithOffset((short)5, (short)162);

        // Half the cursor size, subtracted in drawCrosshair so the cursor is centred on the camera
        // point; a 15x15 cursor gives 7.
        hudCenterX = cursorImage.getWidth() / 2;
        hudCenterY = cursorImage.getHeight() / 2;
        System.gc();
    }

    public final void hideNotify() { }

    private int hudCenterY;

    private int hudCenterX;

    public static final int BONUS_START = 0;

    private boolean ready = false;

    public final void setPhase(byte phase)
    {
        this.phase = phase;
    }

    public final byte getPhase()
    {
        return phase;
    }

    public final void showNotify() { }

    public final boolean isPaused()
    {
        return paused;
    }

    public final void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    /**
     * Tests a point in play-panel coordinates: x from 0 to 175 and y from 0 to 151 are inside.
     */
    public static final boolean isInBounds(int x, int y)
    {
        if ((x >= 0) && (x < SCREEN_WIDTH) && (y >= 0) && (y < PANEL_HEIGHT)) {
            return true;
        }
        return false;
    }

    /**
     * Restarts the bullet flash: both counters return to 0, and the bullet sprite's timed
     * animation is anchored at startTime, which drawFlashIntro later compares with
     * GameLevel.getTime().
     */
    public final void startFlash(long startTime)
    {
        flashActive = true;
        flashEnded = false;

        flashStep = 0;
        flashIndex = 0;

        bulletSprite.startTime = startTime;
    }

    /**
     * Builds the wall backdrop from sill.png and wall.png.
     */
    private void loadBackdrop()
    {
        Image sill = Resources.createImage("/r/sill.png");
        Image wall = Resources.createImage("/r/wall.png");

        int sillWidth = sill.getWidth();
        int sillHeight = sill.getHeight();
        int wallWidth = wall.getWidth();
        int wallHeight = wall.getHeight();
        int backdropWidth = SCREEN_WIDTH;
        // The backdrop is 102 pixels high: one row of sill tiles at the top, with wall tiles
        // filling the rest.
        int backdropHeight = 102;

        backdropImage = Image.createImage(backdropWidth, backdropHeight);

        // One extra tile covers any remainder; for example 40-pixel sills give 176 / 40 + 1 = 5
        // tiles (200 pixels), and the last one is clipped by the image edge.
        int sillCount = SCREEN_WIDTH / sillWidth + 1;
        for (int i = 0; i < sillCount; i++) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x,y give the tile's top-left corner;
            // the same anchor is used throughout this class.
            backdropImage.getGraphics().drawImage(sill, i * sillWidth, 0, 20);
        }

        int wallColumns = backdropWidth / wallWidth + 1;
        // Rows are counted below the sill; for example a 22-pixel sill and 16-pixel walls give
        // (102 - 22) / 16 + 1 = 6 rows.
        int wallRows = (backdropHeight - sillHeight) / wallHeight + 1;
        for (int row = 0; row < wallRows; row++) {
            for (int column = 0; column < wallColumns; column++) {
                backdropImage.getGraphics().drawImage(wall, column * wallWidth, sillHeight + row * wallHeight, 20);
            }
        }

        wall = null;
        sill = null;
        SniperMIDlet.pauseBriefly();
    }

    /**
     * Creates the panel-sized buffer and keeps its Graphics for every paint.
     */
    private final void createBackBuffer()
    {
        backBuffer = Image.createImage(SCREEN_WIDTH, PANEL_HEIGHT);
        backBufferGraphics = backBuffer.getGraphics();
    }

    protected void keyPressed(int keyCode)
    {
        // Presses are dropped outside the menu (0) and play (3) phases and while the tutorial
        // runs.
        if ((!running) || ((phase != 3) && (phase != 0)) || gameState.isTutorialActive()) {
            return;
        }

        int gameAction = getGameAction(keyCode);
        // Key codes 50, 52, 53, 54 and 56 are the MIDP KEY_NUM2, KEY_NUM4, KEY_NUM5, KEY_NUM6 and
        // KEY_NUM8 values, and game actions 1, 2, 5, 6 and 8 are UP, LEFT, RIGHT, DOWN and FIRE.
        // Each digit shares a slot with its direction: 5/FIRE gives 4, 2/UP gives 0, 8/DOWN gives
        // 1, 4/LEFT gives 2 and 6/RIGHT gives 3; 9, 7 and -7 give 5, 6 and 7.
        if ((keyCode == 53) || (gameAction == 8)) {
            gameState.pressKey(4);
        }
        else if ((keyCode == 50) || (gameAction == 1)) {
            gameState.pressKey(0);
        }
        else if ((keyCode == 56) || (gameAction == 6)) {
            gameState.pressKey(1);
        }
        else if ((keyCode == 52) || (gameAction == 2)) {
            gameState.pressKey(2);
        }
        else if ((keyCode == 54) || (gameAction == 5)) {
            gameState.pressKey(3);
        }
        else if (keyCode == 57) {
            gameState.pressKey(5);
        }
        else if (keyCode == 55) {
            gameState.pressKey(6);
        }
        else if (keyCode == -7) {
            gameState.pressKey(7);
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Unlike keyPressed, there is no tutorial check here, so a key released during the
        // tutorial still reaches the camera and the level.
        if ((!running) || ((phase != 3) && (phase != 0))) {
            return;
        }

        int gameAction = getGameAction(keyCode);

        // The camera receives every release as a game action before the slot-specific releaseKey
        // call below.
        gameState.getCamera().onKeyUp(gameAction);
        if ((keyCode == 53) || (gameAction == 8)) {
            gameState.releaseKey(4);
        }
        else if ((keyCode == 50) || (gameAction == 1)) {
            gameState.releaseKey(0);
        }
        else if ((keyCode == 56) || (gameAction == 6)) {
            gameState.releaseKey(1);
        }
        else if ((keyCode == 52) || (gameAction == 2)) {
            gameState.releaseKey(2);
        }
        else if ((keyCode == 54) || (gameAction == 5)) {
            gameState.releaseKey(3);
        }
        else if (keyCode == 57) {
            gameState.releaseKey(5);
        }
        else if (keyCode == 55) {
            gameState.releaseKey(6);
        }
        else if (keyCode == -7) {
            gameState.releaseKey(7);
        }
    }

    /**
     * Paint order matters: the 3D world goes into the buffer first, then the level's 2D overlay,
     * then the buffer is copied to the screen, and the HUD layers are drawn over that copy.
     */
    public final void paint(Graphics graphics)
    {
        if ((!running) || (!ready)) {
            // Full-screen black cover
            drawOverlay(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, null);
            return;
        }

        int shakeOffset = 0;

        // The finally block always releases the Graphics3D target, even when rendering throws, so
        // the next frame can bind again.
        try {
            renderer3D.bindTarget(backBufferGraphics, true, 0);
            renderer3D.render(gameState.getWorld());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            renderer3D.releaseTarget();
        }

        // In demo mode the level's 2D overlay and the shake are skipped and only the 3D view is
        // shown.
        if (!gameState.isDemo()) {
            gameState.render(backBufferGraphics);

            // Shake the view when alerted (skipped during tutorial)
            if (gameState.isAlerted() && !gameState.isTutorialActive()) {
                drawBulletHole(backBufferGraphics);
                shakeTick += 15;
                // sin gives -1 to 1, so the offset is -2.0 to 2.0 before truncation toward zero;
                // only an exact plus or minus 1 gives 2, so the panel moves by -1, 0 or 1 pixel.
                shakeOffset = (int)(Math.sin(shakeTick) * 2.0);
            } else {
                shakeOffset = 0;
            }
        }

        // The buffer is copied below the banner, shifted sideways by the shake offset.
        graphics.drawImage(backBuffer, shakeOffset, BANNER_HEIGHT, 20);

        // The full-screen black overlay is drawn over the copy just made, so a frame taken through
        // this branch shows no 3D view, only the freshly drawn bars and HUD.
        if (paused) {
            drawOverlay(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, null);
            if (!gameState.isDemo()) {
                drawUpBanner(graphics);
                drawFooterBar(graphics);
                drawHud(graphics);
                drawHudIcons(graphics);
                drawCrosshair(graphics);
            } else {
                // Demo mode shows text in the top and bottom bars instead of the HUD.
                SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(33), 0, 0, SCREEN_WIDTH, BANNER_HEIGHT, 3);
                SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(34), 0, FOOTER_BASE_Y, SCREEN_WIDTH, FOOTER_HEIGHT, 3);
            }
            paused = false;
        } else {
            // In-game HUD pass
            if (!gameState.isDemo()) {
                // Set by the banner-slide phases on every frame, so during a slide the banner
                // strip is blanked and redrawn at the new offset each frame.
                if (gameState.isMessagePending()) {
                    drawOverlay(graphics, 0, 0, SCREEN_WIDTH, BANNER_HEIGHT, null);
                    drawUpBanner(graphics);
                    drawHud(graphics);
                    drawHudIcons(graphics);
                    gameState.setMessagePending(false);
                }

                drawScopeView(graphics);
                if (gameState.isFinished()) {
                    drawFooterBar(graphics);
                    gameState.setFinished(false);
                }

                // While the flash is active and the camera reports isMoving, drawFlashIntro draws
                // the footer; otherwise the footer, body and bullets are drawn directly.
                if (flashActive && gameState.getCamera().isMoving()) {
                    drawFlashIntro(graphics);
                } else {
                    drawFooterBar(graphics);
                    drawHumanBody(graphics);
                    drawBullets(graphics, 0, 0);
                }

                if (gameState.isBusy()) {
                    drawBackdropOverlay(graphics);
                }

                drawImpactZones(graphics);

                // During the tutorial the message blinks with markerToggle; otherwise it is drawn
                // on every frame.
                if (gameState.isTutorialActive()) {
                    if (markerToggle == 0) {
                        drawMessage(graphics);
                    }
                }
                else {
                    drawMessage(graphics);
                }

                if (phase == 0) {
                    // The two-row menu is only drawn in phase 0.
                    drawMenu(graphics);
                }
                if (gameState.isTutorialActive()) {
                    drawBlueprint(graphics);
                }
            }
            switch(phase) {
                case 0:
                    break;
            }
        }
    }

    /**
     * Draws the bullet-hole image with its top-left corner at the level's crosshair point inside
     * the back buffer.
     */
    private final void drawBulletHole(Graphics graphics)
    {
        graphics.drawImage(bulletHoleImage, gameState.getCrosshairX(), gameState.getCrosshairY(), 20);
    }

    private final void drawUpBanner(Graphics graphics)
    {
        graphics.drawImage(upBannerImage, 0, bannerOffsetY, 20);
    }

    /**
     * Resets the clip to the whole screen first, because earlier steps may have narrowed it, then
     * fills the footer black and draws a small downward-pointing triangle in the bottom-right
     * corner (x 169 to 175, y 201 to 207).
     */
    private final void drawFooterBar(Graphics graphics)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(COLOR_BLACK);
        graphics.fillRect(0, FOOTER_BASE_Y, SCREEN_WIDTH, FOOTER_HEIGHT);

        graphics.setColor(0xFFF1EED0);
        graphics.fillTriangle(169, 201, 175, 201, 172, 207);
    }

    /**
     * The rounded camera yaw and pitch are used directly as screen x and y, and the cursor is
     * clipped to the play panel.
     */
    private final void drawCrosshair(Graphics graphics)
    {
        int targetX = gameState.getCamera().getYawRounded();
        int targetY = gameState.getCamera().getPitchRounded();
        graphics.setClip(0, BANNER_HEIGHT, SCREEN_WIDTH, PANEL_HEIGHT);
        graphics.drawImage(cursorImage, targetX - hudCenterX, targetY - hudCenterY, 20);
    }

    /**
     * When the camera reports isMoving the full scope image covers the panel; otherwise only the
     * crosshair cursor is drawn.
     */
    private final void drawScopeView(Graphics graphics)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (gameState.getCamera().isMoving()) {
            graphics.drawImage(scopeImage, 0, BANNER_HEIGHT, 20);
        } else {
            drawCrosshair(graphics);
        }
    }

    /**
     * The body image is shown only before the level has started and while the camera reports
     * isMoving.
     */
    private final void drawHumanBody(Graphics graphics)
    {
        if ((!gameState.hasStarted()) && (gameState.getCamera().isMoving())) {
            graphics.drawImage(humanBodyImage, 5, 162, 20);
        }
    }

    private final void drawImpactZones(Graphics graphics)
    {
        if (gameState.getCamera().isMoving() && !gameState.hasStarted()) {
            drawHumanBody(graphics);

            if (gameState.hasTimeRemaining()) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                // The last hit value selects the sprite frame with each pair swapped: 0 gives 1, 1
                // gives 0, 2 gives 3, 3 gives 2, 4 gives 5 and 5 gives 4. Any other value draws
                // the plain body again.
                switch(gameState.getLastHit()) {
                    case 0:
                        impactZoneSprite.drawFrame(graphics, 1);

                        break;
                    case 1:
                        impactZoneSprite.drawFrame(graphics, 0);
                        break;
                    case 2:
                        impactZoneSprite.drawFrame(graphics, 3);
                        break;
                    case 3:
                        impactZoneSprite.drawFrame(graphics, 2);
                        break;
                    case 4:
                        impactZoneSprite.drawFrame(graphics, 5);
                        break;
                    case 5:
                        impactZoneSprite.drawFrame(graphics, 4);
                        break;
                    default:
                        drawHumanBody(graphics);
                        break;
                }
            }
        }
    }

    /**
     * Draws the tiled wall backdrop into the panel at a position taken from the level (getBaseRank
     * for x, computeZoom for y), clipped to the panel.
     */
    private final void drawBackdropOverlay(Graphics graphics)
    {
        graphics.setClip(0, BANNER_HEIGHT, SCREEN_WIDTH, PANEL_HEIGHT);
        graphics.drawImage(backdropImage, gameState.getBaseRank() , gameState.computeZoom(), 20);
    }

    /**
     * A null case message draws nothing. Otherwise the text is wrapped into the 176x152 play
     * panel.
     */
    private final void drawMessage(Graphics graphics)
    {
        String message = gameState.getCaseMessage();
        if (message != null) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            SniperMIDlet.largeFont.drawWrapped(graphics, message, 0, BANNER_HEIGHT, SCREEN_WIDTH, PANEL_HEIGHT, 3);
        }
    }

    /**
     * Icons are packed from x = 142 to the right, 16 pixels apart: with both present the
     * special-bullet icon sits at 142 and the vest at 158; with only the vest, the vest takes 142.
     * Their y follows bannerOffsetY so they slide with the banner.
     */
    private final void drawHudIcons(Graphics graphics)
    {
        int iconIndex = 0;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        if ((gameState.hasSpecialBullets()) || (SniperMIDlet.cheatSpecialBullets)) {
            graphics.drawImage(bulletsIconImage, 142, 2 + bannerOffsetY, 20);
            iconIndex++;
        }
        if (gameState.isShowingHit()) {
            graphics.drawImage(vestIconImage, 142 + iconIndex * 16, 2 + bannerOffsetY, 20);
        }
    }

    private final void drawHud(Graphics graphics)
    {
        drawScore(graphics);
        drawAmmo(graphics);
    }

    /**
     * Draws the message frame and two text rows 10 pixels apart from y = 96. The cursor goes 2
     * pixels above the selected row, so selection 1 puts it at 96 + 10 - 2 = 104. A selection
     * outside 0 and 1 shows no cursor.
     */
    private final void drawMenu(Graphics graphics)
    {
        graphics.drawImage(messageFrameImage, 34, MENU_FRAME_Y, 20);
        for (int row = 0; row < 2; row++) {
            if (row == gameState.getSelection()) {
                graphics.drawImage(menuCursorImage, 46, 96 + row * MENU_ROW_HEIGHT - 2, 20);
            }
            switch(row) {
                case 0:
                    SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(12), 34, 96, 108, MENU_ROW_HEIGHT, 1);
                    break;
                case 1:
                    SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(13), 34, 96 + MENU_ROW_HEIGHT, 108, MENU_ROW_HEIGHT, 1);
                    break;
            }
        }
    }

    /**
     * Each tutorial step draws a different panel. Steps 0 and 4 only advance the blink toggle, and
     * steps 1 and 2 leave it unchanged. The panel fields come from loadImages.
     */
    private final void drawBlueprint(Graphics graphics)
    {
        switch (gameState.getTutorialStep()) {
            case 0:
            {
                markerToggle = (markerToggle + 1) % 2;
                break;
            }
            case 1:
            {
                graphics.setColor(0xff7f7f7f);
                // A grey rounded rectangle with a black one inset by 3 pixels gives a 3-pixel
                // frame around the text area.
                graphics.fillRoundRect(blueprintX, blueprintY, blueprintWidth, blueprintHeight, CORNER_RADIUS, CORNER_RADIUS);

                graphics.setColor(COLOR_BLACK);
                graphics.fillRoundRect(blueprintX + 3, blueprintY + 3, blueprintWidth - 6, blueprintHeight - 6, CORNER_RADIUS, CORNER_RADIUS);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                SniperMIDlet.smallFont.drawWrapped(graphics, gameState.getMessage(),
                        blueprintX + 3, blueprintY + 3,
                        blueprintWidth - 6, blueprintHeight - 6, 3);

                break;
            }
            case 2:
            {
                graphics.setColor(0xff7f7f7f);
                graphics.fillRoundRect(blueprintX, blueprintY, blueprintWidth, blueprintHeight, CORNER_RADIUS, CORNER_RADIUS);

                graphics.setColor(COLOR_BLACK);
                graphics.fillRoundRect(blueprintX + 3, blueprintY + 3, blueprintWidth - 6, blueprintHeight - 6, CORNER_RADIUS, CORNER_RADIUS);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Two columns: the fixed text on the left and the level message on the right. With
                // a 150-pixel-wide blueprint the left column starts at x + 8 and is 59 wide, and
                // the right column starts at x + 73 and is 69 wide.
                SniperMIDlet.smallFont.drawWrapped(graphics, Resources.getLine(73),
                        blueprintX + 8, blueprintY + 16,
                        blueprintWidth / 2 - 16, blueprintHeight - 32, 20);

                SniperMIDlet.smallFont.drawWrapped(graphics, gameState.getMessage(),
                        blueprintX + 8 + blueprintWidth / 2 - 10, blueprintY + 16,
                        blueprintWidth / 2 - 16 + 10, blueprintHeight - 32, 20);
                break;
            }
            case 3:
            {
                graphics.setColor(COLOR_BLACK);
                graphics.fillRect(blueprintX, blueprintY, blueprintWidth, blueprintHeight);
                graphics.drawImage(blueprintImage, blueprintX, blueprintY, 20);
                if (markerToggle == 0) {
                    // Marks are drawn only on 0 frames of markerToggle, so they blink. With
                    // blueprintX = 13, the first mark0 of table 0 at (46, 44) is drawn at x = 13 +
                    // 46 - 8 = 51.
                    for (int i = 0; i < MARK_POSITIONS_A[SniperMIDlet.getOpsProgress()].length; i++) {
                        graphics.drawImage(mark0Image,
                                blueprintX + MARK_POSITIONS_A[SniperMIDlet.getOpsProgress()][i][0] - 8,
                                blueprintY + MARK_POSITIONS_A[SniperMIDlet.getOpsProgress()][i][1] - 7,
                                20);
                    }

                    for (int i = 0; i < MARK_POSITIONS_B[SniperMIDlet.getOpsProgress()].length; i++) {
                        graphics.drawImage(mark1Image,
                                blueprintX + MARK_POSITIONS_B[SniperMIDlet.getOpsProgress()][i][0] - 4,
                                blueprintY + MARK_POSITIONS_B[SniperMIDlet.getOpsProgress()][i][1] - 4,
                                20);
                    }
                }
                markerToggle = (markerToggle + 1) % 2;
                break;
            }
            case 4:
            {
                markerToggle = (markerToggle + 1) % 2;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes the score across the full banner width; y follows bannerOffsetY so the text slides
     * with the banner.
     */
    private final void drawScore(Graphics graphics)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        SniperMIDlet.smallFont.drawWrapped(graphics, Integer.toString(gameState.getScore()),
                HUD_TEXT_ORIGIN, HUD_TEXT_ORIGIN + bannerOffsetY, SCREEN_WIDTH, BANNER_HEIGHT, 3);
    }

    /**
     * Writes the ammo count in a 22-pixel box starting at x = 14 in the banner, sliding with it
     * like the score.
     */
    private final void drawAmmo(Graphics graphics)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        SniperMIDlet.smallFont.drawWrapped(graphics, Integer.toString(gameState.getAmmo()),
                AMMO_X, HUD_TEXT_ORIGIN + bannerOffsetY, AMMO_WIDTH, BANNER_HEIGHT, 3);
    }

    /**
     * shift moves the first bullet right and offset lifts every row up; both are 0 outside the
     * flash sequence. Nothing is drawn, not even the magazine, while the camera does not report
     * isMoving.
     */
    private final void drawBullets(Graphics graphics, int shift, int offset)
    {
        if (!gameState.getCamera().isMoving()) {
            return;
        }

        // One sprite is drawn per bullet left. No bullets draws only the magazine.
        for (int bulletIndex = 0; bulletIndex < gameState.getBullets(); bulletIndex++) {
            // With no flash running, flashEnded is false, so the first bullet sits at x = 144 and
            // the rest at 141; after the flash ends the first bullet moves to 141 + shift.
            switch(bulletIndex) {
                case 0:
                    if (flashEnded) {
                        bulletSprite.offsetX = (short)(BULLET_SPRITE_X + shift);
                    } else {
                        bulletSprite.offsetX = 144;
                    }
                    break;
                default:
                    bulletSprite.offsetX = BULLET_SPRITE_X;
                    break;
            }

            if (flashActive) {
                if (flashEnded) {
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    // During the flash every row is moved down one spacing. For example bullet 0
                    // with offset 1 lands at 167 + 0 - 1 + 5 = 171.
                    bulletSprite.offsetY = (short)(BULLET_SPRITE_Y + bulletIndex * BULLET_ROW_SPACING - offset + BULLET_ROW_SPACING);
                    bulletSprite.drawSprite(graphics, 0);
                } else {
                    if (bulletIndex == 0) {
                        // Before the animation ends the first bullet is lined up with the others
                        // at x = 141.
                        bulletSprite.offsetX = BULLET_SPRITE_X;
                    }
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    bulletSprite.offsetY = (short)(BULLET_SPRITE_Y + bulletIndex * BULLET_ROW_SPACING - offset + BULLET_ROW_SPACING);
                    bulletSprite.drawSprite(graphics, 0);
                }

                // The special head image is placed 19 pixels right of and 1 pixel below the
                // bullet's current offset.
                if (gameState.hasSpecialBullets()) {
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.drawImage(specialBulletHeadImage, bulletSprite.offsetX + 19, bulletSprite.offsetY + 1, 20);
                }
            } else {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Normal layout: three bullets sit at y = 167, 172 and 177.
                bulletSprite.offsetY = (short)(BULLET_SPRITE_Y + bulletIndex * BULLET_ROW_SPACING - offset);
                bulletSprite.drawSprite(graphics, 0);
                if (gameState.hasSpecialBullets()) {
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.drawImage(specialBulletHeadImage, bulletSprite.offsetX + 19, bulletSprite.offsetY + 1, 20);
                }
            }
        }

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The magazine is drawn after the bullets, at (139, 166), so it overlaps them.
        graphics.drawImage(magazineImage, MAGAZINE_X, MAGAZINE_Y, 20);
    }

    /**
     * Clears the sprite offsets so the timed animation draws at its own origin, then plays it
     * against GameLevel.getTime() from the start time set by startFlash. While it returns true the
     * bullets are drawn normally; when it returns false the code moves on to drawFlashSequence.
     */
    private final void drawFlashIntro(Graphics graphics)
    {
        bulletSprite.offsetX = OFFSET_ZERO;
        bulletSprite.offsetY = OFFSET_ZERO;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawFooterBar(graphics);
        graphics.drawImage(magazineImage, MAGAZINE_X, MAGAZINE_Y, 20);

        if (bulletSprite.drawAtTime(graphics, GameLevel.getTime())) {
            drawBullets(graphics, 0, 0);
        } else {
            if (!flashEnded) {
                flashEnded = true;
            }
            if (!gameState.hasStarted()) {
                drawHumanBody(graphics);
            }

            if (flashEnded) {
                drawFlashSequence(graphics);
            }
        }
    }

    /**
     * Advances one step on each call: three frames raise the rows by 1, 2 and 3 pixels with no
     * shift, then three frames shift the first bullet 1, 2 and 3 pixels with the rows raised by 3.
     * The seventh call clears both flash flags and draws the normal layout.
     */
    private final void drawFlashSequence(Graphics graphics)
    {
        if (flashStep < 3) {
            flashStep++;
            drawBullets(graphics, flashIndex, flashStep);
        } else if (flashIndex < 3) {
            flashIndex++;
            drawBullets(graphics, flashIndex, flashStep);
        } else {
            flashActive = false;
            flashEnded = false;
            drawBullets(graphics, 0, 0);
        }
    }

    public final void setRunning(boolean running)
    {
        this.running = running;
    }

    /**
     * Stops the loop after the current pass and hands the next state to the MIDlet: 21 for a demo,
     * 17 when won, 7 on game over. If none of these holds, only setState(0) is issued.
     */
    public final void finishPhase()
    {
        running = false;
        midlet.setState((short)0);
        if (gameState.isDemo()) {
            midlet.setNextState((short)21);
        } else if (gameState.isWon()) {
            midlet.setNextState((short)17);
        } else if (gameState.isGameOver()) {
            midlet.setNextState((short)7);
        }
    }

    /**
     * Fills a width by height ARGB buffer with black at the given alpha in the top byte (alpha 128
     * gives 0x80000000) and stores it as a translucent image in blankImage.
     */
    private final void createBlankImage(int width, int height, int alpha)
    {
        int[] pixels = new int[width * height];
        int argb = (alpha << 24) | 0;
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                pixels[row * width + column] = argb;
            }
        }
        blankImage = Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Each pass takes one time stamp, applies the current phase, repaints, waits for the paint to
     * finish through serviceRepaints, and then sleeps. Any exception ends the loop, and resources
     * are released in every case.
     */
    public void run()
    {
        running = true;
        phase = 1;
        try {
            while (running) {
                frameTime = System.currentTimeMillis() - SniperMIDlet.getElapsed();

                switch (phase) {
                    // Phase 0 calls the untimed update and has no exit of its own; something
                    // outside this method has to change phase.
                    case 0:
                        gameState.update();
                        break;
                    case 1: // intro fade-in
                    {
                        long now = frameTime;
                        if (firstFrame) {
                            phaseStartTime = frameTime;
                            firstFrame = false;
                        }
                        long elapsed = now - phaseStartTime;
                        // Phase 1 ends once more than 500 ms have passed, and phase 2 starts
                        // timing from that same time stamp.
                        if (elapsed > FADE_DURATION_MS) {
                            phase = 2;
                            phaseStartTime = now;
                        } else {
                            float value = elapsed * 1.0f / FADE_DURATION_MS;
                            MathUtil.lerpInt(255, 0, value);
                        }
                        break;
                    }
                    case 2: // slide-in banner
                    {
                        long now = frameTime;
                        long elapsed = now - phaseStartTime;
                        // The banner slides down from -28 to 0 over 2000 ms; at 1000 ms the
                        // fraction is 1000 / 2000 = 0.5. messagePending is set on each frame so
                        // paint redraws the banner strip.
                        if (elapsed > SLIDE_DURATION_MS) {
                            phase = 3;
                            phaseStartTime = now;
                        } else {
                            float value = elapsed * 1.0f / SLIDE_DURATION_MS;
                            bannerOffsetY = MathUtil.lerpInt(-BANNER_HEIGHT, 0, value);
                            gameState.setMessagePending(true);
                        }
                        break;
                    }
                    case 3: // gameplay
                        // Leaving play is checked before the update, so the update is not called
                        // again on the pass that detects the end.
                        if (gameState.isGameOver() || gameState.isWon()) {
                            phase = PHASE_SLIDE_OUT;
                            phaseStartTime = frameTime;
                        } else {
                            gameState.update(frameTime);
                        }
                        break;
                    case PHASE_SLIDE_OUT: // slide-out banner, then finishPhase()
                    {
                        // The slide-out mirrors phase 2, moving the banner from 0 back to -28, and
                        // calls finishPhase once 2000 ms have passed.
                        long elapsed = frameTime - phaseStartTime;
                        if (elapsed > SLIDE_DURATION_MS) {
                            finishPhase();
                        } else {
                            float value = elapsed * 1.0f / SLIDE_DURATION_MS;
                            bannerOffsetY = MathUtil.lerpInt(0, -BANNER_HEIGHT, value);
                            gameState.setMessagePending(true);
                        }
                        break;
                    }
                    case PHASE_FADE_OUT: // fade-out, then finishPhase()
                    {
                        long elapsed = frameTime - phaseStartTime;
                        // Phase 5 times 500 ms from phaseStartTime and then calls finishPhase.
                        if (elapsed > FADE_DURATION_MS) {
                            finishPhase();
                        } else {
                            float value = elapsed * 1.0f / FADE_DURATION_MS;
                            MathUtil.lerpInt(0, 255, value);
                        }
                        break;
                    }
                }

                repaint();
                // serviceRepaints blocks until paint has run, so each frame's drawing is done
                // before the sleep.
                serviceRepaints();

                try {
                    Thread.sleep(FRAME_MS_LONG);
                } catch (InterruptedException ex) {
                    // nothing to do
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached both after a normal stop and after an exception, so the canvas drops its
        // resources either way.
        releaseResources();
    }

    /**
     * When image is null the rectangle is filled black; otherwise the image is drawn at the screen
     * origin, limited to the rectangle by the clip. Afterwards the clip becomes a rectangle from
     * the origin with the given width and height.
     */
    public static final void drawOverlay(Graphics graphics, int x, int y, int width, int height, Image image)
    {
        graphics.setClip(x, y, width, height);
        if (image != null) {
            graphics.drawImage(image, 0, 0, 20);
        } else {
            graphics.setColor(COLOR_BLACK);
            graphics.fillRect(x, y, width, height);
        }
        graphics.setClip(0, 0, width, height);
    }

    public static final void drawTitleScreen(Graphics graphics, Image titleImage)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (titleImage == null) {
            graphics.setColor(COLOR_BLACK);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } else {
            graphics.drawImage(titleImage, 0, 0, 20);
        }
        int textWidth = SniperMIDlet.smallFont.measureString(Resources.getLine(31).toCharArray());
        SniperMIDlet.smallFont.drawString(graphics, Resources.getLine(31), (SCREEN_WIDTH - textWidth) / 2, 104, 20);
    }

}
