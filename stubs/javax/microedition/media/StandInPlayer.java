/*
 * Stand-in for a phone's MMAPI (JSR-135) player, for this project only: a real state machine
 * (UNREALIZED, REALIZED, PREFETCHED, STARTED, CLOSED), media time, listeners and a VolumeControl,
 * but no sound device. A start plays the media through at once: STARTED, then END_OF_MEDIA, and
 * the player is PREFETCHED again, as a device's player is after its last loop.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

public class StandInPlayer implements Player, VolumeControl {

	private static final String VOLUME_CONTROL = "javax.microedition.media.control.VolumeControl";

	private final String contentType;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private long mediaTime;
	private int level = 100;
	private boolean muted;

	StandInPlayer(InputStream stream, String contentType) throws IOException {
		this.contentType = contentType;
		stream.close();
	}

	public void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		if (state == STARTED) {
			return;
		}
		state = STARTED;
		notifyListeners(PlayerListener.STARTED, new Long(mediaTime));
		// No device plays the data, so the media ends as soon as it starts.
		state = PREFETCHED;
		notifyListeners(PlayerListener.END_OF_MEDIA, new Long(mediaTime));
	}

	public void stop() throws MediaException {
		checkOpen();
		if (state == STARTED) {
			state = PREFETCHED;
			notifyListeners(PlayerListener.STOPPED, new Long(mediaTime));
		}
	}

	public void deallocate() {
		checkOpen();
		if (state == PREFETCHED || state == STARTED) {
			state = REALIZED;
		}
	}

	public void close() {
		if (state != CLOSED) {
			state = CLOSED;
			notifyListeners(PlayerListener.CLOSED, null);
		}
	}

	public long setMediaTime(long now) throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			throw new IllegalStateException("player is unrealized");
		}
		mediaTime = now < 0 ? 0 : now;
		return mediaTime;
	}

	public long getMediaTime() {
		return mediaTime;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return 0;
	}

	public String getContentType() {
		return contentType;
	}

	public void setLoopCount(int count) {
		checkOpen();
	}

	public void addPlayerListener(PlayerListener listener) {
		checkOpen();
		if (listener != null) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return VOLUME_CONTROL.equals(type) ? this : null;
	}

	public void setMute(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}

	public int setLevel(int newLevel) {
		level = newLevel < 0 ? 0 : newLevel > 100 ? 100 : newLevel;
		notifyListeners(PlayerListener.VOLUME_CHANGED, this);
		return level;
	}

	public int getLevel() {
		return level;
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("player is closed");
		}
	}

	private void notifyListeners(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
		}
	}
}
