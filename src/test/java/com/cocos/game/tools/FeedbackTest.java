/*
 * Tests the feedback helpers in TSJHelper: pickers that copy a chosen picture or PDF and hand the
 * copy's path to a script callback, PDF deletion, and two upload calls against the local
 * GameServer. Pickers are driven by answering the activity the helper started with a result code
 * and data, as the system would. Uploads report through the script format; per the assertions, the
 * server answers with JSON listing the fields and files it received, and failures answer with a
 * code and message. Files passed to the helpers are written under the app's files dir and named by
 * absolute path, either in a file URI or in a JSON array.
 */
package com.cocos.game.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cocos.game.AppTestBase;

import gameserver.GameServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class FeedbackTest extends AppTestBase {
    private static final String SERVER = "http://127.0.0.1:" + GameServer.DEFAULT_PORT;

    /**
     * Writes input under the files dir, which the pickers then read through file URIs.
     */
    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Answers the picker the script opened, as the system does, and returns the picker's intent. */
    private Intent answerPicker(int resultCode, Intent data) {
        scripts();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // receiveResult hands the result to the activity's result handling, as the picker would on
        // return.
        shadowOf(activity).receiveResult(picker, resultCode, data);
        return picker;
    }

    private static JSONObject argument(String line, String prefix) throws Exception {
        // Drops the prefix and the closing parenthesis and parses what lies between, so the format
        // must be prefix%s) with JSON in place of %s.
        return new JSONObject(line.substring(prefix.length(), line.length() - 1));
    }

    @Test
    public void pickedPictureIsCopiedIntoTheCacheAndCancelAnswersNothing() throws Exception {
        TSJHelper.ChoosePictureForFeedback("window.onPicture(%s)");
        // A cancelled pick must produce no script line at all.
        answerPicker(Activity.RESULT_CANCELED, null);
        assertTrue(scripts().isEmpty());

        File image = file("photo.jpg", new byte[]{9, 8, 7});
        TSJHelper.ChoosePictureForFeedback("window.onPicture(%s)");
        // The picked file is given as a file URI; the helper's copy must land in the cache dir
        // with the same three bytes.
        Intent picker = answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        String line = awaitScript("window.onPicture(");
        File copy = new File(line.substring("window.onPicture(".length(), line.length() - 1));
        assertEquals(activity.getCacheDir(), copy.getParentFile());
        assertArrayEquals(new byte[]{9, 8, 7}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void pickedPdfIsCopiedAndDeletePdfRemovesIt() throws Exception {
        TSJHelper.ChoosePdfForFeedback("window.onPdf(%s)");
        // A result with no data, and one whose URI names a file that does not exist, both end
        // without any script line.
        answerPicker(Activity.RESULT_OK, new Intent());
        TSJHelper.ChoosePdfForFeedback("window.onPdf(%s)");
        answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getFilesDir(), "gone.pdf"))));
        assertTrue(scripts().isEmpty());

        File pdf = file("bob's report.pdf", "%PDF-1.4".getBytes());
        TSJHelper.ChoosePdfForFeedback("window.onPdf('%s')");
        Intent picker = answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        // The PDF picker filters by MIME type, where the picture picker uses ACTION_PICK.
        assertEquals("application/pdf", picker.getType());
        // The name's quote is escaped, so the script gets one string literal.
        String line = awaitScript("window.onPdf(");
        assertTrue(line, line.endsWith("bob\\'s report.pdf')"));
        // The path is recovered by dropping the prefix with its quote and the trailing quote and
        // parenthesis, then undoing the escape; 8 is the byte length of the written header.
        File copy = new File(line.substring("window.onPdf('".length(), line.length() - 2).replace("\\'", "'"));
        assertEquals(8, copy.length());

        // deletePDF takes a JSON array of absolute paths, the same form the uploads take for their
        // file lists.
        TSJHelper.deletePDF("[\"" + copy.getAbsolutePath() + "\"]");
        assertFalse(copy.exists());
    }

    @Test
    public void uploadFeedbackSendsFieldsAndImagesAndReportsTheServerAnswer() throws Exception {
        // The server is only needed by the upload tests, so it is started here.
        GameServer.start(GameServer.DEFAULT_PORT);
        File image = file("bug.png", new byte[1234]);
        // Fields travel as a JSON object string and images as a JSON array of paths; uid comes
        // back as the string "77", so numbers reach the server as form text, and the first image
        // is the part IMG_0.
        TSJHelper.uploadFeedBack(SERVER + "/mm/feedback.php", "{\"uid\":77,\"text\":\"crash on level 3\"}",
                "[\"" + image.getAbsolutePath() + "\"]", "window.onUpload(%s)");
        JSONObject answer = argument(awaitScript("window.onUpload("), "window.onUpload(");
        assertEquals("crash on level 3", answer.getJSONObject("fields").getString("text"));
        assertEquals("77", answer.getJSONObject("fields").getString("uid"));
        assertEquals(1234, answer.getJSONObject("files").getJSONObject("IMG_0").getInt("size"));
    }

    @Test
    public void uploadFeedbackV2SendsPdfsAfterImagesAndFailuresAnswerCodeAndMessage() throws Exception {
        GameServer.start(GameServer.DEFAULT_PORT);
        File image = file("bug.png", new byte[10]);
        File pdf = file("log.pdf", new byte[20]);
        // uploadFeedBackV2 returns true here; the server's answer still arrives through the script
        // callback.
        assertTrue(TSJHelper.uploadFeedBackV2(SERVER + "/mm/feedback.php", "{\"uid\":77}",
                "[\"" + image.getAbsolutePath() + "\"]", "[\"" + pdf.getAbsolutePath() + "\"]", "window.onUploadV2(%s)"));
        JSONObject files = argument(awaitScript("window.onUploadV2("), "window.onUploadV2(").getJSONObject("files");
        // Images are named IMG_n and PDFs PDF_n, each counted from 0.
        assertEquals("bug.png", files.getJSONObject("IMG_0").getString("filename"));
        assertEquals(20, files.getJSONObject("PDF_0").getInt("size"));

        // A 404 is reported as code 404 with a message holding the requested path, not as a
        // successful answer.
        TSJHelper.uploadFeedBackV2(SERVER + "/mm/missing.php", "{}", "[]", "[]", "window.onUploadFail(%s)");
        JSONObject failure = argument(awaitScript("window.onUploadFail("), "window.onUploadFail(");
        assertEquals(404, failure.getInt("code"));
        assertTrue(failure.getString("erroMsg").contains("/mm/missing.php"));

        int closedPort;
        // Binding port 0 and closing the socket leaves a port with nothing listening, so the
        // connection itself fails and the answer's code is -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TSJHelper.uploadFeedBackV2("http://127.0.0.1:" + closedPort + "/mm/feedback.php", "{}", "[]", "[]", "window.onUploadDown(%s)");
        assertEquals(-1, argument(awaitScript("window.onUploadDown("), "window.onUploadDown(").getInt("code"));
    }
}
