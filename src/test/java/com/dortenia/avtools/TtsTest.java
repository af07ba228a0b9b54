package com.dortenia.avtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortenia.avtools_pro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TtsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private TTSFragment tts;

    @Before
    public void setUp() throws IOException {
        CloudStub.start();
        TTSFragment.ttsText = null;
        VoiceSynthesis.accessToken = "";
        host = Host.launch();
        tts = (TTSFragment) page(2);
    }

    private Fragment page(int n) {
        return ((FragmentPagerAdapter) MainActivity.viewPager.getAdapter()).getItem(n);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String sentences(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; text.length() < length; i++) {
            text.append("Line ").append(i).append(" of the text goes to the speech engine, one piece at a time. ");
        }
        return text.toString();
    }

    /** Picks the voice in the settings tab, types the text, starts and names the output after the voice. */
    private void start(String voice, String text) {
        MainActivity.viewPager.setCurrentItem(4);
        host.idle();
        Spinner spinner = (Spinner) page(4).getView().findViewById(R.id.voiceSpinner);
        spinner.setSelection(Arrays.asList(SettingFragment.engineNames).indexOf(voice));
        host.idle();
        MainActivity.viewPager.setCurrentItem(2);
        host.idle();
        ((TextView) tts.getView().findViewById(R.id.resultTxt)).setText(text);
        tts.execButton.performClick();
        host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(voice);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private void waitDone() throws InterruptedException {
        host.waitFor(() -> TTSFragment.ttsText == null, 600);
    }

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** Seconds ffmpeg decodes from the file, failing on any decoding error. */
    private static double decodedSeconds(String path) throws Exception {
        String wav = path + ".check.wav";
        run("ffmpeg", "-y", "-v", "error", "-xerror", "-i", path, "-f", "wav", wav);
        String seconds = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", wav);
        new File(wav).delete();
        return Double.parseDouble(seconds);
    }

    private List<String> outputRows() {
        MainActivity.viewPager.setCurrentItem(3);
        host.idle();
        RecyclerView list = (RecyclerView) page(3).getView().findViewById(R.id.list_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.filename)).getText().toString());
        }
        return rows;
    }

    @Test
    public void synthesizesLongTextWithEachEngineIntoOneFile() throws Exception {
        String text = sentences(1500);
        String[][] voices = {{"baidu1", ".mp3"}, {"xiaoyun", ".mp3"}, {"youtu0", ".mp3"}, {"xiaoyan", ".wav"}};
        for (String[] voice : voices) {
            start(voice[0], text);
            waitDone();
            assertEquals(voice[0], host.activity.getString(R.string.execSuccessViewOutStr), toast());
            String name = voice[0] + voice[1];
            assertTrue(voice[0], outputRows().contains(name));
            // About 15 characters a second at the default speed; one chunk alone would be a third of it.
            double seconds = decodedSeconds(Utils.buildWorkPath(name));
            assertTrue(voice[0] + ": " + seconds, seconds > text.length() / 25.0 && seconds < text.length() / 8.0);
        }
    }

    @Test
    public void emptyTextStartsNothing() {
        MainActivity.viewPager.setCurrentItem(2);
        host.idle();
        tts.execButton.performClick();
        host.idle();
        assertEquals(host.activity.getString(R.string.noInputStr), toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(TTSFragment.ttsText);
        assertEquals(host.activity.getString(R.string.execStr), tts.execButton.getText().toString());
    }

    @Test
    public void cancelDeletesPartialOutputAndBackAsksFirst() throws Exception {
        File out = new File(Utils.buildWorkPath("youtu1.mp3"));
        start("youtu1", sentences(1500));
        host.waitFor(() -> out.length() > 0, 300);

        host.activity.onBackPressed();
        host.idle();
        android.support.v7.app.AlertDialog exit = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.activity.getString(R.string.execExitConfirmStr),
                ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertFalse(host.activity.isFinishing());

        tts.execButton.performClick();
        host.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.execConfirmStr), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitDone();
        assertEquals(host.activity.getString(R.string.execCanceledStr), toast());
        assertFalse(out.exists());

        // Back and yes during a run: the app ends, and the run ends with it.
        start("youtu1", sentences(1500));
        host.waitFor(() -> out.length() > 0, 300);
        host.activity.onBackPressed();
        host.idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(host.activity.isFinishing());
        host.controller.pause().stop().destroy();
        waitDone();
        assertFalse(out.exists());
    }

    @Test
    public void refusedTokenFailsAndLeavesNoFile() throws Exception {
        VoiceSynthesis.accessToken = "24.never-issued";
        start("baidu0", sentences(600));
        waitDone();
        assertEquals(host.activity.getString(R.string.execFailStr), toast());
        assertFalse(new File(Utils.buildWorkPath("baidu0.mp3")).exists());
        assertFalse(outputRows().contains("baidu0.mp3"));
    }

    private static String words(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) {
            s.append("speech ");
        }
        return s.substring(0, length);
    }

    /** Synthesizes the text with the voice and returns the query of each request sent to path. */
    private List<String> queries(String path, String voice, String text) throws Exception {
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                if (uri.getPath().equals(path)) {
                    sent.add(uri.getRawQuery());
                }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection conn) {
                return null;
            }
        });
        try {
            start(voice, text);
            waitDone();
        } finally {
            ResponseCache.setDefault(null);
        }
        return sent;
    }

    @Test
    public void chunksEndBeforeTheLastMarkOfTheirWindow() throws Exception {
        // Baidu takes 500 characters a request: no mark in the first window, three in the second.
        String first = words(500);
        String second = words(20) + "\uff0c" + words(300) + "\u3002" + words(100);
        String last = "!" + words(100) + "?" + words(50) + ".";
        List<String> sent = new ArrayList<>();
        for (String query : queries("/text2audio", "baidu3", first + second + words(77) + last)) {
            sent.add(URLDecoder.decode(query.replaceAll(".*&tex=|&tok=.*", ""), StandardCharsets.UTF_8));
        }
        assertEquals(Arrays.asList(first, second + words(77), last), sent);
    }

    @Test
    public void aWindowWhoseOnlyMarkIsItsFirstCharacterGoesWhole() throws Exception {
        // Youtu takes 100 characters a request: the second window starts at the text's only mark.
        String text = "It rained. " + words(140);
        start("youtu0", text);
        waitDone();
        assertEquals(host.activity.getString(R.string.execSuccessViewOutStr), toast());
        double seconds = decodedSeconds(Utils.buildWorkPath("youtu0.mp3"));
        assertTrue("" + seconds, seconds > text.length() / 25.0 && seconds < text.length() / 8.0);
    }

    /** Moves a settings slider to the level as its arrow keys do. */
    private void slide(int id, int level) {
        SeekBar bar = (SeekBar) page(4).getView().findViewById(id);
        int key = level > bar.getProgress() ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        for (int i = 0; i < 9 && bar.getProgress() != level; i++) {
            bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }

    @Test
    public void aliyunVoiceTakesSpeedPitchAndVolumeFromTheirSliders() throws Exception {
        MainActivity.viewPager.setCurrentItem(4);
        host.idle();
        slide(R.id.speedSeekBar, 8);
        slide(R.id.pitchSeekBar, 2);
        slide(R.id.volumeSeekBar, 7);
        String query = queries("/speak", "xiaoyun", sentences(100)).get(0);
        // speech_rate and pitch_rate run -500..500 around level 5, volume is (level + 1) * 10.
        assertTrue(query, query.contains("&volume=80&") && query.contains("&speech_rate=300&")
                && query.contains("&pitch_rate=-300&"));
        assertEquals(host.activity.getString(R.string.execSuccessViewOutStr), toast());
    }

    private static int intAt(RandomAccessFile file, long offset) throws IOException {
        file.seek(offset);
        return Integer.reverseBytes(file.readInt());
    }

    @Test
    public void appendingWavDataUpdatesTheHeaderSizes() throws Exception {
        // ffmpeg writes a LIST (metadata) chunk between "fmt " and "data".
        String[] parts = new String[3];
        for (int i = 0; i < 3; i++) {
            parts[i] = new File(tmp.getRoot(), i + ".wav").getPath();
            run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + (i + 1),
                    "-ar", "16000", "-ac", "1", "-acodec", "pcm_s16le", parts[i]);
        }
        long header = new File(parts[0]).length() - 32000;
        assertTrue(header > 44);
        String merged = new File(tmp.getRoot(), "merged.wav").getPath();
        assertEquals(header + 32000, WavMergeUtils.appendWavData(parts[0], merged, true));
        assertEquals(64000, WavMergeUtils.appendWavData(parts[1], merged, false));
        assertEquals(96000, WavMergeUtils.appendWavData(parts[2], merged, false));
        try (RandomAccessFile file = new RandomAccessFile(merged, "r")) {
            assertEquals(header + 192000, file.length());
            assertEquals(file.length() - 8, intAt(file, 4));
            assertEquals(192000, intAt(file, header - 4));
        }
        assertEquals(6.0, decodedSeconds(merged), 0.01);
    }
}
