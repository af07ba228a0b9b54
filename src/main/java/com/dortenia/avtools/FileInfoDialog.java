/*
 * Builds a themed dialog that shows four text values about a file (path, creation time, size,
 * codec) with up to two buttons. Callers set values on a Builder in any order and then call
 * create(), which inflates the fileinfo_dialog layout, fills the text views, wires the button
 * clicks and returns the dialog without showing it.
 */
package com.dortenia.avtools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dortenia.avtools_pro.R;

/**
 * Adds no behavior of its own; the theme it receives comes from the Builder, which always passes
 * R.style.Dialog.
 */
public class FileInfoDialog extends Dialog {

    public FileInfoDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        /**
         * create() passes each of these to its text view as stored, so a value that was never set
         * stays null there.
         */
        private String filePath, createTime, fileSize, fileCodec;

        private Context context;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        /**
         * The context is used both to get the layout inflater and to construct the dialog.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Each setter only stores its value and returns this so calls can be chained; nothing is
         * read until create().
         */
        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setCreateTime(String createTime) {
            this.createTime = createTime;
            return this;
        }

        public Builder setFileSize(String fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setFileCodec(String fileCodec) {
            this.fileCodec = fileCodec;
            return this;
        }

        /**
         * A null text hides the positive button in create(); a null listener leaves the button
         * visible with its label but sets no click handler here.
         */
        public Builder setPositiveButton(String positiveText, DialogInterface.OnClickListener listener) {
            this.positiveText = positiveText;
            this.positiveListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog and a new view tree from the current Builder state, so one
         * Builder can create several dialogs.
         */
        public FileInfoDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final FileInfoDialog dialog = new FileInfoDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.fileinfo_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // positive button
            if (positiveText != null) {
                ((Button) layout.findViewById(R.id.positiveButton)).setText(positiveText);
                // The listener receives the dialog itself and BUTTON_POSITIVE; nothing here
                // dismisses the dialog, so the listener has to if the dialog should close.
                if (positiveListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // dialog is declared final so that the anonymous click handler
                                    // can capture it.
                                    positiveListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }
            // negative button
            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(negativeText);
                if (negativeListener != null) {
                    ((Button) layout.findViewById(R.id.negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    negativeListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }
            ((TextView) layout.findViewById(R.id.filepathTxt)).setText(filePath);
            ((TextView) layout.findViewById(R.id.createtimeTxt)).setText(createTime);
            ((TextView) layout.findViewById(R.id.filesizeTxt)).setText(fileSize);
            ((TextView) layout.findViewById(R.id.filecodecTxt)).setText(fileCodec);
            // set the dialog view
            dialog.setContentView(layout);
            // Returned without show(); the caller decides when to display it.
            return dialog;
        }
    }
}
