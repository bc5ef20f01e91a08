/*
 * Lazily created singleton that lets script code pick a gallery image. openPhotoForFeedback stores
 * the script format string and starts the system picker with PHOTO_FEEDBACK_REQ, and AppActivity
 * forwards the result to onActivityResult. There the chosen content URI is copied into a
 * timestamped file in the app cache. The file's absolute path is then put into the stored format
 * string and evaluated on the game thread. init must run first, because both the picker launch and
 * the copy use the stored activity.
 */
package com.cocos.game.tools.imgutils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gallery picker for feedback: opens the gallery, copies the chosen image into the cache and
 * hands its path to the script's callback.
 */
public class LImagePicker {
    private static final String TAG = "LImagePicker";
    public static final int PHOTO_FEEDBACK_REQ = 0x02;

    private static LImagePicker instance;
    private Activity activity;
    /**
     * Only the latest format string is kept: a second open before the first result replaces it.
     */
    private String m_feedbackFunc;

    public static LImagePicker getInstance() {
        if (instance == null) {
            instance = new LImagePicker();
        }
        return instance;
    }

    public void init(Activity context) {
        activity = context;
    }

    public void openPhotoForFeedback(String fc) {
        m_feedbackFunc = fc;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, PHOTO_FEEDBACK_REQ);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PHOTO_FEEDBACK_REQ || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            // A cancelled pick answers nothing.
            return;
        }
        copyToCache(data.getData(), new onCallBack() {
            @Override
            public void onSuccess(String newPath) {
                final String func = m_feedbackFunc;
                if (func == null || func.isEmpty()) {
                    return;
                }
                // The format string takes one %s. For example, "window.onPhoto('%s')" with a copy
                // at .../cache/feedback_123.jpg runs window.onPhoto('.../cache/feedback_123.jpg').
                CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(String.format(func, newPath)));
            }

            @Override
            public void onFail(int code, String msg) {
                Log.e(TAG, "copy failed " + code + ": " + msg);
            }
        });
    }

    private void copyToCache(Uri uri, onCallBack callBack) {
        // The extension comes from the content's MIME type, so image/png gives png. A type with no
        // known extension falls back to jpg.
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
        File target = new File(activity.getCacheDir(), "feedback_" + System.currentTimeMillis() + "." + (ext == null ? "jpg" : ext));
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            // A read of 0 or -1 ends the copy. The try-with-resources closes both streams before
            // success is reported.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            callBack.onFail(-1, e.getMessage());
            return;
        }
        callBack.onSuccess(target.getAbsolutePath());
    }
}
