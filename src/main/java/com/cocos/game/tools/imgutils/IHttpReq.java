/*
 * Callback contract that reports the outcome of an HTTP upload, either success or failure.
 */
package com.cocos.game.tools.imgutils;

public interface IHttpReq {
    void onSuccess(String response);

    void onFail(int code, String errorMsg);
}
