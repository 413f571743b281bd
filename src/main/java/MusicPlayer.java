/*
 * Keeps one shared MIDI Player in a static field, reached through a lazily created singleton.
 * Loading a looping theme, or a one-shot win or fail tune, first closes the current player. Static
 * helpers start, stop and query that player, ignoring any exception, and callers check hasPlayer
 * before isPlaying.
 */
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

    private static MusicPlayer instance = null;
    public static Player player = null;
    /**
     * The generator used by playRandomTheme.
     */
    private Random random = new Random();

    public static MusicPlayer getInstance() {
        if (MusicPlayer.instance == null) {
            MusicPlayer.instance = new MusicPlayer();
        }
        return instance;
    }

    public MusicPlayer() {
        new Random(System.currentTimeMillis());
    }

    private void loadMusic(String path, boolean loop) {
        closePlayer();
        try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
            if (loop) {
                // A count of -1 loops the player without end.
                player.setLoopCount(-1);
            }

            // With sound off the player is created but never started.
            if (!GameCanvas.soundOn) {
                return;
            }
            player.start();
        } catch (Exception e) {
        }
    }

    private static void closePlayer() {
        if (player != null) {
            player.close();
        }
    }

    /**
     * Any failure, including a null player, is ignored; pause behaves the same way.
     */
    public static void resume() {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    public static void pause() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public static boolean isPlaying() {
        // This throws when there is no player yet, so check hasPlayer first.
        if (player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Starts the shared player again when sound is on and it has stopped.
     */
    public static void checkBuffer() {
        if (GameCanvas.soundOn && hasPlayer() && !isPlaying()) {
            resume();
        }
    }

    public static boolean hasPlayer() {
        if (player != null) {
            return true;
        }
        return false;
    }

    public final void playRandomTheme() {
        // nextInt can be negative, so the remainder is -1, 0 or 1. Only 0 picks the first theme,
        // and every odd value, of either sign, picks the second.
        if (random.nextInt() % 2 == 0) {
            loadMusic("/gfx/1.mid", true);
            return;
        }
        loadMusic("/gfx/2.mid", true);
    }

    public final void playFailTune() {
        // With sound off this returns before closePlayer, so the earlier player is left as it was;
        // playWinTune does the same.
        if (!GameCanvas.soundOn) {
            return;
        }
        closePlayer();
        try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream("/gfx/fail.mid"), "audio/midi");
            // A count of 1 plays the tune once.
            player.setLoopCount(1);
            player.start();
        } catch (Exception e) {
        }
    }

    public final void playWinTune() {
        if (!GameCanvas.soundOn) {
            return;
        }
        closePlayer();
        try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream("/gfx/v.mid"), "audio/midi");
            player.setLoopCount(1);
            player.start();
        } catch (Exception e) {
        }
    }
}
