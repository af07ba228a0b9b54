/*
 * Recognizes one wav file through Huawei SIS. aksk_main loads an access key pair and builds a JSON
 * body holding the recognition config and the base64 audio. It signs the body with an
 * SDK-HMAC-SHA256 signature over a canonical request, posts it and reads result.text from the
 * reply. Any failure on the way, including a non-200 status, yields null.
 */
package com.dortenia.avtools.huawei;

import android.util.Base64;

import com.cloud.sdk.ClientException;
import com.cloud.sdk.auth.credentials.Credentials;
import com.cloud.sdk.auth.credentials.EnvironmentVariableCredentialsProvider;
import com.cloud.sdk.auth.credentials.SystemPropertiesCredentialsProvider;
import com.dortenia.avtools.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

import org.json.JSONObject;

/** Sentence recognition by Huawei SIS, signed with an access key pair (SDK-HMAC-SHA256). */
public class AkskDemo {
    private static final String asrUrl = "https://sis.cn-north-1.myhuaweicloud.com/v1.0/voice/asr/sentence";
    /**
     * Lowercase, sorted and semicolon-joined; it must name exactly the headers listed in the
     * canonical request.
     */
    private static final String signedHeaders = "content-type;host;x-sdk-date";

    /** Returns the text recognized in the wav file, or null on any failure. */
    public static String aksk_main(String wavPath) {
        try {
            Credentials credentials;
            try {
                // Environment variables are tried first, and system properties only when that
                // lookup throws ClientException.
                credentials = new EnvironmentVariableCredentialsProvider().getCredentials();
            } catch (ClientException e) {
                credentials = new SystemPropertiesCredentialsProvider().getCredentials();
            }

            JSONObject config = new JSONObject();
            config.put("audio_format", "wav");
            config.put("property", "chinese_16k_common");
            JSONObject request = new JSONObject();
            request.put("config", config);
            // The whole file goes inline as base64, with NO_WRAP so the JSON string has no line
            // breaks.
            request.put("data", Base64.encodeToString(Utils.readFileBytes(new File(wavPath)), Base64.NO_WRAP));
            byte[] body = request.toString().getBytes("UTF-8");

            URL url = new URL(asrUrl);
            String contentType = "application/json;charset=utf8";
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Compact UTC time to the second. The same string goes into the X-Sdk-Date header and
            // both signed texts, so it is computed once.
            String sdkDate = format.format(new Date());

            // Canonical request: method, path ending in "/", query, the signed headers, their
            // names, and the hex SHA-256 of the body.
            String canonicalRequest = "POST\n"
                    + url.getPath() + "/\n"
                    + "\n"
                    + "content-type:" + contentType + "\n"
                    + "host:" + url.getHost() + "\n"
                    + "x-sdk-date:" + sdkDate + "\n"
                    + "\n"
                    + signedHeaders + "\n"
                    + hex(MessageDigest.getInstance("SHA-256").digest(body));
            // The string to sign chains the algorithm name, the date and the hex SHA-256 of the
            // canonical request.
            String stringToSign = "SDK-HMAC-SHA256\n" + sdkDate + "\n"
                    + hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes("UTF-8")));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(credentials.getSecretKey().getBytes("UTF-8"), "HmacSHA256"));
            // The signature is lowercase hex, not base64.
            String signature = hex(mac.doFinal(stringToSign.getBytes("UTF-8")));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", contentType);
                conn.setRequestProperty("X-Sdk-Date", sdkDate);
                // Access, SignedHeaders and Signature let the server rebuild the same canonical
                // request and check the HMAC.
                conn.setRequestProperty("Authorization", "SDK-HMAC-SHA256 Access=" + credentials.getAccessKeyId()
                        + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();

                // Error replies are not parsed; the caller only gets null.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, count);
                }
                in.close();
                // A reply without result or text throws JSONException, which the outer catch turns
                // into null.
                return new JSONObject(reply.toString("UTF-8")).getJSONObject("result").getString("text");
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits; %02x on a negative byte adds 256 first, so -1
     * gives ff and 10 gives 0a.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
