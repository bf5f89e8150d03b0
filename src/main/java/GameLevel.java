import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

/**
 * Per-level state lives in instance fields, while gameTime, the statistics counters, textures and
 * meshes are static and outlive any one instance until overwritten or cleared by dispose.
 */
public class GameLevel
{

   /**
    * Display time in ms for most showMessage calls, including score popups, pickup texts and the
    * empty-magazine line.
    */
   public static final int     MESSAGE_MS    = 1500;
   /**
    * Tutorial step 2 waits this long (6000 ms) before clearing the level-specific text and moving
    * on to step 3.
    */
   private static final int    DEMO_TIMEOUT_MS = 6000;
   /**
    * updateGame divides this by 4, so clearing lasts 500 ms before stageCleared is set and the
    * phase can advance.
    */
   private static final int    FLASH_MS = 2000;
   /**
    * hasTimeRemaining returns false, and sets finished, once this many ms have passed since the
    * last resetTimer call, which every scoring hit makes.
    */
   private static final int    HIT_WINDOW_MS     = 1500;
   private static final int    HIT_FLASH_MS      = 2000;
   private static final int    LONG_DELAY_MS = 4000;
   private static final byte   KIND_TWO      = 2;
   /**
    * Outer length of the static textures array; loadTextures fills kinds 0 to 12, one texture set
    * per case.
    */
   public static final byte   KIND_MAX     = 13;

   public static final byte STEP_0     = 0;

   public static final byte STEP_1     = 1;

   public static final byte STEP_2     = 2;

   public static final byte STEP_3     = 3;

   public static final byte STEP_4     = 4;

   public static final byte STEP_5     = 5;

   public static final byte STEP_6     = 6;

   public static final byte STEP_7     = 7;

   public static final byte STEP_8     = 8;

   public static final byte STEP_9     = 9;

   public static final byte STEP_10     = 10;

   public static final byte STEP_11     = 11;

   public static final byte STEP_12     = 12;

   /**
    * Used throughout as the plain value 0: lower bound for key codes, menu index, tutorial step
    * and bullet count.
    */
   public static final int ZERO_INDEX     = 0;
   /**
    * Upper bound of the random angle in degrees that randomizeCrosshair feeds to Math.toRadians.
    */
   public static final int MAX_ANGLE   = 359;
   public static final int SLOT_COUNT      = 4;
   public static final int GROUP_COUNT      = 4;
   private static final float ZERO_FLOAT    = 0f;
   /**
    * Indexed by level; the entry is passed with Actor.PATH_TABLES[level] to Enemy.setPath when the
    * single path-following enemy is spawned after started becomes true.
    */
   private static final int[] ROUTE_COUNTS      =
   {
      KIND_TWO, 1, 1, 2
   };    /* four levels */
   /**
    * Indexed as [level][path][key]. createBuses makes one Actor per path, so the row count per
    * level fixes the actor count, and the first key of each path also gives that actor's starting
    * position. updateMenu reapplies these same paths whenever needsRebuild is set in the demo.
    */
   private Keyframe[][][]    keyframes      =
   {
      // LEVEL 1
      {
         { new Keyframe(2.81f, 0.f, -2.34f, 90.f, 0.f, 0),
            new Keyframe(-2.89f, 0.f, -2.34f, 90.f, 0.f, 3000)},
         { new Keyframe(.72f, 0.f, -2.75f, 0.f, 0.f, 0),
            new Keyframe(.82f, 0.f, 3.5f, 0.f, 0.f, 6000)}        },
      // LEVEL 2
      { new Keyframe[]
         {
            new Keyframe(1.55f, 0.f, 1.82f, -180.f, 0.f, 0),
            new Keyframe(1.55f, 0.f, .35f, -180.f, 0.f, 3000),
            new Keyframe(1.72f, 0.f, -.05f, -225.f, 0.f, 3000),
            new Keyframe(2.16f, 0.f, -.09f, -270.f, 0.f, 3000),
            new Keyframe(4.56f, 0.f, -.09f, -270.f, 0.f, 3000)
         }, new Keyframe[]
         {
            new Keyframe(-.40f, 0.f, -1.21f, 90.f, 0.f, 0),
            new Keyframe(.68f, 0.f, -1.21f, 90.f, 0.f, 3000),
            new Keyframe(1.04f, 0.f, -1.06f, 45.f, 0.f, 3000),
            new Keyframe(1.04f, 0.f, -.92f, 0.f, 0.f, 3000),
            new Keyframe(1.04f, 0.f, 1.14f, 0.f, 0.f, 3000)
         }        },
      // LEVEL 3
      { {
         new Keyframe(-1.71f, 0.f, -2.55f, 270.f, 0.f, 0),
         new Keyframe(2.45f, 0.f, -2.55f, 270.f, 0.f, 3000)},
      {  new Keyframe(2.53f, 0.f, -2.91f, 90.0f, 0.f, 0),
         new Keyframe(-1.86f, 0.f, -2.91f, 90.f, 0.f, 6000)}    },
      // LEVEL 4
      {
         new Keyframe[]
         {
            new Keyframe(-.97f, 0.f, .63f, 0.f, 0.f, 0),
            new Keyframe(-.86f, 0.f, -3.87f, 0.f, 0.f, 4000)
         },
         new Keyframe[]
      {
         new Keyframe(-1.12f, 0.f, -3.91f, 270.f, 0.f, 0),
         new Keyframe(-1.12f, 0.f, -3.91f, 270.f, 0.f, 0)
      }                                      }    };
   /**
    * Indexed as [level][phase][slot]: three phase rows of five spawn points per level. It is read
    * only while started is false, and advanceStage sets started as phase reaches 3, so phase is 0,
    * 1 or 2 here. The five entries match the five flags in slotUsed, and tier-2 targets are raised
    * by 0.05 on Y.
    */
   private static final Vector3[][][] TARGET_SLOTS       =
   {
      { new Vector3[]
      { new Vector3(2.09f, 1.04f, -1.03f), new Vector3(1.47f, 0.f, -0.9f), new Vector3(1.33f, 0.f, -0.88f), new Vector3(-0.44f, 0.8f, -1.78f), new Vector3(-0.12f, 0.f, 0.43f) }, new Vector3[]
      { new Vector3(0.4f, 0.f, -0.9f), new Vector3(-0.12f, 0.8f, -1.01f), new Vector3(0.38f, 0.f, -0.8f), new Vector3(1.19f, 0.f, -1.8f), new Vector3(-0.12f, 0.f, 0.43f) }, new Vector3[]
      { new Vector3(2.09f, 1.04f, -1.03f), new Vector3(1.33f, 0.f, -0.88f), new Vector3(-1.36f, 0.f, 0.85f), new Vector3(1.78f, 0.f, 0.26f), new Vector3(-0.44f, 0.8f, -1.78f) }                                   }, { new Vector3[]
      {// Level 2
         new Vector3(0.50f, 0.79f, -0.21f),
         new Vector3(0.70f, 1.50f, -2.55f),
         new Vector3(0.75f, 0.f, -0.78f),
         new Vector3(2.38f, 0.f, -1.10f),
         new Vector3(3.38f, 0.f, -1.39f)
      }, new Vector3[]
      {
         new Vector3(2.45f, 1.04f, -2.28f),
         new Vector3(0.50f, 0.8f, -0.31f),
         new Vector3(1.52f, 1.49f,  -2.42f),
         new Vector3(4.70f,  1.50f, -1.19f),
         new Vector3(0.82f,  0.0f, -2.11f)
      }, new Vector3[]
      {
         new Vector3(1.90f, 1.50f, -2.55f),
         new Vector3(0.9f, 1.5f, -2.55f),
         new Vector3(3.12f, 1.04f, -1.76f),
         new Vector3(-0.21f, 0.79f, -0.67f),
         new Vector3(4.89f, 0.f, -0.98f)     }    }, { new Vector3[]
      {// Level 3
         new Vector3(-0.91f, 2.19f, -1.68f),
         new Vector3(1.56f, 2.20f, -1.86f),
         new Vector3(0.26f,  1.50f, -3.40f),
         new Vector3(1.68f,  1.50f, -0.50f),
         new Vector3(0.76f, 2.79f, -2.13f)
      }, new Vector3[]
      {
         new Vector3(1.66f, 1.49f, -0.85f),
         new Vector3(-1.48f, 1.04f, -0.98f),
         new Vector3(-0.79f, 1.50f, -3.27f),
         new Vector3(0.91f, 0.f, -1.80f),
         new Vector3(-1.72f, 1.04f, -1.00f)
      }, new Vector3[]
      {
         new Vector3(0.77f, 2.79f, -1.58f),
         new Vector3(-0.34f, 0.8f, -0.57f),
         new Vector3(-0.47f, 0.f, -0.3f),
         new Vector3(-0.05f, 0.79f, 0.06f),
         new Vector3(0.06f, 0.f, -2.03f)    }    }, { new Vector3[]
         {// Level 4
            new Vector3(-1.72f, 2.18f, -0.32f),
            new Vector3(-2.07f, 1.05f, -1.10f),
            new Vector3(0.00f, 0.f, -2.75f),
            new Vector3(-2.06f, 0.f, -0.75f),
            new Vector3(-1.53f, 1.04f, -1.74f)
         }, new Vector3[]
         {
            new Vector3(-0.53f, 1.49f, -0.01f),
            new Vector3(-1.53f, 1.49f, -2.84f),
            new Vector3(-1.33f, 0.f, -2.75f),
            new Vector3(-0.19f, 0.f, -0.85f),
            new Vector3(-0.50f, 0.f, -0.16f)
         }, new Vector3[]
         {
            new Vector3(1.24f, 0.80f, -1.72f),
            new Vector3(-1.60f, 1.060f, -1.17f),
            new Vector3(-0.35f, 0.f, -2.78f),
            new Vector3(-0.14f, 2.20f, -3.04f),
            new Vector3(0.02f, 2.20f, -2.93f)
         }    }    };
   /**
    * Per-level building type codes 10 to 14; createBuildings maps each code to a mesh file and
    * reads BUILDING_POSITIONS and BUILDING_ROTATIONS at the same index, so those rows must be at
    * least as long as this one.
    */
   private static final byte[][]     BUILDING_TYPES        =
   {
      {14, 11, 13, 13, 13, 13}, {10, 11, 12, 13, 13, 14}, {10, 10, 11, 12, 13, 13, 14}, {10, 10, 11, 12, 13, 13, 14}                                                              };
   /**
    * World positions for the buildings of each level, paired by index with BUILDING_TYPES; Y is 0
    * for every entry.
    */
   private static final Vector3[][]  BUILDING_POSITIONS   =
   {
      {
         // Level 1
         new Vector3(-0.05f,  0.f,   -1.31f),
         new Vector3(1.83f, 0.f, -1.46f),
         new Vector3(2.07f, 0.f, .95f),
         new Vector3(-1.95f, 0.f, 1.13f),
         new Vector3(-1.83f, 0.f, -.97f),
         new Vector3(-1.65f, 0.f, 1.13f)
      }, {
         // Level 2
         new Vector3(3.96f,  0.f, .61f),
         new Vector3(2.89f, 0.f, -2.18f),
         new Vector3(.06f, 0.f, -2.50f),
         new Vector3(4.23f, 0.f, -1.33f),
         new Vector3(1.42f, 0.f, -2.62f),
         new Vector3(.07f, 0.f, -.34f)
      }, {
         // Level 3
         new Vector3(-1.34f, 0.f, -1.88f),
         new Vector3(2.03f, 0.f, -1.88f),
         new Vector3(-1.88f, 0.f, -.72f),
         new Vector3(.48f, 0.f, -1.91f),
         new Vector3(-.16f, 0.f, -3.40f),
         new Vector3(1.76f, 0.f, -.15f),
         new Vector3(0.f, 0.f, 0.f)
      }, {
         // Level 4
         new Vector3(-0.21f,  0.f,   -3.38f),
         new Vector3(-1.95f, 0.f,   -0.22f),
         new Vector3(-1.93f, 0.f,   -1.37f),
         new Vector3(1.11f, 0.f, -3.18f),
         new Vector3(-1.68f, 0.f, -2.65f),
         new Vector3(0.06f, 0.f, 0.14f),
         new Vector3(1.78f, 0.f, -1.43f)
      }    };
   // signs
   private static final Vector3[][]  SIGN_POSITIONS        =
   {
      {
         // Level 1
         new Vector3(1.71f, 0.f, .21f),
         new Vector3(-.58f, 0.f, .42f)
      }, {
         // Level 2
      }, {
         // Level 3
      }, {
         // Level 4
      }    };
   // parks
   private static final Vector3[][]  PARK_POSITIONS        =
   {
      {
         // Level 1
         new Vector3(0.0f, 0.f, 0.97f)
      }, {
         // Level 2
         new Vector3(2.31f, 0.f, -1.59f), new Vector3(2.42f, 0.f, .80f)
      }, {
         // Level 3
         new Vector3(-1.88f, 0.f,  -.56f)
      }, {
         // Level 4
         new Vector3(-0.05f, 0.f, -1.43f)
      }    };
   // crossings
   private static final Vector3[][]  ZEBRA_POSITIONS       =
   {
      {
         // Level 1
         new Vector3(-0.95f, -0.01f, 0.42f), new Vector3(1.18f, -0.01f, 0.42f), new Vector3(-.84f, -0.01f, -.67f), new Vector3(-.53f, -0.01f, -.04f), new Vector3(0.54f, -0.01f, -.04f), new Vector3(1.77f, -0.01f, -.37f)
      }, {
         // Level 2
         new Vector3(1.28f, -0.01f, 0.20f), new Vector3(3.15f, -0.01f, -1.09f), new Vector3(3.18f, -0.01f, .20f), new Vector3(1.87f, -0.01f, -.40f), new Vector3(3.47f, -0.01f, -.40f)
      }, {
         // Level 3
         new Vector3(-.96f, -0.01f, .65f), new Vector3(-.96f, -0.01f, -.65f), new Vector3(-.35f, -0.01f, -1.55f), new Vector3(-.35f, -0.01f, -2.30f), new Vector3(0.17f, -0.01f, -2.71f), new Vector3(1.12f, -0.01f, -2.30f), new Vector3(1.12f, -0.01f, -1.55f), new Vector3(1.02f, -0.01f, -.65f), new Vector3(1.02f, -0.01f, .65f)
      }, {
         // Level 4
         new Vector3(-.96f, -0.01f, -.86f), new Vector3(-.96f, -0.01f, -1.97f), new Vector3(-.62f, -0.01f, -2.41f), new Vector3(0.19f, -0.01f, -2.41f), new Vector3(.73f, -0.01f, -.89f), new Vector3(.37f, -0.01f, -.57f), new Vector3(-.60f, -0.01f, -.55f)
      }    };
   /**
    * One angle per ZEBRA_POSITIONS entry, row by row (6, 5, 9 and 7 entries), passed to placeMesh
    * for the duplicated crossing mesh.
    */
   private static final float[][]    ZEBRA_ROTATIONS        =
   {
      {
         0.0f, 0.f, 0.f, 90.0f, 90.0f, 90.f
      }, {
         0.f, 0.f, 0.f, 90.f, 90.f
      }, {
         0.0f, 0.f, 0.f, 0.f, 90.f, 0.f, 0.f, 0.f, 0.f
      }, {
         0.0f, 0.f, 90.0f, 90.f, 0.f, 90.f, 90.f
      }    };
   /**
    * Angle per building passed both to placeMesh and to Bounds3D.fromMesh, so the corner sprites
    * follow the rotated bounds.
    */
   private static final int[][] BUILDING_ROTATIONS      =
   {
      {
         // Level 1
         -90, 90, -90, -90, 180, -90
      }, {
         // Level 2
         -90, 90, 0, 0, 0, 0
      }, {
         // Level 3
         -90, -90, -180, 0, 0, -90, -90, 0
      }, {
         // Level 4
         0, 0, 0, 0, 90, 180, 0
      }    };
   /**
    * Angle per park passed to placeMesh; addParkObjects reads only as many entries as
    * PARK_POSITIONS has for the level, so the third entry of level 2 is not read.
    */
   private static final int[][] PARK_ROTATIONS         =
   {
      {
         // Level 1
         0
      }, {
         // Level 2
         0, 0, 0
      }, {
         // Level 3
         0
      }, {
         // Level 4
         0
      }    };
   /**
    * Only row 0 is read, because addRoadSigns places signs for level 0 alone; the empty rows match
    * the empty SIGN_POSITIONS rows.
    */
   private static final float[][] SIGN_ROTATIONS        =
   {
      {
         // Level 1
         0.0f, 0.0f
      }, {
         // Level 2
      }, {
         // Level 3
      }, {
         // Level 4
      }    };
   /**
    * Two X and Z offsets added to every park position for its two sprites. For the level 1 park at
    * (0, 0.97) the sprites land at (0.21, 1.23) and (0.38, 1.01), both at Y 0.
    */
   private static final float[][]    LAMP_OFFSETS           =
   {
      {
         .21f, .26f
      }, {  .38f, .04f
      }    };
   /* lamp offsets */
   private static final byte[] STAGE_FLAGS        =
   {
      0x01, 0x01, 0x01, 0x01
   };
   // Hit-Boxes (Left - Top - Width - Height)
   public static final int[][]       HIT_BOXES_INNOCENT           =
   {
      {
         10, 10, 7, 7
      },
      {
         10, 20, 10, 14
      },
      {
         19, 19, 6, 20
      },
      {
         3, 19, 6, 20
      },
      {
         17, 38, 9, 27
      },
      {
         8, 38, 9, 27
      }
   };
   /**
    * Rows are indexed by the zone hitTest returns and handleRayHit scores: 0 with SCORE_HEAD, 1
    * with SCORE_CHEST, 2 and 4 with SCORE_ARM, 3 and 5 with SCORE_LEG. Coordinates are cells in
    * the 32 by 64 grid that hitTest scales the hit into.
    */
   public static final int[][] HIT_BOXES_TERRORIST1           =
   {
      {
         10, 5, 8, 9
      },
      {
         9, 13, 12, 18
      },
      {
         19, 15, 5, 17
      },
      {
         4, 12, 7, 17
      },
      {
         14, 31, 10, 28
      },
      {
         4, 32, 9, 25
      }
   };
   /**
    * Boxes for subtype 52, in the same row order and grid as the other hit box tables.
    */
   public static final int[][] HIT_BOXES_TERRORIST2           =
   {
      {
         11, 6, 9, 10
      },
      {
         7, 15, 13, 16
      },
      {
         19, 15, 5, 17
      },
      {
         1, 15, 7, 17
      },
      {
         13, 32, 7, 32
      },
      {
         5, 32, 8, 28
      }
   };
   /**
    * Boxes for subtype 53; the values are the same as HIT_BOXES_TERRORIST1.
    */
   public static final int[][] HIT_BOXES_TERRORIST3           =
   {
      {
         10, 5, 8, 9
      },
      {
         9, 13, 12, 18
      },
      {
         19, 15, 5, 17
      },
      {
         4, 12, 7, 17
      },
      {
         14, 31, 10, 28
      },
      {
         4, 32, 9, 25
      }
   };
   /**
    * Tested before the normal boxes only for a bonus enemy of subtype 53; a match in row i makes
    * hitTest return i + 10, which handleRayHit treats as a penalty hit.
    */
   public static final int[][] HIT_BOXES_PICKUP           =
   {
      {
         13, 15, 2, 2
      },                        // 10
      {
         15, 22, 4, 22
      },                        // 11
      {
         15, 22, 4, 22
      },                        // 12
      {
         15, 22, 4, 22
      },                        // 13
      {
         15, 22, 4, 22
      },                        // 14
      {
         15, 22, 4, 22
      }                         // 15
   };
   /**
    * Awarded for zone 0, the only zone that also counts a kill.
    */
   public static final int SCORE_HEAD               = 500;
   public static final int SCORE_CHEST              = 250;
   /**
    * Awarded for zones 2 and 4, and for each moving enemy blasted by pickup 61 in onShot.
    */
   public static final int SCORE_ARM                = 100;
   public static final int SCORE_LEG                = 100;
   /**
    * Awarded per hit on a Countdown object of kind 72 or 73.
    */
   public static final int SCORE_SMALL              = 50;
   /**
    * Length of the alert window opened by checkCollisions; while it runs further aim hits cost
    * nothing.
    */
   public static final int ALERT_MS                 = 2000;
   /**
    * Added for shooting an enemy that is not in motion and for hitting a pickup zone; addScore
    * floors the total at 0.
    */
   public static final int PENALTY_SCORE            = -500;
   /**
    * update() reacts only to PHASE_MENU and PHASE_PLAY; while the state handler reports any other
    * phase no input is read here.
    */
   public static final byte PHASE_MENU                   = 0;
   public static final byte MODE_1                   = 1;
   public static final byte MODE_2                   = 2;
   public static final byte PHASE_PLAY                   = 3;
   public static final byte MODE_4                   = 4;
   public static final int SCENE_COUNT              = 7;
   public static final int LIMIT_THREE     = 3;
   /**
    * Bullets per magazine; refillMagazine and pickup 63 restore bullets to this value.
    */
   public static final int MAGAZINE_SIZE     = 6;
   /**
    * Starting value of currentSlot and previousSlot, so no real slot is excluded by pickRandomSlot
    * before the first enemy is freed.
    */
   public static final int NO_INDEX     = -1;
   public static final int FIRST_SLOT     = 0;
   public static final int INVALID_INDEX     = -2;
   public static final float UNIT_SCALE     = 1F;
   /**
    * The value 2 serves as the demo level, the initial glowFrames, the roll threshold and high
    * tier in rollDifficulty, and the level that gets ping-pong enemy paths and the narrower FOV.
    */
   public static final int BURST_LOW = 2;
   public static final String OPS_KEY = "sniperOps";
   public static final String LANG_KEY = "sniperOpsLang";
   public static final String RECORD_KEY_PREFIX = "sniperOpsRecordStage";
   public static final String UNLOCK_KEY = "sniperOpsUnlock";
   public static final String VOLUME_KEY = "sniperOpsVolumen";
   /**
    * Field separator in stored records; saveRecord writes level, ammo and score as, for example,
    * "2#7#1500".
    */
   public static final char SEPARATOR = '#';
   /**
    * Frame time set by updateMenu, updateGame and setTime; every timer in the class measures
    * against it.
    */
   private static long       gameTime;
   private SniperMIDlet         midlet;
   private LoadingCanvas loadingCanvas;
   private SniperCanvas      stateHandler;
   /**
    * Count of shots that did not score: misses, penalties and Countdown kinds 70 and 71.
    */
   private static int        shotCount;
   private static int        hitCount;
   private static int        killCount;
   /**
    * Cached result of getAccuracy and computeAccuracy, both of which recompute it from hitCount
    * and shotCount.
    */
   private static float      accuracy;
   /**
    * Menu cursor, kept at 0 or 1 by the wrap logic in handleMenuInput.
    */
   private byte              selection      = 0;
   /**
    * Rounds left in the magazine, from MAGAZINE_SIZE down to 0.
    */
   private int               bullets;
   /**
    * Acts as a life count: aim hits subtract one, pickup 60 adds one, reaching exactly 0 sets won,
    * and the value is stored with progress.
    */
   private int               ammo;
   /**
    * Never below 0, because addScore clamps it after each change.
    */
   private int               score;
   /**
    * Extra cycles the hit marker stays visible in updateExplosionA; set to 2 only by initLevel.
    */
   private int               glowFrames;
   private World             world;
   private CameraController  cameraController;
   /**
    * World point of the last pick, rebuilt in handleRayHit from the camera origin, direction and
    * pick distance.
    */
   private float             hitX;
   private float             hitY;
   private float             hitZ;
   private float             hitDistance;
   /**
    * Zone of the last body hit, or -1 after a Countdown hit; read through getLastHit.
    */
   private int               lastHitCode;
   /**
    * Start of the window checked by hasTimeRemaining; moved by resetTimer on every scoring hit.
    */
   private long              timerStart;
   /**
    * Becomes true when advanceStage reaches phase 3; it switches spawnTargets to the single path
    * enemy, stops actor updates and enables processDeaths.
    */
   private boolean           started;
   /**
    * Set once the path enemy has been initialised, so spawnTargets does not initialise it again.
    */
   private boolean           spawnDone;
   private int               level;
   /**
    * Stage counter: 0 to 2 spawn at TARGET_SLOTS, 3 starts the path stage, and 4 ends the level in
    * advanceStage.
    */
   private int               phase;
   /**
    * Drawn by MathUtil.randomInt(2, 4) in resetCounters; together with roundCount it caps how many
    * counted targets may be out at once.
    */
   private int               roundLimit;
   /**
    * Rounds used so far, raised by countMiss; checkTargetReach starts clearing when it equals
    * roundLimit.
    */
   private int               roundCount;
   /**
    * Counted targets in play, raised when a tier-1 terrorist type spawns and lowered, never below
    * 0, by countMiss.
    */
   private int               alertCount;
   /**
    * Screen jitter point set by randomizeCrosshair after an aim hit.
    */
   private int               crosshairX;
   private int               crosshairY;
   private boolean           gameOver;
   private boolean           won;
   private boolean           pendingReset;
   private boolean           demo;
   /**
    * True while explosionA is playing as the hit marker; updateGame waits for it to clear before
    * advancing a started stage.
    */
   private boolean           markerActive;
   /**
    * Set by pickup 62; while set, aim hits cost no ammo, and the next aim hit while not busy
    * clears it and shows a message.
    */
   private boolean           showingHit;
   /**
    * Set by pickup 63 and by spendBullet cleared when the magazine empties; while set, body hits
    * skip applyHit.
    */
   private boolean           specialBullets;
   /**
    * True during the ALERT_MS window after an aim hit, blocking further ammo loss.
    */
   private boolean           alerted;
   private long              alertStart;
   /**
    * Set by fire input and consumed once in updateGame, where the actual shot is fired.
    */
   private boolean           updateRequested;
   /**
    * Set by requestLevelRestart and consumed in updateGame, where refillMagazine runs.
    */
   private boolean           restartRequested;
   private boolean           magazineEmpty;
   private boolean           needsRebuild;
   /**
    * True until the first spawnTargets pass completes, letting the first wave spawn even counted
    * targets without the roundLimit check.
    */
   private boolean           firstSpawn;
   /**
    * Set when a Countdown hit leaves its enemy no longer running; blocks processDeaths and, once
    * the marker ends, drives the next phase.
    */
   private boolean           hitPending;
   /**
    * Slot last chosen by pickRandomSlot, an index into slotUsed and TARGET_SLOTS.
    */
   private int               currentSlot    = NO_INDEX;
   /**
    * Slot freed most recently in updateTargets; pickRandomSlot will not pick it next.
    */
   private int               previousSlot   = NO_INDEX;
   /**
    * One flag per spawn point in a TARGET_SLOTS row; set in pickRandomSlot and cleared in
    * updateTargets.
    */
   private boolean[]         slotUsed       = {
      false, false, false, false, false
   };
   /**
    * Two enemies whose array index is the slot stored in AnimTag, EffectTag and Countdown user
    * objects, so handleRayHit can look them up from a hit mesh.
    */
   private Enemy[]           enemies;
   /**
    * Chain over the same enemies; firstEnemy and addEnemy move enemies through it, and every
    * per-frame loop walks it from getFirst.
    */
   private NodeRing        enemyRing;
   private AnimatedSprite        explosionA;
   private AnimatedSprite        explosionB;
   private AnimatedSprite        sparkSprite;
   private Actor[]           actors;
   /**
    * Timed message returned by getCaseMessage for messageDuration ms after messageStart.
    */
   private String            message;
   private long              messageStart;
   private long              messageDuration;
   private boolean           reloading;
   /**
    * Raised by many actions; the setter only clears it when passed false.
    */
   private boolean           messagePending      = false;
   /**
    * Raised by shots, zoom, restart and pickups; only setFinished(false) clears it.
    */
   private boolean           finished            = false;
   private boolean           stageCleared        = false;
   private boolean           clearing            = false;
   private long              clearStart;
   /**
    * While true, updateGame runs updateTutorial instead of updateLevel, so nothing spawns and no
    * collisions are checked.
    */
   private boolean           tutorialActive      = false;
   private byte              tutorialStep;
   private long              tutorialStart;
   /**
    * Text returned by getMessage; cleared to null at tutorial step 3.
    */
   private String            tutorialText;
   /**
    * Indexed by kind as filled by loadTextures; kinds 4, 5, 6 and 12 are used here for effect and
    * scenery sprites.
    */
   public static Texture2D[][]           textures;
   /**
    * Parts loaded by loadMeshes for the current level; replaced on every call.
    */
   public static Mesh[]      meshes;
   /**
    * Indices into keyDown; pressKey and releaseKey accept codes 0 to 7.
    */
   public static final int KEY_UP               = 0;
   public static final int KEY_DOWN               = 1;
   public static final int KEY_LEFT               = 2;
   public static final int KEY_RIGHT               = 3;
   public static final int KEY_FIRE               = 4;
   public static final int KEY_RELOAD             = 5;
   public static final int KEY_ZOOM            = 6;
   public static final int KEY_PAUSE              = 7;
   /**
    * One entry per KEY_UP..KEY_PAUSE. pressKey and releaseKey ignore codes outside this range.
    */
   private boolean[]         keyDown             = {
      false, false, false, false, false, false, false, false
   };

   /**
    * Demo always loads level BURST_LOW. A normal game resumes saved progress when campaignRun is
    * set, otherwise it starts with 10 as the ammo value.
    */
   public GameLevel(SniperMIDlet midlet, LoadingCanvas loadingCanvas, boolean demo)
   {
      this.midlet = midlet;
      this.loadingCanvas = loadingCanvas;
      world = new World();
      this.demo = demo;
      // Textures must exist before any level is built, because the sprites created during loading
      // read textures[4], [5], [6] and [12].
      loadTextures();
      if (this.demo)
         loadDemo(BURST_LOW);
      else
      {
         // A campaign run passes stored level, ammo and bonus values; otherwise the stored level
         // is used with 10 ammo and 0 bonus.
         if (SniperMIDlet.campaignRun)
            loadLevel(SniperMIDlet.getOpsProgress(), 0, SniperMIDlet.getOpsTarget(), SniperMIDlet.getBonusLevel());
         else
         	loadLevel(SniperMIDlet.getOpsProgress(), 0, 10, 0);
      }
   }

   public final void pressKey(int key)
   {
      if (key >= ZERO_INDEX && key < keyDown.length)
         keyDown[key] = true;
   }

   /**
    * Must be called before the first update(), since update() and both input handlers dereference
    * stateHandler.
    */
   public final void setStateHandler(SniperCanvas handler)
   {
      stateHandler = handler;
   }

   public final void releaseKey(int key)
   {
      if (key >= ZERO_INDEX && key < keyDown.length)
         keyDown[key] = false;
   }

   public final byte getSelection()
   {
      return selection;
   }

   /**
    * Handles at most one key per call, checked in the order fire, up, pause, down; each handled
    * key is released so a held key acts only once.
    */
   private final void handleMenuInput()
   {
      if (keyDown[KEY_FIRE])
      {
         switch (selection)
         {
            // Item 0 resumes play and refreshes the elapsed time kept by the midlet.
            case ZERO_INDEX :
               stateHandler.setPhase(PHASE_PLAY);
			   SniperMIDlet.updateElapsed();				
               break;
            // Item 1 stops the canvas loop, stores progress for the current level and sends the
            // midlet to state 0.
            case 1 :
               stateHandler.setRunning(false);
               saveRecord(level); 
		       midlet.setState((short) 0);
		       midlet.setNextState((short) 0);
               break;
         }
         releaseKey(KEY_FIRE);
      }
      else if (keyDown[KEY_UP])
      {
         // Moving up from 0 gives -1, which wraps to 1, so the cursor cycles over two items.
         selection--;
         if (selection < ZERO_INDEX)
            selection = 1;
         releaseKey(KEY_UP);
      }
      else if (keyDown[KEY_PAUSE])
      {
         stateHandler.setPhase(PHASE_PLAY);
		 SniperMIDlet.updateElapsed();			
         releaseKey(KEY_PAUSE);
      }
      else if (keyDown[KEY_DOWN])
      {
         // Moving down wraps with modulo 2: 1 becomes 0 and 0 becomes 1.
         selection = (byte) ((selection + 1) % 2);
         releaseKey(KEY_DOWN);
      }
   }

   /**
    * In demo mode fire or pause ends the demo phase; otherwise the first key found in the order
    * fire, zoom, reload, pause is handled, and with none of them down the direction from
    * getKeyDirection (or -1) goes to the camera.
    */
   private final void handleGameInput()
   {
      if (demo)
      {
         if (keyDown[KEY_FIRE] || keyDown[KEY_PAUSE])
         {
            stateHandler.finishPhase();
         }
      }
      else if (keyDown[KEY_FIRE])
      {
         // In camera state 2 the fire key shoots. The shot itself runs in updateGame through
         // requestUpdate. If magazineEmpty is set, only the message is shown.
         if (cameraController.getState() == 2)
         {
            setFinished(true);
            if (!isMagazineEmpty())
            {
               // The flash starts at input time, while the bullet and ray are handled later in
               // updateGame.
               stateHandler.startFlash(gameTime);
               requestUpdate();
            }
            else showMessage(Resources.getLine(26), MESSAGE_MS);
         }
         else if (!isBusy())
         {
            // Outside camera state 2 fire acts as a zoom toggle, but only when the camera is not
            // busy.
            cameraController.toggleZoom();
            setFinished(true);
            setMessagePending(true);
         }
         releaseKey(KEY_FIRE);
      }
      else if (keyDown[KEY_ZOOM])
      {
         // Zoom is ignored while the camera is busy, but the key is still released so it does not
         // repeat.
         if (!isBusy()){
            setFinished(true);
            setMessagePending(true);
            cameraController.toggleZoom();
         }
         releaseKey(KEY_ZOOM);
      }
      else if (keyDown[KEY_RELOAD])
      {
         // Ignored while clearing or when the camera is not interactive.
         if (clearing || !cameraController.isInteractive())
         {
            releaseKey(KEY_RELOAD);
            return;
         }
         // The reload sound plays at once; the refill itself happens in the next updateGame
         // through restartRequested.
         midlet.sound.playReload();
         // A moving camera is toggled out of zoom before the restart dip starts.
         if (cameraController.isMoving())
            cameraController.toggleZoom();
         setFinished(true);
         setMessagePending(true);
         requestLevelRestart();
         releaseKey(KEY_RELOAD);
      }
      else if (keyDown[KEY_PAUSE])
      {
         // Stores the current game time with the midlet before switching to the menu phase.
         SniperMIDlet.setStartTime(gameTime);
         stateHandler.setPhase(PHASE_MENU);
         releaseKey(KEY_PAUSE);
      }
      else cameraController.onKeyDown(getKeyDirection());		
   }

   public final void update()
   {

      // Phases other than menu and play read no input, so keys stay latched until one of these
      // phases runs.
      switch (stateHandler.getPhase())
      {
         case PHASE_MENU :
            handleMenuInput();
            break;
         case PHASE_PLAY :
            handleGameInput();
            break;
      }
   }

   /**
    * Priority KEY_UP, then KEY_DOWN, KEY_LEFT and KEY_RIGHT. Returns -1 when no direction key is down.
    */
   private final int getKeyDirection()
   {
      if (keyDown[KEY_UP])
         return 1;
      if (keyDown[KEY_DOWN])
         return 6;
      if (keyDown[KEY_LEFT])
         return 2;
      if (keyDown[KEY_RIGHT])
         return 5;
      return -1;
   }

   /**
    * Builds one Texture2D per non-null image in the first size entries, leaving null where an
    * image is null. Each uses replace blending, clamped wrapping and nearest filtering on the base
    * level only. arr must hold at least size entries.
    */
   private final Texture2D[] createTextures(Image2D[] arr, int size)
   {
      Texture2D[] t = new Texture2D[size];
      for (int i = 0; i < size; i++)
         if (arr[i] != null)
         {
            t[i] = new Texture2D(arr[i]);
            t[i].setBlending(Texture2D.FUNC_REPLACE);
            t[i].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
            t[i].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
         }
      return t;
   }

   /**
    * Fills textures kind by kind: each case passes a file, a frame count, a width step and a
    * height to Resources.splitImage and turns the resulting images into textures. The count also
    * sizes the kind's texture array.
    */
   private final void loadTextures()
   {
      textures = new Texture2D[KIND_MAX][];
      for (int i = 0; i < textures.length; i++)
         switch (i)
         {
            // Kinds 0 to 3 hold the enemy skins.
            case 0 : {
               int step = 32, h = 64, count = 4;
               textures[i] = createTextures(Resources.splitImage("/r/innocent.png", count, step, h), count);
            }
            break;
            case 1 : {
               int step = 32, h = 64, count = 9;
               textures[i] = createTextures(Resources.splitImage("/r/terrorist1.png", count, step, h), count);
            }
            break;
            case 2 : {
               int step = 32, h = 64, count = 8;
               textures[i] = createTextures(Resources.splitImage("/r/terrorist2.png", count, step, h), count);
            }
            break;
            case 3 : {
               int step = 32, h = 64, count = 12;
               textures[i] = createTextures(Resources.splitImage("/r/terrorist3.png", count, step, h), count);
            }
            break;
            // Kind 4 has seven frames; explosionA and explosionB are built from it.
            case 4 : {
               int step = 64, h = 64, count = 7;
               textures[i] = createTextures(Resources.splitImage("/r/explosion.png", count, step, h), count);
            }
            break;
            case 5 : {
               int step = 32, h = 64, count = 1;
               textures[i] = createTextures(Resources.splitImage("/r/tree.png", count, step, h), count);
            }
            break;
            case 6 : {
               int step = 32, h = 64, count = 1;
               textures[i] = createTextures(Resources.splitImage("/r/streetlamp.png", count, step, h), count);
            }
            break;
            case 7 : {
               int step = 32, h = 32, count = 1;
               textures[i] = createTextures(Resources.splitImage("/r/pwrupLife.png", count, step, h), count);
            }
            break;
            case 8 : {
               int step = 32, h = 32, count = 1;
               textures[i] = createTextures(Resources.splitImage("/r/pwrupBullets.png", count, step, h), count);
            }
            break;
            case 9 : {
               int step = 32, h = 32, count = 1;
               textures[i] = createTextures(Resources.splitImage("/r/pwrupBoom.png", count, step, h), count);
            }
            break;
            case 10 : {
               int step = 32, h = 32, count = 1;
               textures[i] = createTextures(Resources.splitImage("/r/pwrupBulletProofVest.png", count, step, h), count);
            }
            break;
            case 11 : {
               int step = 16, h = 16, count = 3;
               textures[i] = createTextures(Resources.splitImage("/r/enemyfire.png", count, step, h), count);
            }
            break;
            case 12 : {
               int step = 16, h = 16, count = 3;
               textures[i] = createTextures(Resources.splitImage("/r/sparkTexture.png", count, step, h), count);
            }
            break;
         }
   }

   /**
    * Stores level, ammo and score under OPS_KEY. For level 2, ammo 7 and score 1500 the record is
    * "2#7#1500".
    */
   public void saveRecord(int level) // stores progress
   {
      SniperMIDlet.saveRecord(OPS_KEY, new StringBuffer().append(Integer.toString(level)).append(SEPARATOR).append(Integer.toString(ammo)).append(SEPARATOR).append(Integer.toString(score)).toString());
   }

   /**
    * Reads the "score#accuracy" record for this level. An empty record is written at once;
    * otherwise the second field is parsed as the stored accuracy and replaced only when the
    * current accuracy is strictly greater. For a stored "1200#45.0", an accuracy of 50.0
    * overwrites it and 45.0 keeps it. A malformed stored field makes parseInt or parseFloat throw.
    */
   public final void checkStageRecord(int level) // records level progress
   {
      String record = SniperMIDlet.readRecord(new StringBuffer().append(RECORD_KEY_PREFIX).append(level).toString());
      String count, acc;
      if (record.equals(""))
         storeStageRecord(level);
      else
      {
         Tokenizer tok = new Tokenizer(record, SEPARATOR);
         count = tok.nextToken();
         Integer.parseInt(count);
         acc = tok.nextToken();
         float f = Float.parseFloat(acc);
         if (getAccuracy() > f)
            storeStageRecord(level);
      }
   }

   private final void storeStageRecord(int level) // records level progress    
   {
      // Record value is the current score and accuracy, for example "1500#75.0"; the key is
      // RECORD_KEY_PREFIX followed by the level number.
      String record = new StringBuffer().append(Integer.toString(score)).append(SEPARATOR).append(Float.toString(getAccuracy())).toString();
      SniperMIDlet.saveRecord(new StringBuffer().append(RECORD_KEY_PREFIX).append(level).toString(), record);
   }

   public final boolean isDemo()
   {
      return demo;
   }

   public final boolean isMessagePending()
   {
      return messagePending;
   }

   public final boolean isFinished()
   {
      return finished;
   }

   /**
    * Passing true sets the flag and passing false clears it.
    */
   public final void setMessagePending(boolean m)
   {
      if (m)
      {
         if (!messagePending)
            messagePending = m;
      }
      else messagePending = m;
   }

   public final void setFinished(boolean m)
   {
      if (m)
      {
         if (!finished)
            finished = m;
      }
      else finished = m;
   }

   public final boolean hasSpecialBullets()
   {
      // The cheat flag makes this report true even when specialBullets itself is clear.
      return specialBullets || SniperMIDlet.cheatSpecialBullets;
   }
   public final boolean isReloading()
   {
      return reloading;
   }

   public final void setReloading(boolean r)
   {
      reloading = r;
   }

   public final boolean isShowingHit()
   {
      return showingHit;
   }

   /**
    * For levels 0 to 3 loads getMeshCount parts by group id from a level-specific file, places
    * each at the origin with scale 1 and angle 0, and adds it to the world. Any other level leaves
    * meshes unchanged.
    */
   public final void loadMeshes()
   {
      int n;
      if (level < 4)
      {
         n = getMeshCount();
         if (n <= 0)
            return;
         meshes = new Mesh[n];

         switch (level)
	     {
	        case 0 : {
		       // Group ids for level 0; the array length must be at least the 5 that getMeshCount
		       // returns for this level.
		       int[] parts = {
			        47, 53, 55, 49, 51
		        };
			    for (int i = 0; i < n; i++)
                {
			        meshes[i] = SniperMIDlet.loadGroupMesh("/r/mesh_hummer.m3g", parts[i]);
			        SniperMIDlet.placeMesh(0, 0, 0, 1, 0, meshes[i]);
			        SniperMIDlet.setMeshFlags(false, false, meshes[i]);
                    world.addChild(meshes[i]);
                }
            }
		    break;
		    case 1 : {
			    int[] parts = {
			    	54, 56, 58, 60, 62, 64
			    };
			    for (int i = 0; i < n; i++)
                {
				    meshes[i] = SniperMIDlet.loadGroupMesh("/r/mesh_tank.m3g", parts[i]);
				    SniperMIDlet.placeMesh(0, 0, 0, 1, 0, meshes[i]);
				    SniperMIDlet.setMeshFlags(false, false, meshes[i]);
				    world.addChild(meshes[i]);
                }
            }
			break;
		    case 2 : {
			    int[] parts = {
				    54, 60, 58, 56, 62, 64
				};
				for (int i = 0; i < n; i++)
                {
					meshes[i] = SniperMIDlet.loadGroupMesh("/r/mesh_hovercraft2.m3g", parts[i]);
					SniperMIDlet.placeMesh(0, 0, 0, 1, 0, meshes[i]);
					SniperMIDlet.setMeshFlags(false, false, meshes[i]);
					world.addChild(meshes[i]);
                }
            }
		    break;
			case 3 : {
				int[] parts = {
					54, 56, 58, 60, 62, 64
				};
				for (int i = 0; i < n; i++)
                {
					meshes[i] = SniperMIDlet.loadGroupMesh("/r/mesh_robot.m3g", parts[i]);
					SniperMIDlet.placeMesh(0, 0, 0, 1, 0, meshes[i]);
					SniperMIDlet.setMeshFlags(false, false, meshes[i]);
					world.addChild(meshes[i]);
                }
		    }
		    break;
          }
      }
   }

   /**
    * Part count per level; it must not exceed the parts array length used for that level in
    * loadMeshes.
    */
   private final int getMeshCount()
   {
      switch (level)
      {
         case 0 :
            return 5;
         case 1 :
            return 6;
         case 2 :
            return 6;
         case 3 :
            return 6;
      }
      return 0;
   }

   private final void createExplosionA()
   {
      // Starts inactive so nothing shows until setActive(true); the 7 passed to playSequence
      // matches the seven frames loaded for textures[4].
      explosionA = new AnimatedSprite(textures[4], cameraController.getGroup(), 0.25f, 1, false);
      explosionA.setActive(false);
      explosionA.playSequence(0, 7, false, 50);
      world.addChild(explosionA.getMesh());
   }

   private final void createExplosionB()
   {
      // Built like explosionA but used by placeSpark and updateSparkA.
      explosionB = new AnimatedSprite(textures[4], cameraController.getGroup(), 0.25f, 1, false);
      explosionB.setActive(false);
      explosionB.playSequence(0, 7, false, 50);
      world.addChild(explosionB.getMesh());
   }

   private final void createSpark()
   {
      // Much smaller than the explosions; placeDecal moves it to each bullet impact point.
      sparkSprite = new AnimatedSprite(textures[12], cameraController.getGroup(), 0.01f, 1, false);
      sparkSprite.setActive(false);
      sparkSprite.playSequence(0, 3, false, 50);
      world.addChild(sparkSprite.getMesh());
   }

   private final void addRoadSigns()
   {
      Mesh mesh;
   
   	  // Only level 0 has signs; the other SIGN_POSITIONS rows are empty.
   	  switch (level){
   	      case 0:
              for (int i = 0; i < SIGN_POSITIONS[level].length; i++)
              {
	  	           // Each sign loads its own mesh instead of duplicating one, placed at scale
	  	           // 0.75.
	  	           mesh = SniperMIDlet.loadGroupMesh("/r/mesh_roadsignal.m3g", 19);
       	           SniperMIDlet.placeMesh(SIGN_POSITIONS[level][i].getX(), SIGN_POSITIONS[level][i].getY(), SIGN_POSITIONS[level][i].getZ(), 0.75f, SIGN_ROTATIONS[level][i], mesh);
                   SniperMIDlet.setMeshFlags(false, true, mesh);
                   world.addChild(mesh);
              }
              break;
          default: break;
      }
   }

   private final void addZebraCrossings()
   {
      Mesh base, mesh;
      int length = ZEBRA_POSITIONS[level].length;

      // The base mesh is loaded once and only its duplicates are added to the world, one per
      // crossing; the crossing positions sit at Y -0.01.
      base = SniperMIDlet.loadGroupMesh("/r/mesh_zebra.m3g", 19);
      for (int i = 0; i < length; i++)
      {
         mesh = (Mesh) base.duplicate();
         SniperMIDlet.placeMesh(ZEBRA_POSITIONS[level][i].getX(), ZEBRA_POSITIONS[level][i].getY(), ZEBRA_POSITIONS[level][i].getZ(), 1, ZEBRA_ROTATIONS[level][i], mesh);
         SniperMIDlet.setMeshFlags(false, true, mesh);
         world.addChild(mesh);
      }
      mesh = null;
   }

   private final void addParkObjects()
   {
      Mesh base, mesh;
      float x, y, z;
      y = 0;	
      AnimatedSprite str;
      int length = PARK_POSITIONS[level].length;
      int lamps = 2;

      // One base park mesh is loaded and duplicated per park; each park also gets two sprites from
      // textures[5] at the LAMP_OFFSETS offsets, always at Y 0.
      base = SniperMIDlet.loadGroupMesh("/r/mesh_park.m3g", 24);
      for (int i = 0; i < length; i++)
      {
         mesh = (Mesh) base.duplicate();
         SniperMIDlet.placeMesh(PARK_POSITIONS[level][i].getX(), PARK_POSITIONS[level][i].getY(), PARK_POSITIONS[level][i].getZ(), 1, PARK_ROTATIONS[level][i], mesh);
         SniperMIDlet.setMeshFlags(false, true, mesh);
         world.addChild(mesh);
         for (int j = 0; j < lamps; j++)
         {
            x = PARK_POSITIONS[level][i].getX() + LAMP_OFFSETS[j][0];
            z = PARK_POSITIONS[level][i].getZ() + LAMP_OFFSETS[j][1];

            str = new AnimatedSprite(textures[5], cameraController.getGroup(), 0.5f, 0.5f, false);
            str.setPosition(x, y, z);
            str.setActive(true);
            world.addChild(str.getMesh());
         }
      }
      mesh = null;
      System.gc();
   }

   /**
    * Picks a random angle of 0 to 359 degrees and a radius of 0 to 30 around (88, 76), half of the
    * 176 by 152 size given to CameraController. For angle 90 and radius 20 the point is (88, 96).
    */
   public final void randomizeCrosshair()
   { // crosshair
      int a = MathUtil.randomInt(0, MAX_ANGLE);
      int r = MathUtil.randomInt(0, 30);

      crosshairX = (int)(Math.cos(Math.toRadians(a)) * r + 88);
      crosshairY = (int)(Math.sin(Math.toRadians(a)) * r + 76);
   }

   public final int getCrosshairX()
   {
      return crosshairX;
   }

   public final int getCrosshairY()
   {
      return crosshairY;
   }

   /**
    * Two enemies, each built with its array index, which the user objects on their meshes carry
    * back to handleRayHit.
    */
   public final void createEnemies()
   {
      enemies = new Enemy[2];
      for (int i = 0; i < enemies.length; i++)
         enemies[i] = new Enemy(i);
      enemyRing = new NodeRing(enemies);
   }

   public final boolean isAlerted()
   {
      return alerted;
   }

   /**
    * Drops references so they can be collected and releases each enemy through the ring.
    * createEnemies must have run, since enemyRing is walked here.
    */
   public final void dispose() // clears the game's resources
   {
      cameraController = null;
      textures = null;
      enemies = null;
      meshes = null;
      explosionB = null;
      sparkSprite = null;
      actors = null;
      world = null;
      message = null;
      tutorialText = null;
      midlet = null;
      loadingCanvas = null;
      stateHandler = null;
      // Walks the ring rather than the enemies array, because the array reference was already
      // dropped above.
      for (Enemy enemy = (Enemy) enemyRing.getFirst(); enemy != null; enemy = (Enemy) enemy.getNext())  		
	   		enemy.release();   				
	  enemyRing = null;
      SniperMIDlet.pauseBriefly();
   }

   /**
    * Maps the ray hit to a zone. It takes the horizontal distance from the sprite's left edge and
    * the vertical distance from its top, scales them into a 32 by 64 grid, and returns the first
    * box in rows 0 to 5 that touches that cell, or -1.
    */
   private final int hitTest(float rayX, float rayY, float spriteW, float spriteH, float spriteX, float spriteY, int skin, int index)
   {
      int[][] hitbox = null;
      // Absolute distances, so a hit left of spriteX or above spriteY maps to the same cell as its
      // mirror.
      float dx = Math.abs(rayX - spriteX), dy = Math.abs(spriteY - rayY);
      // Example: width 0.5 and height 1.0 with a hit 0.25 right of the left edge and 0.5 below the
      // top give cell (16, 32); in HIT_BOXES_TERRORIST1 the first box containing it is row 4, so
      // the zone is 4.
      int x = (int)(dx * 32 / spriteW), y = (int)(dy * 64 / spriteH);

      // Only skins 50 to 53 have hit boxes; any other subtype returns -1 before any box is tested.
      switch (skin)
      {
         case 50 :
            hitbox = HIT_BOXES_INNOCENT;
            break;
         case 51 :
            hitbox = HIT_BOXES_TERRORIST1;
            break;
         case 52 :
            hitbox = HIT_BOXES_TERRORIST2;
            break;
         case 53 :
            hitbox = HIT_BOXES_TERRORIST3;
            break;
         default :
            hitbox = null;
            return -1;
      }

      // A bonus enemy of subtype 53 is tested against the pickup boxes first, so a matching cell
      // returns 10 to 15 even if a body box also covers it.
      if (enemies[index].isBonus() && skin == 53)
         for (int i = 0; i < 6; i++)
            if (boxOverlap(x, y, 1, 1, HIT_BOXES_PICKUP[i][0], HIT_BOXES_PICKUP[i][1], HIT_BOXES_PICKUP[i][2], HIT_BOXES_PICKUP[i][3]))
               return i + 10;

      for (int i = 0; i < 6; i++)
         if (boxOverlap(x, y, 1, 1, hitbox[i][0], hitbox[i][1], hitbox[i][2], hitbox[i][3]))
            return i;
      return -1;
   }

   public final boolean isNeedsRebuild()
   {
      return needsRebuild;
   }

   public final void setNeedsRebuild(boolean r)
   {
      needsRebuild = r;
   }

   /**
    * Has the side effect of setting finished once the window has run out.
    */
   public final boolean hasTimeRemaining()
   {
      if (gameTime - timerStart >= HIT_WINDOW_MS)
      {
         finished = true;
         return false;
      }
      return true;
   }

   /**
    * Returns true whenever the camera is not interactive.
    */
   public final boolean isNotReloading()
   {
      return !cameraController.isInteractive();
   }

   public final int getLastHit()
   {
      return lastHitCode;
   }

   private final void resetTimer()
   {
      timerStart = gameTime;
   }

   /**
    * factor is ammo divided by 10, so 5 ammo gives 0.5; updateGame passes the result to applyBob
    * while ammo is above 0 and the camera is moving.
    */
   public final float[] randomOffset()
   {
      int min = 10, max = 2000;
      float min2 = 0.05f, max2 = 0.05f;
      float[] f = new float[2];
      float factor = (float) ammo / min;

      f[0] = MathUtil.lerp(max, max, factor);
      f[1] = MathUtil.lerp(min2, max2, factor);

      return f;
   }

   /**
    * Order matters: initLevel sets level and phase, which every builder reads, and createCamera
    * must run before createBuses, the buildings, the park and the effects, since they all attach
    * to the camera group. Each advance moves the loading screen on one step.
    */
   public final void loadLevel(int level, int firstRun, int progress, int bonus)
   {
      initLevel(level, firstRun, progress, bonus);
      loadingCanvas.advance();
      createSkybox();
      loadingCanvas.advance();
      createCamera();
      loadingCanvas.advance();
      createEnemies();
      loadingCanvas.advance();
      loadMeshes();
      loadingCanvas.advance();
      createBuses();
      addZebraCrossings();
      loadingCanvas.advance();
      createBuildings();
      loadingCanvas.advance();
      addParkObjects();
      loadingCanvas.advance();
      addRoadSigns();
      addExplosionEffects();
      System.gc();
   }

   private final void addExplosionEffects()
   {
      createExplosionA();
      createExplosionB();
      createSpark();
   }

   /**
    * Builds the demo scene without loadMeshes and without the explosion and spark sprites;
    * updateMenu never touches those sprites.
    */
   public final void loadDemo(int level) // demo mode loading
   {
      initLevel(level, 0, 0, 0);
      loadingCanvas.advance();
      loadingCanvas.advance();
      createSkybox();
      loadingCanvas.advance();
      loadingCanvas.advance();
      createCamera();
      loadingCanvas.advance();
      addZebraCrossings();
      createEnemies();
      createBuses();
      createBuildings();
      loadingCanvas.advance();
      addRoadSigns();
      loadingCanvas.advance();
      addParkObjects();
      loadingCanvas.advance();
   }

   /**
    * Resets all per-level state; the progress argument becomes ammo and glowFrames starts at 2.
    */
   private final void initLevel(int level, int phase, int progress, int bSc)
   {
      ammo = progress;
      score = 0;
      this.level = level;
      glowFrames = BURST_LOW;
      this.phase = phase;
      currentSlot = NO_INDEX;
      gameOver = false;
      won = false;
      started = false;
      firstSpawn = true;
      alerted = false;
      needsRebuild = true;
      showingHit = false;
      spawnDone = false;
      hitPending = false;
      markerActive = false;
      tutorialActive = false;
      bullets = MAGAZINE_SIZE;
      this.resetStats();
      resetCounters();

   }

   /**
    * Draws a new roundLimit and clears the round, alert and clearing state; advanceStage calls it
    * so each stage starts fresh.
    */
   private final void resetCounters()
   {
      roundLimit = MathUtil.randomInt(2, 4);
      roundCount = 0;
      alertCount = 0;
      stageCleared = false;
      clearing = false;
   }

   /**
    * Returns the tutorial text, not the timed message; getCaseMessage returns that one.
    */
   public final String getMessage()
   {
      return tutorialText;
   }

   /**
    * Steps on a timer measured from tutorialStart: 0 to 1 after 3000 ms, 1 to 2 after 3000 ms with
    * a line chosen by level, 2 to 3 after DEMO_TIMEOUT_MS with the text cleared, 3 to 4 after 3000
    * ms with a timed message, and step 4 ends the tutorial after another 3000 ms.
    */
   private final void updateTutorial()
   {
      long elapsed = gameTime - tutorialStart;

      switch (tutorialStep)
      {
         case ZERO_INDEX :
            if (elapsed > 3000)
            {
               tutorialStart = gameTime;
               tutorialStep = 1;
               tutorialText = Resources.getLine(78);
            }
            break;
         case 1 :
            if (elapsed > 3000)
            {
               tutorialStart = gameTime;
               tutorialStep = 2;
               tutorialText = Resources.getLine(74 + level);
            }
            break;
         case 2 :
            if (elapsed > DEMO_TIMEOUT_MS)
            {
               tutorialStart = gameTime;
               tutorialStep = 3;
               tutorialText = null;
            }
            break;
         case 3 :
            if (elapsed > 3000)
            {
               tutorialStart = gameTime;
               tutorialStep = 4;
               showMessage(Resources.getLine(80), 3000);
            }
            break;
         case 4 :
            if (elapsed > 3000)
               tutorialActive = false;
            break;
      }
   }

   public final boolean isTutorialActive()
   {
      return tutorialActive;
   }

   public final byte getTutorialStep()
   {
      return tutorialStep;
   }

   public final boolean hasStarted()
   {
      return started;
   }

   /**
    * Runs right after phase has been increased, so phase is the stage being entered. Phases 0 to 3
    * reload camera keys and counters, 3 also starts the path stage, and 4 ends the level.
    */
   private final void advanceStage()
   {
      switch (phase)
      {
         case 0 :
         case 1 :
         case 2 :
         case 3 :
            // A moving camera is toggled out before its animation restarts.
            if (cameraController.isMoving())
               cameraController.toggleZoom();
            cameraController.startAnimation();
            // Keys are loaded for phase - 1; moving from phase 0 to 1 calls loadKeys(level, 0).
            cameraController.loadKeys(level, phase - 1);
            // Clears stageCleared among others, so a cleared stage advances the phase only once.
            resetCounters();
            // Phase 3 starts the tutorial and the path stage, with FOV 6 for levels 2 and 3 and 12
            // for the others.
            if (phase == 3)
            {
               tutorialActive = true;
               tutorialStep = ZERO_INDEX;
               tutorialStart = gameTime;
               showMessage(Resources.getLine(79), 3000);
               started = true;
               if (level == BURST_LOW || level == 3)
                  cameraController.setTargetFov(6.0f);
               else cameraController.setTargetFov(12.0f);
               // The path enemy is spawned fresh by the next spawnTargets pass after started is
               // set.
               spawnDone = false;
               notifySoldiers();
               // actors becomes null here; updateSoldiers no longer reads it because started is
               // already true.
               disposeSoldiers();
            }
            messagePending = true;
            finished = true;
            break;
         case 4 : {
            // Phase 4 finishes the level: the stage record is checked and, in a campaign, progress
            // moves on.
            cameraController.resetView();
            checkStageRecord(level);
            // Levels wrap modulo 4; finishing level 3 gives 0, and then the stored progress is
            // deleted instead of saved.
            int nextLevel = (level + 1) % 4;

            if (SniperMIDlet.campaignRun)
            {
               if (nextLevel == 0)
                  SniperMIDlet.deleteStore(OPS_KEY);
               else saveRecord(nextLevel);
               // The next run starts from nextLevel with the current ammo and score.
               SniperMIDlet.setOpsProgress(nextLevel);
               SniperMIDlet.setOpsTarget(ammo);
               SniperMIDlet.setBonusLevel(score);
               SniperMIDlet.incrementUnlock();
            }

            // Reuses the duration of the last message shown.
            showMessage(Resources.getLine(30), messageDuration);
            gameOver = true;
            messagePending = true;
            finished = true;
         }
         break;
      }
   }

   /**
    * Each call consumes one round and frees one alert count, which is floored at 0. It is ignored
    * while clearing, after the stage is cleared, or when the camera is not interactive.
    */
   private final void countMiss()
   {
      if (clearing || !cameraController.isInteractive())
         return;
      if (stageCleared)
         return;
      roundCount++;
      adjustRounds(-1);
   }

   public final boolean isGameOver()
   {
      return gameOver;
   }

   public final boolean isWon()
   {
      return won;
   }

   public final boolean isMagazineEmpty()
   {
      return magazineEmpty;
   }

   public void resetStats()
   {
      shotCount = 0;
      hitCount = 0;
      killCount = 0;
      accuracy = 0f;
   }

   public final void incShots()
   {
      shotCount++;
   }

   public final void incHits()
   {
      hitCount++;
   }

   public final void incKills()
   {
      killCount++;
   }

   /**
    * Hits as a share of hits plus unscored shots: 3 hits and 1 unscored shot give 75. With both
    * counts 0 the float division gives NaN.
    */
   public final void computeAccuracy()
   {
      accuracy = (float) hitCount / (hitCount + shotCount) * 100.0f;
   }

   /**
    * The total is clamped at 0, so 300 plus a -500 penalty leaves 0.
    */
   public void addScore(int points) // score management
   {
      score += points;
      if (score < 0)
         score = 0;
      setMessagePending(true);
   }

   public final World getWorld()
   {
      return world;
   }

   public final int getBullets()
   {
      return bullets;
   }

   public final int getScore()
   {
      return score;
   }

   public final int getAmmo()
   {
      return ammo;
   }

   private final void updateSoldiers()
   {
      // Actors move only before started; after phase 3 the array is gone.
      if (!started)
         for (int i = 0; i < actors.length; i++)
            actors[i].update();
   }

   private final void disposeSoldiers()
   {
      for (int i = 0; i < actors.length; i++)
         actors[i].destroy();
      actors = null;
   }

   public final String getCaseMessage()
   {
      // The message stays visible for messageDuration ms inclusive, then null is returned.
      return gameTime - messageStart <= messageDuration ? message : null;
   }

   public final void showMessage(String text, long time)
   {
      messageStart = gameTime;
      this.messageDuration = time;
      this.message = text;
   }

   public final CameraController getCamera()
   {
      return cameraController;
   }

   private void createCamera()
   {
      // The 176 by 152 size is also the space randomizeCrosshair centres on.
      cameraController = new CameraController(176, 152, level, phase, demo);
      world.addChild(cameraController.getGroup());
      world.setActiveCamera(cameraController.getCamera());
   }

   /**
    * One Actor per keyframes path of the level, placed at the path's first key, following it from
    * key 0 without ping-pong.
    */
   private final void createBuses()
   {
      actors = new Actor[keyframes[level].length];

      for (int i = 0; i < keyframes[level].length; i++)
      {
         actors[i] = new Actor(i);
         actors[i].init(Actor.TYPE_SPECIAL, Actor.VEHICLE_BUS, keyframes[level][i][0].getX(), keyframes[level][i][0].getY(), keyframes[level][i][0].getZ(), 1.0f, 0, cameraController.getGroup(), world);
         actors[i].setPath(keyframes[level][i], 0);
         actors[i].setPingPong(false);
      }
   }

   private final void createBuildings()
   {
      Mesh building;
      // Caches one loaded mesh per type code 10 to 14 at index code minus 10, so each file is
      // loaded at most once and every building is a duplicate.
      Mesh[] usedBuilding = new Mesh[5];
      int length = BUILDING_TYPES[level].length;
      Bounds3D bounds;
      AnimatedSprite lamp;
      float[][] posBase;
      float yOffs = 0.f;
	  // Group id passed to loadGroupMesh for every building file.
	  int partCount = 29;
      String path;
      for (int i = 0; i < length; i++)
      {
         switch (BUILDING_TYPES[level][i])
         {
            case 10 :
               path = "/r/mesh_buildingA.m3g";
               if (usedBuilding[0] == null) usedBuilding[0] = SniperMIDlet.loadGroupMesh(path, partCount);
               building = (Mesh) usedBuilding[0].duplicate();
               break;
            case 11 :
               path = "/r/mesh_buildingB.m3g";
			   if (usedBuilding[1] == null) usedBuilding[1] = SniperMIDlet.loadGroupMesh(path, partCount);
               building = (Mesh) usedBuilding[1].duplicate();
               break;
            case 12 :
               path = "/r/mesh_buildingC.m3g";
			   if (usedBuilding[2] == null) usedBuilding[2] = SniperMIDlet.loadGroupMesh(path, partCount);
		       building = (Mesh) usedBuilding[2].duplicate();
               break;
		    case 13 :
		       path = "/r/mesh_buildingD.m3g";
		       if (usedBuilding[3] == null) usedBuilding[3] = SniperMIDlet.loadGroupMesh(path, partCount);
		       building = (Mesh) usedBuilding[3].duplicate();
               break;
	        case 14 :
			   path = "/r/mesh_buildingE.m3g";
			   if (usedBuilding[4] == null) usedBuilding[4] = SniperMIDlet.loadGroupMesh(path, partCount);
			   building = (Mesh) usedBuilding[4].duplicate();
			   break;
            	default :
				   building = null;
					break;
          }
	      SniperMIDlet.placeMesh(BUILDING_POSITIONS[level][i].getX(), BUILDING_POSITIONS[level][i].getY(), BUILDING_POSITIONS[level][i].getZ(), 1.0f, BUILDING_ROTATIONS[level][i], building);
	      SniperMIDlet.setMeshFlags(true, true, building);
	      // Bounds come from the placed, rotated mesh so the four corners follow the building's
	      // orientation.
	      bounds = Bounds3D.fromMesh(building, BUILDING_POSITIONS[level][i].getX(), BUILDING_POSITIONS[level][i].getY(), BUILDING_POSITIONS[level][i].getZ(), BUILDING_ROTATIONS[level][i]);
	      posBase = Actor.computeCorners(bounds);
	      // create lamps
	      for (int j = 0; j < 4; j++)
          {
	         lamp = new AnimatedSprite(textures[6], cameraController.getGroup(), 0.2f, 0.5f, false);
	         // Each of the four corner sprites sits at the building position plus a corner offset,
	         // 0.01 above that corner's Y.
	         lamp.setPosition(BUILDING_POSITIONS[level][i].getX() + posBase[j][0], posBase[j][1] + yOffs + 0.01f, BUILDING_POSITIONS[level][i].getZ() + posBase[j][2]);
	         lamp.setActive(true);
	         world.addChild(lamp.getMesh());
          }
	      world.addChild(building);
      }
      building = null;
      System.gc();
   }

   private void createSkybox()
   {
      Mesh mesh = SniperMIDlet.loadGroupMesh("/r/mesh_skybox.m3g", 19);
      // The skybox is lowered by 4.75 below the ground level of the scene.
      float yOffset = -4.75f;
      SniperMIDlet.placeMesh(0, yOffset, 0, 1.0f, 0, mesh);
      SniperMIDlet.setMeshFlags(false, true, mesh);
      world.addChild(mesh);
      mesh = null;
      System.gc();
   }

   /**
    * Casts from the camera's current position along its view direction; the pick scope -1 matches
    * every node. A ray that hits nothing records no shot at all.
    */
   private final void fireFromCamera(CameraController cam)
   {
      RayIntersection intersection = new RayIntersection();
      float[] origin = cam.getPositionSnapshot();
      float[] direction = cam.getViewDirection();

      if (world.pick(-1, origin[0], origin[1], origin[2], direction[0], direction[1], direction[2], intersection))
         handleRayHit(intersection);
   }

   /**
    * Changes ammo by healthDiff; reaching exactly 0 resets a moving camera and sets won, after
    * which updateGame returns at once.
    */
   private final void adjustHealth(int healthDiff)
   {
      setMessagePending(true);
      ammo += healthDiff;
      if (ammo == 0)
      {
         if (cameraController.isMoving())
            cameraController.resetView();
         won = true;
      }
   }

   /**
    * Runs on restart. Restores bullets to MAGAZINE_SIZE and clears magazineEmpty and specialBullets.
    */
   private final void refillMagazine()
   {
      bullets = MAGAZINE_SIZE;
      if (specialBullets)
         specialBullets = false;
      magazineEmpty = false;
      setFinished(true);
   }

   /**
    * Each shot decrements bullets unless cheatAmmo is set. With MAGAZINE_SIZE at 6, the sixth shot
    * sets magazineEmpty, which blocks further shots until refillMagazine. Reaching zero also
    * clears specialBullets unless cheatSpecialBullets is set.
    */
   private void spendBullet()
   {
      if (!SniperMIDlet.cheatAmmo)
      {
         if (bullets > ZERO_INDEX) bullets--;	
		 if (bullets == ZERO_INDEX)
         {
            magazineEmpty = true;
	        if (specialBullets && !SniperMIDlet.cheatSpecialBullets) specialBullets = false;
         }
         else magazineEmpty = false;
	     setMessagePending(true);		
	  }
   }

   /**
    * The refill waits for the next updateGame; the camera dip started here is what computeZoom
    * follows.
    */
   public void requestLevelRestart()
   {
      restartRequested = true;
      cameraController.startDip();
   }

   /**
    * Reuses explosionA as the hit marker, played at the enemy's position.
    */
   public final void showTargetMarker(Enemy enemy)
   {
      explosionA.setPosition(enemy.getPosition().getX(), enemy.getPosition().getY(), enemy.getPosition().getZ());
      explosionA.setActive(true);
      explosionA.setPlaying(true);
      markerActive = true;
   }

   public boolean isBusy()
   {
      if (cameraController.isBusy()) return true;
      return false;
   }

   public final int getBaseRank()
   {
      return 0;
   }
 
   /**
    * Maps the camera transition to a value: dipping goes from 180 to 78, returning from 78 to 180,
    * holding stays 78, and otherwise it is 0. At progress 0.5 both dipping and returning give 129.
    */
   public final int computeZoom()
   {
      int base = 0;

      if (cameraController.isDipping())
      {
         int from = 180, to = 78;
         base = from + (int)(cameraController.getProgress() * (to - from));
      }
      else if (cameraController.isReturning())
      {
         int from = 180, to = 78;
         base = to + (int)(cameraController.getProgress() * (from - to));
      }
      else if (cameraController.isHolding())
      {
         int from = 78, to = 78;
         base = to + (int)(cameraController.getProgress() * (from - to));
      }

      return base;
   }

   public void requestUpdate()
   {
      updateRequested = true;
   }

   /**
    * Redraws until the slot is neither in use nor the one freed last, then marks it used. The
    * random bound is len - 1 with len 5.
    */
   private final int pickRandomSlot()
   {
      int len = slotUsed.length;

      currentSlot = MathUtil.randomInt(0, len - 1);
      while (slotUsed[currentSlot] ||
             previousSlot == currentSlot)
         currentSlot = MathUtil.randomInt(0, len - 1);
      slotUsed[currentSlot] = true;

      return currentSlot;
   }
   
   /**
    * A roll of 1 or 2 gives tier 2, which spawns pickups; anything higher gives tier 1.
    */
   private final int rollDifficulty() // random rolls
   {
      if (MathUtil.randomInt(1, 10) <= BURST_LOW)
         return BURST_LOW;
      return 1;
   }

   /**
    * Tier 1 gives skins 50 to 53, which have hit boxes; tier 2 gives the pickup codes 60 to 63
    * handled by onHitTarget; any other tier gives -1.
    */
   private final int pickRandomTarget(int tier)
   {
      switch (tier)
      {
         case 1 :
            return MathUtil.randomInt(50, 53);
         case 2 :
            return MathUtil.randomInt(60, 63);
         default :
            return -1;
      }
   }

   /**
    * Only tier-1 skins 51 to 53 count toward alertCount; skin 50 and every pickup do not.
    */
   private final boolean isTargetType(int tier, int targetType)
   {
      if (tier != 1)
         return false;
      switch (targetType)
      {
         case 50 :
           return false;
         case 51 :
         case 52 :
         case 53 :
        	 return true;
      }
      return false;
   }

   /**
    * Adds r to alertCount and clamps the sum at 0.
    */
   private final void adjustRounds(int r)
   {
     alertCount = alertCount + r;
     if (alertCount < 0)
        alertCount = 0;
   }

   /**
    * Takes enemies from the ring until it yields null. After started only the path enemy is set
    * up, once. Before that each enemy gets a random free slot, tier and type; a counted type is
    * refused, ending the pass, when alertCount has reached roundLimit - roundCount, except on the
    * first pass.
    */
   public final void spawnTargets()
   {
      int tier;
      float extraOffset;
      Enemy enemy;
      int targetType;

      for (enemy = firstEnemy(); enemy != null; enemy = firstEnemy())
         if (started)
         {
            // The path enemy uses the level's route table; level 2 makes it ping-pong along the
            // route.
            if (!spawnDone)
            {
               enemy.initScene(3, 30 + level, 0f, 0f, 0f, 1.0f, 0, cameraController.getGroup(), world);
               enemy.setPath(Actor.PATH_TABLES[level], ROUTE_COUNTS[level]);
               enemy.randomizeIntervals(gameTime);
			   if (level == BURST_LOW) enemy.setPingPong(true); 
			   else enemy.setPingPong(false); 
               // Returning here also leaves firstSpawn unchanged.
               spawnDone = true; 
			   return;			
            }
            return;
         }
         else
         {
            int slot = pickRandomSlot();
            // phase is below 3 here, because started is already true from phase 3 on.
            Vector3 pos = TARGET_SLOTS[level][phase][slot];
            tier = rollDifficulty();
            // Pickups are placed 0.05 higher than the slot point.
            if (tier == BURST_LOW) extraOffset = 0.05f;
			else extraOffset = 0.f;
            targetType = pickRandomTarget(tier);

            // The first pass spawns every type without the limit check, but counted types still
            // raise alertCount.
            if (firstSpawn)
            {
               enemy.initScene(tier, targetType, pos.getX(), pos.getY() + extraOffset, pos.getZ(), 1.0f, 0, cameraController.getGroup(), world);
               enemy.startCountdown(gameTime);
               if (isTargetType(tier, targetType))
                  adjustRounds(1);
            }
            else
            {
               if (isTargetType(tier, targetType))
               {
                  // Example: roundLimit 3, roundCount 1 and alertCount 2 give 2 >= 2, so no more
                  // counted targets spawn in this pass. The slot picked above is already marked
                  // used.
                  if ((alertCount >= roundLimit - roundCount)) return;
                  enemy.initScene(tier, targetType, pos.getX(), pos.getY() + extraOffset, pos.getZ(), 1.0f, 0, cameraController.getGroup(), world);
                  enemy.startCountdown(gameTime);
                  adjustRounds(1);
               }
               else
               {
                  enemy.initScene(tier, targetType, pos.getX(), pos.getY() + extraOffset, pos.getZ(), 1.0f, 0, cameraController.getGroup(), world);
                  enemy.startCountdown(gameTime);
               }
            }
            // Stores the slot in the enemy so updateTargets can free it when the enemy stops
            // running.
            enemy.setMode(slot);
         }
      // Cleared only when the loop ends normally, not after an early return.
      if (firstSpawn)
         firstSpawn = false;
      return;
   }

   /**
    * Hands enemies that stopped running back to the ring, freeing their spawn slots and making the
    * freed slot previousSlot so it is not reused at once.
    */
   private final void updateTargets()
   {
      Enemy enemy, next;

      // next is read before addEnemy moves the enemy into the other chain.
      for (enemy = (Enemy) enemyRing.getFirst(); enemy != null; enemy = next)
      {
         next = (Enemy) enemy.getNext();
         if (!enemy.isRunning())
         {
            int slot = enemy.getMode();
            previousSlot = slot;
            slotUsed[slot] = false;
            switch (enemy.getType())
            {
              // Types 1 and 2 have their animation stopped before being handed back.
              case 1 :
              case 2 :
                 enemy.stopAnimation();
                 break;
            }
            addEnemy(enemy);
         }
      }
   }

   /**
    * Order matters: finished enemies are returned first so their slots are free before spawning,
    * then collisions, deaths and target arrivals are checked.
    */
   public final void updateLevel()
   {
      if (!gameOver)
      {
         updateTargets();
         // Spawning is suspended once the counted targets reach roundLimit - roundCount, while the
         // stage is clearing or cleared, or when the camera is not interactive.
         if (!(alertCount < roundLimit - roundCount) || (clearing || !cameraController.isInteractive()) || stageCleared) {} 
         else spawnTargets();
         checkCollisions();
         // Death updates pause while a hit is pending.
         if (started && !hitPending)
            processDeaths();
         checkTargetReach();
      }
      else showMessage(Resources.getLine(30), MESSAGE_MS);
   }

   /**
    * Advances the animator of each type-1 enemy; on its last frame shot type 2 prepares to fire
    * and shot type 3 completes its target, which starts clearing once roundCount equals
    * roundLimit.
    */
   private final void checkTargetReach()
   {
      Enemy enemy;

      for (enemy = (Enemy) enemyRing.getFirst(); enemy != null; enemy = (Enemy) enemy.getNext())
         switch (enemy.getType())
         {
            case 1 :
               enemy.getAnimator().update(gameTime);
               if (enemy.getAnimator().isLastFrame())
               {
                  switch (enemy.getShotType())
                  {
                     case 2 :
                        enemy.prepareWeapon();
                        break;
                     case 3 :
                        enemy.markTargetDone(0);
						if (roundCount == roundLimit)
                        {
                           clearing = true;
                           clearStart = gameTime;
                        }
                        break;
                  }
               }
               break;
         }
   }

   /**
    * Only type-3 enemies are updated here.
    */
   private final void processDeaths()
   {
      Enemy enemy;

      for (enemy = (Enemy) enemyRing.getFirst(); enemy != null; enemy = (Enemy) enemy.getNext())
         switch (enemy.getType())
         {
            case 3 :
               enemy.update();
               break;
         }
   }

   /**
    * An enemy whose aim lands costs one ammo and jitters the crosshair, then opens a 2000 ms
    * alert. During the alert, further aim hits cost nothing. The same applies while busy, while a
    * hit is being shown, or while cheatGodMode is set.
    */
   private final void checkCollisions()
   {
      Enemy enemy;

      for (enemy = (Enemy) enemyRing.getFirst(); enemy != null; enemy = (Enemy) enemy.getNext())
         if (enemy.updateAim(cameraController.getCamera(), cameraController.getTransform()))
            if (!alerted && !isBusy() && !showingHit && !SniperMIDlet.cheatGodMode)
            {
               adjustHealth(-1);
			   Display.getDisplay(midlet).vibrate(500);
               randomizeCrosshair();
               alertStart = gameTime;
               alerted = true;
            }
            else if (showingHit && !isBusy())
            {
               showMessage(Resources.getLine(64), MESSAGE_MS);
               showingHit = false;
               messagePending = true;
            }

      // The alert ends on the first frame more than ALERT_MS after it began: with alertStart 10000
      // it clears once gameTime passes 12000.
      if (alerted && gameTime - alertStart > ALERT_MS)
         alerted = false;
   }

   /**
    * Draws every enemy with the camera and its transform, passing whether the camera is moving.
    */
   public final void render(Graphics g)
   {
      Enemy enemy;
      boolean moving = cameraController.isMoving();

      for (enemy = (Enemy) enemyRing.getFirst(); enemy != null; enemy = (Enemy) enemy.getNext())
         enemy.draw(g, cameraController.getCamera(), cameraController.getTransform(), moving);
   }

   /**
    * Plays explosionA at the pickup point, then every moving enemy fires back, uses a round and
    * adds SCORE_ARM; two moving enemies give +200 and roundCount + 2.
    */
   private final void onShot(float x, float y, float z)
   {
      Enemy enemy;

      explosionA.setPosition(x, y, z);
      explosionA.setActive(true);
      explosionA.setPlaying(true);
      for (enemy = (Enemy) enemyRing.getFirst(); enemy != null; enemy = (Enemy) enemy.getNext())
         if (enemy.isInMotion())
         {
            enemy.fireWeapon();
            countMiss();
            addScore(SCORE_ARM);
         }
   }

   /**
    * Makes each moving enemy fire and hides type-3 enemies; called when the hit marker ends and
    * when phase 3 begins.
    */
   private final void notifySoldiers()
   {
      Enemy enemy;

      for (enemy = (Enemy) enemyRing.getFirst(); enemy != null; enemy = (Enemy) enemy.getNext())
         if (enemy.isInMotion())
         {
            enemy.fireWeapon();
            if (enemy.getType() == 3)
               enemy.hideAll();
         }
   }

   private final void updateExplosionA()
   {
      // Uses getTime, which returns the same static gameTime as the other sprite updates.
      explosionA.update(getTime());
      // On the last frame: as the marker it repeats while glowFrames lasts, then ends the marker
      // and notifies enemies; otherwise the explosion just stops.
      if (explosionA.isLastFrame())
         if (hitPending && markerActive)
         {
            // glowFrames is set only by initLevel, so once it reaches 0 later markers in the level
            // end on their first last frame.
            if (glowFrames > 0)
            {
               explosionA.setActive(true);
               glowFrames--;
            }
            else
            {
               // Clearing markerActive lets updateGame advance the phase on this same frame when
               // started.
               markerActive = false;
               explosionA.setActive(false);
               // The sequence is re-armed at 100 instead of the 50 used when it was created.
               explosionA.playSequence(0, 7, false, 100);
               notifySoldiers();
            }
         }
         else
         {
            explosionA.setActive(false);
            explosionA.playSequence(0, 7, false, 100);
         }
   }

   /**
    * Despite the name this steps explosionB, the effect placed by placeSpark.
    */
   private final void updateSparkA()
   {
      explosionB.update(gameTime);
      if (explosionB.isLastFrame())
         explosionB.setActive(false);
   }

   /**
    * Steps sparkSprite, the impact mark placed by placeDecal.
    */
   private final void updateSparkB()
   {
      sparkSprite.update(gameTime);
      if (sparkSprite.isLastFrame())
         sparkSprite.setActive(false);
   }

   /**
    * 60 adds one ammo. 61 blasts every moving enemy at 100 each. 62 sets showingHit until the next
    * aim collision. 63 sets specialBullets and restores bullets.
    */
   private final void onHitTarget(int targetType, float x, float y, float z)
   {
      setFinished(true);
      switch (targetType)
      {
         case 60 :
            showMessage(Resources.getLine(62), MESSAGE_MS);
            adjustHealth(1);
            return;
         case 61 :
            showMessage(Resources.getLine(60), MESSAGE_MS);
            onShot(x, y, z);
            return;
         case 62 :
             showingHit = true;
             showMessage(Resources.getLine(63), MESSAGE_MS);
             return;
         case 63 :
             specialBullets = true;
             bullets = MAGAZINE_SIZE;
             showMessage(Resources.getLine(61), MESSAGE_MS);
             return;
      }
   }

   /**
    * Dispatches on the user object of the hit mesh: AnimTag is an enemy body, EffectTag a pickup,
    * Countdown a countdown object, and any other mesh a miss with an impact mark.
    */
   private final void handleRayHit(RayIntersection ri)
   {
      int enemyIndex;
      int hitZone; // hit zones
      boolean penaltyApplied;
      float[] pos = new float[4];
      // A hit on any node that is not a Mesh only counts as an unscored shot.
      Node hitObj = ri.getIntersected();

      if (hitObj instanceof Mesh)
      {
         Mesh electedMesh = (Mesh) hitObj;
         Object userMeshObj = hitObj.getUserObject();

         hitDistance = ri.getDistance();
         float[] origin = cameraController.getPositionSnapshot();
         float[] direction = cameraController.getViewDirection();

         // Rebuilds the hit point from the camera ray: origin (0, 1, 0), direction (0, 0, -1) and
         // distance 2.5 give (0, 1, -2.5).
         hitX = origin[0] + direction[0] * hitDistance;
         hitY = origin[1] + direction[1] * hitDistance;
         hitZ = origin[2] + direction[2] * hitDistance;

         if (userMeshObj instanceof AnimTag) // targets
         {
            AnimTag tag = (AnimTag) userMeshObj;
            enemyIndex = tag.getSlot();
            // Size and top-left corner come from the bounds of the enemy's first object, giving
            // the frame that hitTest scales into its grid.
            float height = Math.abs(enemies[enemyIndex].getObject(0).getMax().getY() - enemies[enemyIndex].getObject(0).getMin().getY());
            float width = Math.abs(enemies[enemyIndex].getObject(0).getMax().getX() - enemies[enemyIndex].getObject(0).getMin().getX());
            float originX = enemies[enemyIndex].getObject(0).getMin().getX();
            float originY = enemies[enemyIndex].getObject(0).getMax().getY();

            hitZone = hitTest(hitX, hitY, width, height, originX, originY, enemies[enemyIndex].getSubtype(), enemyIndex);
            // Shooting an enemy that is not in motion costs PENALTY_SCORE, counts an unscored shot
            // and makes it fire back, whatever zone was hit.
            if (!enemies[enemyIndex].isInMotion())
            {
               incShots();
               addScore(PENALTY_SCORE);
               showMessage(Resources.getLine(72), MESSAGE_MS);
               enemies[enemyIndex].fireWeapon();
            }
            else
            {
               switch (hitZone)
               {
               // Zones 0 to 5 each add their score, call applyHit unless special bullets are on,
               // show the points, restart the hit window and count a hit.
               case 0 :
                  lastHitCode = hitZone;
                  addScore(SCORE_HEAD);
                  // Only the head zone adds a kill.
                  incKills();
                  // While specialBullets or cheatSpecialBullets is set, applyHit is skipped and treated as false,
                  // which makes the enemy fire back below.
                  if (specialBullets || SniperMIDlet.cheatSpecialBullets)
                     penaltyApplied = false;
                  else penaltyApplied = tag.applyHit(lastHitCode);
                  showMessage(Resources.getLine(27), MESSAGE_MS);
                  resetTimer();
                  incHits();
                  break;
               case 1 :
                  lastHitCode = hitZone;
                  addScore(SCORE_CHEST);
                  if (specialBullets || SniperMIDlet.cheatSpecialBullets)
                     penaltyApplied = false;
                  else penaltyApplied = tag.applyHit(lastHitCode);	
                  showMessage("250", MESSAGE_MS);
                  resetTimer();
                  incHits();
                  break;
               case 2 :
                  lastHitCode = hitZone;
                  addScore(SCORE_ARM);
                  if (specialBullets || SniperMIDlet.cheatSpecialBullets) penaltyApplied = false;
                  else penaltyApplied = tag.applyHit(lastHitCode);
                  showMessage("100", MESSAGE_MS);
                  resetTimer();
                  incHits();
                  break;
               case 3 :
                  lastHitCode = hitZone;
                  addScore(SCORE_LEG);
                  if (specialBullets || SniperMIDlet.cheatSpecialBullets) penaltyApplied = false;
                  else penaltyApplied = tag.applyHit(lastHitCode);
                  showMessage("100", MESSAGE_MS);
                  resetTimer();
                  incHits();
                  break;
               case 4 :
                  lastHitCode = hitZone;
                  addScore(SCORE_ARM);
                  if (specialBullets || SniperMIDlet.cheatSpecialBullets) penaltyApplied = false;
                  else penaltyApplied = tag.applyHit(lastHitCode);
                  showMessage("100", MESSAGE_MS);
                  resetTimer();
                  incHits();
                  break;
               case 5 :
                  lastHitCode = hitZone;
                  addScore(SCORE_LEG);
                  if (specialBullets || SniperMIDlet.cheatSpecialBullets) penaltyApplied = false;
                  else penaltyApplied = tag.applyHit(lastHitCode);
                  showMessage("100", MESSAGE_MS);
                  resetTimer();
                  incHits();
                  break;
               // A miss inside the sprite (-1) or a pickup zone (10 to 15) counts as an unscored
               // shot; penaltyApplied is true so the enemy does not fire back.
               default: 
				  penaltyApplied = true;	
                  // A pickup zone also ends the enemy's bonus state, costs PENALTY_SCORE and sets
                  // its animator to frame 4.
                  if (hitZone >= 10)
                  {
                     enemies[enemyIndex].setBonus(false);
                     addScore(PENALTY_SCORE);
                     showMessage(Resources.getLine(72), MESSAGE_MS);
                     enemies[enemyIndex].getAnimator().setFrame(4);
                  }
	           incShots();
	           break;
		       }
				
               // The enemy fires back and a round is used when applyHit returned false or was
               // skipped, unless its shot type is 3.
               if (!penaltyApplied)
               {
                  if (enemies[enemyIndex].getShotType() != 3)
                  {
                     enemies[enemyIndex].fireWeapon();
                     countMiss();
                  }
               }
               else if (enemies[enemyIndex].getSubtype() == 52 && hitZone >= 0 && hitZone <= 5)
               {
                  // For subtype 52, a body hit where applyHit returned true triggers its special
                  // effect and an impact mark.
                  enemies[enemyIndex].fireSpecial();
                  placeDecal(hitX, hitY, hitZ);
               }
            }
         }
         else if (userMeshObj instanceof EffectTag)
         {
            EffectTag tag = (EffectTag) userMeshObj;
            int slot = tag.getSlot();
            // The pickup code is the enemy's subtype, handled at the enemy's target position
            // lowered by 0.1.
            onHitTarget(enemies[slot].getSubtype(), enemies[slot].getTargetPosition(-1).getX(), enemies[slot].getTargetPosition(-1).getY() - 0.1f, enemies[slot].getTargetPosition(-1).getZ());
            incHits();
            // An inactive tag after the hit completes the enemy's target.
            if (!tag.isActive())
               enemies[slot].markTargetDone(0);
         }
         else if (userMeshObj instanceof Countdown)
         {
            // For Countdown objects, getKind is the object kind. Only kinds
            // 72 and 73 score and tick.
            lastHitCode = -1;
            // The enemy index comes from the countdown itself, and an impact mark is placed for
            // every kind.
            Countdown countdown = (Countdown) userMeshObj;
            enemyIndex = countdown.getEnemyIndex();
            placeDecal(hitX, hitY, hitZ);
            boolean consumed;
            // Kinds other than 70 to 73 count nothing here but still reach the running check
            // below.
            switch (countdown.getKind())
            {
               case 70 :
                  incShots();
                  break;
               case 71 :
                  incShots();
                  break;
               case 72 :
               case 73 :
                  incHits();
                  addScore(SCORE_SMALL);
                  // tick is called once per hit; a false result completes this countdown target
                  // and plays explosionB on the enemy.
                  consumed = countdown.tick();
                  showMessage("50", MESSAGE_MS);
                  resetTimer();
                  enemies[enemyIndex].startFocus(countdown.getTargetIndex());
                  // When tick returns false, the enemy is finished with the countdown target and a
                  // spark is placed on it.
                  if (!consumed)
                  {
                     enemies[enemyIndex].markTargetDone(countdown.getTargetIndex());
                     placeSpark(enemies[enemyIndex]);
                  }
                  break;
            }
            // Any Countdown hit that leaves the enemy with no target pending starts the marker and
            // sets hitPending, which after start drives the next phase.
            if (!enemies[enemyIndex].isRunning())
            {
               showTargetMarker(enemies[enemyIndex]);
               hitPending = true;
            }
         }
         else
         {
            placeDecal(hitX, hitY, hitZ);
            incShots();
         }
      }
      else
       incShots();
   }

   /**
    * Plays explosionB at the enemy's position.
    */
   private final void placeSpark(Enemy enemy)
   {
      explosionB.setPosition(enemy.getPosition().getX(), enemy.getPosition().getY(), enemy.getPosition().getZ());
      explosionB.setActive(true);
      explosionB.setPlaying(true);
   }

   /**
    * Marks a bullet impact with the small spark sprite.
    */
   private final void placeDecal(float x, float y, float z)
   {
      sparkSprite.setPosition(x, y, z);
      sparkSprite.setActive(true);
      sparkSprite.setPlaying(true);
   }

   /**
    * Gives every enemy the current time; updateGame calls it once when a level is rebuilt.
    */
   private final void updateTargetsTime()
   {
      Enemy enemy;

      for (enemy = (Enemy) enemyRing.getFirst(); enemy != null; enemy = (Enemy) enemy.getNext())
         enemy.tick(gameTime);	
   }

   public final void update(long t)
   {
      if (demo)
         updateMenu(t);
      else updateGame(t);
   }

   /**
    * Demo loop: on a rebuild the camera animation restarts and actors get their paths again, then
    * camera and actors advance, and an interactive camera restarts the animation so the demo
    * repeats.
    */
   private final void updateMenu(long t)
   {
      gameTime = t;
      update();
      if (needsRebuild)
      {
         cameraController.startAnimation();
         for (int i = 0; i < actors.length; i++)
            actors[i].setPath(keyframes[level][i], 0);
         needsRebuild = false;
      }
	   
      cameraController.advanceAnimation();
      updateSoldiers();
      if (cameraController.isInteractive())
         cameraController.startAnimation();
      world.align(null);
   }

   /**
    * Returns at once after game over or a win, so gameTime and every timer freeze from then on.
    */
   private final void updateGame(long t)
   {
      if (gameOver || won)
         return;
      gameTime = t;
      update();
      if (needsRebuild)
      {
         updateTargetsTime();
         needsRebuild = false;
         showMessage(new StringBuffer().append(Resources.getLine(71)).append(level + 1).toString(), MESSAGE_MS);
      }

      // While the camera is not interactive, the world is aligned and the camera's sequenceDone
      // flag is cleared.
      if (!cameraController.isInteractive()) {
         world.align(null);
         if (cameraController.sequenceDone){
           cameraController.sequenceDone = false;
          }
       }

       cameraController.update();

       // The bob is applied only while the camera moves and ammo remains.
       if (ammo > 0 && cameraController.isMoving())
			cameraController.applyBob(randomOffset());

       // The tutorial replaces the level update; while clearing neither runs, so nothing spawns.
       if (tutorialActive) updateTutorial();
       else if (!clearing) updateLevel();

       // The shot is fired here rather than in input handling, after updateLevel, and only while
       // magazineEmpty is clear. Each shot goes through spendBullet first.
       if (updateRequested)
       {
          if (!magazineEmpty)
          {
            midlet.sound.playShot();			
            spendBullet();
            fireFromCamera(cameraController);
          }
          else showMessage(Resources.getLine(26), MESSAGE_MS);
          updateRequested = false;
       }

       // Refill runs after the shot, so a restart and a shot on the same frame still spend a
       // bullet first.
       if (restartRequested)
       {
          refillMagazine();
          restartRequested = false;
       }

       // Sprites and actors are stepped after the shot so effects placed this frame start at once.
       updateSoldiers();
       updateExplosionA();
       updateSparkA();
       updateSparkB();

       // Clearing ends 500 ms after clearStart: with clearStart 20000 the stage counts as cleared
       // once gameTime passes 20500.
       if (clearing && gameTime - clearStart > FLASH_MS / 4L)
        {
           stageCleared = true;
           clearing = false;
        }

       // After started, the phase advances when a hit is pending and the marker has finished,
       // which normally moves from 3 to 4 and ends the level.
       if (started)
           if (hitPending && !markerActive)
           {
	           phase++;
	           advanceStage();
           }
           else;
       else 
           if (stageCleared)
           {
	           showMessage(new StringBuffer().append(Resources.getLine(69)).append(phase + 1).append(Resources.getLine(70)).toString(), messageDuration);
               phase++;
               advanceStage();
           }
       // Aligns the world once more after every change made this frame.
       world.align(null);
   }

   /**
    * Moves the ring's head to its tail and returns what NodeRing yields; spawnTargets loops until
    * that is null.
    */
   public final Enemy firstEnemy()
   {
      return (Enemy) enemyRing.moveHeadToTail();
   }

   /**
    * Moves the enemy to the tail of the ring.
    */
   public final void addEnemy(Enemy enemy)
   {
      enemyRing.moveToTail(enemy);
   }

   public final static void setTime(long time)
   {
      GameLevel.gameTime = time;
   }

   public final static long getTime()
   {
      return gameTime;
   }

   public final static int getShots()
   {
      return shotCount;
   }

   public final static int getHits()
   {
      return hitCount;
   }

   /**
    * Recomputes and caches accuracy the same way as computeAccuracy.
    */
   public final static float getAccuracy()
   {
      accuracy = (float) hitCount / (hitCount + shotCount) * 100.0f;
      return accuracy;
   }

   public final static int getKills()
   {
      return killCount;
   }

   /**
    * Both bounds are inclusive: inRange(5, 5, 10) is true.
    */
   public final static boolean inRange(int value, int a, int b)
   {
      return value >= a && value <= b;
   }

   /**
    * Touching edges count as overlap: boxOverlap(16, 32, 1, 1, 14, 31, 10, 28) is true, and a cell
    * at x 24 still overlaps a box at 14 with width 10.
    */
   public final static boolean boxOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
   {
      return bx + bw >= ax && bx <= ax + aw && by + bh >= ay && by <= ay + ah;
   }
}
