/*
 * Shows a dialog for editing an InputItem's pitch and speed as whole percentages, each with a seek
 * bar and a pair of one-step buttons. Seek bar progress is an offset from each setting's minimum:
 * pitch is progress plus 1 and speed is progress plus 50. Each label shows its percentage with
 * 10000 divided by it, rounded. The item is written only when the positive button is pressed; the
 * negative button dismisses without changing it.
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

public class RateTempoDialog extends Dialog {

    /**
     * Rate refers to the pitch field and rateSeekBar.
     */
    private static int MODE_RATE = 1;
    /**
     * Tempo refers to the speed field and tempoSeekBar.
     */
    private static int MODE_TEMPO = 2;

    public RateTempoDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

        private Context context;
        private DialogInterface.OnClickListener positiveListener = null;
        private TextView tempoValueText;
        private TextView rateValueText;
        private TextView minusRateButton;
        private TextView addRateButton;
        private TextView minusTempoButton;
        private TextView addTempoButton;
        private Button positiveButton;
        private Button negativeButton;
        private SeekBar rateSeekBar;
        private SeekBar tempoSeekBar;
        private InputItem item;
        private RateTempoDialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Converts the item's stored value to seek bar progress. Pitch 1..200 maps to rateSeekBar
         * 0..199, and speed 50..200 maps to tempoSeekBar 0..150; for example, speed "100" gives 50.
         * Both fields must be decimal integer strings, otherwise Integer.valueOf throws
         * NumberFormatException.
         */
        private int toProgress(int mode) {
            if (mode == MODE_RATE) {
                return Integer.valueOf(item.pitch) - 1;
            } else if (mode == MODE_TEMPO) {
                return Integer.valueOf(item.speed) - 50;
            } else {
                return 0;
            }
        }

        /**
         * Inverse of toProgress, read from the bars: rate progress 0..199 gives 1..200 and tempo
         * progress 0..150 gives 50..200; an unknown mode gives 0.
         */
        private int getModeValue(int mode) {
            if (mode == MODE_RATE) {
                return rateSeekBar.getProgress() + 1;
            } else if (mode == MODE_TEMPO) {
                return tempoSeekBar.getProgress() + 50;
            } else {
                return 0;
            }
        }

        /**
         * Uses the same mapping as getModeValue and stores decimal strings; for example tempo
         * progress 30 stores speed "80".
         */
        private void saveValues() {
            int pitch = rateSeekBar.getProgress() + 1;
            item.pitch = String.valueOf(pitch);
            int speed = tempoSeekBar.getProgress() + 50;
            item.speed = String.valueOf(speed);
        }

        private void updateLabels() {
            int tempo, rate;
            tempo = getModeValue(MODE_TEMPO);
            rate = getModeValue(MODE_RATE);
            // Tempo 80 gives a reference of 125 and rate 3 gives 3333. Rate is at least 1 and
            // tempo at least 50, so neither division is by zero.
            int rateRef = Math.round(10000f / tempo);
            int tempoRef = Math.round(10000f / rate);
            tempoValueText.setText(tempo + "%(" + context.getString(R.string.rateRefStr) + rateRef + ")");
            rateValueText.setText(rate + "%(" + context.getString(R.string.tempoRefStr) + tempoRef + ")");
        }

        /**
         * Each max is set before its progress because SeekBar clamps progress to the current max,
         * which defaults to 100; speed 200 would otherwise land at progress 100 instead of 150.
         * Progress set from code reports fromUser false, which onProgressChanged ignores, so the
         * labels are refreshed here.
         */
        private void setupSeekBars() {
            rateSeekBar.setMax(199);
            rateSeekBar.setProgress(toProgress(MODE_RATE));
            tempoSeekBar.setMax(150);
            tempoSeekBar.setProgress(toProgress(MODE_TEMPO));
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

        /**
         * setItem must be called first because setupSeekBars reads pitch and speed.
         */
        public RateTempoDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new RateTempoDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.ratetempo_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tempoValueText = (TextView) layout.findViewById(R.id.valueTempo);
            rateValueText = (TextView) layout.findViewById(R.id.valueRate);
            minusRateButton = (TextView) layout.findViewById(R.id.minusRate);
            minusRateButton.setOnClickListener(this);
            addRateButton = (TextView) layout.findViewById(R.id.addRate);
            addRateButton.setOnClickListener(this);
            minusTempoButton = (TextView) layout.findViewById(R.id.minusTempo);
            minusTempoButton.setOnClickListener(this);
            addTempoButton = (TextView) layout.findViewById(R.id.addTempo);
            addTempoButton.setOnClickListener(this);
            positiveButton = (Button) layout.findViewById(R.id.positiveButton);
            positiveButton.setOnClickListener(this);
            negativeButton = (Button) layout.findViewById(R.id.negativeButton);
            negativeButton.setOnClickListener(this);
            rateSeekBar = (SeekBar) layout.findViewById(R.id.seekbarRate);
            rateSeekBar.setOnSeekBarChangeListener(this);
            tempoSeekBar = (SeekBar) layout.findViewById(R.id.seekbarTempo);
            tempoSeekBar.setOnSeekBarChangeListener(this);
            setupSeekBars();

            dialog.setContentView(layout);
            return dialog;
        }

        @Override
        public void onClick(View view) {
            int value;
            // The step buttons move progress by one within 0 and the bar's max; code-set progress
            // is ignored by onProgressChanged, so these cases break to updateLabels at the end.
            switch (view.getId()) {
                case R.id.minusRate:
                    value = rateSeekBar.getProgress() - 1;
                    if (value < 0) {
                        value = 0;
                    }
                    rateSeekBar.setProgress(value);
                    break;
                case R.id.minusTempo:
                    value = tempoSeekBar.getProgress() - 1;
                    if (value < 0) {
                        value = 0;
                    }
                    tempoSeekBar.setProgress(value);
                    break;
                case R.id.addRate:
                    value = rateSeekBar.getProgress() + 1;
                    int max = rateSeekBar.getMax();
                    if (value > max) {
                        value = max;
                    }
                    rateSeekBar.setProgress(value);
                    break;
                case R.id.addTempo:
                    value = tempoSeekBar.getProgress() + 1;
                    max = tempoSeekBar.getMax();
                    if (value > max) {
                        value = max;
                    }
                    tempoSeekBar.setProgress(value);
                    break;
                case R.id.positiveButton:
                    // Values reach the item before the listener runs, so it sees them; the case
                    // then falls into the negative case's dismiss.
                    saveValues();
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    // 保存后继续执行关闭对话框
                case R.id.negativeButton:
                    // Closes without saveValues, so changes on the bars are dropped.
                    dialog.dismiss();
                    return;
                case R.id.neutralButton:
                    Utils.openFile(context, item.filePath);
                    return;
                default:
                    return;
            }
            updateLabels();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags refresh here; changes made in code are refreshed by their callers.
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
