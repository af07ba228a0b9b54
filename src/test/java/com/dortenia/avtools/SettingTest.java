package com.dortenia.avtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortenia.avtools_pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private Host host;

    @Before
    public void setUp() {
        Constant.registered = false;
        Utils.audioFileList.clear();
        TTSFragment.ttsText = null;
    }

    private void openSettings() {
        host = Host.launch();
        shadowOf(host.activity).clearNextStartedActivities();
        MainActivity.viewPager.setCurrentItem(4);
        host.idle();
    }

    private void restart() {
        host.controller.pause().stop().destroy();
        openSettings();
    }

    private Spinner spinner(int id) {
        return (Spinner) host.activity.findViewById(id);
    }

    private void choose(int id, int row) {
        spinner(id).setSelection(row);
        host.idle();
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    private <T> T fragment(Class<T> type) {
        for (Fragment fragment : host.activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test
    public void formatAndQualitySurviveRestartAndReachTheNextConversion() throws Exception {
        openSettings();
        choose(R.id.formatSpinner, 1);
        choose(R.id.qualitySpinner, 1);
        restart();
        assertEquals(1, spinner(R.id.formatSpinner).getSelectedItemPosition());
        assertEquals(1, spinner(R.id.qualitySpinner).getSelectedItemPosition());

        File input = new File(Environment.getExternalStorageDirectory(), "in.wav");
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
                "-ar", "8000", input.getPath());
        AudioFragment audio = fragment(AudioFragment.class);
        audio.onActivityResult(2, Activity.RESULT_OK, new Intent()
                .putExtra("filechoose-nfile", false).putExtra("filechoose-file", input.getPath()));
        host.idle();
        audio.execButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("out");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        File output = new File(Utils.workDir, "out.m4a");
        host.waitFor(() -> Utils.audioFileList.contains(output.getPath()), 120);
        assertEquals("codec_name=aac\nsample_rate=44100\nchannels=2\n", run("ffprobe", "-v", "error",
                "-show_entries", "stream=codec_name,sample_rate,channels", "-of", "default=nw=1", output.getPath()));
    }

    @Test
    public void voiceOfEachFamilyPicksItsEngine() throws Exception {
        openSettings();
        TTSFragment tts = fragment(TTSFragment.class);
        Method selectEngine = TTSFragment.class.getDeclaredMethod("selectEngine");
        selectEngine.setAccessible(true);
        int[] rows = {0, 4, 7, 9};
        String[] engines = {"xunfei", "baidu", "ali", "youtu"};
        for (int i = 0; i < rows.length; i++) {
            choose(R.id.voiceSpinner, rows[i]);
            assertEquals(engines[i], selectEngine.invoke(tts));
            if (i == 1) {
                assertEquals(2, SettingFragment.voiceType);
            }
        }
    }

    @Test
    public void moreSoftwareOpensSixLinksAndUpArrowCloses() {
        openSettings();
        host.activity.findViewById(R.id.moreSoftButton).performClick();
        Intent open = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(MoreSWActivity.class.getName(), open.getComponent().getClassName());
        MoreSWActivity more = Robolectric.buildActivity(MoreSWActivity.class, open).setup().get();

        int[] buttons = {R.id.btnChat2pdf, R.id.btnWxvExporter, R.id.btnMpAudio, R.id.btnMiracast,
                R.id.btnPuzzle, R.id.btnavtools};
        Set<String> links = new HashSet<String>();
        for (int id : buttons) {
            more.findViewById(id).performClick();
            Intent view = shadowOf(more).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith("http://"));
            links.add(view.getDataString());
        }
        assertEquals(6, links.size());

        Toolbar toolbar = (Toolbar) more.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(more.isFinishing());
    }

    @Test
    public void showsKeptDeviceIdAndUnregistered() {
        openSettings();
        String id = SettingFragment.deviceId;
        assertFalse(id.isEmpty());
        assertEquals(host.activity.getString(R.string.settingDeviceIdStr) + id, text(R.id.deviceIdText));
        assertEquals(host.activity.getString(R.string.settingRegStateStr)
                + host.activity.getString(R.string.settingUnregisteredStr), text(R.id.regStateText));
        restart();
        assertEquals(host.activity.getString(R.string.settingDeviceIdStr) + id, text(R.id.deviceIdText));
        assertFalse(Constant.registered);
    }
}
