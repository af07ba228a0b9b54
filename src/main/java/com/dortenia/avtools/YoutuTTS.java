/*
 * Sends text to the Youtu TTS service and saves the returned audio. saveSpeechToFile builds a JSON
 * request, signs it with sign and posts it. Only after both the HTTP status and the reply's
 * errorcode check out does it decode the base64 voice field into the file.
 */
package com.dortenia.avtools;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class YoutuTTS {
    private static final String ttsUrl = "https://api.youtu.qq.com/youtu/ttsapi/text_to_audio";
    private static final String appId = "YOUR_APP_ID";
    private static final String secretId = "YOUR_SECRET_ID";
    private static final String secretKey = "YOUR_SECRET_KEY";

    /**
     * Writes the mp3 audio of text to outPath. Throws on a non-200 status or a non-zero errorcode,
     * leaving outPath untouched.
     */
    public static void saveSpeechToFile(String text, int voiceId, String outPath) throws Exception {
        JSONObject request = new JSONObject();
        request.put("app_id", appId);
        request.put("text", text);
        request.put("model_type", voiceId);
        // Speed level 5 is the normal speed 0.
        request.put("speed", SettingFragment.speechSpeed - 5);
        // The JSON is sent as UTF-8 bytes, so non-ASCII text arrives intact.
        byte[] body = request.toString().getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(ttsUrl).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/json");
            // A new signature with a fresh timestamp and nonce is made for each request.
            conn.setRequestProperty("Authorization", sign());
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Youtu TTS: HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                reply.write(buffer, 0, count);
            }
            in.close();

            JSONObject root = new JSONObject(reply.toString("UTF-8"));
            // A reply lacking errorcode or voice throws JSONException before the file is opened.
            int errorCode = root.getInt("errorcode");
            if (errorCode != 0) {
                throw new IOException("Youtu TTS: errorcode " + errorCode + " " + root.optString("errormsg"));
            }
            byte[] audio = Base64.decode(root.getString("voice"), Base64.DEFAULT);
            FileOutputStream fos = new FileOutputStream(outPath);
            fos.write(audio);
            fos.close();
        } finally {
            // Runs on every path, including the throws above.
            conn.disconnect();
        }
    }

    /** base64(HmacSHA1(secretKey, original) followed by original), valid for one day. */
    private static String sign() throws Exception {
        // Seconds since the epoch: e is now plus 86400, the one-day expiry, and t is now.
        long now = System.currentTimeMillis() / 1000;
        String original = "a=" + appId + "&k=" + secretId + "&e=" + (now + 24 * 3600) + "&t=" + now
                + "&r=" + Math.abs(new Random().nextInt());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
        // The HMAC covers the exact bytes that are then appended after it, so the receiver can
        // recompute it from the trailing text.
        byte[] hash = mac.doFinal(original.getBytes("UTF-8"));
        byte[] originalBytes = original.getBytes("UTF-8");
        byte[] all = new byte[hash.length + originalBytes.length];
        System.arraycopy(hash, 0, all, 0, hash.length);
        System.arraycopy(originalBytes, 0, all, hash.length, originalBytes.length);
        // NO_WRAP keeps the value on one line, as a header value must be.
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }
}
