/**
 * One point of a path: a position, a heading and a pitch in degrees, and the time in
 * milliseconds taken to reach it from the previous point.
 */
public class Keyframe {

	private float x, y, z;
	private float yaw, pitch;
	private int duration;

	public Keyframe(float x, float y, float z, float yaw, float pitch, int duration) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.pitch = pitch;
		this.duration = duration;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public float getYaw() {
		return yaw;
	}

	public float getPitch() {
		return pitch;
	}

	public int getDuration() {
		return duration;
	}
}
