/*
 * Tests the save button: the picture is compressed, written under img_interim in external storage
 * and posted as a multipart form, and the answer is returned to the caller. Each kind of failure
 * must show a toast and keep the screen open. The last test drives PhotoUploadTask directly and
 * reads its answer from a Handler message.
 */
package com.fenrimex.zzqy.ui;

import static com.fenrimex.zzqy.ui.PhotoActivityTest.start;
import static com.fenrimex.zzqy.ui.PhotoActivityTest.waitFor;
import static com.fenrimex.zzqy.ui.PhotoActivityTest.writePicture;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.fenrimex.zzqy.R;
import com.fenrimex.zzqy.photo.PhotoUploadTask;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Save and upload, and the older uploader; the app's address http://prod.example reaches the server as its HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Form parts every upload must carry; only their presence is checked, not their order.
     */
    private static final String[] PARTS = {"requestNo", "channelCode", "encryptValue",
            "fileUploadDate", "uploadFileName", "file", "clientId"};

    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        // The proxy properties are set after start() because the host and port are known only
        // then.
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        // Cleared before shutdown so later tests do not route their traffic to a closed server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /**
     * Values are inserted as they are, without escaping, so they must not contain quotes.
     */
    private static MockResponse answer(String status, String filePath) {
        return new MockResponse().setBody("{\"status\":\"" + status
                + "\",\"errorMsg\":\"\",\"filePath\":\"" + filePath + "\"}");
    }

    /** Checks that the request carries the seven parts, and returns its body, a char a byte. */
    private static String sevenParts(RecordedRequest request) {
        // ISO-8859-1 maps each byte to one char, so the file's binary bytes survive and string
        // offsets equal byte offsets.
        String body = request.getBody().readString(ISO_8859_1);
        for (String part : PARTS) {
            assertTrue(part, body.contains("name=\"" + part + "\""));
        }
        return body;
    }

    private static String saveAndWaitForToast(PhotoActivity activity) throws Exception {
        // The count is taken before the click, so the wait ends on a new toast and not on one from
        // an earlier save.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(R.id.gl_modify_avatar_save).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void saveUploadsThePictureAndReturnsTheAnswer() throws Exception {
        server.enqueue(answer("true", "/files/1.jpg"));
        PhotoActivity activity = start(writePicture(40, 30).getPath());

        activity.findViewById(R.id.gl_modify_avatar_save).performClick();
        // Finishing happens only after the answer is in, so the recorded request and the result
        // are ready.
        waitFor(activity::isFinishing);

        RecordedRequest request = server.takeRequest();
        assertEquals("POST http://prod.example/hyce/file/uploadFileImg.do HTTP/1.1",
                request.getRequestLine());
        String body = sevenParts(request);
        // The file's bytes start after the first blank line following its part header; adding 4
        // skips the CRLF CRLF, and the next two bytes must be the JPEG start marker.
        int file = body.indexOf("\r\n\r\n", body.indexOf("name=\"file\"")) + 4;
        assertEquals("JPEG", "\u00FF\u00D8", body.substring(file, file + 2));
        assertFalse("img_interim is cleared", new File(Environment.getExternalStorageDirectory(), "img_interim").exists());

        // The answer's filePath comes back under the "path" extra, alongside status and errorMsg.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("/files/1.jpg", result.getStringExtra("path"));
        assertEquals("true", result.getStringExtra("status"));
        assertEquals("", result.getStringExtra("errorMsg"));
    }

    @Test
    public void failedUploadsAndNoPictureShowWhyAndStay() throws Exception {
        PhotoActivity activity = start(writePicture(40, 30).getPath());

        File blocked = new File(Environment.getExternalStorageDirectory(), "img_interim");
        assertTrue(blocked.createNewFile()); // a file where the folder goes: the picture can't be written
        // Writing fails before any request is made, so the server sees none and the progress
        // dialog is dismissed.
        assertEquals("图片保存出错!", saveAndWaitForToast(activity));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, server.getRequestCount());
        assertTrue(blocked.delete());

        // An answer with status "false" gets three exclamation marks, while HTTP 500, a body that
        // is not JSON and an unreachable server all get two. The same activity is reused, so a
        // save still works after a failure.
        server.enqueue(answer("false", ""));
        assertEquals("上传失败!!!", saveAndWaitForToast(activity));
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("上传失败!!", saveAndWaitForToast(activity));
        server.enqueue(new MockResponse().setBody("not json"));
        assertEquals("上传失败!!", saveAndWaitForToast(activity));
        // Shutting the server down makes the next connection fail.
        server.shutdown();
        assertEquals("上传失败!!", saveAndWaitForToast(activity));
        assertFalse(activity.isFinishing());

        // Makes Robolectric's bitmap decoding reject bytes that are not an image, so compression
        // fails on the text file below.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notAPicture = new File(activity.getCacheDir(), "notes.jpg");
        Files.write(notAPicture.toPath(), "no picture".getBytes(ISO_8859_1));
        assertEquals("图片压缩出错!", saveAndWaitForToast(start(notAPicture.getPath())));
    }

    @Test
    public void legacyUploaderSendsTheAnswerToTheHandler() throws Exception {
        server.enqueue(answer("true", "/files/2.jpg"));
        PhotoActivity activity = start(writePicture(40, 30).getPath());
        // A one-element array lets the lambda store the answer.
        Bundle[] answer = new Bundle[1];
        // The handler runs on the main looper, so waitFor's idling delivers the message; messages
        // with other codes are consumed and ignored.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == PhotoActivity.UPLOAD_OVER) {
                answer[0] = msg.getData();
            }
            return true;
        });

        // The uploader is given the mock server's own URL, so this request does not depend on the
        // proxy settings.
        new PhotoUploadTask(activity, server.url("/hyce/file/uploadFileImg.do").toString(),
                writePicture(40, 30), handler, "2026-12-12 09:00:00").execute("");
        waitFor(() -> answer[0] != null);

        sevenParts(server.takeRequest());
        assertEquals("true", answer[0].getString("status"));
        assertEquals("", answer[0].getString("errorMsg"));
        // The legacy uploader puts the path under "filePath", where the activity's result uses
        // "path".
        assertEquals("/files/2.jpg", answer[0].getString("filePath"));
    }
}
