/*
 * Builds a dialog with a seek bar and minus and plus steppers for picking a volume from 1 to 300
 * percent, starting from the item's stored string. The Builder is the listener for every control.
 * The steppers and the bar change only the bar's progress and the percent label, and the item is
 * touched only by saveValues. Progress and volume differ by one, and toProgress and getModeValue
 * convert between them. setItem must be called before create, because create reads the item's
 * volume to place the bar.
 */
package com.dortenia.avtools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortenia.avtools_pro.R;

/**
 * A dialog that edits an item's volume percentage, which is stored as a string. The value is
 * written back only when the positive button is pressed.
 */
public class SeekPickDialog extends Dialog {

    /**
     * The only mode the conversions handle; any other mode value reads as 0, and saveValues then
     * leaves the item alone.
     */
    public static final int MODE_VOLUME = 1;

    public SeekPickDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

        private Context context;
        private DialogInterface.OnClickListener positiveListener = null;
        private TextView valueText;
        private TextView minusButton;
        private TextView addButton;
        private Button positiveButton;
        private Button negativeButton;
        private SeekBar seekBar;
        /**
         * Read by create through toProgress and written by saveValues, which sets volume on this
         * same object.
         */
        private InputItem item;
        private int mode = MODE_VOLUME;
        /**
         * Set by create; onClick dismisses it and passes it to the positive listener.
         */
        private SeekPickDialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Volume 1..300 maps to progress 0..299; for example, volume "100" gives 99.
         */
        private int toProgress() {
            if (mode == MODE_VOLUME) {
                // item.volume must hold a decimal integer, or Integer.valueOf throws
                // NumberFormatException.
                return Integer.valueOf(item.volume) - 1;
            } else {
                return 0;
            }
        }

        private int getModeValue() {
            if (mode == MODE_VOLUME) {
                // Reverse of toProgress: progress 0 gives 1 and progress 299 gives 300.
                return seekBar.getProgress() + 1;
            } else {
                return 0;
            }
        }

        private void saveValues() {
            if (mode == MODE_VOLUME) {
                item.volume = String.valueOf(getModeValue());
            }
        }

        private void updateLabels() {
            // Shows the pending value, such as "150%" at progress 149, not the saved one.
            valueText.setText(getModeValue() + "%");
        }

        private void setupSeekBar() {
            // The max is set before the progress so the stored value is not clamped to 100.
            seekBar.setMax(299);
            seekBar.setProgress(toProgress());
            updateLabels();
        }

        public Builder setPositiveListener(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public Builder setItem(InputItem item) {
            this.item = item;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Inflates the layout, wires every control to this Builder and positions the bar; each
         * call makes a new dialog and rebinds the view fields to it.
         */
        public SeekPickDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new SeekPickDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.seekpick_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            valueText = (TextView) layout.findViewById(R.id.valueSeekPick);
            minusButton = (TextView) layout.findViewById(R.id.minusSeekPick);
            minusButton.setOnClickListener(this);
            addButton = (TextView) layout.findViewById(R.id.addSeekPick);
            addButton.setOnClickListener(this);
            positiveButton = (Button) layout.findViewById(R.id.positiveButton);
            positiveButton.setOnClickListener(this);
            negativeButton = (Button) layout.findViewById(R.id.negativeButton);
            negativeButton.setOnClickListener(this);
            seekBar = (SeekBar) layout.findViewById(R.id.seekbarSeekPick);
            seekBar.setOnSeekBarChangeListener(this);
            // The setProgress made here is not from the user, so onProgressChanged ignores it and
            // setupSeekBar updates the label itself.
            setupSeekBar();

            dialog.setContentView(layout);
            return dialog;
        }

        @Override
        public void onClick(View view) {
            int value;
            switch (view.getId()) {
                case R.id.minusSeekPick:
                    // One step down is clamped at 0, so the value never drops below 1 percent.
                    value = seekBar.getProgress() - 1;
                    if (value < 0) {
                        value = 0;
                    }
                    seekBar.setProgress(value);
                    break;
                case R.id.addSeekPick:
                    value = seekBar.getProgress() + 1;
                    // Clamped at the max of 299, so plus stops at 300 percent.
                    if (value > seekBar.getMax()) {
                        value = seekBar.getMax();
                    }
                    seekBar.setProgress(value);
                    break;
                case R.id.positiveButton:
                    // Saves before the listener runs, so the listener sees the new volume.
                    saveValues();
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    // 保存后继续执行关闭对话框
                case R.id.negativeButton:
                    // Both buttons return here and skip the label update that the steppers need.
                    dialog.dismiss();
                    return;
                default:
                    return;
            }
            // Needed because setProgress from code reports fromUser as false, so onProgressChanged
            // does not refresh the label for minus or plus.
            updateLabels();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            updateLabels();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
