/*
 * Builds and moves one game actor made of M3G meshes. init stores the type, subtype, start pose
 * and scene nodes, then dispatches on type to build the meshes, a sprite animator and bounding
 * boxes. After setPath supplies a keyframe list, each update call compares elapsed level time with
 * the current segment, moves to the next keyframe when a segment ends, and lerps position and yaw
 * before placing every mesh again. Chain actors reuse the shared GameLevel.meshes array, so
 * changes to their meshes are seen wherever that array is used.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * The constructor stores only the id, so init must run before any other method; initByType is what
 * fills meshes.
 */
public class Actor {
	// id
	private int typeId;
	
	// type structure
	public static final int TYPE_NONE = 0;
	/**
	 * PATH_START has the same value 0 as TYPE_NONE, and initByType has no case for 0, so an actor
	 * of that type gets no meshes.
	 */
	public static final int PATH_START = 0;
	public static final int TYPE_ANIMATED = 1;
	public static final int TYPE_EFFECT = 2;
	public static final int TYPE_CHAIN = 3;
	public static final int TYPE_SPECIAL = 4;

	/**
	 * These are subtypes, and equal pairs such as ROUTE_5 and ROUTE_5_ALT match the same case.
	 * initChain builds only VEHICLE_HUMMER, VEHICLE_TANK, VEHICLE_HOVERCRAFT and VEHICLE_ROBOT,
	 * and initSpecial builds only VEHICLE_BUS.
	 */
	public static final int ROUTE_5 = 5;
	public static final int ROUTE_5_ALT = 5;
	public static final int ROUTE_10 = 10;
	public static final int ROUTE_10_ALT = 10;
	public static final int ROUTE_11 = 11;
	public static final int ROUTE_12 = 12;
	public static final int ROUTE_13 = 13;
	public static final int ROUTE_14 = 14;
	public static final int ROUTE_15 = 15;
	public static final int ROUTE_15_ALT = 15;
	public static final int ROUTE_20 = 20;
	public static final int ROUTE_20_ALT = 20;
	public static final int VEHICLE_BUS = 21;
	public static final int ROUTE_21_ALT = 21;
	public static final int VEHICLE_HUMMER = 30;
	public static final int ROUTE_30_ALT = 30;
	public static final int VEHICLE_TANK = 31;
	public static final int VEHICLE_HOVERCRAFT = 32;
	public static final int VEHICLE_ROBOT = 33;
	public static final int ROUTE_33_ALT = 33;
	
	// animations
	public static final int SKIN_INNOCENT = 50;
	/**
	 * initSingleAnimated builds the four SKIN subtypes, each from one of GameLevel.textures 0 to
	 * 3.
	 */
	public static final int ANIM_50_ALT = 50;
	public static final int SKIN_TERRORIST_1 = 51;
	public static final int SKIN_TERRORIST_2 = 52;
	public static final int SKIN_TERRORIST_3 = 53;
	public static final int ANIM_54 = 54;
	public static final int ANIM_54_ALT = 54;
	
	// effects
	public static final int PICKUP_HEALTH = 60;
	/**
	 * initEffect builds the PICKUP subtypes, mapping health, blast, vest and bullets to textures
	 * 7, 9, 10 and 8.
	 */
	public static final int EFFECT_60_ALT = 60;
	public static final int PICKUP_BLAST = 61;
	public static final int PICKUP_VEST = 62;
	public static final int PICKUP_BULLETS = 63;
	public static final int EFFECT_63_ALT = 63;
	
	/**
	 * MESH values label the parts in initChain's meshTypes arrays. Only MESH_72 and MESH_73 parts
	 * get a numbered Countdown slot.
	 */
	public static final int MESH_70 = 70;
	public static final int MESH_70_ALT = 70;
	public static final int MESH_71 = 71;
	public static final int MESH_72 = 72;
	public static final int MESH_73 = 73;
	public static final int MESH_73_ALT = 73;
	
	public static final byte SPEED_HIGH= 29;
	public static final byte SPEED_LOW = 24;
	public static final byte SPEED_MID = 19;
	
	private static final int DEFAULT_TYPE = Actor.TYPE_EFFECT;
	public static final int ANIM_54_B = 54;
	public static final int ANIM_56 = 56;
	public static final int ANIM_58 = 58;
	/**
	 * Subtype values overlap across types, for example ANIM_60 and PICKUP_HEALTH are both 60. A
	 * subtype only has meaning together with type, which picks the switch it is matched in.
	 */
	public static final int ANIM_60 = 60;
	public static final int ANIM_62 = 62;
	public static final int ANIM_64 = 64;
	public static final int ANIM_47 = 47;
	public static final int ANIM_49 = 49;
	public static final int ANIM_51_B = 51;
	public static final int ANIM_53_B = 53;
	public static final int ANIM_55 = 55;
	public static final int ANIM_54_C = 54;
	public static final int ANIM_56_B = 56;
	public static final int ANIM_58_B = 58;
	public static final int ANIM_60_B = 60;
	public static final int ANIM_62_B = 62;
	public static final int ANIM_64_B = 64;
	public static final int ANIM_54_D = 54;
	public static final int ANIM_60_C = 60;
	public static final int ANIM_58_C = 58;
	public static final int ANIM_56_C = 56;
	public static final int ANIM_62_C = 62;
	public static final int ANIM_64_C = 64;
	
	/**
	 * Set by setPath. update reads frames[fromIndex] and frames[toIndex], and setPath reads
	 * frames[1], so the list needs at least two entries.
	 */
	protected Keyframe[] frames;
	/**
	 * Set only by init and passed unchanged to placeMesh, while yaw is recomputed from the
	 * keyframes on every update.
	 */
	private float heading;
	protected float yaw;
	
	protected Vector3 position;
	protected AnimatedSprite animator;
	protected Group group;
	protected World world;
	protected Mesh[] meshes;
	protected Bounds3D[] objects;
	/**
	 * Level time at which the current segment began. For TYPE_SPECIAL it can be set ahead of the
	 * current time to delay the next lap.
	 */
	protected long lastTime;
	/**
	 * Length of the current segment, taken from the keyframe being moved toward, in the same units
	 * as GameLevel.getTime.
	 */
	protected long duration;
	protected int fromIndex;
	protected int toIndex;
	
	/**
	 * Only stored and returned; no other method of this class reads it.
	 */
	private int mode;
	/**
	 * Grows by 0.1 on each update call, not per unit of time, so the robot's wobble rate follows
	 * how often update runs.
	 */
	private float wobblePhase;
	/**
	 * setPrevious and setNext each set only this side of a link, so callers must link both actors
	 * themselves.
	 */
	protected Actor previous;
	protected Actor next;
	
	protected int type;
	protected int subtype;
	
	/**
	 * Frame index a lap goes back to. In ping-pong mode it is instead the index where the backward
	 * run turns forward.
	 */
	protected int restartIndex;
	
	protected boolean pingPong;
	/**
	 * Step of +1 or -1 through frames. It starts at 0 and only setPingPong and initChain set it to
	 * 1, so toIndex does not move until one of them has run.
	 */
	protected int direction;
	
	/**
	 * Each row is one path handed to setPath, with 8, 7, 9 and 9 keyframes. Rows 2 and 3 end with
	 * two equal keyframes, so their last segment interpolates between identical values.
	 */
	public static final Keyframe PATH_TABLES[][] =
		
		new Keyframe[][] {{//
			new Keyframe(0.78F, 0.0F, 0.88F, 160F,	0.0F, 0),// #0
			new Keyframe(1.24F, 0.0F, -0.35F, 160F,	0.0F, 12000),// #1
			new Keyframe(1.24F, 0.0F, -0.35F, -94F, 0.0F, 12000),// #2
			new Keyframe(-0.74F, 0.0F, -0.45F, -90F, 0.0F, 12000),// #3
			new Keyframe(-0.74F, 0.0F, -0.45F, 40F,	0.0F, 12000),// #4
			new Keyframe(-0.22F, 0.0F, 0.16F, 40F,	0.0F, 12000),// #5
			new Keyframe(-0.22F, 0.0F, 0.16F, 110F,	0.0F, 12000),// #6
			new Keyframe(1.24F, 0.0F, -0.35F, 110F,	0.0F, 12000)},// #7
			
		{	new Keyframe(5.05F, 0.0F, -0.76F, -90F,	0.0F, 0),// #0
			new Keyframe(2.24F, 0.0F, -0.77F, -90F,	0.0F, 12000),// #1
			new Keyframe(1.88F, 0.0F, -0.7F, -3F,	0.0F, 8000),// #2
			new Keyframe(1.99F, 0.0F, -0.42F, 90F,	0.0F, 8000),// #3
			new Keyframe(3.57F, 0.0F, -0.44F, 90F,	0.0F, 8000),// #4
			new Keyframe(3.67F, 0.0F, -0.58F, -180F, 0.0F, 8000),// #5
			new Keyframe(3.57F, 0.0F, -0.79F, -90F,	0.0F, 8000)},// #6
			
		{	new Keyframe(2.2F,	0.0F, -1.21F, -91F,0.0F, 0), // #0
			new Keyframe(-1.0F,	0.0F, -1.08F, 38F, 0.0F,	12000),// #1
			new Keyframe(-1.0F,	0.0F, -1.08F, 38F, 0.0F,	4000),// #2
			new Keyframe(-0.83F, 0.0F, 0.93F, 133F,0.0F,	12000),// #3
			new Keyframe(-0.83F, 0.0F, 0.93F, 45F, 0.0F,	4000),// #4
			new Keyframe(1.19F,	0.0F, 0.91F, -126F,0.0F, 12000),// #5
			new Keyframe(1.19F,	0.0F, 0.91F, -146F,0.0F, 4000),// #6
			new Keyframe(1.2F, 	0.0F, -1.17F, -1F, 0.0F,	12000),// #7
			new Keyframe(1.2F,	 0.0F, -1.17F, -1F,	0.0F, 12000)},// #8
			
		{	new Keyframe(-3.26F, 0.12F, -0.48F, 90F,	0.0F, 0),// #0
			new Keyframe(-3.26F, 0.8F, -0.73F, 90F, 0.0F, 8000),// #1
			new Keyframe(-0.85F, 0.49F, -0.77F, 90F, 0.0F, 12000),// #2
			new Keyframe(-0.85F, 0.49F, -0.77F, 135F, 0.0F, 12000),// #3
			new Keyframe(0.37F,	1.7F, -2.45F, -20F,	0.0F, 8000),// #4
			new Keyframe(0.52F,	0.84F, -2.5F, 16F, 0.0F,	8000),// #5
			new Keyframe(-0.6F,	0.47F, -2.18F, 60F,	0.0F, 12000),// #6
			new Keyframe(-1.22F, 0.84F, -1.6F, 85F,	0.0F, 12000),// #7
			new Keyframe(-1.22F, 0.84F, -1.6F, 85F,	0.0F, 12000)}};// #8

	/**
	 * typeId is copied into the Countdown, AnimTag and EffectTag objects attached to meshes, so a
	 * mesh found in the scene carries this id.
	 */
	public Actor(int typeId)
	{
		this.typeId = typeId;
	}
	
	/**
	 * Drops the path, bounds, animator, scene and neighbour references and asks for a collection.
	 * After this, any method that touches meshes or frames meets null. position, type and mode are
	 * kept.
	 */
	public final void release()
	{
		previous = null;
		next = null;
		frames = null;
		objects = null;
		animator = null;
		group = null;
		world = null;
		meshes = null;
		System.gc();
	}
	
	public final void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public final int getMode()
	{
		return this.mode;
	}
	
	public final boolean isPingPong()
	{
		return pingPong;
	}

	/**
	 * direction is reset to forward even when ping-pong is switched off.
	 */
	public final void setPingPong(boolean active)
	{
		pingPong = active;
		direction = 1;
	}
	
	/**
	 * position is a new Vector3 on every call. A type outside 1 to 4 leaves meshes, animator and
	 * objects untouched by initByType.
	 */
	public final void init(int type, int subtype, float x, float y, float z, float heading, float yaw, Group parent, World wo)
	{
		this.type = type;
		this.subtype = subtype;
		this.heading = heading;
		this.yaw = yaw;
		group = parent;
		world = wo;
		position = new Vector3(x, y, z);
		initByType();
	}
	
	/**
	 * Adds every mesh to the given world. The effect, animated and bus builders have already added
	 * their meshes to the world stored by init.
	 */
	public final void attachTo(World world)
	{
		for (int i = 0; i < meshes.length; ++i)
		{
			world.addChild(meshes[i]);
		}		
	}

	public final void hide()
	{
		// Chain meshes are the shared GameLevel.meshes, and hide leaves them as they are; hideAll
		// includes them.
		if(type == TYPE_CHAIN) { return; }
		
		for (int i = 0; i < meshes.length; ++i)
		{
			SniperMIDlet.setMeshFlags(false, false, meshes[i]);
		}
	}
	
	public final void hideAll()
	{
		for (int i = 0; i < meshes.length; ++i)
		{
			SniperMIDlet.setMeshFlags(false, false, meshes[i]);
		}
	}

	public final void restartAnimation()
	{
		// Passes the current level time to the animator without rewinding its frame; resetAnimator
		// is what sets frame 0.
		animator.update(GameLevel.getTime());
	}

	private final void resetAnimator()
	{
		animator.setFrame(0);
		animator.setActive(true);
	}
	
	public final void stopAnimation()
	{
		// Deactivates and resets the sprite, then clears both flags on meshes[0] only.
		animator.setActive(false);
		animator.reset();
		SniperMIDlet.setMeshFlags(false, false, meshes[0]);
	}

	public final Vector3 getPosition()
	{
		return position;
	}

	/**
	 * Index whose arrival ends a lap: the last frame when going forward, and restartIndex when
	 * going backward in ping-pong mode.
	 */
	private final int getEndIndex()
	{
		if (pingPong)
		{
			switch (direction)
			{
			case -1:
				return restartIndex;

			case 1:
				return frames.length - 1;
			}
		}
		return frames.length - 1;
	}

	private final void reverseDirection()
	{
		if (pingPong)
		{
			direction *= -1;
		}
		else
		{
			direction = 1;
		}
	}
	
	/**
	 * Picks the segment after a lap ends. Example with 8 frames in ping-pong mode: reaching 7
	 * going forward sets toIndex to 6, and reaching restartIndex going backward sets toIndex to 1.
	 * Without ping-pong, toIndex becomes restartIndex.
	 */
	private final void computeNextIndex()
	{
		if (pingPong)
		{
			switch (direction)
			{
			case -1:
				toIndex = 1;
				break;
				
			case 1:
				toIndex = frames.length -1 -1;
				break;
			}
		}
		else
		{
			toIndex = restartIndex;
		}
	}
	
	public final void update()
	{
		Transform transform = new Transform();
		wobblePhase += 0.1F;

		float t;
		long now = GameLevel.getTime();
		// Example: a 12000 segment begun at 5000 and read at 8000 gives t = 3000 / 12000 = 0.25, a
		// quarter of the way from frames[fromIndex] to frames[toIndex].
		t = (now - lastTime) * 1.0F / (duration * 1.0F);
		// At most one keyframe is advanced per call, and the next segment starts at now, so time
		// past the segment's end is dropped.
		if (t >= 1.0F)
		{
			fromIndex = toIndex;
			// Trace without ping-pong, 8 frames, restartIndex 2: toIndex climbs 1, 2 … 7. On
			// reaching 7, fromIndex becomes 7 and toIndex becomes 2, so the path runs 7 to 2 and
			// then laps 2 to 7 again.
			if (toIndex == getEndIndex())
			{
				// get next keyframe index based on ping-pong direction
				computeNextIndex();
				reverseDirection();
				// A lastTime ahead of now makes t negative, so no segment advances until the
				// random 3000 to 10000 delay has passed.
				if(type == TYPE_SPECIAL)
				{
					// apply random delay before restarting path
					lastTime = now + MathUtil.randomInt(3000, 10000);
				}
				else {
					lastTime = now;	
				}
				
			}
			else
			{
				lastTime = now;
				// This relies on direction being 1 or -1; with 0 the same segment would repeat.
				toIndex += direction;
			}
			duration = frames[toIndex].getDuration();
			t = 0.0F;
		}
		
		// Each mesh is first placed with the negated previous position and yaw. applyTransform
		// then places it again at the new values.
		for (int i = 0; i<meshes.length;++i)
		{
			SniperMIDlet.placeMesh(-position.getX(), -position.getY(), -position.getZ(), heading, -yaw, meshes[i]);
		}
	
		position.setX(MathUtil.lerp(frames[fromIndex].getX(), frames[toIndex].getX(), t));

		// The wobble amplitude is 1/50 = 0.02 either side of the interpolated height, and it
		// applies only to VEHICLE_ROBOT chains.
		if (type == TYPE_CHAIN && subtype == VEHICLE_ROBOT)
		{
			// sine wobble on the vertical position
			float wobble = (float) Math.sin(wobblePhase) / 50.0F;
			position.setY(MathUtil.lerp(frames[fromIndex].getY(), frames[toIndex].getY(), t) + wobble);
		}
		else
		{
			position.setY(MathUtil.lerp(frames[fromIndex].getY(), frames[toIndex].getY(), t));
		}
		
		position.setZ(MathUtil.lerp(frames[fromIndex].getZ(), frames[toIndex].getZ(), t));
		yaw = MathUtil.lerp(frames[fromIndex].getYaw(), frames[toIndex].getYaw(), t);
		
		applyTransform();
	}

	private final void applyTransform()
	{
		for (int i=0; i < meshes.length; ++i) 
		{
			SniperMIDlet.placeMesh(position.getX(), position.getY(), position.getZ(), heading, yaw, meshes[i]);
		}
	}
	
	/**
	 * objects is null for TYPE_SPECIAL. For chains its length follows GameLevel.meshes.
	 */
	public final Bounds3D getObject(int i)
	{
		return objects[i];
	}
	
	public final int getTypeId()
	{
		return typeId;
	}
	
	public final int getType() { return type;}
	public final int getSubtype() { return subtype;}

	public final void setRenderingEnabled(boolean enabled)
	{
		for (int i = 0; i < meshes.length; ++i)
		{
			meshes[i].setRenderingEnable(enabled);
		}
	}
	
	/**
	 * Creates a new array only when none exists or the length differs. An array of equal length is
	 * kept with its old entries and bounds. Bounds arrays are made for the effect, animated and
	 * chain types and set to null for others. A length of 0 or less does nothing.
	 */
	private final void allocateMeshes(int length)
	{
		if (length > 0)
		{
			if (meshes == null) 
			{
				meshes = new Mesh[length];
				switch(type)
				{
				case TYPE_EFFECT:
				case TYPE_ANIMATED:
				case TYPE_CHAIN:
					objects = new Bounds3D[length];
					break;
					
				default:
					objects = null;
				}
			} 
			else
			{
				if (length != meshes.length) 
				{
					objects = null;
					meshes = null;
					meshes = new Mesh[length];
					switch(type)
					{
					case TYPE_EFFECT:
					case TYPE_ANIMATED:
					case TYPE_CHAIN:
						objects = new Bounds3D[length];
						break;
						
					default:
						objects = null;
					}
				}
			}
		}
	}
	
	private final void initByType()
	{
		switch(type)
		{
		case TYPE_ANIMATED:
			initSingleAnimated();
			break;
			
		case TYPE_EFFECT:
			initEffect();
			break;
			
		case TYPE_CHAIN:
			initChain();
			break;
			
		case TYPE_SPECIAL:
			initSpecial();
			break;
		}
	}
	
	/**
	 * The four branches differ only in meshTypes. Each places every mesh at the start pose, sets
	 * both flags, tags the mesh with a Countdown and builds its bounds. GameLevel.meshes must not
	 * be longer than meshTypes (5 for the hummer, 6 for the others). Ping-pong is switched off, so
	 * a chain laps back to restartIndex.
	 */
	private final void initChain()
	{		
		direction = 1;
		pingPong = false;
		
		switch(subtype)
		{
		case Actor.VEHICLE_HUMMER:
		{
			int meshTypes[] = { 
					Actor.MESH_70, 
					Actor.MESH_71, 
					Actor.MESH_72, 
					Actor.MESH_73, 
					Actor.MESH_73};
	
			// The chain shares the GameLevel.meshes array and does not get its own. Flags and
			// user objects set here are seen by every holder of that array.
			meshes = GameLevel.meshes;
			this.objects = new Bounds3D[meshes.length];
			// Numbers only the MESH_72 and MESH_73 parts, in mesh order. For the hummer, parts 70,
			// 71, 72, 73, 73 get -1, -1, 0, 1, 2.
			int countdownIndex = 0;
			for(int i = 0; i<meshes.length;++i)
			{
				SniperMIDlet.placeMesh(position.getX(), position.getY(), position.getZ(), heading, yaw, meshes[i]);
				SniperMIDlet.setMeshFlags(true, true, meshes[i]);

				// A MESH_72 part gets 4 as the third Countdown value and a MESH_73 part gets 2.
				// Other parts get 2 and slot -1.
				if(meshTypes[i] == MESH_72 || meshTypes[i] == MESH_73)
				{
					if(meshTypes[i] == MESH_72)
					{
						meshes[i].setUserObject(new Countdown(typeId, meshTypes[i], 4, countdownIndex));
					}
					else
					{
						meshes[i].setUserObject(new Countdown(typeId, meshTypes[i], 2, countdownIndex));
					}
					countdownIndex++;
				}
				else
				{
					meshes[i].setUserObject(new Countdown(typeId, meshTypes[i], 2, -1));
				}
				
				// Bounds are built after the mesh is placed, at the actor's current position and
				// yaw.
				objects[i] = Bounds3D.fromMesh(meshes[i], position.getX(), position.getY(), position.getZ(), yaw);
			}
			break;
		}
		case Actor.VEHICLE_TANK:
		{
			// Same steps as the hummer branch over six parts. Here the tank's MESH_72 parts take
			// slots 0, 1 and 3 and its MESH_73 part takes slot 2.
			int meshTypes[] = { 
					Actor.MESH_70, 
					Actor.MESH_71, 
					Actor.MESH_72, 
					Actor.MESH_72, 
					Actor.MESH_73,
					Actor.MESH_72
					};
	
			meshes = GameLevel.meshes;
			this.objects = new Bounds3D[meshes.length];
			int countdownIndex = 0;
			for(int i = 0; i<meshes.length;++i)
			{
				SniperMIDlet.placeMesh(position.getX(), position.getY(), position.getZ(), heading, yaw, meshes[i]);
				SniperMIDlet.setMeshFlags(true, true, meshes[i]);

				if(meshTypes[i] == MESH_72 || meshTypes[i] == MESH_73)
				{
					if(meshTypes[i] == MESH_72)
					{
						meshes[i].setUserObject(new Countdown(typeId, meshTypes[i], 4, countdownIndex));
					}
					else
					{
						meshes[i].setUserObject(new Countdown(typeId, meshTypes[i], 2, countdownIndex));
					}
					countdownIndex++;
				}
				else
				{
					meshes[i].setUserObject(new Countdown(typeId, meshTypes[i], 2, -1));
				}
				
				objects[i] = Bounds3D.fromMesh(meshes[i], position.getX(), position.getY(), position.getZ(), yaw);
			}
			break;
		}
		case Actor.VEHICLE_HOVERCRAFT:
		{
			int meshTypes[] = { 
					Actor.MESH_70, 
					Actor.MESH_71, 
					Actor.MESH_73, 
					Actor.MESH_73,
					Actor.MESH_72,
					Actor.MESH_72
					};
	
			meshes = GameLevel.meshes;
			this.objects = new Bounds3D[meshes.length];
			int countdownIndex = 0;
			for(int i = 0; i<meshes.length;++i)
			{
				SniperMIDlet.placeMesh(position.getX(), position.getY(), position.getZ(), heading, yaw, meshes[i]);
				SniperMIDlet.setMeshFlags(true, true, meshes[i]);

				if(meshTypes[i] == MESH_72 || meshTypes[i] == MESH_73)
				{
					if(meshTypes[i] == MESH_72)
					{
						meshes[i].setUserObject(new Countdown(typeId, meshTypes[i], 4, countdownIndex));
					}
					else
					{
						meshes[i].setUserObject(new Countdown(typeId, meshTypes[i], 2, countdownIndex));
					}
					countdownIndex++;
				}
				else
				{
					meshes[i].setUserObject(new Countdown(typeId, meshTypes[i], 2, -1));
				}
				
				objects[i] = Bounds3D.fromMesh(meshes[i], position.getX(), position.getY(), position.getZ(), yaw);
			}
			break;
		}
		case Actor.VEHICLE_ROBOT:
		{
			int meshTypes[] = { 
					Actor.MESH_70, 
					Actor.MESH_71, 
					Actor.MESH_73, 
					Actor.MESH_73,
					Actor.MESH_72,
					Actor.MESH_72
					};
	
			meshes = GameLevel.meshes;
			this.objects = new Bounds3D[meshes.length];
			int countdownIndex = 0;
			for(int i = 0; i<meshes.length;++i)
			{
				SniperMIDlet.placeMesh(position.getX(), position.getY(), position.getZ(), heading, yaw, meshes[i]);
				SniperMIDlet.setMeshFlags(true, true, meshes[i]);

				if(meshTypes[i] == MESH_72 || meshTypes[i] == MESH_73)
				{
					if(meshTypes[i] == MESH_72)
					{
						meshes[i].setUserObject(new Countdown(typeId, meshTypes[i], 4, countdownIndex));
					}
					else
					{
						meshes[i].setUserObject(new Countdown(typeId, meshTypes[i], 2, countdownIndex));
					}
					countdownIndex++;
				}
				else
				{
					meshes[i].setUserObject(new Countdown(typeId, meshTypes[i], 2, -1));
				}
				
				objects[i] = Bounds3D.fromMesh(meshes[i], position.getX(), position.getY(), position.getZ(), yaw);
			}
			break;
		}}
	}
	
	/**
	 * The path restarts on segment 0 to 1 from the current time, with the duration of frames[1].
	 * update reloads it from frames[toIndex] when a segment ends.
	 */
	public final void setPath(Keyframe frames[], int restartIndex)
	{
		// The array is kept by reference, so actors given the same PATH_TABLES row share it.
		// restartIndex must lie inside frames.
		this.frames = frames;
		this.restartIndex = restartIndex;
		fromIndex = 0;
		toIndex = 1;
		duration = frames[toIndex].getDuration();
		this.lastTime = GameLevel.getTime();
	}
	
	/**
	 * Only VEHICLE_BUS is built, and any other subtype leaves meshes null. objects stays null
	 * because allocateMeshes gives no bounds array to this type.
	 */
	private final void initSpecial()
	{
		switch(subtype)
		{
		case VEHICLE_BUS:
			allocateMeshes(1);
			meshes[0] = SniperMIDlet.loadGroupMesh("/r/mesh_bus.m3g", 19);
			SniperMIDlet.placeMesh(position.getX(), position.getY(), position.getZ(), heading, yaw, meshes[0]);
			SniperMIDlet.setMeshFlags(true, true, meshes[0]);
			world.addChild(meshes[0]);
			break;
		}
	}

	/**
	 * Acts on meshes[0] only: clears its flags and removes it from the world stored by init.
	 */
	public final void destroy()
	{
		SniperMIDlet.setMeshFlags(false,false,meshes[0]);
		world.removeChild(meshes[0]);
	}
	
	/**
	 * subtype must be one of the four SKIN constants, or animator is still null when setPosition
	 * is called.
	 */
	private final void initSingleAnimated()
	{
		allocateMeshes(1);
		
		final boolean looping = true;
		final boolean renderGeometry = true;
		final float spriteScale = 0.1F;
		
		switch(subtype)
		{
		case SKIN_INNOCENT:
			animator = new AnimatedSprite(GameLevel.textures[0], group, spriteScale, 0.5F, looping);
			meshes[0] = animator.getMesh();
			meshes[0].setUserObject(new AnimTag(typeId,SKIN_INNOCENT));
			break;
		case SKIN_TERRORIST_1:
			animator = new AnimatedSprite(GameLevel.textures[1], group, spriteScale, 0.5F, looping);
			meshes[0] = animator.getMesh();
			meshes[0].setUserObject(new AnimTag(typeId,SKIN_TERRORIST_1));
			break;
		case SKIN_TERRORIST_2:
			animator = new AnimatedSprite(GameLevel.textures[2], group, spriteScale, 0.5F, looping);
			meshes[0] = animator.getMesh();
			meshes[0].setUserObject(new AnimTag(typeId,SKIN_TERRORIST_2));
			break;
		case SKIN_TERRORIST_3:
			animator = new AnimatedSprite(GameLevel.textures[3], group, spriteScale, 0.5F, looping);
			meshes[0] = animator.getMesh();
			meshes[0].setUserObject(new AnimTag(typeId,SKIN_TERRORIST_3));
			break;
		}
		animator.setPosition(position.getX(), position.getY(), position.getZ());
		// The box is built with y raised by animator.getSize() and is not rebuilt by update.
		objects[0] = Bounds3D.fromMesh(meshes[0], position.getX(), position.getY()+animator.getSize(), position.getZ(), yaw);
	
		world.addChild(meshes[0]);
	}
	
	private final void initEffect()
	{
		allocateMeshes(1);
		
		final boolean looping = true;
		final float spriteScale = 0.05F;
		final float size = 1.0F;
		
		switch(subtype)
		{
		case PICKUP_HEALTH:
			animator = new AnimatedSprite(GameLevel.textures[7], group, spriteScale, size, looping);
			meshes[0] = animator.getMesh();
			meshes[0].setUserObject(new EffectTag(typeId));
			break;
		case PICKUP_BLAST:
			animator = new AnimatedSprite(GameLevel.textures[9], group, spriteScale, size, looping);
			meshes[0] = animator.getMesh();
			meshes[0].setUserObject(new EffectTag(typeId));
			break;
		case PICKUP_VEST:
			animator = new AnimatedSprite(GameLevel.textures[10], group, spriteScale, size, looping);
			meshes[0] = animator.getMesh();
			meshes[0].setUserObject(new EffectTag(typeId));
			break;
		case PICKUP_BULLETS:
			animator = new AnimatedSprite(GameLevel.textures[8], group, spriteScale, size, looping);
			meshes[0] = animator.getMesh();
			meshes[0].setUserObject(new EffectTag(typeId));
			break;
		}
		// Unlike initSingleAnimated, an effect is set to frame 0 and made active before it is
		// positioned.
		resetAnimator();
		animator.setPosition(position.getX(), position.getY(), position.getZ());
		objects[0] = Bounds3D.fromMesh(meshes[0], position.getX(), position.getY()+animator.getSize(), position.getZ(), yaw);
		world.addChild(meshes[0]);
	}
	
	public final AnimatedSprite getAnimator()
	{
		return animator;
	}
	
	/**
	 * Returns the four bottom corners of a rectangle centred on the origin at y 0, each inset 0.05
	 * from the box's x and z half-extents. Example: xSize 1.0 and zSize 0.6 give x 0.45 and z
	 * 0.25, so the corners are (-0.45, -0.25), (-0.45, 0.25), (0.45, -0.25) and (0.45, 0.25) in x
	 * and z.
	 */
	public static final float[][] computeCorners(final Bounds3D aabb)
	{
		float size = 0.0F;
		float xSize = Math.abs(aabb.getMax().getX() - aabb.getMin().getX());
		float zSize = Math.abs(aabb.getMax().getZ() - aabb.getMin().getZ());
		float x = 0.0F;
		float y = 0.0F;
		float z = 0.0F;
		float marginal = 0.05F;
		// assume cube bottom for quad
		x = (xSize / 2.0F) - marginal;
		z = (zSize / 2.0F) - marginal;
		float corners[][] = new float[4][3];
		
		for(int i = 0; i<4; i++)
		{
			switch(i)
			{
			case 0:
				corners[i][0] = size - x;
				corners[i][2] = size - z;
			break;
			case 1:
				corners[i][0] = size - x;
				corners[i][2] = size + z;
			break;
			case 2:
				corners[i][0] = size + x;
				corners[i][2] = size - z;
				break;
			case 3:
				corners[i][0] = size + x;
				corners[i][2] = size + z;
				break;
			}
			corners[i][1] = y;
		}
		
		return corners;
	}
	
	public final Actor getPrevious()
	{
		return previous;
	}
	
	public final Actor getNext()
	{
		return next;
	}
	
	public final void setPrevious(Actor p)
	{
		previous = p;
	}
	
	public final void setNext(Actor n)
	{
		next = n;
	}
}
