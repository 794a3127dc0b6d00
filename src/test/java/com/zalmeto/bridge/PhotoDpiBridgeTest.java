package com.zalmeto.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import com.zalmeto.example.ExampleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotoDpiBridgeTest {
    private ExampleHost host;
    private File dir;

    @Before
    public void setUp() throws Exception {
        host = ExampleHost.start();
        dir = host.context.getFilesDir();
    }

    /** photo.png becomes photo_dpi300.jpg beside it, same size, 300 pixels per inch in EXIF. */
    @Test
    public void convertTo300Dpi() throws Exception {
        File png = new File(dir, "photo.png");
        // The #image directive writes a one-colour 120 x 80 image, and a PNG source checks that
        // the output is a JPEG anyway.
        host.call("#image " + png + " 120 80 #336699");
        File out = new File(dir, "photo_dpi300.jpg");
        assertEquals("resolve " + ExampleHost.json("file://" + out), host.call("PhotoDpiBridge.convertTo300Dpi [\"" + png + "\"]"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The decode fills outMimeType, outWidth and outHeight in the options.
        BitmapFactory.decodeFile(out.getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(120, o.outWidth);
        assertEquals(80, o.outHeight);
        ExifInterface exif = new ExifInterface(out.getPath());
        assertEquals(300, exif.getAttributeDouble(ExifInterface.TAG_X_RESOLUTION, 0), 0);
        assertEquals(300, exif.getAttributeDouble(ExifInterface.TAG_Y_RESOLUTION, 0), 0);
        // Resolution unit 2 means inches in EXIF, so the 300 values are pixels per inch.
        assertEquals(2, exif.getAttributeInt(ExifInterface.TAG_RESOLUTION_UNIT, 0));
    }

    /** file:// is accepted, an earlier output is replaced, and a leading-dot name is kept whole. */
    @Test
    public void outputNames() throws Exception {
        // The only dot in ".jpg" is its first character, and the expected ".jpg_dpi300.jpg" shows
        // the whole name used as the stem.
        File jpg = new File(dir, ".jpg");
        host.call("#image " + jpg + " 30 20 #FF0000");
        File out = new File(dir, ".jpg_dpi300.jpg");
        // Three junk bytes that cannot be decoded, so the width check below passes only if the
        // output was overwritten.
        Files.write(out.toPath(), new byte[]{1, 2, 3});
        assertEquals("resolve " + ExampleHost.json("file://" + out), host.call("PhotoDpiBridge.convertTo300Dpi [\"file://" + jpg + "\"]"));
        assertEquals(30, BitmapFactory.decodeFile(out.getPath()).getWidth());
    }

    /** A camera photo stored on its side keeps the EXIF orientation that turns it upright. */
    @Test
    public void orientationIsKept() throws Exception {
        File jpg = new File(dir, "side.jpg");
        host.call("#image " + jpg + " 40 30 #00FF00");
        ExifInterface source = new ExifInterface(jpg.getPath());
        source.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // The tag must be saved to the source before the conversion reads it.
        source.saveAttributes();
        host.call("PhotoDpiBridge.convertTo300Dpi [\"" + jpg + "\"]");
        ExifInterface exif = new ExifInterface(new File(dir, "side_dpi300.jpg").getPath());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    /** An empty path, a missing file and a file that is no image are refused, and nothing is written. */
    @Test
    public void refusals() throws Exception {
        File text = new File(dir, "note.txt");
        Files.write(text.toPath(), "no image".getBytes());
        assertTrue(host.call("PhotoDpiBridge.convertTo300Dpi [\"\"]").startsWith("reject INVALID_PATH "));
        assertTrue(host.call("PhotoDpiBridge.convertTo300Dpi [\"" + dir + "/none.jpg\"]").startsWith("reject FILE_NOT_FOUND "));
        assertTrue(host.call("PhotoDpiBridge.convertTo300Dpi [\"" + text + "\"]").startsWith("reject INVALID_IMAGE "));
        // The INVALID_IMAGE refusal must leave no output file behind.
        assertTrue(!new File(dir, "note_dpi300.jpg").exists());
    }
}
