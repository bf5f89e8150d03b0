/*
 * Stand-in for the MMAPI (JSR-135) Manager of a phone, for this project only. MicroEmulator's own
 * Manager returns null for "audio/amr" and its players answer getControl only to the short name,
 * so this class (same name, earlier on the class path) hands out a StandInPlayer for every type.
 * There is no sound device here: nothing is heard.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

	private Manager() {
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException("stream is null");
		}
		return new StandInPlayer(stream, type);
	}
}
