// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry here serves: text to a
// wav file. espeak-ng speaks the text and ffmpeg turns it into a plain PCM wav (16-bit mono
// 16000 Hz, 44-byte header); "speed", "pitch" and "volume" (0..100, 50 the middle) set espeak-ng's
// -s, -p and -a. The voice is Mandarin when the text holds Chinese characters, else US English.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private volatile Process process = null;
    private volatile boolean stopped = false;

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            synthesizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return synthesizer;
    }

    /** Key "params" with a null value clears every parameter. */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    /**
     * Writes the audio of text to uri on a worker thread and returns 0; the listener's onCompleted
     * follows on the main thread, with null on success. After stopSpeaking it gets null too.
     */
    public int synthesizeToUri(final String text, final String uri, final SynthesizerListener listener) {
        stopped = false;
        final String[] espeak = {"espeak-ng", "-b", "1", "--stdin",
                "-v", text.matches("(?s).*[\\u3400-\\u9fff].*") ? "cmn" : "en-us",
                "-s", String.valueOf(80 + level("speed") * 19 / 10),
                "-p", String.valueOf(level("pitch")),
                "-a", String.valueOf(level("volume") * 2),
                "-w", uri + ".espeak.wav"};
        final String[] convert = {"ffmpeg", "-y", "-v", "error", "-i", uri + ".espeak.wav",
                "-ar", "16000", "-ac", "1", "-acodec", "pcm_s16le",
                "-map_metadata", "-1", "-fflags", "+bitexact", "-flags:a", "+bitexact",
                "-f", "wav", uri};
        new Thread(new Runnable() {
            @Override
            public void run() {
                SpeechError error = null;
                try {
                    runProgram(espeak, text);
                    runProgram(convert, null);
                } catch (IOException | InterruptedException e) {
                    error = new SpeechError(e.getMessage());
                }
                new File(uri + ".espeak.wav").delete();
                final SpeechError result = stopped ? null : error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCompleted(result);
                    }
                });
            }
        }).start();
        return 0;
    }

    public void stopSpeaking() {
        stopped = true;
        Process p = process;
        if (p != null) {
            p.destroy();
        }
    }

    /** The parameter's value 0..100, 50 when unset. */
    private int level(String key) {
        String value = params.get(key);
        return value == null ? 50 : Integer.parseInt(value);
    }

    private void runProgram(String[] command, String input) throws IOException, InterruptedException {
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        OutputStream stdin = process.getOutputStream();
        if (input != null) {
            stdin.write(input.getBytes("UTF-8"));
        }
        stdin.close();
        InputStream stdout = process.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = stdout.read(buf)) > -1) {
            output.write(buf, 0, len);
        }
        int code = process.waitFor();
        process = null;
        if (code != 0) {
            throw new IOException(command[0] + " exit " + code + ": " + output.toString("UTF-8"));
        }
    }
}
