package com.zalmeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.facebook.react.common.assets.ReactFontManager;
import com.zalmeto.example.ExampleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FontManagerModuleTest {
    private ExampleHost host;
    private File font;
    private File fonts;

    /** A monospaced font copied for the run; the module keeps its fonts in static maps, so each test names its own. */
    @Before
    public void setUp() throws Exception {
        host = ExampleHost.start();
        font = new File(host.context.getCacheDir(), "mono.ttf");
        fonts = new File(host.context.getFilesDir(), "dynamic_fonts");
        host.call("#font " + font);
    }

    /** The Base64 font lands in dynamic_fonts/<family>.ttf and Text (its ReactFontManager) finds it in all four styles. */
    @Test
    public void loadFont() throws Exception {
        assertEquals("resolve \"Mono1\"", host.call("FontManager.loadFont [\"Mono1\", \"${base64:" + font + "}\"]"));
        assertArrayEquals(Files.readAllBytes(font.toPath()), Files.readAllBytes(new File(fonts, "Mono1.ttf").toPath()));
        Paint paint = new Paint();
        for (int style = Typeface.NORMAL; style <= Typeface.BOLD_ITALIC; style++) {
            Typeface t = ReactFontManager.getInstance().getTypeface("Mono1", style, host.context.getAssets());
            assertEquals(style, t.getStyle());
            paint.setTypeface(t);
            // monospaced: only the loaded font gives "iiii" the width of "WWWW"
            assertEquals(paint.measureText("WWWW"), paint.measureText("iiii"), 0.01f);
        }
        assertTrue(FontManagerModule.isLoaded("Mono1"));
    }

    /** A font file on disk is registered under the family, its path kept as given. */
    @Test
    public void loadFontFromFile() throws Exception {
        assertEquals("resolve \"Mono2\"", host.call("FontManager.loadFontFromFile [\"Mono2\", \"" + font + "\"]"));
        assertEquals(font.getPath(), FontManagerModule.getFontFilePath("Mono2"));
        assertEquals(Typeface.NORMAL, FontManagerModule.getLoadedTypeface("Mono2").getStyle());
    }

    /** Registered, its path, and the list of loaded families. */
    @Test
    public void queries() throws Exception {
        host.call("FontManager.loadFont [\"Mono3\", \"${base64:" + font + "}\"]");
        assertEquals("resolve true", host.call("FontManager.isFontRegistered [\"Mono3\"]"));
        assertEquals("resolve false", host.call("FontManager.isFontRegistered [\"Nope\"]"));
        assertEquals("resolve " + ExampleHost.json(new File(fonts, "Mono3.ttf").getAbsolutePath()),
                host.call("FontManager.getFontPath [\"Mono3\"]"));
        assertEquals("resolve null", host.call("FontManager.getFontPath [\"Nope\"]"));
        assertTrue(host.call("FontManager.getLoadedFonts []").matches("resolve \\[.*\"Mono3\".*]"));
    }

    /** Unloading forgets the family and deletes its file; a second unload still resolves true. */
    @Test
    public void unloadFont() throws Exception {
        host.call("FontManager.loadFont [\"Mono4\", \"${base64:" + font + "}\"]");
        File file = new File(fonts, "Mono4.ttf");
        assertTrue(file.exists());
        assertEquals("resolve true", host.call("FontManager.unloadFont [\"Mono4\"]"));
        assertFalse(file.exists());
        assertEquals("resolve false", host.call("FontManager.isFontRegistered [\"Mono4\"]"));
        assertFalse(host.call("FontManager.getLoadedFonts []").contains("Mono4"));
        assertEquals("resolve true", host.call("FontManager.unloadFont [\"Mono4\"]"));
        // a font loaded from a file outside dynamic_fonts is forgotten, but its file stays
        host.call("FontManager.loadFontFromFile [\"Mono5\", \"" + font + "\"]");
        assertEquals("resolve true", host.call("FontManager.unloadFont [\"Mono5\"]"));
        assertTrue(font.exists());
        assertEquals("resolve false", host.call("FontManager.isFontRegistered [\"Mono5\"]"));
    }

    /** A name that leaves dynamic_fonts, a missing file and bad Base64 are refused; nothing is loaded. */
    @Test
    public void refusals() throws Exception {
        assertTrue(host.call("FontManager.loadFont [\"../Esc\", \"${base64:" + font + "}\"]").startsWith("reject INVALID_NAME "));
        assertFalse(new File(host.context.getFilesDir(), "Esc.ttf").exists());
        // a sibling folder that shares the prefix is outside too
        assertTrue(host.call("FontManager.loadFont [\"../dynamic_fonts2/x\", \"AAAA\"]").startsWith("reject INVALID_NAME "));
        assertTrue(host.call("FontManager.loadFontFromFile [\"Gone\", \"" + new File(fonts, "none.ttf") + "\"]")
                .startsWith("reject FILE_NOT_FOUND "));
        assertTrue(host.call("FontManager.loadFont [\"Bad\", \"not base64!\"]").startsWith("reject EXCEPTION "));
        // an image is no font
        File png = new File(host.context.getCacheDir(), "junk.png");
        host.call("#image " + png + " 20 20 #FF0000");
        assertTrue(host.call("FontManager.loadFont [\"Junk\", \"${base64:" + png + "}\"]").startsWith("reject FONT_ERROR "));
        assertEquals("resolve false", host.call("FontManager.isFontRegistered [\"Junk\"]"));
        assertEquals("resolve false", host.call("FontManager.isFontRegistered [\"Bad\"]"));
    }
}
