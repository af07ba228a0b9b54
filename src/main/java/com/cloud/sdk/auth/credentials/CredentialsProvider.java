/*
 * Supplies a Credentials object, plus a refresh call whose effect is left to each implementation.
 */
package com.cloud.sdk.auth.credentials;

public interface CredentialsProvider {
    Credentials getCredentials();

    void refresh();
}
