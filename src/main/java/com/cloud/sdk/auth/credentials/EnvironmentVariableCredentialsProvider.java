/*
 * Reads the key pair from environment variables on each call, trying an alternate name for each,
 * and throws ClientException if either is missing.
 */
package com.cloud.sdk.auth.credentials;

import com.cloud.sdk.ClientException;
import com.cloud.sdk.util.StringUtils;

public class EnvironmentVariableCredentialsProvider implements CredentialsProvider {
    @Override
    public Credentials getCredentials() {
        String accessKeyId = System.getenv("ACCESS_KEY_ID");
        // The alternate is read only when the primary is unset; a primary set to an empty string
        // skips the fallback and fails the check below.
        if (accessKeyId == null) {
            // Checking for alternate variable name
            accessKeyId = System.getenv("ACCESS_KEY");
        }
        String secretKey = System.getenv("SECRET_KEY");
        if (secretKey == null) {
            // Checking for alternate variable name
            secretKey = System.getenv("SECRET_ACCESS_KEY");
        }

        accessKeyId = StringUtils.trim(accessKeyId);
        secretKey = StringUtils.trim(secretKey);

        if (StringUtils.isNullOrEmpty(accessKeyId) || StringUtils.isNullOrEmpty(secretKey)) {
            throw new ClientException("Unable to load credentials from environment variables (ACCESS_KEY_ID (or ACCESS_KEY) and SECRET_KEY (or SECRET_ACCESS_KEY))");
        }
        return new BasicCredentials(accessKeyId, secretKey);
    }

    /**
     * Nothing is cached; each getCredentials call rereads the environment.
     */
    @Override
    public void refresh() {
        // noop
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
