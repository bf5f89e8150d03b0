/*
 * Shows a full-screen loading screen: a text message above a progress bar made of bullet images
 * that fills as loading steps are reported. The loader calls setTotalSteps once and then advance
 * after each step, while run, on its own thread, repaints every 20 ms. Each advance turns the
 * completed fraction into a number of filled segments and flags a redraw, which paint carries out.
 * Once the last step is reached, the loop keeps the full bar on screen for half a second, then
 * stops and releases the images and message.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingCanvas extends Canvas implements Runnable {
    private static final int SEGMENT_ROW_INDEX = 4;
    private static final int SCREEN_BAR_WIDTH = 126;
    private static final int TEXT_HEIGHT = 29;
    private static final int BAR_X = 25;
    private static final int TEXT_GAP = 10;
    private static final int BAR_Y = 169;
    private static final int SEGMENT_X = 27;
    private static final int SEGMENT_Y = 172;
    private static final int SEGMENT_PAD = 10;
    private static final int TEXT_X = 10;
    private static final int TEXT_Y = 10;
    private static final int TEXT_WIDTH_OFFSET = 120;
    /**
     * Number of segments in a full bar; each bullet image sits 5 pixels right of the one before,
     * so the 24th lands at x = 27 + 23 * 5 = 142.
     */
    private static final int SEGMENT_COUNT = 24;
    private static final int TEXT_WIDTH = 156;
    private static final int TEXT_HEIGHT_FULL = 159;
    private static final int TEXT_MARGIN = 10;
    private static final int TEXT_LEFT = 10;
    /**
     * Time the completed bar stays visible after the last step before run leaves its loop.
     */
    private static final long DELAY_MS = 500L;
    private int totalSteps;
    private int completedSteps;
    private int filledSegments;
    private boolean firstPaint;
    /**
     * Set by advance and cleared by drawFilledBar, so segments are drawn only after progress has
     * changed.
     */
    private boolean needsRedraw;
    private boolean running;
    private boolean finished;
    private long finishTime;
    private String message;
    private Image emptyBarImage;
    private Image bulletBarImage;

    public LoadingCanvas() {
        setFullScreenMode(true);
        message = buildMessage();
        filledSegments = 0;
        completedSteps = 0;
        firstPaint = true;
        running = false;
        finished = false;
        needsRedraw = false;
        loadImages();
    }

    public final void dispose() {
        emptyBarImage = null;
        bulletBarImage = null;
        message = null;
        SniperMIDlet.pauseBriefly();
    }

    /**
     * Joins a fixed heading line and the line at an index picked by MathUtil.randomInt(43, 47),
     * separated by a blank line.
     */
    private final String buildMessage() {
        int index = MathUtil.randomInt(43, 47);
        return new StringBuffer()
                .append(Resources.getLine(32))
                .append("\n\n")
                .append(Resources.getLine(index)).toString();
    }

    public final void loadImages() {
        bulletBarImage = Resources.createImage("/r/bulletBar.png");
        emptyBarImage = Resources.createImage("/r/emptyBar.png");
    }

    public final void setTotalSteps(int steps) {
        totalSteps = steps;
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    public final void advance() {
        completedSteps++;
        if (completedSteps == totalSteps) {
            finished = true;
            finishTime = System.currentTimeMillis();
            // The last step records finished and its time but does not repaint here; the loop in
            // run draws the full bar, and checkFinished measures the closing delay from
            // finishTime.
            filledSegments = MathUtil.lerpInt(0, SEGMENT_COUNT,
                    (completedSteps * 1.0F) / (totalSteps * 1.0F));
            needsRedraw = true;
        } else {
            // The fraction completed over total selects how many of the 24 segments to fill, for
            // example 6 of 12 steps giving 0.5; repaint and serviceRepaints draw it before advance
            // returns.
            filledSegments = MathUtil.lerpInt(0, SEGMENT_COUNT,
                    (completedSteps * 1.0F) / (totalSteps * 1.0F));
            needsRedraw = true;
            repaint();
            serviceRepaints();
        }
    }

    protected final void paint(Graphics graphics) {
        // The background, message and empty bar are drawn only once; later paints only add
        // segments on top of them.
        if (firstPaint) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 176, 208);
            drawMessage(graphics);
            drawEmptyBar(graphics);
            firstPaint = false;
        }
        drawFilledBar(graphics);
    }

    private final void drawMessage(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        SniperMIDlet.smallFont.drawWrapped(graphics, message, TEXT_X, TEXT_Y, TEXT_WIDTH,
                TEXT_HEIGHT_FULL, 3);
    }

    private final void drawEmptyBar(Graphics graphics) {
        graphics.drawImage(emptyBarImage, BAR_X, BAR_Y, 20);
    }

    private final void drawFilledBar(Graphics graphics) {
        if (needsRedraw) {
            for (int i = 0; i < filledSegments; i++) {
                graphics.drawImage(bulletBarImage, SEGMENT_X + i * 5, SEGMENT_Y, 20);
            }
            // The empty bar image is drawn again after the segments, so it lies on top of them.
            graphics.drawImage(emptyBarImage, BAR_X, BAR_Y, 20);
            needsRedraw = false;
        }
    }

    // Stops the loop once loading has been complete for a short while.
    private final void checkFinished() {
        if (finished
                && System.currentTimeMillis() - finishTime > DELAY_MS) {
            running = false;
        }
    }

    public final boolean isRunning() {
        return running;
    }

    public final void run() {
        // running becomes true only once this thread starts, so isRunning reports false before
        // then.
        running = true;
        while (running) {
            checkFinished();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
        }
        // After the loop ends, dispose runs on this thread, clearing the image and message
        // references.
        dispose();
    }
}
