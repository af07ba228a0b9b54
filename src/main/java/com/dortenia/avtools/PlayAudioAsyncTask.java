/*
 * Plays one time slice of a recognition result's audio. In the background it converts the source
 * to 16 kHz WAV, cuts out durationSec seconds starting at startSecond with ffmpeg, starts the
 * shared MediaPlayer and polls it every 500 ms to publish the elapsed seconds. resultItem.extra
 * holds the playback position in milliseconds between runs, and resultItem.flagged is true from
 * onPreExecute until finishPlayback. bindViews can attach or detach a row's views at any time, so
 * onPreExecute, updateProgress and finishPlayback skip the UI when seekBar is null. A screen-dim
 * wake lock is held from onPreExecute until finishPlayback, which runs after both a normal end and
 * a cancel.
 */
package com.dortenia.avtools;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortenia.avtools_pro.R;
import com.dortenia.libffmpeg.CommandResult;

import java.io.IOException;

class PlayAudioAsyncTask extends AsyncTask<Void, String, Void> {

    private AsrResultItem resultItem;
    private MediaPlayer mediaPlayer;
    private ImageView playIcon;
    private SeekBar seekBar;
    private TextView timeText;
    private static int viewTag;
    private static int defaultTag = 1;
    private String audioPath;
    private int startSecond;
    private int durationSec;
    private PowerManager.WakeLock wakeLock = null;

    PlayAudioAsyncTask(MediaPlayer player, AsrResultItem item) {
        mediaPlayer = player;
        resultItem = item;
        audioPath = resultItem.fileName;
        startSecond = resultItem.start;
        durationSec = resultItem.end;
    }

    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on, dimmed, while the slice plays.
        this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getName());
        this.wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    private boolean isTaskCancelled() {
        return isCancelled();
    }

    /**
     * Called from the background thread. Completion resets extra to 0, so the next run starts at
     * the slice's beginning. An error cancels the task, which leads through onCancelled to
     * finishPlayback.
     */
    private void startPlayback() {
        mediaPlayer.stop();
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(Utils.voice2PlayWavPath);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                resultItem.extra = 0;
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                PlayAudioAsyncTask.this.cancel(true);
                return true;
            }
        });

        // Resumes from where an earlier run of this item stopped.
        mediaPlayer.seekTo(resultItem.extra);
        mediaPlayer.start();
    }

    /**
     * Clears flagged and releases the lock even when no views are bound. With start 30 and extra
     * 4500 the bar shows 4 and the label shows formatShortSeconds(34).
     */
    private void finishPlayback() {
        resultItem.flagged = false;
        releaseWakeLock();
        if (seekBar == null) {
            return;
        }
        playIcon.setTag(viewTag);
        playIcon.setImageResource(R.drawable.play_start);
        seekBar.setProgress(resultItem.extra / 1000);
        String str = InputItem.formatShortSeconds(startSecond + resultItem.extra / 1000);
        timeText.setText(str);
    }

    /**
     @fn protected Void
     @brif 音频转成wav文件，再按照起始点播放。
     @param voids
     */
    protected Void convertAndPlay(Void... voids) {
        String inAudioPath = Utils.audioToWav(audioPath, MainActivity.ffmpeg, 16000, false);
        if (null == inAudioPath) {
            Log.d(Utils.logTag, "PlayAudioAsyncTask: audio2Wav returns error, exit");
            return null;
        }

        if (isTaskCancelled()) {
            return null;
        }

        // -ss and -t cut durationSec seconds starting at startSecond; the audio codec is copied
        // unchanged.
        String[] cmd2Wav = {
                "-i",
                inAudioPath,
                "-y",
                "-threads", "8",
                "-vn",			  // disable video
                "-f", "wav",
                "-acodec", "copy",
                "-ss", String.valueOf(startSecond),
                "-t", String.valueOf(durationSec),
                Utils.voice2PlayWavPath
        };

        CommandResult result = MainActivity.ffmpeg.executeSync(cmd2Wav);
        if (null == result || !result.success) {
            Log.d(Utils.logTag, "PlayAudioAsyncTask: audio->wav returns error, exit");
            return null;
        }

        if (isTaskCancelled()) {
            return null;
        }

        startPlayback();

        // wait actual play
        if (isTaskCancelled()) {
            return null;
        }

        // Waits up to 20 × 100 ms = 2 s for the player to report that it is playing; if it never
        // does, the progress loop below ends at once.
        for (int i = 0; i < 20; ++i) {
            if (mediaPlayer.isPlaying()) {
                break;
            }
            if (isTaskCancelled()) {
                return null;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        // begin update
        if (isTaskCancelled()) {
            return null;
        }

        // Ceiling of the slice length over 500 ms ticks: durationSec 7 gives (7000 + 499) / 500 =
        // 14. This caps the loop even if the player keeps playing past the slice.
        final int maxCount = (durationSec * 1000 + 500 - 1) / 500;
        for (int i = 0; i < maxCount && mediaPlayer.isPlaying(); ++i) {
            int current = mediaPlayer.getCurrentPosition();
            int elapsedTime = current / 1000;
            // Saved so that a cancel followed by a replay resumes here.
            resultItem.extra = current;

            publishProgress(String.valueOf(elapsedTime));
            // Reaching the slice length resets extra to 0, so the next run starts again at the
            // beginning.
            if (elapsedTime >= durationSec) {
                resultItem.extra = 0;
                break;
            }

            if (isTaskCancelled()) {
                break;
            }

            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            if (isTaskCancelled()) {
                break;
            }
        }

        if (isTaskCancelled()) {
            return null;
        }

        // Not reached after a cancel; it fills the bar to the full slice length.
        publishProgress(String.valueOf(durationSec));
        return null;
    }

    /**
     * Passing null detaches the views; the UI callbacks then update only resultItem.
     */
    public void bindViews(Voice2TextFragment.ResultViewHolder holder) {
        if (null != holder) {
            seekBar = holder.progressBar;
            timeText = holder.startText;
            playIcon = holder.playIcon;
        } else {
            timeText = null;
            seekBar = null;
            playIcon = null;
        }
    }

    protected void onFinished(Void result) {
        finishPlayback();
    }

    protected void updateProgress(String... values) {
        if (seekBar == null) {
            return;
        }
        // Values are whole elapsed seconds, published as strings from convertAndPlay.
        int elapse = Integer.valueOf(values[0]);
        seekBar.setProgress(elapse);
        String str = InputItem.formatShortSeconds(startSecond + elapse);
        timeText.setText(str);
        playIcon.setImageResource(R.drawable.play_stop);
    }

    protected void onPlaybackCancelled(Void aVoid) {
        finishPlayback();
    }

    @Override
    protected Void doInBackground(Void[] params) {
        return convertAndPlay(params);
    }

    @Override
    protected void onCancelled(Void aVoid) {
        onPlaybackCancelled(aVoid);
    }

    @Override
    protected void onPostExecute(Void result) {
        onFinished(result);
    }

    @Override
    protected void onPreExecute() {
        resultItem.flagged = true;
        acquireWakeLock();
        if (seekBar == null) {
            return;
        }
        playIcon.setImageResource(R.drawable.play_stop);
        // The bar works in whole seconds: its maximum is the slice length and its progress is
        // extra converted from milliseconds.
        seekBar.setMax(durationSec);
        seekBar.setProgress(resultItem.extra / 1000);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        updateProgress(values);
    }
}
