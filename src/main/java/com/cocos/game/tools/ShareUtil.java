/*
 * Builds Android ACTION_SEND intents, one for plain text and one for an image file, wraps each in
 * a system chooser and starts it for a result from the given context, which must be an Activity.
 * Both methods put the same business tag extra and the same request code on the chooser, so the
 * result can be recognised as a share. Each returns true only when the chooser was launched. It
 * returns false when an exception was caught or, for images, when the file does not exist.
 */
package com.cocos.game.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ShareUtil {
    /**
     * Extra key and value put on each chooser intent here; TSJHelper's result handling and share
     * callbacks compare against this same pair.
     */
    public  static String keyBusinessTag = "business_tag";
    public  static String keyBusinessShare = "share";
    // Started for a result, so the share sheet answers the script through TSJHelper.onActivityResult.
    public static final int SHARE_REQ = 0x03;
    public static boolean shareTextToTargetApp(Context context, String subject, String title, String content) {
        // "text/plain"：只分享文字，
        // "image/*"：只分享图片
        // "*/*"：文字和图片都可以
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        StringBuilder sb = new StringBuilder();
        sb.append(title);
        // Content goes on its own line only when non-empty: title "Hi" with content "" sends "Hi",
        // and with content "x" sends "Hi\nx". A null content throws here, before the try.
        if(!content.isEmpty()){
            sb.append("\n");
            sb.append(content);
        }
        sharingIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // If context is not an Activity the cast throws ClassCastException, and the catch turns
        // that into false.
        try {
            String choiceTo = "分享至";
            Intent chooserIntent = Intent.createChooser(sharingIntent, choiceTo);
            chooserIntent.putExtra(keyBusinessTag, keyBusinessShare);
            ((Activity) context).startActivityForResult(chooserIntent, SHARE_REQ);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean shareImageToTargetApp(Context context, String subject, String title, String imagePath) {
        // The image is shared through a content URI from the FileProvider whose authority is the
        // package name plus ".myprovider", so the path must lie in a directory that provider
        // exposes. Otherwise getUriForFile throws and the method returns false, as it also does
        // for a missing file.
        try {
            // 创建File对象
            File imageFile = new File(imagePath);
            // 确保文件存在
            if (imageFile.exists()) {
                // 获取Uri
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".myprovider", imageFile);
                // 创建Intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                if(title != null && !title.isEmpty()){
                    shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                }
                // Lets the receiving app read the content URI for the length of the share.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String choiceTo = "分享至";
                Intent chooserIntent = Intent.createChooser(shareIntent, choiceTo);
                chooserIntent.putExtra(keyBusinessTag, keyBusinessShare);
                ((Activity) context).startActivityForResult(chooserIntent, SHARE_REQ);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
