/*
 * Robolectric tests of the audio tab's conversions. Each test writes sine tones with the ffmpeg
 * command line and hands them to AudioFragment as a chooser result. It names the output in the
 * exec dialog and waits for the convert service, then inspects the file with ffprobe and ffmpeg's
 * volumedetect. setUp clears the static convert binder and output list before launching, since
 * static values would carry over between tests. choose() sets format and quality on tab 4 and goes
 * back to tab 0; finish() waits on convertBinder, checks the success toast and returns the first
 * path in Utils.audioFileList.
 */
package com.dortenia.avtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortenia.avtools_pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
    private Host host;
    private AudioFragment audio;

    @Before
    public void setUp() {
        AudioFragment.convertBinder = null;
        Utils.audioFileList.clear();
        host = Host.launch();
        audio = (AudioFragment) ((FragmentPagerAdapter) MainActivity.viewPager.getAdapter()).getItem(0);
        MainActivity.viewPager.setCurrentItem(0);
        host.idle();
    }

    @Test
    public void oneUntouchedFileIsCopiedIntoItsOwnContainer() throws Exception {
        add(sine("song.m4a", 4));
        // The name typed in the dialog becomes the output's base name in the work directory.
        exec("copy", DialogInterface.BUTTON_POSITIVE);
        String out = finish();
        // mp3 is the chosen format, but the aac stream is copied, so the name ends in .m4a.
        assertEquals(Utils.buildWorkPath("copy.m4a"), out);
        String info = probe(out);
        assertTrue(info, info.contains("codec_name=aac"));
        assertEquals(4, duration(info), 0.3);
        // Tab 3 lists the outputs, with the new file in the first row.
        MainActivity.viewPager.setCurrentItem(3);
        host.idle();
        RecyclerView list = host.activity.findViewById(R.id.list_recycler_view);
        assertEquals("copy.m4a", ((TextView) list.getChildAt(0).findViewById(R.id.filename)).getText().toString());
    }

    @Test
    public void oneFileWithTrimFadeVolumeAndPitchIsEncodedInTheChosenFormat() throws Exception {
        add(sine("song.mp3", 10));
        // As the range, fade, volume and rate/tempo dialogs write them.
        InputItem item = audio.inputItems.get(0);
        // The item is trimmed to 2 to 8 s, with the labels at 3 and 7 s marking where the fades
        // end and begin.
        item.startTime = "00:00:02";
        item.endTime = "00:00:08";
        item.startLabel = "00:00:03";
        item.endLabel = "00:00:07";
        item.volume = "50";
        item.speed = "150";
        item.pitch = "120";
        // wav at the top quality: its own table's 16 kHz mono, not mp3's 48 kHz stereo, all the way.
        int[][] formatQuality = {{0, 4}, {1, 4}, {3, 0}};
        // mp3 and aac come out at 12 kHz, while the wav keeps 16 kHz.
        String[] expected = {"codec_name=mp3\nsample_rate=12000", "codec_name=aac\nsample_rate=12000",
                "codec_name=pcm_s16le\nsample_rate=16000"};
        for (int i = 0; i < 3; i++) {
            choose(formatQuality[i][0], formatQuality[i][1]);
            exec("fx", DialogInterface.BUTTON_POSITIVE);
            String out = finish();
            // The extension is looked up by format index in SettingFragment.formatExtensions.
            assertEquals(Utils.buildWorkPath("fx." + SettingFragment.formatExtensions[formatQuality[i][0]]), out);
            String info = probe(out);
            assertTrue(info, info.contains(expected[i]));
            // 6 s trimmed, played 1.5 times faster and pitched 1.2 times higher.
            assertEquals(6 / 1.5 / 1.2, duration(info), 0.2);
            // The mono sine peaks at -18.5 dB; half volume takes 6 dB off, the fade-in silences the start.
            assertTrue(info, info.contains("channels=1"));
            // Measured between 1 and 2 s of the output, after the fade-in.
            assertEquals(-24.5, maxVolume(out, 1, 2), 1);
            // The first 50 ms must lie below -40 dB.
            assertTrue(maxVolume(out, 0, 0.05) < -40);
        }
    }

    @Test
    public void joinCopiesLikeStreamsAndOtherwiseTranscodesEach() throws Exception {
        add(sine("a.mp3", 3), sine("b.mp3", 4));
        // Format 1 writes aac, as join2's .m4a name shows.
        choose(1, 1);
        exec("join1", DialogInterface.BUTTON_POSITIVE);
        String out = finish();
        String info = probe(out);
        // Both inputs are mp3, so they are joined by copy and the name keeps .mp3 despite the aac
        // format.
        assertEquals(Utils.buildWorkPath("join1.mp3"), out);
        assertTrue(info, info.contains("codec_name=mp3"));
        assertEquals(7, duration(info), 0.3);
        // One copy pass: the bar runs over the inputs' length once.
        assertEquals(7, audio.progressBar.getMax());
        add(sine("c.wav", 2));
        exec("join2", DialogInterface.BUTTON_POSITIVE);
        out = finish();
        info = probe(out);
        // The wav cannot be copied, so the join is encoded in the chosen aac format.
        assertEquals(Utils.buildWorkPath("join2.m4a"), out);
        assertTrue(info, info.contains("codec_name=aac"));
        assertEquals(9, duration(info), 0.3);
        // Each input transcoded, then the whole encoded once more.
        assertEquals(18, audio.progressBar.getMax());
    }

    @Test
    public void mixLastsAsLongAsTheLongestInput() throws Exception {
        add(sine("a.mp3", 3), sine("b.m4a", 5), sine("c.wav", 2));
        exec("mix", DialogInterface.BUTTON_NEUTRAL);
        String out = finish();
        String info = probe(out);
        assertEquals(Utils.buildWorkPath("mix.mp3"), out);
        assertTrue(info, info.contains("codec_name=mp3"));
        // 5 s, the length of b.m4a, the longest input.
        assertEquals(5, duration(info), 0.3);
        // Three transcodes (10 s) and two mix passes over the longest input (5 s each).
        assertEquals(20, audio.progressBar.getMax());
        // The intermediate wav files are removed after the mix.
        assertEquals(0, scratchFiles());
    }

    @Test
    public void mixPlaysAShorterInputOnce() throws Exception {
        // The tone peaks at -21.5 dB in the stereo mp3. A silent second halves it while it plays;
        // once it has ended, the tone comes back to its own level.
        add(sine("tone.wav", 5), sine("quiet.wav", 1, "-af", "volume=0"));
        exec("once", DialogInterface.BUTTON_NEUTRAL);
        // The window from 4 to 5 s comes after quiet.wav's single second has ended.
        assertEquals(-21.5, maxVolume(finish(), 4, 5), 1);
    }

    @Test
    public void cancelStopsFfmpegAndRemovesPartialFiles() throws Exception {
        // 300 s of tone keeps ffmpeg busy long enough to cancel it.
        add(sine("long.wav", 300));
        choose(1, 0);
        exec("long", DialogInterface.BUTTON_POSITIVE);
        File out = new File(Utils.buildWorkPath("long.m4a"));
        // The output exists once ffmpeg has begun writing, so the cancel hits a running
        // conversion.
        host.waitFor(out::exists, 120);
        confirmCancel().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(host.activity.getString(R.string.execCanceledStr), ShadowToast.getTextOfLatestToast());
        assertFalse(AudioFragment.convertBinder.isConverting());
        assertEquals(host.activity.getString(R.string.execStr), audio.execButton.getText().toString());
        // Waits until no child process of this JVM runs a command ending in ffmpeg.
        host.waitFor(() -> ProcessHandle.current().children()
                .noneMatch(p -> p.info().command().orElse("").endsWith("ffmpeg")), 30);
        assertFalse(out.exists());
        assertEquals(0, scratchFiles());
        assertTrue(Utils.audioFileList.isEmpty());
        // A cancel confirmed only after the conversion has ended leaves its output alone.
        audio.inputItems.get(0).endTime = "00:00:30";
        exec("late", DialogInterface.BUTTON_POSITIVE);
        // The confirm dialog is opened while converting but pressed only after finish() returns.
        AlertDialog confirm = confirmCancel();
        String late = finish();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(host.activity.getString(R.string.execSuccessViewOutStr), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(late).exists());
    }

    @Test
    public void nameDialogRefusesEmptyAndTakenNamesAndCleansTheName() throws Exception {
        add(sine("song.mp3", 2));
        // Creates taken.mp3 beforehand, so that name is already in use.
        assertTrue(new File(Utils.buildWorkPath("taken.mp3")).createNewFile());
        // An empty name closes the dialog and starts nothing.
        AlertDialog dialog = exec("", DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertFalse(AudioFragment.convertBinder.isConverting());
        dialog = exec("taken", DialogInterface.BUTTON_POSITIVE);
        assertEquals(host.activity.getString(R.string.invalidFileNameStr), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(AudioFragment.convertBinder.isConverting());
        ((EditText) shadowOf(dialog).getView()).setText("a b:c;d");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(dialog.isShowing());
        assertEquals(Utils.buildWorkPath("a-b-c-d.mp3"), finish());
    }

    @Test
    public void fastCopyOnlyForOneUntouchedAudioOnlyCopyableStream() throws Exception {
        // Trimmed only: the aac stream is still copied, cut to the range.
        add(sine("song.m4a", 6));
        audio.inputItems.get(0).startTime = "00:00:01";
        audio.inputItems.get(0).endTime = "00:00:04";
        exec("cut", DialogInterface.BUTTON_POSITIVE);
        String info = probe(finish());
        assertTrue(info, info.contains("codec_name=aac"));
        assertEquals(3, duration(info), 0.3);
        // A fade, a stream that can't be copied (pcm) or a video beside the audio: transcoded.
        audio.inputItems.get(0).startLabel = "00:00:02";
        exec("fade", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Utils.buildWorkPath("fade.mp3"), finish());
        // The mp4 holds a lavfi color video beside the tone, since sine() passes the extra input
        // to ffmpeg.
        File[] others = {sine("song.wav", 3), sine("clip.mp4", 3, "-f", "lavfi", "-i", "color=size=32x32:duration=3")};
        for (File other : others) {
            audio.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sub_icon).performClick();
            add(other);
            exec(other.getName(), DialogInterface.BUTTON_POSITIVE);
            String out = finish();
            assertEquals(Utils.buildWorkPath(other.getName() + ".mp3"), out);
            assertTrue(probe(out).contains("codec_name=mp3"));
        }
    }

    /** Writes a sine tone of the given seconds into external storage, encoded by its extension. */
    private File sine(String name, int seconds, String... args) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        // lavfi's sine source makes a 440 Hz tone; the extra args come after it, so they can add a
        // second input or a filter, and the file's extension picks the encoder.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=" + seconds));
        cmd.addAll(Arrays.asList(args));
        cmd.add(f.getPath());
        // inheritIO shows ffmpeg's output in the test log; any exit code other than 0 fails the
        // test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return f;
    }

    private String probe(String path) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name,sample_rate,channels:format=duration", "-of", "default=nw=1", path).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    private double duration(String info) {
        // Keeps the number after duration=, e.g. duration=4.011000 gives 4.011; only the format
        // duration is requested, so there is one.
        return Double.parseDouble(info.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
    }

    private double maxVolume(String path, double from, double to) throws Exception {
        // atrim cuts the from-to window before volumedetect measures it; the decoded audio goes to
        // the null muxer.
        Process p = new ProcessBuilder("ffmpeg", "-i", path, "-af", "atrim=" + from + ":" + to + ",volumedetect",
                "-f", "null", "-").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        // volumedetect prints -inf for pure silence; it becomes -99, so it parses and stays below
        // checks such as the one under -40 dB.
        return Double.parseDouble(out.replaceAll("(?s).*max_volume: (-?[0-9.]+|-inf) dB.*", "$1").replace("-inf", "-99"));
    }

    private int scratchFiles() {
        // Counts the wav files left in the transcode directory.
        return new File(Utils.transcodeDir).list((d, name) -> name.endsWith(".wav")).length;
    }

    /** Picks format and quality in the settings tab. */
    private void choose(int format, int quality) {
        MainActivity.viewPager.setCurrentItem(4);
        host.idle();
        ((Spinner) host.activity.findViewById(R.id.formatSpinner)).setSelection(format);
        ((Spinner) host.activity.findViewById(R.id.qualitySpinner)).setSelection(quality);
        host.idle();
        // The static indexes confirm that the spinners' selections reached the settings.
        assertEquals(format, SettingFragment.formatIndex);
        assertEquals(quality, SettingFragment.qualityIndex);
        MainActivity.viewPager.setCurrentItem(0);
        host.idle();
    }

    /** Hands the picked files to the audio tab as the file chooser returns them. */
    private void add(File... files) throws Exception {
        Intent data = new Intent();
        StringBuilder paths = new StringBuilder();
        for (File f : files) {
            // Paths are joined by '#', e.g. a.mp3#b.mp3.
            paths.append(paths.length() > 0 ? "#" : "").append(f.getPath());
        }
        data.putExtra("filechoose-file", paths.toString());
        data.putExtra("filechoose-nfile", files.length > 1);
        int before = audio.inputItems.size();
        audio.onActivityResult(2, Activity.RESULT_OK, data);
        // Several files are added in the background; the toast with their count marks the end.
        if (files.length > 1) {
            String added = String.format(host.activity.getString(R.string.addFileHintStr), files.length);
            host.waitFor(() -> added.equals(ShadowToast.getTextOfLatestToast()), 60);
        }
        assertEquals(before + files.length, audio.inputItems.size());
    }

    /** Presses the exec button, types the name and presses the dialog button. */
    private AlertDialog exec(String name, int button) {
        audio.execButton.performClick();
        host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(button).performClick();
        host.idle();
        return dialog;
    }

    /** Presses the exec button while converting and returns the open confirm dialog. */
    private AlertDialog confirmCancel() {
        // The label shows the transcoding text only while a conversion runs.
        assertEquals(host.activity.getString(R.string.execTranscodeStr), audio.execButton.getText().toString());
        audio.execButton.performClick();
        host.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.execConfirmStr), shadowOf(confirm).getMessage().toString());
        return confirm;
    }

    /** Waits for the service to finish and returns the top file of the output list. */
    private String finish() throws Exception {
        host.waitFor(() -> !AudioFragment.convertBinder.isConverting(), 300);
        assertEquals(host.activity.getString(R.string.execSuccessViewOutStr), ShadowToast.getTextOfLatestToast());
        // Index 0 is the newest output.
        return Utils.audioFileList.get(0);
    }
}
