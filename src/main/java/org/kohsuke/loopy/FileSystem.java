package org.kohsuke.loopy;

import java.io.IOException;

/**
 * Common file system abstraction over a disc image.
 */
public interface FileSystem {
    /**
     * Entry at the top of the image, from which grab descends.
     */
    FileEntry getRootEntry() throws IOException;

    /**
     * Gets the entry for the named path.
     */
    FileEntry get(String path) throws IOException;

    /**
     * Descends to a file entry from the root entry.
     * @throws java.io.FileNotFoundException If there's no such entry.
     */
    FileEntry grab(String path) throws IOException;

    /**
     * Releases the image. isClosed reports whether this has happened.
     */
    void close() throws IOException;

    /**
     * Has the file system been closed?
     */
    boolean isClosed();
}
