/*
 * Turns text into speech through an HTTP text-to-speech service and writes the returned audio
 * bytes to a file. fetchAccessToken gets a token by client-credentials OAuth and stores it, with
 * the device id, in static fields. synthesizeToFile puts both into every request URL, so it should
 * run only after a successful fetchAccessToken; until then the token is empty. Voice, pitch, speed
 * and volume are read from SettingFragment on each call.
 */
package com.dortenia.avtools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class VoiceSynthesis {

    /**
     * Shared by all callers; fetchAccessToken replaces it and each synthesizeToFile call reads it.
     */
    public static String accessToken="";  //access-token在百度官网申请
    /**
     * Holds this default until fetchAccessToken succeeds and copies the device id.
     */
    private static String cuid = "1234567890"; //用户标识

    /**
     * Returns "" for any status other than 200 without reading the body; otherwise every line is
     * followed by '\r', so a body "a\nb" becomes "a\rb\r".
     */
    private static String readResponseBody(HttpURLConnection connection) throws Exception {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return "";
        }
        InputStream in = connection.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        StringBuffer returnResult = new StringBuffer();

        String temp;
        while ((temp = br.readLine()) != null) {
            returnResult.append(temp).append('\r');
        }
        br.close();
        return returnResult.toString();
    }



    public static void fetchAccessToken() throws Exception {
        // 获取access-token
        URL url =
                new URL("https://openapi.baidu.com/oauth/2.0/token?grant_type=client_credentials"
                        + "&client_id=YOUR_CLIENT_ID"
                        + "&client_secret=YOUR_CLIENT_SECRET");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // On a non-200 status the body is "", the JSONObject constructor throws, and accessToken
        // and cuid keep their old values.
        String returnResult = readResponseBody(connection);
        JSONObject jsonObject = new JSONObject(returnResult);
        // getString throws if the reply has no access_token key, leaving both fields unchanged.
        accessToken = jsonObject.getString("access_token");
        cuid = new String(SettingFragment.deviceId);
    }

    public static void synthesizeToFile(String words, String filePath) throws Exception {

        File file = new File(filePath);
        PrintWriter out = null;
        BufferedOutputStream bos = null;
        InputStream is = null;
        try {
            URL url;

            int per = SettingFragment.voiceType;
            // Settings 0 and 1 are sent unchanged; 2 and above move up by one, so setting 2 sends
            // per=3 and per=2 is never sent.
            if ( per >= 2) per = per+1;
            String params = "&per=" + per +"&pit=" + SettingFragment.speechPitch + "&spd=" + SettingFragment.speechSpeed + "&vol=" + SettingFragment.speechVolume;

            // Only the text is URL-encoded; cuid, the token and the settings values go into the
            // query string as they are.
            url = new URL("http://tsn.baidu.com/text2audio?cuid=" + cuid
                    + "&ctp=1&lan=zh" + params + "&tex=" + URLEncoder.encode(words, "UTF-8") + "&tok=" + accessToken);
            HttpURLConnection urlCon;
            urlCon = (HttpURLConnection) url.openConnection();
            urlCon.setRequestMethod("POST");
            urlCon.setRequestProperty("Content-Type", "audio/mp3;charset=UTF-8");
            urlCon.setDoInput(true);
            urlCon.setDoOutput(true);
            // Nothing is written to the body; every parameter travels in the query string.
            out = new PrintWriter(urlCon.getOutputStream());
            out.flush();
            is = urlCon.getInputStream();
            // getInputStream throws on an error status before this line, so the output file is
            // created only after a successful reply.
            FileOutputStream fo = new FileOutputStream(file);
            bos = new BufferedOutputStream(fo);
            BufferedInputStream bis = new BufferedInputStream(is);

            byte[] data = new byte[512];
            int count = 0;
            // 512-byte blocks are copied while at least that much is already buffered; whatever
            // remains is copied one byte at a time until read returns -1. count starts at 0, so
            // the second loop always runs at least once.
            while (bis.available() >= 512){
                count = bis.read(data);
                bos.write(data, 0, count);
            }
            while (count != -1){
                count = bis.read();
                if (count != -1) {
                    bos.write(count);
                }
            }

            bos.flush();
            bis.close();
            bos.close();
        } catch (Exception e) {
            System.out.println("\u53d1\u9001 POST \u8bf7\u6c42\u51fa\u73b0\u5f02\u5e38\uff01" + e);
            e.printStackTrace();
            // The caller must not take a missing or partial file for this chunk's audio.
            throw e;
        } finally { // 关闭输出流
            // Runs on success and on failure, so the writer, the file stream and the reply stream
            // are always closed.
            if (out != null) {
                out.close();
            }
            if (bos != null) {
                bos.close();
            }
            if (is != null) {
                is.close();
            }
        }
    }
}
