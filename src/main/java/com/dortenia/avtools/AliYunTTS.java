/*
 * Builds a speech-synthesis request from the caller's voice and the volume, speed and pitch levels
 * held in SettingFragment. It encodes them as URL query parameters and passes the text and output
 * path to HttpUtil.sendTtsRequest, asking for mp3 at 16 kHz.
 */
package com.dortenia.avtools;

import com.dortenia.avtools.aliyun.HttpUtil;
import com.dortenia.avtools.aliyun.TtsRequest;

import java.io.IOException;

public class AliYunTTS {
    public static void synthesize(String output, String voice,
                                  String text ) throws IOException{
        TtsRequest ttsRequest=new TtsRequest();

        ttsRequest.setEncodeType("mp3");
        ttsRequest.setVoice(voice);
        ttsRequest.setSampleRate(16000);
        ttsRequest.setTtsNus(1);
        // Sent as volume: (speechVolume + 1) * 10, e.g. level 4 gives 50.
        ttsRequest.setVolume((SettingFragment.speechVolume + 1) *10);
        // Sent as speech_rate, centred on level 5: level 5 gives 0, level 7 gives 200, level 3 gives -200.
        ttsRequest.setSpeechRate((SettingFragment.speechSpeed - 5) * 100);
        // Sent as pitch_rate, with the same centring: level 6 gives 100.
        ttsRequest.setPitchRate((SettingFragment.speechPitch - 5)*100);
        // Bit rate, channels and timeout are set on the request object, but only the parameters
        // appended below reach the URL, and the object itself is not passed on.
        ttsRequest.setBitRate(0);
        ttsRequest.setChannels(0);
        ttsRequest.setTimeout(100);
        String ttsUrl="http://nlsapi.aliyun.com/speak?";
        ttsUrl+="encode_type="+ttsRequest.getEncodeType()
                +"&voice_name="+ttsRequest.getVoice()
                +"&volume="+ttsRequest.getVolume()
                +"&sample_rate="+ttsRequest.getSampleRate()
                +"&speech_rate="+ttsRequest.getSpeechRate()
                +"&pitch_rate="+ttsRequest.getPitchRate()
                +"&tts_nus="+ttsRequest.getTtsNus();
        // The text travels as a separate argument, not as part of the query string.
        HttpUtil.sendTtsRequest(output, ttsRequest.getEncodeType(),  text, ttsUrl, "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
    }
}
