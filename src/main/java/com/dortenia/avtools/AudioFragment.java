/*
 * Audio-conversion page that drives a bound conversion service through a static binder shared by
 * all instances. Once connected, the binder gets this page's callback; if a job is already
 * running, a background task waits for the views and then restores the input list and progress
 * from the service. Pressing run either offers to cancel a running job, recognized by the button's
 * text, or asks for an output name. confirmFileName cleans that name and startAddFilesTask passes
 * the inputs and settings to the binder and starts the service. Callbacks then update progress
 * and, on a message, hand the output file onward.
 */
package com.dortenia.avtools;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dortenia.avtools_pro.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 音频转换页面
 */
public class AudioFragment extends InputFragment {
    //转换服务的Binder
    public static ConvertService.ConvertServiceBinder convertBinder;
    //服务连接
    private ServiceConnection serviceConnection = new ServiceConnection() {
        //连接服务成功指向实际的局部serviceBinder对象
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is kept in a static field, so it is shared by every instance of this
            // page, and onServiceDisconnected leaves it set.
            convertBinder = (ConvertService.ConvertServiceBinder) iBinder;
            convertBinder.setCallback(serviceCallback);
            // When no conversion is running there is no service state to restore, so the UI keeps
            // its defaults.
            if (!convertBinder.isConverting())
                return;
            //用AsyncTask的共用线程池启动更新Convert active Audio界面ui，更新多媒体数据
            new UpdateConvertActivityUIASyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    //server Callback。给convertBinder对象使用，赋值这些变量
    private ConvertService.ConvertServiceCallback serviceCallback = new ConvertService.ConvertServiceCallback() {
        @Override
        public void onProgressSet(int current, int total) {
            // Callbacks can arrive after the page is detached; these checks stop getString and
            // view updates from running then, when getString would throw.
            if (getActivity() == null)
                return;
            if (!isAdded())
                return;
            if (progressBar != null) {
                // Both values come straight from the service, e.g. current 3 and total 10 fill 30%
                // of the bar.
                progressBar.setProgress(current);
                progressBar.setMax(total);
                progressBar.setVisibility(View.VISIBLE);
            }
            if (execButton != null) {
                // The transcoding label is what onInputReady checks to decide that a press means
                // cancel.
                execButton.setText(getString(R.string.execTranscodeStr));
            }
        }

        @Override
        public void onMessage(String message) {
            if (getActivity() == null)
                return;
            if (!isAdded())
                return;
            // A message ends the job from this page's view: the bar hides and the button returns
            // to the normal run label, so the next press prompts for a new conversion.
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (execButton != null)
                execButton.setText(getString(R.string.execStr));
            Utils.showToast(activity, message);
            // When the service reports an output file name, it is passed to the output page's
            // static receiver.
            String outFileName = convertBinder.getOutputFileName();
            if (outFileName != null)
                OutputFragment.receiveNewFile(outFileName);
        }

        @Override
        public void onProgressChanged(int current, int total) {
            if (getActivity() == null)
                return;
            if (!isAdded())
                return;
            // Reuses onProgressSet for the bar and button, then redraws the input list.
            onProgressSet(current, total);
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    };

    //确认输出文件名
    private void confirmFileName(EditText editText, DialogInterface dialog, int mixMode) {
        String fname = editText.getText().toString();
        // An empty name returns before anything is validated or started.
        if (fname.isEmpty()) {
            Utils.showDialog(dialog);
            return;
        }
        // Colons, commas, semicolons (ASCII and full-width), line breaks and spaces each become a
        // hyphen, then the selected format's extension is added; e.g. "my song, v2" with extension
        // mp3 becomes "my-song--v2.mp3".
        fname = fname.replaceAll(":|,|;|，|；|\n|\r| ", "-") + "." + SettingFragment.formatExtensions[SettingFragment.formatIndex]; //cleanup
        // The name becomes a full path before validation, so checkFileName sees the final
        // location.
        fname = Utils.buildWorkPath(fname);
        if (!Utils.checkFileName(activity, fname)) {
            Utils.showToastById(activity, R.string.invalidFileNameStr);
            Utils.hideDialog(dialog);
            return;
        }
        Utils.showDialog(dialog);
        // The chosen mode is written to the shared setting, which startAddFilesTask reads back: 0
        // from the positive button, 1 from the mix button.
        SettingFragment.mixMode = mixMode;
        startAddFilesTask(fname);
    }

    //设置转换输入并启动转换服务
    private void startAddFilesTask(String fileName) {
        // Quality, format and mix mode are read from the shared settings at call time, so the job
        // uses the values current when the name was confirmed.
        int currentQualityIndex = SettingFragment.qualityIndex;
        int currentFormatIndex = SettingFragment.formatIndex;
        int currentMixMode = SettingFragment.mixMode;
        // Inputs must be on the binder before startService; this relies on the service connection
        // having already set convertBinder.
        convertBinder.setConvertInput(inputItems, fileName, currentFormatIndex, currentQualityIndex, currentMixMode, true);

        // Starting the service as well as binding it keeps it running apart from this page's
        // binding.
        Intent i = new Intent();
        i.setClass(activity, ConvertService.class);
        activity.startService(i);
    }

    /**
     * Shows a yes/no dialog. Yes calls cancelConvert on the binder; no only closes the dialog.
     */
    public void showCancelConfirm() {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage(getString(R.string.execConfirmStr));
        b.setPositiveButton(getString(R.string.yesStr), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                convertBinder.cancelConvert();
            }
        });
        b.setNegativeButton(getString(R.string.noStr), null);
        b.show();
    }

    //输入就绪
    @Override
    public void onInputReady() {
        // While a conversion runs, the button carries the transcoding label, so a press offers
        // cancellation instead of a new job.
        if (execButton.getText().toString().equals(getString(R.string.execTranscodeStr))) {
            this.showCancelConfirm();
            return;
        }
        // If Utils.isBusy reports true, only a toast is shown and no dialog opens.
        if (Utils.isBusy()) {
            Utils.showToastById(activity, R.string.noActionInConvertionStr);
            return;
        }

        final EditText editText = new EditText(activity);//构建信息框
        String message = activity.getString(R.string.convertFileNmaeStr);
        String defaultValue;
        if (inputItems.size() > 0) {
            // The default name is the first input's base name, the tab label and a random number
            // from 0 to 9999, e.g. "track-<label>-4821".
            int r = (int) (Math.random() * 10000);
            defaultValue = Utils.getBaseName(inputItems.get(0).filePath) + "-" + getString(R.string.audioTabStr) + "-" + r;
        } else {
            // Locale.ENGLISH keeps the timestamp digits ASCII whatever the device locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss", Locale.ENGLISH);

            defaultValue = format.format(new Date()) + "-" + getString(R.string.audioTabStr);
        }//文件名称

        editText.setText(defaultValue);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);//可取消
        builder.setView(editText);
        builder.setMessage(message);

        int leftBtnId;
        // With two or more inputs the positive button becomes the concatenate choice and a neutral
        // mix button is added; a single input gets a plain OK.
        if (inputItems.size() > 1) {
            leftBtnId = R.string.concatModeStr;
        } else {
            leftBtnId = R.string.okStr;
        }
        builder.setPositiveButton(activity.getString(leftBtnId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmFileName(editText, dialog, 0);
            }
        });

        if (inputItems.size() > 1) {
            builder.setNeutralButton(activity.getString(R.string.mixModeStr), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmFileName(editText, dialog, 1);
                }
            });
        }
        builder.setNegativeButton(activity.getString(R.string.cancelStr), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.showDialog(dialog);
            }
        });
        builder.create().show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(Utils.logTag, "AudioFragement: onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate, and the service's hold on this page.
        if (convertBinder != null)
            convertBinder.setCallback(null);
        activity.unbindService(serviceConnection);
        Log.d(Utils.logTag, "AudioFragement: onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(Utils.logTag, "AudioFragment:onCreateView");
        // Allows adding inputs from a directory and clears the save-all callback before initViews
        // builds the page from the inflated layout.
        allowAddFromDir = true;
        saveAllCallback = null;
        View v = inflater.inflate(R.layout.activity_audiotranscode, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        //绑定服务
        Intent i = new Intent(getActivity(), ConvertService.class);
        // Binding creates the service if it is not already running.
        getActivity().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);/*绑定此活动的指定的服务serviceConnection*/
    }

    //正在运行 active卡片更新
    //简单异步任务，doInBackground中等待界面控件就绪，onPostExecute把服务中的数据更新到ui中
    public class UpdateConvertActivityUIASyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            //采用循环方法，如果progressbar、execButton、adapter都在60s内赋值的话，直接运行结束
            for (int maxSecs = 60; maxSecs > 0 && (progressBar == null || execButton == null || adapter == null); maxSecs--) {
                try {
                    // Polls once per second, at most 60 times, until the views from onCreateView
                    // exist; an interruption is only logged and the wait goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // onPostExecute runs even if the wait ran out with some views still null, which is why
            // it checks each one.
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The page's input list is replaced by the service's list so the UI shows the files
            // being converted; the input button is hidden when that list is not empty.
            inputItems = convertBinder.getInputList();//创建新列表，从convertBinder中得到数据
            if (inputItems != null && inputItems.size() > 0 && inputButton != null)
                inputButton.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.setItems(inputItems);
                adapter.notifyDataSetChanged();//这是一个制动回调机制，当数据发生改变时自动更新
            }
            if (progressBar != null) {
                // The bar is filled from the binder's stored totals, the same way onProgressSet
                // does for live updates.
                int total = convertBinder.getProgressTotal();
                int current = convertBinder.getProgressCurrent();
                progressBar.setProgress(current);
                progressBar.setMax(total);
                progressBar.setVisibility(View.VISIBLE);
            }
            if (execButton != null) {
                // The transcoding label marks the job as running, so the next press offers
                // cancellation.
                execButton.setText(getString(R.string.execTranscodeStr));
            }
        }
    }
}
