/*
 * Declares a two-method callback: success with a code and message, or an error message.
 */
package com.cocos.game.sdk;

public interface PeabodyCallback {
    void onSuccess(boolean success, int code, String message);
    void onError(String message);
}
