/*
 * Adds up file lengths recursively and divides the total by a power of 1024 chosen by sizeType.
 */
package com.lansato.bledoor.util;

import java.io.File;

/**
 * File sizes.
 */
public class FileSizeUtil {
    /** The size of a file, or of all files under a folder: sizeType 1 bytes, 2 KB, 3 MB, 4 GB. */
    public static double getFileOrFilesSize(String path, int sizeType) {
        // sizeType 3 divides by 1024², so 3145728 bytes gives 3.0; any value below 2 leaves bytes.
        return size(new File(path)) / Math.pow(1024, Math.max(0, sizeType - 1));
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for anything that is not a readable folder, so that path counts as
        // a single file.
        if (children == null) {
            return file.length();
        }
        long total = 0;
        for (File child : children) {
            total += size(child);
        }
        return total;
    }
}
