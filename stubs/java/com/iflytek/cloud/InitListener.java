// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry here serves: the
// listener told when a synthesizer or recognizer is ready (code 0) or failed.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
