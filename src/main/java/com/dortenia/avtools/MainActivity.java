/*
 * Hosts the app's five tab pages and serves as a process-wide hub: instance, viewPager and ffmpeg
 * are static fields set here and read by other classes, such as the input adapter. Setup waits for
 * the read-storage permission. When it is already granted, onCreate runs initNativeLib at once;
 * otherwise onRequestPermissionsResult runs it after the grant, and until then the pager, instance
 * and ffmpeg stay unset. Each onResume refreshes the work directories and audio list and starts
 * logcat capture once per process. Activity results are passed to every registered
 * ActivityListener rather than handled here.
 */
package com.dortenia.avtools;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.dortenia.avtools_pro.R;
import com.dortenia.libffmpeg.FFmpeg;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

	private SlidingTabLayout tabLayout;
	public static ViewPager viewPager;
	public static MainActivity instance;

	public static FFmpeg ffmpeg;

    /**
     * Static, so it is shared across activity instances; listeners join and leave through the two
     * methods below.
     */
    protected static Set<ActivityListener> activityListeners = Collections.synchronizedSet(
                                                new HashSet<ActivityListener>(4, .75f));

	private List<Fragment> fragments;

	private List<String> tabTitles;
	// Static: one logcat process per app process, not one per activity instance.
	private static Thread logThread = null;


    private AudioFragment audioFragment;
    private Voice2TextFragment voice2TextFragment;
	private TTSFragment ttsFragment;
	private OutputFragment outputFragment;
	private SettingFragment settingFragment;


    public void addActivityListener(ActivityListener l) {
        activityListeners.add(l);
    }

    public void removeActivityListener(ActivityListener l) {
        activityListeners.remove(l);
    }

    /**
     * Saved in this activity's private preferences, and commit writes synchronously; isHuaweiMode
     * returns true when the key has never been written.
     */
    public void setHuaweiMode(boolean b) {
        SharedPreferences p = this.getPreferences(this.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean("huaweimode", b);
        e.commit();
    }

    public boolean isHuaweiMode() {
        return this.getPreferences(this.MODE_PRIVATE).getBoolean("huaweimode", true);
    }

    /**
     * Formats today as yyyyMMdd and compares the strings against a fixed cutoff; fixed-width
     * digits make string order match date order, so any day on or after the cutoff returns false.
     */
    public static boolean isWithinTrialPeriod() {
	    boolean ret = true;
        String currentDateandTimeStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (currentDateandTimeStr.compareTo("20180707") >= 0) {
            ret = false;
        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every listener receives every result and must filter by request code itself, for example
        // 1 from the adapter's audio picker and 2 from its file chooser.
        for (ActivityListener activityListener : activityListeners) {
            activityListener.onActivityResult(requestCode, resultCode, data);
        }
    }


	@Override
	public void onBackPressed() {
		// Leaves at once when TTSFragment.ttsText is null; otherwise it asks first, and only the
		// yes button finishes the activity.
		if (TTSFragment.ttsText == null) {
			super.onBackPressed();
		} else {
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.execExitConfirmStr))
					.setPositiveButton(getString(R.string.yesStr), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setNegativeButton(getString(R.string.noStr), null)
					.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
        // Request code 13 links this request to the check in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    13);
        } else {
            initNativeLib();
		}
        // Can only clear registered, never set it; it stays true only while both the cutoff check
        // and the stored mode flag hold.
        if (Constant.registered) {
            Constant.registered = isWithinTrialPeriod() && isHuaweiMode();
        }
	}


	private void initNativeLib() {
		// instance is assigned only here, so it stays null until the storage permission is
		// granted.
		instance = this;
		tabLayout = (SlidingTabLayout) findViewById(R.id.tab_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		setupViewPager();

		PackageManager pm = getPackageManager();
		int ret = 0;
		PackageInfo info = null;
		// Stores the app's data dir in Utils.storageDir and the last-update time, formatted as
		// yyyyMM, in Constant.versionDate; if the lookup throws, both keep their earlier values.
		try {
			info = pm.getPackageInfo(getPackageName(), 0);
			Utils.storageDir = info.applicationInfo.dataDir;
			long lastInstall = info.lastUpdateTime;

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(lastInstall);
			Constant.versionDate = sdf.format(gc.getTime());

		} catch (Exception e) {
			e.printStackTrace();
		}
		// initlib runs only when a data dir is known; otherwise ret stays 0, and FFmpeg.initCode
		// records whichever value results.
		if (Utils.storageDir != null)
			ret = avtools.initlib(this, Utils.storageDir);
		FFmpeg.initCode = String.valueOf(ret);
		ffmpeg    = FFmpeg.getInstance(getBaseContext());
	}

	/**
	 * Sets the log path, then on a background thread deletes the old log if it is larger than
	 * Utils.maxFileSize, clears logcat's buffer and starts logcat writing timed lines to that
	 * file. exec does not wait, so the thread ends quickly while the logcat process keeps running.
	 */
	private void startLogging() {
		Log.d(Utils.logTag, "avtools directory is " + Utils.workDir);
		Utils.logFilePath = Utils.workDir + "/avtools.log";
		logThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					File file = new File(Utils.logFilePath);
					if (file.isFile() && file.exists() && file.length() > Utils.maxFileSize)
						file.delete();
					Runtime.getRuntime().exec("logcat -c");
					String cmd = "logcat -v time -f " + Utils.logFilePath;
					Runtime.getRuntime().exec(cmd);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		logThread.start();
		Log.d(Utils.logTag, getString(R.string.versionStr) + Constant.versionName);
	}


	/**
	 * fragments and tabTitles are filled in the same order, so index i of one titles index i of
	 * the other. The offscreen limit of 6 is above the five pages, so each fragment stays alive
	 * once created.
	 */
	private void setupViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
        audioFragment = new AudioFragment();
        voice2TextFragment = new Voice2TextFragment();
        ttsFragment = new TTSFragment();
		outputFragment = new OutputFragment();
		settingFragment = new SettingFragment();

		fragments = new ArrayList<Fragment>();
        fragments.add(audioFragment);
        fragments.add(voice2TextFragment);
        fragments.add(ttsFragment);
		fragments.add(outputFragment);
        fragments.add(settingFragment);

		tabTitles = new ArrayList<String>();
		tabTitles.add(getString(R.string.audioTabStr));
		tabTitles.add(getString(R.string.Voice2TxtTabStr));
		tabTitles.add(getString(R.string.ttsTabStr));
		tabTitles.add(getString(R.string.outputTabStr));
		tabTitles.add(getString(R.string.settingTabStr));
		MainFragmentPagerAdapter adapter = new MainFragmentPagerAdapter(getFragmentManager());
		viewPager.setAdapter(adapter);
		this.viewPager.setOffscreenPageLimit(6);
		tabLayout.setViewPager(viewPager);
	}


	public class MainFragmentPagerAdapter extends FragmentPagerAdapter {

		public MainFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return tabTitles.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index in range, though getCount already limits positions to the
			// number of titles.
			return tabTitles.get(position % tabTitles.size());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a grant for request 13 starts setup; a denial leaves the layout without a pager
		// adapter.
		if (requestCode == 13 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initNativeLib();
		}
	}
	
	@Override
	protected void onResume() {
		Log.d(Utils.logTag, "MainAcivity:onResume: start");
		
		super.onResume();

        // Runs on every resume before Utils.workDir is used; without writable storage it stops
        // before refreshing the list or starting the log.
        Utils.initWorkDirs();
		if (!Utils.storageWritable) {
			Utils.showToastById(this, R.string.nostorageAccessStr);
			return;
		}
		Utils.refreshAudioList();
		// logThread is static, so capture starts once per process, even when the activity is
		// recreated.
		if (logThread == null) {
			startLogging();
		}

	}


    public static interface ActivityListener {
        public void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
