/*
 * Small file helpers: delete a path if present, create a folder together with its parents, and
 * copy one byte channel into another through a single reusable 64 KiB direct buffer.
 */
package com.velvera.ssm.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtil {
    public static void delete(Path aPath) throws IOException {
        Files.deleteIfExists(aPath);
    }

    public static File createFolder(String aPath) {
        File folder = new File(aPath);
        folder.mkdirs();
        return folder;
    }

    public static void fastChannelCopy(ReadableByteChannel aSource, WritableByteChannel aDest) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocateDirect(64 * 1024);
        // The loop keeps going after the source hits end of stream while the buffer still holds
        // bytes; compact keeps whatever a partial write left behind, so it is written on the next
        // pass.
        while (aSource.read(buffer) != -1 || buffer.position() > 0) {
            buffer.flip();
            aDest.write(buffer);
            buffer.compact();
        }
    }
}
