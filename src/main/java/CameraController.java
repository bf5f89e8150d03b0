/*
 * Drives an M3G camera held in a Group. It plays keyframed fly-through paths, and when interactive
 * it lets the arrow keys turn the view and a zoom toggle narrow the field of view. Every pose is
 * written as a translation by camX/Y/Z, then yaw about Y, then pitch about X, and basisTransform
 * keeps only the two rotations for view-direction queries. Each frame, update() runs either
 * keyframe playback or interactive handling. In interactive handling, key events feed drag and
 * release motion of the shared dial values yawDeg/pitchDeg. toggleZoom and updateZoom step through
 * IDLE, ZOOM_IN, HOLD, ZOOM_OUT and back, converting the dial values into camera angles and back
 * again, and a separate dip, hold and return chain lowers and restores camY.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

public class CameraController {

    // Camera keyframe paths: [section][segment][keyframe]
    private Keyframe[][][] keyframeTable = {
        {   // Section 0
            {new Keyframe(-1.33F,1.29F,1.84F,-24.0F,-13.0F,0), new Keyframe(1.22F,1.29F,2.98F,19.0F,-10.0F,3000)},
            {new Keyframe(1.22F,1.29F,2.98F,19.0F,-10.0F,0), new Keyframe(0.26F,1.52F,3.54F,0.0F,-8.0F,3000)},
            {new Keyframe(0.26F,1.52F,3.54F,0.0F,-8.0F,0), new Keyframe(1.79F,0.48F,1.14F,45.0F,5.0F,6000)},
        },
        {   // Section 1
            {new Keyframe(1.0F,2.14F,2.56F,-11.0F,-5.0F,0), new Keyframe(0.85F,1.0F,2.24F,-21.0F,8.0F,3000)},
            {new Keyframe(0.85F,1.0F,2.24F,-21.0F,8.0F,0), new Keyframe(-0.9F,1.09F,1.26F,-46.0F,-2.0F,3000)},
            {new Keyframe(-0.9F,1.09F,1.26F,-46.0F,-2.0F,0), new Keyframe(4.06F,0.24F,0.11F,45.0F,-30.0F,3000)},
        },
        {   // Section 2
            {new Keyframe(2.88F,2.07F,0.76F,41.0F,8.0F,0), new Keyframe(1.59F,1.86F,2.18F,23.0F,4.0F,3000)},
            {new Keyframe(1.59F,1.86F,2.18F,23.0F,4.0F,0), new Keyframe(-2.05F,1.08F,1.6F,-30.0F,4.0F,3000)},
            {new Keyframe(-2.05F,1.08F,1.6F,-30.0F,4.0F,0), new Keyframe(-0.4F,0.36F,2.96F,-8.0F,3.0F,3000)},
        },
        {   // Section 3
            {new Keyframe(3.38F,1.72F,-1.92F,93.0F,0.0F,0), new Keyframe(3.04F,1.54F,-0.11F,61.0F,3.0F,3000)},
            {new Keyframe(3.04F,1.54F,-0.11F,61.0F,3.0F,0), new Keyframe(2.06F,1.54F,0.24F,52.0F,4.0F,3000)},
            {new Keyframe(2.06F,1.54F,0.24F,52.0F,4.0F,0), new Keyframe(1.43F,0.61F,-0.34F,62.0F,-4.0F,3000)},
        }
    };

    // Default keyframe sequence (used when the constructor's defaultOnly flag is set)
    private Keyframe[][] defaultKeys = {
        {
            new Keyframe(2.64F,0.08F,0.4F,66.0F,3.0F,0),
            new Keyframe(2.64F,1.14F,0.4F,66.0F,28.0F,2200),
            new Keyframe(2.11F,1.5F,0.2F,39.0F,38.0F,2000),
            new Keyframe(1.64F,1.66F,0.28F,4.0F,10.0F,2000),
            new Keyframe(0.92F,1.66F,0.08F,-45.0F,-34.0F,2000),
            new Keyframe(1.32F,0.58F,-0.27F,49.0F,-38.0F,5000),
            new Keyframe(0.56F,0.39F,-1.51F,120.0F,4.0F,2000),
            new Keyframe(-0.32F,0.35F,-1.39F,59.0F,6.0F,2000),
            new Keyframe(-1.36F,0.36F,-0.84F,-81.0F,7.0F,2000),
            new Keyframe(-1.46F,0.33F,0.39F,-59.0F,0.0F,2000),
            new Keyframe(-0.77F,0.56F,0.66F,-53.0F,51.0F,2000),
            new Keyframe(0.43F,2.77F,1.29F,17.0F,-33.0F,2000),
            new Keyframe(2.55F,0.78F,0.7F,57.0F,-49.0F,2000),
            new Keyframe(2.64F,0.08F,0.4F,66.0F,3.0F,2000),
        }
    };

    private static final float unitScale = 1.0f;
    private static final float halfScale = 0.5f;
    private static final float smallStep = 0.1f;
    private static final float largeStep = 0.9f;
    private static final float epsilon = 0.1f;
    private static final float pitchStepLimit = 30.0f;
    private static final float pitchMax = 90.0f;
    private static final float pitchMin = -90.0f;
    private static final float fullTurnDeg = 360.0f;
    private static final float negFullTurnDeg = -360.0f;
    private static final long MS_PER_SECOND = 1000;
    private static final float defaultFov = 60.0f;
    private static final float defaultZoomFov = 3.0f;
    private static final float yawScaleFactor = 0.24f;
    private static final float zeroOffset = 0.0f;

    private static final double baseRadius = 0.8636363744735718;
    /**
     * Chosen so that baseRadius / baseHeight equals tan 30° for any baseRadius, which makes the
     * argument to Cordic.atan fixed.
     */
    private static final double baseHeight = baseRadius / Math.tan(Math.toRadians(pitchStepLimit));
    private static final double maxYawSpan = 2.0 * Cordic.atan(baseRadius / baseHeight);
    private static final double halfFovDeg = 30.0;
    /**
     * Angle scale matched to a full 88-step dial offset: snapToDragBounds divides a yaw offset by
     * it, and adjustTowardHome blends up to it.
     */
    private static final double halfYawSpan = maxYawSpan / 2.0;

    private static final float unitZoom = 1.0f;
    private static final float maxPitchDeg = 30.0f;
    private static final float spinAcceleration = 40.0f;

    public static final int STATE_IDLE = 0;
    public static final int STATE_ZOOM_IN = 1;
    public static final int STATE_HOLD = 2;
    public static final int STATE_ZOOM_OUT = 3;

    /**
     * Phase lengths of the dip chain in milliseconds: 800, 1500 and 500.
     */
    private static final float dipDurationMs = MS_PER_SECOND * 0.8f;
    private static final float holdDurationMs = MS_PER_SECOND * 1.5f;
    private static final float returnDurationMs = MS_PER_SECOND * 0.5f;

    public static final float dipChainMs = MS_PER_SECOND * 2.8f;
    public static final long holdTimeoutMs = 1500L;

    /**
     * Set by onKeyDown and cleared by onKeyUp: UP sets pitchPlus, DOWN sets pitchMinus, LEFT sets
     * yawPlus and RIGHT sets yawMinus.
     */
    private boolean pitchPlus = false;
    private boolean pitchMinus = false;
    private boolean yawPlus = false;
    private boolean yawMinus = false;

    /**
     * Reused as scratch by every method that writes the group transform and by syncFromTransform,
     * so its contents matter only within one call.
     */
    private Transform groupTransform = new Transform();
    /**
     * Receives the 4x4 matrix in row-major order from Transform.get.
     */
    private float[] matrixBuffer = new float[16];

    private float camX, camY, camZ;
    /**
     * The pose captured at construction or at the end of playback. The dip chain returns camY to
     * savedY, and leaving zoom restores the saved angles.
     */
    private float savedX, savedY, savedZ;
    private float savedYaw, savedPitch;
    private float yawAngle, pitchAngle, bobPhase;
    private float aspectRatio, fovAngle;
    /**
     * Shared by the dip and return phases, so getProgress reports whichever phase ran last.
     */
    private float progress;

    private Transform basisTransform = new Transform();
    private Group cameraGroup;
    private Camera camera;
    private float targetFov;
    private long transitionStart;
    private int state;
    private boolean dipActive = false;
    private boolean returnActive = false;
    private boolean holdActive = false;
    private float dipTarget;
    private long dipStartTime;
    private long holdStartTime;
    private long returnStartTime;

    /**
     * In these four arrays, index 0 is the yaw axis and index 1 is the pitch axis.
     */
    private boolean[] dragActive = {false, false};
    private boolean[] releaseActive = {false, false};
    private long[] dragStartTimes = {0, 0};
    private long[] releaseTimes = {0, 0};

    /**
     * Static, so shared by all instances. clampAngles keeps yawDeg in [0, 176] and pitchDeg in
     * [28, 180], which gives exactly 88 and 76 degrees of travel either side of the home values 88
     * and 104.
     */
    private static float yawDeg;
    private static float pitchDeg;
    private static float lastYawDeg;
    private static float lastPitchDeg;
    /**
     * Origin of the drag and release position formula. It is reset to the current dial value
     * whenever a drag starts and when a release begins or ends.
     */
    private float dragStartYaw, dragStartPitch;
    private float yawSpeedAtRelease, pitchSpeedAtRelease;
    private float yawSpeed, pitchSpeed;
    private float prevYaw, prevPitch;
    private long pressTime;

    public boolean sequenceDone = false;
    private short segmentFrom, segmentTo;
    private boolean interactive;
    private static boolean zooming;
    private long segmentDuration;
    private long segmentStart;
    private Keyframe[] currentKeys;

    /**
     * section and index choose a path from keyframeTable unless defaultOnly is set; indices
     * outside the table throw ArrayIndexOutOfBoundsException. The pose starts at the first
     * keyframe, the projection uses a near plane of 0.1 and a far plane of 30, and the static dial
     * values are reset for every instance.
     */
    public CameraController(int w, int h, int section, int index, boolean defaultOnly) {
        camera = new Camera();
        aspectRatio = (float) w / (float) h;
        fovAngle = defaultFov;
        targetFov = defaultZoomFov;
        camera.setPerspective(fovAngle, aspectRatio, 0.1f, 30.0f);
        camera.postRotate(zeroOffset, zeroOffset, unitZoom, zeroOffset);
        camera.postRotate(zeroOffset, unitZoom, zeroOffset, zeroOffset);
        bobPhase = 0.0f;
        cameraGroup = new Group();

        if (defaultOnly) {
            camX = defaultKeys[0][0].getX();
            camY = defaultKeys[0][0].getY();
            camZ = defaultKeys[0][0].getZ();
            yawAngle = defaultKeys[0][0].getYaw();
            pitchAngle = defaultKeys[0][0].getPitch();
            currentKeys = defaultKeys[0];
        } else {
            camX = keyframeTable[section][index][0].getX();
            camY = keyframeTable[section][index][0].getY();
            camZ = keyframeTable[section][index][0].getZ();
            yawAngle = keyframeTable[section][index][0].getYaw();
            pitchAngle = keyframeTable[section][index][0].getPitch();
            currentKeys = keyframeTable[section][index];
        }

        lastYawDeg = 88.0f;
        lastPitchDeg = 76.0f;

        savedYaw = yawAngle;
        savedPitch = pitchAngle;
        savedX = camX;
        savedY = camY;
        savedZ = camZ;

        cameraGroup.addChild(camera);
        rebuildBasis();
        cameraGroup.getTransform(groupTransform);
        groupTransform.setIdentity();
        groupTransform.postTranslate(camX, camY, camZ);
        groupTransform.postRotate(yawAngle, zeroOffset, unitZoom, zeroOffset);
        groupTransform.postRotate(pitchAngle, unitZoom, zeroOffset, zeroOffset);
        cameraGroup.setTransform(groupTransform);

        yawDeg = 88.0f;
        pitchDeg = 104.0f;
        interactive = true;
        zooming = false;
        state = STATE_IDLE;
    }

    /**
     * Sets the end FOV of zoom-in and the start FOV of zoom-out. In interactive mode, a change
     * made during STATE_HOLD leaves fovAngle alone until zoom-out starts blending from the new
     * value.
     */
    public final void setTargetFov(float f) {
        targetFov = f;
    }

    /**
     * The int cast truncates, so 104.9 reads as 104.
     */
    public static final int getYawDegrees() {
        return (int)yawDeg;
    }

    public static final int getPitchDegrees() {
        return (int)pitchDeg;
    }

    /**
     * The matrix is T·Ry·Rx, so pitch turns about the already-yawed X axis. The same sequence is
     * repeated inline wherever the group transform is written.
     */
    public final void applyTransform() {
        rebuildBasis();
        cameraGroup.getTransform(groupTransform);
        groupTransform.setIdentity();
        groupTransform.postTranslate(camX, camY, camZ);
        groupTransform.postRotate(yawAngle, zeroOffset, unitZoom, zeroOffset);
        groupTransform.postRotate(pitchAngle, unitZoom, zeroOffset, zeroOffset);
        cameraGroup.setTransform(groupTransform);
    }

    public final void centerGroup() {
        cameraGroup.setAlignment(null, 144, null, 144);
    }

    public final void advanceAnimation() {
        long now = GameLevel.getTime();
        // Elapsed time divided by the segment length: 1100 ms into a 2200 ms segment gives 0.5.
        float fraction = (float)(now - segmentStart) * unitZoom / (float)segmentDuration * unitZoom;

        if (fraction >= unitZoom) {
            // For a two-keyframe path, length - 2 is 0, so the first completed segment ends
            // playback. The method returns before interpolating, so the pose stays as the previous
            // frame left it.
            if (segmentFrom == currentKeys.length - 2) {
                sequenceDone = true;
                // Setting interactive to true hands control back to the player. The current
                // pose becomes the saved pose that toggleZoom and resetView restore.
                interactive = true;
                savedYaw = yawAngle;
                savedPitch = pitchAngle;
                savedX = camX;
                savedY = camY;
                savedZ = camZ;
                return;
            }

            segmentFrom = segmentTo;
            segmentTo++;
            segmentStart = now;
            // The duration is read from the destination keyframe, so each keyframe's value is the
            // time taken to reach it. Index 0 is never a destination, and its duration is never
            // read.
            segmentDuration = currentKeys[segmentTo].getDuration();
            // Any overshoot past the old segment is dropped, and the new segment starts exactly at
            // its first keyframe.
            fraction = zeroOffset;
        }

        // Each coordinate and angle is passed to MathUtil.lerp with the values of the two
        // keyframes around it and the same fraction.
        camX = MathUtil.lerp(currentKeys[segmentFrom].getX(), currentKeys[segmentTo].getX(), fraction);
        camY = MathUtil.lerp(currentKeys[segmentFrom].getY(), currentKeys[segmentTo].getY(), fraction);
        camZ = MathUtil.lerp(currentKeys[segmentFrom].getZ(), currentKeys[segmentTo].getZ(), fraction);
        yawAngle = MathUtil.lerp(currentKeys[segmentFrom].getYaw(), currentKeys[segmentTo].getYaw(), fraction);
        pitchAngle = MathUtil.lerp(currentKeys[segmentFrom].getPitch(), currentKeys[segmentTo].getPitch(), fraction);

        applyTransform();
    }

    public final boolean isInteractive() {
        return interactive;
    }

    public final void setInteractive(boolean z) {
        interactive = z;
    }

    public final float[] getPosition() {
        // A fresh array each call, so writing to it does not move the camera.
        return new float[]{camX, camY, camZ};
    }

    public final float getCamX() { return camX; }
    public final float getCamY() { return camY; }
    public final float getCamZ() { return camZ; }

    public final float getYawAngle() {
        return yawAngle;
    }

    public final float getPitchAngle() {
        return pitchAngle;
    }

    public final float[] getAngles() {
        // The order is pitch, yaw, then a zero third component.
        return new float[]{pitchAngle, yawAngle, zeroOffset};
    }

    public final float getFov() {
        return fovAngle;
    }

    /**
     * Only swaps the path. The segment indices keep their old values until startAnimation resets
     * them.
     */
    public final void loadKeys(int outer, int nested) {
        currentKeys = keyframeTable[outer][nested];
    }

    public final void useDefaultKeys() {
        currentKeys = defaultKeys[0];
    }

    private final void clearDragFlags() {
        int i = 0;
        while (i < dragActive.length) {
            dragActive[i] = false;
            i++;
        }
    }

    private final void clearReleaseFlags() {
        int i = 0;
        while (i < releaseActive.length) {
            releaseActive[i] = false;
            i++;
        }
    }

    private final void resetAll() {
        // Must run before callers restore yawAngle/pitchAngle, because it reads their current
        // offsets from the saved pose.
        snapToDragBounds();
        clearDragFlags();
        clearReleaseFlags();
    }

    public final Transform getTransform() {
        // Copies the group transform into a new Transform, so callers cannot change the group
        // through it.
        Transform t = new Transform();
        cameraGroup.getTransform(t);
        return t;
    }

    public final int getYawRounded() {
        return (int)yawDeg;
    }

    public final int getPitchRounded() {
        return (int)pitchDeg;
    }

    public Group getGroup() {
        return cameraGroup;
    }

    public Camera getCamera() {
        return camera;
    }

    public final int getState() {
        return state;
    }

    /**
     * True during zoom-in and hold; false while idle or zooming out.
     */
    public final boolean isMoving() {
        switch (state) {
            case STATE_IDLE: return false;
            case STATE_ZOOM_IN: return true;
            case STATE_HOLD: return true;
            case STATE_ZOOM_OUT: return false;
            default: return false;
        }
    }

    private final void updateDrags() {
        if (dragActive[0]) updateYaw();
        if (dragActive[1]) updatePitch();
        if (releaseActive[0]) releaseYaw();
        if (releaseActive[1]) releasePitch();
    }

    private final void clampAngles() {
        // The bounds are inclusive: a pitchDeg of 20 becomes 28 and a yawDeg of 190 becomes 176.
        if (pitchDeg <= 28.0f) pitchDeg = 28.0f;
        if (pitchDeg >= 180.0f) pitchDeg = 180.0f;
        if (yawDeg <= zeroOffset) yawDeg = zeroOffset;
        if (yawDeg >= 176.0f) yawDeg = 176.0f;
    }

    /**
     * The speed grows by 40 degrees per second each second from the speed kept at release, which
     * startDrag sets to zero. Example with UP held and a start of 104: at 0.5 s the speed is -20
     * and pitchDeg = 104 - 10 = 94.
     */
    private final void updatePitch() {
        float dt = (GameLevel.getTime() - dragStartTimes[1]) * unitZoom / 1000.0f;
        pitchSpeed = pitchSpeedAtRelease + spinAcceleration * dt;
        if (pitchPlus) pitchSpeed *= -1.0f;
        pitchDeg = dragStartPitch + pitchSpeed * dt;
        clampAngles();
    }

    /**
     * Same motion as updatePitch on the yaw axis. LEFT (yawPlus) makes the speed negative; RIGHT
     * makes it positive.
     */
    private final void updateYaw() {
        float dt = (GameLevel.getTime() - dragStartTimes[0]) * unitZoom / 1000.0f;
        yawSpeed = yawSpeedAtRelease + spinAcceleration * dt;
        if (yawPlus) yawSpeed *= -1.0f;
        yawDeg = dragStartYaw + yawSpeed * dt;
        clampAngles();
    }

    /**
     * Slows the yaw against the sign of its release speed at 30 degrees per second each second.
     * The position is dragStartYaw + (v0 + a·t)·t, so it moves forward, reaches a turning point
     * and comes back. The release stops on the first frame that moves backward: with v0 = -20, the
     * turning point is at t = 1/3 s. When it stops, dragStartYaw is set to the last value before
     * the reversal.
     */
    private final void releaseYaw() {
        float dt = (GameLevel.getTime() - releaseTimes[0]) * unitZoom / 1000.0f;
        if (yawSpeedAtRelease != zeroOffset) {
            float accel = yawSpeedAtRelease < zeroOffset ? 30.0f : -30.0f;
            yawSpeed = yawSpeedAtRelease + accel * dt;
            prevYaw = yawDeg;
            yawDeg = dragStartYaw + yawSpeed * dt;
            clampAngles();
            if (accel > zeroOffset) {
                if (yawDeg > prevYaw) {
                    releaseActive[0] = false;
                    dragStartYaw = prevYaw;
                }
            } else if (yawDeg < prevYaw) {
                releaseActive[0] = false;
                dragStartYaw = prevYaw;
            }
        }
    }

    private final void releasePitch() {
        float dt = (GameLevel.getTime() - releaseTimes[1]) * unitZoom / 1000.0f;
        // A release with zero speed changes nothing, and releaseActive stays set.
        if (pitchSpeedAtRelease != zeroOffset) {
            float accel = pitchSpeedAtRelease < zeroOffset ? 30.0f : -30.0f;
            pitchSpeed = pitchSpeedAtRelease + accel * dt;
            prevPitch = pitchDeg;
            pitchDeg = dragStartPitch + pitchSpeed * dt;
            clampAngles();
            // Unlike yaw, the comparison includes equality, so an unchanged pitch, for example one
            // held at a clamp bound, also ends the release.
            if (accel > zeroOffset) {
                if (pitchDeg >= prevPitch) {
                    releaseActive[1] = false;
                    dragStartPitch = prevPitch;
                }
            } else if (pitchDeg <= prevPitch) {
                releaseActive[1] = false;
                dragStartPitch = prevPitch;
            }
        }
    }

    public void startDip() {
        // Clears any return in progress but leaves holdActive as it was.
        dipActive = true;
        returnActive = false;
        dipStartTime = GameLevel.getTime();
    }

    /**
     * camY eases down by 0.1 from savedY over 800 ms. The hold (1500 ms) and the return (500 ms)
     * follow, 2800 ms in total, which equals dipChainMs. Because the dip starts from savedY, any
     * bob offset in camY is dropped.
     */
    public void updateDip() {
        // Recomputed each frame from savedY, so a change to savedY moves the target.
        dipTarget = savedY - 0.1f;
        progress = (float)(GameLevel.getTime() - dipStartTime) / dipDurationMs;
        float y;
        if (progress > unitZoom) {
            y = dipTarget;
            dipActive = false;
            holdActive = true;
            holdStartTime = GameLevel.getTime();
        } else {
            // A linear ease down: at 400 ms, progress is 0.5 and y = savedY - 0.05.
            y = savedY + progress * (dipTarget - savedY);
        }
        camY = y;
        cameraGroup.getTransform(groupTransform);
        groupTransform.setIdentity();
        groupTransform.postTranslate(camX, camY, camZ);
        groupTransform.postRotate(yawAngle, zeroOffset, unitZoom, zeroOffset);
        groupTransform.postRotate(pitchAngle, unitZoom, zeroOffset, zeroOffset);
        cameraGroup.setTransform(groupTransform);
    }

    /**
     * After more than 1500 ms in the hold, control passes to the return phase, which uses its own
     * start time.
     */
    public void updateHold() {
        float elapsed = GameLevel.getTime() - holdStartTime;
        if (elapsed > holdDurationMs) {
            holdActive = false;
            returnActive = true;
            returnStartTime = GameLevel.getTime();
        }
    }

    public void updateReturn() {
        dipTarget = savedY - 0.1f;
        progress = (float)(GameLevel.getTime() - returnStartTime) / returnDurationMs;
        float y;
        if (progress > unitZoom) {
            y = savedY;
            returnActive = false;
        } else {
            // The mirror of the dip: at 250 ms, progress is 0.5 and y = savedY - 0.05. Past 500
            // ms, camY lands exactly on savedY.
            y = dipTarget + progress * (savedY - dipTarget);
        }
        camY = y;
        cameraGroup.getTransform(groupTransform);
        groupTransform.setIdentity();
        groupTransform.postTranslate(camX, camY, camZ);
        groupTransform.postRotate(yawAngle, zeroOffset, unitZoom, zeroOffset);
        groupTransform.postRotate(pitchAngle, unitZoom, zeroOffset, zeroOffset);
        cameraGroup.setTransform(groupTransform);
    }

    public final float getProgress() {
        return progress;
    }

    public final boolean isBusy() {
        // True from startDip until the return phase finishes.
        return dipActive || returnActive || holdActive;
    }

    public final boolean isDipping() {
        return dipActive;
    }

    public final boolean isReturning() {
        return returnActive;
    }

    public final boolean isHolding() {
        return holdActive;
    }

    /**
     * Runs once per frame. When interactive is true the player steers the camera: drag and
     * release motion first, then held-key rotation, then zoom, then the dip chain. When it is
     * false, keyframe playback runs instead. Pitch keys win over yaw keys when both are held, and
     * held keys turn the camera only in STATE_HOLD.
     */
    public final void update() {
        if (interactive) {
            updateDrags();

            if (pitchPlus || pitchMinus) {
                if (state == STATE_HOLD) applyPitchInput();
            } else if (yawPlus || yawMinus) {
                if (state == STATE_HOLD) applyYawInput();
            }

            // Only the two transition states change the FOV here.
            switch (state) {
                case STATE_ZOOM_IN:
                case STATE_ZOOM_OUT:
                    updateZoom();
                    break;
            }

            if (dipActive) updateDip();
            if (holdActive) updateHold();
            if (returnActive) updateReturn();
        } else {
            // Playback calls updateZoom in every state, so the perspective is set again each
            // frame.
            updateZoom();
            advanceAnimation();
        }
    }

    /**
     * bob[1] is the phase step per call and bob[0] divides the sine, so bob[0] must be nonzero.
     * The offset is added to camY rather than replacing it, so offsets build up over calls. With
     * bob = {20, 0.3}, each call advances the phase by 0.3 and moves camY by at most 0.05.
     */
    public final void applyBob(float[] bob) {
        bobPhase += bob[1];
        camY += (float) Math.sin(bobPhase) / bob[0];
        applyTransform();
    }

    /**
     * currentKeys must hold at least two keyframes. Clearing interactive switches update() to
     * playback.
     */
    public void startAnimation() {
        interactive = false;
        segmentFrom = 0;
        segmentTo = 1;
        segmentDuration = currentKeys[segmentTo].getDuration();
        segmentStart = GameLevel.getTime();
    }

    /**
     * In STATE_HOLD, the step grows by 0.1 for every full 250 ms since the key press: after 600 ms
     * it is 0.3 degrees per frame. Other states return 1.
     */
    private float getZoomStep() {
        switch (state) {
            case STATE_HOLD:
                int step = (int)((GameLevel.getTime() - pressTime) / 250L);
                return smallStep * (float)(step + 1);
            default:
                return unitZoom;
        }
    }

    private final void applyYawInput() {
        float step = getZoomStep();
        if (yawPlus) yawAngle += step;
        else if (yawMinus) yawAngle -= step;

        rebuildBasis();

        // Keeps yawAngle within (-360, 360). The wrap does not change the rotation that
        // rebuildBasis has already built.
        if (yawAngle >= fullTurnDeg) yawAngle -= fullTurnDeg;
        else if (yawAngle <= negFullTurnDeg) yawAngle += fullTurnDeg;

        // Reloads camX/Y/Z from the group's current transform, so position changes already written
        // there, such as bob or dip, carry into the new matrix.
        syncFromTransform();

        groupTransform.setIdentity();
        groupTransform.postTranslate(camX, camY, camZ);
        groupTransform.postRotate(yawAngle, zeroOffset, unitZoom, zeroOffset);
        groupTransform.postRotate(pitchAngle, unitZoom, zeroOffset, zeroOffset);
        cameraGroup.setTransform(groupTransform);
    }

    private final void applyPitchInput() {
        float step = getZoomStep();
        if (pitchPlus) pitchAngle += step;
        else if (pitchMinus) pitchAngle -= step;

        // Limits pitch to [-90, 90] before the basis is rebuilt, so the basis never sees an
        // out-of-range value.
        if (pitchAngle > pitchMax) pitchAngle = pitchMax;
        else if (pitchAngle < pitchMin) pitchAngle = pitchMin;

        rebuildBasis();

        syncFromTransform();

        groupTransform.setIdentity();
        groupTransform.postTranslate(camX, camY, camZ);
        groupTransform.postRotate(yawAngle, zeroOffset, unitZoom, zeroOffset);
        groupTransform.postRotate(pitchAngle, unitZoom, zeroOffset, zeroOffset);
        cameraGroup.setTransform(groupTransform);
    }

    /**
     * The rotation part of the group transform without translation. getViewDirection reads it.
     */
    private final void rebuildBasis() {
        basisTransform.setIdentity();
        basisTransform.postRotate(yawAngle, zeroOffset, unitZoom, zeroOffset);
        basisTransform.postRotate(pitchAngle, unitZoom, zeroOffset, zeroOffset);
    }

    /**
     * Turns the camera away from the saved pose by an amount set by the distance of the dial
     * values from home. The yaw distance is scaled by 1.24; the pitch distance is used unscaled,
     * because pitchOver is always zero. Example: yawDeg 66 gives dYaw -22, yawTarget -27.28 and
     * yawFrac -0.31. That fraction goes to MathUtil.lerp between 0 and halfYawSpan, and the result
     * is added to yawAngle because yawTarget is negative.
     */
    private final void adjustTowardHome() {
        float dYaw = yawDeg - 88.0f;
        float yawOver = yawScaleFactor * Math.abs(dYaw);
        float yawTarget = dYaw < zeroOffset ? dYaw - yawOver : dYaw + yawOver;
        float dPitch = pitchDeg - 104.0f;
        float pitchOver = zeroOffset * Math.abs(dPitch);
        float pitchTarget = dPitch < zeroOffset ? dPitch - pitchOver : dPitch + pitchOver;
        float yawFrac = unitZoom * yawTarget / 88.0f;
        float pitchFrac = unitZoom * pitchTarget / 76.0f;
        float deltaYaw = MathUtil.lerp(zeroOffset, (float)halfYawSpan, Math.abs(yawFrac));
        float deltaPitch = MathUtil.lerp(zeroOffset, pitchStepLimit, Math.abs(pitchFrac));
        if (yawTarget < zeroOffset) yawAngle += deltaYaw;
        else yawAngle -= deltaYaw;
        if (pitchTarget < zeroOffset) pitchAngle += deltaPitch;
        else pitchAngle -= deltaPitch;
    }

    /**
     * Maps the camera's angle offsets from the saved pose back to dial values. A yaw offset of
     * half of halfYawSpan gives yawFrac 0.5, which MathUtil.lerpInt blends between 0 and 88. A
     * negative offset places the dial above home (88 + offset) and a positive one below it.
     */
    private final void snapToDragBounds() {
        float deltaYaw = yawAngle - savedYaw;
        float deltaPitch = pitchAngle - savedPitch;
        float yawFrac = Math.abs(deltaYaw) / (float)halfYawSpan;
        float pitchFrac = Math.abs(deltaPitch) / pitchStepLimit;
        int yawOffset = MathUtil.lerpInt(0, 88, yawFrac);
        int pitchOffset = MathUtil.lerpInt(0, 76, pitchFrac);
        if (deltaPitch < zeroOffset) pitchDeg = 104 + pitchOffset;
        else pitchDeg = 104 - pitchOffset;
        if (deltaYaw < zeroOffset) yawDeg = 88 + yawOffset;
        else yawDeg = 88 - yawOffset;
    }

    /**
     * Applies the dial-based turn, then writes the full transform at the current position.
     */
    private final void refreshCamera() {
        adjustTowardHome();
        rebuildBasis();
        syncFromTransform();
        groupTransform.setIdentity();
        groupTransform.postTranslate(camX, camY, camZ);
        groupTransform.postRotate(yawAngle, zeroOffset, unitZoom, zeroOffset);
        groupTransform.postRotate(pitchAngle, unitZoom, zeroOffset, zeroOffset);
        cameraGroup.setTransform(groupTransform);
    }

    /**
     * Only toggleZoom advances the state this way; updateZoom sets the end states of its
     * transitions directly.
     */
    private final void nextState() {
        switch (state) {
            case STATE_IDLE: state = STATE_ZOOM_IN; break;
            case STATE_ZOOM_IN: state = STATE_HOLD; break;
            case STATE_HOLD: state = STATE_ZOOM_OUT; break;
            case STATE_ZOOM_OUT: state = STATE_IDLE; break;
        }
    }

    /**
     * Acts only in IDLE and HOLD; calls during ZOOM_IN or ZOOM_OUT are ignored. Entering zoom
     * records the dial values and turns the camera toward them. Leaving zoom converts the camera
     * offset back into dial values, then restores the saved angles before the FOV widens again.
     */
    public final void toggleZoom() {
        switch (state) {
            case STATE_IDLE:
                lastYawDeg = yawDeg;
                lastPitchDeg = pitchDeg;
                zooming = true;
                refreshCamera();
                transitionStart = GameLevel.getTime();
                nextState();
                break;
            case STATE_HOLD:
                resetAll();
                pitchAngle = savedPitch;
                yawAngle = savedYaw;
                applyTransform();
                zooming = false;
                nextState();
                transitionStart = GameLevel.getTime();
                break;
        }
    }

    /**
     * A repeated key-down on an axis that is already dragging restarts neither the drag nor
     * pressTime.
     */
    public void onKeyDown(int keyCode) {
        switch (keyCode) {
            case Canvas.UP:
                pitchPlus = true;
                if (!dragActive[1]) {
                    startDrag(1);
                    pressTime = GameLevel.getTime();
                }
                break;
            case Canvas.LEFT:
                yawPlus = true;
                if (!dragActive[0]) {
                    startDrag(0);
                    pressTime = GameLevel.getTime();
                }
                break;
            case Canvas.RIGHT:
                yawMinus = true;
                if (!dragActive[0]) {
                    startDrag(0);
                    pressTime = GameLevel.getTime();
                }
                break;
            case Canvas.DOWN:
                pitchMinus = true;
                if (!dragActive[1]) {
                    startDrag(1);
                    pressTime = GameLevel.getTime();
                }
                break;
        }
    }

    /**
     * Starts the speed at zero and records the dial value and time that the position formula
     * measures from.
     */
    private final void startDrag(int axis) {
        switch (axis) {
            case 0:
                yawSpeedAtRelease = zeroOffset;
                yawSpeed = zeroOffset;
                dragStartYaw = yawDeg;
                dragActive[0] = true;
                dragStartTimes[0] = GameLevel.getTime();
                break;
            case 1:
                pitchSpeedAtRelease = zeroOffset;
                pitchSpeed = zeroOffset;
                dragStartPitch = pitchDeg;
                dragActive[1] = true;
                dragStartTimes[1] = GameLevel.getTime();
                break;
        }
    }

    /**
     * The current speed and position become the starting point of the decelerating release.
     */
    private final void endDrag(int axis) {
        switch (axis) {
            case 0:
                dragActive[0] = false;
                releaseActive[0] = true;
                dragStartYaw = yawDeg;
                yawSpeedAtRelease = yawSpeed;
                releaseTimes[0] = GameLevel.getTime();
                break;
            case 1:
                dragActive[1] = false;
                releaseActive[1] = true;
                dragStartPitch = pitchDeg;
                pitchSpeedAtRelease = pitchSpeed;
                releaseTimes[1] = GameLevel.getTime();
                break;
        }
    }

    /**
     * Unlike toggleZoom, this jumps straight to IDLE and the default FOV, with no zoom-out
     * transition.
     */
    public final void resetView() {
        resetAll();
        state = STATE_IDLE;
        fovAngle = defaultFov;
        camera.setPerspective(defaultFov, aspectRatio, 0.1f, 30.0f);
        pitchAngle = savedPitch;
        yawAngle = savedYaw;
        applyTransform();
        zooming = false;
    }

    /**
     * LEFT and RIGHT share axis 0, so releasing either one ends the yaw drag even if the other key
     * is still held.
     */
    public void onKeyUp(int keyCode) {
        switch (keyCode) {
            case Canvas.UP:
                pitchPlus = false;
                if (dragActive[1]) endDrag(1);
                break;
            case Canvas.LEFT:
                yawPlus = false;
                if (dragActive[0]) endDrag(0);
                break;
            case Canvas.RIGHT:
                yawMinus = false;
                if (dragActive[0]) endDrag(0);
                break;
            case Canvas.DOWN:
                pitchMinus = false;
                if (dragActive[1]) endDrag(1);
                break;
        }
    }

    public float[] getPositionSnapshot() {
        // Reads the position back from the group rather than from the fields, so the snapshot
        // matches what was last written.
        syncFromTransform();
        return new float[]{camX, camY, camZ};
    }

    /**
     * Transform.get fills the buffer in row-major order, so elements 3, 7 and 11 are the
     * translation column.
     */
    private void syncFromTransform() {
        cameraGroup.getCompositeTransform(groupTransform);
        groupTransform.get(matrixBuffer);
        camX = matrixBuffer[3];
        camY = matrixBuffer[7];
        camZ = matrixBuffer[11];
    }

    /**
     * Rotates the camera's -Z forward vector with w = 0, so translation cannot affect it. Example:
     * yaw 90 and pitch 0 give (-1, 0, 0).
     */
    public float[] getViewDirection() {
        float[] dir = new float[]{zeroOffset, zeroOffset, -1.0f, zeroOffset};
        basisTransform.transform(dir);
        return new float[]{dir[0], dir[1], dir[2]};
    }

    /**
     * Each transition lasts 1000 ms. 500 ms into zoom-in, tIn is 0.5 and the FOV is blended
     * halfway from 60 toward targetFov. At the end, the state moves on and the FOV is set exactly.
     */
    private final void updateZoom() {
        switch (state) {
            case STATE_ZOOM_IN:
                float tIn = (float)(GameLevel.getTime() - transitionStart) * unitZoom / (float)MS_PER_SECOND;
                if (tIn >= unitZoom) {
                    state = STATE_HOLD;
                    fovAngle = targetFov;
                } else {
                    fovAngle = MathUtil.lerp(defaultFov, targetFov, tIn);
                }
                break;
            case STATE_ZOOM_OUT:
                float tOut = (float)(GameLevel.getTime() - transitionStart) * unitZoom / (float)MS_PER_SECOND;
                if (tOut >= unitZoom) {
                    state = STATE_IDLE;
                    fovAngle = defaultFov;
                } else {
                    fovAngle = MathUtil.lerp(targetFov, defaultFov, tOut);
                }
                break;
        }
        // Any exception from setPerspective is discarded, and the frame continues.
        try {
            camera.setPerspective(fovAngle, aspectRatio, 0.1f, 30.0f);
        } catch (Exception e) {}
    }
}
