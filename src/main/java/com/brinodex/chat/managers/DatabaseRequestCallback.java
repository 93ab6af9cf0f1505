/*
 * Interface for receiving the typed result of a database request.
 */
package com.brinodex.chat.managers;

public interface DatabaseRequestCallback<T> {
    void processResults(T result);
}
