// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry here serves: the
// SDK's set-up call. The stand-in's engines run local programs and need no app id.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    /** params is "appid=..." in the SDK's "key=value,key=value" form. */
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
