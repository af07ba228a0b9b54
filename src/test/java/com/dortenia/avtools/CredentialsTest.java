/*
 * Checks how the SDK's two credential providers read an access key id and secret key. The
 * system-properties provider runs in this JVM: the two properties are saved when each test
 * instance is built and put back after every test. The environment-variable provider runs in a
 * child JVM through main, because a running process cannot change its own environment. The child
 * prints the keys joined by a slash, or the word ClientException, and the test compares that
 * printed line.
 */
package com.dortenia.avtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.cloud.sdk.ClientException;
import com.cloud.sdk.auth.credentials.Credentials;
import com.cloud.sdk.auth.credentials.EnvironmentVariableCredentialsProvider;
import com.cloud.sdk.auth.credentials.SystemPropertiesCredentialsProvider;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

/** The Huawei key pair from the environment or from system properties. */
public class CredentialsTest {
    /**
     * Read when JUnit builds the instance, before any test body runs, so restore puts back exactly
     * what the JVM had.
     */
    private final String accessKeyId = System.getProperty("accessKeyId");
    private final String secretKey = System.getProperty("secretKey");

    @After
    public void restore() {
        set("accessKeyId", accessKeyId);
        set("secretKey", secretKey);
    }

    private static void set(String name, String value) {
        // A property that was absent at the start is cleared again rather than set, because
        // System.setProperty refuses a null value.
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }

    @Test
    public void systemPropertiesGiveTheKeysAndRefuseMissingOrBlankOnes() {
        // The padded id shows the provider trims whitespace: " ak " comes back as "ak".
        System.setProperty("accessKeyId", " ak ");
        System.setProperty("secretKey", "sk");
        Credentials credentials = new SystemPropertiesCredentialsProvider().getCredentials();
        assertEquals("ak", credentials.getAccessKeyId());
        assertEquals("sk", credentials.getSecretKey());

        // A blank secret and then an absent one must each end in ClientException rather than an
        // empty key.
        System.setProperty("secretKey", "  ");
        assertThrows(ClientException.class, () -> new SystemPropertiesCredentialsProvider().getCredentials());
        System.clearProperty("secretKey");
        assertThrows(ClientException.class, () -> new SystemPropertiesCredentialsProvider().getCredentials());
    }

    @Test
    public void environmentGivesTheKeysOrTheirAlternatesAndRefusesMissingOrBlankOnes() throws Exception {
        // The second case shows that ACCESS_KEY and SECRET_ACCESS_KEY are also read.
        assertEquals("ak/sk", inEnvironment(Map.of("ACCESS_KEY_ID", "ak", "SECRET_KEY", "sk")));
        assertEquals("ak2/sk2", inEnvironment(Map.of("ACCESS_KEY", "ak2", "SECRET_ACCESS_KEY", "sk2")));
        assertEquals("ClientException", inEnvironment(Map.of("ACCESS_KEY_ID", "ak", "SECRET_KEY", " ")));
        assertEquals("ClientException", inEnvironment(Map.of("SECRET_KEY", "sk")));
    }

    /** Runs main below in a JVM with only the given key variables set. */
    private static String inEnvironment(Map<String, String> variables) throws Exception {
        // The child runs this class's main on the same classpath, using the java binary of the JVM
        // running the tests.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), CredentialsTest.class.getName());
        Map<String, String> env = builder.environment();
        // All four key names are removed from the inherited environment first, so keys set on the
        // machine cannot leak into a case.
        env.keySet().removeAll(Arrays.asList("ACCESS_KEY_ID", "ACCESS_KEY", "SECRET_KEY", "SECRET_ACCESS_KEY"));
        env.putAll(variables);
        // With stderr merged into stdout, a stack trace from the child lands in out and fails the
        // comparison.
        Process process = builder.redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        // out doubles as the assertion message, so a non-zero exit shows what the child printed.
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    public static void main(String[] args) {
        try {
            Credentials credentials = new EnvironmentVariableCredentialsProvider().getCredentials();
            System.out.println(credentials.getAccessKeyId() + "/" + credentials.getSecretKey());
        } catch (ClientException e) {
            System.out.println("ClientException");
        }
    }
}
