/*
 * Lists the output files held in the shared Utils.audioFileList and lets the user play, open,
 * rename, move, delete, share or inspect each one. Other code calls the static receiveNewFile to
 * put a new path at the top of that list and register it with the media store; it uses the static
 * adapter field to refresh the list without holding a fragment reference. RecyclerViewAdapter
 * binds each list path to an OutputViewHolder. The holder's click handler leads either to
 * playOrOpenFile or to a popup menu whose dialogs change the entry at a position and then notify
 * the adapter. playingPosition tracks the one row playing through the shared static MediaPlayer,
 * with -1 meaning none, and the play, stop and reattach paths read it to choose each row's icon.
 */
package com.dortenia.avtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortenia.avtools_pro.R;

import java.io.File;
import java.io.IOException;

public class OutputFragment extends Fragment implements View.OnClickListener {

    /**
     * Static so receiveNewFile can notify it without a fragment instance; it is null until
     * onCreateView first runs, which is why receiveNewFile checks it.
     */
    private static RecyclerView.Adapter adapter;
    /**
     * One player shared by every row and every instance of this fragment; it is stopped and reset
     * before each new data source is set.
     */
    private static MediaPlayer player = new MediaPlayer();
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private Activity activity;
    private Button deleteAllButton;
    private String firstArg;
    private String secondArg;
    /**
     * Adapter position of the row currently playing in-app, or -1 when nothing plays.
     */
    private int playingPosition = -1;

    /**
     * Returns false for a missing or zero-length file and true in every other case. A new path
     * goes to index 0 unless an equal string is already in the list; a path already present is not
     * added again but still goes through the media store steps below.
     */
    public static boolean receiveNewFile(String filePath) {
        Activity mainActivity = MainActivity.instance;
        File file = new File(filePath);

        // A file that exists but is empty is deleted here, so it is removed from disk as well as
        // kept off the list.
        if (!file.exists() || file.length() == 0) {
            if (file.exists()) {
                file.delete();
            }
            Log.d(Utils.logTag, "receiveNewFile: file is not existing, or empty file!");
            return false;
        }

        boolean isAdded = false;
        for (int i = 0; i < Utils.audioFileList.size(); ++i) {
            String path = Utils.audioFileList.get(i);
            if (filePath.compareTo(path) == 0) {
                isAdded = true;
                break;
            }
        }
        if (!isAdded) {
            // Newest entries go first; every existing row shifts down by one, and the full refresh
            // rebinds all the shifted rows.
            Utils.audioFileList.add(0, filePath);
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }

        // add to media store
        if (filePath.endsWith(".txt")) {
            return true;
        } else {
            // Text files (above) and files that Utils.isInStorage accepts are listed but never
            // added to the media store.
            boolean isSpecial = Utils.isInStorage(filePath);
            if (isSpecial) {
                return true;
            }
        }

        // From Android 10 the media store refuses a given path (_data), so the scanner adds it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The mime types and callback are null, so the scan runs without waiting and true is
            // returned at once.
            MediaScannerConnection.scanFile(mainActivity, new String[] { file.getAbsolutePath() }, null, null);
            return true;
        }

        // On older releases the row is inserted directly, with the absolute path in DATA, the same
        // fixed title for every file and the current time as DATE_ADDED.
        ContentValues values = new ContentValues();
        long current = System.currentTimeMillis();
        values.put(MediaStore.Audio.Media.TITLE, "AvtoolsAudio");
        values.put(MediaStore.Audio.Media.DATE_ADDED, current);
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        ContentResolver contentResolver = mainActivity.getContentResolver();
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        contentResolver.insert(base, values);
        return true;
    }

    /**
     * The holder lookup returns null for rows scrolled off-screen; then only the state changes,
     * and the attach listener in onCreateView shows the right icon when the row comes back.
     */
    private void stopPlaying(int position) {
        player.stop();
        playingPosition = -1;
        OutputViewHolder holder = (OutputViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.playIcon.setImageResource(R.drawable.play_start);
        }
    }

    /**
     * Acts as a toggle. If playingPosition is 2, tapping row 2 only calls stopPlaying(2) and
     * returns. Tapping row 5 calls stopPlaying(2) and then goes on to play or open row 5.
     */
    private void playOrOpenFile(final int position) {
        final String filePath = Utils.audioFileList.get(position);

        boolean isSpecial = Utils.isInStorage(filePath);
        // Read before stopPlaying resets playingPosition to -1; after that reset this comparison
        // could never match.
        boolean isClickPlayingView = (playingPosition == position);

        if (playingPosition != -1) {
            stopPlaying(playingPosition);
            if (isClickPlayingView) {
                return;
            }
        }

        // unregistered version plays special files in-app
        if (!Constant.registered && isSpecial) {
            // stop then reset puts the player back in the idle state that setDataSource needs.
            player.stop();
            player.reset();

            try {
                // prepare runs synchronously on the UI thread; on an IOException nothing plays and
                // playingPosition stays -1.
                player.setDataSource(filePath);
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // When playback ends by itself, the icon is restored and the state cleared, so the
            // next tap on this row starts playback instead of stopping it.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    refreshPlayIcon(position);
                    playingPosition = -1;
                }
            });

            player.start();
            OutputViewHolder holder = (OutputViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            holder.playIcon.setImageResource(R.drawable.play_stop);
            // Set only after start, so the attach listener shows the stop icon for this row when
            // it is rebound.
            playingPosition = position;
            return;
        }

        String mime = "audio/*";
        if (filePath.contains(".txt")) {
            mime = "text/plain";
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = null;
            // Ordinary files get a file URI. Files that isInStorage accepts get a FileProvider
            // content URI plus a read grant, so the receiving app can open them.
            if (!isSpecial) {
                File file = new File(filePath);
                uri = Uri.fromFile(file);
            } else {
                uri = FileProvider.getUriForFile(getActivity(), "com.dortenia.avtools.fileprovider", new File(filePath));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(uri, mime);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // With no app able to handle the intent, only a toast is shown.
            Toast.makeText(activity, getString(R.string.noAudioPlayerStr), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The extension is split off at the last "." and added back after editing. For "take1.mp3" the
     * field is prefilled with "take1"; typing "my take" gives "my-take.mp3".
     */
    private void showRenameDialog(final int position) {
        final EditText editText = new EditText(activity);
        final String path = Utils.audioFileList.get(position);
        final boolean isSpecial = Utils.isInStorage(path);
        final File oldFile = new File(path);
        String name = oldFile.getName();
        final int extOffset = name.lastIndexOf(".");
        final String oldName = name.substring(0, extOffset);
        final String ext = name.substring(extOffset);
        editText.setText(oldName);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setView(editText);
        builder.setMessage(getString(R.string.inputNewNameStr));
        builder.setPositiveButton(getString(R.string.okStr), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = editText.getText().toString();
                // An empty or unchanged name renames nothing.
                if (newName.isEmpty() || newName.equals(oldName)) {
                    Utils.showDialog(dialog);
                    return;
                }

                // ASCII and full-width colons, commas and semicolons, line breaks and spaces each
                // become "-".
                newName = newName.replaceAll(":|,|;|，|；|\n|\r| ", "-");
                newName += ext;
                String workPath;
                // The new name is placed in workDir for ordinary files and in storageDir for files
                // that isInStorage accepts.
                if (!isSpecial) {
                    workPath = Utils.workDir + "/" + newName;
                } else {
                    workPath = Utils.storageDir + "/" + newName;
                }

                File newFile = new File(workPath);
                try {
                    // createNewFile probes the name. false (a file of that name already exists)
                    // and IOException (the name can't be created) are both reported as an invalid
                    // name. On success the empty probe file is deleted so that renameTo can take
                    // its place.
                    boolean isCreated = newFile.createNewFile();
                    if (false == isCreated) {
                        Log.d(Utils.logTag, "showRenameDialog: invalid filename " + workPath);
                        Utils.showToastById(activity, R.string.invalidFileNameStr);
                        Utils.hideDialog(dialog);
                        return;
                    } else {
                        // delete temp newFile
                        newFile.delete();
                    }
                } catch (IOException e) {
                    Log.d(Utils.logTag, "showRenameDialog: invalid filename " + workPath);
                    Utils.showToastById(activity, R.string.invalidFileNameStr);
                    Utils.hideDialog(dialog);
                    return;
                }

                // The list entry and the row change only when renameTo succeeds; a failed rename
                // leaves both as they were, with no message.
                if (oldFile.exists() && oldFile.renameTo(newFile)) {
                    Utils.audioFileList.set(position, newFile.getAbsolutePath());
                    adapter.notifyItemChanged(position);
                }
                Utils.showDialog(dialog);
            }
        });

        builder.setNegativeButton(getString(R.string.cancelStr), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.showDialog(dialog);
            }
        });
        builder.create().show();
    }

    /**
     * Reuses the position captured when the menu opened, so that position must still index the
     * same entry when OK is pressed. The entry is removed only if the file still exists at that
     * moment.
     */
    private void showDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(getString(R.string.delStr))
                .setPositiveButton(getString(R.string.okStr), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String path = Utils.audioFileList.get(position);
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                            Utils.audioFileList.remove(position);
                            adapter.notifyItemRemoved(position);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancelStr), null);
        builder.show();
    }

    /**
     * The target is always workDir, under the typed name plus the original extension. The menu
     * offers this only for registered builds and rows that isInStorage accepts.
     */
    private void showMoveDialog(int position) {
        final EditText editText = new EditText(activity);
        final String path = Utils.audioFileList.get(position);
        final boolean isSpecial = Utils.isInStorage(path);
        final File oldFile = new File(path);
        String name = oldFile.getName();
        final int extOffset = name.lastIndexOf(".");
        final String oldName = name.substring(0, extOffset);
        final String ext = name.substring(extOffset);
        final String sourceFilePath = path;
        editText.setText(oldName);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setView(editText);
        builder.setMessage(getString(R.string.moveStr));
        builder.setPositiveButton(getString(R.string.okStr), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String moveFileName = editText.getText().toString();
                moveFileName = moveFileName.replaceAll(":|,|;|，|；|\n|\r| ", "-");
                moveFileName += ext;
                // Same probe as in rename: a file of that name already in workDir is reported as
                // an invalid name and is not overwritten.
                String workPath = Utils.workDir + "/" + moveFileName;
                File moveFile = new File(workPath);
                try {
                    boolean isCreated = moveFile.createNewFile();
                    if (false == isCreated) {
                        Log.d(Utils.logTag, "showMoveDialog: invalid filename " + workPath);
                        Utils.showToastById(activity, R.string.invalidFileNameStr);
                        Utils.hideDialog(dialog);
                        return;
                    } else {
                        // delete temp file
                        moveFile.delete();
                    }
                } catch (IOException e) {
                    Log.d(Utils.logTag, "showMoveDialog: invalid filename " + workPath);
                    Utils.showToastById(activity, R.string.invalidFileNameStr);
                    Utils.hideDialog(dialog);
                    return;
                }

                File sourceFile = new File(sourceFilePath);
                // If the source disappeared after the dialog opened, nothing is moved.
                if (sourceFile.exists()) {
                    // The copy runs off the UI thread. The position passed here is replaced in
                    // onMoveFinished by a fresh lookup of the source path.
                    MoveFileTask task = new MoveFileTask(sourceFilePath, workPath, position);
                    task.execute();
                }
                Utils.showDialog(dialog);
            }
        });
        builder.setNegativeButton(getString(R.string.cancelStr), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.showDialog(dialog);
            }
        });
        builder.create().show();
    }

    /**
     * Called from the player's completion callback. The icon is reset only when the row lies in
     * the LinearLayoutManager's visible range; rows outside it get their icon from the attach
     * listener when rebound.
     */
    public void refreshPlayIcon(int position) {
        OutputViewHolder holder = (OutputViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int first = linearLayoutManager.findFirstVisibleItemPosition();
            int last = linearLayoutManager.findLastVisibleItemPosition();
            if ((position >= first) && (position <= last)) {
                holder.playIcon.setImageResource(R.drawable.play_start);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnDelAll: {
                // With an empty list no confirmation is shown. The count is captured now and used
                // when the user confirms.
                final int count = Utils.audioFileList.size();
                if (count <= 0) {
                    return;
                }

                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.delAllWarningStr))
                        .setPositiveButton(getString(R.string.yesStr), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each existing file is deleted, then the list is cleared in one
                                // step and all rows are refreshed.
                                for (int i = 0; i < count; ++i) {
                                    String path = Utils.audioFileList.get(i);
                                    File file = new File(path);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                                Utils.audioFileList.clear();
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(getString(R.string.noStr), null)
                        .show();
            }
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
        // Cached for the dialogs, intents and toasts in this class.
        activity = getActivity();
        Log.d(Utils.logTag, "OutputFragment:onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(Utils.logTag, "OutputFragment:onCreateView");
        View rootView = inflater.inflate(R.layout.activity_output, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // A new adapter replaces the static one each time the view is created, so receiveNewFile
        // notifies the list currently shown.
        adapter = new RecyclerViewAdapter();
        recyclerView.setAdapter(adapter);

        // Recycled views can carry a stale icon. On each attach the icon is recomputed from
        // playingPosition, which covers rows that stopPlaying or a start could not reach while
        // they were off-screen.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                int position = lp.getViewAdapterPosition();
                OutputViewHolder holder = (OutputViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    if (playingPosition == position) {
                        holder.playIcon.setImageResource(R.drawable.play_stop);
                    } else {
                        holder.playIcon.setImageResource(R.drawable.play_start);
                    }
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        deleteAllButton = (Button) rootView.findViewById(R.id.btnDelAll);
        deleteAllButton.setOnClickListener(this);
        deleteAllButton.setAllCaps(false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops in-app playback when the fragment pauses, so it doesn't go on while the fragment
        // is away.
        if (playingPosition != -1) {
            stopPlaying(playingPosition);
        }
        Log.d(Utils.logTag, "Unregister exportReceiver");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row so that changes made to the shared list while paused are shown.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isResumed();
        }
    }

    /**
     * Moves a file by copying it and then deleting the source in the background. The source's list
     * entry is updated on the UI thread afterwards.
     */
    class MoveFileTask extends AsyncTask<Void, Void, Void> {
        String sourcePath;
        String targetPath;
        /**
         * Overwritten in onMoveFinished by a lookup of sourcePath.
         */
        int position;

        MoveFileTask(String source, String target, int pos) {
            this.sourcePath = source;
            this.targetPath = target;
            this.position = pos;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Runs on the background thread. On failure targetPath is set back to sourcePath, so
         * onMoveFinished writes the unchanged path back into the entry.
         */
        protected Void moveInBackground(Void... voids) {
            // The source is deleted only after copyFile has succeeded. A failed copy removes the
            // partial target and leaves the entry on the source.
            if (!Utils.copyFile(sourcePath, targetPath, false)) {
                new File(targetPath).delete();
                targetPath = sourcePath;
                return null;
            }
            File file = new File(sourcePath);
            file.delete();
            return null;
        }

        protected void onMoveFinished(Void result){
            // The entry is found again, since rows may have been added or removed meanwhile.
            position = Utils.audioFileList.indexOf(sourcePath);
            // If the entry was removed meanwhile, for example by a delete, nothing is updated.
            if (position == -1) return;
            Utils.audioFileList.set(position, targetPath);
            adapter.notifyItemChanged(position);
        }

        @Override
        protected Void doInBackground(Void[] params) {
            return moveInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onMoveFinished(result);
        }
    }

    /**
     * Reads Utils.audioFileList directly, so every change to that list needs a matching notify
     * call on the UI thread.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return (Utils.audioFileList == null) ? 0 : Utils.audioFileList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View itemView = inflater.inflate(R.layout.output_item, parent, false);
            return new OutputViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            OutputViewHolder viewHolder = (OutputViewHolder) holder;
            String path = Utils.audioFileList.get(position);
            File file = new File(path);
            // A path whose file no longer exists is left unbound, so the recycled view keeps the
            // text and colour it last showed.
            if (!file.exists()) {
                return;
            }

            String filename = file.getName();
            viewHolder.filenameText.setText(Utils.ellipsize(filename, 32));
            // Kept in the holder for the popup menu's move and share choices.
            viewHolder.isSpecial = Utils.isInStorage(path);
            if (viewHolder.isSpecial) {
                viewHolder.filenameText.setTextColor(Color.rgb(246, 132, 92));  // F6845C
            } else {
                viewHolder.filenameText.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Listens on the play icon, the menu icon and the whole row; a row click falls into the
     * default case and does nothing.
     */
    public class OutputViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView filenameText;
        public ImageView playIcon;
        public ImageView menuIcon;
        public boolean isSpecial;

        public OutputViewHolder(View view) {
            super(view);
            filenameText = (TextView) view.findViewById(R.id.filename);
            playIcon = (ImageView) view.findViewById(R.id.play_icon);
            menuIcon = (ImageView) view.findViewById(R.id.menu_icon);
            playIcon.setOnClickListener(this);
            menuIcon.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Read at click time, so the position matches the current list even after entries were
            // inserted above this row.
            final int position = getAdapterPosition();
            switch (view.getId()) {
                case R.id.play_icon: {
                    playOrOpenFile(position);
                }
                break;

                case R.id.menu_icon: {
                    PopupMenu popupMenu = new PopupMenu(activity, view);
                    Menu menu = popupMenu.getMenu();
                    getActivity().getMenuInflater().inflate(R.menu.menu_popup, menu);
                    // Move is shown only for registered builds and rows that isInStorage accepts.
                    menu.findItem(R.id.move).setVisible(Constant.registered && isSpecial);

                    // Captured when the menu opens; the dialogs look up the entry by position
                    // again.
                    final String path = Utils.audioFileList.get(position);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            File file = new File(path);
                            // A missing or empty file blocks every menu action, delete included,
                            // with a toast.
                            if (!file.exists() || (file.length() == 0)) {
                                Utils.showToastById(MainActivity.instance, R.string.zeroDurationStr);
                                return false;
                            }

                            switch (item.getItemId()) {
                                case R.id.rename:
                                    showRenameDialog(position);
                                    break;

                                case R.id.delete:
                                    showDeleteDialog(position);
                                    break;

                                case R.id.move:
                                    showMoveDialog(position);
                                    break;

                                case R.id.share: {
                                    // In unregistered builds share shows a toast and switches the
                                    // pager to page 4 instead.
                                    if (!Constant.registered) {
                                        Utils.showToastById(activity, R.string.unRegStr);
                                        MainActivity.viewPager.setCurrentItem(4, true);
                                        break;
                                    }
                                    Utils.shareFile(activity, path, isSpecial);
                                }

                                break;

                                case R.id.info: {
                                    // Text files, or any file while Utils.isBusy is true, get
                                    // plain file info; all others get media info through the
                                    // shared ffmpeg instance.
                                    if (path.contains(".txt") || Utils.isBusy()) {
                                        Utils.showFileInfo(activity, path, "");
                                        break;
                                    }

                                    Utils.showMediaInfo(MainActivity.ffmpeg, activity, path);
                                }
                                break;
                                default:
                                    break;
                            }
                            return false;
                        }
                    });

                    popupMenu.show();
                }
                break;

                default:
                    break;
            }
        }
    }
}
