/*
 * Read-only access to an access key id and its matching secret key.
 */
package com.cloud.sdk.auth.credentials;

public interface Credentials {
    String getAccessKeyId();

    String getSecretKey();
}
