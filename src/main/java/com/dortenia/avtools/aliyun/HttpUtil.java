/*
 * Both public calls go through post, which signs the request, writes the body and returns the open
 * connection. The caller then reads the reply and disconnects: sendAsrRequest keeps the reply as a
 * string and sendTtsRequest streams it into a file.
 */
package com.dortenia.avtools.aliyun;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests to the Aliyun speech REST API, signed with the access key pair:
 * "Authorization: Dataplus ak_id:signature", the signature being
 * base64(HmacSHA1(ak_secret, method\naccept\nbase64(md5(body))\ncontent-type\ndate)).
 */
public class HttpUtil {

    /** Posts the audio and returns the reply; IOException on a non-200 status. */
    public static HttpResponse sendAsrRequest(byte[] audio, String format, int sampleRate, String url,
                                              String ak_id, String ak_secret) throws IOException {
        // Accept and Content-Type are part of the signed string, so they must equal the headers
        // post sets; format wav at 16000 gives the content type audio/wav;samplerate=16000.
        HttpURLConnection conn = post(url, "application/json", "audio/" + format + ";samplerate=" + sampleRate,
                audio, ak_id, ak_secret);
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(in, body);
            in.close();
            return new HttpResponse(body.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    /** Posts the text and writes the reply's audio to outPath; on failure no file is left there. */
    public static void sendTtsRequest(String outPath, String format, String text, String url,
                                      String ak_id, String ak_secret) throws IOException {
        File file = new File(outPath);
        HttpURLConnection conn = null;
        try {
            conn = post(url, "audio/" + format, "text/plain", text.getBytes("UTF-8"), ak_id, ak_secret);
            // The reply stream is opened before the file, so an error status throws before
            // anything is created.
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // Also removes a partial file when the copy fails midway.
            file.delete();
            throw e;
        } finally {
            // conn stays null when post itself throws.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection post(String url, String accept, String contentType, byte[] body,
                                          String ak_id, String ak_secret) throws IOException {
        // Locale.US keeps day and month names in English whatever the device locale. The one date
        // string goes into both the signature and the Date header.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String signature;
        try {
            // MD5 is taken over the exact bytes written below, so the body must not change after
            // signing.
            String bodyMd5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(body), Base64.NO_WRAP);
            String stringToSign = "POST\n" + accept + "\n" + bodyMd5 + "\n" + contentType + "\n" + date;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(ak_secret.getBytes("UTF-8"), "HmacSHA1"));
            signature = Base64.encodeToString(mac.doFinal(stringToSign.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // Algorithm and key errors become IOException, the only checked exception callers
            // handle.
            throw new IOException(e);
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", accept);
        conn.setRequestProperty("Content-Type", contentType);
        conn.setRequestProperty("Date", date);
        conn.setRequestProperty("Authorization", "Dataplus " + ak_id + ":" + signature);
        conn.setConnectTimeout(30 * 1000);
        conn.setReadTimeout(30 * 1000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // The body is written here; reading the response in the caller completes the exchange.
        OutputStream out = conn.getOutputStream();
        out.write(body);
        out.close();
        return conn;
    }

    /**
     * Copies until end of stream through an 8 KB buffer; neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
