/*
 * Checks CountdownPlayer's statics under Robolectric: how the pool is built per SDK level,
 * descriptor loading, looped pool play with a delayed autoPause, and MediaPlayer countdowns kept
 * per player. Each test starts from a fresh pool wrapped in a Mockito spy so pool calls can be
 * stubbed and verified. Time advances only through pass, which idles the main looper where the
 * timers are expected to fire.
 */
package tr.com.welvavex.countdownplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Looper;
import java.io.FileDescriptor;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CountdownPlayerTest {
    @Before
    public void initPool() {
        // The game calls init() before any other static.
        CountdownPlayer.init();
        // The spy replaces the static field, so later calls made by CountdownPlayer go through it;
        // a test that calls init() again swaps in a new pool that is not spied.
        CountdownPlayer.soundPool = spy(CountdownPlayer.soundPool);
    }

    /**
     * Runs every main-looper task due within millis and moves Robolectric's clock forward; nothing
     * scheduled fires without this.
     */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MediaPlayer preparedPlayer(String path) throws Exception {
        // A registered length of 60 s is far longer than any countdown here, so isPlaying()
        // turning false can only come from the pause, not from the clip ending.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MediaPlayer player = CountdownPlayer.getNewMediaPlayer();
        player.setDataSource(path);
        player.prepare();
        return player;
    }

    @Test
    public void initBuildsGamePoolWithMusicAttributes() {
        CountdownPlayer.init();
        // Reads the pool's private mAttributes field by reflection.
        AudioAttributes attributes = ReflectionHelpers.getField(CountdownPlayer.soundPool, "mAttributes");
        assertEquals(AudioAttributes.USAGE_GAME, attributes.getUsage());
        assertEquals(AudioAttributes.CONTENT_TYPE_MUSIC, attributes.getContentType());
    }

    @Test
    public void initBelowSdk21StillBuildsPool() {
        SoundPool previous = CountdownPlayer.soundPool;
        int sdk = Build.VERSION.SDK_INT;
        // Faking SDK 19 exercises init() as on an older device; the finally restores the real
        // level even if init() throws, so other tests see the true value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            CountdownPlayer.init();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNotSame(previous, CountdownPlayer.soundPool);
        AudioAttributes attributes = ReflectionHelpers.getField(CountdownPlayer.soundPool, "mAttributes");
        // On that level the attributes are expected to carry USAGE_MEDIA instead of the game usage
        // checked above.
        assertEquals(AudioAttributes.USAGE_MEDIA, attributes.getUsage());
    }

    @Test
    public void loadHandsDescriptorRegionToPool() {
        FileDescriptor descriptor = new FileDescriptor();
        // The stubbed id 7 shows the result is the pool's own id, and verify checks that offset 3
        // and length 100 pass through unchanged.
        doReturn(7).when(CountdownPlayer.soundPool).load(descriptor, 3L, 100L, 1);
        assertEquals(7, CountdownPlayer.loadToSoundPool(descriptor, 3L, 100L, 1));
        verify(CountdownPlayer.soundPool).load(descriptor, 3L, 100L, 1);
    }

    @Test
    public void playSoundPoolLoopsAndPausesAfterSeconds() {
        CountdownPlayer.playSoundPool(5, 2);
        // Loop count -1 makes SoundPool repeat until stopped; both volumes are 1.0, priority is 1
        // and rate is 1.0.
        verify(CountdownPlayer.soundPool).play(5, 1.0f, 1.0f, 1, -1, 1.0f);
        // For a 2 s countdown, no pause may happen by 1900 ms, and exactly one must happen by 2000
        // ms.
        pass(1_900);
        verify(CountdownPlayer.soundPool, never()).autoPause();
        pass(100);
        verify(CountdownPlayer.soundPool, times(1)).autoPause();
    }

    @Test
    public void newerTimerCancelsEarlierOne() {
        // setTimer(1) alone would pause at 1000 ms. No pause by 2000 ms shows it was cancelled,
        // and the pause at 3000 ms comes from the second timer, counted from its own call.
        CountdownPlayer.setTimer(1);
        CountdownPlayer.setTimer(3);
        pass(2_000);
        verify(CountdownPlayer.soundPool, never()).autoPause();
        pass(1_000);
        verify(CountdownPlayer.soundPool, times(1)).autoPause();
    }

    @Test
    public void playAudioForSecondsPausesAfterSeconds() throws Exception {
        MediaPlayer player = preparedPlayer("a.ogg");
        CountdownPlayer.playAudioForSeconds(2, player);
        assertTrue(player.isPlaying());
        pass(1_900);
        assertTrue(player.isPlaying());
        pass(100);
        assertFalse(player.isPlaying());
    }

    @Test
    public void newerCallOnSamePlayerDecides() throws Exception {
        MediaPlayer player = preparedPlayer("a.ogg");
        // The second call at 2000 ms restarts the 4 s count. The first deadline at 4000 ms
        // (checked at 4100) must not pause; only the new one at 6000 ms does.
        CountdownPlayer.playAudioForSeconds(4, player);
        pass(2_000);
        CountdownPlayer.playAudioForSeconds(4, player);
        pass(2_100);
        assertTrue(player.isPlaying());
        pass(1_900);
        assertFalse(player.isPlaying());
    }

    @Test
    public void eachPlayerPausesAtItsOwnTime() throws Exception {
        MediaPlayer first = preparedPlayer("a.ogg");
        MediaPlayer second = preparedPlayer("b.ogg");
        // Deadlines at 2000 and 4000 ms for two players on one clock show that timers are kept per
        // player, unlike setTimer's single timer, where a newer call cancels the earlier one.
        CountdownPlayer.playAudioForSeconds(2, first);
        CountdownPlayer.playAudioForSeconds(4, second);
        pass(2_000);
        assertFalse(first.isPlaying());
        assertTrue(second.isPlaying());
        pass(2_000);
        assertFalse(second.isPlaying());
    }
}
