/*
 * Static bridge between the game's script layer and Android: script calls these methods, and
 * results go back through callbackTS, which evaluates a script snippet on the game thread. init
 * must run first, because it stores the Activity most methods use and starts a background lookup
 * that fills sGAID for getMetaPixelInfo. Share requests store a one-shot callback in
 * sShareCallback, which onActivityResult fires and clears when the share request code returns.
 * Feedback uploads parse JSON path arrays on the caller's thread and run the network request on a
 * new thread.
 */
package com.cocos.game.tools;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.provider.MediaStore;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.FileProvider;

import com.cocos.game.AppActivity;
import com.cocos.game.tools.imgutils.LHttpReq;
import com.cocos.game.tools.imgutils.LImagePicker;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSJHelper {
    private static String TAG = "TSJHelper";
    /**
     * Set by init and null before it, so methods that use it throw if called earlier.
     */
    private static Activity mActivity;

    /**
     * Stays empty until the lookup started in init succeeds, so getMetaPixelInfo called too early
     * sends an empty gaid.
     */
    private static String sGAID = "";

    // Waits for the share sheet's result; AppActivity hands it on through onActivityResult.
    private static ActivityResultCallback<ActivityResult> sShareCallback;

    public static void init(Activity act) {
        Log.e(TAG, "TSJHelper init : ");
        mActivity = act;
        //getAdvertisingIdInfo

        new Thread(()->{
            // The advertising ID lookup blocks, so it runs off the calling thread. Failures are
            // only logged and leave sGAID empty.
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
                if (adInfo != null && adInfo.getId() != null) {
                    sGAID = adInfo.getId();
                }
            } catch (Exception e) {
                Log.e(TAG, "getGAID error", e);
            }
        }).start();
    }

    /**
     * Results for other request codes, and share results that arrive when no callback is waiting,
     * are ignored.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ShareUtil.SHARE_REQ && sShareCallback != null) {
            // The result answers the share request, so it carries the share's business tag.
            Intent shareData = data == null ? new Intent() : data;
            sShareCallback.onActivityResult(new ActivityResult(resultCode, shareData.putExtra(ShareUtil.keyBusinessTag, ShareUtil.keyBusinessShare)));
            // Clearing the callback makes it one-shot: a second SHARE_REQ result finds null and is
            // dropped.
            sShareCallback = null;
        }
    }

    /**
     * func is used as a format pattern with jsonString filling its %s, so func "onShare('%s')"
     * with "share_success" evaluates onShare('share_success'). A null func drops the result.
     * Evaluation is posted through CocosHelper.runOnGameThread, so this returns before the script
     * runs.
     */
    public static void callbackTS(String jsonString, final String func) {
        Log.e(TAG, "callbackTS " + jsonString + " " + func);
        if (func == null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String format = String.format(func, jsonString);
                Log.i(TAG, "callbackTS" + format);
                CocosJavascriptJavaBridge.evalString(format);
            }
        };
        CocosHelper.runOnGameThread(runnable);
    }

    public static void hideSplash() {
        Log.i(TAG, "hideSplash======");
        AppActivity.hideSplash();
    }

    public static boolean openUrl(String url) {
        return CocosHelper.openURL(url);
    }

    public static String installAPk(final String path) {
        AppActivity.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity act = AppActivity.mActivity;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                File file = new File(Uri.parse(path).getPath());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri apkUri = FileProvider.getUriForFile(act, act.getPackageName() + ".myprovider", file);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                act.startActivity(intent);
            }
        });
        return "finse";
    }

    public static void testFunc(String testStr) {
        Log.i(TAG, "callbackTS" + testStr);
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Decodes the image at path and writes it again under the app's external pictures directory in
     * DCIM/Camera with the same file name. It then inserts the bitmap into MediaStore, asks the
     * media scanner to index the copy and finally deletes the source file. Any exception,
     * including an image that cannot be decoded, is only printed.
     */
    public static void saveGallery(String path) {

        try {
            String dirPath = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
            File file = new File(path);
            String filename = file.getName();
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            File appDir = new File(dirPath);
            if (!appDir.exists()) {
                appDir.mkdirs();
            }

            File galleryFile = new File(dirPath, filename);

            String fileName = galleryFile.toString();
            FileOutputStream fos = new FileOutputStream(fileName);
            Bitmap.CompressFormat Format = Bitmap.CompressFormat.PNG;
            String filetype = TSJHelper.getExtention(path);
            // Comparing from the literal side means a null extension, from a path without a dot,
            // gives false and PNG; ".jpeg" also stays PNG. Quality 100 is used either way.
            if ("jpg".equalsIgnoreCase(filetype)) {
                Format = Bitmap.CompressFormat.JPEG;
            }

            try (fos) {
                bitmap.compress(Format, 100, fos);
            }
            MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), bitmap, fileName, null);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(galleryFile);
            intent.setData(uri);
            mActivity.sendBroadcast(intent);
            file.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes the text after the last dot anywhere in the path: "x.tar.gz" gives "gz", "a.b/c" gives
     * "b/c", no dot gives null and a trailing dot gives "".
     */
    public static String getExtention(String filePath) {
        int pos = filePath.lastIndexOf(".");
        if (pos == -1) {
            return null;
        }

        return filePath.substring(pos + 1);
    }


    /**
     * The write is posted to the UI thread, so the catch covers only errors from posting, not from
     * the clipboard call inside run.
     */
    private static void setClipboard(final String text) {
        try {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ClipboardManager clipboard = (ClipboardManager) mActivity
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                }
            });
        } catch (Exception e) {
            TSJHelper.handle_exception(e);
        }
    }

    /**
     * Reads the ClipboardManager held by AppActivity and returns the first clip item coerced to
     * text. It returns "" when that manager is null or the clip is missing or empty.
     */
    public static String getClipboard() {
        ClipboardManager ClipMan = AppActivity.mclipboard;
        if (ClipMan != null) {
            ClipData ClipText = ClipMan.getPrimaryClip();

            if (ClipText != null && ClipText.getItemCount() > 0) {
                Log.i(TAG, "getClipboard" + ClipText.getItemAt(0).coerceToText(mActivity).toString());
                return ClipText.getItemAt(0).coerceToText(mActivity).toString();
            }
        }
        return "";
    }

    private static void handle_exception(Exception e) {
        e.printStackTrace();
    }

    /**
     * Collects device and app details into a key-sorted TreeMap, converts it with JsonUtil and
     * sends the resulting string to the script function func through callbackTS.
     */
    public static void InitAppInfo(String func) {
        final Activity act = mActivity;
        String modelName = Build.MODEL;
        String guestName = "Guest_";
        if (modelName != null) {
            // Keep only the last two words of long model names
            String[] split = modelName.split(" ");
            int len = split.length;
            // For example, "Pixel 7 Pro" becomes "7 Pro" while "Pixel 7" is kept whole. A null
            // model is sent as "Guest_".
            if (len >= 3) {
                modelName = split[len - 2] + " " + split[len - 1];
            }
        } else {
            modelName = guestName;
        }

        TreeMap<String, String> params = new TreeMap<>();
        params.put("package_name", act.getPackageName());
        params.put("imei", SimUtil.getDeviceId());
        params.put("name", modelName);
        params.put("imsi", SimUtil.getSimOperator());
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("version_sdk", Build.VERSION.SDK);
        params.put("mac_id", SimUtil.getMacId());
        params.put("sim_type", SimUtil.getSimType());
        params.put("net_operator", SimUtil.getNetworkOperator());
        params.put("net_countryIso", SimUtil.getNetworkCountryIso());
        params.put("language", getLanguage());
        params.put("brand", Build.BRAND);
        params.put("androidId", DeviceInfo.getAndroidID());
        params.put("version_code", String.valueOf(AppVersionUtils.getVersionCode()));
        params.put("version_name", AppVersionUtils.getVersionName());
        params.put("isSimulator", FindEmulator.isSimulator(AppActivity.mActivity) ? "1" : "0");
        params.put("app_name", getAppName());


        JsonUtil mjson = new JsonUtil(params);
        String mstr = mjson.toString();
        Log.i(TAG, "callbackTS" + mstr);
        callbackTS(mstr, func);
    }


    /**
     * From API 24 this uses the first of the user's preferred locales, and before that the default
     * locale. The result looks like "en-US", or "en-" when the locale has no country.
     */
    public static String getLanguage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * Streams the file into MD5 in 1024-byte blocks and returns 32 lowercase hex characters. The
     * formatter prints a negative byte such as -1 as "ff". Any exception, such as a missing file,
     * returns null.
     */
    public static String getFileMD5(String filePath) {
        Log.i(TAG, "getFileMD5");
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = fis.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            fis.close();

            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                hexString.append(String.format("%02x", b));
            }

            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void ChoosePictureForFeedback(String fc) {
        LImagePicker.getInstance().openPhotoForFeedback(fc);
    }

    /**
     * imgJsArrStr must be a JSON array of strings: a parse error is rethrown to the caller as
     * RuntimeException, and a non-string element fails the cast. The upload runs on a new thread
     * with cb handed to LHttpReq, so this method returns before the upload ends.
     */
    public static void uploadFeedBack(String fc, String jsonStr, String imgJsArrStr, String cb) {
        JSONArray imgsjosn = null;
        List<String> imgPath = new ArrayList<>();
        try {
            imgsjosn = new JSONArray(imgJsArrStr);
            for (int i = 0; i < imgsjosn.length(); i++) {
                imgPath.add((String) imgsjosn.get(i));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                LHttpReq.uploadImgsReq(fc, jsonStr, imgPath, cb);
            }
        }).start();
    }

    /**
     * Returns a JSON object string in which gaid holds whatever init's lookup has stored so far
     * and adid is always empty. It returns "{}" if a put throws.
     */
    public static String getMetaPixelInfo() {
        try {
            JSONObject object = new JSONObject();
            Log.i(TAG, "gaid:" + sGAID);
            object.put("gaid", sGAID);
            object.put("adid", "");
            object.put("os_version", Build.VERSION.RELEASE);
            object.put("screen_density", DeviceInfo.getScreenDensity());
            object.put("system_ua", DeviceInfo.getSystemUserAgent());
            object.put("webview_ua", DeviceInfo.getWebViewUserAgent());
            object.put("model", Build.MODEL);
            object.put("build_id", Build.ID);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    public static String opensslEncrypt(String str, String cipherName) {
        return OpenssUtil.opensslEncrypt(str, cipherName);
    }

    public static String opensslDecrypt(String str, String cipherName) {
        return OpenssUtil.opensslDecrypt(str, cipherName);
    }

    /**
     * System.exit(0) runs on a Timer thread after 1 ms, so this call returns "true" without
     * waiting for the process to end.
     */
    public static String exitGame() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("DelayedTask", "This is a delayed task using Timer");
                // 退出APP
                System.exit(0);
            }
        }, 1);
        return "true";
    }

    public static void ChoosePdfForFeedback(String _fc) {
        LFilePick.getInstance().pickPdfFile(_fc);
    }

    /**
     * Works like uploadFeedBack with a second JSON array of PDF paths. Both arrays are parsed
     * before the thread starts, so a bad array throws here and nothing is uploaded. The true
     * result means the thread was started, not that the upload succeeded.
     */
    public static boolean uploadFeedBackV2(String fc, String jsonStr, String imgJsArrStr, String pdfJsArrStr, String cb) {
        JSONArray imgsjosn = null;
        List<String> imgPath = new ArrayList<>();
        try {
            imgsjosn = new JSONArray(imgJsArrStr);
            for (int i = 0; i < imgsjosn.length(); i++) {
                imgPath.add((String) imgsjosn.get(i));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        List<String> pdfPath = new ArrayList<>();
        try {
            JSONArray pdfjosn = new JSONArray(pdfJsArrStr);
            for (int i = 0; i < pdfjosn.length(); i++) {
                pdfPath.add((String) pdfjosn.get(i));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                LHttpReq.uploadFeedbackReq(fc, jsonStr, imgPath, pdfPath, cb);
            }
        }).start();
        return true;
    }

    /**
     * Reads the int versionCode field for this package. It rethrows as RuntimeException if the
     * app's own package info cannot be found.
     */
    public static int getVersionCode() {
        try {
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * keyPath is a JSON array of paths, each passed to LFilePick's cache delete. Invalid JSON
     * throws before anything is deleted, but a failing element midway leaves the earlier files
     * already deleted.
     */
    public static void deletePDF(String keyPath) {
        try {
            JSONArray pdfjosn = new JSONArray(keyPath);
            for (int i = 0; i < pdfjosn.length(); i++) {
                String pdfpath = (String) pdfjosn.get(i);
                LFilePick.getInstance().deleteCachePdf(pdfpath);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    public static void setRequestedOrientation(int val) {
        mActivity.setRequestedOrientation(val);
    }


    /**
     * Opens the market: details URI for this package. startActivity throws
     * ActivityNotFoundException when no installed app handles that scheme.
     */
    public static void openAppMarket() {
        final String appPkgName = mActivity.getPackageName();
        String url = "market://details?id=" + appPkgName;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mActivity.startActivity(intent);
    }

    /**
     * Returns the app's label as shown to the user, or "" on any exception.
     */
    public static String getAppName() {
        try {
            PackageManager packageManager = mActivity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mActivity.getPackageName(), 0);
            return packageInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs on the UI thread. If the chooser launched, it stores a callback that reports
     * "share_success" for RESULT_OK and "share_cancel" for any other code. If the chooser did not
     * launch, it reports "share_fail" at once.
     */
    public static void shareSystem(final String subject, final String title, final String content,final String callFuncName){
        mActivity.runOnUiThread(() -> {
            if(ShareUtil.shareTextToTargetApp(mActivity,subject,title,content)){
                // Replaces any callback left from an earlier share whose result never arrived.
                sShareCallback = new ActivityResultCallback<ActivityResult>() {

                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Intent data = result.getData();
                        String businessTag = "";
                        if(data != null){
                            businessTag = data.getStringExtra(ShareUtil.keyBusinessTag);
                        }
                        // Results without the share tag report nothing. onActivityResult adds the
                        // tag to each share result it forwards, so a forwarded result always
                        // reaches this check.
                        if(ShareUtil.keyBusinessShare.equals(businessTag)){
                            String sResult = "";
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                // 用户成功分享了内容给某个应用
                                sResult = "share_success";
                            } else {
                                // 用户取消了分享操作
                                sResult = "share_cancel";
                            }
                            callbackTS(sResult,callFuncName);
                        }
                    }
                };

            }else{
                callbackTS("share_fail",callFuncName);
            }
        });
    }

    /**
     * Image counterpart of shareSystem with the same callback and the same three outcomes. Here
     * "share_fail" also covers an image file that does not exist.
     */
    public static void shareImageSystem(final String subject, final String title, final String imagePath,final String callFuncName){
        mActivity.runOnUiThread(() -> {
            if(ShareUtil.shareImageToTargetApp(mActivity,subject,title,imagePath)){

                sShareCallback = new ActivityResultCallback<ActivityResult>() {

                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Intent data = result.getData();
                        String businessTag = "";
                        if(data != null){
                            businessTag = data.getStringExtra(ShareUtil.keyBusinessTag);
                        }
                        if(ShareUtil.keyBusinessShare.equals(businessTag)){
                            String sResult = "";
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                // 用户成功分享了内容给某个应用
                                sResult = "share_success";
                            } else {
                                // 用户取消了分享操作
                                sResult = "share_cancel";
                            }
                            callbackTS(sResult,callFuncName);
                        }
                    }
                };
            }else{
                callbackTS("share_fail",callFuncName);
            }
        });
    }
}
