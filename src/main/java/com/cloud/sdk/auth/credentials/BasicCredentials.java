/*
 * Holds a fixed access key id and secret key pair and returns them unchanged; nothing here
 * refreshes, checks or copies them.
 */
package com.cloud.sdk.auth.credentials;

public class BasicCredentials implements Credentials {
    private final String accessKeyId;
    private final String secretKey;

    public BasicCredentials(String accessKeyId, String secretKey) {
        this.accessKeyId = accessKeyId;
        this.secretKey = secretKey;
    }

    @Override
    public String getAccessKeyId() {
        return accessKeyId;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }
}
