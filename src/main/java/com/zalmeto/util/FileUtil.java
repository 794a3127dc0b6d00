/*
 * Reads a whole file into memory and returns it as a UTF-8 string; a missing or unreadable file
 * throws rather than giving null.
 */
package com.zalmeto.util;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

    /**
     * The file's text, read as UTF-8.
     */
    public static String readFile(String path, Context context) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
