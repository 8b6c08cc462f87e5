// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.utils;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Utils {

    /** Reads the file a file Uri (or a plain path) names into a direct buffer; null if it can't. */
    public static ByteBuffer loadBinaryFile(Uri uri) {
        if (uri == null || uri.getPath() == null) return null;
        File file = new File(uri.getPath());
        try (FileInputStream in = new FileInputStream(file); FileChannel channel = in.getChannel()) {
            ByteBuffer buffer = ByteBuffer.allocateDirect((int) channel.size());
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) ;
            buffer.flip();
            return buffer;
        } catch (IOException e) {
            return null;
        }
    }
}
