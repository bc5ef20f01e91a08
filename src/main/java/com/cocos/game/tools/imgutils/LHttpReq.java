/*
 * Sends multipart POST uploads of images, other files and form fields through QuickHTTPInterface,
 * then passes the outcome back to game script. The two ...Req entry points wrap the blocking
 * upload methods with an IHttpReq. That listener moves to the game thread and evaluates the
 * caller's callback format string with the result inserted. Each upload runs in a fixed order:
 * connect, file parts, JSON fields, then read the status, and on each path it calls the listener
 * once. getFinalPostData separately builds a JSON envelope around a parameter object.
 */
package com.cocos.game.tools.imgutils;

import android.app.ProgressDialog;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LHttpReq {

    public static LHttpReq mInstance;

    /**
     * Creates the shared instance on first call. The second null check inside the lock stops two
     * racing threads from both constructing one. The instance carries no fields, because every
     * other member is static.
     */
    public static LHttpReq getInstance() {
        if (mInstance == null) {
            synchronized (LHttpReq.class) {
                if (mInstance == null) {
                    mInstance = new LHttpReq();
                }
            }
        }
        return mInstance;
    }


    private static ProgressDialog dialog;

    /**
     * Turns a response into script source. Null becomes null, and JSON object or array text passes
     * through re-serialized, so {"a":1} stays {"a":1}. Anything else becomes a quoted string
     * literal, so ok becomes "ok".
     */
    private static String toScriptLiteral(String response) {
        if (response == null) {
            return "null";
        }
        try {
            Object value = new JSONTokener(response).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray) {
                return value.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Scalar JSON such as 42 also ends here, so the script receives the string "42" rather
        // than a number.
        return JSONObject.quote(response);
    }


    /**
     * Uploads on the calling thread, then posts the outcome to the game thread. There callback is
     * used as a format string whose %s receives the result: with callback cb(%s) and body [1], the
     * script runs cb([1]). A literal percent sign in callback must be written %%.
     */
    public static void uploadImgsReq(final String urlStr, final String jsonStr, final List<String> imgsPath, final String callback) {
        uploadImgs(urlStr, jsonStr, imgsPath, new IHttpReq() {
            @Override
            public void onSuccess(String response) {
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        CocosJavascriptJavaBridge.evalString(String.format(callback, toScriptLiteral(response)));
                    }
                });
            }

            @Override
            public void onFail(final int code, final String erroMsg) {
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        // Failures reach the script as an object. For example, code 500 with text
                        // busy evaluates cb({"code":500,"erroMsg":"busy"}).
                        JSONObject jObjFeedback = new JSONObject();
                        try {
                            jObjFeedback.put("code", code);
                            jObjFeedback.put("erroMsg", erroMsg);
                        } catch (JSONException e) {
                            // put fails only on a null key, which these literal keys never are, so
                            // the checked exception is rethrown unchecked.
                            throw new RuntimeException(e);
                        }
                        String callStr = String.format(String.valueOf(callback), jObjFeedback.toString());
                        CocosJavascriptJavaBridge.evalString(callStr);
                        Log.d("uploadImgsReq onFail ", callStr);
                    }
                });
            }

        });
    }

    /**
     * Runs the whole request on the calling thread. Returns the body on status 200 and the error
     * text otherwise. Returns null when connect does not return 0, and then the listener gets
     * onFail with code -1.
     */
    public static String uploadImgs(String urlStr, String jsonStr, List<String> imgsPath, IHttpReq listener) {
        Log.d("上传图片  urlStr ", urlStr);
        Log.d("上传图片  jsonStr", jsonStr);
        // imgsPath must be non-null, because it is dereferenced here before any connection exists.
        Log.d("上传图片  imgsPath", imgsPath.toString());

        String response = null;
        // Method, timeout (30 * 1000 = 30000) and header are set before connect, because
        // HttpURLConnection rejects such changes once connected.
        HttpURLConnection url = QuickHTTPInterface.createURLConnect(urlStr);
        QuickHTTPInterface.setRequestMethod(url, "POST");
        QuickHTTPInterface.setTimeout(url, 30 * 1000);
        QuickHTTPInterface.addRequestHeader(url, "Content-Type", "multipart/form-data", true);
        // Only a return of 0 counts as connected.
        int ret = QuickHTTPInterface.connect(url);
        if (ret == 0) {

            if (imgsPath.size() > 0) {
                for (int i = 0; i < imgsPath.size(); i++) {
                    String path = imgsPath.get(i);
                    // Part names are IMG_ plus the list index, so three paths become IMG_0, IMG_1
                    // and IMG_2.
                    QuickHTTPInterface.postFormFile(url, "IMG_" + i, path);
                }
            }

            // Each top-level field of jsonStr becomes a text part, and getString turns numbers
            // into text, so {"n":5} posts n=5. If jsonStr does not parse, no fields are sent, but
            // the status is still read and reported.
            try {
                JSONObject jObject = new JSONObject(jsonStr);
                Iterator<String> keys = jObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String val = jObject.getString(key);
                    QuickHTTPInterface.postFormContent(url, key, val);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only 200 is success. Any other status, such as 201, goes to onFail with the error
            // text.
            int respondCode = QuickHTTPInterface.getResponedCode(url);
            if (respondCode == 200) {
                response = QuickHTTPInterface.getResponedString(url);
                if (listener != null) {
                    listener.onSuccess(response);
                }
            } else {
                response = QuickHTTPInterface.getResponedErr(url);
                if (listener != null) {
                    listener.onFail(respondCode, response);
                }
            }
        } else {
            QuickHTTPInterface.close(url);
            // The script waits on its callback, so a failed connect answers -1 as a failed request does.
            if (listener != null) {
                listener.onFail(-1, "connect failed");
            }
        }
        return response;
    }


    /**
     * Applies the same game-thread callback wrapping as uploadImgsReq, around uploadFeedback.
     * Unlike uploadImgsReq, failures here are not logged.
     */
    public static void uploadFeedbackReq(final String urlStr, final String jsonStr, final List<String> imgsPath, final List<String> files, final String callback) {
        uploadFeedback(urlStr, jsonStr, imgsPath, files, new IHttpReq() {
            @Override
            public void onSuccess(String response) {
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        CocosJavascriptJavaBridge.evalString(String.format(callback, toScriptLiteral(response)));
                    }
                });
            }

            @Override
            public void onFail(final int code, final String erroMsg) {
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jObjFeedback = new JSONObject();
                        try {
                            jObjFeedback.put("code", code);
                            jObjFeedback.put("erroMsg", erroMsg);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        CocosJavascriptJavaBridge.evalString(String.format(String.valueOf(callback), jObjFeedback.toString()));
                    }
                });
            }

        });
    }

    /**
     * Works like uploadImgs but adds a second file list after the images. Both imgsPath and files
     * must be non-null once connect succeeds, since their sizes are read. It returns the body, the
     * error text, or null on a failed connect.
     */
    public static String uploadFeedback(String urlStr, String jsonStr, List<String> imgsPath, List<String> files, IHttpReq listener) {

        String response = null;
        HttpURLConnection url = QuickHTTPInterface.createURLConnect(urlStr);
        QuickHTTPInterface.setRequestMethod(url, "POST");
        QuickHTTPInterface.setTimeout(url, 30 * 1000);
        QuickHTTPInterface.addRequestHeader(url, "Content-Type", "multipart/form-data", true);
        int ret = QuickHTTPInterface.connect(url);
        if (ret == 0) {

            if (imgsPath.size() > 0) {
                for (int i = 0; i < imgsPath.size(); i++) {
                    String path = imgsPath.get(i);
                    QuickHTTPInterface.postFormFile(url, "IMG_" + i, path);
                }
            }

            if (files.size() > 0) {
                for (int i = 0; i < files.size(); i++) {
                    // Indices restart at zero for each list, so two images and one file give
                    // IMG_0, IMG_1 and PDF_0.
                    QuickHTTPInterface.postFormFile(url, "PDF_" + i, files.get(i));
                }
            }


            try {
                // Fields are appended after all file parts. A parse failure skips every field but
                // not the request.
                JSONObject jObject = new JSONObject(jsonStr);
                Iterator<String> keys = jObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String val = jObject.getString(key);
                    QuickHTTPInterface.postFormContent(url, key, val);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // As in uploadImgs, any status other than 200, including other 2xx codes, is reported
            // as a failure.
            int respondCode = QuickHTTPInterface.getResponedCode(url);
            if (respondCode == 200) {
                response = QuickHTTPInterface.getResponedString(url);
                if (listener != null) {
                    listener.onSuccess(response);
                }
            } else {
                response = QuickHTTPInterface.getResponedErr(url);
                if (listener != null) {
                    listener.onFail(respondCode, response);
                }
            }
        } else {
            QuickHTTPInterface.close(url);
            // The script waits on its callback, so a failed connect answers -1 as a failed request does.
            if (listener != null) {
                listener.onFail(-1, "connect failed");
            }
        }
        return response;
    }


    /**
     * Wraps jObjectParam under param in an envelope made of fixed values, the caller's fc and a
     * timestamp. It returns the JSON text.
     */
    public static String getFinalPostData(String fc, JSONObject jObjectParam) {
        JSONObject jObjData = new JSONObject();
        try {
            jObjData.put("mid", 7506909);
            jObjData.put("fc", fc);
            jObjData.put("api", 83890688);
            jObjData.put("sid", 1);
            jObjData.put("v", "4.0.0");
            jObjData.put("hv", "20220909172623");
            jObjData.put("l", 2);
            // The timestamp is in seconds, not milliseconds: long division turns 12345678 ms into
            // 12345.
            jObjData.put("t", System.currentTimeMillis() / 1000l);
            jObjData.put("mkey", "");
            jObjData.put("param", jObjectParam);
        } catch (JSONException e) {
            e.printStackTrace();
            // If any put fails, the caller gets an empty object instead of a partial envelope.
            return "{}";
        }
        return jObjData.toString();
    }
}
