/*
 * Draws frames cut from one sprite sheet image and picks the frame to show from elapsed time. A
 * load*Layout method fills two tables and then calls buildTimeline, which turns frame durations
 * into time ranges. Each sourceRects row is x, y, width and height in the sheet. Each frameTable
 * row is a source index, a destination x and y, and a duration in milliseconds. frameAt maps a
 * time to a frame index, and drawFrame draws that frame at its destination plus offsetX and
 * offsetY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {
    private static final short FRAME_W_SMALL = 5;
    private static final short FRAME_H_SMALL = 5;
    private static final short FRAME_W_MEDIUM = 9;
    private static final short FRAME_H_MEDIUM = 12;
    private static final short FRAME_W_LARGE = 9;
    private static final short FRAME_H_LARGE = 11;
    private static final short FRAME_SHORT = 6;
    private static final short FRAME_TALL = 23;
    short[][] sourceRects;
    short[][] frameTable;
    /**
     * One [start, end] pair per frame, in milliseconds from startTime; each end equals the next
     * frame's start.
     */
    long[][] timeline;
    Image sheetImage;
    /**
     * Frame found by the last frameAt call, where the next search begins.
     */
    short currentFrame = 0;
    short offsetX;
    short offsetY;
    long totalDuration = 0L;
    long startTime;
    boolean looping;

    public SpriteAnimation(Image sheetImage) {
        this.sheetImage = sheetImage;
    }

    // Builds the [start, end] time range of every frame from its duration.
    private void buildTimeline() {
        timeline = new long[frameTable.length][];
        long slot = 0L;
        long total = 0L;
        for (int i = 0; i < frameTable.length; i++) {
            slot = total;
            // Durations 50, 50, 50 give ranges [0, 50], [50, 100], [100, 150] and totalDuration
            // 150.
            total = slot + frameTable[i][3];
            timeline[i] = new long[] { slot, total };
        }
        totalDuration = total;
    }

    public final boolean drawAtTime(Graphics graphics, long time) {
        return drawFrame(graphics, frameAt(time));
    }

    public final boolean drawFrame(Graphics graphics, int frame) {
        if (frame >= 0 && frame < frameTable.length) {
            short sourceIndex = frameTable[frame][0];
            // Clips to the frame's destination box, then draws the whole sheet shifted so that
            // only the source rectangle shows there. The clip is intersected with the current one
            // and not restored, so callers reset it before drawing anything else.
            graphics.clipRect(frameTable[frame][1] + offsetX,
                    frameTable[frame][2] + offsetY,
                    sourceRects[sourceIndex][2],
                    sourceRects[sourceIndex][3]);
            graphics.drawImage(sheetImage,
                    frameTable[frame][1] - sourceRects[sourceIndex][0]
                            + offsetX,
                    frameTable[frame][2] - sourceRects[sourceIndex][1]
                            + offsetY,
                    0);
            return true;
        }
        // Out-of-range frames, including the -1 from frameAt, draw nothing and return false.
        return false;
    }

    public final boolean drawSprite(Graphics graphics, int index) {
        if (index >= 0 && index < sourceRects.length) {
            // Draws one sheet rectangle with its top-left corner at the offsets, without using
            // frameTable.
            graphics.clipRect(offsetX, offsetY, sourceRects[index][2],
                    sourceRects[index][3]);
            graphics.drawImage(sheetImage,
                    -sourceRects[index][0] + offsetX,
                    -sourceRects[index][1] + offsetY,
                    0);
            return true;
        }
        return false;
    }

    // Returns the frame shown at the given time, or -1 once a non-looping animation is over.
    public final int frameAt(long time) {
        long elapsed = time - startTime;
        // An elapsed time equal to totalDuration still counts as inside the animation and resolves
        // to the last frame. Looping animations wrap, so with a 150 ms cycle an elapsed 170
        // becomes 20 and shows frame 0.
        if (elapsed > totalDuration) {
            if (!looping) {
                return -1;
            }
            elapsed %= totalDuration;
        }
        // The search restarts from frame 0 only when time has moved back before the cached frame;
        // otherwise it continues forward. With 100 ms frames, an elapsed 250 passes frames 0 and 1
        // and stops at frame 2, whose range is [200, 300].
        if (elapsed < timeline[currentFrame][0]) {
            currentFrame = 0;
        }
        while (elapsed > timeline[currentFrame][1]) {
            currentFrame++;
            if (currentFrame >= timeline.length) {
                return -1;
            }
        }
        return currentFrame;
    }

    public final void loadLayoutWithOffset(short offX, short offY) {
        offsetX = offX;
        offsetY = offY;
        looping = false;
        // Each frame is placed at its own sheet coordinates. Rectangle {9, 6, 9, 11} at
        // destination (9, 6) draws the sheet exactly at the offsets and shows that region where it
        // lies on the sheet.
        short[][] rects = new short[][] {
            { 9, 6, 9, 11 }, { 11, 0, 5, 5 }, { 0, 7, 9, 12 },
            { 18, 7, 9, 12 }, { 8, 18, 6, 23 }, { 13, 18, 6, 23 }
        };
        short[][] frames = new short[][] {
            { 0, 9, 6, 100 }, { 1, 11, 0, 100 }, { 2, 0, 7, 100 },
            { 3, 18, 7, 100 }, { 4, 8, 18, 100 }, { 5, 13, 18, 100 }
        };
        sourceRects = rects;
        frameTable = frames;
        buildTimeline();
    }

    public final void loadDigitLayout() {
        offsetX = 0;
        offsetY = 0;
        looping = false;
        short[][] rects = new short[][] {
            { 0, 0, 10, 10 }, { 10, 0, 10, 10 }, { 20, 0, 10, 10 }
        };
        // Destinations of -5 centre each 10x10 rectangle on the offset point.
        short[][] frames = new short[][] {
            { 0, -5, -5, 75 }, { 1, -5, -5, 75 }, { 2, -5, -5, 75 }
        };
        sourceRects = rects;
        frameTable = frames;
        buildTimeline();
    }

    public final void loadBarLayout() {
        offsetX = 0;
        offsetY = 0;
        looping = false;
        short[][] rects = new short[][] {
            { 0, 0, 15, 19 }, { 15, 0, 18, 19 }, { 33, 0, 17, 19 },
            { 49, 0, 17, 19 }, { 66, 0, 17, 19 }
        };
        short[][] frames = new short[][] {
            { 0, 0, 0, 100 }, { 1, 0, 0, 100 }, { 2, 0, 0, 100 },
            { 3, 0, 0, 100 }, { 4, 0, 0, 100 }
        };
        sourceRects = rects;
        frameTable = frames;
        buildTimeline();
    }

    public final void loadIconLayout() {
        offsetX = 0;
        offsetY = 0;
        looping = false;
        short[][] rects = new short[][] {
            { 5, 16, 26, 5 }, { 21, 0, 19, 11 }, { 0, 0, 5, 19 },
            { 5, 0, 16, 16 }, { 21, 11, 19, 5 }
        };
        // Frame 5 reuses source rectangle 3 at another position; source indices need not be
        // distinct.
        short[][] frames = new short[][] {
            { 0, 146, 167, 50 }, { 1, 146, 158, 50 }, { 2, 147, 146, 50 },
            { 3, 138, 147, 50 }, { 4, 133, 168, 50 }, { 3, 133, 181, 50 }
        };
        sourceRects = rects;
        frameTable = frames;
        buildTimeline();
    }

    public final void loadPanelLayout() {
        offsetX = 0;
        offsetY = 0;
        // Looping, so frameAt cycles through these three frames every 150 ms instead of returning
        // -1.
        looping = true;
        short[][] rects = new short[][] {
            { 0, 0, 90, 51 }, { 0, 51, 90, 47 }, { 0, 98, 90, 41 }
        };
        short[][] frames = new short[][] {
            { 0, -6, -27, 50 }, { 1, -4, -26, 50 }, { 2, -6, -23, 50 }
        };
        sourceRects = rects;
        frameTable = frames;
        buildTimeline();
    }

    public final void loadButtonLayout() {
        offsetX = 0;
        offsetY = 0;
        looping = true;
        short[][] rects = new short[][] {
            { 0, 0, 42, 25 }, { 42, 0, 42, 25 }, { 0, 25, 43, 55 },
            { 43, 25, 36, 47 }
        };
        short[][] frames = new short[][] {
            { 0, 32, 33, 50 }, { 1, 84, 36, 50 }, { 2, 49, 67, 50 },
            { 3, 114, 73, 50 }
        };
        sourceRects = rects;
        frameTable = frames;
        buildTimeline();
    }
}
