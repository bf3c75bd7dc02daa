/*
 * Callback with one method per outcome of a request: success, failure or unavailability.
 */
package com.galvenor;

/**
 * Implemented by the game (an AndroidJavaProxy) to receive the answer of a request.
 */
public interface UnityMessages {

    void onSuccess(String result);

    void onFail(String result, String reason);

    void onNotAvailable(String reason);
}
