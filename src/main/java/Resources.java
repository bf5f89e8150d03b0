/*
 * Holds resource paths, index constants and loading helpers: it turns classpath resources into
 * byte arrays, LCDUI images, M3G Image2D objects or sprite frames, and keeps the text lines of one
 * language file in a static array. loadLines reads a file through loadBytes, trims each line and
 * stores the result in lines, which getLine then reads, so loadLines must run before getLine can
 * return text. Most loaders catch every exception and answer null, leaving callers to check the
 * result.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;

public class Resources {

   /**
    * ID_0A and ID_0B both equal 0, so the two names select the same entry.
    */
   public static final int ID_0A = 0;
   public static final int ID_0B = 0;
   public static final int ID_1 = 1;
   public static final int ID_2 = 2;
   public static final int ID_3 = 3;
   public static final int ID_4 = 4;
   public static final int ID_5 = 5;
   public static final int ID_6 = 6;
   public static final int ID_7 = 7;
   public static final int ID_8 = 8;
   public static final int ID_9 = 9;
   public static final int ID_10 = 10;
   public static final int ID_11 = 11;
   public static final int ID_12 = 12;
   public static final int ID_13 = 13;
   public static final int ID_14 = 14;
   public static final int ID_15 = 15;
   public static final int ID_16 = 16;
   public static final int ID_17 = 17;
   public static final int ID_18 = 18;
   public static final int ID_19 = 19;
   public static final int ID_20 = 20;
   public static final int ID_21 = 21;
   public static final int ID_22 = 22;
   public static final int ID_23 = 23;
   public static final int ID_24 = 24;
   public static final int ID_25 = 25;
   public static final int ID_26 = 26;
   public static final int ID_27 = 27;
   public static final int ID_28 = 28;
   public static final int ID_29 = 29;
   public static final int ID_30 = 30;
   public static final int ID_31 = 31;
   public static final int ID_32 = 32;
   public static final int ID_33 = 33;
   public static final int ID_34 = 34;
   public static final int ID_35 = 35;
   public static final int ID_36 = 36;
   public static final int ID_37 = 37;
   public static final int ID_38 = 38;
   public static final int ID_39 = 39;
   public static final int ID_40 = 40;
   public static final int ID_41 = 41;
   public static final int ID_42 = 42;
   public static final int ID_43 = 43;
   public static final int ID_47 = 47;
   public static final int ID_48 = 48;
   /**
    * Parallel arrays: entry k starts at BRIEFING_FIRST_LINES[k] and spans BRIEFING_LINE_COUNTS[k]
    * values, so entry 0 covers 49 to 52 and entry 3 covers 55 to 57, together filling the range
    * between ID_48 and ID_58.
    */
   public static final int[] BRIEFING_FIRST_LINES = {49, 53, 54, 55};
   public static final int[] BRIEFING_LINE_COUNTS = {4, 1, 1, 3};
   public static final int ID_58 = 58;
   public static final int ID_59 = 59;
   public static final int ID_60 = 60;
   public static final int ID_61 = 61;
   public static final int ID_62 = 62;
   public static final int ID_63 = 63;
   public static final int ID_64 = 64;
   public static final int ID_65 = 65;
   public static final int ID_66 = 66;
   public static final int ID_67 = 67;
   public static final int ID_68 = 68;
   public static final int ID_69 = 69;
   public static final int ID_70 = 70;
   public static final int ID_71 = 71;
   public static final int ID_72 = 72;
   public static final int ID_73 = 73;
   public static final int ID_74 = 74;
   public static final int ID_75 = 75;
   public static final int ID_76 = 76;
   public static final int ID_77 = 77;
   public static final int ID_78 = 78;
   public static final int ID_79 = 79;
   public static final int ID_80 = 80;
   public static final int ID_81 = 81;
   public static final int ID_82 = 82;
   public static final int ID_83 = 83;
   public static final int ID_84 = 84;
   public static final int ID_85 = 85;
   public static final int ID_86 = 86;

   /**
    * The leading slash makes every path built on it absolute on the classpath, so resolution does
    * not depend on the package of the loading class.
    */
   public static final String RESOURCE_PREFIX = "/r/";

   /**
    * Bare names without the prefix; their order matches LANGUAGE_PROMPTS, so one index selects
    * both the file and the prompt shown for it.
    */
   public static final String[] LANGUAGE_FILES = {
    "english.txt",
    "french.txt",
    "german.txt",
    "italian.txt",
    "spanish.txt"
   };

   public static final String TREE_IMAGE = RESOURCE_PREFIX + "tree.png";
   public static final String STREETLAMP_IMAGE = RESOURCE_PREFIX + "streetlamp.png";
   public static final String EXPLOSION_IMAGE = RESOURCE_PREFIX + "explosion.png";
   public static final String INNOCENT_IMAGE = RESOURCE_PREFIX + "innocent.png";
   public static final String TERRORIST1_IMAGE = RESOURCE_PREFIX + "terrorist1.png";
   public static final String TERRORIST2_IMAGE = RESOURCE_PREFIX + "terrorist2.png";
   public static final String TERRORIST3_IMAGE = RESOURCE_PREFIX + "terrorist3.png";
   public static final String ENEMY_FIRE_IMAGE = RESOURCE_PREFIX + "enemyfire.png";
   public static final String SPARK_TEXTURE_IMAGE = RESOURCE_PREFIX + "sparkTexture.png";
   public static final String POWERUP_BULLETS_IMAGE = RESOURCE_PREFIX + "pwrupBullets.png";
   public static final String POWERUP_VEST_IMAGE = RESOURCE_PREFIX + "pwrupBulletProofVest.png";
   public static final String POWERUP_BOOM_IMAGE = RESOURCE_PREFIX + "pwrupBoom.png";
   public static final String POWERUP_LIFE_IMAGE = RESOURCE_PREFIX + "pwrupLife.png";
   public static final String MENU_IMAGE = RESOURCE_PREFIX + "menuImage.png";
   public static final String LOGO_IMAGE = RESOURCE_PREFIX + "logo.png";
   public static final String BULLET_HOLE_IMAGE = RESOURCE_PREFIX + "bullethole.png";
   public static final String SCOPE_IMAGE = RESOURCE_PREFIX + "scope.png";
   public static final String SILL_IMAGE = RESOURCE_PREFIX + "sill.png";
   public static final String WALL_IMAGE = RESOURCE_PREFIX + "wall.png";
   public static final String DISPLAY_IMAGE = RESOURCE_PREFIX + "display.png";
   public static final String BULLETS_IMAGE = RESOURCE_PREFIX + "bullets.png";
   public static final String MAGAZINE_IMAGE = RESOURCE_PREFIX + "magazine.png";
   public static final String CURSOR_IMAGE = RESOURCE_PREFIX + "cursor.png";
   public static final String IMPACT_ZONES_IMAGE = RESOURCE_PREFIX + "impactZones.png";
   public static final String UP_BANNER_IMAGE = RESOURCE_PREFIX + "upBanner.png";
   public static final String SMALL_FONT = RESOURCE_PREFIX + "smallfont_withoutstroke4d.nfont";
   public static final String SNIPER_FONT = RESOURCE_PREFIX + "Sniper-Ops-Font.nfont";
   public static final String BADGE_IMAGE = RESOURCE_PREFIX + "badge.png";
   public static final String BULLET_BAR_IMAGE = RESOURCE_PREFIX + "bulletBar.png";
   public static final String EMPTY_BAR_IMAGE = RESOURCE_PREFIX + "emptyBar.png";
   public static final String MAP_IMAGE = RESOURCE_PREFIX + "map.png";
   public static final String COP_IMAGE = RESOURCE_PREFIX + "cop.png";
   public static final String TANK_IMAGE = RESOURCE_PREFIX + "tank.png";
   public static final String CLIPBOARD_IMAGE = RESOURCE_PREFIX + "clipboard.png";
   public static final String CEMETERY_IMAGE = RESOURCE_PREFIX + "cementery.png";
   public static final String MESSAGE_FRAME_IMAGE = RESOURCE_PREFIX + "messageFrame.png";
   public static final String MENU_CURSOR_IMAGE = RESOURCE_PREFIX + "menuCursor.png";
   public static final String POWERUP_FRAME_IMAGE = RESOURCE_PREFIX + "pwrupFrame.png";
   public static final String ICON_BULLETS_IMAGE = RESOURCE_PREFIX + "iconBullets.png";
   public static final String ICON_VEST_IMAGE = RESOURCE_PREFIX + "iconBulletProofVest.png";
   public static final String ICON_BACK_IMAGE = RESOURCE_PREFIX + "iconBack.png";
   public static final String ICON_ACCEPT_IMAGE = RESOURCE_PREFIX + "iconAccept.png";
   public static final String TITLE_IMAGE = RESOURCE_PREFIX + "title.png";
   public static final String FLAG_RESOURCE = RESOURCE_PREFIX + "flag";
   public static final String WINDOW_CORNER_IMAGE = RESOURCE_PREFIX + "windowcorner.png";
   public static final String SKIP_IMAGE = RESOURCE_PREFIX + "skip.png";
   public static final String GRADES_IMAGE = RESOURCE_PREFIX + "grades.png";
   public static final String HELICOPTER_IMAGE = RESOURCE_PREFIX + "helicopter.png";
   public static final String SNIPER_FACE_IMAGE = RESOURCE_PREFIX + "sniperFace.png";
   public static final String BLADES_IMAGE = RESOURCE_PREFIX + "blades.png";
   public static final String BUILDINGS_IMAGE = RESOURCE_PREFIX + "buildings.png";
   public static final String SUN_IMAGE = RESOURCE_PREFIX + "sun.png";
   public static final String VISOR_IMAGE = RESOURCE_PREFIX + "visor.png";
   public static final String SPECIAL_BULLET_HEAD_IMAGE = RESOURCE_PREFIX + "specialBulletHead.png";
   public static final String HUMAN_BODY_IMAGE = RESOURCE_PREFIX + "humanBody.png";
   public static final String BLUEPRINT_RESOURCE = RESOURCE_PREFIX + "blueprint";
   public static final String MARK0_IMAGE = RESOURCE_PREFIX + "mark0.png";
   public static final String MARK1_IMAGE = RESOURCE_PREFIX + "mark1.png";
   public static final String DISTRICT_LOCKED_IMAGE = RESOURCE_PREFIX + "districtLocked.png";
   public static final String DISTRICT_UNLOCKED_IMAGE = RESOURCE_PREFIX + "districtUnlocked.png";
   public static final String STUDIO_LOGO_IMAGE = RESOURCE_PREFIX + "logoZed.png";

   public static final String ROAD_SIGNAL_MESH = RESOURCE_PREFIX + "mesh_roadsignal.m3g";
   public static final String SKYBOX_MESH = RESOURCE_PREFIX + "mesh_skybox.m3g";
   public static final String TANK_MESH = RESOURCE_PREFIX + "mesh_tank.m3g";
   public static final String HUMMER_MESH = RESOURCE_PREFIX + "mesh_hummer.m3g";
   public static final String ROBOT_MESH = RESOURCE_PREFIX + "mesh_robot.m3g";
   public static final String HOVERCRAFT_MESH = RESOURCE_PREFIX + "mesh_hovercraft2.m3g";
   public static final String BUS_MESH = RESOURCE_PREFIX + "mesh_bus.m3g";
   public static final String BUILDING_A_MESH = RESOURCE_PREFIX + "mesh_buildingA.m3g";
   public static final String BUILDING_B_MESH = RESOURCE_PREFIX + "mesh_buildingB.m3g";
   public static final String BUILDING_C_MESH = RESOURCE_PREFIX + "mesh_buildingC.m3g";
   public static final String BUILDING_D_MESH = RESOURCE_PREFIX + "mesh_buildingD.m3g";
   public static final String BUILDING_E_MESH = RESOURCE_PREFIX + "mesh_buildingE.m3g";
   public static final String PARK_MESH = RESOURCE_PREFIX + "mesh_park.m3g";
   public static final String ZEBRA_MESH = RESOURCE_PREFIX + "mesh_zebra.m3g";

   /**
    * The German entry writes its umlaut as a Unicode escape.
    */
   public static final String[] LANGUAGE_PROMPTS = {
    "CHOOSE YOUR LANGUAGE",    //english
    "CHOISIR VOTRE LANGUE",    //french
    "W\u00c4HLEN SIE IHRE SPRACHE", //german
    "SCEGLIERE LA SUA LINGUA", //italian
    "SELECCIONA TU IDIOMA"     //spanish
   };

   /**
    * Created lazily by getInstance; the instance methods loadBytes and readResource are reached
    * through it.
    */
   private static Resources instance;
   /**
    * Text of the last file read by loadLines, one entry per line, shared by all callers and
    * replaced on each load.
    */
   public static String[] lines;

   /**
    * Creates the shared object on the first call and returns that same object on every later call.
    */
   public static final Resources getInstance() {
      if (instance == null) {
         instance = new Resources();
      }

      return instance;
   }


   /**
    * Appends the text before each match followed by the replacement, then continues after the
    * match: source "a-b-c", pattern "-", replacement "+" appends "a+", then "b+", then the rest
    * "c", giving "a+b+c". An empty source or pattern is returned unchanged, which also keeps an
    * empty pattern, found at index 0 every time, from looping forever.
    */
   public static String replaceAll(String source, String pattern, String replacement) {
      if (source.length() == 0) return source;
      int patternSize = pattern.length();
      if (patternSize == 0)  return source;
      StringBuffer result = new StringBuffer();
      int currentCursor = source.indexOf(pattern);
      while (currentCursor != -1) {
         if (currentCursor != 0) {
            // The end index reduces to currentCursor, so this takes exactly the text ahead of the
            // match.
            result.append(source.substring(0, currentCursor - patternSize + pattern.length()) + replacement);
         } else {
            result.append(replacement);
         }
         source = source.substring(currentCursor + patternSize);
         currentCursor = source.indexOf(pattern);
      }
      result.append(source);
      return result.toString();
   }

   /**
    * Tries the name as given and then with a leading slash, returning the first read that
    * succeeds, or null when both fail.
    */
   public final byte[] loadBytes(String fileName) {
      int i;
      String[] names = new String[2];
      byte[] buffer = null; 
      names[0] = fileName;
      names[1] = "/" + fileName;
      for (i = 0; i < names.length; i++) {
         buffer = readResource(names[i]);
         if (buffer != null) {
            return buffer;
         }
      }
      return null;
   }

   private final byte[] readResource(String fileName) {
      try { 
         // When the resource is absent getResourceAsStream yields null, the first read then
         // throws, and the catch below turns that into a null result.
         DataInputStream in = new DataInputStream(getClass().getResourceAsStream(fileName));
         ByteArrayOutputStream file = new ByteArrayOutputStream();
         // Copies the stream in 100-byte chunks until read reports the end of the stream with -1.
         byte[] buffer = new byte[100];
         int read = in.read(buffer);
         while (read!=-1) {
            file.write(buffer, 0, read);
            read = in.read(buffer);
         }
         // Closed only after the full copy; the bytes come back as one array sized to the data
         // read.
         in.close();
         return file.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Any failure, such as a missing file, gives null instead of an exception.
    */
   public static final Image createImage(String imageName) {
      try {
         return Image.createImage(imageName);
      } catch (Exception e) {
         return null;
      }
   }

   public static final Image2D loadImage2D(String resourceName) {
      try {
         // Loader returns the root objects of the file; only the first is used, and if it is not
         // an Image2D the cast fails and null is returned.
         Object[] obts = Loader.load(resourceName);
         return (Image2D) obts[0];
      } catch (Exception e) {
         return null;
      }
   }
   
   /**
    * Cuts a sprite sheet into frameWidth by frameHeight frames in row-major order: a 64x32 sheet
    * with 16x16 frames gives 4 columns and 2 rows, so 8 frames at index row*4+col. Pixels past the
    * last whole column or row are dropped. Exceptions are swallowed, so a failure returns null if
    * it happens before the array is built, or an array whose later entries are null.
    */
   public static final Image2D[] splitImage(String resourceName, int stride, int frameWidth, int frameHeight) {
      Image pngImg;
      Image2D[] frameList  = null;
      try {
           pngImg = Image.createImage(resourceName);
           int sourceImageWidth = pngImg.getWidth();
           int sourceImageHeight = pngImg.getHeight();

           // Number of columns and rows of the sprite sheet
           int columnCount = sourceImageWidth / frameWidth;
           int rowCount = sourceImageHeight / frameHeight;
           frameList  = new Image2D[columnCount * rowCount];
           int[] rawData = new int[frameWidth * frameHeight];
           Image targetImage = Image.createImage(frameWidth, frameHeight);

           int x = 0;
           int y = 0;

           int frameNum = 0;

           for (int row = 0; row < rowCount; row++) {
              y = row * frameHeight;
              for (int col = 0; col < columnCount; col++) {
                 x = col * frameWidth;
                 // Scan length frameWidth packs the frame's pixels tightly into rawData, which is
                 // reused for every frame.
                 pngImg.getRGB(rawData, 0, frameWidth, x, y, frameWidth, frameHeight);
                 // true keeps the alpha channel, which Image2D.RGBA then carries into the frame.
                 Image sprites = Image.createRGBImage(rawData, frameWidth, frameHeight, true);
                 // Each frame becomes its own RGBA Image2D, stored in the order frameNum counts.
                 frameList[frameNum]  = new Image2D(Image2D.RGBA, sprites);
                 frameNum++;
              }
           }

      } catch (Exception e) {
      }
      return frameList;
   }

   /**
    * Same frame cutting as the path-based version but from an Image already loaded by the caller;
    * a zero frameWidth or frameHeight throws inside the try and yields null.
    */
   public static final Image2D[] splitImage(Image sourceImage, int stride, int frameWidth, int frameHeight) {
      Image2D[] frameList = null;
      try {
              int sourceImageWidth = sourceImage.getWidth();
              int sourceImageHeight = sourceImage.getHeight();

              // Number of columns and rows of the sprite sheet
              int columnCount = sourceImageWidth / frameWidth;
              int rowCount = sourceImageHeight / frameHeight;
              frameList  = new Image2D[columnCount * rowCount];

              // RGB data of a single frame
              int[] rawData = new int[frameWidth * frameHeight];

              Image targetImage = Image.createImage(frameWidth, frameHeight);

              int x = 0;
              int y = 0;

              int frameNumber = 0;

              for (int row = 0; row < rowCount; row++) {
                 y = row * frameHeight;
                 for (int col = 0; col < columnCount; col++) {
                    x = col * frameWidth;
                     sourceImage.getRGB(rawData, 0, frameWidth, x, y,
                                           frameWidth, frameHeight);
                     Image sprites = Image.createRGBImage(rawData, frameWidth, frameHeight, true);
                     frameList[frameNumber]  = new Image2D(Image2D.RGBA, sprites);
                     frameNumber++;
                 }
              }
      } catch (Exception e) {
      }
      return frameList;
   }

	/**
	 * Clears lines first, so a failed read leaves no stale text. loadBytes returns null for an
	 * absent resource, so the resource must exist for the String to be built. The bytes are
	 * decoded with the platform default encoding.
	 */
	public static boolean loadLines(String resourceName) {
      lines = null;
      String temp = new String(Resources.getInstance().loadBytes(resourceName));
      Tokenizer st = new Tokenizer(temp, '\n');
      // Sized from the tokenizer's count, then filled with one nextToken call per slot.
      lines = new String[st.count];
      for (int i = 0; i < lines.length; i++) {
         lines[i] = st.nextToken();
         // Drops a trailing carriage return so that files with CRLF line ends give the same lines
         // as files with LF line ends.
         if (lines[i].endsWith("\r")) {
            lines[i] = lines[i].substring(0, lines[i].length() - 1);
         }
      }
      return true;
	}

	public static final String getLine(int lineIndex) {
      // Returns null for a negative index or before any file is loaded; a non-negative index must
      // stay below lines.length.
      if (lineIndex >= 0 && lines != null) {
         return lines[lineIndex];
      } else {
         return null;
      }
	}
}
