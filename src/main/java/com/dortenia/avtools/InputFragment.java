/*
 * Manages a list of input audio files for a processing tab, along with the buttons that add to it
 * or start the work. The add button opens a menu that launches either the system audio picker or
 * FileChooserActivity; onActivityResult takes the returned path, checks its duration and inserts
 * an InputItem, either directly or, for several files, through AddFilesAsyncTask, which sorts and
 * checks them off the main thread. inputItems is the same list the InputRecyclerViewAdapter shows,
 * and the adapter's selectedPosition decides where new items go and is reset to -1 after each add.
 * The exec button runs validateInputs and then the onInputReady hook.
 */
package com.dortenia.avtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.dortenia.avtools_pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Registered with MainActivity as an ActivityListener only while the tab is visible to the user.
 */
public class InputFragment extends Fragment
        implements View.OnClickListener, MainActivity.ActivityListener {
    /**
     * Read from the fragment arguments "param1" and "param2" in onCreate.
     */
    private String firstArg, secondArg;
    public Activity activity = null;
    public ArrayList<InputItem> inputItems = null;
    public RecyclerView recyclerView = null;
    public RecyclerView.LayoutManager layoutManager;
    public InputRecyclerViewAdapter adapter;
    public ProgressBar progressBar = null;
    public Button inputButton = null;
    public Button execButton = null;
    /**
     * When true, the list holds many files inserted after the selection and drawn with dividers;
     * when false, it holds a single file that each add replaces, and the directory menu option is
     * hidden.
     */
    public boolean allowAddFromDir = true;
    public InputRecyclerViewAdapter.SaveAllCopyAllCallback saveAllCallback = null;
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Guards removal so that a hide without a preceding show does not call removeActivityListener.
     */
    private boolean listenerRegistered = false;

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            ((MainActivity) getActivity()).addActivityListener(this);
            listenerRegistered = true;
        } else {
            if (!listenerRegistered) return;
            ((MainActivity) getActivity()).removeActivityListener(this);
            listenerRegistered = false;
        }
    }

    /**
     * The OK button has an empty listener, so pressing it just closes the alert.
     */
    private void showFilePickFailure() {
        new AlertDialog.Builder(activity).setMessage(getString(R.string.filePickFailStr))
                .setPositiveButton(getString(R.string.okStr), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Adds several files picked at once: the path string is split on '#', the files are sorted,
     * and each is checked for existence, an audio stream and a positive duration before being
     * inserted. A non-cancelable horizontal progress dialog counts every path handled, whether it
     * was added or not.
     */
    class AddFilesAsyncTask extends AsyncTask<String, Integer, Void> {
        private ProgressDialog progressDialog = null;

        private String[] filePaths;
        private int addedCount = 0;

        AddFilesAsyncTask(String filesPath) {
            filePaths = filesPath.split("#");
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getString(R.string.addFileStr));
            progressDialog.setCancelable(false);
            // The maximum is the number of paths, so the bar reaches the end when the last path is
            // reported, whether it was added or skipped.
            progressDialog.setMax(filePaths.length);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            File[] files = new File[filePaths.length];
            for (int i = 0; i < filePaths.length; i++) {
                files[i] = new File(filePaths[i]);
            }
            // sort by modification time (0) or by name (1), as set in the settings
            if (SettingFragment.fileSortOrder == 0) {
                Comparator<File> comparator = new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        // Compares the long difference by its sign instead of casting it to int,
                        // which could overflow for times far apart; the sorted result is oldest
                        // first.
                        long diff = f1.lastModified() - f2.lastModified();
                        if (diff > 0)
                            return 1;
                        else if (diff == 0)
                            return 0;
                        else
                            return -1;
                    }
                };
                Arrays.sort(files, comparator);
            } else if (SettingFragment.fileSortOrder == 1) {
                Comparator<File> comparator = new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        // Uses String.compareTo, so the order is case-sensitive and uppercase
                        // letters sort before lowercase ones.
                        int diff = f1.getName().compareTo(f2.getName());
                        if (diff > 0)
                            return 1;
                        else if (diff == 0)
                            return 0;
                        else
                            return -1;
                    }
                };
                Arrays.sort(files, comparator);
            }
            // For any other fileSortOrder value, the files keep the order of the path string.
            // Every path reports progress exactly once, however it ends.
            for (int i = 0; i < filePaths.length; i++) {
                int duration;
                String inputFilePath = files[i].getAbsolutePath();
                if (!new File(inputFilePath).exists()) {
                    publishProgress(i);
                    continue;
                }
                // Files without an audio stream are skipped without a message; the user sees only
                // the final count in onPostExecute.
                if (!Utils.hasAudioStream(inputFilePath, MainActivity.ffmpeg)) {
                    publishProgress(i);
                    continue;
                }
                // addedCount counts the files inserted, not those whose duration is not positive
                // or that canAddFile refused.
                duration = Utils.getAudioDurationSec(inputFilePath);
                if (duration > 0) {
                    if (canAddFile(inputFilePath, duration)) {
                        final String path = inputFilePath;
                        final String length = InputItem.formatSeconds(duration);
                        // The list and selection are the adapter's, so they change on the main
                        // thread, ahead of this file's progress update.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // reDraw is false because onProgressUpdate redraws the list and
                                // hides the input button.
                                insertInputItem(path, length, false);
                                // The shift keeps a batch in sorted order after the selected row:
                                // with the selection at 2, the first file goes to index 3 and the
                                // selection becomes 3, so the second file goes to 4. With nothing
                                // selected (-1), items are appended and the value stays -1.
                                if (adapter.selectedPosition != -1) adapter.selectedPosition += 1;
                            }
                        });
                        addedCount += 1;
                    }
                }
                publishProgress(i);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Hides the empty-list input button once any file has been added.
            if (addedCount > 0) inputButton.setVisibility(View.GONE);
            // progress[0] is the zero-based index of the path just handled, so index + 1 paths
            // are done.
            progressDialog.setProgress(progress[0] + 1);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) progressDialog.dismiss();
            if (addedCount > 0)
                Utils.showToast(getActivity(), String.format(getString(R.string.addFileHintStr), addedCount));
            else Utils.showToastById(getActivity(), R.string.addFileHintNoStr);
            // Clearing the selection after the batch makes later adds append unless the user
            // selects a row again.
            adapter.selectedPosition = -1;
        }

        @Override
        protected void onCancelled(Void result) {
            // A cancelled task still clears the selection, so later adds do not use the shifted
            // value.
            adapter.selectedPosition = -1;
        }
    }

    /**
     * Always returns true; the task is started with execute() and its result is not awaited.
     */
    private boolean startAddFilesTask(String filesPath) {
        AddFilesAsyncTask addFilesTask = new AddFilesAsyncTask(filesPath);
        addFilesTask.execute();
        return true;
    }

    /**
     * Builds the add menu: request code 1 asks the system picker for openable audio, and request
     * code 2 opens FileChooserActivity in multi-file (directory) or single-file mode.
     */
    private void showAddMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        Menu menu = popupMenu.getMenu();
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_addinput, menu);
        if (!allowAddFromDir) {
            menu.findItem(R.id.addFromDir).setVisible(false);
        }
        popupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.addFromDir:
                                // true asks the chooser for several files, which come back joined
                                // by '#' and go to AddFilesAsyncTask.
                                addFromFileChooser(true);
                                return true;
                            case R.id.addFromFm:
                                addFromFileChooser(false);
                                return true;
                            case R.id.addFromLib:
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("audio/*");
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                startActivityForResult(intent, 1);
                                return true;
                        }
                        return false;
                    }
                });
        popupMenu.show();
    }

    /**
     * insertInputItem and the batch task read adapter and inputButton, which are only set here. An
     * existing inputItems list is kept, so its items survive the view being rebuilt.
     */
    public View initViews(View v) {
        Log.d(Utils.logTag, "InputFragment:initViews");
        recyclerView = (RecyclerView) v.findViewById(R.id.input_recycler_view);
        recyclerView.setHasFixedSize(true);
        if (allowAddFromDir) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        }
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        if (inputItems == null) inputItems = new ArrayList<InputItem>();
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        execButton = (Button) v.findViewById(R.id.btnExec);
        execButton.setOnClickListener(this);
        execButton.setAllCaps(false);
        inputButton = (Button) v.findViewById(R.id.btnInput);
        inputButton.setOnClickListener(this);
        inputButton.setAllCaps(false);
        // The adapter gets the same list object, so changes made through inputItems show up once
        // notifyDataSetChanged runs.
        adapter = new InputRecyclerViewAdapter(getActivity(), inputItems, allowAddFromDir, saveAllCallback, inputButton);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        return v;
    }

    public void addInputItem(String fileName, String duration) {
        insertInputItem(fileName, duration, true);
    }

    /**
     * In multi-file mode, the item goes right after the selected row, or at the end when no valid
     * row is selected; for example, with 3 items and the selection at 1, it lands at index 2. In
     * single-file mode, it replaces item 0.
     */
    public void insertInputItem(String fileName, String duration, boolean reDraw) {
        InputItem item = new InputItem(fileName, duration);
        if (allowAddFromDir) {
            if (adapter.selectedPosition < 0 || adapter.selectedPosition >= inputItems.size())
                inputItems.add(item);
            else
                inputItems.add(adapter.selectedPosition + 1, item);
        } else {
            if (inputItems.size() != 0) {
                inputItems.set(0, item);
            } else {
                inputItems.add(item);
            }
        }
        // addInputItem passes true; the batch task passes false and redraws in onProgressUpdate
        // instead.
        if (reDraw) {
            inputButton.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Accepts every file; a subclass can override it to refuse a file by path or duration, and
     * both the single-file and batch paths consult it.
     */
    public boolean canAddFile(String file, int duration) {
        return true;
    }

    public boolean addFromFileChooser(boolean nFile) {
        Log.d(Utils.logTag, "addFromFm");
        Intent intent = new Intent(getActivity(), FileChooserActivity.class);
        // The "multifile" extra selects many-file mode; the result comes back under request code
        // 2.
        intent.putExtra("multifile", nFile);
        startActivityForResult(intent, 2);
        return true;
    }

    public void onInputReady() {
    }

    /**
     * Needs at least one item, and the trimmed lengths (end minus start) of items whose file
     * exists and is non-empty must sum above zero. For example, a missing file plus an item from
     * 00:00:00 to 00:00:30 gives 30 and passes; items whose start is not before their end add
     * nothing. Each failure shows its own toast.
     */
    public boolean validateInputs() {
        int nTarget = inputItems.size();
        if (nTarget < 1) {
            Utils.showToastById(getActivity(), R.string.noInputStr);
            return false;
        }
        int totalDuration = 0;
        for (int i = 0; i < nTarget; i++) {
            InputItem item = inputItems.get(i);
            String itemPath = item.filePath;
            File itemFile = new File(itemPath);
            if (!itemFile.exists() || itemFile.length() == 0) {
                continue;
            }
            int duration = item.getEndSeconds() - item.getStartSeconds();
            if (duration > 0) {
                totalDuration += duration;
            }
        }
        if (totalDuration == 0) {
            Utils.showToastById(getActivity(), R.string.zeroDurationStr);
            return false;
        }
        return true;
    }

    public void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while the lock is held; the tag is the
        // runtime class name, so each subclass gets its own tag.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getName());
        wakeLock.acquire();
    }

    /**
     * Can be called with no lock or with one already released; the field is cleared either way, so
     * the next acquire starts fresh.
     */
    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    // request 1: picked from the media library; request 2: picked with the file chooser
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(Utils.logTag, "InputFragment:onActivityResult" + resultCode);
        // A cancelled pick changes nothing, including the selection.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case 2:
                try {
                    String inputFilePath = data.getStringExtra("filechoose-file");
                    // nFile echoes the "multifile" request; when it is true, inputFilePath holds
                    // several paths joined by '#'.
                    boolean nFile = data.getBooleanExtra("filechoose-nfile", false);
                    int duration;
                    Log.d(Utils.logTag, "Multiple file:" + nFile + ", File:" + inputFilePath);
                    if (nFile) {
                        // the task resets the selected position when it is done
                        startAddFilesTask(inputFilePath);
                        return;
                    } else {
                        duration = Utils.getAudioDurationSec(inputFilePath);
                        // Only -1 is treated as abnormal here; any other value, including 0, goes
                        // on to canAddFile, whereas the batch task requires a positive duration.
                        if (duration == -1) {
                            Utils.showToastById(getActivity(), R.string.fileAbnormalStr);
                        } else if (canAddFile(inputFilePath, duration)) {
                            addInputItem(inputFilePath, InputItem.formatSeconds(duration));
                        }
                    }
                    // Reset after each single add so that the selection does not steer the next
                    // insert.
                    adapter.selectedPosition = -1;
                } catch (Exception e) {
                    e.printStackTrace();
                    // a tab of a destroyed activity still listens; only an attached one shows it
                    if (getActivity() != null)
                        Utils.showToastById(getActivity(), R.string.fileAbnormalStr);
                    adapter.selectedPosition = -1;
                }
                break;
            case 1:
                try {
                    Uri uri = data.getData();
                    // A result without a URI is reported as a pick failure, just like a URI that
                    // maps to no existing file path.
                    if (uri == null) {
                        showFilePickFailure();
                        return;
                    }
                    String inputFilePath = Utils.getExistingFilePath(getActivity(), uri);
                    Log.d(Utils.logTag, "Get audio file=" + uri + ", file path=" + inputFilePath);
                    if (inputFilePath == null) {
                        showFilePickFailure();
                        return;
                    }
                    int duration = Utils.getAudioDurationSec(inputFilePath);
                    if (duration == -1) {
                        Utils.showToastById(getActivity(), R.string.fileAbnormalStr);
                    } else if (canAddFile(inputFilePath, duration)) {
                        addInputItem(inputFilePath, InputItem.formatSeconds(duration));
                    }
                    adapter.selectedPosition = -1;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null)
                        Utils.showToastById(getActivity(), R.string.fileAbnormalStr);
                    adapter.selectedPosition = -1;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnInput:
                // Adding is refused while Utils.isBusy() is true; only a toast is shown.
                if (Utils.isBusy()) {
                    Utils.showToastById(getActivity(), R.string.noActionInConvertionStr);
                    break;
                }
                showAddMenu(v);
                break;
            case R.id.btnExec:
                // onInputReady is an empty hook here, so a subclass decides what the exec button
                // starts.
                if (validateInputs())
                    onInputReady();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
        // Cached because the batch task posts its inserts through activity.runOnUiThread.
        activity = getActivity();
        Log.d(Utils.logTag, "InputFragment:onCreate");
    }

    public void onPause() {
        super.onPause();
        Log.d(Utils.logTag, "InputFragement: onPause");
    }

    public void onResume() {
        super.onResume();
    }

}
