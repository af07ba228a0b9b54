/*
 * Runs speech recognition on one input audio file through the bound AsrService, lists the
 * recognized segments as editable rows, and saves or copies all of their text. onCreate binds the
 * service; once it connects, a background task waits for the views, takes the result list and
 * current file from the binder, and restores the input row, the progress bar and the button state.
 * The exec button starts a fresh run after clearing the service's database, resumes after the last
 * segment, or cancels a running job. Row playback uses one shared MediaPlayer driven by at most
 * one PlayAudioAsyncTask at a time.
 */
package com.dortenia.avtools;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortenia.avtools_pro.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Also serves as the save-all and copy-all callback of the input list; onCreateView registers it
 * through saveAllCallback.
 */
public class Voice2TextFragment extends InputFragment implements InputRecyclerViewAdapter.SaveAllCopyAllCallback {
    private RecyclerView resultRecyclerView = null;
    private ResultRecyclerViewAdapter resultAdapter = null;
    private RecyclerView.LayoutManager resultLayoutManager = null;

    /**
     * Created with the fragment, reused by every playback, stopped by stopPlayback and released in
     * onDestroy.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Non-null only while a row is playing; stopPlayback cancels it and sets it back to null.
     */
    private PlayAudioAsyncTask          playTask = null;
    /**
     * Stays null until UpdateAsrUIAsyncTask assigns it from the binder, and the result adapter
     * reports zero rows while it is null.
     */
    private ArrayList<AsrResultItem> results = null;
    /**
     * Static, so every inner class and the static getEngineName can reach the binder, prefs and
     * engine names; all three are set once the service connects or in onCreate.
     */
    public static AsrService.AsrServiceBinder asrBinder = null;
    public static String[] engineNames;
    public static SharedPreferences prefs;

    /**
     * start and end are absolute seconds in the input file. Restart clears every result and runs
     * the whole selected range again; continue runs only the range from start to end.
     */
    private void showResumeDialog(final int start, final int end) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        addEngineChoice(dialog);
        dialog.setTitle(getString(R.string.asrHintStr));
        dialog.setNeutralButton(getString(R.string.restartStr),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopPlayback();
                        asrBinder.clearAsrDB();
                        resultAdapter.notifyDataSetChanged();
                        InputItem item = inputItems.get(0);
                        // -1 takes the place of a row position, which is what marks this as a
                        // whole-range run rather than a redo of one row.
                        startAsrService(item.filePath, item.getStartSeconds(), item.getDurationSeconds(), -1);
                    }
                });
        dialog.setPositiveButton(getString(R.string.continueStr),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopPlayback();

                        // When end is not past start, the earlier runs already cover the range, so
                        // only the success toast is shown and no service is started.
                        if(end <= start) {
                            Utils.showToastById(activity, R.string.execSuccessStr);
                            return;
                        }
                        InputItem item = inputItems.get(0);
                        // The service takes a start and a length, so the length is end - start.
                        // For example, start 35 and end 60 run 25 seconds.
                        startAsrService(item.filePath, start, end - start, -1);
                    }
                });
        dialog.setNegativeButton(getString(R.string.cancelStr), null);
        dialog.show();
    }

    /**
     * Preselects the stored engine index, which defaults to 3. A tap saves the choice at once, so
     * it is kept even if the dialog is then cancelled.
     */
    private void addEngineChoice(AlertDialog.Builder dialog) {
        int prevType = Utils.getIntPref(prefs, "PARAM_ENGINE_TYPE", 3);
        dialog.setSingleChoiceItems(engineNames, prevType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.putIntPref(prefs, "PARAM_ENGINE_TYPE", which);
            }
        });
    }

    /**
     * Recognition runs in AsrService, and results come back through asrCallback. retryItem is -1
     * for a range run or a row position for a redo.
     */
    private void startAsrService(String filename, int startSeconds, int durationSeconds, int retryItem) {
        Intent intent = new Intent();
        intent.putExtra("filename", filename);
        intent.putExtra("start", startSeconds);
        intent.putExtra("duration", durationSeconds);
        intent.putExtra("retryitem", retryItem);
        intent.setClass(activity, AsrService.class);
        activity.startService(intent);
    }

    /**
     * Without timestamps the segment texts are joined with no separator. With timestamps each
     * segment becomes "[start]text" followed by a newline.
     */
    private void writeResultFile(String filename, boolean withTimestamp) {
        String result;
        StringBuffer sb = new StringBuffer("");
        for(int i = 0; i < results.size(); i++) {
            if (!withTimestamp) {
                result = results.get(i).text;
            } else {
                AsrResultItem item = results.get(i);
                result = "[" + InputItem.formatShortSeconds(item.start) + "]" + item.text + "\n";
            }
            sb.append(result);
        }
        try{
            File mFile = new File(filename);
            // FileWriter is opened in overwrite mode, so a file that already exists is replaced
            // and not appended to.
            if (!mFile.exists()) {
                mFile.createNewFile();
            }
            FileWriter fw = new FileWriter(mFile.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(sb.toString());
            bw.flush();
            bw.close();

            // Reached only after the write and close succeed; any exception skips the new-file
            // notice and shows the failure toast instead.
            OutputFragment.receiveNewFile(filename);
            Utils.showToastById(activity, R.string.execSuccessViewOutStr);
        } catch(Exception ex) {
            Utils.showToastById(activity, R.string.execFailStr);
        }
    }

    /**
     * Removes only the RecyclerView row, and shows the add button again once the input list is
     * empty.
     */
    private void removeInput(int position) {
        inputItems.remove(position);
        adapter.notifyItemRangeRemoved(position, 1);
        if (inputItems.size() == 0)
            inputButton.setVisibility(View.VISIBLE);
    }

    private void initResultRecycler(View root) {
        resultRecyclerView = (RecyclerView) root.findViewById(R.id.result_recycler_view);
        resultRecyclerView.setHasFixedSize(true); // Applies to row of equal size.
        // add a divider for each row
        resultRecyclerView.addItemDecoration(new RecycleViewDivider(
                getActivity(), R.drawable.divider_mileage_higher));

        resultLayoutManager = new LinearLayoutManager(activity);

        resultRecyclerView.setLayoutManager(resultLayoutManager);
        resultAdapter = new ResultRecyclerViewAdapter();
        resultRecyclerView.setAdapter(resultAdapter);

        // Row views are recycled while scrolling, so play state is rebuilt on attach. Only the
        // playing item's row is handed to playTask, and a detached playing row is unbound so the
        // task stops writing into a recycled holder.
        resultRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener(){
            @Override
            public void onChildViewAttachedToWindow(View view) {
                int pos =((RecyclerView.LayoutParams)view.getLayoutParams()).getViewAdapterPosition();
                // A negative position means the view no longer maps to an adapter item, so there
                // is nothing to rebind.
                if(pos < 0) return;

                if(results.size() <= 0) return;

                ResultViewHolder holder = (ResultViewHolder)resultRecyclerView.getChildViewHolder(view);
                AsrResultItem item = results.get(pos);

                // without a play task nothing can be playing
                if(playTask == null) {
                    // Any flag left over from a finished or stopped playback is cleared, so the
                    // row shows its idle state.
                    item.flagged = false;
                }

                if(item.flagged) {
                    playTask.bindViews(holder);
                } else {
                    holder.startText.setText(InputItem.formatShortSeconds(item.start));
                    // extra holds the last position in milliseconds and the seek bar counts
                    // seconds. For example, an extra of 12500 shows as progress 12.
                    holder.progressBar.setProgress(item.extra/1000);
                    holder.playIcon.setImageResource(R.drawable.play_start);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                int pos =((RecyclerView.LayoutParams)view.getLayoutParams()).getViewAdapterPosition();
                if(pos < 0) return;

                if(results.size() <= 0) return;
                AsrResultItem item = results.get(pos);

                if(playTask == null) {
                    item.flagged = false;
                    return;
                }

                if(item.flagged) {
                    // Passing null unbinds the holder from the task while playback goes on.
                    playTask.bindViews(null);
                }
            }

        });
    }
    
    /**
     * Turns the stored engine entry from the form "name-detail" into "name(detail)", splitting at
     * the first '-'. For example, "A-B" becomes "A(B)".
     */
    public static String getEngineName() {
        int prevEngineType = Utils.getIntPref(prefs, "PARAM_ENGINE_TYPE", 3);
        String prevEngineName = engineNames[prevEngineType];
        int pos = prevEngineName.indexOf('-');
        prevEngineName = prevEngineName.substring(0, pos) + "(" + prevEngineName.substring(pos + 1) + ")";
        return prevEngineName;
    }

    private void stopPlayback() {
        // Does nothing when no row is playing; otherwise it stops the player before cancelling the
        // task.
        if(playTask == null) return;
        mediaPlayer.stop();
        playTask.cancel(true);
        playTask = null;
    }

    private void confirmRestart() {
        String engineName = getEngineName();
        String tip;

        // The second format argument adds a notice, with a trailing comma, that earlier results
        // exist, and stays empty when there are none.
        if(results.size() > 0)
            tip = String.format(getString(R.string.execV2TStr), engineName, getString(R.string.execV2THasPreviousStr) + ", ");
        else
            tip = String.format(getString(R.string.execV2TStr), engineName, "");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.asrHintStr));

        addEngineChoice(builder);
        // Confirming throws away every stored result and runs the whole selected range of the
        // first input again.
        builder.setPositiveButton(getString(R.string.okStr), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopPlayback();
                asrBinder.clearAsrDB();
                resultAdapter.notifyDataSetChanged();
                InputItem item = inputItems.get(0);
                startAsrService(item.filePath, item.getStartSeconds(), item.getDurationSeconds(), -1);
            }
        });
        builder.setNegativeButton(getString(R.string.cancelStr), null);
        builder.show();
    }

    public void showCancelConfirm() {
        new AlertDialog.Builder(activity).setMessage(getString(R.string.execConfirmStr)).
                setPositiveButton(getString(R.string.yesStr), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only asks the service to cancel; the progress bar and button are reset
                        // when the service reports back through onAsrMessage.
                        asrBinder.cancelAsr();
                    }
                }).setNegativeButton(getString(R.string.noStr), null).show();
    }

    // interface functions
    @Override
    public void onRemoveItem(final int position) {
        // if no results, just remove item and return
        if(results.size() == 0) {
            removeInput(position);
            return;
        }

        // have results confirm to reset result then remove input item.
        String tip = getString(R.string.execV2THasPreviousStr);

        // Removing the input would leave results from its audio, so the row is removed only after
        // the user confirms and the service's database is cleared.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(tip).setPositiveButton(getString(R.string.okStr), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopPlayback();
                asrBinder.clearAsrDB();
                resultAdapter.notifyDataSetChanged();
                removeInput(position);
            }
        }).setNegativeButton(getString(R.string.cancelStr), null).show();
    }

    /**
     * Returning true lets the caller add the file at once. Returning false means a dialog is open,
     * and its OK button adds the file itself after clearing the results.
     */
    @Override
    public boolean canAddFile(final String fileName, final int duration) {
        // if no results, just return to add file
        if(results.size() == 0)
            return true;

        // have results confirm to reset result then clear and add file to input list
        String tip = getString(R.string.execV2THasPreviousStr);

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(tip).setPositiveButton(getString(R.string.okStr), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopPlayback();
                asrBinder.clearAsrDB();
                resultAdapter.notifyDataSetChanged();
                addInputItem(fileName, InputItem.formatSeconds(duration));
            }
        }).setNegativeButton(getString(R.string.cancelStr), null).show();

        return false;
    }

    @Override
    public void onCopyAll(boolean withTimestamp) {
        // Uses the same layout as writeResultFile, but the text goes to the clipboard instead of a
        // file.
        if(results.size() == 0) {
            Utils.showToastById(getActivity(), R.string.noAsrResultStr);
            return;
        }

        // When Constant.registered is false, nothing is copied and the pager switches to page 4.
        if(!Constant.registered) {
            Utils.showToastById(activity, R.string.unRegStr);
            MainActivity.viewPager.setCurrentItem(4, true);
            return;
        }

        String result;
        StringBuffer sb = new StringBuffer("");
        for(int i = 0; i < results.size(); i++) {
            if (!withTimestamp) {
                result = results.get(i).text;
            } else {
                AsrResultItem item = results.get(i);
                result = "[" + InputItem.formatShortSeconds(item.start) + "]" + item.text + "\n";
            }
            sb.append(result);
        }

        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("text", sb));
        Utils.showToastById(activity, R.string.resultCopiedStr);
    }

    @Override
    public void onInputReady() {
        // The button label also holds the state. While a run is going on it shows a file name or
        // the running label, so any label other than the exec text makes a tap a cancel request.
        String action = execButton.getText().toString();

        if(!action.equals(getString(R.string.execStr))) {
            showCancelConfirm();
            return;
        }

        if(Utils.isBusy()) {
            Utils.showToastById(activity, R.string.noActionInConvertionStr);
            return;
        }

        // With no results, or with results from another file, the only choice offered is a fresh
        // run.
        if(results.size() == 0) {
            confirmRestart();
            return;
        }

        InputItem input = inputItems.get(0);
        String inputFile = input.filePath;
        AsrResultItem last = results.get(results.size() - 1);

        if(!inputFile.equals(last.fileName)) {
            confirmRestart();
            return;
        }

        // A result's end is its length, so the last segment finishes at start + end. For example,
        // input start 10, duration 50 and a last segment at 20 of length 15 give a resume range
        // from 35 to 60.
        int start = Utils.max(input.getStartSeconds(), last.start + last.end);
        int end = input.getStartSeconds() + input.getDurationSeconds();

        showResumeDialog(start, end);
    }

    @Override
    public void onSaveAll(final boolean withTimestamp) {
        if(results.size() == 0) {
            Utils.showToastById(getActivity(), R.string.noAsrResultStr);
            return;
        }

        if(!Constant.registered) {
            Utils.showToastById(activity, R.string.unRegStr);
            MainActivity.viewPager.setCurrentItem(4, true);
            return;
        }

        final EditText editText = new EditText(activity);
        String tip = getString(R.string.convertFileNmaeStr);
        String prefix = "";
        int rnd;
        if(inputItems.size() > 0) {
            // Math.random() is below 1, so the number runs from 0 to 9999 and lowers the chance of
            // reusing an existing name.
            rnd = (int)(Math.random() * 10000);
            String inputName = Utils.getBaseName(inputItems.get(0).filePath);
            prefix = inputName + "-" + getString(R.string.Voice2TxtTabStr) + "-" + rnd;
        } else {
            // With no input, a timestamp followed by the tab label is used as the default name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss", Locale.ENGLISH);
            prefix = sdf.format(new Date());
            prefix += "-" + getString(R.string.Voice2TxtTabStr);
        }
        editText.setText(prefix);

        AlertDialog.Builder inputDialog = new AlertDialog.Builder(activity);
        inputDialog.setCancelable(true);
        inputDialog.setView(editText);
        inputDialog.setMessage(tip);
        inputDialog.setPositiveButton(activity.getString(R.string.okStr),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String outName = editText.getText().toString();

                        // An empty name writes nothing.
                        if(outName.isEmpty()) {
                            Utils.showDialog(dialog);
                            return;
                        }

                        // Each "|" is a regex alternation, so colons, commas, semicolons, their
                        // full-width forms, line breaks and spaces each become '-'. For example,
                        // "a b:c" becomes "a-b-c".
                        final String illegalFileCharacters = ":|,|;|，|；|\n|\r| ";
                        outName = outName.replaceAll(illegalFileCharacters, "-");
                        outName = outName + ".txt";
                        // The .txt extension is added before building the path, so checkFileName
                        // sees the full name.
                        outName = Utils.buildWorkPath(outName);

                        if(!Utils.checkFileName(activity, outName)) {
                            Utils.showToastById(activity, R.string.invalidFileNameStr);
                            Utils.hideDialog(dialog);
                            return;
                        }
                        Utils.showDialog(dialog);

                        writeResultFile(outName, withTimestamp);
                    }
                });

        inputDialog.setNegativeButton(activity.getString(R.string.cancelStr), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.showDialog(dialog);
            }
        });

        inputDialog.create().show();
    }

    /**
     * Rebuilds the UI after the service connects. The work runs in the background, and the result
     * is applied on the main thread through onPostExecute.
     */
    public class UpdateAsrUIAsyncTask  extends AsyncTask<Void, Void, Void> {
        private String filePath = null;
        private int duration = 0;

        protected Void loadInBackground(Void... names) {
            int count = 60;
            // Polls once a second, up to 60 times, until initViews has set progressBar, execButton
            // and adapter, and then goes on even if they are still missing.
            while(count > 0 &&(progressBar == null || execButton == null || adapter == null)) {
                try { Thread.sleep( 1000); } catch( InterruptedException e) { e.printStackTrace(); }
                count--;
            }

            results = asrBinder.getAsrResultList();

            String filename = null;
            if(results.size() > 0) {
                // The file name comes from the first result, or from the binder when there are no
                // results yet.
                filename = results.get(0).fileName;
            } else {
                filename = asrBinder.getAsrFileName();
            }

            if(filename == null) return null;

            File file = new File(filename);
            // A missing or empty file is still restored when results exist, so their text stays
            // visible and editable.
            if(!file.exists() || file.length() == 0) {
                if(results.size() == 0)
                    return null;
            }

            filePath = filename;
            duration = Utils.getAudioDurationSec(filePath);

            return null;
        }

        protected void updateUi(Void data) {
            // filePath stays null when nothing should be restored, so no input row is added.
            if(filePath != null && adapter != null) {
                addInputItem(filePath, InputItem.formatSeconds(duration));
            }

            if(results.size() > 0 && resultAdapter != null) {
                resultAdapter.notifyDataSetChanged();
            }

            // The steps below run only while the service is working, to show its progress.
            if(!asrBinder.isAsrRunning()) return;

            int progressTotal = asrBinder.getAsrProgressTotal();
            int progressCurrent = asrBinder.getAsrProgressCurrent();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(progressTotal);
                progressBar.setProgress(progressCurrent);
            }

            // Setting this label makes onInputReady treat the next tap as a cancel request.
            if(execButton != null)
                execButton.setText(getString(R.string.execAsrStr));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void data) {
            updateUi(data);
        }
    }

    /**
     * Each row keeps its own text watcher in the EditText tag, so the adapter can point it at
     * whichever item is bound to the row.
     */
    public class ResultViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener {
        public TextView startText;
        public TextView endText;
        public SeekBar progressBar;

        public ImageView playIcon;
        public ImageView menuIcon;
        public EditText editText;

        public ResultViewHolder(View itemView) {
            super(itemView);
            startText = (TextView)itemView.findViewById(R.id.resultStartTxt);
            endText = (TextView)itemView.findViewById(R.id.resultEndTxt);
            progressBar = (SeekBar)itemView.findViewById(R.id.resultPlayProgress);
            playIcon = (ImageView)itemView.findViewById(R.id.play_icon);
            menuIcon = (ImageView)itemView.findViewById(R.id.menu_icon);
            editText = (EditText)itemView.findViewById(R.id.resultEditText);
            CustomTextWatch contentTextWatch = new CustomTextWatch();
            editText.addTextChangedListener(contentTextWatch);
            editText.setTag(contentTextWatch);

            playIcon.setOnClickListener(this);
            menuIcon.setOnClickListener(this);

            // The seek bar's tag holds the item, set in onBindViewHolder. A drag always stores the
            // new position on the item, but the player seeks only when this item is the playing
            // one and is actually playing.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(!fromUser)  return;

                    AsrResultItem item = (AsrResultItem)seekBar.getTag();
                    // Progress is in seconds and extra in milliseconds. For example, progress 7 is
                    // stored as 7000.
                    item.extra = progress * 1000;

                    if(!item.flagged) {
                        seekBar.setProgress(progress);
                        return;
                    }

                    if(!mediaPlayer.isPlaying()) {
                        seekBar.setProgress(progress);
                        return;
                    }

                    seekBar.setProgress(progress);
                    mediaPlayer.seekTo(item.extra);

                    return;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        /**
         * Clear empties one segment's text. Redo runs recognition again on that segment only,
         * passing its row position to the service.
         */
        private void showPopupMenu(View view, final int position) {
            // create the popup menu
            PopupMenu popupMenu = new PopupMenu(activity, view);

            Menu menu = popupMenu.getMenu();
            //初始化菜单
            activity.getMenuInflater().inflate(R.menu.menu_result, menu);
            //对弹出菜单的菜单项的点击事件
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final AsrResultItem asrItem = results.get(position);

                    // Redo needs the source audio, so a missing or empty file stops it before the
                    // switch.
                    if (item.getItemId() == R.id.redo) {
                        String file = asrItem.fileName;
                        File mFile = new File(file);
                        if(!mFile.exists() ||  mFile.length() == 0) {
                            Utils.showToastById(MainActivity.instance, R.string.zeroDurationStr);
                            return false;
                        }
                    }

                    switch (item.getItemId()) {
                        case R.id.clear:
                            asrItem.text = "";
                            resultAdapter.notifyItemChanged(position);
                            break;

                        case R.id.redo:
                            if (Utils.isBusy()) {
                                Utils.showToastById(activity, R.string.noActionInConvertionStr);
                                break;
                            }

                            asrItem.text = "";
                            // The watcher is still bound to this item, so setText also writes the
                            // empty text to the item and the database.
                            editText.setText("");
                            asrBinder.updateAsrDB(asrItem);

                            // end is the segment's length, so it serves as the duration.
                            startAsrService(asrItem.fileName, asrItem.start, asrItem.end, position);

                            break;

                        default:
                            break;
                    }

                    return false;
                }
            });
            //显示弹出菜单
            popupMenu.show();
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            switch (view.getId()) {
                case R.id.play_icon: {
                    // The engine check applies only while recognition is running.
                    if(asrBinder.isAsrRunning()) {
                        int engine = asrBinder.getEngineType();
                        // these engine types do not allow playback while recognizing
                        if(engine == 5 || engine == 6) {
                            Utils.showToastById(getActivity(), R.string.noplay4iflyStr);
                            return;
                        }
                    }

                    AsrResultItem item = results.get(position);
                    File file = new File(item.fileName);
                    if(!file.exists() ||  file.length() == 0) {
                        Utils.showToastById(MainActivity.instance, R.string.zeroDurationStr);
                        return;
                    }

                    // Tapping the playing row stops it. Tapping any other row stops the current
                    // playback first, so only one task ever drives mediaPlayer.
                    if(item.flagged) {
                        stopPlayback();
                    } else {
                        stopPlayback();
                        playTask = new PlayAudioAsyncTask(mediaPlayer, results.get(position));
                        playTask.bindViews(ResultViewHolder.this);
                        // The thread pool lets playback run alongside other AsyncTasks instead of
                        // waiting in the default serial queue.
                        playTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;

                case R.id.menu_icon: {
                    showPopupMenu(view, position);
                }
                break;
            }
        }
    }

    private class ResultRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ResultRecyclerViewAdapter() {
        }

        @Override
        public int getItemCount() {
            if(results == null) return 0;
            return results.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.result_item, parent, false);
            return new ResultViewHolder(itemView);
        }

        /**
         * Unbinding the watcher stops later text changes in the recycled view from writing into
         * the item it showed before.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            ResultViewHolder thisHolder = (ResultViewHolder)holder;
            CustomTextWatch textWatcher = (CustomTextWatch)thisHolder.editText.getTag();
            textWatcher.setItem(null);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ResultViewHolder thisHolder = (ResultViewHolder)holder;
            AsrResultItem item = results.get(position);

            thisHolder.startText.setText(InputItem.formatShortSeconds(item.start));
            // The shown end time is start plus length.
            thisHolder.endText.setText(InputItem.formatShortSeconds(item.start + item.end));
            thisHolder.progressBar.setTag(item);
            // The seek bar runs from 0 to the segment's length in seconds.
            thisHolder.progressBar.setMax(item.end);

            CustomTextWatch textWatcher = (CustomTextWatch)thisHolder.editText.getTag();
            // The watcher is pointed at the item before setText, so the text it loads goes back to
            // this same item and not to one bound earlier.
            textWatcher.setItem(item);

            thisHolder.editText.setText(item.text);
        }
    }

    /**
     * Writes every edit to the item and to the service's database at once. It does nothing while
     * no item is bound.
     */
    public class CustomTextWatch implements TextWatcher {
        private AsrResultItem item = null;

        public void setItem(AsrResultItem item) {
            this.item = item;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (item == null) return;
            item.text = s.toString();
            asrBinder.updateAsrDB(item);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The callback is registered before the results are loaded, so progress updates reach
            // this fragment from the start.
            asrBinder = (AsrService.AsrServiceBinder) service;
            asrBinder.setCallback(asrCallback);
            
            // UI会在这些事件完成前加载完毕,需确保事件完成,否则在此者将遭遇空指针挂起APP
            new UpdateAsrUIAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Every callback returns early once the fragment is no longer attached, because the views and
     * the activity may be gone.
     */
    private AsrService.AsrServiceCallback asrCallback = new AsrService.AsrServiceCallback() {
        @Override
        public void onAsrProgress(int progressCurrent, int progressTotal, int changeIndex, String fileName) {
            if(getActivity() == null) return;
            if(!isAdded())	return;
            onAsrStatus(progressCurrent, progressTotal, fileName);

            // changeIndex -2 means a status update only, -1 notifies an insertion at
            // results.size(), and any other value names a changed row, as after a redo.
            if(changeIndex == -2) return;
            if(changeIndex != -1)
                resultAdapter.notifyItemChanged(changeIndex);
            else {
                resultAdapter.notifyItemInserted(results.size());
            }
        }

        @Override
        public void onAsrStatus(int progressCurrent, int progressTotal, String fileName) {
            if(getActivity() == null) return;
            if(!isAdded())	return;

            progressBar.setMax(progressTotal);
            progressBar.setProgress(progressCurrent);
            progressBar.setVisibility(View.VISIBLE);
            // While running, the button shows the file being processed, which is what makes
            // onInputReady treat the next tap as a cancel request.
            execButton.setText(fileName);
        }

        @Override
        public void onAsrMessage(String msg) {
            if(getActivity() == null) return;
            if(!isAdded())	return;

            // A message ends the run, so the progress bar is hidden and the button gets its start
            // label back.
            progressBar.setVisibility(View.GONE);
            execButton.setText(getString(R.string.execStr));

            // Only the engine-failure message gets a dialog naming the current engine; every other
            // message is shown as a toast.
            if(!msg.equals(getString(R.string.execFailSwithEngineStr))) {
                Utils.showToast(activity, msg);
                return;
            }

            String engine = getEngineName();
            String tip = String.format(getString(R.string.execFailSwithEngineMoreStr), engine);
            new AlertDialog.Builder(activity).setMessage(tip).setPositiveButton(getString(R.string.okStr), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getActivity(), AsrService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection callback then
        // sets asrBinder.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Prefs and engine names are loaded here, before any dialog or getEngineName can read
        // them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        engineNames = getActivity().getResources().getStringArray(R.array.asrEngineListStr);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(Utils.logTag, "Voice2TextFragment:onCreateView");

        // Files can't be added from a folder here, and this fragment takes the save-all and
        // copy-all actions.
        allowAddFromDir = false;
        saveAllCallback = this;

        View root =inflater.inflate(R.layout.activity_voice2text, container, false);
        initViews(root);
        // initViews runs first because the result list is set up inside the same root view.
        initResultRecycler(root);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is stopped and the player released before unbinding, while the fragment still
        // owns mediaPlayer.
        stopPlayback();
        mediaPlayer.release();
        // Unbinding lets the service stop once nothing else is bound to it.
        activity.unbindService(serviceConnection);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops whenever the fragment leaves the foreground.
        stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
