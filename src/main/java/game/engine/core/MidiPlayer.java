package game.engine.core;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A MIDI track from the jar. enabled is the sound setting; playing is whether the track runs now.
 */
public final class MidiPlayer {
    public Player player;
    public boolean enabled;
    public boolean playing;

    public MidiPlayer(String path) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            player.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Turns the sound on and starts the track. */
    public void play() {
        enabled = true;
        resume();
    }

    /** Turns the sound off. */
    public void stop() {
        enabled = false;
        pause();
    }

    public void pause() {
        playing = false;
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Starts the track again; a track that resumes another one takes over its sound setting. */
    public void resume() {
        enabled = true;
        playing = true;
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
