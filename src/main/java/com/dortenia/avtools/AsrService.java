/*
 * Runs speech recognition over a media file as an Android service. onStartCommand takes the file,
 * start offset, duration and an optional result index to redo from the intent, or after a system
 * restart resumes after the last stored result. startAudio2Wav either reuses a cached wav or
 * transcodes the input with FFmpeg, and then launches ASRAsyncTask. The task cuts the wav into
 * segments, sends each one to the engine chosen by the PARAM_ENGINE_TYPE preference, and stores
 * each text in both the database and the in-memory result list. Progress and run state live in
 * static fields shared by the task and the binder, which bound clients use to read results, poll
 * progress, register a callback and cancel.
 */
package com.dortenia.avtools;

import static com.dortenia.avtools.Utils.logTag;
import static com.dortenia.avtools.Utils.transcodeDir;
import static com.dortenia.avtools.Utils.voice2TxtPcmPath;
import static com.dortenia.avtools.Utils.voice2TxtWavPath;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.dortenia.avtools.huawei.AkskDemo;
import com.dortenia.avtools_pro.R;
import com.dortenia.libffmpeg.CommandResult;
import com.dortenia.libffmpeg.ExecuteBinaryResponseHandler;
import com.dortenia.libffmpeg.FFmpeg;
import com.dortenia.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.util.ArrayList;

public class AsrService extends Service {
    /**
     * Set in onCreate; cancelAsr, transcoding and segment cutting all use it, so binder calls rely
     * on onCreate having run.
     */
    private FFmpeg ffmpeg = null;
    private SharedPreferences prefs;

    private AsrServiceBinder binder = new AsrServiceBinder();
    /**
     * Gives bound clients direct access to the outer service's fields; nothing is copied.
     */
    public class AsrServiceBinder extends Binder { 
        /**
         * Returns the live list that saveResult appends to on the main thread, so new items show
         * up in it without calling again.
         */
        public ArrayList<AsrResultItem> getAsrResultList(){
            Log.d(logTag, "AsrService: getAsrResultList");
            return resultItems; 
        }
        /**
         * Only the database row changes here; the list holds the same object the client edited, if
         * it came from this list.
         */
        public void updateAsrDB(AsrResultItem item){
            Log.d(logTag, "AsrService: updateAsrDB");
            dbHelper.updateItem(item);
        }
        /**
         * Passing null stops all callbacks; onUnbind also clears it.
         */
        public void setCallback(AsrServiceCallback cb){ 
            callback = cb; 
        } // set callback
        public String getAsrFileName() {
            Log.d(logTag, "AsrService: getAsrFileName");
            return currentFileName;
        }
        /**
         * Empties the database and the list together so they agree; new item indices then restart
         * from zero because saveResult takes them from the list size.
         */
        public void clearAsrDB() {
            Log.d(logTag, "AsrService: clearAsrDB");
            dbHelper.clearItems();
            resultItems.clear();
        }

        /**
         * Cancelling with interruption lets checkCancelled stop the segment loop; the task's
         * onCancelled then runs resetState, which posts its own message as well.
         */
        public void cancelAsr() {
            Log.d(logTag, "AsrService: cancelAsr()");
            ffmpeg.killRunningProcesses();
            if(asrTask != null){
                asrTask.cancel(true);
                asrTask = null;
            }
            if(callback != null) {
                callback.onAsrMessage(getString(R.string.execCanceledStr));
            }
        }

        public boolean isAsrRunning() {
            Log.d(logTag, "AsrService: asrIsRunning()");
            // While the input is converted to wav (asrStarted) the run counts as running. After
            // resetState, currentFileName is null and totalDuration is 0, so this reports false
            // even if a task object remains.
            if (!asrStarted && ((asrTask == null) || (asrTask.isCancelled()) || currentFileName == null || totalDuration == 0)) {
                return false;
            } else {
                return true;
            }
        }

        public int getEngineType() {
            return engineType;
        }

        public int getAsrProgressTotal() {
            Log.d(logTag, "AsrService: asrProgressTotal()");
            return totalDuration;
        }

        public int getAsrProgressCurrent() {
            Log.d(logTag, "AsrService: asrProgressCurrent()");
            return currentOffset;
        }
    };

    /**
     * Static, so these values outlive a single service instance within the process and are shared
     * by the binder and the running task. ASRAsyncTask's constructor sets them and resetState
     * clears them.
     */
    private static String currentFileName = null;
    private static String wavPath = null;
    private static int segmentStart; // ASR start offset position in seconds
    private static int currentOffset; // current ASR position in seconds
    private static int endOffset; // ASR end position in seconds
    private static int totalDuration = 0; // total duration of audio file in seconds
    /**
     * True only from the start of startAudio2Wav until transcoding ends, so isAsrRunning reports a
     * run before any task exists.
     */
    private static boolean asrStarted = false;

    /**
     * segmentLength is the requested cut length and actualInterval the valid length the loop
     * advances by. The constructor resets segmentLength to 58 because a Baidu English run sets it
     * to 29.
     */
    private static int segmentLength = 58, actualInterval = segmentLength;   // interval in second of one audio segment

    /**
     * Null while no client is bound; every call site checks it first.
     */
    private AsrServiceCallback callback = null;
    public interface AsrServiceCallback {
        void onAsrStatus(int currentPos, int totalSeconds, String titleStr);
        void onAsrProgress(int currentPos, int totalSeconds, int resultpos, String titleStr);
        void onAsrMessage(String detailStr);
    }

    /**
     * Created in onCreate; holds the persisted copy of resultItems.
     */
    private AsrDBOpenHelper dbHelper = null;
    /**
     * Loaded from the database in onCreate; the intent's retryitem extra is an index into this
     * list.
     */
    private ArrayList<AsrResultItem> resultItems = new ArrayList<>();

    /**
     * Null when idle; resetState and cancelAsr clear it.
     */
    private ASRAsyncTask asrTask = null;

    // engine types: 0 baidu, 1 unisound, 2 aliyun, 3 huawei aksk, 4 baidu english, 5 xunfei, 6 xunfei english
    private int engineType = 0; // asr engine selection
    private Intent lastIntent = null;
    /**
     * Returns the cached wav path when the task starts at once, or null when transcoding was
     * started or could not start. Callers ignore the value. The cache check compares against
     * totalDuration, so the caller sets that first.
     */
    private String startAudio2Wav(String pathStr, int segmentStart, int segmentDuration, AsrResultItem retryItem) {
        final String inputPathStr, outputWavStr;

        // Baidu engines get 8 kHz audio and the rest 16 kHz; the task cuts segments at the same
        // rate.
        int asrAudioSampleRate = (isBaiduEngine() ? 8000 : 16000);

        Log.d(logTag, "AsrService: startAudio2Wav: start");

        asrStarted = true;

        inputPathStr = pathStr;
        // A cached wav is reused only if its length is within 180 s of the source's; e.g. a 3600 s
        // source with a 3300 s cache differs by 300, so it is transcoded again.
        String reuseFile = Utils.findCachedWav(inputPathStr);
        if(reuseFile != null) {
            int duration = Utils.getAudioDurationSec(reuseFile);
            if(Math.abs(totalDuration - duration) > 180) {
                Log.d(logTag, "startAudio2Wav: audio->wav: file exist with big duration difference");
                reuseFile = null;
            }
        }

        if(reuseFile != null) {
            Log.d(logTag, "startAudio2Wav: use previous wav file");
            // No transcoding happens, so the flag drops at once and the new task carries the
            // running state.
            asrStarted = false;
            asrTask = new ASRAsyncTask(pathStr, reuseFile, segmentStart, segmentDuration, retryItem);
            asrTask.execute();
            return reuseFile;
        } else {
            Log.d(logTag, "startAudio2Wav: audio->wav firstly");
            // The cache name is the input path with slashes replaced by underscores and a leading
            // dot, inside transcodeDir; e.g. /sdcard/a.mp3 becomes ._sdcard_a.mp3 there.
            outputWavStr = transcodeDir + "." + inputPathStr.replace("/", "_"); /* cache file name*/
        }

        // Drops video and writes one channel of 16-bit little-endian PCM at the engine's rate,
        // overwriting any older cache file.
        String argWav[] = {
                "-i", inputPathStr, "-y", "-v", "fatal", "-stats",
                "-threads", "8", "-vn", "-f", "wav", "-acodec", "pcm_s16le",
                "-ac", "1", "-ar", String.valueOf(asrAudioSampleRate), outputWavStr};

        try {
            // convert the input audio to a mono pcm wav file
            ffmpeg.execute(argWav, new ExecuteBinaryResponseHandler() {

                @Override
                public void onProgress(String message) {
                    // Shows the parsed FFmpeg time as progress, at least 1; resultpos -2 marks the
                    // preparation phase rather than a result.
                    currentOffset = Utils.max(1, Utils.parseTimeSeconds(message));
                    if (callback != null) {
                        callback.onAsrProgress(currentOffset, totalDuration, -2, getString(R.string.execPreStr));
                    }
                }

                @Override
                public void onStart() {
                    Log.d(logTag, "Started Audio2Wav");
                    if (callback != null) {
                        callback.onAsrStatus(1, totalDuration, getString(R.string.execPreStr));
                    }
                }

                @Override
                public void onFinish() {
                    Log.d(logTag, "Finished Audio2Wav");
                }

                @Override
                public void onSuccess(String message) {
                    // The freshly transcoded file becomes the task's input; the task's
                    // onPreExecute then takes the wake lock.
                    asrStarted = false;
                    asrTask = new ASRAsyncTask(pathStr, outputWavStr, segmentStart, segmentDuration, retryItem);
                    asrTask.execute();
                }

                @Override
                public void onFailure(String message) {
                    // No task is created on this path, so resetState does not run and the static
                    // offsets stay as set.
                    asrStarted = false;
                    if(callback != null) {
                        callback.onAsrMessage(getString(R.string.execFailStr));
                    }
                    Log.d(logTag, "startAudio2Wav: FAILED with output : "+message);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // A failure to start is only logged; the client gets no message.
            asrStarted = false;
            Log.d(logTag, "Audio2Wav: fail with FFmpegCommandAlreadyRunningException");
        }
        Log.d(logTag, "AsrService: Audio2Wav: return");
        return null;
    }

    /**
     * Engine groups follow the numbering listed at engineType.
     */
    private boolean isBaiduEngine() {
        return (engineType == 0) || (engineType == 4);
    }
    private boolean isXunFeiEngine() {
        return (engineType == 5) || (engineType == 6);
    }
    private boolean isXunFeiEnglish() {
        return (engineType == 6);
    }
    private boolean isBaiduEnglish() { return (engineType == 4);}

    private PowerManager.WakeLock wakeLock = null;
    /**
     * Creates a new lock on each call; releaseWakeLock in resetState pairs with it.
     */
    private void acquireWakeLock() {
        // keep the screen (dimmed) and CPU on while ASR runs
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getName());
        wakeLock.acquire();
    }
    private void releaseWakeLock() {
        // The isHeld check makes a second call do nothing beyond clearing the field.
        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, "AsrService: onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both transcoding and cancelAsr use this instance, so it is set before any start command
        // or binder call arrives.
        ffmpeg = FFmpeg.getInstance(getBaseContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Create working directories
        Utils.initWorkDirs();

        Log.d(logTag, "AsrService: onCreate: load previous result");
        dbHelper = new AsrDBOpenHelper(this);

        resultItems.clear();
        // Restores earlier results so clients see them, and so a restart with a null intent can
        // resume after the last one.
        dbHelper.loadItems(resultItems);

        Log.d(logTag, "AsrService: onCreate done");
    }

    @Override
    public void onDestroy(){
        Log.d(logTag, "AsrService: onDestroy");
        super.onDestroy();
        // The loop stops at its next checkCancelled; onCancelled then runs resetState, which
        // releases the wake lock.
        if(asrTask != null) {
            asrTask.cancel(true);
        }
        asrTask = null;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Log.d(logTag, "AsrService: onStartCommand");
        super.onStartCommand(intent, flags, startId);

        lastIntent = intent;

        // Read on every start, so a changed preference applies to the next run; the default is 3.
        engineType = Utils.getIntPref(prefs, "PARAM_ENGINE_TYPE", 3);

        if(intent == null) { // service restarted by the system with null intent
            Log.d(logTag, "AsrService: onStartCommand with null intent");
            // return immediately to skip if no previous result
            int resultCount = resultItems.size();
            if(resultCount == 0) {
                asrTask = null;
                return Service.START_NOT_STICKY;
            }

            // The newest stored result is the list's last item.
            AsrResultItem item = resultItems.get(resultCount - 1);
            String fileName = item.fileName;
            File infile = new File(fileName);
            if( infile.exists() ) {
                if( infile.length() == 0 ) { // skip empty file
                    return Service.START_NOT_STICKY;
                } else { // resume asr process after the last result
                    // The resume point is the sum of the last item's start and end fields; the run
                    // covers the rest of the file from there.
                    int fileStart = item.start + item.end;
                    totalDuration = Utils.getAudioDurationSec(fileName);

                    // The remaining length is total minus the resume point; e.g. total 600 with
                    // fileStart 580 gives 20 s, a single segment.
                    startAudio2Wav(fileName, fileStart, totalDuration - fileStart, null);

                    // If the service is killed, the system restarts it with a null intent, which
                    // leads back to the branch above.
                    return Service.START_STICKY;
                }
            } else {
                return Service.START_NOT_STICKY;
            }
        }
        Log.d(logTag, "AsrService: onStartCommand with intent");

        String inputMediaPath = intent.getStringExtra("filename");

        // Missing extras give start 0 and duration 0, so endOffset equals the start, the loop does
        // not run and the run reports success.
        int segmentStart = intent.getIntExtra("start", 0);
        int segmentDuration = intent.getIntExtra("duration", 0);
        int retryItemIndex = intent.getIntExtra("retryitem", -1);

        // Set before startAudio2Wav because its cache check and progress reports read it.
        totalDuration = Utils.getAudioDurationSec(inputMediaPath);

        if(retryItemIndex != -1) {
            // The index must be a valid position in resultItems; it lines up because saveResult
            // stores list positions as indices.
            startAudio2Wav(inputMediaPath, segmentStart, segmentDuration, resultItems.get(retryItemIndex));
        } else {
            startAudio2Wav(inputMediaPath, segmentStart, segmentDuration, null);
        }

        return Service.START_STICKY;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(logTag, "AsrService: onUnbind");
        // Work keeps running but posts nothing until a client sets a callback again.
        callback = null;

        return true; // return true: hold listening, and call onRebind(intent) instead of onBind(intent) later
    }

    // Runs ASR segment by segment over the prepared wav file
    class ASRAsyncTask extends AsyncTask<Void, Integer, Void> {
        // A task cancelled before its background step runs reports the cancel.
        private int resultMessageId = R.string.execCanceledStr;
        /**
         * Non-null when redoing one stored result: each segment then overwrites that item instead
         * of adding one, and rework is skipped.
         */
        private AsrResultItem retryItem = null;
        private XunFeiASR xunFeiRecognizer = null;
        private boolean cancelFlag = false;

        /**
         * Only errors are acted on; the other events are ignored, and recognize returns the text.
         */
        XunFeiASR.RecognizerCallback recognizerCallback = new XunFeiASR.RecognizerCallback() {
            @Override
            public void onRecognizerStart() {
            }

            @Override
            public void onRecognizerVolume(int volume) {
            }

            @Override
            public void onRecognizerTimeout() throws Exception {
            }

            @Override
            public void onRecognizerStop() {
            }

            @Override
            public void onRecognizerError(SpeechError err) {
                // Dropping the recognizer makes the loop build a fresh one before the next
                // recognize call.
                cancelFlag = true;
                xunFeiRecognizer.stopSpeechEnroll();
                xunFeiRecognizer = null; // next ASR segment with initialized recognizer
            }

            @Override
            public void onRecognizerResultJson(RecognizerResult results) {
            }

            @Override
            public void onRecognizerResultString(String results) {
            }

            @Override
            public void onRecognizerEndResult(String output) {
                Log.d(logTag, "XunFeiASR: asr output: "+output);
            }
        };

        /**
         * Writes the shared static state on the creating thread before execute, so the binder sees
         * the new file and range as soon as the task exists. endOffset is start plus duration;
         * e.g. start 120 and duration 300 give 420.
         */
        ASRAsyncTask(String currentFile, String wavFile, int segmentStart_, int segmentDuration_, AsrResultItem retryItem_) {
            retryItem = retryItem_;

            currentFileName = currentFile;
            wavPath = wavFile;
            segmentStart = segmentStart_;
            currentOffset = segmentStart;
            endOffset = currentOffset + segmentDuration_;

            segmentLength = 58;
        }
        /**
         * Returns the stored item: the updated retry item, or a new one added to the database and
         * the list.
         */
        private AsrResultItem saveResult(String result, int offset, int duration) {
            String asrResultTxt = "";

            if( result == null || result.isEmpty()) {
                Log.e(logTag, "asrAsyncTask returns empty result, AsrInvervalInSActual="+actualInterval);
            } else {
                // parse result string to text
                int len = result.length() - 1;
                // The text is taken between the first ":[" and the first "],"; e.g.
                // {"result":["hi"],"sn":1} yields hi. A missing opening marker starts at 0 and a
                // missing closing one ends at the string's end, so a string with neither marker is
                // kept whole.
                int left = result.indexOf("\":[\""), right = result.indexOf("\"],\"");
                left = (left == -1 ? 0 : left + "\":[\"".length());
                right = (right == -1 ? result.length() : right);
                // Rejects an opening marker at the very end or past the closing one, which would
                // give an empty or inverted range.
                if(left < len && left < right) {
                    asrResultTxt = result.substring(left, right);
                }else {
                    asrResultTxt = "";
                }
                if(asrResultTxt.length() > 0) {
                    if(isBaiduEnglish()) {
                        // Keeps only the text before the first "," separator, e.g. a","b becomes
                        // a.
                        int findIndex = asrResultTxt.indexOf("\",\"");
                        if (findIndex > 0) {
                            asrResultTxt = asrResultTxt.substring(0, findIndex);
                        }
                    }
                }
            }
            if(retryItem != null) {
                retryItem.text = asrResultTxt;
                dbHelper.updateItem(retryItem);
                return retryItem;
            } else {
                // The list is the adapter's data, so the item joins it on the main thread, ahead of
                // the progress update that shows its row. The index is the list size at insert
                // time, so indices follow list position. This is the index "retryitem" refers to.
                final AsrResultItem item = new AsrResultItem(resultItems.size(), currentFileName, offset, duration, asrResultTxt);
                dbHelper.insertItem(item);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        item.index = resultItems.size();
                        resultItems.add(item);
                    }
                });
                return item;
            }
        }
        /**
         * Runs on the main thread after the task ends either way. It deletes only the per-segment
         * pcm and wav, not the cached transcoded wav, so a later run on the same file can reuse
         * it.
         */
        private void resetState() {
            Log.d(logTag, "postasrAsyncTask: start");

            File f = new File(voice2TxtPcmPath);
            if (f.exists())
                f.delete();
            f = new File(voice2TxtWavPath);
            if (f.exists())
                f.delete();

            currentFileName = null;
            wavPath = null;
            totalDuration = 0;
            segmentStart = 0;
            currentOffset = 0;
            endOffset = 0;

            // resultMessageId tells the client why the run ended: success, cancel or one of the
            // failure strings.
            if(callback != null) {
                callback.onAsrMessage(getString(resultMessageId));
            }

            // Clearing asrTask together with currentFileName and totalDuration makes isAsrRunning
            // report false.
            asrTask = null;
            releaseWakeLock();

            Log.d(logTag, "postasrAsyncTask: end");
        }

        /**
         * Also records the cancel message, so resetState reports it.
         */
        private boolean checkCancelled() {
            if (isCancelled()) {
                resultMessageId = R.string.execCanceledStr;
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            boolean succeeded = false;
            String result = null;
            int retryCount = 0;

            if(isXunFeiEngine()) {
                xunFeiRecognizer = new XunFeiASR(getApplicationContext(), null, null, recognizerCallback);
            }
            if(isBaiduEngine()) {
                if (isBaiduEnglish()) { // shorter segments for the baidu english model
                    // Affects only this run; the next task's constructor resets it to 58.
                    segmentLength = 29;
                }

                // Fetches a token up to three times while none is held; the token is a shared
                // static, so later runs skip this.
                for(int i = 3; BaiduRestAPI.accessToken.isEmpty() && i > 0; --i) {
                    Log.d(logTag, "BaiduRestAPI.getToken: start");
                    // 首次使用，直接获取token
                    try {
                        BaiduRestAPI.fetchAccessToken();
                    }catch(Exception exp) {
                        Log.d(logTag, "BaiduRestAPI.getToken : exception, retry");
                    }
                }
                // Without a token every request would fail, so the run ends before any segment is
                // cut.
                if(BaiduRestAPI.accessToken.isEmpty()) {
                    Log.d(logTag, "BaiduRestAPI.getToken failed");
                    resultMessageId = R.string.execFailStr;
                    return null;
                }
            }

            int freq = isBaiduEngine() ? 8000 : 16000;

            // The wav comes from transcoding or the cache; if it has been removed since, the run
            // fails.
            File wavf = new File(wavPath);
            if( !wavf.exists() ) {
                resultMessageId = R.string.execFailStr;
                return null;
            }

            if( checkCancelled() ) {
                return null;
            }

            // Each pass cuts segmentLength seconds starting at currentOffset; near the end of the
            // file FFmpeg writes fewer seconds.
            while (currentOffset < endOffset && !checkCancelled()) { // loop over audio segments
                // cut the current segment to pcm
                String argPcm[] = {
                        "-i", wavPath, "-y", "-v", "0",
                        "-threads", "8", "-vn", "-f", "u16le", "-acodec", "pcm_s16le",
                        "-ac", "1", "-ar", String.valueOf(freq),
                        "-ss", String.valueOf(currentOffset),
                        "-t", String.valueOf(segmentLength),
                        voice2TxtPcmPath};
                CommandResult r = ffmpeg.executeSync(argPcm);
                if (!r.success) {
                    Log.d(logTag, "ASRAsyncTask: audio->pcm returns error, exit");
                    resultMessageId = R.string.execFailStr;
                    return null;
                }

                if (checkCancelled()) { return null; }

                if(retryItem == null) {
                    // Rework the intermediate pcm to check how many valid seconds
                    actualInterval = avtools.reworkpcm(voice2TxtPcmPath, freq, 2, segmentLength);
                    if (actualInterval <= 0) {
                        // For failure of rework, skip current segment
                        Log.d(logTag, "asrAsyncTask rework returns error, skip current segment");
                        // On rework failure the segment is stored with empty text at full length
                        // and skipped, so one bad stretch does not end the run.
                        actualInterval = segmentLength;
                        saveResult("", currentOffset, actualInterval);
                        publishProgress(currentOffset, -1);
                        currentOffset += actualInterval;
                        if (checkCancelled()) {
                            return null;
                        }
                        continue;
                    }
                } else {
                    // A retried item is redone at full length from its offset.
                    actualInterval = segmentLength;
                }

                if (checkCancelled()) {
                    return null;
                }

                // Cleared so a result from an earlier attempt is not mistaken for this one.
                result = null;
                // Baidu and Aliyun take the raw pcm; an engine number outside 0 to 6 leaves result
                // null, which counts as a failure.
                if (isBaiduEngine()) {
                    try {
                        result = BaiduRestAPI.recognizeAudio(voice2TxtPcmPath, isBaiduEnglish());
                    } catch (Exception exp) {
                        Log.d(logTag, "asrAsyncTask for baidu:get exception");
                    }
                } else if (engineType == 2) { // aliyun
                    try {
                        result = AliYunASR.recognizeFile(voice2TxtPcmPath);
                    } catch (Exception exp) {
                        Log.d(logTag, "asrAsyncTask for aliyun:get exception");
                    }
                } else if (engineType == 1 || isXunFeiEngine() || engineType == 3) {
                    // These engines need a wav file, so the raw pcm gets a 16 kHz header without
                    // re-encoding; none of them is Baidu, so the cut was made at 16 kHz too.
                    String argWav[] = {
                            "-y", "-v", "0",
                            "-f", "u16le", "-acodec", "pcm_s16le",
                            "-ac", "1", "-ar", "16000", "-i", Utils.voice2TxtPcmPath,
                            "-f", "wav", "-acodec", "copy", Utils.voice2TxtWavPath};
                    r = ffmpeg.executeSync(argWav);
                    if (r == null || !r.success) {
                        Log.d(logTag, "ASRAsyncTask: audio->pcm returns error, exit");
                        resultMessageId = R.string.execFailStr;
                        return null;
                    }

                    if (checkCancelled()) {
                        return null;
                    }

                    // Engine exceptions are only logged; the null result then leads to a redo.
                    try {
                        if(engineType == 1) {
                            result = UniSoundAsrClient.recognizeAudio(Utils.voice2TxtWavPath);
                        } else if (isXunFeiEngine()) {
                            if (xunFeiRecognizer == null) { // nulled by an error on the last segment
                                xunFeiRecognizer = new XunFeiASR(getApplicationContext(), null, null, recognizerCallback);
                            }
                            result = xunFeiRecognizer.recognize(Utils.voice2TxtWavPath, (isXunFeiEnglish() ? "en_us" : "mandarin"));
                        } else if (engineType == 3) {
                            result = AkskDemo.aksk_main(Utils.voice2TxtWavPath);
                        }
                    } catch (Exception exp) {
                        Log.d(logTag, "asrAsyncTask:get exception");
                    }
                }

                if (checkCancelled()) {
                    return null;
                }

                succeeded = (result != null && !result.isEmpty());
                // An empty or failed result redoes the whole segment, including the cut and
                // rework, up to two more times. retryCount is reset only after a segment is
                // saved.
                if (retryCount < 2 && !succeeded) {
                    Log.d(logTag, "ASRAsyncTask: redo "+ currentOffset);
                    ++retryCount;
                    continue;
                }
                // After three failed attempts, a failure text naming the engine is saved as the
                // segment's text, so the client sees where recognition stopped, and the run ends.
                if(!succeeded) {
                    String name = Voice2TextFragment.getEngineName();
                    result = String.format(getString(R.string.execFailSwithEngineMoreStr), name);
                }
                // The current offset and actualInterval become the stored item's range.
                saveResult(result, currentOffset, actualInterval);
                if(retryItem == null) {
                    publishProgress(currentOffset, -1);
                } else {
                    // A retry reports its item's index so the client can refresh that row; new
                    // items report -1.
                    publishProgress(currentOffset, retryItem.index);
                }
                if(!succeeded) {
                    resultMessageId = R.string.execFailSwithEngineStr;
                    return null;
                }

                currentOffset += actualInterval;
                if (checkCancelled()) {
                    return null;
                }
                // Reached only after a segment succeeded, so each segment gets its own three
                // attempts.
                retryCount = 0;
            }
            resultMessageId = R.string.execSuccessStr;
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the loop; the wake lock taken here is released only
            // in resetState.
            Log.d(logTag, "ASRAsyncTask: onPreExecute start at " + segmentStart + ", end at " + endOffset + ", total=" + totalDuration);
            acquireWakeLock();
            if (callback != null) {
                callback.onAsrStatus(currentOffset, totalDuration, getString(R.string.execAsrStr));
            }

            Log.d(logTag, "ASRAsyncTask: onPreExecute end");
        }

        @Override
        protected void onPostExecute(Void v) {
            // AsyncTask calls onCancelled instead of this once cancel was requested, so exactly
            // one of the two runs resetState.
            resetState();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The values are the segment's start offset and the result index, -1 for a new item;
            // an offset of 0 is reported as 1.
            int relPos = values[0];
            int resultItemIndex = values[1];
            int rc = Utils.max(1, relPos);
            if (callback != null) {
                callback.onAsrProgress(rc, totalDuration, resultItemIndex, getString(R.string.execAsrStr));
            }
        }

        @Override
        protected void onCancelled(Void aVoid) {
            resetState();
        }
    }
}
