/*
 * Plays an item's media file from one thumb of a range seek bar and moves that thumb along with
 * playback, so the user hears where the range starts or ends. The caller builds it with a shared
 * MediaPlayer and a mode, must call bindViews before execute, and may call updateSeekPosition
 * while it runs to re-seek after the user moves the selection. onPreExecute takes a dim-screen
 * wake lock and sets the icons. The background thread prepares and starts the player, then reads
 * its position about every 500 ms and publishes whole seconds; on the UI thread each update moves
 * the left or right thumb and redraws the range text. Finishing and cancelling both release the
 * wake lock and put both icons back to the start image.
 */
package com.dortenia.avtools;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortenia.avtools_pro.R;

import java.io.IOException;

import org.florescu.android.rangeseekbar.RangeSeekBar;

class PlayRangeAsyncTask extends AsyncTask<Void, Integer, Void>
{
    // 模式：未选中
    public static int NO_MODE = -1;
    // 模式：播放左侧
    public static int MODE_LEFT = 0;
    // 模式：播放右侧
    public static int MODE_RIGHT = 1;

    // 唤醒锁：播放期间保持屏幕（暗）常亮
    private PowerManager.WakeLock wakeLock = null;

    // 媒体播放器：由调用者传入
    private MediaPlayer player;
    // 影音数据：由调用者传入
    private InputItem item;
    // 范围选择控件：由调用者传入
    private RangeSeekBar<Integer> seekBar;
    // 范围提示文字：由调用者传入
    private TextView rangeText;
    // 播放左侧按钮图标：由调用者传入
    private ImageView leftIcon;
    // 播放右侧按钮图标：由调用者传入
    private ImageView rightIcon;

    // 模式：由调用者传入，通过getMode方法获取
    private int mode;
    // 实际播放开始点的时间戳
    private int seekPosition = 0;
    // 实际播放结束点的时间戳
    private int stopPosition = 0;
    // 当前选择范围左值
    private int minValue = 0;
    // 当前选择范围右值
    private int maxValue = 0;

    /**
     * Only stores references; views and the start and stop points stay unset until bindViews,
     * which must run before execute because onPreExecute already touches the icons.
     */
    PlayRangeAsyncTask(MediaPlayer player, InputItem item, int mode)
    {
        super();

        this.player = player;
        this.item = item;
        this.mode = mode;
    }

    /**
     * Acquired without a timeout, so only releaseWakeLock, reached through resetUi on finish or
     * cancel, lets it go; the context comes from the static MainActivity.instance, which must be
     * set when the task starts.
     */
    private void acquireWakeLock()
    {
        PowerManager pm = (PowerManager)MainActivity.instance.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getName());
        wakeLock.acquire();
    }

    private void releaseWakeLock()
    {
        // isHeld is checked because releasing a lock that is not held throws, and the field is
        // cleared so a second call does nothing.
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
        }
        wakeLock = null;
    }

    /**
     * The side being played shows the stop image and the other side the start image; for any other
     * mode the icons are left as they are.
     */
    private void updateIcons()
    {
        if (mode == MODE_LEFT)
        {
            leftIcon.setImageResource(R.drawable.play_stop);
            rightIcon.setImageResource(R.drawable.play_start);
        }
        else if (mode == MODE_RIGHT)
        {
            leftIcon.setImageResource(R.drawable.play_start);
            rightIcon.setImageResource(R.drawable.play_stop);
        }
    }

    /**
     * Cancellation is the only stop signal: the dialog's stopPlayback, the IOException path and
     * the player's error listener all request a stop through cancel(true).
     */
    private boolean shouldStop()
    {
        return isCancelled();
    }

    private void updateRangeText()
    {
        int minSeconds = seekBar.getSelectedMinValue();
        int maxSeconds = seekBar.getSelectedMaxValue();
        String minTime = InputItem.formatSeconds(minSeconds);
        String maxTime = InputItem.formatSeconds(maxSeconds);
        rangeText.setText(InputItem.stripZeroHour(minTime, item.fullEnd) + "-" + InputItem.stripZeroHour(maxTime, item.fullEnd));
        // Recording the selection here means a later updateSeekPosition seeks only when the user's
        // value differs from the one playback last set.
        minValue = minSeconds;
        maxValue = maxSeconds;
    }

    private void startPlayback()
    {
        // The player is shared across tasks and may still hold an earlier file; stop then reset
        // return it to idle, the state in which setDataSource is accepted.
        player.stop();
        player.reset();

        try
        {
            player.setDataSource(item.filePath);
            // prepare blocks until the file is ready, which is why playback starts from
            // doInBackground and not on the UI thread.
            player.prepare();
        }
        catch (IOException e)
        {
            // As on a player error: the task ends without moving the thumbs.
            e.printStackTrace();
            cancel(true);
            return;
        }
        if (mode == MODE_LEFT || mode == MODE_RIGHT)
        {
            // Seconds become milliseconds for seekTo, for example a left thumb at 75 seeks to
            // 75000; with NO_MODE no seek is made and playback starts at the beginning of the
            // file.
            player.seekTo(seekPosition * 1000);
        }
        // Completion needs no handling: when playback ends isPlaying turns false and the polling
        // loop in playInBackground ends by itself.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {

            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // An error stops the task like a user request; returning true marks the error
                // handled so the player does not also report completion.
                cancel(true);
                return true;
            }
        });
        player.start();
    }

    /**
     * Shared by the finish and cancel paths so both leave the screen free to sleep and both play
     * icons in their idle state.
     */
    private void resetUi()
    {
        releaseWakeLock();
        rightIcon.setImageResource(R.drawable.play_start);
        leftIcon.setImageResource(R.drawable.play_start);
    }

    /**
     * Read by the dialog to tell whether a tap on a play icon hits the side that is already
     * playing.
     */
    public int getMode()
    {
        return mode;
    }

    /**
     * A cancel(true) during a sleep interrupts it, the exception is swallowed, and the next
     * shouldStop check exits, so a stop takes effect without waiting out the sleep.
     */
    protected Void playInBackground(Void... values)
    {
        // 在尝试访问或准备好后面的播放器前先检查一下，保证请求中断的同时不开始资源耗费性长耗时的准备工作
        if (shouldStop())
        {
            return null;
        }
        startPlayback();

        // 准备工作耗时较长，完成后再检查一次中断请求
        if (shouldStop())
        {
            return null;
        }
        // 最多等待2秒，直到播放器真正开始播放
        for (int i = 0; i < 20 && !player.isPlaying(); )
        {
            // 每次进行一些耗时的工作后都要检查一下用户的中断请求是否已经过来了
            if (shouldStop())
            {
                return null;
            }
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
                // we don't care
            }
            // i advances only after a full sleep; if the player still is not playing after the 20
            // passes, the while loop below is skipped.
            i++;
        }

        // 播放期间定期上报进度，直到播放结束或到达结束点
        if (shouldStop())
        {
            return null;
        }
        int secs = 0;
        while (player.isPlaying())
        {
            // 检查用户有没有中止我们
            secs = player.getCurrentPosition() / 1000;
            if (shouldStop())
            {
                break;
            }
            // 通过进度更新Handler触发主线程更新进度
            publishProgress(secs);
            // 超过预计播放结束时间就停止播放
            if (secs >= stopPosition)
            {
                player.stop();
                break;
            }

            if (shouldStop())
            {
                break;
            }

            try
            {
                // 等一会再进行下一次检查
                Thread.sleep(500);
            }
            catch (Exception e)
            {
                // we don't care
            }
            // 再次检查中断请求
            if (shouldStop())
            {
                break;
            }

        }
        // 在这里发送最后一次播放进度
        if (shouldStop())
        {
            return null;
        }
        publishProgress(secs);
        return null;
    }

    /**
     * Called from the dialog on the UI thread whenever the selection changes. In left mode it
     * seeks only if the left thumb differs from the recorded value and always moves the stop point
     * to the right thumb, so shrinking the range while playing ends playback earlier; in right
     * mode it only seeks, as playback there runs to the full end. seekPosition is left alone
     * because it is read only before playback starts.
     */
    public void updateSeekPosition(int min, int max)
    {
        if (mode == MODE_LEFT)
        {
            if (min != minValue)
            {
                player.seekTo(min * 1000);
            }
            stopPosition = max;
        }
        else if (mode == MODE_RIGHT)
        {
            if (max != maxValue)
            {
                player.seekTo(max * 1000);
            }
        }
    }

    /**
     * Snapshots the current selection into the play span: left mode plays from the left thumb to
     * the right thumb, any other mode from the right thumb to the item's full end; with a
     * selection of 30-90 and a full end of 300, left mode plays 30 to 90 and right mode 90 to 300.
     */
    public void bindViews(TextView range, RangeSeekBar<Integer> rangeBar, ImageView left, ImageView right)
    {
        rangeText = range;
        seekBar = rangeBar;
        leftIcon = left;
        rightIcon = right;
        minValue = seekBar.getSelectedMinValue();
        maxValue = seekBar.getSelectedMaxValue();
        if (mode == MODE_LEFT)
        {
            seekPosition = minValue;
            stopPosition = maxValue;
        }
        else
        {
            seekPosition = maxValue;
            stopPosition = InputItem.toSeconds(item.fullEnd);
        }
    }

    protected void onPlaybackFinished(Void result)
    {
        resetUi();
    }

    protected void onPlaybackProgress(Integer... values)
    {
        // An update queued before cancel can still be delivered afterwards; dropping it keeps the
        // thumbs where the stop left them.
        if (shouldStop())
        {
            return;
        }

        int playedSecond = values[0];
        updateIcons();
        if (mode == MODE_LEFT)
        {
            seekBar.setSelectedMinValue(playedSecond);
        }
        if (mode == MODE_RIGHT)
        {
            seekBar.setSelectedMaxValue(playedSecond);
        }
        updateRangeText();
    }

    protected void onPlaybackCancelled(Void result)
    {
        resetUi();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        return playInBackground(params);
    }

    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled, so resetUi runs on
     * exactly one of the two paths.
     */
    @Override
    protected void onCancelled(Void aVoid)
    {
        onPlaybackCancelled(aVoid);
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        onPlaybackFinished(aVoid);
    }

    @Override
    protected void onPreExecute()
    {
        acquireWakeLock();
        updateIcons();
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        onPlaybackProgress(values);
    }
}
