/*
 * Builds credentials from the Java system properties accessKeyId and secretKey, read fresh on
 * every call, throwing ClientException when either is missing or empty after trimming.
 */
package com.cloud.sdk.auth.credentials;

import com.cloud.sdk.ClientException;
import com.cloud.sdk.util.StringUtils;

public class SystemPropertiesCredentialsProvider implements CredentialsProvider {
    @Override
    public Credentials getCredentials() {
        String accessKeyId = StringUtils.trim(System.getProperty("accessKeyId"));
        String secretKey = StringUtils.trim(System.getProperty("secretKey"));

        if (StringUtils.isNullOrEmpty(accessKeyId) || StringUtils.isNullOrEmpty(secretKey)) {
            throw new ClientException("Unable to load credentials from Java system properties (accessKeyId and secretKey)");
        }

        return new BasicCredentials(accessKeyId, secretKey);
    }

    /**
     * No state is kept; the next getCredentials call sees any property changes.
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
