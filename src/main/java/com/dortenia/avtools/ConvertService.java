/*
 * Runs audio conversion jobs in a bound Android service by issuing FFmpeg commands one at a time,
 * each started from the completion callback of the one before. A client passes the inputs and
 * output settings through the binder and then starts the service, and startTranscode picks one of
 * three paths. A single unedited input is stream-copied, matching unedited files are joined by a
 * stream-copy concat, and anything else is transcoded input by input into numbered scratch files
 * under Utils.transcodeDir. Those scratch files are then either mixed one by one into the longest
 * input's file, or appended into 0.wav and encoded by convertOutput. Progress and the running flag
 * sit in static fields, which finishTranscode resets when a job ends, also deleting scratch files
 * and releasing the wake lock.
 */
package com.dortenia.avtools;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.dortenia.avtools_pro.R;
import com.dortenia.libffmpeg.ExecuteBinaryResponseHandler;
import com.dortenia.libffmpeg.FFmpeg;
import com.dortenia.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Expected call order: bind, call setCallback and setConvertInput on the binder, then start the
 * service so that onStartCommand runs startTranscode. onCreate must have fetched the FFmpeg
 * instance before any command runs.
 */
public class ConvertService extends Service {
    private ConvertServiceBinder binder = new ConvertServiceBinder();
    private ConvertServiceCallback callback = null;

    /**
     * Static, so the value is shared by every instance in the process. cancelConvert clears it
     * before killing FFmpeg, so the onFinish handlers see false and stop chaining further steps.
     */
    private static boolean converting;
    /**
     * Estimated seconds of work across all FFmpeg passes of the job, set once in startTranscode
     * and halved by runFastConcat.
     */
    private static int progressTotal;
    /**
     * Sum of the last reported time of every finished pass; the handlers add progressStep to it
     * when a pass completes.
     */
    private static int progressDone;
    /**
     * Latest elapsed time, in seconds, parsed from the running pass's stats output by
     * updateProgress.
     */
    private static int progressStep;
    /**
     * Replaced on the fast-copy and fast-concat paths with a name carrying the source format's
     * extension, and cleared by finishTranscode.
     */
    private static String outputFileName;

    /**
     * The format and quality values are only read through setCodecParams, which turns them into
     * codecArgs, channelCount and sampleRate.
     */
    private int formatType;
    private int qualityIndex;
    private int mixMode;
    private boolean noLoop;
    /**
     * Index of the input with the longest positive duration; its scratch file is the base that
     * every mix pass writes back into. It stays -1 when no input has a positive duration.
     */
    private static int longestInputIndex;
    /**
     * Kept as strings because they are put straight into FFmpeg argument lists. Transcoded scratch
     * audio uses the output's own channel count and rate.
     */
    private String channelCount;
    private String sampleRate;

    private ArrayList<InputItem> inputItems = null;
    private String codecArgs = null;
    /**
     * Non-null only when checkFastCopy found a single input whose audio can be copied without
     * re-encoding; it holds "m4a", "mp3", "amr" or "ogg".
     */
    private String fastCopyFormat = null;
    private FFmpeg ffmpeg = null;
    private PowerManager.WakeLock wakeLock = null;

    // AAC: -acodec aac -strict experimental -ac 2 -ar 48000 -ab 192k -f mp4
    private static final String[] aacCodecArgs = new String[] {
            "-acodec aac -strict experimental -ac 2 -ar 48000 -ab 192k -f mp4",
            "-acodec aac -strict experimental -ac 2 -ar 44100 -ab 128k -f mp4",
            "-acodec aac -strict experimental -ac 2 -ar 24000 -ab 64k -f mp4",
            "-acodec aac -strict experimental -ac 2 -ar 16000 -ab 32k -f mp4",
            "-acodec aac -strict experimental -ac 1 -ar 12000 -ab 16k -f mp4",
            "-acodec aac -strict experimental -ac 1 -ar 8000 -ab 8k -f mp4",
    };
    /**
     * Parallel to aacCodecArgs by quality index, and must match the -ac and -ar values in the
     * string at the same index. Index 0 is the highest bitrate and index 5 the lowest.
     */
    private static final int[] aacChannels = new int[] { 2, 2, 2, 2, 1, 1, };
    private static final int[] aacSampleRates = new int[] { 48000, 44100, 24000, 16000, 12000, 8000, };

    // MP3
    private static final String[] mp3CodecArgs = new String[] {
            "-acodec libmp3lame -ac 2 -ar 48000 -ab 192k",
            "-acodec libmp3lame -ac 2 -ar 44100 -ab 128k",
            "-acodec libmp3lame -ac 2 -ar 24000 -ab 64k",
            "-acodec libmp3lame -ac 2 -ar 16000 -ab 32k",
            "-acodec libmp3lame -ac 1 -ar 12000 -ab 16k",
            "-acodec libmp3lame -ac 1 -ar 8000 -ab 8k",
    };
    /**
     * Same layout as the AAC tables. Entries 4 and 5 drop to mono along with the codec string.
     */
    private static final int[] mp3Channels = new int[] { 2, 2, 2, 2, 1, 1, };
    private static final int[] mp3SampleRates = new int[] { 48000, 44100, 24000, 16000, 12000, 8000, };

    // AMR-NB
    private static final String[] amrCodecArgs = new String[] {
            "-acodec libopencore_amrnb -ac 1 -ar 8000 -ab 12.2k",
            "-acodec libopencore_amrnb -ac 1 -ar 8000 -ab 10.2k",
            "-acodec libopencore_amrnb -ac 1 -ar 8000 -ab 7.4k",
            "-acodec libopencore_amrnb -ac 1 -ar 8000 -ab 6.7k",
            "-acodec libopencore_amrnb -ac 1 -ar 8000 -ab 5.9k",
            "-acodec libopencore_amrnb -ac 1 -ar 8000 -ab 4.75k"
    };
    /**
     * Every AMR-NB entry is mono at 8000 Hz; only the bitrate in the codec string changes with the
     * quality index.
     */
    private static final int[] amrChannels = new int[] { 1, 1, 1, 1, 1, 1, };
    private static final int[] amrSampleRates = new int[] { 8000, 8000, 8000, 8000, 8000, 8000, };

    // WAV and PCM
    private static final String[] wavCodecArgs = new String[] {
            "-acodec pcm_s16le -ac 1 -ar 16k",
            "-acodec pcm_s16le -ac 1 -ar 16k",
            "-acodec pcm_s16le -ac 1 -ar 16k",
            "-acodec pcm_s16le -ac 1 -ar 16k",
            "-acodec pcm_s16le -ac 1 -ar 16k",
            "-acodec pcm_s16le -ac 1 -ar 16k",
    };
    /**
     * All six WAV entries are identical, so the quality index has no effect for this format.
     */
    private static final int[] wavChannels = new int[] { 1, 1, 1, 1, 1, 1, };
    private static final int[] wavSampleRates = new int[] { 16000, 16000, 16000, 16000, 16000, 16000, };

    /**
     * The client-facing handle returned by onBind. Its methods read and write the enclosing
     * service's fields directly.
     */
    public class ConvertServiceBinder extends Binder {
        public void setCallback(ConvertServiceCallback c) {
            callback = c;
        }

        /**
         * Stores the job settings without starting any work. setCodecParams runs immediately, so a
         * qtype outside 0..5 throws an ArrayIndexOutOfBoundsException here rather than later.
         */
        public void setConvertInput(ArrayList<InputItem> arrayList,
                String outputFname, int ftype, int qtype, int mmode, boolean nloop) {
            Log.d(Utils.logTag, "ConvertService: setConvertInput()");
            inputItems = arrayList;
            outputFileName = outputFname;
            formatType = ftype;
            mixMode = mmode;
            noLoop = nloop;
            qualityIndex = qtype;
            setCodecParams(formatType, qualityIndex);
        }

        public ArrayList<InputItem> getInputList() {
            Log.d(Utils.logTag, "ConvertService: getInputList()");
            return inputItems;
        }

        public String getOutputFileName() {
            Log.d(Utils.logTag, "ConvertService: getOutputFname()");
            return outputFileName;
        }

        public void cancelConvert() {
            Log.d(Utils.logTag, "ConvertService: cancelConvert()");
            // The confirm dialog may be answered after the conversion has already ended.
            if (!converting) {
                return;
            }
            // Cleared before the kill so that the onFinish of the killed command returns early
            // instead of starting the next step.
            converting = false;
            ffmpeg.killRunningProcesses();
            // Passing true deletes any partial output file along with the scratch files.
            finishTranscode(R.string.execCanceledStr, true);
        }

        public boolean isConverting() {
            Log.d(Utils.logTag, "ConvertService: convertIsRunning()");
            return converting;
        }

        public int getProgressTotal() {
            Log.d(Utils.logTag, "ConvertService: convertProgressTotal()");
            return progressTotal;
        }

        public int getProgressCurrent() {
            Log.d(Utils.logTag, "ConvertService: convertProgressCurrent()");
            // Returns the time parsed from the current pass alone, not progressDone plus that time
            // as updateProgress reports.
            return progressStep;
        }
    }

    /**
     * onProgressSet fires once at the start with the total, onProgressChanged on each stats line,
     * and onMessage with the final status text.
     */
    public interface ConvertServiceCallback {
        public void onProgressSet(int current, int total);
        public void onProgressChanged(int current, int total);
        public void onMessage(String msg);
    }

    /**
     * Mixes one transcoded input into the accumulated main file, which starts as the longest
     * input's WAV. Passes chain through the handler's onSuccess(), with runIdx counting passes from 1 up
     * to numInputs - 1. Example with three inputs where input 1 is longest: pass 1 mixes 0.wav
     * into 1.wav via 3.wav, then pass 2 mixes 2.wav into 1.wav and encodes straight to the output
     * file.
     */
    private int mixInput(int curIdx, int runIdx, int numInputs) {
        // Each pass reads the main file and streams curIdx.wav into it through the amovie source
        // inside the filter graph.
        Log.d(Utils.logTag, "mixInput: start on wav file " + curIdx + ".wav...");
        String curWavFile = Utils.transcodeDir + curIdx + ".wav";
        String mainWavFile = Utils.transcodeDir + longestInputIndex + ".wav";
        // numInputs.wav is a scratch slot that no input uses, since inputs run from 0 to
        // numInputs-1. The intermediate mix goes there because FFmpeg cannot write to the main
        // file it is reading.
        String outWavFile = Utils.transcodeDir + numInputs + ".wav";
        // duration=first keeps the mix as long as the main (longest) file, so shorter inputs never
        // extend it. amovie's loop=1 plays a shorter input once; loop=0 repeats it to that end.
        String cmd = "-y -v fatal -stats -threads 8"
                + " -i " + mainWavFile
                + " -filter_complex amovie=" + curWavFile + ":loop=" + (noLoop ? "1" : "0") + "[s]"
                + ";[0][s]amix=duration=first";
        if (!isLastInput(runIdx, numInputs)) {
            // Intermediate passes keep PCM at the output's channel count and rate, so every pass
            // mixes streams with the same layout.
            cmd = cmd + " -f wav -acodec pcm_s16le " + getChannelRateArgs() + " " + outWavFile;
        } else {
            // The placeholder word "output" marks where the output path goes once the string has
            // been split on spaces.
            cmd = cmd + " " + codecArgs + " output";
        }
        String[] ffmpegArgs = cmd.split(" ");
        if (isLastInput(runIdx, numInputs)) {
            // The path is put in after the split, so an output name that contains spaces still
            // reaches FFmpeg as one argument.
            ffmpegArgs[ffmpegArgs.length - 1] = outputFileName;
        }

        try {
            ffmpeg.execute(ffmpegArgs, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Log.d(Utils.logTag, "Started AudioTranscode");
                }

                @Override
                public void onFailure(String message) {
                    Log.d(Utils.logTag, "FAILED with output : " + message);
                    finishTranscode(R.string.execFailStr, true);
                }

                @Override
                public void onSuccess(String message) {
                    Log.d(Utils.logTag, "SUCCESS on AudioTranscode");
                }

                @Override
                public void onFinish() {
                    Log.d(Utils.logTag, "Finished AudioTranscode");
                    if (!converting) {
                        return;
                    }
                    if (isLastInput(runIdx, numInputs)) {
                        finishTranscode(R.string.execSuccessViewOutStr, false);
                    } else {
                        // progressStep still holds the last time parsed from this pass, so the
                        // finished pass's duration is added to the running total.
                        progressDone = progressDone + progressStep;
                        // This deletes the just-mixed input and the old main file, then renames
                        // the scratch result to the main file's name. The next pass therefore
                        // reads the updated mix from the same path.
                        replaceWavFile(curWavFile, mainWavFile, outWavFile);
                        int nextIdx = curIdx + 1;
                        // The longest input is the base and is never mixed into itself. With
                        // longestInputIndex 2, the pass after 1.wav goes to 3.wav.
                        if (longestInputIndex == nextIdx) {
                            nextIdx++;
                        }
                        mixInput(nextIdx, runIdx + 1, numInputs);
                    }
                }

                @Override
                public void onProgress(String message) {
                    updateProgress(message);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Log.d(Utils.logTag, "convertInput: fail with FFmpegCommandAlreadyRunningException");
            finishTranscode(R.string.execFailStr, true);
        }

        Log.d(Utils.logTag, "convertInput: return");

        return 0;
    }

    /**
     * formatType 0 selects MP3, 1 AAC, 2 AMR-NB and 3 WAV. Any other value leaves codecArgs,
     * channelCount and sampleRate as they were, which is null on a fresh service.
     */
    private void setCodecParams(int formatType, int qualityIndex) {
        switch (formatType) {
        case 0: // mp3
            codecArgs = mp3CodecArgs[qualityIndex];
            channelCount = String.valueOf(mp3Channels[qualityIndex]);
            sampleRate = String.valueOf(mp3SampleRates[qualityIndex]);
            break;
        case 1: // aac
            codecArgs = aacCodecArgs[qualityIndex];
            channelCount = String.valueOf(aacChannels[qualityIndex]);
            sampleRate = String.valueOf(aacSampleRates[qualityIndex]);
            break;
        case 2: // amr-nb
            codecArgs = amrCodecArgs[qualityIndex];
            channelCount = String.valueOf(amrChannels[qualityIndex]);
            sampleRate = String.valueOf(amrSampleRates[qualityIndex]);
            break;
        case 3:
            codecArgs = wavCodecArgs[qualityIndex];
            channelCount = String.valueOf(wavChannels[qualityIndex]);
            sampleRate = String.valueOf(wavSampleRates[qualityIndex]);
            break;
        default:
            break;
        }
    }

    /**
     * Converts one input to curIdx.wav, then chains to the next input from onFinish. After the
     * last input it moves on to mixing, to concatenation, or, for a single input, straight to
     * encoding. When doWav is false the file is headerless PCM despite the .wav name, which lets
     * the concat step join files by appending bytes.
     */
    private void transcodeInput(final int curIdx, final int numInputs, final boolean doWav) {
        Log.d(Utils.logTag, "convertInput: start");
        InputItem item = inputItems.get(curIdx);
        Log.d(Utils.logTag, "Transcode file " + item.filePath + "...");

        // Null means no volume, fade, tempo or pitch change, and then the plain command without
        // -af is used.
        String afargs = buildAudioFilters(item);
        // -ss before -i seeks the input to the chosen start, and -t keeps only the chosen length.
        // -vn drops any video stream.
        String[] command = new String[] {
                "-ss", String.valueOf(item.getStartSeconds()),
                "-t", String.valueOf(item.getDurationSeconds()),
                "-i", inputItems.get(curIdx).filePath,
                "-y", "-v", "fatal", "-stats", "-threads", "8", "-vn",
                "-f", (doWav ? "wav" : "u16le"),
                "-acodec", "pcm_s16le", "-ac", channelCount, "-ar", sampleRate,
                Utils.transcodeDir + curIdx + ".wav"
        };
        String[] commandFilter = new String[] {
                "-ss", String.valueOf(item.getStartSeconds()),
                "-t", String.valueOf(item.getDurationSeconds()),
                "-i", inputItems.get(curIdx).filePath,
                "-y", "-v", "fatal", "-stats", "-threads", "8", "-vn",
                "-f", (doWav ? "wav" : "u16le"),
                "-acodec", "pcm_s16le", "-ac", channelCount, "-ar", sampleRate,
                "-af", afargs,
                Utils.transcodeDir + curIdx + ".wav"
        };

        String[] cmd = afargs == null ? command : commandFilter;
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Log.d(Utils.logTag, "Started AudioTranscode");
                }

                @Override
                public void onFailure(String message) {
                    Log.d(Utils.logTag, "FAILED with output : " + message);
                    finishTranscode(R.string.execFailStr, true);
                }

                @Override
                public void onSuccess(String message) {
                    Log.d(Utils.logTag, "SUCCESS on AudioTranscode");
                }

                @Override
                public void onFinish() {
                    Log.d(Utils.logTag, "Finished AudioTranscode");
                    if (!converting) {
                        return;
                    }
                    progressDone = progressDone + progressStep;
                    // A single input skips mixing and concatenation and encodes 0.wav directly.
                    if (numInputs == 1) { // Only need to convert to output, no mix/concat
                        convertOutput(0);
                    } else if (curIdx + 1 < numInputs) { // not done with all input files
                        transcodeInput(curIdx + 1, numInputs, doWav);
                    } else { // done with all input files, now to mix or concat
                        if (doWav) {
                            Log.d(Utils.logTag,
                                    "Finished all input files wav convert, now do the mix");
                            int curIdx = 0;
                            // Mixing starts at the first input that is not the longest. If input 0
                            // is longest, the first pass takes 1.wav.
                            if (longestInputIndex == 0) {
                                curIdx++;
                            }
                            mixInput(curIdx, 1, numInputs);
                        } else {
                            Log.d(Utils.logTag,
                                    "Finished all input files wav convert, now do the concat");
                            // Appending files is blocking file I/O, so it runs in an AsyncTask;
                            // its onPostExecute then starts convertOutput.
                            new ConcatInputAsyncTask(numInputs).execute();
                        }
                    }
                }

                @Override
                public void onProgress(String message) {
                    updateProgress(message);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Log.d(Utils.logTag, "convertInput: fail with FFmpegCommandAlreadyRunningException");
            finishTranscode(R.string.execFailStr, true);
        }

        Log.d(Utils.logTag, "convertInput: return");
    }

    /**
     * failed true marks a failure or cancel, and then the partial output file is removed.
     * inputItems must still be set here, because its size bounds the scratch cleanup.
     */
    private void finishTranscode(int msgId, boolean failed) {
        Log.d(Utils.logTag, "finishTranscode:start");
        // The output file is deleted only when failed is true, so a successful result is never
        // removed here.
        if (failed && (outputFileName != null)) {
            File outFile = new File(outputFileName);
            if (outFile.exists()) {
                outFile.delete();
            }
        }

        int numInputs = inputItems.size();
        // The loop runs up to and including numInputs so that it also removes the scratch file
        // that mixInput writes at that index.
        for (int i = 0; i <= numInputs; i++) {
            String fname = Utils.transcodeDir + i + ".wav";
            File file = new File(fname);
            if (file.exists()) {
                file.delete();
            }
        }

        if (callback != null) {
            callback.onMessage(getString(msgId));
        }
        // Clearing the shared state here lets a new job start from zero, and makes late handler
        // calls of a cancelled job see converting as false.
        progressTotal = 0;
        progressStep = 0;
        progressDone = 0;
        longestInputIndex = -1;
        converting = false;
        outputFileName = null;
        fastCopyFormat = null;
        inputItems = null;
        releaseWakeLock();
        Log.d(Utils.logTag, "finishTranscode:end");
    }

    /**
     * Copies the chosen range of the audio stream without re-encoding, into a container picked
     * from fastCopyFormat. The output name was already given the matching extension in
     * startTranscode.
     */
    private void fastCopyAudio(InputItem item) {
        Log.d(Utils.logTag, "fastCopyAudio: enter");
        Log.d(Utils.logTag, "Exact audio from file " + item.filePath + "...");
        String[] command = new String[] {
                "-ss", String.valueOf(item.getStartSeconds()),
                "-t", String.valueOf(item.getDurationSeconds()),
                "-i", item.filePath,
                "-y", "-vn", "-v", "fatal", "-stats", "-threads", "8",
                "-acodec", "copy", "-f", getContainerFormat(fastCopyFormat), outputFileName
        };

        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Log.d(Utils.logTag, "Started fastCopyAudio");
                }

                @Override
                public void onFailure(String message) {
                    Log.d(Utils.logTag, "FAILED with output : " + message);
                    finishTranscode(R.string.execFailStr, true);
                }

                @Override
                public void onSuccess(String message) {
                    Log.d(Utils.logTag, "SUCCESS on fastCopyAudio");
                    // This path finishes in onSuccess, not onFinish, so a failure never also
                    // reports success.
                    finishTranscode(R.string.execSuccessViewOutStr, false);
                }

                @Override
                public void onFinish() {
                    Log.d(Utils.logTag, "Finished fastCopyAudio");
                }

                @Override
                public void onProgress(String message) {
                    updateProgress(message);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Log.d(Utils.logTag, "fastCopyAudio: fail with FFmpegCommandAlreadyRunningException");
            finishTranscode(R.string.execFailStr, true);
        }
        Log.d(Utils.logTag, "fastCopyAudio: return");
    }

    /**
     * Called after each intermediate mix pass with the input just mixed, the main file and the
     * scratch result. The scratch file is renamed only if it exists, so a pass that wrote nothing
     * leaves the main file deleted.
     */
    private void replaceWavFile(String oldWav, String curWav, String outWav) {
        File file = new File(oldWav);
        if (file.exists()) {
            file.delete();
        }

        file = new File(curWav);
        if (file.exists()) {
            file.delete();
        }

        file = new File(outWav);
        if (file.exists()) {
            file.renameTo(new File(curWav));
        }
    }

    /**
     * Appends 1.wav through (numInputs-1).wav, in order, onto the end of 0.wav, deleting each
     * source after copying it. Missing files are skipped. It returns 0, the index of the joined
     * file that convertOutput should read, or -1 if any stream operation throws.
     */
    private int concatWavFiles(int numInputs) {
        try {
            String outFile = Utils.transcodeDir + "0.wav";
            // Opened in append mode, so the existing bytes of 0.wav stay at the front. This joins
            // the audio correctly only because these files are raw PCM with no header.
            FileOutputStream output = new FileOutputStream(outFile, true);
            byte[] buffer = new byte[4096];
            int bytesRead;
            int n;
            for (n = 1; n < numInputs; n++) {
                String inputFile = Utils.transcodeDir + n + ".wav";
                File file = new File(inputFile);
                if (file.exists()) {
                    FileInputStream input = new FileInputStream(inputFile);
                    while ( (bytesRead = input.read(buffer)) != -1 ) {
                        output.write(buffer, 0, bytesRead);
                    }
                    input.close();
                    file.delete();
                }
            }
            output.close();
        } catch(Exception e) {
            Log.d(Utils.logTag, "Open/read/write file failed");
            return -1;
        }

        return 0;
    }

    /**
     * Builds a comma-separated FFmpeg filter chain in a fixed order: volume, fades, tempo, pitch.
     * The three UI values are percentage strings in which "100" means unchanged.
     */
    private String buildAudioFilters(InputItem ii) {
        StringBuffer afBuffer = new StringBuffer();
        int afCount = 0;

        if (!ii.volume.equals("100")) {
            // For example a volume of "150" becomes volume=1.5.
            afBuffer.append("volume=" + Float.valueOf(ii.volume) / 100);
            afCount++;
        }

        String faoption = "";
        // The fades are measured in seconds from the cut start. With startTime 10, startLabel 13,
        // endLabel 50 and endTime 55, tfadein is 3, tfadeo is 40 and tfadeout is 5, which gives a
        // 3 s fade-in and a 5 s fade-out starting at 40 s.
        int tfadein = InputItem.toSeconds(ii.startLabel) - InputItem.toSeconds(ii.startTime);
        int tfadeo = InputItem.toSeconds(ii.endLabel) - InputItem.toSeconds(ii.startTime);
        int tfadeout = InputItem.toSeconds(ii.endTime) - InputItem.toSeconds(ii.endLabel);
        if ((tfadein > 0) && (tfadeout > 0)) {
            faoption = String.format("afade=t=in:ss=0:d=%1$d,afade=t=out:st=%2$d:d=%3$d",
                    tfadein, tfadeo, tfadeout);
        } else if (tfadein > 0) {
            faoption = String.format("afade=t=in:ss=0:d=%1$d", tfadein);
        } else if (tfadeout > 0) {
            faoption = String.format("afade=t=out:st=%1$d:d=%2$d", tfadeo, tfadeout);
        }
        if (!faoption.isEmpty()) {
            afBuffer.append(afCount > 0 ? "," : "");
            afBuffer.append(faoption);
            afCount++;
        }

        if (!ii.speed.equals("100")) {
            // For example "25" gives 0.25, which is raised to the 0.5 floor before it goes into
            // atempo.
            float spdf = Float.valueOf(ii.speed) / 100;
            if (spdf < 0.5f) { // min atempo is 0.5
                spdf = 0.5f;
            }
            afBuffer.append(afCount > 0 ? "," : "");
            afBuffer.append("atempo=" + spdf);
            afCount++;
        }

        if (!ii.pitch.equals("100")) {
            float ptf = Float.valueOf(ii.pitch) / 100;
            // The new rate is derived from the source file's own rate. A pitch of "120" on a 44100
            // Hz file gives asetrate=52920, which shifts pitch and tempo together.
            int sr = Utils.getSampleRate(ii.filePath, ffmpeg);
            afBuffer.append(afCount > 0 ? "," : "");
            afBuffer.append("asetrate=" + (int) (sr * ptf));
            afCount++;
        }

        if (afCount == 0) {
            return null;
        }

        return afBuffer.toString();
    }

    /**
     * Takes one stats line from FFmpeg. Lines from which Utils.parseTimeSeconds gets 0 are
     * ignored.
     */
    private void updateProgress(String s) {
        int duration = Utils.parseTimeSeconds(s);
        if (duration == 0) {
            return;
        }
        progressStep = duration;
        int sum = progressDone + progressStep;
        // The shown progress is capped two units below the total while passes are still running.
        // For example, with a total of 100, 90 done and a step of 15, it shows 98 rather than 105.
        if ((sum >= progressTotal) && (progressTotal > 2)) {
            sum = progressTotal - 2;
        }
        if (callback != null) {
            callback.onProgressChanged(sum, progressTotal);
        }
    }

    /**
     * runIdx counts mix passes from 1, so there are numInputs-1 passes. With two inputs, the first
     * pass is already the last and encodes straight to the output.
     */
    private boolean isLastInput(int runIdx, int numInputs) {
        return runIdx == numInputs - 1;
    }

    /**
     * Maps the fast-copy format to an FFmpeg muxer name; m4a files use the mp4 muxer. Any other
     * value gives null, but detectStreamFormat produces only these four.
     */
    private String getContainerFormat(String fmt) {
        String cfmt = null;

        if (fmt.equals("m4a")) {
            cfmt = "mp4";
        } else if (fmt.equals("mp3")) {
            cfmt = "mp3";
        } else if (fmt.equals("amr")) {
            cfmt = "amr";
        } else if (fmt.equals("ogg")) {
            cfmt = "ogg";
        }

        return cfmt;
    }

    /**
     * Encodes the scratch file at wavIndex, read as raw PCM, into the output file with codecArgs.
     * The -ac and -ar given before -i describe that raw input, so they must match what
     * transcodeInput wrote.
     */
    private void convertOutput(final int wavIndex) {
        Log.d(Utils.logTag, "convertOutput: start");
        if (wavIndex < 0) {
            finishTranscode(R.string.execFailStr, false);
            Log.d(Utils.logTag, "combineInput: fail");
        } else {
            String cmd = "-y -v fatal -stats -f u16le -acodec pcm_s16le " + getChannelRateArgs() +
                    " -i " + Utils.transcodeDir + wavIndex + ".wav " + codecArgs + " output";
            String[] ffmpegArgs = cmd.split(" ");
            // The same split-then-replace step as in mixInput, so an output path that contains
            // spaces stays one argument.
            ffmpegArgs[ffmpegArgs.length - 1] = outputFileName;

            try {
                ffmpeg.execute(ffmpegArgs, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                        Log.d(Utils.logTag, "Started AudioTranscode");
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.d(Utils.logTag, "convertOutput: FAILED with output : " + message);
                        finishTranscode(R.string.execFailStr, true);
                    }

                    @Override
                    public void onSuccess(String message) {
                        Log.d(Utils.logTag, "convertOutput: SUCCESS");
                        finishTranscode(R.string.execSuccessViewOutStr, false);
                    }

                    @Override
                    public void onFinish() {
                        Log.d(Utils.logTag, "Finished AudioTranscode");
                    }

                    @Override
                    public void onProgress(String message) {
                        updateProgress(message);
                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                Log.d(Utils.logTag, "combineInput: fail with FFmpegCommandAlreadyRunningException");
                finishTranscode(R.string.execFailStr, false);
            }
            Log.d(Utils.logTag, "combineInput: return");
        }
    }

    /**
     * Matches substrings of an FFmpeg "Stream ... Audio:" line. The order matters, since a line
     * containing both "aac" and "mp3" is reported as m4a. No match returns null, and the job is
     * then transcoded.
     */
    private String detectStreamFormat(String streamInfo) {
        if (streamInfo.contains("aac") || streamInfo.contains("m4a")) {
            return "m4a";
        } else if (streamInfo.contains("mp3")) {
            return "mp3";
        } else if (streamInfo.contains("amr")) {
            return "amr";
        } else if ((streamInfo.contains("opus") || streamInfo.contains("flac") || streamInfo.contains("ogg")
                || streamInfo.contains("oga"))) {
            return "ogg";
        }

        return null;
    }

    /**
     * Maps a file extension to the extension of a stream-copy output. Extensions not listed, such
     * as "amr", come back unchanged.
     */
    private String toOutputFormat(String from) {
        if (from.equals("aac") || from.equals("m4a")) {
            return "m4a";
        } else if (from.equals("mp3")) {
            return "mp3";
        } else if ((from.equals("opus") || from.equals("flac") || from.equals("ogg")
                || from.equals("oga"))) {
            return "ogg";
        }

        return from;
    }

    private String getChannelRateArgs() {
        return "-ac " + channelCount + " -ar " + sampleRate;
    }

    /**
     * Returns the copyable format for a single input, or null when the input must be transcoded.
     * The input needs an audio stream line, fade labels at the full range, and volume, speed and
     * pitch all at "100".
     */
    private String checkFastCopy() {
        Log.d(Utils.logTag, "checkFastCopy: start");
        if (inputItems.size() > 1) {
            return null;
        }
        InputItem item = inputItems.get(0);
        String durStr = Utils.getDurationInfo(item.filePath, ffmpeg);
        if (durStr == null) {
            return null;
        }
        boolean isPureAudio = Utils.isPureAudio(durStr);
        Pattern p = Pattern.compile("Stream #.*: Audio:.*");
        String matched = Utils.matchPrefix(durStr, p);
        if (matched == null) {
            return null;
        }

        // When Utils.isPureAudio reports false and the range covers the whole file, the input is
        // still transcoded.
        if (!isPureAudio && item.startTime.equals(item.fullStart) && item.endTime.equals(item.fullEnd)) {
            Log.d(Utils.logTag, "checkFastCopy: pure audio, no cut, need transcode");
        } else if (!item.startLabel.equals(item.fullStart) || !item.endLabel.equals(item.fullEnd)) {
            Log.d(Utils.logTag, "checkFastCopy: fade in/out set, need transcode");
        } else if (!item.volume.equals("100") || !item.speed.equals("100") || !item.pitch.equals("100")) {
            Log.d(Utils.logTag, "checkFastCopy: vol/tempo/rate set, need transcode");
        } else {
            return detectStreamFormat(matched);
        }

        return null;
    }

    /**
     * Stream-copy joining needs two or more inputs that share one allowed extension, each used
     * whole with no fade, volume, speed or pitch change. Every input's audio stream line must also
     * be identical, so the copied streams have the same codec parameters.
     */
    private boolean canFastConcat() {
        Log.d(Utils.logTag, "doFastConcat: start");

        int numInputs = inputItems.size();
        if (numInputs == 1) {
            return false;
        }

        Pattern p = Pattern.compile("Stream #.*: Audio:.*");
        String lastFormat = null;
        String lastAudioInfo = null;
        for (int i = 0; i < numInputs; i++) {
            InputItem item = inputItems.get(i);

            String inputName = new File(item.filePath).getName();
            // The text after the last dot is taken as the format. A name without a dot yields the
            // whole name, which the allowed-extension check then rejects.
            String inputExt = inputName.substring(inputName.lastIndexOf(".")+1);
            if (lastFormat == null) {
                lastFormat = inputExt;
            }
            if (!inputExt.equals(lastFormat)) {
                return false;
            } else if (!(lastFormat.equals("aac") || lastFormat.equals("m4a") ||
                    lastFormat.equals("mp3") || lastFormat.equals("opus") || lastFormat.equals("flac") ||
                    lastFormat.equals("ogg") || lastFormat.equals("oga"))) {
                return false;
            } else if (!item.startTime.equals(item.fullStart)) {
                return false;
            } else if (!item.endTime.equals(item.fullEnd)) {
                return false;
            } else if (!item.startLabel.equals(item.fullStart)) {
                return false;
            } else if (!item.endLabel.equals(item.fullEnd)) {
                return false;
            } else if (!item.volume.equals("100") || !item.speed.equals("100")) {
                return false;
            } else if (!item.pitch.equals("100")) {
                return false;
            }

            String durStr = Utils.getDurationInfo(item.filePath, ffmpeg);
            if (durStr == null) {
                return false;
            }
            String matched = Utils.matchPrefix(durStr, p);
            if (matched == null) {
                return false;
            }
            if (lastAudioInfo == null) {
                lastAudioInfo = matched;
            } else if (!lastAudioInfo.equals(matched)) {
                return false;
            }
        }

        return true;
    }

    private boolean runFastConcat() {
        Log.d(Utils.logTag, "doFastConcat: start");

        int numInputs = inputItems.size();
        // The list file is written in FFmpeg's concat demuxer syntax, and "-safe 0" lets it hold
        // absolute paths.
        String concatFname = Utils.transcodeDir + "/concat.list";
        try {
            FileOutputStream fos = new FileOutputStream(concatFname, false);
            PrintWriter pw = new PrintWriter(fos);
            for (int i = 0; i < numInputs; i++) {
                InputItem item = inputItems.get(i);
                // single quotes in the path are escaped for the concat list syntax
                pw.write("file '" + item.filePath.replace("'", "'\\''") + "'\n");
            }
            pw.flush();
            pw.close();
            fos.close();
        } catch (Exception e) {
            // Returning false here, before any command runs, makes startTranscode fall back to
            // transcoding.
            return false;
        }
        // startTranscode budgeted two passes (transcode plus encode) for concat mode, but a stream
        // copy makes only one.
        progressTotal = progressTotal / 2;
        if (callback != null) {
            callback.onProgressSet(1, progressTotal);
        }

        InputItem item = inputItems.get(0);
        String format = new File(item.filePath).getName();
        format = format.substring(format.lastIndexOf(".")+1);
        format = toOutputFormat(format);
        int idx = outputFileName.lastIndexOf(".");
        // Stream copy cannot change the codec, so the output extension follows the inputs. A
        // "mix.mp3" output with .flac inputs becomes "mix.ogg".
        outputFileName = outputFileName.substring(0, idx) + "." + format;

        String mp4Command[] = { "-y", "-stats", "-threads", "8", "-vn",
                "-f", "concat", "-safe", "0", "-i", concatFname,
                "-c", "copy", "-bsf:a",
                "aac_adtstoasc", "-f", "mp4", outputFileName
        };
        String defCommand[] = { "-y", "-v", "fatal", "-stats", "-threads", "8", "-vn",
                "-f", "concat", "-safe", "0", "-i", concatFname,
                "-c", "copy", outputFileName
        };

        String command[] = null;
        if (format.equals("m4a")) {
            command = mp4Command;
        } else {
            command = defCommand;
        }

        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Log.d(Utils.logTag, "Started doFastConcat");
                }

                @Override
                public void onFailure(String message) {
                    Log.d(Utils.logTag, "FAILED with output : " + message);
                    finishTranscode(R.string.execFailStr, true);
                }

                @Override
                public void onSuccess(String message) {
                    Log.d(Utils.logTag, "SUCCESS on doFastConcat");
                    finishTranscode(R.string.execSuccessViewOutStr, false);
                }

                @Override
                public void onFinish() {
                    Log.d(Utils.logTag, "Finished doFastConcat");
                }

                @Override
                public void onProgress(String message) {
                    updateProgress(message);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Log.d(Utils.logTag, "doFastConcat: fail with FFmpegCommandAlreadyRunningException");
            finishTranscode(R.string.execFailStr, true);
            return false;
        }

        return true;
    }

    /**
     * Runs concatWavFiles on a background thread and then continues the job on the main thread.
     * wavResult carries the joined file's index (0) or -1 from one step to the other.
     */
    public class ConcatInputAsyncTask extends AsyncTask<String, Integer, String> {
        private int numInputs;
        private int wavResult = 0;

        public ConcatInputAsyncTask(int numInputs) {
            this.numInputs = numInputs;
        }

        protected String doConcat(String... strings) {
            wavResult = 0;
            Log.d(Utils.logTag, "ConcatInputAsyncTask: doInBackground:start");
            wavResult = concatWavFiles(numInputs);
            Log.d(Utils.logTag, "ConcatInputAsyncTask: doInBackground:end");
            return null;
        }

        protected void handleResult(String result) {
            Log.d(Utils.logTag, "ConcatInputAsyncTask: onPostExecute: outWav=" + wavResult);
            if (wavResult >= 0) {
                // On success wavResult is 0, so the joined 0.wav is encoded to the output.
                convertOutput(wavResult);
            } else {
                finishTranscode(R.string.execFailStr, true);
            }
        }

        protected void reportProgress(Integer... values) {
        }

        @Override
        protected String doInBackground(String... arg0) {
            return doConcat(arg0);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }
    }

    /**
     * Sums the durations of the inputs and finds the longest, ignoring inputs whose duration is
     * not positive. It then sets the progress budget, takes the wake lock and starts the first
     * command of the chosen path. It does nothing if setConvertInput was never called.
     */
    private void startTranscode() {
        Log.d(Utils.logTag, "startAudioTranscodeMain: start");
        if (inputItems == null) {
            return;
        }

        int totalDuration = 0;
        int maxin = 0;
        int numInputs = inputItems.size();
        longestInputIndex = -1;
        fastCopyFormat = null;
        for (int i = 0; i < numInputs; i++) {
            int dur = inputItems.get(i).getDurationSeconds();
            if (dur <= 0) {
                continue;
            }
            if (numInputs == 1) {
                // Probing happens only for a single input with a positive duration. A zero-length
                // single input therefore never takes the fast-copy path.
                fastCopyFormat = checkFastCopy();
            }
            if (maxin < dur) {
                maxin = dur;
                longestInputIndex = i;
            }
            totalDuration += dur;
        }

        if (fastCopyFormat != null) {
            progressTotal = totalDuration;
            int idx = outputFileName.lastIndexOf('.');
            // The output name's extension is swapped for the copied format, so "song.mp3" with AAC
            // audio becomes "song.m4a".
            outputFileName = outputFileName.substring(0, idx) + "." + fastCopyFormat;
        } else {
            // Concat mode budgets one transcode pass and one encode pass per input. Mix mode
            // budgets the transcodes plus one longest-length pass per mix. With inputs of 10, 30
            // and 20 s, that is 60 + 2 * 30 = 120.
            progressTotal = mixMode == 0 ? totalDuration * 2 :
                    totalDuration + Utils.max(1, numInputs - 1) * maxin;
        }
        progressStep = 0;
        converting = true;
        acquireWakeLock();
        if (callback != null) {
            callback.onProgressSet(1, progressTotal);
        }

        if (fastCopyFormat != null) { // fast copy
            fastCopyAudio(inputItems.get(0));
        } else if (mixMode != 0) { // mix mode set
            // mixMode 1 produces WAV files for amix. Any other nonzero mode, or a single input,
            // produces raw PCM, which transcodeInput later joins or convertOutput encodes.
            transcodeInput(0, numInputs, mixMode == 1 && numInputs > 1);
        } else { // mode == 0 means concat
            boolean fastConcat = canFastConcat();
            // The short-circuit runs the stream-copy concat only when canFastConcat allows it, and
            // transcodes when it is not allowed or its list file could not be written.
            if (!fastConcat || !runFastConcat()) {
                transcodeInput(0, numInputs, mixMode == 1);
            }
        }
    }

    /**
     * A dimmed-screen wake lock keeps the device awake for the whole job. Each call creates a new
     * lock object in the field, which releaseWakeLock frees in finishTranscode.
     */
    private void acquireWakeLock() {
        PowerManager pwm = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = pwm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getName());
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d(Utils.logTag, "ConvertService: onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ffmpeg = FFmpeg.getInstance(getBaseContext());
        Log.d(Utils.logTag, "ConvertService: onCreate done");
    }

    @Override
    public void onDestroy() {
        Log.d(Utils.logTag, "ConvertService: onDestroy");
        super.onDestroy();
        // Deletes scratch files 0.wav through 15.wav by fixed index, whatever the size of the last
        // job.
        for (int i = 0; i <= 15; i++) {
            String fname = Utils.transcodeDir + i + ".wav";
            File file = new File(fname);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(Utils.logTag, "ConvertService: onStartCommand");
        super.onStartCommand(intent, flags, startId);
        startTranscode();
        // START_NOT_STICKY means the system does not recreate the service to redo a job after
        // killing the process.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(Utils.logTag, "ConvertService: onUnbind");
        // The departed client is dropped so progress and messages are not delivered to it.
        // Returning true asks the system to call onRebind when a client binds again.
        callback = null;
        return true;
    }
}
