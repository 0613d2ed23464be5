/*
 * Copies a bundled asset to a filesystem path by streaming it in 1024-byte chunks.
 */
package com.ixrano.biquyethoc.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public static void copyAsset(Context context,String fileName,String pathTo) throws IOException {

        InputStream is = context.getAssets().open(fileName);

        File destPath = new File(pathTo);
        // If the file already exists, createNewFile does nothing and the FileOutputStream below
        // truncates and overwrites it.
        destPath.createNewFile();
        OutputStream output = new FileOutputStream(destPath);

        byte buffer[] = new byte[1024];
        int length = 0;

        // read returns -1 at end of stream, and only the bytes actually read are written, so a
        // short final chunk is copied exactly.
        while((length=is.read(buffer)) !=-1) {
            output.write(buffer,0,length);
        }

        is.close();
        output.close();

    }
}
