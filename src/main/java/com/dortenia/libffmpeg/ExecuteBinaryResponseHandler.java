package com.dortenia.libffmpeg;

/**
 * Callbacks of FFmpeg.execute, all called on the main thread. Every method does nothing by default.
 */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
