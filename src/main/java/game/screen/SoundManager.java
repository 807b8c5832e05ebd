/*
 * Plays one looping MIDI resource at a time for the whole game through a single lazily made
 * instance; play does nothing while enabled is false and otherwise closes the running player
 * before it makes the next.
 */
package game.screen;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    private static SoundManager instance;

    public boolean enabled;
    private Player player;

    public static SoundManager getInstance() {
        if(instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    // Loops the MIDI resource. A phone without sound plays nothing.
    public void play(String resource) {
        if(!enabled) {
            return;
        }
        // Closing the old player first keeps a track change from leaving two players sounding.
        stop();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // When a start fails, the field is left null, so stop has nothing to close.
            player = null;
        }
    }

    public void stop() {
        if(player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }
}
