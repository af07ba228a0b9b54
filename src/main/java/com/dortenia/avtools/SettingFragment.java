/*
 * Holds the settings in static fields that other classes read, shows them in spinners and 0..9
 * seek bars, and writes each change to both the field and the default shared preferences under one
 * key. onCreate must run before onCreateView and before anything reads the fields, because it
 * loads the engine and voice arrays and the stored values; until then the fields keep their
 * initializers. Each control is tied to a key string, and setValue routes that key to the matching
 * field.
 */
package com.dortenia.avtools;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortenia.avtools_pro.R;

import java.util.UUID;

/**
 * The settings tab. The static fields are read by the other tabs; onCreate loads them from the
 * preferences, and each control stores its value back when the user changes it.
 */
public class SettingFragment extends Fragment {

    /**
     * Extensions for the output formats, picked by formatIndex; index 0 gives "mp3".
     */
    public static String[] formatExtensions = new String[] { "mp3", "m4a", "amr", "wav" };
    public static int formatIndex = 0;
    /**
     * The initial values match the fallbacks that onCreate passes to getIntPref.
     */
    public static int qualityIndex = 1;
    /**
     * Set by AudioFragment for each conversion: 0 concatenates, 1 mixes.
     */
    public static int mixMode = 0;
    /**
     * 0 sorts added files by modification time, 1 by name.
     */
    public static int fileSortOrder = 0;
    /**
     * Row of engineNames and voiceEntries chosen for synthesis.
     */
    public static int selectedIndex = 0;
    /**
     * Both are filled from resources in onCreate; selectVoice indexes engineNames, so they must be
     * loaded first.
     */
    public static String[] engineNames;
    public static String[] voiceEntries;
    /**
     * Baidu voice 0..3, the digit after "baidu" of the chosen engine name.
     */
    public static int voiceType = 0;
    /**
     * Levels 0..9, 5 in the middle.
     */
    public static int speechSpeed = 5;
    public static int speechPitch = 5;
    public static int speechVolume = 5;
    /**
     * Null until onCreate reads or creates it.
     */
    public static String deviceId;

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Loaded before the selectVoice call below, which reads engineNames.
        engineNames = getActivity().getResources().getStringArray(R.array.settingEngineArray);
        voiceEntries = getActivity().getResources().getStringArray(R.array.settingVoiceArray);
        formatIndex = Utils.getIntPref(prefs, "PARAM_FORMAT_INDEX", 0);
        qualityIndex = Utils.getIntPref(prefs, "PARAM_QUALITY_INDEX", 1);
        fileSortOrder = Utils.getIntPref(prefs, "PARAM_SORT_ORDER", 0);
        // Goes through selectVoice so that voiceType follows the stored engine; the stored index
        // must lie within engineNames.
        selectVoice(Utils.getIntPref(prefs, "PARAM_VOICE_INDEX", 0));
        speechSpeed = Utils.getIntPref(prefs, "PARAM_SPEECH_SPEED", 5);
        speechPitch = Utils.getIntPref(prefs, "PARAM_SPEECH_PITCH", 5);
        speechVolume = Utils.getIntPref(prefs, "PARAM_SPEECH_VOLUME", 5);
        // A random id is made once and kept, so the device keeps the same id.
        deviceId = prefs.getString("PARAM_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is stored before onCreate returns.
            prefs.edit().putString("PARAM_DEVICE_ID", deviceId).commit();
        }
    }

    private static void selectVoice(int index) {
        selectedIndex = index;
        // A name such as "baidu3" gives voiceType 3 from the text after its first five characters;
        // an engine without "baidu" leaves voiceType at its previous value.
        String engine = engineNames[index];
        if (engine.contains("baidu")) {
            voiceType = Integer.valueOf(engine.substring(5));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting, container, false);

        // Each control gets the current static value and the key under which its changes are
        // saved.
        setupSpinner(root, R.id.formatSpinner, formatIndex, "PARAM_FORMAT_INDEX");
        setupSpinner(root, R.id.qualitySpinner, qualityIndex, "PARAM_QUALITY_INDEX");
        setupSpinner(root, R.id.sortSpinner, fileSortOrder, "PARAM_SORT_ORDER");
        setupSpinner(root, R.id.voiceSpinner, selectedIndex, "PARAM_VOICE_INDEX");
        setupSeekBar(root, R.id.speedSeekBar, speechSpeed, "PARAM_SPEECH_SPEED");
        setupSeekBar(root, R.id.pitchSeekBar, speechPitch, "PARAM_SPEECH_PITCH");
        setupSeekBar(root, R.id.volumeSeekBar, speechVolume, "PARAM_SPEECH_VOLUME");

        TextView regStateText = (TextView) root.findViewById(R.id.regStateText);
        // Shows the registration state as Constant.registered holds it when the view is built; the
        // text is not refreshed later.
        regStateText.setText(getString(R.string.settingRegStateStr)
                + getString(Constant.registered ? R.string.settingRegisteredStr : R.string.settingUnregisteredStr));
        TextView deviceIdText = (TextView) root.findViewById(R.id.deviceIdText);
        deviceIdText.setText(getString(R.string.settingDeviceIdStr) + deviceId);

        Button moreSoftButton = (Button) root.findViewById(R.id.moreSoftButton);
        moreSoftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MoreSWActivity.class));
            }
        });
        return root;
    }

    private void setupSpinner(View root, int id, int value, final String key) {
        Spinner spinner = (Spinner) root.findViewById(id);
        spinner.setSelection(value);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                // The position itself is stored as the value, so the order of each spinner's items
                // defines what its index means.
                setValue(key, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupSeekBar(View root, int id, int value, final String key) {
        SeekBar seekBar = (SeekBar) root.findViewById(id);
        // Caps the bar at the 0..9 level range of the speech fields; the stored value becomes the
        // progress directly.
        seekBar.setMax(9);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user changes are saved, and every step of a drag is stored, not just its
                // end.
                if (fromUser) {
                    setValue(key, progress);
                }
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
     * Sets the static field kept under key and stores the value.
     */
    private void setValue(String key, int value) {
        // The key strings must match those passed to setupSpinner and setupSeekBar; an unmatched
        // key changes no field but is still stored.
        switch (key) {
            case "PARAM_FORMAT_INDEX":
                formatIndex = value;
                break;
            case "PARAM_QUALITY_INDEX":
                qualityIndex = value;
                break;
            case "PARAM_SORT_ORDER":
                fileSortOrder = value;
                break;
            case "PARAM_VOICE_INDEX":
                // A voice change also recomputes voiceType.
                selectVoice(value);
                break;
            case "PARAM_SPEECH_SPEED":
                speechSpeed = value;
                break;
            case "PARAM_SPEECH_PITCH":
                speechPitch = value;
                break;
            case "PARAM_SPEECH_VOLUME":
                speechVolume = value;
                break;
        }
        // apply writes in the background, unlike the commit used for the device id.
        Utils.putIntPref(prefs, key, value);
    }
}
