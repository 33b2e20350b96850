package org.kohsuke.loopy;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

/**
 * File entry within {@link FileSystem}
 */
public interface FileEntry {
    /**
     * Name of this directory entry.
     */
    String getName();

    /**
     * Path within the {@link FileSystem}.
     */
    String getPath();

    /**
     * Timestamp of the entry. This interface fixes no unit or epoch.
     */
    long getLastModifiedTime();

    /**
     * Directories are navigated through childEntries, get and grab, while files are read through
     * read.
     */
    boolean isDirectory();

    /**
     * If this entry is a symlink, return the target pointed to by it.
     * Return null if not.
     */
    String getSymLinkTarget();

    /**
     * Size of the file.
     */
    int getSize();

    /**
     * Reads the contents of this file entry.
     */
    InputStream read();

    /**
     * If this entry is a directory, return its child entries keyed by their names.
     */
    LinkedHashMap<String,FileEntry> childEntries() throws IOException;

    /**
     * If this entry is a directory, get the named child.
     */
    FileEntry get(String name) throws IOException;

    /**
     * Descends to a file entry from this file entry.
     * @throws java.io.FileNotFoundException If there's no such entry.
     */
    FileEntry grab(String path) throws IOException;
}
