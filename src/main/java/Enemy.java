/*
 * Runs an enemy's targeting timeline and draws its HUD overlays. initScene picks how many target
 * slots the enemy has and whether it is a moving shooter or a stationary single countdown, sizes
 * the per-target arrays, and resets state. Each frame updateAim follows one of two paths.
 * updateAimFrame locks on when the crosshair overlaps the target and expires the target after a
 * random delay. updateShooting charges after a warmup, then fires per-target on random intervals
 * and rolls a hit chance. draw projects targets to the screen and renders the spinner, rings,
 * arrows and bars from the same shared fields: locked, lockTime, revealed, charging, cycleStart,
 * pending.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public class Enemy extends Actor {

	/**
	 * Upper bound of the roll in rollHitChance; a chance equal to it passes on every roll.
	 */
	private static final int ROLL_MAX = 10;
	/**
	 * Widest fill in drawMarkerBar, which starts 1 px inside a 12 px bar, so a full fill spans
	 * barX+1 to barX+11 and leaves a 1 px border on each side.
	 */
	private static final int BAR_FILL_MAX = 10;
	private static final int LIMIT_TIER_C = 10;
	private static final int LIMIT_TIER_D = 10;
	/**
	 * Multiplier for the millisecond constants. It is also the 1 px bar inset and the lowest value
	 * of the hit roll.
	 */
	private static final int UNIT = 1;
	/**
	 * How long the highlight set by startFocus lasts before updateShooting clears it.
	 */
	private static final int RESET_DELAY_MS = UNIT * 1500;
	/**
	 * Time from first lock until a stationary enemy starts its countdown, or until timedOut is set
	 * for a moving one; drawSpinner also shrinks over this span.
	 */
	private static final int LOCK_DELAY_MS = UNIT * 1000;

	/**
	 * startCountdown draws the warmup from this range, so a moving enemy starts charging 5 to 10 s
	 * after reveal.
	 */
	private static final int MIN_WARMUP_MS = UNIT * 5000;
	private static final int MAX_WARMUP_MS = UNIT * 10000;
	/**
	 * Per-target shot interval range chosen by startCountdown for moving enemies.
	 */
	private static final int MIN_INTERVAL_HIGH = 9800;
	private static final int MAX_INTERVAL_HIGH = 15000;
	/**
	 * Range for the single expiry delay of a stationary enemy.
	 */
	private static final int MIN_DELAY_LOW = UNIT * 4000;
	private static final int MAX_DELAY_LOW = UNIT * 7000;
	/**
	 * Interval range randomizeIntervals gives targets whose counter kind is 72.
	 */
	private static final int MIN_INTERVAL_MID = 11800;
	private static final int MAX_INTERVAL_MID = 17000;
	/**
	 * Interval range randomizeIntervals gives targets whose counter kind is 73.
	 */
	private static final int MIN_INTERVAL_LOW = 5800;
	private static final int MAX_INTERVAL_LOW = 8000;

	private static final int ZERO_A = 0;
	private static final int ZERO_B = 0;

	private static final int STATE_ONE = 1;
	private static final int STATE_TWO = 2;
	private static final int STATE_TWO_ALT = STATE_TWO;

	private static final int BAR_WIDTH = 12;
	private static final int BAR_HEIGHT = 5;
	private static final int BAR_COLOR = 0xFF3CFF00;
	public static final int ZOOM_MAX = 30;
	public static final int ZOOM_MIN = 90;
	public static final int ZOOM_STEP = 5;
	public static final int ZOOM_MID = 30;
	public static final int SHADOW_SIZE = 4;

	public static final int BLUE_COLOR = 0xFF0000FF;

	/**
	 * These values match what is stored in shotType: 0 by setupWeapon, 1 by prepareWeapon, 2 by
	 * fireSpecial, 3 by fireWeapon.
	 */
	public static final int MODE_IDLE = 0;
	public static final int MODE_AIM = 1;
	public static final int MODE_SCOPE = 2;
	public static final int MODE_FIRE = 3;

	/**
	 * Number of target slots, set by configureTargets; it sizes every per-target array and bounds
	 * every per-target loop.
	 */
	private byte targetCount;
	private int shotType;
	/**
	 * Alternates 0 and 1 on every revealed frame of updateAimFrame to drive the blink near expiry.
	 */
	private byte blinkPhase;
	/**
	 * The one target whose marker bar drawTargets shows while highlighted is true.
	 */
	private int focusIndex;

	/**
	 * Rotation of the lock spinner, advanced 18 degrees per drawSpinner call and kept in 0..359.
	 */
	private short spinAngle;

	/**
	 * Phase of the indicator bob, advanced 22 per drawIndicator call while onTarget.
	 */
	private short pulseAngle;

	/**
	 * Selects which frames subtype 53 uses in prepareWeapon and fireWeapon. resetState turns it on
	 * only for animated subtype 53.
	 */
	private boolean bonus;

	/**
	 * Stays true until markTargetDone finds no pending slot left; both update paths do nothing
	 * once it is false.
	 */
	private boolean running;

	/**
	 * Selects the shooting path (updateShooting, intervals, warmup) over the single-delay path.
	 */
	private boolean inMotion;

	/**
	 * Set the first time the crosshair overlaps, or forced when charging begins; lockTime records
	 * when.
	 */
	private boolean locked;

	/**
	 * Set by startCountdown or randomizeIntervals; until then no timer runs and no rings are
	 * drawn.
	 */
	private boolean revealed;

	private boolean fired;

	/**
	 * Result of the latest crosshair test; makes drawIndicator bob.
	 */
	private boolean onTarget;

	/**
	 * True once the warmup has elapsed; from then on per-target intervals decide shots.
	 */
	private boolean charging;

	/**
	 * Marks that LOCK_DELAY_MS has passed since lock. It keeps startCountdown from repeating and
	 * hides the spinner.
	 */
	private boolean timedOut;

	private boolean highlighted;

	/**
	 * One flag per target, true until that target is marked done; hidden slots are skipped in
	 * drawing and shooting.
	 */
	private boolean[] pending;

	/**
	 * Time of the last startFocus, used to expire highlighted.
	 */
	private long startTime;

	private long lockTime;

	/**
	 * Time the current countdown or warmup began.
	 */
	private long cycleStart;

	/**
	 * Expiry delay for the stationary path only.
	 */
	private long delay;

	private long warmupDelay;

	/**
	 * Per-target time between shots, in ms.
	 */
	private long[] intervals;

	/**
	 * Per-target time of the last shot, or of charge start.
	 */
	private long[] lastShotTimes;

	/**
	 * One hit sprite per target, created only for animated moving enemies.
	 */
	private AnimatedSprite[] markers;

	public Enemy(int type) {
		super(type);
	}

	/**
	 * When the requested data or model differs from the current type or subtype, releaseArrays
	 * drops the arrays first, because ensureArrays only allocates arrays that are null. Otherwise
	 * the old arrays, sized for the previous targetCount, would be reused. configureTargets must
	 * precede ensureArrays so the sizes are known, and resetState comes last because it fills
	 * pending.
	 */
	public final void initScene(int dataIndex, int modelIndex, float posX, float posY, float posZ, float rotX, float rotY,
			Group group, World world) {
		blinkPhase = 0;
		if (dataIndex != type || modelIndex != subtype)
			releaseArrays();
		init(dataIndex, modelIndex, posX, posY, posZ, rotX, rotY, group, world);
		configureTargets();
		ensureArrays();
		resetState();
	}

	/**
	 * Starts a highlight of one target that drawTargets shows as a marker bar for RESET_DELAY_MS
	 * (1.5 s) before updateShooting clears it.
	 */
	public final void startFocus(int index) {
		highlighted = true;
		startTime = GameLevel.getTime();
		focusIndex = index;
	}

	public final boolean isInMotion() {
		return inMotion;
	}

	public final int getShotType() {
		return shotType;
	}

	/**
	 * Animated subtype 50 has its weapon reset to frame 0 on every call; effect enemies keep their
	 * animator active.
	 */
	public final void tick(long elapsed) {
		switch (type) {
		case TYPE_ANIMATED:
			switch (subtype) {
			case 50:
				setupWeapon();
				break;
			default:
			}
			break;
		case TYPE_EFFECT:
			animator.setActive(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Animated enemies get 1 slot: subtype 50 is stationary, 51 to 54 move, and other subtypes
	 * leave inMotion as it was. Effect enemies get 1 stationary slot. Chain enemies move, with 4
	 * slots for subtypes 31 to 33, 3 for subtype 30, and 2 otherwise. Other types leave
	 * targetCount unchanged.
	 */
	private final void configureTargets() {
		switch (type) {
		case TYPE_ANIMATED:
			switch (subtype) {
			case 50:
				inMotion = false;
				break;
			case 51:
			case 52:
			case 53:
			case 54:
				inMotion = true;
				break;
			default:
				break;
			}
			targetCount = 1;
			break;
		case TYPE_EFFECT:
			targetCount = 1;
			inMotion = false;
			break;
		case TYPE_CHAIN:
			inMotion = true;
			switch (subtype) {
			case 32:
			case 31:
			case 30:
			case 33:
				targetCount = 4;
				if (subtype == 30)
					targetCount = 3;
				break;
			default:
				targetCount = 2;
				break;
			}
			break;
		default:
			break;
		}
	}

	public final boolean isRunning() {
		return running;
	}

	/**
	 * Clearing every slot ends with running set to false through the last markTargetDone call.
	 */
	public final void markAllTargetsDone() {
		for (int i = 0; i < targetCount; i++)
			markTargetDone(i);
	}

	/**
	 * Moving enemies get one warmup and a fresh interval per slot; stationary enemies get one
	 * delay. For example, a delay of 5200 means target 0 expires 5.2 s after now. The intervals
	 * array must already exist, which ensureArrays guarantees when inMotion is true.
	 */
	public final void startCountdown(long now) {
		cycleStart = now;
		if (inMotion) {
			warmupDelay = MathUtil.randomInt(MIN_WARMUP_MS, MAX_WARMUP_MS);
			for (int i = 0; i < targetCount; i++)
				intervals[i] = MathUtil.randomInt(MIN_INTERVAL_HIGH, MAX_INTERVAL_HIGH);
		} else {
			delay = MathUtil.randomInt(MIN_DELAY_LOW, MAX_DELAY_LOW);
		}
		revealed = true;
	}

	/**
	 * Walks every mesh and reads its Countdown. An index of -1 marks a mesh that is not a target.
	 * Kind 72 gets a long interval, kind 73 a short one, and other kinds keep their old value.
	 * warmupDelay is left untouched, so if startCountdown never ran it is 0 and charging starts on
	 * the next updateShooting.
	 */
	public final void randomizeIntervals(long now) {
		cycleStart = now;
		for (int i = 0; i < meshes.length; i++) {
			Countdown counter = (Countdown) meshes[i].getUserObject();
			int index = counter.getTargetIndex();
			if (index != -1) {
				switch (counter.getKind()) {
				case 72:
					intervals[index] = MathUtil.randomInt(MIN_INTERVAL_MID, MAX_INTERVAL_MID);
					break;
				case 73:
					intervals[index] = MathUtil.randomInt(MIN_INTERVAL_LOW, MAX_INTERVAL_LOW);
					break;
				default:
					break;
				}
			}
		}
		revealed = true;
	}

	/**
	 * Returns every flag to its pre-lock state and marks all slots pending; animated enemies also
	 * get their idle weapon animation.
	 */
	private final void resetState() {
		running = true;
		locked = false;
		fired = false;
		revealed = false;
		onTarget = false;
		charging = false;
		timedOut = false;
		if (type == TYPE_ANIMATED && subtype == 53)
			bonus = true;
		else
			bonus = false;
		for (int i = 0; i < targetCount; i++)
			pending[i] = true;
		if (type == TYPE_ANIMATED)
			setupWeapon();
	}

	/**
	 * Sets shotType to 0. Subtype 50 holds frame 0, while 51 to 54 all start the same looping
	 * sequence and play it.
	 */
	private final void setupWeapon() {
		shotType = 0;
		switch (subtype) {
		case 50:
			animator.setFrame(0);
			animator.setActive(true);
			break;
		case 51:
			animator.playSequence(0, 3, true, 100);
			animator.setActive(true);
			animator.setPlaying(true);
			break;
		case 52:
			animator.playSequence(0, 3, true, 100);
			animator.setActive(true);
			animator.setPlaying(true);
			break;
		case 53:
			animator.playSequence(0, 3, true, 100);
			animator.setActive(true);
			animator.setPlaying(true);
			break;
		case 54:
			animator.playSequence(0, 3, true, 100);
			animator.setActive(true);
			animator.setPlaying(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets shotType to 3 and plays a one-shot sequence chosen by subtype; subtype 53 picks a
	 * different range depending on bonus.
	 */
	public final void fireWeapon() {
		shotType = 3;
		switch (subtype) {
		case 50:
			animator.playSequence(0, 4, false, 100);
			animator.setPlaying(true);
			break;
		case 53:
			if (bonus) {
				animator.playSequence(5, 4, false, 100);
				animator.setPlaying(true);
			} else {
				animator.playSequence(10, 2, false, 100);
				animator.setPlaying(true);
			}
			break;
		case 51:
			animator.playSequence(6, 3, false, 100);
			animator.setPlaying(true);
			break;
		case 52:
			animator.playSequence(5, 3, false, 100);
			animator.setPlaying(true);
			break;
		case 54:
			animator.playSequence(5, 3, false, 100);
			animator.setPlaying(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets shotType to 2; only subtype 52 has an animation for it.
	 */
	public final void fireSpecial() {
		shotType = 2;
		switch (subtype) {
		case 52:
			animator.playSequence(3, 2, false, 100);
			animator.setPlaying(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets shotType to 1 and freezes one frame per subtype; subtype 50 and unlisted subtypes keep
	 * their current frame.
	 */
	public final void prepareWeapon() {
		shotType = 1;
		switch (subtype) {
		case 53:
			if (bonus)
				animator.setFrame(2);
			else
				animator.setFrame(4);
			break;
		case 51:
			animator.setFrame(5);
			break;
		case 52:
			animator.setFrame(4);
			break;
		case 54:
			animator.setFrame(4);
			break;
		default:
			break;
		}
	}

	public final void setBonus(boolean enabled) {
		bonus = enabled;
	}

	public final boolean isBonus() {
		return bonus;
	}

	public final void setFired(boolean fired) {
		this.fired = fired;
	}

	public final boolean isFired() {
		return fired;
	}

	/**
	 * Allocates only arrays that are still null, so sizes persist until releaseArrays. Stationary
	 * enemies get only pending, because they use no intervals or markers.
	 */
	private final void ensureArrays() {
		if (targetCount > 0) {
			if (inMotion) {
				if (intervals == null)
					intervals = new long[targetCount];
				if (lastShotTimes == null)
					lastShotTimes = new long[targetCount];
				if (type == TYPE_ANIMATED && markers == null)
					createMarkers();
			}
			if (pending == null)
				pending = new boolean[targetCount];
		}
	}

	/**
	 * Each marker's mesh is added to the world, and the marker starts inactive with a short
	 * one-shot sequence ready to play.
	 */
	private final void createMarkers() {
		markers = new AnimatedSprite[targetCount];
		for (int i = 0; i < targetCount; i++) {
			markers[i] = new AnimatedSprite(GameLevel.textures[11], group, 0.03F, 1.0F, false);
			markers[i].setActive(false);
			markers[i].playSequence(0, 3, false, 50);
			world.addChild(markers[i].getMesh());
		}
	}

	/**
	 * Advances each marker to the current time and hides it once it reaches its last frame.
	 */
	private final void updateMarkers() {
		for (int i = 0; i < targetCount; i++)
			if (markers != null) {
				markers[i].update(GameLevel.getTime());
				if (markers[i].isLastFrame())
					markers[i].setActive(false);
			}
	}

	/**
	 * Drops all per-target arrays so ensureArrays rebuilds them at the new size, then asks the VM
	 * to collect garbage.
	 */
	private final void releaseArrays() {
		intervals = null;
		lastShotTimes = null;
		pending = null;
		markers = null;
		System.gc();
	}

	/**
	 * Returns the square root of b² − a² + 2c − c² + 2d − d². With c and d at 0, as drawRings
	 * passes, this is the other leg of a right triangle with hypotenuse b. For example, b=13 and
	 * a=5 give 12.
	 */
	private final int computeRadius(int a, int b, int c, int d) {
		return (int) MathUtil.squareRoot((float) (b * b + 2 * c + 2 * d - d * d - c * c - a * a));
	}

	/**
	 * Ring radius shrinks from max at progress 0 to min at progress 1, with lerpInt blending
	 * between them. Widescreen chain enemies go 50 to 10, other widescreen enemies 90 to 30, and
	 * non-widescreen 30 to 5.
	 */
	private final int pickRadius(float progress, boolean widescreen) {
		int max;
		int min;
		if (widescreen) {
			if (type == TYPE_CHAIN) {
				max = 50;
				min = 10;
			} else {
				max = 90;
				min = 30;
			}
		} else {
			max = 30;
			min = 5;
		}
		if (progress <= 0.0F)
			return max;
		if (progress >= 1.0F)
			return min;
		return MathUtil.lerpInt(max, min, progress);
	}

	private final void resetTransform(int frame) {
		Transform transform = new Transform();
		switch (frame) {
		case 0:
		default:
			transform.setIdentity();
			break;
		}
	}

	/**
	 * The transform places the enemy at its position turned by yaw about the Y axis; if building
	 * it throws, identity is used. Animated and effect enemies ignore the index and return the
	 * center of object 0. Chain enemies map index 0 to 3 onto objects 2 to 5, and any other index,
	 * such as -1, onto object 0. Other types return null.
	 */
	public final Vector3 getTargetPosition(int index) {
		Transform transform;
		try {
			transform = new Transform();
			transform.postTranslate(position.getX(), position.getY(), position.getZ());
			transform.postRotate(yaw, 0.0F, 1.0F, 0.0F);
		} catch (Exception e) {
			transform = new Transform();
			transform.setIdentity();
		}
		switch (type) {
		case TYPE_ANIMATED:
			return objects[0].computeCenter();
		case TYPE_EFFECT:
			return objects[0].computeCenter();
		case TYPE_CHAIN:
			switch (subtype) {
			case 33:
				switch (index) {
				case 0:
					return objects[2].transformBounds(transform);
				case 1:
					return objects[3].transformBounds(transform);
				case 2:
					return objects[4].transformBounds(transform);
				case 3:
					return objects[5].transformBounds(transform);
				default:
					return objects[0].transformBounds(transform);
				}
			case 32:
				switch (index) {
				case 0:
					return objects[2].transformBounds(transform);
				case 1:
					return objects[3].transformBounds(transform);
				case 2:
					return objects[4].transformBounds(transform);
				case 3:
					return objects[5].transformBounds(transform);
				default:
					return objects[0].transformBounds(transform);
				}
			case 31:
				switch (index) {
				case 0:
					return objects[2].transformBounds(transform);
				case 1:
					return objects[3].transformBounds(transform);
				case 2:
					return objects[4].transformBounds(transform);
				case 3:
					return objects[5].transformBounds(transform);
				default:
					return objects[0].transformBounds(transform);
				}
			case 30:
				switch (index) {
				case 0:
					return objects[2].transformBounds(transform);
				case 1:
					return objects[3].transformBounds(transform);
				case 2:
					return objects[4].transformBounds(transform);
				case 3:
					return objects[5].transformBounds(transform);
				default:
					return objects[0].transformBounds(transform);
				}
			default:
				return objects[0].transformBounds(transform);
			}
		default:
			return null;
		}
	}

	/**
	 * Projects the enemy's main target point to screen and tests it against a box centred on a
	 * point derived from the camera yaw and pitch in degrees. The result is stored in onTarget as
	 * well as returned.
	 */
	private final boolean checkCrosshair(Camera camera, Transform transform) {
		float[] source = new float[4];
		Vector3 target = getTargetPosition(-1);
		source[0] = target.getX();
		source[1] = target.getY();
		source[2] = target.getZ();
		source[3] = 1.0F;
		int[] projected = MathUtil.projectToScreen(source, camera, transform);
		// a 32x32 box around the crosshair against a 2x2 box at the projected target
		if (GameLevel.boxOverlap(CameraController.getYawDegrees() - 16, CameraController.getPitchDegrees() - 16 - 28,
				32, 32, projected[0], projected[1], 2, 2)) {
			onTarget = true;
			return true;
		}
		onTarget = false;
		return false;
	}

	/**
	 * Returns true only for a moving enemy whose shot roll passed on this frame.
	 */
	public final boolean updateAim(Camera camera, Transform transform) {
		if (inMotion)
			return updateShooting(camera, transform);
		updateAimFrame(camera, transform);
		return false;
	}

	/**
	 * The stationary timeline runs like this. The first overlap locks on; 1 s later startCountdown
	 * runs once, guarded by timedOut; after delay ms target 0 is done. For example, with delay
	 * 5000 and elapsed 3500, 1500 ms remain, which is under 2000, so the animator blinks.
	 */
	private final void updateAimFrame(Camera camera, Transform transform) {
		if (running) {
			long now = GameLevel.getTime();
			if (checkCrosshair(camera, transform) && !locked) {
				lockTime = now;
				locked = true;
			}
			if (locked && now - lockTime > LOCK_DELAY_MS && !timedOut) {
				startCountdown(now);
				timedOut = true;
			}
			if (revealed) {
				long elapsed = now - cycleStart;
				if (elapsed > delay) {
					markTargetDone(0);
				} else {
					animator.setActive(true);
					// blink during the last two seconds
					if (delay - elapsed < 2000L)
						switch (blinkPhase) {
						default:
							animator.setActive(false);
							break;
						case 0:
							animator.setActive(true);
							break;
						}
				}
				// Toggled on every revealed frame, so the blink alternates frame by frame.
				blinkPhase = (byte) ((blinkPhase + 1) % 2);
			}
		}
	}

	/**
	 * An out-of-range index clears nothing but still rechecks all slots. For chain enemies, target
	 * i's mesh sits at meshes[i + 2], the same offset used by rollHitChance and drawMarkerBar, and
	 * it is hidden.
	 */
	public final void markTargetDone(int index) {
		if (index >= 0 && index < targetCount) {
			pending[index] = false;
			if (type == TYPE_CHAIN)
				SniperMIDlet.setMeshFlags(false, false, meshes[index + 2]);
		}
		for (int i = 0; i < targetCount; i++) {
			if (pending[i])
				return;
		}
		running = false;
	}

	/**
	 * Once warmup elapses, the weapon is readied, lock is forced, and every shot timer starts now.
	 * After that, each call handles at most one target: the first pending one whose interval has
	 * elapsed. Its timer restarts, and its roll result is returned at once. For example, with
	 * interval 12000 and last shot at 1000, it fires when now reaches 13000.
	 */
	private final boolean updateShooting(Camera camera, Transform transform) {
		if (running) {
			long now = GameLevel.getTime();
			if (highlighted && now - startTime > RESET_DELAY_MS)
				highlighted = false;
			if (checkCrosshair(camera, transform) && !locked) {
				lockTime = now;
				locked = true;
			}
			// Unlike the stationary path, this only sets timedOut; revealed has to come from
			// startCountdown or randomizeIntervals.
			if (locked && now - lockTime >= LOCK_DELAY_MS && !timedOut)
				timedOut = true;
			if (revealed) {
				if (!charging) {
					if (now - cycleStart >= warmupDelay) {
						prepareWeapon();
						if (!locked) {
							lockTime = now;
							locked = true;
						}
						charging = true;
						for (int i = 0; i < targetCount; i++)
							lastShotTimes[i] = now;
					}
				} else {
					for (int i = 0; i < targetCount; i++) {
						if (pending[i] && now - lastShotTimes[i] >= intervals[i]) {
							if (type == TYPE_ANIMATED)
								showMarker(i, objects[0].computeCenter().getX(), objects[0].computeCenter().getY(),
										objects[0].computeCenter().getZ());
							lastShotTimes[i] = now;
							if (rollHitChance(i))
								return true;
							return false;
						}
					}
				}
			}
		}
		return false;
	}

	private final void showMarker(int index, float x, float y, float z) {
		markers[index].setPosition(x, y, z);
		markers[index].setActive(true);
		markers[index].setPlaying(true);
	}

	/**
	 * Chain enemies read the counter kind of the target's mesh: kind 72 always hits, and kind 73
	 * and others use chance 1. Every animated subtype uses ROLL_MAX, so it always hits. Other
	 * types hit without rolling.
	 */
	private final boolean rollHitChance(int index) {
		int chance;
		switch (type) {
		case TYPE_CHAIN:
			Countdown counter = (Countdown) meshes[index + 2].getUserObject();
			switch (counter.getKind()) {
			case 72:
				chance = ROLL_MAX;
				break;
			case 73:
				chance = UNIT;
				break;
			default:
				chance = UNIT;
				break;
			}
			// The roll is drawn between UNIT and ROLL_MAX (1 and 10). A chance of 10 passes on
			// every such roll, and a chance of 1 passes only on the lowest.
			if (MathUtil.randomInt(UNIT, ROLL_MAX) <= chance)
				return true;
			return false;
		case TYPE_ANIMATED:
			switch (subtype) {
			case 51:
				chance = ROLL_MAX;
				break;
			case 52:
				chance = ROLL_MAX;
				break;
			case 53:
				chance = ROLL_MAX;
				break;
			default:
				chance = ROLL_MAX;
				break;
			}
			if (MathUtil.randomInt(UNIT, ROLL_MAX) <= chance)
				return true;
			return false;
		default:
			return true;
		}
	}

	/**
	 * Draws a small downward triangle with its tip above the point: 40 px in widescreen, 10 px
	 * otherwise. While onTarget it bobs by up to 4 px; for example, pulseAngle 90 gives offset 4
	 * and a lift of −36 in widescreen.
	 */
	public final void drawIndicator(Graphics g, int x, int y, boolean widescreen) {
		int offset;
		if (onTarget) {
			pulseAngle += 22;
			offset = (int) (4.0 * Math.sin(Math.toRadians(pulseAngle)));
		} else {
			offset = 0;
		}
		int lift = widescreen ? (-40 + offset) : (-10 + offset);
		g.fillTriangle(x, y + lift, x - 3, y - 6 + lift, x + 3, y - 6 + lift);
	}

	/**
	 * Fill width is the counter's progress scaled to 0..10. Even indices place the bar 10 px right
	 * of the point and odd ones 10 px left, so neighbouring targets' bars do not overlap. A leader
	 * line runs from the bar's lower inner corner to a 6 px circle at the point.
	 */
	public final void drawMarkerBar(Graphics g, int x, int y, int index) {
		int progress = MathUtil.lerpInt(0, BAR_FILL_MAX, ((Countdown) meshes[2 + index].getUserObject()).getProgress());
		int barY = y - 10;
		switch (index) {
		case 0: {
			int barX = x + 10;
			g.setColor(-16777216);
			g.fillRect(barX, barY, BAR_WIDTH, BAR_HEIGHT);
			g.setColor(BAR_COLOR);
			g.fillRect(barX + UNIT, barY + UNIT, progress, BAR_HEIGHT - 2);
			g.drawLine(barX, barY + BAR_HEIGHT, x, y);
			g.drawArc(x - 3, y - 3, 6, 6, 0, 360);
			break;
		}
		case 1: {
			int barX = x - BAR_WIDTH - 10;
			g.setColor(-16777216);
			g.fillRect(barX, barY, BAR_WIDTH, BAR_HEIGHT);
			g.setColor(BAR_COLOR);
			g.fillRect(barX + UNIT, barY + UNIT, progress, BAR_HEIGHT - 2);
			g.drawLine(barX + BAR_WIDTH - UNIT, barY + BAR_HEIGHT, x, y);
			g.drawArc(x - 3, y - 3, 6, 6, 0, 360);
			break;
		}
		case 2: {
			int barX = x + 10;
			g.setColor(-16777216);
			g.fillRect(barX, barY, BAR_WIDTH, BAR_HEIGHT);
			g.setColor(BAR_COLOR);
			g.fillRect(barX + UNIT, barY + UNIT, progress, BAR_HEIGHT - 2);
			g.drawLine(barX, barY + BAR_HEIGHT, x, y);
			g.drawArc(x - 3, y - 3, 6, 6, 0, 360);
			break;
		}
		case 3: {
			int barX = x - BAR_WIDTH - 10;
			g.setColor(-16777216);
			g.fillRect(barX, barY, BAR_WIDTH, BAR_HEIGHT);
			g.setColor(BAR_COLOR);
			g.fillRect(barX + UNIT, barY + UNIT, progress, BAR_HEIGHT - 2);
			g.drawLine(barX + BAR_WIDTH - UNIT, barY + BAR_HEIGHT, x, y);
			g.drawArc(x - 3, y - 3, 6, 6, 0, 360);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Radius shrinks from 60 to 10 over LOCK_DELAY_MS after lockTime; for example, 500 ms in gives
	 * a progress of 0.5. Three points 120 degrees apart, each split ±5 degrees, are joined into a
	 * rotating triangle that turns 18 degrees per call.
	 */
	public final void drawSpinner(Graphics g, int x, int y) {
		int radius = MathUtil.lerpInt(60, 10, (GameLevel.getTime() - lockTime) * 1.0F / LOCK_DELAY_MS);
		spinAngle = (short) ((spinAngle + 18) % 360);
		float angle1 = spinAngle % 360;
		float angle2 = (120.0F + angle1) % 360.0F;
		float angle3 = (120.0F + angle2) % 360.0F;
		float a1Start = (float) Math.toRadians(angle1 - 5.0F);
		float a1End = (float) Math.toRadians(angle1 + 5.0F);
		float a2Start = (float) Math.toRadians(angle2 - 5.0F);
		float a2End = (float) Math.toRadians(angle2 + 5.0F);
		float a3Start = (float) Math.toRadians(angle3 - 5.0F);
		float a3End = (float) Math.toRadians(angle3 + 5.0F);
		int p1x1 = (int) (Math.cos(a1Start) * radius + x);
		int p1y1 = (int) (Math.sin(a1Start) * radius + y);
		int p1x2 = (int) (Math.cos(a1End) * radius + x);
		int p1y2 = (int) (Math.sin(a1End) * radius + y);
		int p2x1 = (int) (Math.cos(a2Start) * radius + x);
		int p2y1 = (int) (Math.sin(a2Start) * radius + y);
		int p2x2 = (int) (Math.cos(a2End) * radius + x);
		int p2y2 = (int) (Math.sin(a2End) * radius + y);
		int p3x1 = (int) (Math.cos(a3Start) * radius + x);
		int p3y1 = (int) (Math.sin(a3Start) * radius + y);
		int p3x2 = (int) (Math.cos(a3End) * radius + x);
		int p3y2 = (int) (Math.sin(a3End) * radius + y);
		g.setColor(-1);
		g.drawLine(p1x2, p1y2, p2x1, p2y1);
		g.drawLine(p2x2, p2y2, p3x1, p3y1);
		g.drawLine(p3x2, p3y2, p1x1, p1y1);
	}

	/**
	 * Points from a fixed centre (88, 76) toward the projected target. The arctangent is shifted
	 * by quadrant into a full-circle angle in degrees. The tip sits 60 px out, and the two head
	 * points sit 10 px back at ±15 degrees, since 195 and 165 are 180±15.
	 */
	private final void drawOffscreenArrow(Graphics g, int x, int y) {
		int centerX = 88;
		int centerY = 76;
		int deltaY = y - centerY;
		int deltaX = x - centerX;
		float angle = (float) Cordic.atan(deltaY * 1.0F / (deltaX * 1.0F));
		// map the arctangent result onto a full circle by quadrant
		if (deltaY > 0) {
			if (deltaX > 0)
				if (angle < 0.0F)
					angle += 90.0F;
				else
					angle += 0.0F;
			else if (angle < 0.0F)
				angle += 180.0F;
			else
				angle += 90.0F;
		} else if (deltaX > 0)
			if (angle < 0.0F)
				angle += 360.0F;
			else
				angle += 270.0F;
		else if (angle < 0.0F)
			angle += 270.0F;
		else
			angle += 180.0F;
		float leftAngle = angle + 195.0F;
		float rightAngle = angle + 165.0F;
		int length = 60;
		int tipX = (int) (Math.cos(Math.toRadians(angle)) * length + centerX);
		int tipY = (int) (Math.sin(Math.toRadians(angle)) * length + centerY);
		int leftX = (int) (Math.cos(Math.toRadians(leftAngle)) * 10.0 + tipX);
		int leftY = (int) (Math.sin(Math.toRadians(leftAngle)) * 10.0 + tipY);
		int rightX = (int) (Math.cos(Math.toRadians(rightAngle)) * 10.0 + tipX);
		int rightY = (int) (Math.sin(Math.toRadians(rightAngle)) * 10.0 + tipY);
		g.drawLine(tipX, tipY, leftX, leftY);
		g.drawLine(tipX, tipY, rightX, rightY);
		g.drawLine(leftX, leftY, rightX, rightY);
	}

	/**
	 * Each ring is four 80-degree arcs starting at 50, 140, 230 and 320 degrees, leaving 10-degree
	 * gaps centred on the diagonals. The inner ring is 4 px smaller. In widescreen, four 3 px
	 * ticks point inward from the inner ring.
	 */
	private final void drawRings(Graphics g, float progress, int x, int y, boolean widescreen) {
		int radius = pickRadius(progress, widescreen);
		int innerRadius = radius - 4;
		int diameter = radius + radius;
		int innerDiameter = innerRadius + innerRadius;
		int outerX = x - radius;
		int outerY = y - radius;
		int innerX = x - innerRadius;
		int innerY = y - innerRadius;
		g.drawArc(outerX, outerY, diameter, diameter, 50, 80);
		g.drawArc(outerX, outerY, diameter, diameter, 140, 80);
		g.drawArc(outerX, outerY, diameter, diameter, 230, 80);
		g.drawArc(outerX, outerY, diameter, diameter, 320, 80);
		g.drawArc(innerX, innerY, innerDiameter, innerDiameter, 50, 80);
		g.drawArc(innerX, innerY, innerDiameter, innerDiameter, 140, 80);
		g.drawArc(innerX, innerY, innerDiameter, innerDiameter, 230, 80);
		g.drawArc(innerX, innerY, innerDiameter, innerDiameter, 320, 80);
		if (widescreen) {
			int gap = 3;
			int outerLen = innerRadius - gap;
			g.drawLine(x - innerRadius, y, x - outerLen, y);
			g.drawLine(x + innerRadius, y, x + outerLen, y);
			g.drawLine(x, y - innerRadius, x, y - outerLen);
			g.drawLine(x, y + innerRadius, x, y + outerLen);
			// The outer point slides along a circle of radius+3 from the horizontal axis at
			// progress 0 to the vertical axis at progress 1, and the inner point does the same on
			// innerRadius−3. For example, radius 90 at progress 0 gives the segment x±93 to x±83
			// on y, mirrored into all four quadrants.
			int outerOffset = MathUtil.lerpInt(radius + gap, 0, progress);
			int outerOffsetPerp = computeRadius(outerOffset, radius + gap, 0, 0);
			int innerOffset = MathUtil.lerpInt(innerRadius - gap, 0, progress);
			int innerOffsetPerp = computeRadius(innerOffset, innerRadius - gap, 0, 0);
			g.drawLine(x - outerOffset, y - outerOffsetPerp, x - innerOffset, y - innerOffsetPerp);
			g.drawLine(x - outerOffset, y + outerOffsetPerp, x - innerOffset, y + innerOffsetPerp);
			g.drawLine(x + outerOffset, y - outerOffsetPerp, x + innerOffset, y - innerOffsetPerp);
			g.drawLine(x + outerOffset, y + outerOffsetPerp, x + innerOffset, y + innerOffsetPerp);
		}
	}

	/**
	 * For each pending target, the spinner shows between lock and timedOut. While charging, the
	 * colour follows the fraction of the interval used; for example, 0.25 gives green 255 and red
	 * lerped at 0.5. During warmup the progress is measured against warmupDelay instead. Rings
	 * appear only on screen and arrows only off screen, both in widescreen only.
	 */
	private final void drawTargets(Graphics g, Camera camera, Transform parentTransform, boolean widescreen) {
		float[] coords = new float[4];
		for (int i = 0; i < targetCount; i++) {
			if (!pending[i])
				continue;
			Vector3 pos = getTargetPosition(i);
			coords[0] = pos.getX();
			coords[1] = pos.getY();
			coords[2] = pos.getZ();
			coords[3] = 1.0F;
			int[] projected = MathUtil.projectToScreen(coords, camera, parentTransform);
			if (locked && !timedOut)
				drawSpinner(g, projected[0], projected[1]);
			if (revealed) {
				float progress;
				int color;
				if (charging) {
					progress = (GameLevel.getTime() - lastShotTimes[i]) * 1.0F / (intervals[i] * 1.0F);
					int red;
					int green;
					// fades from green through yellow to red
					if (progress < 0.5F) {
						green = 255;
						red = MathUtil.lerpInt(0, 255, progress * 2.0F);
					} else {
						red = 255;
						green = MathUtil.lerpInt(255, 0, (progress - 0.5F) * 2.0F);
					}
					color = 0xFF000000 | (red << 16) | (green << 8);
				} else {
					progress = (GameLevel.getTime() - cycleStart) * 1.0F / (warmupDelay * 1.0F);
					color = -1;
				}
				g.setColor(color);
				if (locked) {
					drawIndicator(g, projected[0], projected[1], widescreen);
					if (type == TYPE_CHAIN && widescreen) {
						if (highlighted) {
							if (i == focusIndex) {
								drawMarkerBar(g, projected[0], projected[1], i);
								// drawMarkerBar leaves its own bar colour set, so the target
								// colour is restored for the rings or arrow.
								g.setColor(color);
							}
						}
					}
				}
				if (SniperCanvas.isInBounds(projected[0], projected[1])) {
					if (widescreen)
						drawRings(g, progress, projected[0], projected[1], widescreen);
				} else {
					if (widescreen)
						drawOffscreenArrow(g, projected[0], projected[1]);
				}
			}
		}
		// Markers advance once per draw, after all targets.
		if (type == TYPE_ANIMATED)
			updateMarkers();
	}

	/**
	 * Single-slot version for stationary enemies. It reads only pending[0], measures progress
	 * against delay, and keeps the indicator visible after timedOut while the spinner stops.
	 */
	private final void drawCenterTarget(Graphics g, Camera camera, Transform parentTransform, boolean widescreen) {
		if (!pending[0])
			return;
		float[] coords = new float[4];
		Vector3 pos = getTargetPosition(-1);
		coords[0] = pos.getX();
		coords[1] = pos.getY();
		coords[2] = pos.getZ();
		coords[3] = 1.0F;
		int[] projected = MathUtil.projectToScreen(coords, camera, parentTransform);
		if (type == TYPE_ANIMATED)
			g.setColor(-1);
		else
			g.setColor(BLUE_COLOR);
		if (locked) {
			if (!timedOut)
				drawSpinner(g, projected[0], projected[1]);
			drawIndicator(g, projected[0], projected[1], widescreen);
		}
		if (revealed) {
			float progress = (GameLevel.getTime() - cycleStart) * 1.0F / (delay * 1.0F);
			if (SniperCanvas.isInBounds(projected[0], projected[1])) {
				if (widescreen)
					drawRings(g, progress, projected[0], projected[1], widescreen);
			} else {
				if (widescreen)
					drawOffscreenArrow(g, projected[0], projected[1]);
			}
		}
	}

	/**
	 * Animated subtype 50 and effect enemies have one centre target; other animated subtypes and
	 * chain enemies draw per-slot targets.
	 */
	public final void draw(Graphics g, Camera camera, Transform parentTransform, boolean widescreen) {
		switch (type) {
		case TYPE_ANIMATED:
			switch (subtype) {
			case 50:
				drawCenterTarget(g, camera, parentTransform, widescreen);
				break;
			default:
				drawTargets(g, camera, parentTransform, widescreen);
				break;
			}
			break;
		case TYPE_EFFECT:
			drawCenterTarget(g, camera, parentTransform, widescreen);
			break;
		case TYPE_CHAIN:
			drawTargets(g, camera, parentTransform, widescreen);
			break;
		default:
			break;
		}
	}
}
