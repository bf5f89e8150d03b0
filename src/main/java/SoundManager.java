/*
 * Loads three sounds from the /r/ resources, one MIDI music track and two AMR effects, as
 * prefetched MMAPI players that share one volume level. Each play call rewinds its player and
 * starts it only when the player is prefetched and sound is enabled. The class listens to every
 * player it creates and rewinds a player at end of media so it can be played again. Failures while
 * creating or playing are swallowed, which leaves that sound silent.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements PlayerListener {
    public static final int MIDI_TYPE = 10;
    public static final int AMR_TYPE = 11;
    private static final int MIDI_KIND = 10;
    private static final int MUSIC_INDEX = 0;
    private static final int MUSIC_ALIAS_INDEX = 0;
    private static final int RELOAD_INDEX = 1;
    private static final int SHOT_INDEX = 2;
    private static final int SHOT_ALIAS_INDEX = 2;
    /**
     * Indexed in step with trackTypes and the index constants; playerCount must not exceed their
     * length.
     */
    private static final String[] trackNames = { "music_ost.mid",
        "fx_reload.amr", "fx_shot.amr" };
    private static final int[] trackTypes = { MIDI_TYPE, AMR_TYPE, AMR_TYPE };
    private static SoundManager instance;
    private Player[] players;
    private int playerCount = 3;
    private int volume;
    private boolean enabled = true;

    public SoundManager() {
        // The saved level is applied to every player that was created; MMAPI volume levels run
        // from 0 to 100.
        volume = SniperMIDlet.loadVolume();
        players = new Player[playerCount];
        for (int i = 0; i < playerCount; i++) {
            players[i] = createPlayer(
                    new StringBuffer().append("/r/").append(trackNames[i])
                            .toString(),
                    trackTypes[i]);
            if (players[i] != null)
            ((VolumeControl) players[i]
                    .getControl("javax.microedition.media.control.VolumeControl"))
                    .setLevel(volume);
        }
    }

    public final void setVolume(int level) {
        volume = level;
        for (int i = 0; i < playerCount; i++) {
            if (players[i] != null)
            ((VolumeControl) players[i]
                    .getControl("javax.microedition.media.control.VolumeControl"))
                    .setLevel(volume);
        }
    }

    public final int getVolume() {
        return volume;
    }

    /**
     * Picks the content type from type, using MIDI for any other value. If the resource is missing
     * or creation fails, the result is null. If realize or prefetch fails, the player is still
     * returned, and startPlayer then skips it because it is not prefetched.
     */
    private Player createPlayer(String path, int type) {
        Player player = null;
        try {
            InputStream stream = this.getClass()
                    .getResourceAsStream(path);
            switch (type) {
            case MIDI_TYPE:
                player = Manager.createPlayer(stream, "audio/midi");
                break;
            case AMR_TYPE:
                player = Manager.createPlayer(stream, "audio/amr");
                break;
            default:
                player = Manager.createPlayer(stream, "audio/midi");
            }
            player.realize();
            player.prefetch();
            player.addPlayerListener(this);
        } catch (Exception e) {
        }
        return player;
    }

    /**
     * While disabled, stopMusic does nothing as well, so music already playing continues until it
     * ends.
     */
    public final void disable() {
        enabled = false;
    }

    public final void enable() {
        enabled = true;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void playMusic() {
        startPlayer(players[MUSIC_INDEX]);
    }

    public final void stopMusic() {
        stopPlayer(players[MUSIC_INDEX]);
    }

    public final void playReload() {
        startPlayer(players[RELOAD_INDEX]);
    }

    public final void playShot() {
        startPlayer(players[SHOT_INDEX]);
    }

    // Restarts the player only when it is prefetched.
    private final void startPlayer(Player player) {
        // A sound still playing is in the STARTED state and is not restarted, so a second shot
        // during the first one stays silent.
        if (enabled && player != null
                && player.getState() == Player.PREFETCHED) {
            try {
                player.setMediaTime(0L);
                player.start();
            } catch (Exception e) {
            }
        }
    }

    // Stops and rewinds the player only when it is started.
    private final void stopPlayer(Player player) {
        if (enabled && player != null
                && player.getState() == Player.STARTED) {
            try {
                player.stop();
                player.setMediaTime(0L);
            } catch (Exception e) {
            }
        }
    }

    public void playerUpdate(Player player, String eventType, Object data) {
        // At end of media the player is rewound and left stopped, so music plays once per
        // playMusic call and does not loop.
        if (eventType == END_OF_MEDIA) {
            try {
                player.stop();
                player.setMediaTime(0L);
            } catch (Exception e) {
            }
        }
    }

    public void closePlayers() {
        for (int i = 0; i < playerCount; i++) {
            // Once closed, players are no longer prefetched, so later play calls do nothing.
            players[i].close();
        }
    }
}
