/*
 * Keeps one process-wide sound player built on the application context. Declarations fill the
 * music set and load the effects, and the play calls accept only declared names. Three flags
 * record why music is paused: by the page, by the activity's pause, or because the activity is
 * paused now. The resume paths check all three, so that one cause cannot undo another. Fades run
 * as a Runnable on the main-looper Handler that reposts itself every 50 ms. release stops
 * everything and drops the instance, so the next getInstance builds a fresh one.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Music and sound effects declared in shellapp.xml (<music name="..."/>, <soundeffect name="..."/>
 * under <sound>), each a raw resource named as the file without its extension. Sound effects are
 * loaded into a SoundPool when declared; one music track at a time plays through a MediaPlayer,
 * faded in and out over the given seconds. Music paused with the activity comes back only when the
 * window has focus again (deepResumeMusic), and not while the page holds it paused.
 */
public class SACSound {
    private static final String TAG = SACSound.class.getSimpleName();
    private static final String NAME = "name";
    private static final int FADE_STEP_MS = 50;

    private static SACSound sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final HashSet<String> mMusic = new HashSet<String>();
    private final HashMap<String, Integer> mSoundeffects = new HashMap<String, Integer>();
    private SoundPool mSoundPool;

    private MediaPlayer mPlayer;
    private Runnable mFade;
    private boolean mPausedByPage;
    private boolean mPausedByActivity;
    private boolean mActivityPaused;

    private SACSound(Context context) {
        // Keeps the application context so that the singleton doesn't hold an activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized SACSound getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SACSound(context);
        }
        return sInstance;
    }

    public static synchronized void release() {
        if (sInstance != null) {
            sInstance.stopPlayer();
            if (sInstance.mSoundPool != null) {
                sInstance.mSoundPool.release();
            }
            sInstance = null;
        }
    }

    private int rawId(String name) {
        return mContext.getResources().getIdentifier(name, "raw", mContext.getPackageName());
    }

    public void addMusic(Map<String, String> attr) {
        String name = attr.get(NAME);
        if (name != null) {
            mMusic.add(Utils.stripExtensionFromFileName(name));
        }
    }

    public void addSoundeffect(Map<String, String> attr) {
        String name = attr.get(NAME);
        if (name == null) {
            return;
        }
        name = Utils.stripExtensionFromFileName(name);
        int resId = rawId(name);
        if (resId == 0) {
            Log.w(TAG, "no sound effect resource: " + name);
            return;
        }
        if (mSoundPool == null) {
            // The pool is made with the first declared effect. Only names in the map reach play,
            // so playSE never uses a null pool. At most four streams play at once.
            mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        }
        // load runs asynchronously, so an effect played before loading finishes may stay silent.
        mSoundeffects.put(name, mSoundPool.load(mContext, resId, 1));
    }

    public void playSE(String name) {
        Integer soundId = mSoundeffects.get(name);
        if (soundId == null) {
            Log.w(TAG, "sound effect not declared: " + name);
            return;
        }
        mSoundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /** Plays the music over the current one; loop 0 plays it once, any other value repeats it. */
    public void playMusic(String name, float duration, int loop) {
        if (!mMusic.contains(name)) {
            Log.w(TAG, "music not declared: " + name);
            return;
        }
        // The old player is released before the new one is made, so two tracks never overlap, even
        // when the new name can't be played.
        stopPlayer();
        MediaPlayer player = MediaPlayer.create(mContext, rawId(name));
        if (player == null) {
            Log.w(TAG, "music not playable: " + name);
            return;
        }
        mPlayer = player;
        mPausedByPage = false;
        mPausedByActivity = false;
        player.setLooping(loop != 0);
        // While the activity is paused, the new track is only prepared; deepResumeMusic starts it
        // later, at full volume and with no fade-in.
        if (mActivityPaused) {
            mPausedByActivity = true;
            return;
        }
        player.start();
        fade(0.0f, 1.0f, duration, false);
    }

    public void stopMusic(float duration) {
        if (mPlayer == null) {
            return;
        }
        // A fade-out needs a playing player, so a paused player or a zero duration is stopped at
        // once.
        if (duration > 0 && mPlayer.isPlaying()) {
            fade(1.0f, 0.0f, duration, true);
        } else {
            stopPlayer();
        }
    }

    public void pauseMusic() {
        mPausedByPage = true;
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    public void resumeMusic() {
        mPausedByPage = false;
        // While the activity is paused, this only clears the page's hold, and the track waits for
        // deepResumeMusic.
        if (mPlayer != null && !mActivityPaused && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    /** Called when the window gets focus: restarts music that the activity's pause stopped. */
    public void deepResumeMusic() {
        if (mPlayer != null && mPausedByActivity && !mActivityPaused && !mPausedByPage) {
            mPlayer.start();
        }
        // The flag is cleared in every case, so only the first focus gain after a pause can
        // restart the track.
        mPausedByActivity = false;
    }

    public void onPause() {
        mActivityPaused = true;
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            // Only music that was actually playing is marked, so deepResumeMusic won't start a
            // track that was already paused.
            mPausedByActivity = true;
        }
        if (mSoundPool != null) {
            mSoundPool.autoPause();
        }
    }

    public void onResume() {
        mActivityPaused = false;
        if (mSoundPool != null) {
            mSoundPool.autoResume();
        }
    }

    private void stopPlayer() {
        if (mFade != null) {
            mHandler.removeCallbacks(mFade);
            mFade = null;
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void fade(final float from, final float to, float seconds, final boolean stopAtEnd) {
        if (mFade != null) {
            mHandler.removeCallbacks(mFade);
            mFade = null;
        }
        final MediaPlayer player = mPlayer;
        // Counts whole 50 ms steps: 1.0 s gives 20 steps, and 0.03 s gives 0, which sets the end
        // volume at once with no fade.
        final int steps = (int) (seconds * 1000 / FADE_STEP_MS);
        if (steps <= 0) {
            player.setVolume(to, to);
            return;
        }
        player.setVolume(from, from);
        mFade = new Runnable() {
            int step = 0;

            @Override
            public void run() {
                step++;
                // The volume changes linearly: a fade from 0 to 1 over 20 steps sets 0.05, then
                // 0.10, and exactly 1.0 on step 20.
                float v = from + (to - from) * step / steps;
                player.setVolume(v, v);
                if (step < steps) {
                    mHandler.postDelayed(this, FADE_STEP_MS);
                } else {
                    // mFade is cleared before stopPlayer, so stopPlayer has no finished fade to
                    // remove; with stopAtEnd, the player stops once the volume reaches its end
                    // value.
                    mFade = null;
                    if (stopAtEnd) {
                        stopPlayer();
                    }
                }
            }
        };
        mHandler.postDelayed(mFade, FADE_STEP_MS);
    }
}
