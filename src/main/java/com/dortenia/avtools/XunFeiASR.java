/*
 * Turns a 16-bit mono wav file into text by parsing its RIFF chunks, writing its samples to the
 * iFlytek recognizer in blocks and then blocking until the listener reports the end. The listener
 * forwards each event to the RecognizerCallback. On the last result or an error it calls finish,
 * which records the outcome once and wakes the waiter, and stopSpeechEnroll ends a wait the same
 * way. finished and resultText are shared between threads only under lock.
 */
package com.dortenia.avtools;

import android.content.Context;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Recognizes a wav file with the iFlytek recognizer, fed through writeAudio. The callback hears
 * each recognizer event on the main thread while recognize blocks its own thread.
 */
public class XunFeiASR {
    /**
     * 1280 bytes is 640 16-bit samples, which is 40 ms of audio at 16000 Hz.
     */
    private static final int BLOCK_SIZE = 1280;
    /**
     * Two minutes, counted from the end of writing, not from the start of recognize.
     */
    private static final long RESULT_TIMEOUT_MS = 120000;

    public interface RecognizerCallback {
        void onRecognizerStart();

        void onRecognizerVolume(int volume);

        void onRecognizerTimeout() throws Exception;

        void onRecognizerStop();

        void onRecognizerError(SpeechError err);

        void onRecognizerResultJson(RecognizerResult results);

        void onRecognizerResultString(String results);

        void onRecognizerEndResult(String output);
    }

    private final SpeechRecognizer recognizer;
    private final RecognizerCallback callback;
    private final Object lock = new Object();
    private final StringBuilder resultBuffer = new StringBuilder();
    private boolean finished = false;
    private String resultText = null;

    private final RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
            callback.onRecognizerStart();
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            callback.onRecognizerVolume(volume);
        }

        @Override
        public void onEndOfSpeech() {
            callback.onRecognizerStop();
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            callback.onRecognizerResultJson(results);
            callback.onRecognizerResultString(results.getResultString());
            // Every result string, partial or last, is appended, so the end result is their
            // concatenation in arrival order.
            resultBuffer.append(results.getResultString());
            if (isLast) {
                String output = resultBuffer.toString();
                callback.onRecognizerEndResult(output);
                finish(output);
            }
        }

        @Override
        public void onError(SpeechError error) {
            callback.onRecognizerError(error);
            finish(null);
        }
    };

    /** appId null: SpeechUtility was already created (TTSFragment does it). */
    public XunFeiASR(Context context, String appId, InitListener initListener, RecognizerCallback callback) {
        if (appId != null) {
            SpeechUtility.createUtility(context, "appid=" + appId);
        }
        recognizer = SpeechRecognizer.createRecognizer(context, initListener);
        this.callback = callback;
    }

    /**
     * Returns the text of a 16-bit mono wav; lang is "mandarin" or "en_us". Null on an error or a
     * timeout, "" when nothing was heard.
     */
    public String recognize(String wavPath, String lang) throws IOException, InterruptedException {
        byte[] wav = readFile(new File(wavPath));
        ByteBuffer bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Walks the RIFF chunks for the rate in "fmt " and the span of "data".
        int rate = 16000, dataStart = wav.length, dataEnd = wav.length;
        // The walk starts at 12 to skip the RIFF, size and WAVE fields. With the usual 44-byte
        // header, "fmt " sits at 12 with size 16, the next chunk is at 12+8+16=36, and "data"
        // there gives dataStart 44. Without a "data" chunk both bounds stay at wav.length and no
        // audio is written; without "fmt " the rate stays 16000.
        for (int pos = 12; pos + 8 <= wav.length; ) {
            String id = new String(wav, pos, 4, "US-ASCII");
            int size = bytes.getInt(pos + 4);
            if (id.equals("fmt ")) {
                // The rate follows the 8-byte chunk header and the 4 bytes of format and channel
                // count.
                rate = bytes.getInt(pos + 12);
            } else if (id.equals("data")) {
                dataStart = pos + 8;
                // Clamped so a declared size past the end of a truncated file stops at its last
                // byte.
                dataEnd = Math.min(wav.length, dataStart + size);
                break;
            }
            // Chunks are padded to even length, so a size of 17 advances pos by 8+17+1=26.
            pos += 8 + size + (size & 1);
        }

        if (lang.equals("en_us")) {
            recognizer.setParameter("language", "en_us");
            recognizer.setParameter("accent", null);
        } else {
            // Any other lang, such as "mandarin", selects Chinese and is passed on as the accent.
            recognizer.setParameter("language", "zh_cn");
            recognizer.setParameter("accent", lang);
        }
        recognizer.setParameter("audio_source", "-1");
        recognizer.setParameter("sample_rate", String.valueOf(rate));

        synchronized (lock) {
            // Cleared before starting, so a finished flag left by an earlier run or by
            // stopSpeechEnroll cannot end this wait at once.
            finished = false;
            resultText = null;
        }
        resultBuffer.setLength(0);
        // A non-zero code means the session did not start, so nothing is written or waited for.
        if (recognizer.startListening(recognizerListener) != 0) {
            return null;
        }
        for (int pos = dataStart; pos < dataEnd; pos += BLOCK_SIZE) {
            // The last block is shorter: 3000 data bytes go out as 1280, 1280 and 440.
            recognizer.writeAudio(wav, pos, Math.min(BLOCK_SIZE, dataEnd - pos));
        }
        recognizer.stopListening();

        synchronized (lock) {
            long deadline = System.currentTimeMillis() + RESULT_TIMEOUT_MS;
            try {
                long left = RESULT_TIMEOUT_MS;
                // left is recomputed from the fixed deadline after each wake, so spurious wakeups
                // do not stretch the total wait.
                while (!finished && left > 0) {
                    lock.wait(left);
                    left = deadline - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                // The session is cancelled before rethrowing so the recognizer is not left
                // running.
                recognizer.cancel();
                throw e;
            }
            if (finished) {
                // Null when finish came from an error or from stopSpeechEnroll.
                return resultText;
            }
        }
        recognizer.cancel();
        try {
            // A throwing timeout callback is only logged, so the timeout still returns null.
            callback.onRecognizerTimeout();
        } catch (Exception e) {
            Log.d(Utils.logTag, "XunFeiASR: onRecognizerTimeout exception");
        }
        return null;
    }

    /** Stops the recognition; a waiting recognize returns null. */
    public void stopSpeechEnroll() {
        recognizer.cancel();
        finish(null);
    }

    private void finish(String text) {
        synchronized (lock) {
            // Only the first outcome counts; a later error or stop cannot overwrite a delivered
            // result.
            if (!finished) {
                finished = true;
                resultText = text;
                lock.notifyAll();
            }
        }
    }

    private static byte[] readFile(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        byte[] data = new byte[(int) raf.length()];
        raf.readFully(data);
        raf.close();
        return data;
    }
}
