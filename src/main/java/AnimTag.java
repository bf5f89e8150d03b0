/**
 * User object of an enemy sprite mesh: the enemy's slot and its skin (Actor.SKIN_INNOCENT to SKIN_TERRORIST_3).
 */
public class AnimTag {

	/**
	 * Skin 52 takes two hits; every other skin falls to the first.
	 */
	private static final int TOUGH_SKIN = 52;

	private int slot;
	private int anim;
	private int hits;

	public AnimTag(int slot, int anim) {
		this.slot = slot;
		this.anim = anim;
	}

	public int getSlot() {
		return slot;
	}

	/**
	 * Counts a hit in the given zone and returns whether the target still stands after it.
	 */
	public boolean applyHit(int hitZone) {
		hits++;
		return anim == TOUGH_SKIN && hits < 2;
	}
}
