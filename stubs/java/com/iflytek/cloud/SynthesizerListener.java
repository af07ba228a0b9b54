// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry here serves: the
// listener of SpeechSynthesizer, called on the main thread.
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
    void onSpeakBegin();

    void onSpeakPaused();

    /** error is null when the audio was written. */
    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);

    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    void onSpeakProgress(int percent, int beginPos, int endPos);

    void onSpeakResumed();
}
