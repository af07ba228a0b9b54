/*
 * Talks to a remote speech-recognition REST service. fetchAccessToken gets a token from the OAuth
 * endpoint and copies the device id from settings into static fields. recognizeAudio then posts a
 * raw audio file with both values in the query string and returns the response body as text, so it
 * sends whatever fetchAccessToken last stored.
 */
package com.dortenia.avtools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class BaiduRestAPI {
    public static String accessToken = "";
    private static String deviceId = "1234567890";

    //语音识别
    public static String recognizeAudio(String fileName, boolean isEnglish) throws Exception {
        File f = new File(fileName);

        //上传8k采样率的pcm音频
        URL url = new URL("https://vop.baidu.com/server_api?lan=" + (isEnglish ? "en" : "zh") + "&cuid=" + deviceId + "&token=" + accessToken);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(); //open http connection
        conn.setRequestMethod("POST");
        // The content type declares raw PCM at 8000 Hz; the file bytes are sent unchanged here.
        conn.setRequestProperty("Content-Type", "audio/pcm;rate=8000");
        conn.setConnectTimeout(30 * 1000);
        conn.setReadTimeout(30 * 1000);

        conn.setDoInput(true);
        conn.setDoOutput(true);

        DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
        // The whole file is read into memory and written in one piece.
        byte[] audioBytes = Utils.readFileBytes(f);
        ds.write(audioBytes);
        ds.flush();
        ds.close();

        return readResponse(conn);
    }

    /**
     * 读取连接的响应内容，响应码不是200时返回空串
     */
    public static String readResponse(HttpURLConnection conn) throws Exception {
        if (conn.getResponseCode() != 200)
            return "";
        InputStream in = conn.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuffer sb = new StringBuffer();
        while (true) {
            String currentLine = br.readLine();
            if (currentLine == null)
                break;
            sb.append(currentLine);
            // A carriage return follows each line, e.g. lines "a" and "b" give "a\rb\r"; the
            // original line endings are not kept.
            sb.append('\r');
        }
        br.close();
        return sb.toString();
    }

    //获取访问令牌并设置设备id
    public static void fetchAccessToken() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://openapi.baidu.com/oauth/2.0/token?grant_type=client_credentials&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET").openConnection();
        // The token is parsed from the access_token field of the JSON response.
        accessToken = new JSONObject(readResponse(conn)).getString("access_token");
        // The device id from settings replaces the default one for later recognition requests.
        deviceId = new String(SettingFragment.deviceId);
    }
}
