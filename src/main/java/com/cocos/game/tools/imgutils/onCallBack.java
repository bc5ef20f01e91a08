/*
 * Callback interface that reports success with a new path, or failure with a code and message.
 */
package com.cocos.game.tools.imgutils;

public interface onCallBack {
    void onSuccess(String newPath);

    void onFail(int code, String msg);
}
