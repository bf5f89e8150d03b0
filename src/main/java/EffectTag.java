/**
 * User object of a pickup sprite mesh: the slot of the enemy entry that carries it.
 */
public class EffectTag {

	private int slot;
	private int uses = 1;

	public EffectTag(int slot) {
		this.slot = slot;
	}

	public int getSlot() {
		return slot;
	}

	/**
	 * Asked once by each hit that takes the pickup; that hit uses it up, so the answer is
	 * whether any use is left afterwards.
	 */
	public boolean isActive() {
		uses--;
		return uses > 0;
	}
}
