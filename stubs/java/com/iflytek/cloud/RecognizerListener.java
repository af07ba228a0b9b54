// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry here serves: the
// listener of SpeechRecognizer, called on the main thread.
package com.iflytek.cloud;

public interface RecognizerListener {
    void onBeginOfSpeech();

    /** volume is 0..30, for the audio data just written. */
    void onVolumeChanged(int volume, byte[] data);

    void onEndOfSpeech();

    void onResult(RecognizerResult results, boolean isLast);

    void onError(SpeechError error);
}
