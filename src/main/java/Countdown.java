public class Countdown {

	private int x,y,size;
	
	//ticks left
	private int remaining;
	
	//initial number of ticks
	private int total;
	
	//fraction
	private float progress;
	
	/**
	 * Constructor
	 */
	public Countdown(int x, int y, int t, int size) {
		this.x = x;
		this.y = y;
		this.size = size;
		this.reset(t);
	}
	
	/**
	 * Returns the x-coordinate of the countdown.
	 * 
	 * @return the x-coordinate of the countdown.
	 */
	public int getX() {
		return this.x;
	}
	
	/**
	 * Returns the size.
	 * 
	 * @return the size.
	 */
	public int getSize() {
		return this.size;
	}
	
	/**
	 * Resets the countdown.
	 * 
	 * @param t the number of ticks
	 */
	public void reset(int t) {
		// Sets both counts to t and progress back to 1; with t = 0 the next tick returns false at
		// once.
		this.remaining = t;
		this.total = t;
		this.progress = 1f;
	}
	
	/**
	 * Returns the remaining fraction of the countdown.
	 */
	public float getProgress() {
		return this.progress;
	}
	
	/**
	 * Get the Y Position
	 */
	public int getY() {
		return this.y;
	}
	/**
	 * Decreases the countdown each time it is called.
	 * 
	 * @return false if the countdown has reached 0; true otherwise.
	 */
	public boolean tick() {
		if (this.remaining > 0) {
			this.remaining--;
			// With total 4, one tick gives progress 0.75 and the last tick gives 0.
			this.progress=remaining*1.0f/(total*1.0f);
		}
		
		// Stays false on every later call, since remaining no longer changes.
		if (this.remaining == 0) {
			return false;
		}
		
		return true;
	}

}
