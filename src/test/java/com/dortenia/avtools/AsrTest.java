/*
 * Robolectric tests of speech recognition on tab 1. Each test builds an mp3 from espeak-ng speech
 * with ffmpeg and hands it to Voice2TextFragment as a chooser result. It then runs recognition
 * through the exec button and its engine dialog, and checks the result rows, the toasts and the
 * rows read back through AsrDBOpenHelper. setUp starts the local cloud server, clears registration
 * and the Baidu token, then launch() waits until the fragment's private results field is set, so
 * every test begins with the service's results in place. The helpers share the host and fragment
 * fields and reset ShadowToast before each button press, so a later wait sees only new messages.
 */
package com.dortenia.avtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.dortenia.avtools_pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Speech to text on tab 1: Voice2TextFragment drives AsrService, which reaches the cloud
 * stand-in (pocketsphinx) or the iFlytek stand-in. Speech comes from espeak-ng.
 */
@RunWith(RobolectricTestRunner.class)
public class AsrTest {
    /**
     * One spoken sentence, so its clip fits in one segment and the tests that use it expect a
     * single row.
     */
    private static final String[] SHORT = {"hello world how are you"};
    private Host host;
    private Voice2TextFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Runs before the app launches, so this JVM's proxy and trust-store properties are set
        // before any recognition request is sent.
        CloudStub.start();
        // Both of these are static fields, so a value set by an earlier test would otherwise carry
        // over into this one.
        Constant.registered = false;
        BaiduRestAPI.accessToken = "";
        launch();
    }

    /** Starts the app on the speech tab and waits until the fragment has the service's results. */
    private void launch() throws Exception {
        host = Host.launch();
        // Tab 1 is the speech tab; getItem(1) on the same adapter returns its fragment below.
        MainActivity.viewPager.setCurrentItem(1);
        host.idle();
        fragment = (Voice2TextFragment) ((MainActivity.MainFragmentPagerAdapter) MainActivity.viewPager.getAdapter()).getItem(1);
        // results is private, so reflection reads it; the wait polls it until it is no longer
        // null.
        Field results = Voice2TextFragment.class.getDeclaredField("results");
        results.setAccessible(true);
        host.waitFor(() -> {
            try {
                return results.get(fragment) != null;
            } catch (IllegalAccessException e) {
                // An access failure fails the test at once instead of polling until the timeout.
                throw new AssertionError(e);
            }
        }, 60);
        host.idle();
    }

    @After
    public void tearDown() {
        BaiduRestAPI.accessToken = "";
        // Destroying the activity here means the next test's Host.launch starts from a new one.
        host.controller.pause().stop().destroy();
    }

    /** An mp3 in external storage: ffmpeg over espeak-ng's speech of each text with the given options. */
    private String clip(String name, String[] texts, String... options) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        // -y lets a later test overwrite an mp3 of the same name; -v error limits ffmpeg's output
        // to errors, which run() reports if the exit code is not 0.
        List<String> ffmpeg = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
        for (int i = 0; i < texts.length; i++) {
            // Each text gets its own wav named by its index, e.g. short0.wav, and becomes ffmpeg
            // input i, so filters in the options can refer to it as [i].
            String wav = new File(dir, name + i + ".wav").getPath();
            // espeak-ng speaks American English at 140 words a minute into the wav.
            run("espeak-ng", "-v", "en-us", "-s", "140", "-w", wav, texts[i]);
            ffmpeg.addAll(Arrays.asList("-i", wav));
        }
        // The options go after every input and before the output; with no texts they carry the
        // only input themselves, as the silent clip in
        // failingEngineStoresTheFailureAndAsksToSwitch does.
        ffmpeg.addAll(Arrays.asList(options));
        String out = new File(dir, name + ".mp3").getPath();
        ffmpeg.add(out);
        run(ffmpeg.toArray(new String[0]));
        return out;
    }

    /** Speech at 0 s, 31 s and 59 s: two 58 s segments, or three of 29 s. */
    private String longClip() throws Exception {
        // whole_dur pads each part to a total length, 31 s for the first and 28 s for the second,
        // so the third speech starts at 31 + 28 = 59 s; concat then joins the three audio-only
        // streams in order.
        return clip("long", new String[]{"hello world", "open the door please", "the weather is good today"},
                "-filter_complex", "[0]apad=whole_dur=31[a];[1]apad=whole_dur=28[b];[a][b][2]concat=n=3:v=0:a=1");
    }

    private static String run(String... cmd) throws Exception {
        // stderr is merged into stdout, so a failing tool's message becomes the assertion text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The whole output is read before waitFor, so a tool that fills its pipe cannot block.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        // Asserts an exit code of 0, with the tool's output as the failure message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** The file as the file chooser returns it. */
    private void pick(String path) {
        // filechoose-nfile false means one path; ConvertTest.add sets it true when several paths
        // are joined by '#'.
        fragment.onActivityResult(2, Activity.RESULT_OK,
                new Intent().putExtra("filechoose-nfile", false).putExtra("filechoose-file", path));
        host.idle();
    }

    /** Taps exec, picks the engine (-1 keeps the preset), taps the button and waits for the end message. */
    private void exec(int engine, int button) throws Exception {
        fragment.execButton.performClick();
        host.idle();
        // The dialog opened by exec lists the engines as items.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With -1 no item is clicked, so the engine already checked in the dialog is used.
        if (engine >= 0) {
            shadowOf(dialog).clickOnItem(engine);
        }
        // Reset before the click, so the wait below counts only messages from this run.
        ShadowToast.reset();
        dialog.getButton(button).performClick();
        host.idle();
        // The run is over when a toast appears or a newer dialog replaces this one, as the failure
        // prompt in failingEngineStoresTheFailureAndAsksToSwitch does.
        host.waitFor(() -> ShadowToast.shownToastCount() > 0 || ShadowAlertDialog.getLatestAlertDialog() != dialog, 180);
    }

    /** Picks an entry of the popup menu that the icon opens. */
    private void menu(View icon, int itemId) {
        icon.performClick();
        host.idle();
        // The popup's content view is a ListView whose adapter items are the MenuItems, so entries
        // are matched by item id.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        host.idle();
    }

    private int rowCount() {
        return ((RecyclerView) host.activity.findViewById(R.id.result_recycler_view)).getAdapter().getItemCount();
    }

    /** The row at the position, scrolled into view. */
    private Voice2TextFragment.ResultViewHolder row(int position) {
        RecyclerView rows = host.activity.findViewById(R.id.result_recycler_view);
        // Scrolling first makes the RecyclerView bind the row, so findViewHolderForAdapterPosition
        // does not return null for one off screen.
        rows.scrollToPosition(position);
        host.idle();
        return (Voice2TextFragment.ResultViewHolder) rows.findViewHolderForAdapterPosition(position);
    }

    private void assertRow(int position, String start, String end) {
        Voice2TextFragment.ResultViewHolder row = row(position);
        assertEquals(start, row.startText.getText().toString());
        // A null end skips the end-time check, used for the last row.
        if (end != null) {
            assertEquals(end, row.endText.getText().toString());
        }
        String text = row.editText.getText().toString();
        // The recognised text must hold at least one lower-case word and only letters, apostrophes
        // and spaces, so a stored failure message or an empty row fails.
        assertTrue("[" + text + "]", text.matches("[a-z' ]*[a-z]+[a-z' ]*"));
    }

    private String stored(int position) {
        ArrayList<AsrResultItem> items = new ArrayList<>();
        // Reads the rows from the database rather than the view, to prove edits and results were
        // stored.
        new AsrDBOpenHelper(host.activity).loadItems(items);
        return items.get(position).text;
    }

    private static long poolThreads() {
        // Counts threads named with the pool- prefix, which Executors' default thread factory
        // gives its threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    private String str(int id) {
        return host.activity.getString(id);
    }

    @Test
    public void recognizesWithEachEngineAndKeepsRowsAfterRestart() throws Exception {
        String path = clip("short", SHORT);
        pick(path);
        // Seven engines, list indexes 0 to 6; each run on the same file replaces the single row
        // rather than adding one.
        for (int engine = 0; engine < 7; engine++) {
            // Engine 0 is started with the positive button, every other engine with the neutral
            // one.
            exec(engine, engine == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL);
            assertEquals("engine " + engine, str(R.string.execSuccessStr), ShadowToast.getTextOfLatestToast());
            // The service's engine type equals the list index chosen.
            assertEquals(engine, Voice2TextFragment.asrBinder.getEngineType());
            assertEquals(1, rowCount());
            assertRow(0, "00:00", null);
        }
        // Kept to compare with the row rebuilt after the restart.
        String text = row(0).editText.getText().toString();

        // Destroying and relaunching proves the row text and the input path are read back from
        // storage.
        host.controller.pause().stop().destroy();
        launch();
        host.waitFor(() -> !fragment.inputItems.isEmpty() && row(0) != null, 60);
        assertEquals(1, rowCount());
        assertEquals(text, row(0).editText.getText().toString());
        assertEquals(path, fragment.inputItems.get(0).filePath);
    }

    @Test
    public void addingAfterRotationAsksOnceAndTheOldTabStaysSilent() throws Exception {
        String path = clip("short", SHORT);
        pick(path);
        exec(-1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rowCount());

        // Recreation leaves the old fragment registered beside the new one.
        host.controller.recreate();
        host.activity = host.controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        host.idle();
        // The new activity rebuilds the single row before the file is picked again.
        host.waitFor(() -> rowCount() == 1, 60);
        // the chooser's result reaches every registered tab, the destroyed activity's too
        host.activity.onActivityResult(2, Activity.RESULT_OK,
                new Intent().putExtra("filechoose-nfile", false).putExtra("filechoose-file", path));
        host.idle();
        // Counts every shown AlertDialog whose message is the previous-results prompt; a second
        // one would come from the old tab.
        long prompts = ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && str(R.string.execV2THasPreviousStr).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
        assertEquals(1, prompts);
    }

    @Test
    public void cutsLongSpeechIntoSegments() throws Exception {
        pick(longClip());
        exec(-1, DialogInterface.BUTTON_POSITIVE);
        // The preset engine is type 3, which cuts 58 s segments: speech at 0 s and 31 s falls in
        // the first, speech at 59 s in the second.
        assertEquals(3, Voice2TextFragment.asrBinder.getEngineType());
        assertEquals(2, rowCount());
        assertRow(0, "00:00", "00:58");
        assertRow(1, "00:58", null);
        // the divider has its own room between the rows
        int divider = host.activity.getResources().getDrawable(R.drawable.divider_mileage_higher).getIntrinsicHeight();
        RecyclerView rows = host.activity.findViewById(R.id.result_recycler_view);
        // The row's bottom decoration equals the divider drawable's intrinsic height.
        assertEquals(divider, rows.getLayoutManager().getBottomDecorationHeight(row(0).itemView));

        // Baidu's English model takes 29 s segments.
        exec(4, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(3, rowCount());
        assertRow(0, "00:00", "00:29");
        assertRow(1, "00:29", "00:58");
        assertRow(2, "00:58", null);
    }

    /** Runs the long clip and cancels it once the first segment is stored. */
    private void runAndCancelAfterFirstRow() throws Exception {
        pick(longClip());
        fragment.execButton.performClick();
        host.idle();
        // The positive button starts the run with the preset engine.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // Waits only for the first segment's row, while the second is still pending.
        host.waitFor(() -> rowCount() == 1, 120);
        // A tap while recognition runs asks for confirmation instead of starting again.
        fragment.execButton.performClick();
        host.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.execConfirmStr), shadowOf(confirm).getMessage().toString());
        ShadowToast.reset();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the second message comes when the segment loop has stopped
        host.waitFor(() -> ShadowToast.shownToastCount() == 2, 120);
        assertTrue(ShadowToast.showedToast(str(R.string.execCanceledStr)));
        // The label returns to the idle exec text once the run has stopped.
        assertEquals(str(R.string.execStr), fragment.execButton.getText().toString());
        assertEquals(1, rowCount());
    }

    @Test
    public void continuesAfterTheLastResultOrRestarts() throws Exception {
        runAndCancelAfterFirstRow();

        // The positive button resumes after the stored row, so only the segment from 58 s is
        // recognised, giving two rows.
        exec(-1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.execSuccessStr), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rowCount());
        assertRow(0, "00:00", "00:58");
        assertRow(1, "00:58", null);

        // nothing is left after the last result
        exec(-1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.execSuccessStr), ShadowToast.getTextOfLatestToast());
        // The run ends at once with the success message because no segment is left after the last
        // stored one.
        assertFalse(Voice2TextFragment.asrBinder.isAsrRunning());
        assertEquals(2, rowCount());

        fragment.execButton.performClick();
        host.idle();
        ShadowToast.reset();
        // The neutral button restarts from the beginning: the rows are cleared at once, as the
        // check right below shows, and both segments are recognised again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idle();
        assertEquals(0, rowCount());
        host.waitFor(() -> ShadowToast.shownToastCount() > 0, 180);
        // After the restart the rows are the same two, so the old ones were not kept beside the
        // new.
        assertEquals(2, rowCount());
        assertRow(1, "00:58", null);
    }

    @Test
    public void cancelWhileTheSegmentTaskWaitsForItsThread() throws Exception {
        pick(clip("short", SHORT));
        // another task holds AsyncTask's serial thread
        CountDownLatch busy = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so the segment task queues behind this
        // runnable until the latch is released.
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        try {
            fragment.execButton.performClick();
            host.idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();
            // The label switches to the recognising text while the segment task still waits.
            host.waitFor(() -> fragment.execButton.getText().toString().equals(str(R.string.execAsrStr)), 60);
            fragment.execButton.performClick();
            host.idle();
            ShadowToast.reset();
            // Confirms the cancel while the segment task has not started.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();
        } finally {
            // Released in finally, so an assertion failure does not leave the serial thread
            // blocked for the following tests.
            busy.countDown();
        }
        // The cancel is reported though the task never ran, and no row is made.
        assertEquals(str(R.string.execCanceledStr), ShadowToast.getTextOfLatestToast());
        assertEquals(str(R.string.execStr), fragment.execButton.getText().toString());
        assertFalse(Voice2TextFragment.asrBinder.isAsrRunning());
        assertEquals(0, rowCount());
    }

    @Test
    public void restartedServiceResumesAfterTheLastStoredResult() throws Exception {
        runAndCancelAfterFirstRow();

        host.controller.pause().stop().destroy();
        launch();
        host.waitFor(() -> !fragment.inputItems.isEmpty() && row(0) != null, 60);
        assertEquals(1, rowCount());
        // Android restarts the sticky service with no intent.
        ShadowToast.reset();
        // Start id 2 follows the first start; without an intent the service resumes after the
        // stored row and recognises the second segment.
        host.asrService.onStartCommand(null, 0, 2);
        host.waitFor(() -> ShadowToast.shownToastCount() > 0, 180);
        assertEquals(2, rowCount());
        assertRow(0, "00:00", "00:58");
        assertRow(1, "00:58", null);
    }

    @Test
    public void playsEditsClearsAndRedoesARow() throws Exception {
        pick(clip("short", SHORT));
        exec(-1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rowCount());

        // Android's player of the segment file, its clock running in real time
        int length = Integer.parseInt(row(0).endText.getText().toString().substring(3));
        // Robolectric's player needs media info for the segment path: a duration of length * 1000
        // ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.voice2PlayWavPath), new ShadowMediaPlayer.MediaInfo(length * 1000, 0));
        long pools = poolThreads();
        row(0).playIcon.performClick();
        // The array lets the lambda keep the previous poll time between calls.
        long[] last = {System.currentTimeMillis()};
        host.waitFor(() -> {
            long now = System.currentTimeMillis();
            // Advances the main looper by the wall time since the last poll, so the player's clock
            // runs in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
            last[0] = now;
            return row(0).progressBar.getProgress() >= 1;
        }, 60);
        // The start label shows the progress in seconds, formatted as the rows format times.
        assertEquals(InputItem.formatShortSeconds(row(0).progressBar.getProgress()), row(0).startText.getText().toString());
        double seconds = Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", Utils.voice2PlayWavPath));
        // For 00:02 the file must last more than 1 s and at most 2 s, so the shown end time is the
        // duration rounded up.
        assertTrue(seconds > length - 1 && seconds <= length);
        // playing runs on AsyncTask's threads and leaves no new thread pool behind
        assertEquals(pools, poolThreads());

        // Typing into the row is enough to store the text.
        row(0).editText.setText("edited words");
        host.idle();
        assertEquals("edited words", stored(0));

        // Clear empties both the row and its stored text.
        menu(row(0).menuIcon, R.id.clear);
        assertEquals("", row(0).editText.getText().toString());
        assertEquals("", stored(0));

        ShadowToast.reset();
        // Redo recognises the segment again and stores the new text in place of the cleared one.
        menu(row(0).menuIcon, R.id.redo);
        host.waitFor(() -> ShadowToast.shownToastCount() > 0, 180);
        assertEquals(str(R.string.execSuccessStr), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rowCount());
        assertRow(0, "00:00", null);
        assertEquals(row(0).editText.getText().toString(), stored(0));
    }

    @Test
    public void copyAndSaveNeedResultsAndRegistration() throws Exception {
        pick(clip("short", SHORT));
        int[] entries = {R.id.copy, R.id.save, R.id.saveLrc};
        // The menu of the first input item holds the copy and save entries.
        View inputMenu = fragment.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.menu_icon);
        for (int entry : entries) {
            menu(inputMenu, entry);
            // Before any run each entry reports that there is no result.
            assertEquals(str(R.string.noAsrResultStr), ShadowToast.getTextOfLatestToast());
        }

        exec(-1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rowCount());
        for (int entry : entries) {
            // Goes back to tab 1 because the previous unregistered entry moved the pager to tab 4.
            MainActivity.viewPager.setCurrentItem(1);
            host.idle();
            ShadowToast.reset();
            menu(inputMenu, entry);
            // With results present but no registration, each entry shows the registration message
            // and opens tab 4.
            assertEquals(str(R.string.unRegStr), ShadowToast.getTextOfLatestToast());
            assertEquals(4, MainActivity.viewPager.getCurrentItem());
        }
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Nothing reached the clipboard and no text file was written.
        assertFalse(clipboard.hasPrimaryClip());
        assertTrue(new File(Utils.workDir).list((dir, name) -> name.endsWith(".txt")).length == 0);
    }

    @Test
    public void failingEngineStoresTheFailureAndAsksToSwitch() throws Exception {
        // No texts, so the lavfi input gives 62 s of 16 kHz mono silence, more than one 58 s
        // segment.
        pick(clip("silent", new String[0], "-f", "lavfi", "-i", "anullsrc=r=16000:cl=mono", "-t", "62"));
        // no words, three times: the failure is stored and the run stops at the first segment
        exec(-1, DialogInterface.BUTTON_POSITIVE);
        // The engine's name fills the failure message, the same text the row and the database
        // hold.
        String failure = String.format(str(R.string.execFailSwithEngineMoreStr), "华为(普通话)");
        assertEquals(failure, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, rowCount());
        // The row spans the first segment, so the run stopped there and did not try the rest.
        assertEquals("00:58", row(0).endText.getText().toString());
        assertEquals(failure, row(0).editText.getText().toString());
        assertEquals(failure, stored(0));

        // Baidu refuses an expired token.
        BaiduRestAPI.accessToken = "24.expired";
        exec(0, DialogInterface.BUTTON_NEUTRAL);
        failure = String.format(str(R.string.execFailSwithEngineMoreStr), "百度(普通话)");
        assertEquals(failure, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The Baidu failure replaces the stored row instead of adding a second.
        assertEquals(1, rowCount());
        assertEquals(failure, row(0).editText.getText().toString());
    }
}
