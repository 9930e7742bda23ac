/*
 * Plays one resource in a seamless loop by keeping two MediaPlayer instances built from it and
 * chaining the second after the first with setNextMediaPlayer. When the current player completes,
 * the listener releases it, makes the chained player current and prepares a fresh one behind it,
 * so playback never ends on its own. The stored volume is applied to each new player. The playback
 * controls act only on the current player.
 */
package blue.soo.rainsounds;

import android.content.Context;
import android.media.MediaPlayer;

class LoopMediaPlayer {
    public static final String TAG = LoopMediaPlayer.class.getSimpleName();

    private Context mContext = null;
    private int mResId = 0;
    private int mCounter = 1;

    private MediaPlayer mCurrentPlayer = null;
    private MediaPlayer mNextPlayer = null;
    private float mLeftVolume = 1.0f;
    private float mRightVolume = 1.0f;

    public LoopMediaPlayer(Context context, int resId) {
        this.mContext = context;
        this.mResId = resId;
        this.mCurrentPlayer = MediaPlayer.create(context, resId);
        // Field initializers, including onCompletionListener, run before this body, so the
        // listener is already set when the chain is built.
        createNextMediaPlayer();
    }

    public static LoopMediaPlayer create(Context context, int resId) {
        return new LoopMediaPlayer(context, resId);
    }

    public void stop() { this.mCurrentPlayer.stop(); }

    public void start() {
            this.mCurrentPlayer.start();
    }

    public void pause() { this.mCurrentPlayer.pause(); }

    public void release() {
        this.mCurrentPlayer.release();
        this.mNextPlayer.release();
    }

    // Kept for the chained players too, so the volume survives each handover.
    public void setVolume(float leftVolume, float rightVolume) {
        this.mLeftVolume = leftVolume;
        this.mRightVolume = rightVolume;
        this.mCurrentPlayer.setVolume(leftVolume, rightVolume);
        this.mNextPlayer.setVolume(leftVolume, rightVolume);
    }

    public void setLooping(boolean looping) {
        this.mCurrentPlayer.setLooping(looping);
    }

    public boolean isPlaying() { return this.mCurrentPlayer.isPlaying(); }

    // Prepares a second player and chains it after the current one for gapless looping.
    private void createNextMediaPlayer() {
        this.mNextPlayer = MediaPlayer.create(this.mContext, this.mResId);
        this.mNextPlayer.setVolume(this.mLeftVolume, this.mRightVolume);
        this.mCurrentPlayer.setNextMediaPlayer(this.mNextPlayer);
        this.mCurrentPlayer.setOnCompletionListener(this.onCompletionListener);
    }

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The finished player is released, and its successor, already started through the
            // chain, becomes current before a new successor is chained to it.
            mp.release();
            mCurrentPlayer = mNextPlayer;
            createNextMediaPlayer();
        }
    };
}
