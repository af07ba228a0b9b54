// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry here serves: the
// error a synthesis or recognition reports to its listener.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    public SpeechError(String description) {
        super(description);
    }
}
