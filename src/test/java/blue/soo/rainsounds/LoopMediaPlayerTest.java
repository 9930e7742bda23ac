/*
 * Drives a LoopMediaPlayer through two completions on Robolectric's simulated players and checks
 * the handover: the playing player ends, the waiting one takes over, and a new one is created to
 * wait behind it. The create listener records players in creation order, so a list index is a
 * creation rank, and the later checks on volume, pause and release pick players by that index.
 */
package blue.soo.rainsounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class LoopMediaPlayerTest {
    @Test
    public void completionPromotesTheChainedPlayerAndChainsAFreshOne() {
        // The host's decoder: the sound is a 1 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        LoopMediaPlayer loop = LoopMediaPlayer.create(RuntimeEnvironment.getApplication(), R.raw.window);
        // Creating the loop builds two players at once: the one that plays and the one chained
        // behind it.
        assertEquals(2, players.size());

        loop.start();
        // Idling 1000 ms runs the 1 s clip to its end, so completion fires: the first player ends
        // and a third one is created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals(3, players.size());

        loop.start();
        loop.setVolume(0.5f, 0.5f);
        assertEquals(State.STARTED, shadowOf(players.get(1)).getState());
        assertEquals(0.5f, shadowOf(players.get(1)).getLeftVolume(), 0.001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(State.END, shadowOf(players.get(1)).getState());
        assertEquals(4, players.size());
        // The volume outlives the handover, on the promoted player and on the fresh chained one.
        assertEquals(0.5f, shadowOf(players.get(2)).getLeftVolume(), 0.001f);
        assertEquals(0.5f, shadowOf(players.get(3)).getRightVolume(), 0.001f);

        loop.start();
        loop.pause();
        assertEquals(State.PAUSED, shadowOf(players.get(2)).getState());
        loop.release();
        assertEquals(State.END, shadowOf(players.get(3)).getState());
    }
}
