/*
 * Robolectric tests of PhotoActivity, which is launched with a picture's file path in the "path"
 * extra. They check that the picture is displayed at its real size and that cancel closes the
 * screen. The helpers writePicture, start and waitFor are static so UploadTest can import and
 * reuse them.
 */
package com.fenrimex.zzqy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.fenrimex.zzqy.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    /**
     * Writes a blank RGB JPEG of the given size into the app's cache folder; the name is fixed, so
     * each call overwrites the previous picture.
     */
    static File writePicture(int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * setup() drives the activity through create, start and resume, so its views exist and it has
     * read the path when this returns.
     */
    static PhotoActivity start(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
                .putExtra("path", path);
        return Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
    }

    /** Idles the main looper until the condition holds: the work runs on other threads and posts back. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline: each round sleeps 20 ms, then runs whatever tasks were posted to
        // the main looper, failing through the assertion once time is up.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsThePicture() throws Exception {
        PhotoActivity activity = start(writePicture(40, 30).getPath());
        ImageView image = activity.findViewById(R.id.gl_modify_avatar_image);

        // The picture is loaded off the main thread, so the drawable appears only after posted
        // work is run.
        waitFor(() -> image.getDrawable() != null);
        BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
        // A 40 by 30 picture comes back at exactly 40 by 30, so it is shown without being scaled.
        assertEquals(40, drawable.getBitmap().getWidth());
        assertEquals(30, drawable.getBitmap().getHeight());
    }

    @Test
    public void cancelClosesTheScreen() throws Exception {
        PhotoActivity activity = start(writePicture(40, 30).getPath());

        activity.findViewById(R.id.gl_modify_avatar_cancel).performClick();

        // No waiting is needed: the click handler finishes the activity directly.
        assertTrue(activity.isFinishing());
    }
}
