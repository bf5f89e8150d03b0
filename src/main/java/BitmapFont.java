/*
 * Loads a bitmap font from a binary stream: a header of metrics, a table of image regions, a list
 * of region indices for each character, then the rest of the stream as an encoded image. It draws
 * text with Graphics.drawRegion, using Graphics-style anchor bits. After loading, the glyph
 * characters are sorted, so drawChar and charWidth can find them by binary search. wrapText splits
 * a char array into line records of start index, end index and pixel width, which the wrapped,
 * range and revealed drawing methods then place on screen. The reveal path keeps its text, box and
 * start time in fields, so setText, setStartTime and setRevealSpeed must be called before render.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
  public byte ascent;
  public byte descent;
  public byte charSpacing;
  public byte spaceWidth;
  public static final int regionX = 0;
  public static final int regionY = 1;
  public static final int regionWidth = 2;
  public static final int regionHeight = 3;
  public static final int regionOffsetX = 4;
  public static final int regionOffsetY = 5;
  public static final int modeA = 0;
  public static final int modeB = 1;
  public static final int modeC = 2;
  /**
   * Six shorts per region, addressed by the region constants: x, y, width and height in the image,
   * read as unsigned bytes, then signed x and y offsets.
   */
  private short[][] glyphRegions;
  /**
   * Parallel to glyphIndex: entry k pairs a character with the region rows drawn for it, and the
   * first of those rows gives its advance width. quickSort swaps both arrays together to keep each
   * pair aligned.
   */
  private char[] glyphChars;
  private short[][] glyphIndex;
  public Image image;
  public static final int lineWidthDefault = 10;
  /**
   * Set by render. drawRevealedLine draws a character only when its index in the whole array is at
   * most this value.
   */
  private int visibleCount;
  /**
   * Characters revealed per second, used by render.
   */
  private int revealSpeed;
  private int textX;
  private int textY;
  private int textWidth;
  private int textHeight;
  private int textAlign;
  private long startTime;
  private String text;

  public static BitmapFont load(byte[] paramArrayOfByte)
  {
    return load(new DataInputStream(new ByteArrayInputStream(paramArrayOfByte)));
  }

  /**
   * Reads the stream in a fixed order. A truncated stream makes a read throw EOFException, which
   * is an IOException, so the method returns null. An image that cannot be decoded makes
   * createImage throw IllegalArgumentException, which is not caught here.
   */
  public static BitmapFont load(DataInputStream paramDataInputStream)
  {
    BitmapFont localBitmapFont = new BitmapFont();
    try
    {
      localBitmapFont.ascent = (byte)paramDataInputStream.readUnsignedByte();
      localBitmapFont.descent = paramDataInputStream.readByte();
      // These three are read unsigned and then cast to byte, so any stored value above 127 becomes
      // negative. Descent alone is read signed.
      localBitmapFont.charSpacing = (byte)paramDataInputStream.readUnsignedByte();
      localBitmapFont.spaceWidth = (byte)paramDataInputStream.readUnsignedByte();

      // The count is a single unsigned byte, so there can be at most 255 regions.
      localBitmapFont.glyphRegions = new short[paramDataInputStream.readUnsignedByte()][6];
      for (int j = 0; j < localBitmapFont.glyphRegions.length; j++) {
        localBitmapFont.glyphRegions[j][regionX] = (short)paramDataInputStream.readUnsignedByte();
        localBitmapFont.glyphRegions[j][regionY] = (short)paramDataInputStream.readUnsignedByte();
        localBitmapFont.glyphRegions[j][regionWidth] = (short)paramDataInputStream.readUnsignedByte();
        localBitmapFont.glyphRegions[j][regionHeight] = (short)paramDataInputStream.readUnsignedByte();

        localBitmapFont.glyphRegions[j][regionOffsetX] = paramDataInputStream.readByte();
        localBitmapFont.glyphRegions[j][regionOffsetY] = paramDataInputStream.readByte();
      }

      // Each character is read with readChar as two big-endian bytes. It is followed by a one-byte
      // count of region indices, and each index is an unsigned byte pointing into glyphRegions.
      int i = paramDataInputStream.readUnsignedByte();
      localBitmapFont.glyphChars = new char[i];
      localBitmapFont.glyphIndex = new short[i][];
      for (int k = 0; k < localBitmapFont.glyphChars.length; k++)
      {
        char c = paramDataInputStream.readChar();

        int m = paramDataInputStream.readUnsignedByte();
        short[] arrayOfShort = new short[m];
        for (int j = 0; j < m; j++) {
          arrayOfShort[j] = (short)paramDataInputStream.readUnsignedByte();
        }
        localBitmapFont.glyphChars[k] = c;
        localBitmapFont.glyphIndex[k] = arrayOfShort;
      }

      // Everything left in the stream is the image. It is copied in 100-byte chunks until read
      // returns -1.
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();

      byte[] arrayOfByte = new byte[100];
      int n;
      for (n = paramDataInputStream.read(arrayOfByte); n != -1; n = paramDataInputStream.read(arrayOfByte)) {
        localByteArrayOutputStream.write(arrayOfByte, 0, n);
      }
      arrayOfByte = localByteArrayOutputStream.toByteArray();
      localByteArrayOutputStream.close();
      localByteArrayOutputStream = null;

      localBitmapFont.image = Image.createImage(arrayOfByte, 0, arrayOfByte.length);

      // Must run before any lookup, because binarySearch assumes glyphChars is in ascending order.
      localBitmapFont.sortGlyphs();

      return localBitmapFont;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }

    return null;
  }

  /**
   * Uses y directly as the first baseline, with no ascent added. Each line moves down by ascent
   * plus descent. Records with width 0 are not drawn but still take up a row.
   */
  public void drawLines(Graphics g, char[] c, int x, int y, int dx, int dy, int align, short[][] lines)
  {
    for (int i = 0; i < lines.length; i++)
    {
      if (lines[i][2] != 0) {
        drawLine(g, c, x, y, align, lines[i]);
      }
      y += this.descent + this.ascent;
    }
  }

  public short[][] drawWrapped(Graphics g, String str, int x, int y, int dx, int dy, int align)
  {
    return drawWrappedChars(g, str.toCharArray(), x, y, dx, dy, align);
  }

  /**
   * Shows dy / ascent - 1 lines, capped at the number of wrapped lines. With ascent 12, descent 3
   * and dy 100, that gives 7 lines, so k = 105. BOTTOM (0x20) puts the first baseline at y - 105.
   * VCENTER (0x2) puts it at y + 12 + (-5 >> 1), which is y + 9. An ascent of 0 makes the division
   * throw ArithmeticException. The method returns every wrapped line, including lines that were
   * not drawn.
   */
  public short[][] drawWrappedChars(Graphics g, char[] c, int x, int y, int dx, int dy, int align)
  {
    short[][] lines = wrapText(c, dx);

    int j = dy / this.ascent - 1;
    if (lines.length < j) {
      j = lines.length;
    }
    int k = j * (this.descent + this.ascent);
    int l;
    if ((align & 0x20) != 0)
      l = y - k;
    else if ((align & 0x2) != 0)
      l = y + this.ascent + (dy - k >> 1);
    else
      l = y + this.ascent;
    // Moves x to the right edge or the center of the box, so that drawLine can subtract the full
    // or half line width.
    if ((align & 0x8) != 0)
      x += dx;
    else if ((align & 0x1) != 0)
      x += dx / 2;

    for (int m = 0; m < j; m++) {
      if (lines[m][2] != 0) {
        drawLine(g, c, x, l, align, lines[m]);
      }
      l += this.descent + this.ascent;
    }
    return lines;
  }

  /**
   * Draws the lines from index from up to from + len - 1, clamped to the end of the array. The
   * first baseline is y + ascent, and there is no vertical anchoring.
   */
  public void drawLinesRange(Graphics g, char[] c, short[][] lines, int x, int y, int dx, int align, int from, int len)
  {
    int j = from + len;
    if (j > lines.length) {
      j = lines.length;
    }

    int k = y + this.ascent;

    if ((align & 0x8) != 0)
      x += dx;
    else if ((align & 0x1) != 0)
      x += dx / 2;

    for (int l = from; l < j; l++) {
      if (lines[l][2] != 0) {
        drawLine(g, c, x, k, align, lines[l]);
      }
      k += this.descent + this.ascent;
    }
  }

  /**
   * Shifts x left by the whole width for RIGHT (0x8) or half of it for HCENTER (0x1). It then
   * draws c[line[0]] through c[line[1]] inclusive, adding charSpacing after each character.
   */
  private void drawLine(Graphics g, char[] c, int x, int y, int align, short[] line) {
    if ((align & 0x8) != 0)
      x -= line[2];
    else if ((align & 0x1) != 0) {
      x -= line[2] / 2;
    }
    for (int i = line[0]; i < line[1] + 1; i++)
      x += drawChar(g, c[i], x, y) + this.charSpacing;
  }

  public int drawString(Graphics gfx, String string, int x, int y, int anchor)
  {
    return drawChars(gfx, string.toCharArray(), x, y, anchor);
  }

  /**
   * Vertical anchors move y to the baseline: TOP adds ascent, BOTTOM subtracts descent, and
   * VCENTER adds half the ascent. Otherwise y is taken as the baseline.
   */
  public int drawChars(Graphics gfx, char[] chars, int x, int y, int anchor)
  {
    if ((anchor & 0x10) != 0)
      y += this.ascent;
    else if ((anchor & 0x20) != 0)
      y -= this.descent;
    else if ((anchor & 0x2) != 0) {
      y += this.ascent / 2;
    }
    int j = 0;
    if ((anchor & 0x8) != 0) {
      j = measureString(chars);
      x -= j;
    } else if ((anchor & 0x1) != 0) {
      j = measureString(chars);
      x -= j / 2;
    }

    // When j is still 0 (left anchor, or a measured width of 0), the loop adds up the advances in
    // j, trailing spacing included. Otherwise j stays the measured width. For two 5-pixel glyphs
    // with spacing 1, left anchoring returns 12 and RIGHT returns 11.
    if (j == 0) {
      for (int i = 0; i < chars.length; i++)
        j += drawChar(gfx, chars[i], x + j, y) + this.charSpacing;
    }
    else {
      for (int i = 0; i < chars.length; i++) {
        x += drawChar(gfx, chars[i], x, y) + this.charSpacing;
      }
    }
    return j;
  }

  /**
   * A space always returns spaceWidth and draws nothing, even if the font has a space glyph. A
   * character with no glyph draws nothing and returns 0. Every listed region is drawn at the same
   * pen position, and the width returned is that of the first region.
   */
  public int drawChar(Graphics gfx, char c, int x, int y) {
    if (c == ' ') {
      return this.spaceWidth;
    }

    int k = binarySearch(c, 0, this.glyphChars.length - 1);
    if (k == -1) {
      return 0;
    }
    short[] idx = this.glyphIndex[k];

    int i = drawGlyph(gfx, this.glyphRegions[idx[0]], x, y);

    for (int j = 1; j < idx.length; j++) {
      drawGlyph(gfx, this.glyphRegions[idx[j]], x, y);
    }

    return i;
  }

  /**
   * x is the pen position and y the baseline. The region is drawn with its bottom edge offsetY
   * above the baseline. For y = 50, offsetY = -3 and height 10, the top is at 43 and the bottom at
   * 53. Anchor 20 is TOP|LEFT, and transform 0 means no transform.
   */
  private int drawGlyph(Graphics gfx, short[] region, int x, int y) {
    x -= region[regionOffsetX];
    y = y - region[regionOffsetY] - region[regionHeight];
    gfx.drawRegion(this.image, region[regionX], region[regionY], region[regionWidth], region[regionHeight], 0, x, y, 20);

    return region[regionWidth];
  }

  /**
   * With no characters this calls quickSort(0, -1), which still reads glyphChars[0]. So load
   * throws ArrayIndexOutOfBoundsException for a font that has no characters.
   */
  private void sortGlyphs()
  {
    quickSort(0, this.glyphChars.length - 1);
  }

  /**
   * Partition-exchange sort around the middle element, swapping each character together with its
   * index array. Duplicate characters end up next to each other, and binarySearch returns
   * whichever one it reaches first.
   */
  private void quickSort(int lo, int hi) {
    int i = lo;
    int j = hi;

    char pivot = this.glyphChars[((lo + hi) / 2)];
    do {
      while ((this.glyphChars[i] < pivot) && 
        (i < hi)) {
        i++;
      }
      while ((pivot < this.glyphChars[j]) && 
        (j > lo)) {
        j--;
      }
      if (i <= j) {
        char tempa = this.glyphChars[i];
        short[] tempb = this.glyphIndex[i];
        this.glyphChars[i] = this.glyphChars[j];
        this.glyphIndex[i] = this.glyphIndex[j];
        this.glyphChars[j] = tempa;
        this.glyphIndex[j] = tempb;
        i++;
        j--;
      }
    }while (i <= j);
    if (lo < j)
      quickSort(lo, j);
    if (i < hi)
      quickSort(i, hi);
  }

  /**
   * Row under a pixel offset from the top of the text block. With ascent 12 and descent 3, y = 40
   * gives row 2.
   */
  public int lineIndexAt(int y)
  {
    return y / (this.descent + this.ascent);
  }

  /**
   * length is the maximum line width in pixels. Each record is {first index, last index, width}. A
   * record emitted before any printable character stays {0, 0, 0}, and the draw methods skip it.
   * Trace with 5-pixel glyphs, spacing 1 and space 4 on "ab cd": xPosition goes 6, then 12; the
   * space sets cEnd 1 and width 11; c sets lastSpace 3. The last character closes the record as
   * {0, 4, 28}.
   */
  public short[][] wrapText(char[] data, int length) {
    Vector breaks = new Vector();
    int cStart = 0;
    int cEnd = 0;
    int lineWidth = 0;
    boolean mark = true;
    int xPosition = 0;
    int lastSpace = 0;
    // 'C' = inside a word, 'S' = after a space, 'N' = end of line
    int state = 0;

    for (int i = 0; i < data.length; i++) {
      char c = data[i];
      switch (c) {
      // Closes the current word before the space, so trailing spaces are not counted in lineWidth.
      case ' ':
        if (state == 67) {
          cEnd = i - 1;
          lineWidth = xPosition - this.charSpacing;
        }
        xPosition += this.spaceWidth + this.charSpacing;
        state = 83;
        break;
      // Forces a break. The range stops at i - 1, so the newline itself is never drawn.
      case '\n':
        cEnd = i - 1;
        lineWidth = xPosition - this.charSpacing;
        state = 78;
        break;
      default:
        // The first printable character after a break starts the line. A character that follows a
        // space or newline marks where a word begins, and the next line restarts there when a
        // break falls mid-word.
        if (mark) {
          cStart = i;
          mark = false;
        }
        if (state == 83)
          lastSpace = i;
        else if (state == 78) {
          lastSpace = i;
        }
        xPosition += charWidth(c) + this.charSpacing;
        state = 67;
      }
      // The last character always closes a line, whatever the state.
      if (i == data.length - 1) {
        cEnd = i;
        lineWidth = xPosition - this.charSpacing;
        state = 78;
      }
      if ((xPosition >= length) || (state == 78)) {
        short[] line = new short[3];
        if (!mark) {
          line[0] = (short)cStart;
          line[1] = (short)cEnd;
          line[2] = (short)lineWidth;
        }

        breaks.addElement(line);
        // If the pending word began at or before cEnd, the whole word went on the emitted line, so
        // the next character starts a fresh one. Otherwise the word begun at lastSpace carries
        // over to the next line.
        if (lastSpace <= cEnd) {
          mark = true;
        }
        else {
          cStart = lastSpace;
          xPosition -= (lastSpace - cEnd) * this.spaceWidth - 2;
        }
        // Removes the emitted width so that xPosition keeps only the width carried into the next
        // line.
        xPosition -= lineWidth + this.charSpacing;
      }
    }

    short[][] result = new short[breaks.size()][];
    Enumeration e = breaks.elements();
    for (int i = 0; i < result.length; i++) {
      result[i] = (short[])e.nextElement();
    }
    breaks = null;
    return result;
  }

  /**
   * Adds up the first-region widths with charSpacing between characters and none after the last.
   * Three 5-pixel glyphs with spacing 1 give 17. An empty array gives 0.
   */
  public int measureString(char[] c) {
    if (c.length < 1) {
      return 0;
    }
    int width = charWidth(c[0]);
    for (int i = 1; i < c.length; i++) {
      width += charWidth(c[i]) + this.charSpacing;
    }
    return width;
  }

  /**
   * A space with no glyph measures spaceWidth. A space that has a glyph uses the glyph's width,
   * unlike drawChar. Any other missing character is logged to stdout and counts as 0.
   */
  private int charWidth(char c) {
    short[] glyphRow = findGlyphRow(c, 0);
    if (glyphRow == null)
    {
      if (c == ' ') return this.spaceWidth;
      System.out.println(new StringBuffer().append("Character ").append(c).append(" not found (code ").append((int)c).append(")").toString());

      return 0;
    }
    return glyphRow[regionWidth];
  }

  /**
   * column selects which of the character's region indices to use.
   */
  private short[] findGlyphRow(char c, int column)
  {
    int k = binarySearch(c, 0, this.glyphChars.length - 1);
    if (k == -1) {
      return null;
    }
    return this.glyphRegions[this.glyphIndex[k][column]];
  }

  /**
   * Recursive search over the ascending glyphChars. Returns -1 once the range is empty.
   */
  private int binarySearch(char c, int lowIndex, int highIndex) {
    if (highIndex < lowIndex) {
      return -1;
    }
    int i = (lowIndex + highIndex) / 2;

    if (this.glyphChars[i] == c) {
      return i;
    }
    if (c < this.glyphChars[i])
    {
      return binarySearch(c, lowIndex, i - 1);
    }

    return binarySearch(c, i + 1, highIndex);
  }

  /**
   * Resets visibleCount, so nothing is revealed until the next render recomputes it.
   */
  public final void setStartTime(long startTime) {
    this.startTime = startTime;
    this.visibleCount = 0;
  }

  public final void setText(String str, int x, int y, int dx, int dy, int align)
  {
    this.text = str;
    this.textX = x;
    this.textY = y;
    this.textWidth = dx;
    this.textHeight = dy;
    this.textAlign = align;
  }

  /**
   * Zero or negative values fall back to 10 characters per second.
   */
  public final void setRevealSpeed(int chars)
  {
    if (chars <= 0)
      this.revealSpeed = 10;
    else
      this.revealSpeed = chars;
  }

  /**
   * elapsed is read on the same clock as startTime. For 2500 ms at 10 characters per second,
   * visibleCount is 25. Before the start time the count is negative, so no character is drawn.
   */
  public final void render(Graphics gfx, long elapsed)
  {
    this.visibleCount = ((int)((elapsed - this.startTime) * this.revealSpeed / 1000L));

    drawRevealed(gfx, this.text, this.textX, this.textY, this.textWidth, this.textHeight, this.textAlign);
  }

  public short[][] drawRevealed(Graphics gfx, String str, int x, int y, int dx, int dy, int align)
  {
    return drawRevealedChars(gfx, str.toCharArray(), x, y, dx, dy, align);
  }

  /**
   * Uses the same line count and anchoring as drawWrappedChars, but draws through
   * drawRevealedLine.
   */
  public short[][] drawRevealedChars(Graphics gfx, char[] c, int x, int y, int dx, int dy, int align)
  {
    short[][] lines = wrapText(c, dx);

    int j = dy / this.ascent - 1;
    if (lines.length < j) j = lines.length;
    int k = j * (this.descent + this.ascent);

    int l;
    if ((align & 0x20) != 0)
      l = y - k;
    else if ((align & 0x2) != 0)
      l = y + this.ascent + (dy - k >> 1);
    else
      l = y + this.ascent;
    if ((align & 0x8) != 0)
      x += dx;
    else if ((align & 0x1) != 0)
      x += dx / 2;

    for (int m = 0; m < j; m++) {
      if (lines[m][2] != 0) {
        drawRevealedLine(gfx, c, x, l, align, lines[m]);
      }
      l += this.descent + this.ascent;
    }
    return lines;
  }

  /**
   * Compares each index against the whole array, not the line, so the reveal flows from one line
   * into the next.
   */
  private void drawRevealedLine(Graphics gfx, char[] c, int x, int y, int align, short[] line) {
    if ((align & 0x8) != 0)
      x -= line[2];
    else if ((align & 0x1) != 0) {
      x -= line[2] / 2;
    }
    for (int i = line[0]; i < line[1] + 1; i++)
      if (i <= this.visibleCount) {
        x += drawChar(gfx, c[i], x, y) + this.charSpacing;
      }
  }
}
