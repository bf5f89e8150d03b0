public class Countdown {

	private int enemyIndex,kind,targetIndex;
	
	//ticks left
	private int remaining;
	
	//initial number of ticks
	private int total;
	
	//fraction
	private float progress;
	
	/**
	 * Constructor
	 */
	public Countdown(int enemyIndex, int kind, int t, int targetIndex) {
		this.enemyIndex = enemyIndex;
		this.kind = kind;
		this.targetIndex = targetIndex;
		this.reset(t);
	}
	
	/**
	 * Returns the index of the enemy that owns the countdown.
	 * 
	 * @return the index of the enemy that owns the countdown.
	 */
	public int getEnemyIndex() {
		return this.enemyIndex;
	}
	
	/**
	 * Returns the target index, or -1 for none.
	 * 
	 * @return the target index, or -1 for none.
	 */
	public int getTargetIndex() {
		return this.targetIndex;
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
	 * Get the mesh kind (70 to 73)
	 */
	public int getKind() {
		return this.kind;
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
