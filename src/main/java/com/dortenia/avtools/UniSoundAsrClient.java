/*
 * Sends a WAV file to a speech-recognition web service in one HTTP POST and returns the service's
 * text reply, or null on failure. The request URL carries the shared SettingFragment.deviceId as
 * its id parameter. The file bytes go out unchanged, header included, as the request body. The
 * reply lines are joined into one string. Any exception and any status other than 200 give null,
 * so callers must check for null.
 */
package com.dortenia.avtools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UniSoundAsrClient {
    public static String recognizeAudio(String wavPath) {
        HttpURLConnection conn = null;
        FileInputStream fis = null;
        OutputStream out = null;
        String response = "";
        try {
            URL url = new URL("http://api.hivoice.cn/USCService/WebApi?appkey=" + "YOUR_APP_KEY" + "&userid=" + "YOUR_USER_ID" + "&id=" + SettingFragment.deviceId);
            conn = (HttpURLConnection) url.openConnection();
            // The service is told the body is 16-bit PCM at 16000 Hz, but nothing here converts or
            // checks the file, so wavPath must already hold audio in that format.
            conn.setRequestProperty("Content-Type", "audio/x-wav;codec=pcm;bit=16;rate=16000");
            conn.setRequestProperty("Accept", "text/plain");
            conn.setRequestProperty("Accept-Language", "zh_CN");
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Accept-Topic", "general");
            // Both limits are 30 seconds; a connect or read timeout throws and ends in a null
            // result.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            out = conn.getOutputStream();

            File file = new File(wavPath);
            byte[] b = new byte[640];
            int len = 0;
            fis = new FileInputStream(file);
            try {
                // The file is streamed in 640-byte pieces, i.e. 320 16-bit samples each, until
                // read returns -1.
                while ((len = fis.read(b)) != -1) {
                    out.write(b, 0, len);
                }
                fis.close();
                // Setting fis to null keeps the cleanup blocks below from closing the already
                // closed stream.
                fis = null;
                out.flush();
                out.close();

                // Asking for the status sends the request and waits for the reply; any status but
                // 200 returns null without reading the body.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String str = "";
                    while ((str = br.readLine()) != null) {
                        // Lines are appended without separators, so a two-line reply "a", "b"
                        // comes back as "ab".
                        response += str;
                    }
                    br.close();
                    return response;
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (conn != null) {
                    conn.disconnect();
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                return null;
            } finally {
                // This runs after the returns in the try and catch above too, so the connection is
                // released on success as well as on failure.
                if (conn != null) {
                    conn.disconnect();
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            // Reached for failures before the inner try, such as a missing wavPath file or a
            // failure to open the connection.
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
