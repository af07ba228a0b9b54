/*
 * Makes the local cloud server available to the tests and sends this JVM's http and https traffic
 * to it. start() is synchronized and guarded by the static started flag, so only the first call in
 * a JVM does the work. It launches CloudServer.java only when nothing answers on the port, and
 * waits for its READY line. Reused or launched, the server is then wired in through system
 * properties, so start() must run before any request is made.
 */
package com.dortenia.avtools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts stubs/cloud/CloudServer.java once per JVM (or reuses one already listening on the port)
 * and points this JVM's http/https proxy, trust store and Huawei key pair at it.
 */
class CloudStub {
    private static boolean started;

    static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        // The port comes from -Dcloud.port with 18443 as default; the launched server gets the
        // port and target/cloud, where the trust store below is read from.
        String port = System.getProperty("cloud.port", "18443");
        File dir = new File("target/cloud").getAbsoluteFile();
        if (!listening(Integer.parseInt(port))) {
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/cloud/CloudServer.java", port, dir.getPath())
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            // The hook ends a launched server when the JVM exits; a reused one is left running.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Reads stdout until the READY line; a null line means the server's output closed
            // before it was ready.
            while ((line = reader.readLine()) != null && !line.equals("READY")) {
            }
            if (line == null) {
                throw new IOException("cloud server did not start");
            }
        }
        // Set whether the server was launched here or already running.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // An environment value is used when set and not empty, otherwise the default.
        System.setProperty("accessKeyId", envOr("CLOUD_STUB_AK", "test-ak"));
        System.setProperty("secretKey", envOr("CLOUD_STUB_SK", "test-sk"));
        started = true;
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            // A refused or timed-out connect, 1000 ms at most, counts as nothing listening.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String envOr(String name, String def) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? def : value;
    }
}
