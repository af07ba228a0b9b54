/*
 * Shows a modal dialog in which the user picks a start and end second for an InputItem on a range
 * seek bar, nudges either end by a step of 1, 5 or 30 seconds, and can preview playback from
 * either end. The caller configures a Builder, calls create and shows the result; create routes
 * every control to the builder's onClick and the seek bar to onRangeSeekBarValuesChanged. Each
 * selection change ends in updateRange, which redraws the text and passes the new ends to a
 * running PlayRangeAsyncTask so playback can follow. The positive button writes the selection back
 * as formatted times into startTime and endTime, or into startLabel and endLabel, depending on
 * mode.
 */
package com.dortenia.avtools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortenia.avtools_pro.R;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class RangePickDialog extends Dialog
{

    /**
     * Equal to MODE_FIRST, so a builder without setMode edits startTime and endTime.
     */
    private static int DEFAULT_MODE = 1;

    /**
     * initRange and the positive button treat every mode other than MODE_SECOND this way, reading
     * and writing startTime and endTime.
     */
    public static int MODE_FIRST = 1;

    /**
     * Makes the dialog read and write startLabel and endLabel instead.
     */
    public static int MODE_SECOND = 2;

    private static int counter = 0;

    public RangePickDialog(Context context, int themeResId)
    {
        super(context, themeResId);
    }

    /**
     * Builds the dialog and handles all of its clicks. One MediaPlayer per builder is shared by
     * every play task it starts, and released when the dialog closes. playTask is non-null only
     * while a task it started has not been stopped.
     */
    public static class Builder implements View.OnClickListener, RangeSeekBar.OnRangeSeekBarChangeListener<Integer>
    {

        private Context context;

        private int mode = RangePickDialog.DEFAULT_MODE;

        private int step = 1; // 步长：在 1/5/30 秒之间循环切换

        private String title;

        private DialogInterface.OnClickListener positiveListener = null;

        private TextView titleText;

        private TextView rangeText;

        private TextView minusLeftButton;

        private TextView addLeftButton;

        private TextView unitText;

        private TextView minusRightButton;

        private TextView addRightButton;

        private Button positiveButton;

        private Button negativeButton;

        private Button neutralButton;

        private ImageView leftPlayIcon;

        private ImageView rightPlayIcon;

        private RangeSeekBar<Integer> rangeBar;

        private InputItem item;

        private PlayRangeAsyncTask playTask = null;

        private MediaPlayer player = new MediaPlayer();

        private RangePickDialog dialog;

        public Builder(Context context)
        {
            this.context = context;
        }

        /**
         * Runs after every selection change, from user drags through onRangeSeekBarValuesChanged,
         * from the step buttons through onClick, and once from initRange; with no task playing
         * only the text changes.
         */
        private void updateRange()
        {
            String minValue = InputItem.formatSeconds(rangeBar.getSelectedMinValue());
            String maxValue = InputItem.formatSeconds(rangeBar.getSelectedMaxValue());
            rangeText.setText(InputItem.stripZeroHour(minValue, item.fullEnd) + "-" + InputItem.stripZeroHour(maxValue, item.fullEnd));
            if (playTask != null)
            {
                playTask.updateSeekPosition(rangeBar.getSelectedMinValue(), rangeBar.getSelectedMaxValue());

            }
        }

        /**
         * Needs the item and the bar to be set, so it runs at the end of create. The bar spans the
         * item's full start to full end in seconds, and the selection comes from the field pair
         * chosen by mode, the same pair the positive button writes back.
         */
        private void initRange()
        {
            rangeBar.setRangeValues(InputItem.toSeconds(item.fullStart), InputItem.toSeconds(item.fullEnd));
            int minValue;
            String maxValueString;
            if (mode == MODE_SECOND)
            {
                minValue = InputItem.toSeconds(item.startLabel);
                maxValueString = item.endLabel;
            }
            else
            {
                minValue = InputItem.toSeconds(item.startTime);
                maxValueString = item.endTime;
            }
            int maxValue = InputItem.toSeconds(maxValueString);
            rangeBar.setSelectedMinValue(minValue);
            rangeBar.setSelectedMaxValue(maxValue);
            updateRange();
        }

        /**
         * Does nothing when no task is playing. Stopping the player first ends the sound at once
         * and makes isPlaying false for the task's loop, while cancel(true) also interrupts its
         * sleep; clearing playTask keeps it null once nothing is playing.
         */
        private void stopPlayback()
        {
            if (playTask == null)
            {
                return;
            }
            player.stop();
            playTask.cancel(true);
            playTask = null;
        }

        public Builder setMode(int mode)
        {
            this.mode = mode;
            return this;
        }

        public Builder setPositiveListener(DialogInterface.OnClickListener listener)
        {
            this.positiveListener = listener;
            return this;
        }

        public Builder setItem(InputItem item)
        {
            this.item = item;
            return this;
        }

        public Builder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        /**
         * setItem must be called first because initRange reads the item's times. The dialog is not
         * cancelable, so the back key and outside touches do not close it; closing goes through
         * the positive or negative button, which both stop playback and release the player.
         */
        public RangePickDialog create()
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new RangePickDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.rangepick_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleText = (TextView) layout.findViewById(android.support.compat.R.id.title);
            titleText.setText(title + ":");
            rangeText = (TextView) layout.findViewById(R.id.range);
            minusLeftButton = (TextView) layout.findViewById(R.id.minusL);
            minusLeftButton.setOnClickListener(this);
            addLeftButton = (TextView) layout.findViewById(R.id.addL);
            addLeftButton.setOnClickListener(this);
            unitText = (TextView) layout.findViewById(R.id.unit);
            unitText.setText("    " + step + context.getString(R.string.secondStr) + "    ");
            unitText.setOnClickListener(this);
            minusRightButton = (TextView) layout.findViewById(R.id.minusR);
            minusRightButton.setOnClickListener(this);
            addRightButton = (TextView) layout.findViewById(R.id.addR);
            addRightButton.setOnClickListener(this);
            positiveButton = (Button) layout.findViewById(R.id.positiveButton);
            positiveButton.setOnClickListener(this);
            negativeButton = (Button) layout.findViewById(R.id.negativeButton);
            negativeButton.setOnClickListener(this);
            neutralButton = (Button) layout.findViewById(R.id.neutralButton);
            neutralButton.setOnClickListener(this);
            leftPlayIcon = (ImageView) layout.findViewById(R.id.playL);
            rightPlayIcon = (ImageView) layout.findViewById(R.id.playR);
            leftPlayIcon.setOnClickListener(this);
            rightPlayIcon.setOnClickListener(this);
            rangeBar = (RangeSeekBar<Integer>) layout.findViewById(R.id.rangebar);
            rangeBar.setOnRangeSeekBarChangeListener(this);
            initRange();
            dialog.setContentView(layout);
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public void onClick(View view)
        {
            int min;
            int max;
            // Cases that change the selection break and reach updateRange at the end; the others
            // return early and skip it.
            switch (view.getId())
            {
                case R.id.minusL:
                    min = rangeBar.getSelectedMinValue();
                    // Moves the lower end left by one step but not below 0, for example 3 with a
                    // step of 5 gives 0.
                    min -= step;
                    if (min < 0)
                    {
                        min = 0;
                    }
                    rangeBar.setSelectedMinValue(min);
                    break;
                case R.id.minusR:
                    min = rangeBar.getSelectedMinValue();
                    max = rangeBar.getSelectedMaxValue();
                    // Moves the upper end left but never past the lower end: with 10-12 and a step
                    // of 5 it would reach 7, so it stops at 10.
                    max -= step;
                    if (min > max)
                    {
                        max = min;
                    }
                    rangeBar.setSelectedMaxValue(max);
                    break;
                case R.id.addL:
                    min = rangeBar.getSelectedMinValue();
                    max = rangeBar.getSelectedMaxValue();
                    // Moves the lower end right but never past the upper end, for example 28-30
                    // with a step of 5 gives 30-30.
                    min += step;
                    if (min > max)
                    {
                        min = max;
                    }
                    rangeBar.setSelectedMinValue(min);
                    break;
                case R.id.addR:
                    max = rangeBar.getSelectedMaxValue();
                    max += step;
                    // Caps the upper end at the item's full end, for example 295 plus a step of 30
                    // with a full end of 300 gives 300.
                    int fullEndSeconds = item.getFullEndSeconds();
                    if (max > fullEndSeconds)
                    {
                        max = fullEndSeconds;
                    }
                    rangeBar.setSelectedMaxValue(max);
                    break;
                case R.id.unit:
                    // Cycles 1, 5, 30 and back to 1, then returns without updateRange because the
                    // selection is unchanged.
                    switch (step)
                    {
                        case 1:
                            step = 5;
                            break;
                        case 5:
                            step = 30;
                            break;
                        case 30:
                            step = 1;
                            break;
                    }
                    unitText.setText("    " + step + context.getString(R.string.secondStr) + "    ");
                    return;
                case R.id.positiveButton:
                    // Playback stops before the values are read, so the task no longer moves the
                    // thumbs, and before the player is released below.
                    stopPlayback();
                    min = rangeBar.getSelectedMinValue();
                    max = rangeBar.getSelectedMaxValue();
                    if (mode == MODE_SECOND)
                    {
                        // Written as formatted times into the same pair of fields initRange read
                        // from.
                        item.startLabel = InputItem.formatSeconds(min);
                        item.endLabel = InputItem.formatSeconds(max);
                    }
                    else
                    {
                        item.startTime = InputItem.formatSeconds(min);
                        item.endTime = InputItem.formatSeconds(max);
                    }
                    if (positiveListener != null)
                    {
                        // Runs after the item is updated, so the listener sees the new times, and
                        // before the player is released and the dialog dismissed.
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    player.release();
                    dialog.dismiss();
                    return;
                case R.id.negativeButton:
                    stopPlayback();
                    // Closes without writing anything to the item.
                    player.release();
                    dialog.dismiss();
                    return;
                case R.id.neutralButton:
                    stopPlayback();
                    // The dialog stays open; only playback stops before Utils.openFile is given
                    // the item's file.
                    Utils.openFile(context, item.filePath);
                    return;
                case R.id.playL:
                case R.id.playR:
                    // Tapping the side that is already playing only stops it; tapping the other
                    // side stops that one and starts this one. For example, with the left side
                    // playing, a tap on playR stops it, runningMode is MODE_LEFT, and a new
                    // MODE_RIGHT task starts.
                    int runningMode = PlayRangeAsyncTask.NO_MODE;
                    if (playTask != null)
                    {
                        runningMode = playTask.getMode();
                        stopPlayback();
                    }
                    int newMode;
                    if (view.getId() == R.id.playL)
                    {
                        if (runningMode == PlayRangeAsyncTask.MODE_LEFT)
                        {
                            return;
                        }
                        newMode = PlayRangeAsyncTask.MODE_LEFT;
                    }
                    else
                    {
                        if (runningMode == PlayRangeAsyncTask.MODE_RIGHT)
                        {
                            return;
                        }
                        newMode = PlayRangeAsyncTask.MODE_RIGHT;
                    }
                    // A new task is built each time because an AsyncTask executes only once, and
                    // bindViews must come before execute because onPreExecute sets the icons it
                    // binds.
                    playTask = new PlayRangeAsyncTask(player, item, newMode);
                    playTask.bindViews(rangeText, rangeBar, leftPlayIcon, rightPlayIcon);
                    playTask.execute();
                    return;
                default:
                    return;
            }

            updateRange();
        }

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue)
        {
            // updateRange reads the bar's current selection itself, so the passed values are not
            // needed.
            updateRange();
        }
    }
}
