/*
 * Shows a screen of buttons, each opening a download page for another app through whatever handles
 * web links. onCreate inflates the layout, makes the toolbar's navigation icon finish the screen,
 * and registers this activity as the click listener for all six buttons. onClick maps the tapped
 * button's id to a web address and starts an ACTION_VIEW intent for it.
 */
package com.dortenia.avtools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dortenia.avtools_pro.R;

public class MoreSWActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private Button   chat2pdfButton;
    private Button   wxvExporterButton;
    private Button   mpAudioButton;
    private Button   miracastButton;
    private Button   puzzleButton;
    private Button   avtoolsButton;



    /**
     * One listener serves all six buttons and tells them apart by view id; each id has its own
     * address.
     */
    @Override
    public void onClick(View v) {
        String url = null;
        switch (v.getId()) {
            case R.id.btnChat2pdf:
                url = "http://sj.qq.com/myapp/detail.htm?apkName=com.dortenia.chat2pdf";
                break;

            case R.id.btnWxvExporter:
                url = "http://www.coolapk.com/apk/com.dortenia.wxvexporter";
                break;

            case R.id.btnMpAudio:
                url = "http://www.coolapk.com/apk/com.dortenia.mpaudio";
                break;

            case R.id.btnPuzzle:
                url = "http://shouji.baidu.com/game/9665412.html";
                break;

            case R.id.btnavtools:
                url = "http://www.coolapk.com/apk/com.dortenia.avtools";
                break;

            case R.id.btnMiracast:
                url = "http://www.coolapk.com/apk/com.dortenia.miracastplayer";
                break;
        }
        // Parsing the address and using ACTION_VIEW leaves the choice of app to the system,
        // typically a browser or app store.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.d(Utils.logTag, "MoreSWActivity:onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_moresw);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; the listener below finishes this activity, so tapping it returns to
        // the screen that opened it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                finish();
			}
		});


        // Each button is looked up once and then given this activity as its shared click listener.
        chat2pdfButton   = (Button) findViewById(R.id.btnChat2pdf);
        wxvExporterButton = (Button) findViewById(R.id.btnWxvExporter);
		mpAudioButton = (Button) findViewById(R.id.btnMpAudio);
		miracastButton = (Button) findViewById(R.id.btnMiracast);
		puzzleButton = (Button) findViewById(R.id.btnPuzzle);
		avtoolsButton = (Button) findViewById(R.id.btnavtools);
        chat2pdfButton.setOnClickListener(this);
        wxvExporterButton.setOnClickListener(this);
		mpAudioButton.setOnClickListener(this);
		miracastButton.setOnClickListener(this);
		puzzleButton.setOnClickListener(this);
		avtoolsButton.setOnClickListener(this);

	}

	/**
	 * The title is set here, after onCreate has made the toolbar the action bar, rather than
	 * during onCreate.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (toolbar != null) {
            toolbar.setTitle(getString(R.string.moreSoftStr));
		}
	}
	@Override
	public void onDestroy() {
        Log.d(Utils.logTag, "MoreSWActivity:onDestroy");
		
		super.onDestroy();
	}

}
