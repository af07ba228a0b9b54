/*
 * Hosts a file chooser fragment and returns the chosen path to the caller. onCreate reads the
 * multifile extra, adds the chooser and gets an FFmpeg instance. In single-file mode onSelect
 * rejects paths with no audio stream; otherwise it returns the path and mode flag with RESULT_OK,
 * while Back returns RESULT_CANCELED.
 */
package com.dortenia.avtools;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.widget.Toast;

import com.dortenia.avtools_pro.R;
import com.dortenia.libffmpeg.FFmpeg;

import ir.sohreco.androidfilechooser.ExternalStorageNotAvailableException;
import ir.sohreco.androidfilechooser.FileChooser;

public class FileChooserActivity extends AppCompatActivity implements FileChooser.ChooserListener{
    static{
        // Allows vector drawables to be loaded from resources; it is set once, when the class
        // loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Static, so one FFmpeg instance is shared by all instances of this activity.
     */
    static private FFmpeg ffmpeg;

    private boolean multiFile = false;
    private void showFileChooser(){
        FileChooser.Builder builder = new FileChooser.Builder(FileChooser.ChooserType.FILE_CHOOSER,this);
        builder.setMultipleFileSelectionEnabled(multiFile);
        try{
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.file_chooser_fragment_container_framelayout,builder.build())
                    .commit();
        }catch (ExternalStorageNotAvailableException e ){
            // Without external storage the chooser is not shown and only a toast appears.
            Toast.makeText(this, "There is no external storage available on this device.",Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    //选中文件后的回调
    @Override
    public void onSelect(String path) {
        // Only single-file picks are checked for an audio stream; in multi-file mode the path is
        // returned unchecked.
        if (!multiFile && !Utils.hasAudioStream(path,ffmpeg)){
            Utils.showToastById(this,R.string.notAudioStr);
            return;
        }
        Intent data = new Intent();
        // The caller reads the mode flag and the path under these two keys.
        data.putExtra("filechoose-nfile",multiFile);
        data.putExtra("filechoose-file",path);
        setResult(RESULT_OK,data);
        finish();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filechooser);
        Intent it = this.getIntent();
        multiFile = it.getBooleanExtra("multifile",false);
        showFileChooser();
        ffmpeg = FFmpeg.getInstance(getBaseContext());
    }
}
