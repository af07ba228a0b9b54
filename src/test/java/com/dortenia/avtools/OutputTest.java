/*
 * Tests the output tab, which lists audio and text results from two folders: avtools under
 * external storage and the app's data directory. Each test makes files with ffmpeg or plain writes
 * and stamps their modified times. It then launches the app through Host so the list is built at
 * start, switches to page 3, and works through row icons, popup menus and dialogs. setUp clears
 * static state that would otherwise carry over between tests. Assertions check files on disk, the
 * rows, and Utils.audioFileList.
 */
package com.dortenia.avtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortenia.avtools_pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutputTest {
    private File workDir;
    private File storageDir;
    private Host host;
    private RecyclerView list;

    @Before
    public void setUp() {
        workDir = new File(Environment.getExternalStorageDirectory(), "avtools");
        workDir.mkdirs();
        storageDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        // Static and kept between tests in one JVM, as are the registered flag and TTS text below.
        Utils.audioFileList.clear();
        Constant.registered = false;
        TTSFragment.ttsText = null;
    }

    /**
     * Writes a one-second 440 Hz tone. modified is epoch milliseconds and sets where the file
     * falls in the newest-first order.
     */
    private File audio(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=1", file.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        file.setLastModified(modified);
        return file;
    }

    /** A text output, newer than the three below. */
    private File note() throws Exception {
        File file = new File(workDir, "note.txt");
        // Non-ASCII text written as UTF-8 bytes.
        Files.write(file.toPath(), "你好".getBytes("UTF-8"));
        // Later than all three audio stamps, so it lists first when present.
        file.setLastModified(1300000000000L);
        return file;
    }

    /** old.mp3 and new.mp3 in the work folder, mid.wav in storage: listed new, mid, old. */
    private void launchWithThreeFiles() throws Exception {
        audio(workDir, "old.mp3", 1000000000000L);
        audio(storageDir, "mid.wav", 1100000000000L);
        audio(workDir, "new.mp3", 1200000000000L);
        // Host starts only after the files exist, so the list built at launch includes them.
        host = Host.launch();
        // Drops whatever launch started, so later checks see only activities the test caused.
        shadowOf(host.activity).clearNextStartedActivities();
        MainActivity.viewPager.setCurrentItem(3);
        host.idle();
        list = (RecyclerView) host.activity.findViewById(R.id.list_recycler_view);
    }

    private View row(int position) {
        // Null for a row not laid out, which makes the caller throw.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.filename)).getText().toString();
    }

    private int icon(int position) {
        ImageView view = (ImageView) row(position).findViewById(R.id.play_icon);
        // The drawable resource the play icon was made from, such as play_start or play_stop.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Opens the row's menu and returns the list of the popup now shown. */
    private ListView openMenu(int position) {
        row(position).findViewById(R.id.menu_icon).performClick();
        host.idle();
        // The newest window holding a list; a dismissed popup may linger while it fades out.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        ListView menu = null;
        // Every root window is searched and the last list found wins, so a lingering popup earlier
        // in the list is passed over.
        for (String root : windows.getViewRootNames()) {
            ListView found = findList(windows.getRootView(root));
            menu = (found != null) ? found : menu;
        }
        return menu;
    }

    private ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(menu.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private void pick(int position, int titleId) {
        ListView menu = openMenu(position);
        // indexOf gives -1 when the title is not in the menu.
        int index = titles(menu).indexOf(host.activity.getString(titleId));
        menu.performItemClick(null, index, index);
        host.idle();
    }

    private void rename(int position, String newName) {
        pick(position, R.string.renameStr);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(newName);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (String path : Utils.audioFileList) {
            names.add(new File(path).getName());
        }
        return names;
    }

    @Test
    public void listsOutputsNewestFirstAfterRestart() throws Exception {
        // A dot-file in the work folder is not listed, so the count stays at the three audio
        // files.
        new File(workDir, ".hidden.mp3").createNewFile();
        launchWithThreeFiles();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("new.mp3", "mid.wav", "old.mp3"),
                Arrays.asList(name(0), name(1), name(2)));
        // The work-folder file is drawn in black and the data-directory file in rgb(246, 132, 92).
        int black = Color.rgb(0, 0, 0);
        assertEquals(black, ((TextView) row(0).findViewById(R.id.filename)).getCurrentTextColor());
        assertEquals(Color.rgb(246, 132, 92), ((TextView) row(1).findViewById(R.id.filename)).getCurrentTextColor());
    }

    @Test
    public void playsStorageFileInAppAndOpensOthersWithViewIntent() throws Exception {
        note();
        launchWithThreeFiles();
        // With note.txt listed first, index 2 is mid.wav in the data directory. It gets a 60 s
        // duration so the shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.audioFileList.get(2)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));

        // A data-directory file plays inside the app: the icon flips to stop with no activity
        // started, and a second tap flips it back.
        row(2).findViewById(R.id.play_icon).performClick();
        host.idle();
        assertEquals(R.drawable.play_stop, icon(2));
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        row(2).findViewById(R.id.play_icon).performClick();
        host.idle();
        assertEquals(R.drawable.play_start, icon(2));

        row(1).findViewById(R.id.play_icon).performClick();
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(workDir, "new.mp3")), view.getData());
        assertEquals("audio/*", view.getType());
        row(0).findViewById(R.id.play_icon).performClick();
        assertEquals("text/plain", shadowOf(host.activity).getNextStartedActivity().getType());
    }

    @Test
    public void renamesFileAndRowButRefusesEmptyUnchangedOrTakenNames() throws Exception {
        launchWithThreeFiles();
        // The space becomes a hyphen and the extension is kept: "my song" gives my-song.mp3.
        rename(0, "my song");
        assertFalse(new File(workDir, "new.mp3").exists());
        assertTrue(new File(workDir, "my-song.mp3").exists());
        assertEquals("my-song.mp3", name(0));

        // The data-directory file is renamed in its own folder.
        rename(1, "kept");
        assertTrue(new File(storageDir, "kept.wav").exists());
        assertEquals("kept.wav", name(1));

        List<String> before = names();
        // An empty name, the unchanged "my-song" and "old", held by old.mp3, are each refused. The
        // list and both files are left as they were.
        rename(0, "");
        rename(0, "my-song");
        rename(0, "old");
        assertEquals(host.activity.getString(R.string.invalidFileNameStr), ShadowToast.getTextOfLatestToast());
        assertEquals(before, names());
        assertTrue(new File(workDir, "my-song.mp3").exists() && new File(workDir, "old.mp3").exists());
    }

    @Test
    public void deletesOneAfterConfirmAndThenAll() throws Exception {
        launchWithThreeFiles();
        // Delete acts only after the dialog's positive button, and the row goes from the list.
        pick(0, R.string.deleteStr);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(new File(workDir, "new.mp3").exists());
        assertEquals(Arrays.asList("mid.wav", "old.mp3"), names());
        assertEquals(2, list.getAdapter().getItemCount());

        // Delete-all clears both folders. The child count is checked as well, so no old row views
        // remain.
        host.activity.findViewById(R.id.btnDelAll).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(new File(workDir, "old.mp3").exists());
        assertFalse(new File(storageDir, "mid.wav").exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void shareWhileUnregisteredPointsToSettingsAndMoveIsHidden() throws Exception {
        launchWithThreeFiles();
        // While unregistered, the move item is absent from the menu but rename is there.
        List<String> titles = titles(openMenu(1));
        assertFalse(titles.contains(host.activity.getString(R.string.moveMenuStr)));
        assertTrue(titles.contains(host.activity.getString(R.string.renameStr)));

        pick(1, R.string.shareStr);
        assertEquals(host.activity.getString(R.string.unRegStr), ShadowToast.getTextOfLatestToast());
        // Share shows the unregistered toast, switches to page 4 and starts nothing.
        assertEquals(4, MainActivity.viewPager.getCurrentItem());
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void menuRefusesFileGoneOrEmpty() throws Exception {
        launchWithThreeFiles();
        // The file is deleted after listing, so the menu action finds it gone and shows the
        // zero-duration toast instead of a dialog.
        new File(workDir, "new.mp3").delete();
        pick(0, R.string.renameStr);
        assertEquals(host.activity.getString(R.string.zeroDurationStr), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void infoShowsPathTimeSizeAndCodec() throws Exception {
        File text = note();
        launchWithThreeFiles();
        pick(1, R.string.infoStr);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FileInfoDialog);
        // The created-time field starts with the date of new.mp3's stamp, the size ends in KB, and
        // the codec comes from ffmpeg's report.
        assertEquals(new File(workDir, "new.mp3").getPath(), field(dialog, R.id.filepathTxt));
        assertTrue(field(dialog, R.id.createtimeTxt).startsWith("2008-01-"));
        assertTrue(field(dialog, R.id.filesizeTxt).endsWith(" KB"));
        String codec = field(dialog, R.id.filecodecTxt);
        assertTrue(codec, codec.startsWith("mp3") && codec.contains("44100 Hz"));

        pick(0, R.string.infoStr);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(text.getPath(), field(dialog, R.id.filepathTxt));
        // A text file has an empty codec field.
        assertEquals("", field(dialog, R.id.filecodecTxt));
    }

    private String field(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void receiveNewFileAddsOnceAtTopAndDropsEmptyFile() throws Exception {
        launchWithThreeFiles();
        File made = audio(workDir, "made.mp3", System.currentTimeMillis());
        // Both calls return true, but the file is added only once, at the top, and handed to the
        // media scanner once.
        assertTrue(OutputFragment.receiveNewFile(made.getPath()));
        assertTrue(OutputFragment.receiveNewFile(made.getPath()));
        host.idle();
        assertEquals(Arrays.asList("made.mp3", "new.mp3", "mid.wav", "old.mp3"), names());
        assertEquals("made.mp3", name(0));
        assertEquals(Collections.singleton(made.getPath()), ShadowMediaScannerConnection.getSavedPaths());

        File empty = new File(workDir, "empty.mp3");
        empty.createNewFile();
        // A zero-byte file is refused, deleted from disk, and leaves the row count at four.
        assertFalse(OutputFragment.receiveNewFile(empty.getPath()));
        assertFalse(empty.exists());
        assertEquals(4, list.getAdapter().getItemCount());
    }
}
