/*
 * Turns a list of MIDI resource paths into prefetched Players, one per index, then plays, realizes
 * or stops them by that index. play remembers the last track it started in currentPlayer, and that
 * is the only track stop halts. The static muted flag makes play do nothing for every instance,
 * and all methods print exceptions instead of throwing them.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MidiPlayer {
    public Player currentPlayer;
    public Player[] players;
    public static boolean muted = false;

    public MidiPlayer(String[] resources) {
        try {
            // If any resource fails, the outer catch ends the loop and the remaining slots stay
            // null; the finally still closes the stream that was open.
            this.players = new Player[resources.length];
            for (int i = 0; i < resources.length; i++) {
                InputStream stream = this.getClass().getResourceAsStream(resources[i]);
                try {
                    this.players[i] = Manager.createPlayer(stream, "audio/midi");
                    this.players[i].prefetch();
                } finally {
                    stream.close();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * loop goes straight to setLoopCount, where -1 repeats indefinitely and a positive count plays
     * that many times.
     */
    public final void play(int index, int loop) {
        if (muted) {
            return;
        }
        try {
            this.currentPlayer = this.players[index];
            // A playing track is stopped first so that start() restarts it with the new loop count.
            if (this.players[index].getState() == Player.STARTED) {
                this.players[index].stop();
            }
            this.players[index].setLoopCount(loop);
            this.players[index].start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void realizeTrack(int index) {
        try {
            this.players[index].realize();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void stop() {
        try {
            if (this.currentPlayer == null) {
                return;
            }
            this.currentPlayer.stop();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
