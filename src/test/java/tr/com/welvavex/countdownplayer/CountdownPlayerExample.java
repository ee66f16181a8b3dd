/*
 * Drives CountdownPlayer's statics from start to end under Robolectric, in the order the game
 * calls them. It runs init, then one loadToSoundPool per file named in the sounds property, then a
 * looped playSoundPool with its delayed pause, then a MediaPlayer countdown checked just before
 * and at its deadline. Time moves only when the main looper is idled, so every timer step here is
 * driven by idleFor.
 */
package tr.com.welvavex.countdownplayer;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the Unity game's part, which is not rebuilt here: calls CountdownPlayer's statics in the game's order
 * on the files named by -Dsounds=a.ogg,b.ogg, for -Dseconds=N, and prints what each step gives back.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownPlayerExample {
    @Test
    public void run() throws Exception {
        // Both properties must be set: a missing sounds throws NullPointerException on split, and
        // a missing seconds throws NumberFormatException, so the run stops before init.
        String[] sounds = System.getProperty("sounds").split(",");
        int seconds = Integer.parseInt(System.getProperty("seconds"));
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());

        CountdownPlayer.init();
        System.out.println("init(): soundPool " + CountdownPlayer.soundPool);

        int[] ids = new int[sounds.length];
        for (int i = 0; i < sounds.length; i++) {
            File file = new File(sounds[i]);
            // The descriptor is open only inside this block; the region handed over is the whole
            // file, from offset 0 for file.length() bytes.
            try (FileInputStream in = new FileInputStream(file)) {
                ids[i] = CountdownPlayer.loadToSoundPool(in.getFD(), 0, file.length(), 1);
            }
            System.out.println("loadToSoundPool(" + file + ", 0, " + file.length() + ", 1): id " + ids[i]);
        }

        // Only ids[0] is played, so at least one sound name is required.
        CountdownPlayer.playSoundPool(ids[0], seconds);
        System.out.println("playSoundPool(" + ids[0] + ", " + seconds + "): looped, pause timer set");
        mainLooper.idleFor(Duration.ofSeconds(seconds));
        System.out.println(seconds + " s of main-looper time passed: the pool's timer has run out");

        MediaPlayer player = CountdownPlayer.getNewMediaPlayer();
        // Robolectric's MediaPlayer shadow needs media info registered for a source before
        // prepare. A length of (seconds+1)*1000 ms, e.g. 4000 ms for seconds=3, keeps the clip
        // from ending on its own before the countdown does.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sounds[0]),
                new ShadowMediaPlayer.MediaInfo((seconds + 1) * 1000, 0));
        player.setDataSource(sounds[0]);
        player.prepare();
        System.out.println("getNewMediaPlayer(): prepared on " + sounds[0]);
        CountdownPlayer.playAudioForSeconds(seconds, player);
        System.out.println("playAudioForSeconds(" + seconds + ", player): isPlaying() " + player.isPlaying());
        // For seconds=3 this idles 2900 ms and then 100 ms more, so the two prints are expected to
        // show the player still playing just before 3000 ms and paused at it.
        mainLooper.idleFor(Duration.ofMillis(seconds * 1000L - 100));
        System.out.println("0.1 s before " + seconds + " s: isPlaying() " + player.isPlaying());
        mainLooper.idleFor(Duration.ofMillis(100));
        System.out.println(seconds + " s passed: isPlaying() " + player.isPlaying());
    }
}
