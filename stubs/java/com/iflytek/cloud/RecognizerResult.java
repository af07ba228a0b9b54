// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry here serves: one
// result of SpeechRecognizer, here the text pocketsphinx recognized.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
