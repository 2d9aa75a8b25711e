/*
 * Converts a file's length in bytes to megabytes, e.g. 2,097,152 bytes gives 2.0.
 */
package com.fenrimex.zzqy.util;

import java.io.File;

public class BitmapUtil {

    // 文件大小（MB）
    public static double getFileSize(File file) {
        return file.length() / 1024.0 / 1024.0;
    }
}
