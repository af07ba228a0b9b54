// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry here serves: speech to
// text from audio the caller writes (16-bit mono PCM at "sample_rate", 16000 when unset).
// stopListening hands the audio, as a wav file, to pocketsphinx_continuous, whose only model here
// is US English. The listener is called on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private RecognizerListener listener = null;
    private ByteArrayOutputStream audio = null;
    // One object per startListening; cancel clears it, and callbacks of an older one are dropped.
    private volatile Object session = null;
    private volatile Process process = null;

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            recognizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int startListening(final RecognizerListener l) {
        listener = l;
        // Audio comes only from writeAudio, whatever the audio source parameter says; the iFlytek
        // SDK records from the microphone itself unless that parameter is set to -1.
        audio = new ByteArrayOutputStream();
        session = new Object();
        post(new Runnable() {
            @Override
            public void run() {
                l.onBeginOfSpeech();
            }
        });
        return 0;
    }

    public int writeAudio(byte[] data, int start, int length) {
        audio.write(data, start, length);
        double sum = 0;
        ByteBuffer samples = ByteBuffer.wrap(data, start, length).order(ByteOrder.LITTLE_ENDIAN);
        int count = length / 2;
        for (int i = 0; i < count; i++) {
            double s = samples.getShort();
            sum += s * s;
        }
        // 0..30 over 0..90 dB of the block's RMS
        double db = count == 0 || sum == 0 ? 0 : 10 * Math.log10(sum / count);
        final int volume = (int) Math.min(30, db / 3);
        final byte[] block = new byte[length];
        System.arraycopy(data, start, block, 0, length);
        final RecognizerListener l = listener;
        post(new Runnable() {
            @Override
            public void run() {
                l.onVolumeChanged(volume, block);
            }
        });
        return 0;
    }

    /** Ends the audio; the result (isLast true) or an error follows. */
    public void stopListening() {
        final RecognizerListener l = listener;
        final byte[] pcm = audio.toByteArray();
        final String rate = params.get("sample_rate") == null ? "16000" : params.get("sample_rate");
        post(new Runnable() {
            @Override
            public void run() {
                l.onEndOfSpeech();
            }
        });
        final Object current = session;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = null;
                String failure = null;
                File wav = null;
                try {
                    wav = File.createTempFile("asr", ".wav");
                    writeWav(wav, pcm, Integer.parseInt(rate));
                    text = recognizeFile(wav.getPath(), rate);
                } catch (IOException | InterruptedException e) {
                    failure = e.getMessage();
                }
                if (wav != null) {
                    wav.delete();
                }
                if (session != current) {
                    return;
                }
                if (text != null) {
                    final RecognizerResult result = new RecognizerResult(text);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            l.onResult(result, true);
                        }
                    });
                } else {
                    final SpeechError error = new SpeechError(failure);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            l.onError(error);
                        }
                    });
                }
            }
        }).start();
    }

    /** Drops the audio and any result still to come. */
    public void cancel() {
        session = null;
        Process p = process;
        if (p != null) {
            p.destroy();
        }
    }

    /** Runs r on the main thread unless the session it was posted in has ended by then. */
    private void post(final Runnable r) {
        final Object current = session;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (current != null && session == current) {
                    r.run();
                }
            }
        });
    }

    private static void writeWav(File file, byte[] pcm, int rate) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes("US-ASCII")).putInt(36 + pcm.length);
        header.put("WAVE".getBytes("US-ASCII"));
        header.put("fmt ".getBytes("US-ASCII")).putInt(16);
        header.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2);
        header.putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes("US-ASCII")).putInt(pcm.length);
        FileOutputStream out = new FileOutputStream(file);
        out.write(header.array());
        out.write(pcm);
        out.close();
    }

    /** The words pocketsphinx_continuous prints, one line per utterance, joined by spaces. */
    private String recognizeFile(String wavPath, String rate) throws IOException, InterruptedException {
        String[] command = {"pocketsphinx_continuous", "-infile", wavPath,
                "-samprate", rate, "-logfn", "/dev/null"};
        process = new ProcessBuilder(command).start();
        process.getOutputStream().close();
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
            throw new IOException("pocketsphinx_continuous exit " + code);
        }
        // This stub sends the result once, as plain text, with isLast true. The iFlytek SDK
        // returns JSON by default and may send partial results before the last one.
        return output.toString("UTF-8").trim().replaceAll("\\s*\\n\\s*", " ");
    }
}
