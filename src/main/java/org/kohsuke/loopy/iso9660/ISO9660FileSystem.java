/*
 * Opens an ISO image file read-only and reads its volume descriptors one sector at a time,
 * starting at sector 16, until the terminator. The root entry comes from the descriptor set: the
 * Joliet tree if there is one, otherwise the primary tree. All entries read file data through
 * read(), which does absolute-position reads on the one shared channel. grab throws when a path is
 * missing, while get returns null.
 */
package org.kohsuke.loopy.iso9660;

import org.kohsuke.loopy.FileEntry;
import org.kohsuke.loopy.FileSystem;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * {@link FileSystem} of an ISO 9660 image, with Joliet and Rock Ridge names.
 */
public class ISO9660FileSystem implements FileSystem {
    static final int SECTOR_SIZE = 2048;

    private final FileChannel channel;
    private final ISO9660VolumeDescriptorSet volumeDescriptorSet = new ISO9660VolumeDescriptorSet(this);

    /**
     * @throws IOException If the file holds no ISO 9660 volume descriptors.
     */
    public ISO9660FileSystem(File image) throws IOException {
        channel = FileChannel.open(image.toPath(), StandardOpenOption.READ);
        try {
            byte[] sector = new byte[SECTOR_SIZE];
            long index = 16;
            // Descriptors are read until deserialize returns false on the terminator. A sector
            // without the CD001 identifier, or an image that ends early, throws instead.
            do {
                read(index++ * SECTOR_SIZE, sector, 0, SECTOR_SIZE);
            } while (volumeDescriptorSet.deserialize(sector));
            if (getRootEntry() == null)
                throw new IOException("No ISO 9660 primary volume descriptor in " + image);
        } catch (IOException e) {
            // On any failure the channel is closed before rethrowing, so a rejected file is not
            // left open.
            channel.close();
            throw e;
        }
    }

    /**
     * Fills the given range of the buffer from the image, starting at the given position.
     */
    void read(long position, byte[] buf, int offset, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(buf, offset, length);
        while (buffer.hasRemaining()) {
            // A positional read can return fewer bytes than asked. The file position of each call
            // is the start plus the bytes already filled (buffer.position() - offset), and the
            // loop repeats until the range is full.
            if (channel.read(buffer, position + buffer.position() - offset) < 0)
                throw new EOFException("Image ends before byte " + (position + length));
        }
    }

    public FileEntry getRootEntry() {
        return volumeDescriptorSet.getRootEntry();
    }

    public FileEntry get(String path) throws IOException {
        try {
            return grab(path);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public FileEntry grab(String path) throws IOException {
        return getRootEntry().grab(path);
    }

    public void close() throws IOException {
        channel.close();
    }

    public boolean isClosed() {
        return !channel.isOpen();
    }
}
