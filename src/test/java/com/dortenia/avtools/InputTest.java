/*
 * Drives the audio tab under Robolectric with real media made by an external ffmpeg binary. It
 * covers adding files through the chooser, a folder batch and the media library, editing range,
 * fade, rate, tempo and volume, preview, info, share, play and remove, and refusing edits during a
 * conversion. Each test starts a fresh Host on the first page, finds the AudioFragment and writes
 * its files under the emulated external storage. Helpers click popup rows by their visible text
 * and hand the chooser's result back by hand. They also idle the main looper, so posted work and
 * started services run before anything is asserted.
 */
package com.dortenia.avtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dortenia.avtools_pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private Host host;
    private AudioFragment fragment;
    private File storage;
    private Intent request;

    @Before
    public void setUp() {
        // These statics outlive a test in the same JVM, so the sort order and TTS text are reset
        // before the activity reads them.
        SettingFragment.fileSortOrder = 0;
        TTSFragment.ttsText = null;
        host = Host.launch();
        MainActivity.viewPager.setCurrentItem(0);
        host.idle();
        // If no AudioFragment is attached, fragment stays null and the first helper that uses it
        // fails.
        for (Fragment f : host.activity.getFragmentManager().getFragments()) {
            if (f instanceof AudioFragment) fragment = (AudioFragment) f;
        }
        storage = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        // convertBinder is static, so a conversion still running after
        // refusesAddAndEditWhileConverting is cancelled here and cannot leak into the next test.
        if (AudioFragment.convertBinder.isConverting()) AudioFragment.convertBinder.cancelConvert();
    }

    /**
     * Runs ffmpeg with the lavfi source given, then the output path. For example,
     * "sine=duration=7" writes a seven-second tone. Extra arguments such as "-t" or "-c:a" follow
     * the source. ffmpeg must be on the PATH, and a non-zero exit fails the test.
     */
    private static File audio(File file, String... lavfi) throws Exception {
        file.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i"));
        cmd.addAll(Arrays.asList(lavfi));
        cmd.add(file.getPath());
        // inheritIO lets ffmpeg's error messages reach the test output.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return file;
    }

    private File text(String name) throws Exception {
        return Files.write(new File(storage, name).toPath(), "hello".getBytes()).toFile();
    }

    private String str(int id, Object... args) {
        return host.activity.getString(id, args);
    }

    /**
     * Depth-first: v itself if it matches, else the first match among its descendants in child
     * order, else null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the row of a list (popup menu or chooser) showing the given text. */
    private static void click(ListView list, String text) {
        // Matches on each item's toString, so the adapter's items must print as their shown
        // titles. The click is sent with a null view, and a missing row fails the test.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(text)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no row " + text);
    }

    /** Opens the popup menu of anchor and picks the item titled title. */
    private void pick(View anchor, int title) {
        anchor.performClick();
        // A popup menu is shown in its own window, and the last view the window manager holds is
        // taken as that popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(host.activity.getWindowManager())).getViews();
        click(find(windows.get(windows.size() - 1), ListView.class), str(title));
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so asking
        // for such a row throws here.
        return fragment.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        // Idles first so adapter changes are bound to the row before its text is read.
        host.idle();
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Starts FileChooserActivity with the intent the app started, as Android would. */
    private FileChooserActivity openChooser() {
        // The started intent is kept in request so handBack can pair the chooser's result with it.
        request = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FileChooserActivity.class, request).setup().get();
    }

    /** Hands the finished chooser's result back to the app. */
    private void handBack(FileChooserActivity chooser) {
        assertTrue(chooser.isFinishing());
        // Delivers the chooser's result code and intent to the app's onActivityResult, as Android
        // would on finish.
        shadowOf(host.activity).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        host.idle();
    }

    private File addSong() throws Exception {
        File song = audio(new File(storage, "song.mp3"), "sine=duration=7");
        // "00:00:07" matches the seven-second tone made just above.
        fragment.addInputItem(song.getPath(), "00:00:07");
        host.idle();
        return song;
    }

    @Test
    public void addsOneFileThroughTheChooser() throws Exception {
        audio(new File(storage, "song.mp3"), "sine=duration=7");
        text("notes.txt");
        pick(fragment.inputButton, R.string.addFromFmStr);
        FileChooserActivity chooser = openChooser();
        ListView files = find(chooser.getWindow().getDecorView(), ListView.class);
        // A text file is refused with a toast and the chooser stays open. Only the song finishes
        // it.
        click(files, "notes.txt");
        assertEquals(str(R.string.notAudioStr), ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
        click(files, "song.mp3");
        handBack(chooser);
        assertEquals(str(R.string.rangeStr) + ": 00:00-00:07", rowText(0, R.id.duration));
        assertEquals("song.mp3", rowText(0, R.id.filename));
        // With one row present, the empty-list add button is hidden.
        assertFalse(fragment.inputButton.isShown());
    }

    private void addBatch() throws Exception {
        // Enters batch/, taps a.wav, b.mp3 and c.txt, then presses the screen's button to confirm
        // the folder.
        pick(row(0).findViewById(R.id.add_icon), R.string.addFromDirStr);
        FileChooserActivity chooser = openChooser();
        View screen = chooser.getWindow().getDecorView();
        for (String row : new String[]{"batch/", "a.wav", "b.mp3", "c.txt"}) {
            click(find(screen, ListView.class), row);
        }
        find(screen, Button.class).performClick();
        handBack(chooser);
        // Waits up to 60 seconds for the adapter's selectedPosition to return to -1 before the
        // toast is checked.
        host.waitFor(() -> fragment.adapter.selectedPosition == -1, 60);
        // The hint counts 2, so c.txt is not added.
        assertEquals(str(R.string.addFileHintStr, 2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addsABatchInSortOrderAfterTheSelectedRow() throws Exception {
        File dir = new File(storage, "batch");
        audio(new File(dir, "a.wav"), "sine=duration=2");
        // b.mp3 gets a fixed modified time in epoch milliseconds, while a.wav keeps the time it
        // was written, so the two compare unequal when sorted by date.
        audio(new File(dir, "b.mp3"), "sine=duration=3").setLastModified(1000000000000L);
        Files.write(new File(dir, "c.txt").toPath(), "hello".getBytes());
        addSong();
        addBatch();
        SettingFragment.fileSortOrder = 1;
        addBatch();
        // The expected list has the first batch, under sort order 0, as a.wav then b.mp3, and the
        // second, under order 1, as b.mp3 then a.wav.
        String[] names = {"song.mp3", "a.wav", "b.mp3", "b.mp3", "a.wav"};
        assertEquals(names.length, fragment.inputItems.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], new File(fragment.inputItems.get(i).filePath).getName());
        }
        // Row 1 is a.wav, the two-second tone.
        assertEquals(str(R.string.rangeStr) + ": 00:00-00:02", rowText(1, R.id.duration));
    }

    private void library(Uri uri) {
        // The empty-list button is hidden once rows exist, so later picks go through row 0's add
        // icon instead.
        pick(fragment.inputItems.isEmpty() ? fragment.inputButton : row(0).findViewById(R.id.add_icon),
                R.string.addFromLibStr);
        request = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // Stands in for the system picker returning uri with RESULT_OK.
        shadowOf(host.activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        host.idle();
    }

    @Test
    public void addsFromTheMediaLibrary() throws Exception {
        File song = audio(new File(storage, "Music/lib.mp3"), "sine=duration=4");
        // The content uri resolves through a RoboCursor whose DATA column holds the real file
        // path.
        Uri content = Uri.parse("content://com.example.music/audio/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DATA));
        cursor.setResults(new Object[][]{{song.getPath()}});
        shadowOf(host.activity.getContentResolver()).setCursor(content, cursor);
        library(content);
        assertEquals(str(R.string.rangeStr) + ": 00:00-00:04", rowText(0, R.id.duration));
        // A file uri to the same song is also accepted and adds a second row.
        library(Uri.fromFile(song));
        assertEquals(2, fragment.inputItems.size());
        // A text file by file uri gives the abnormal-file toast. A content uri with no cursor
        // behind it gives the pick-failed alert. Neither adds a row.
        library(Uri.fromFile(text("notes.txt")));
        assertEquals(str(R.string.fileAbnormalStr), ShadowToast.getTextOfLatestToast());
        library(Uri.parse("content://com.example.music/audio/8"));
        assertEquals(str(R.string.filePickFailStr), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(2, fragment.inputItems.size());
    }

    /** Fails when the dialog's view is laid out too small to see or tap. */
    private static View usable(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // The message shows the view's width and height, so a zero-size layout is visible in the
        // failure.
        assertTrue(view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0);
        return view;
    }

    /**
     * Opens row 0's menu item menu, taps each given control in order, then confirms, and expects
     * the dialog dismissed.
     */
    private void edit(int menu, int... ids) {
        pick(row(0).findViewById(R.id.menu_icon), menu);
        host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : ids) usable(dialog, id).performClick();
        usable(dialog, R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void editsRangeFadeRateTempoAndVolume() throws Exception {
        File song = addSong();
        // Two addL taps move the start from 0 to 2 seconds and one minusR moves the end from 7 to
        // 6, giving 00:02-00:06.
        edit(R.string.rangeStr, R.id.addL, R.id.addL, R.id.minusR);
        edit(R.string.fadeStr, R.id.unit, R.id.addL);
        // One step each from 100%: rate up to 101 and tempo down to 99.
        edit(R.string.ratetempoStr, R.id.addRate, R.id.minusTempo);
        // Two steps from 100 give 102, which is also stored on the item as the string "102".
        edit(R.string.volumnStr, R.id.addSeekPick, R.id.addSeekPick);
        assertEquals(str(R.string.rangeStr) + ": 00:02-00:06", rowText(0, R.id.duration));
        assertEquals(str(R.string.fadeStr) + ": 00:05/00:07", rowText(0, R.id.fade));
        assertEquals(str(R.string.ratetempoStr) + " 101%/99%", rowText(0, R.id.ratetempo));
        assertEquals(str(R.string.volumnStr) + ": 102%", rowText(0, R.id.vol));
        assertEquals("102", fragment.inputItems.get(0).volume);

        // A file the player can't open: its preview stops and leaves the range as it was.
        ShadowMediaPlayer.addException(DataSource.toDataSource(song.getPath()), new IOException("unreadable"));
        pick(row(0).findViewById(R.id.menu_icon), R.string.rangeStr);
        Dialog range = ShadowDialog.getLatestDialog();
        range.findViewById(R.id.playL).performClick();
        // Real time passes before idling, so the failed preview has a chance to report. The range
        // must still read as edit left it.
        Thread.sleep(3000);
        host.idle();
        assertEquals("00:02-00:06", ((TextView) range.findViewById(R.id.range)).getText().toString());
        range.findViewById(R.id.negativeButton).performClick();
    }

    @Test
    public void previewsShowsInfoSharesPlaysAndRemoves() throws Exception {
        File song = addSong();
        // Gives the shadow player a 7000 ms duration for this path, so it can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(7000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the MediaPlayer the app creates, so the test can query its state.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        pick(row(0).findViewById(R.id.menu_icon), R.string.rangeStr);
        Dialog range = ShadowDialog.getLatestDialog();
        range.findViewById(R.id.playL).performClick();
        host.waitFor(() -> player[0].isPlaying(), 30);
        assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(player[0]).getDataSource());
        // Advances the looper clock three seconds, moving the shadow player's position forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the left thumb follows playback to the second played (2 or 3)
        String played = String.format("00:%02d-00:07", player[0].getCurrentPosition() / 1000);
        // With played worked out from the position, 2500 ms for example gives "00:02-00:07".
        TextView rangeText = range.findViewById(R.id.range);
        host.waitFor(() -> rangeText.getText().toString().equals(played), 30);
        // A string compare: "00:02-00:07" and "00:03-00:07" both sort at or after "00:02".
        assertTrue(played.compareTo("00:02") >= 0);
        range.findViewById(R.id.negativeButton).performClick();
        // Cancelling stops and releases the player, and startTime stays 00:00:00, so the preview
        // moved only the dialog's thumb.
        assertFalse(player[0].isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        assertEquals("00:00:00", fragment.inputItems.get(0).startTime);

        pick(row(0).findViewById(R.id.menu_icon), R.string.infoStr);
        host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        usable(info, R.id.positiveButton);
        assertEquals(song.getPath(), ((TextView) info.findViewById(R.id.filepathTxt)).getText().toString());
        // ffmpeg's default sine output is 44100 Hz mono.
        assertTrue(((TextView) info.findViewById(R.id.filecodecTxt)).getText().toString().startsWith("mp3, 44100 Hz, mono"));
        // The size is shown in KB with two decimals, from the file length divided by 1024.
        assertEquals(String.format("%.2f KB", song.length() / 1024.0), ((TextView) info.findViewById(R.id.filesizeTxt)).getText().toString());
        pick(row(0).findViewById(R.id.menu_icon), R.string.shareStr);
        Intent share = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share starts a chooser that wraps an intent whose stream points at the song.
        Uri stream = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString().endsWith("/song.mp3"));
        pick(row(0).findViewById(R.id.menu_icon), R.string.playStr);
        Intent play = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getData().toString().endsWith("/song.mp3"));

        // a double tap: the second lands on the row being removed
        View remove = row(0).findViewById(R.id.sub_icon);
        // Both clicks go to the same view. Afterwards the list must be empty with the add button
        // back, so the second tap removed nothing else.
        remove.performClick();
        remove.performClick();
        host.idle();
        assertTrue(fragment.inputItems.isEmpty());
        assertTrue(fragment.inputButton.isShown());
    }

    @Test
    public void refusesAddAndEditWhileConverting() throws Exception {
        addSong();
        View row = row(0);
        // Execute asks for an output name. Confirming queues a start of ConvertService, which is
        // handed to the service by hand after the looper runs.
        fragment.execButton.performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.convertService.onStartCommand(shadowOf(host.activity.getApplication()).getNextStartedService(), 0, 1);
        assertTrue(Utils.isBusy());
        // Clears earlier toasts so the count covers only the three refused actions below.
        ShadowToast.reset();
        row.findViewById(R.id.add_icon).performClick();
        row.findViewById(R.id.sub_icon).performClick();
        pick(row.findViewById(R.id.menu_icon), R.string.volumnStr);
        // Each of add, remove and the menu pick shows the same refusal. Nothing is selected, the
        // row stays, and the newest dialog is still the name dialog, so no editor opened.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(str(R.string.noActionInConvertionStr), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, fragment.adapter.selectedPosition);
        assertEquals(1, fragment.inputItems.size());
        assertEquals(name, ShadowDialog.getLatestDialog());
    }

    @Test
    public void readsDurationFromFfmpegReport() throws Exception {
        // 3665 seconds of 8-bit silence at 100 Hz keeps the file near 366500 bytes while its
        // duration needs hours.
        File hour = audio(new File(storage, "long.wav"), "anullsrc=r=100:cl=mono", "-t", "3665", "-c:a", "pcm_u8");
        assertEquals(3665, Utils.getAudioDurationSec(hour.getPath()));
        fragment.addInputItem(hour.getPath(), InputItem.formatSeconds(3665));
        // 3665 seconds is 1 h 1 min 5 s, and a range that long is shown with hours.
        assertEquals(str(R.string.rangeStr) + ": 00:00:00-01:01:05", rowText(0, R.id.duration));
        File junk = new File(storage, "junk.mp3");
        Files.write(junk.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        // Eight stray bytes and a missing file both give -1.
        assertEquals(-1, Utils.getAudioDurationSec(junk.getPath()));
        assertEquals(-1, Utils.getAudioDurationSec(new File(storage, "none.mp3").getPath()));
    }
}
