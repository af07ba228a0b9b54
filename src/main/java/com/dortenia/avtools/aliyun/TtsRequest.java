/*
 * Holds the settings of one speech synthesis request as plain mutable fields: encoding type and
 * voice name as strings, and sample rate, volume, speech rate, pitch rate and the other numeric
 * settings as ints. No setter checks or converts its value, so a value is returned exactly as
 * stored and a field never set stays null or 0.
 */
package com.dortenia.avtools.aliyun;

public class TtsRequest {
    private String encodeType;
    private String voice;
    private int sampleRate;
    private int ttsNus;
    private int volume;
    private int speechRate;
    private int pitchRate;
    private int bitRate;
    private int channels;
    private int timeout;

    public String getEncodeType() {
        return encodeType;
    }

    public void setEncodeType(String encodeType) {
        this.encodeType = encodeType;
    }

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getTtsNus() {
        return ttsNus;
    }

    public void setTtsNus(int ttsNus) {
        this.ttsNus = ttsNus;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getSpeechRate() {
        return speechRate;
    }

    public void setSpeechRate(int speechRate) {
        this.speechRate = speechRate;
    }

    public int getPitchRate() {
        return pitchRate;
    }

    public void setPitchRate(int pitchRate) {
        this.pitchRate = pitchRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
