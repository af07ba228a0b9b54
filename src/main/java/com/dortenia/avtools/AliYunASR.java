/*
 * Sends a whole audio file to a speech-recognition HTTP endpoint and returns the transcript taken
 * from the "result" field of the JSON reply.
 */
package com.dortenia.avtools;

import com.dortenia.avtools.aliyun.HttpResponse;
import com.dortenia.avtools.aliyun.HttpUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AliYunASR {
    private static String recognizeUrl = "http://nlsapi.aliyun.com/recognize?";

    public static String recognizeFile(String path)throws IOException {
        String text=null;
        try {
            // The file is read fully into memory and posted as 16 kHz PCM, with model=chat
            // appended to the query string.
            HttpResponse response= HttpUtil.sendAsrRequest(Utils.readFileBytes(new File(path)), "pcm", 16000, recognizeUrl+"model=chat", "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
            JSONTokener jsonTokener=new JSONTokener(response.getBody());
            try {
                JSONObject root=new JSONObject(jsonTokener);
                text=root.getString("result");
            }
            catch (Exception e){
            }
        }
        catch (IOException e){
        }
        // Still null if sending, reading or parsing throws, or if the reply has no result field.
        return text;
    }
}
