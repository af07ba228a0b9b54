/*
 * An unchecked exception that carries only a text message.
 */
package com.cloud.sdk;

public class ClientException extends RuntimeException {
    public ClientException(String message) {
        super(message);
    }
}
