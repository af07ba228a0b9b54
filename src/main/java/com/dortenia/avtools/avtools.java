package com.dortenia.avtools;

import android.content.Context;

import com.dortenia.libffmpeg.FFmpeg;

import java.io.File;

public class avtools {

    /**
     * Returns 1 when dir is a usable directory and ffmpeg runs, else 0.
     */
    public static int initlib(Context context, String dir) {
        File file = new File(dir);
        if (!file.isDirectory() || !file.canWrite()) {
            return 0;
        }
        if (!FFmpeg.getInstance(context).executeSync(new String[] { "-version" }).success) {
            return 0;
        }
        return 1;
    }

    /**
     * Seconds of 16-bit mono PCM held in pcmPath, rounded up and capped at maxSeconds; 0 when the
     * file is missing or empty.
     */
    public static int reworkpcm(String pcmPath, int rate, int bytesPerSample, int maxSeconds) {
        long length = new File(pcmPath).length();
        if (length <= 0) {
            return 0;
        }
        long bytesPerSecond = (long) rate * bytesPerSample;
        long seconds = (length + bytesPerSecond - 1) / bytesPerSecond;
        return (int) Math.min(seconds, maxSeconds);
    }
}
