/*
 * Plays sounds through a shared SoundPool or through a caller's MediaPlayer, then pauses them when
 * a countdown in whole seconds ends. init must run before playSoundPool, setTimer or
 * loadToSoundPool, because they all use the static soundPool. The SoundPool path shares one timer,
 * so each new call cancels the pause still pending from the last one. MediaPlayer timers are kept
 * per player in a map.
 */
package tr.com.welvavex.countdownplayer;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.CountDownTimer;

import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.Map;

public class CountdownPlayer {
    public static CountDownTimer countDownTimer;
    public static SoundPool soundPool;
    private static final Map<MediaPlayer, CountDownTimer> mediaPlayerTimers = new HashMap<>();

    public static MediaPlayer getNewMediaPlayer(){
        return new MediaPlayer();
    }
    public static void init(){
        // On API 21 and up the pool is built with audio attributes; older devices use the legacy
        // constructor. Both allow 11 streams at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setFlags(AudioAttributes.FLAG_LOW_LATENCY)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(11)
                    .setAudioAttributes(audioAttributes)
                    .build();
        }else {
            soundPool = new SoundPool(11, AudioManager.STREAM_MUSIC, 0);
        }
    }

    // Plays the sound looped and pauses it after the given number of seconds
    public static void playSoundPool(int soundID, int seconds){
        // A loop value of -1 repeats the sound until it is paused, so the timer is the only thing
        // that stops it.
        soundPool.play(soundID, 1.0f, 1.0f, 1, -1, 1.0f);
        setTimer(seconds);
    }
    public static void setTimer(int seconds){
        if (countDownTimer != null){
            countDownTimer.cancel();
        }
        // seconds*1000 is int arithmetic, so 3 becomes 3000 ms; ticks are ignored.
        countDownTimer = new CountDownTimer(seconds*1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                // autoPause pauses every active stream in the pool, not just the one this call
                // started.
                soundPool.autoPause();
            }
        }.start();
    }
    /**
     * The returned ID is the soundID that playSoundPool expects.
     */
    public static int loadToSoundPool(FileDescriptor fileDescriptor, long offset, long length, int priority){
        return soundPool.load(fileDescriptor, offset, length, priority);
    }

    public static void playAudioForSeconds(int seconds, MediaPlayer mediaPlayer){
        mediaPlayer.start();
        // Cancelling this player's previous timer lets the newest duration decide when it pauses.
        if (mediaPlayerTimers.containsKey(mediaPlayer)){
            mediaPlayerTimers.get(mediaPlayer).cancel();
        }
        mediaPlayerTimers.put(mediaPlayer, new CountDownTimer(seconds*1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                // Removing the entry first means a later call for this player finds no finished
                // timer to cancel.
                mediaPlayerTimers.remove(mediaPlayer);
                mediaPlayer.pause();
            }
        }.start());
    }
}
