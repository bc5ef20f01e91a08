/*
 * Lets the script side pick a PDF: pickPdfFile stores a script callback and opens the system
 * document picker, onActivityResult copies the chosen document into the cache directory, and the
 * copy's path goes back by evaluating the callback on the game thread. One shared instance holds
 * the pending callback between the request and the result. init must supply the activity before
 * any pick, since every intent, the cache directory and the content resolver go through it. A
 * permission grant for the same request code opens the picker again.
 */
package com.cocos.game.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * PDF 文件选择器：
 * 1,发出意图
 * 2,接收回调
 * 3,将选中的文件拷贝到缓存目录
 * 4,将缓存文件路径回调给 js
 */


public class LFilePick {

    /**
     * Format template of the script to run, filled with the copied file's path and cleared once
     * answered.
     */
    private String m_luaFunc = null; //回调给 js 的方法
    private static LFilePick instance;
    public static final int PDF_PICTURE_REQ = 0x01;
    /**
     * Has the same value as PDF_PICTURE_REQ; the two are told apart only by which callback
     * receives them.
     */
    public static final int PDF_READ_PERMISSION_REQ = 0x01;
    private static Activity activity;

    public static LFilePick getInstance() {
        if (instance == null) {
            instance = new LFilePick();
        }
        return instance;
    }

    public void init(Activity context) {
        activity = context;
    }

    /**
     * Each new pick replaces any callback still waiting, so only the latest caller is answered.
     */
    public void pickPdfFile(String luaFunc) {
        this.m_luaFunc = luaFunc;
        intentPdfFile();
    }

    // 调用文件选择器
    public void intentPdfFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        activity.startActivityForResult(intent, PDF_PICTURE_REQ);
    }

    // java 回调 js
    public void callbackLuaForPicture(final String picPath) {

        if (m_luaFunc.isEmpty()) {
            return;
        }

        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // The file name comes from the document's provider: escape it for the script's string literal.
                String scriptPath = picPath.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
                // The escaped path fills the template's placeholder; clearing the template
                // afterwards keeps one pick from being answered twice.
                CocosJavascriptJavaBridge.evalString(String.format(String.valueOf(m_luaFunc), scriptPath));
                m_luaFunc = null;
            }
        });
    }

    public String getDiskCacheDir() {
        String cachePath = null;
        try {
            cachePath = activity.getCacheDir().getPath() + "/";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cachePath;
    }

    // 拷贝文件到本地
    public String copyPdf(Uri fileUri) {
        // The name is the URI path's last segment after its last colon, so a path ending in
        // "primary:Download/a.pdf" yields "a.pdf" and one ending in "msf:42" yields "42".
        File file = new File(fileUri.getPath());
        String[] nameParts = file.getName().split(":");
        String pdfName = nameParts[nameParts.length - 1];
        // The current time in seconds goes before the name, which keeps repeated picks of the same
        // name apart unless they fall within the same second.
        String copeToPath = getDiskCacheDir() + System.currentTimeMillis() / 1000 + pdfName;
        try (InputStream inputStream = activity.getContentResolver().openInputStream(fileUri);
             FileOutputStream fileOutputStream = new FileOutputStream(copeToPath)) {
            byte[] buffer = new byte[1024];
            int byteRead;
            // Copies in 1 KiB chunks until read reports no more bytes.
            while ((byteRead = inputStream.read(buffer)) > 0) {
                // 每次读取后往fileOutSteam里面写东西
                fileOutputStream.write(buffer, 0, byteRead);
            }
        } catch (FileNotFoundException e) {
            // A document the provider can't open answers nothing, as when cancelled.
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy is no file to hand on: the pick answers nothing, as when cancelled.
            new File(copeToPath).delete();
            return null;
        }
        return copeToPath;
    }


    // 删除本地pdf缓存文件
    public Boolean deleteCachePdf(String path) {
        // Returns true only when the file existed and was removed; a missing file and a failed
        // delete both give false.
        File file = new File(path);
        if (file.exists()) { // 判断文件是否存在
            boolean deleted = file.delete(); // 删除文件

            if (deleted) {
                System.out.println("文件删除成功");
                return true;
            } else {
                System.out.println("文件删除失败");
                return false;
            }
        } else {
            System.out.println("文件不存在");
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PDF_PICTURE_REQ) {
            // 用户取消选择时没有数据
            if (data == null || data.getData() == null) {
                return;
            }
            // 获取uri
            Uri uri = data.getData();
            String path = copyPdf(uri);
            Log.d("LFilePick", "onActivityResult: " + path);
            // A null path means the copy failed, and the callback is then left pending without
            // being called.
            if (path != null) {
                callbackLuaForPicture(path);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant the picker opens at once; a denied or cancelled request does nothing, so the
        // script gets no answer.
        if (requestCode == PDF_READ_PERMISSION_REQ) {
            // 如果请求被取消，结果数组为空
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 如果权限请求成功，启动PDF文件选择器
                intentPdfFile();
            }
        }
    }
}
