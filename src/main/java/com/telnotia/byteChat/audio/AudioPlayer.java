/*
 * Wraps a MediaPlayer for one file behind a button and a bar. The constructor resets both and
 * hooks the click; the first click prepares the player, and later clicks alternate between pause
 * and start. While playing, progressUpdater runs on the main looper every 100 ms and stops
 * rescheduling once the player is paused or finished. stop halts playback without freeing the
 * player, while release frees it so that the next click opens the file again.
 */
package com.telnotia.byteChat.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.R;

/**
 * Plays one audio file: the button toggles play and pause (and shows which), the bar follows the
 * position. The file is opened at the first play.
 */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";
    private final String path;
    private final ImageView playPauseButton;
    private final ProgressBar progressBar;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // max(1, …) keeps the division valid when the duration is zero or unknown.
                int duration = Math.max(1, mediaPlayer.getDuration());
                // The product is taken in long so that a large bar maximum times milliseconds
                // cannot overflow int; for example, 30000 ms of 60000 with a maximum of 100 gives
                // 50.
                progressBar.setProgress((int) ((long) mediaPlayer.getCurrentPosition() * progressBar.getMax() / duration));
                handler.postDelayed(this, 100);
            }
        }
    };

    public AudioPlayer(Context context, String path, ImageView playPauseButton, ProgressBar progressBar) {
        this.path = path;
        this.playPauseButton = playPauseButton;
        this.progressBar = progressBar;
        progressBar.setProgress(0);
        playPauseButton.setImageResource(R.drawable.baseline_play_arrow_24);
        playPauseButton.setOnClickListener(v -> togglePlayPause());
    }

    private void togglePlayPause() {
        // When the file cannot be opened, the click does nothing and the icon stays on play.
        if (mediaPlayer == null && !open()) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.baseline_play_arrow_24);
        } else {
            mediaPlayer.start();
            playPauseButton.setImageResource(R.drawable.baseline_pause_24);
            handler.post(progressUpdater);
        }
    }

    private boolean open() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            // prepare blocks the calling thread, here the click handler, until the file is ready.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(mp -> {
                playPauseButton.setImageResource(R.drawable.baseline_play_arrow_24);
                progressBar.setProgress(progressBar.getMax());
            });
            return true;
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + path + ": " + e.getMessage());
            // Freeing and nulling the half-built player lets the next click try again.
            release();
            return false;
        }
    }

    public void stop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
        handler.removeCallbacks(progressUpdater);
        playPauseButton.setImageResource(R.drawable.baseline_play_arrow_24);
    }

    public void release() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
    }
}
