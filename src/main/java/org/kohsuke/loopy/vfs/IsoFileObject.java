/*
 * Presents one ISO entry to commons-vfs. The type comes from the entry; listing, size, content and
 * modification time are all passed straight through to it.
 */
package org.kohsuke.loopy.vfs;

import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.provider.AbstractFileObject;
import org.apache.commons.vfs.provider.UriParser;
import org.kohsuke.loopy.FileEntry;

import java.io.InputStream;

/**
 * commons-vfs file object over a {@link FileEntry}; a missing entry is imaginary.
 */
public class IsoFileObject extends AbstractFileObject {
    private final FileEntry entry;

    public IsoFileObject(FileName name, FileEntry entry, IsoFileSystem fileSystem) {
        super(name, fileSystem);
        this.entry = entry;
    }

    protected FileType doGetType() {
        return entry == null ? FileType.IMAGINARY : entry.isDirectory() ? FileType.FOLDER : FileType.FILE;
    }

    protected String[] doListChildren() throws Exception {
        String[] names = entry.childEntries().keySet().toArray(new String[0]);
        for (int i = 0; i < names.length; i++)
            names[i] = UriParser.encode(names[i], new char[] {'!'}); // '!' ends the image's path in the URI
        return names;
    }

    protected long doGetContentSize() {
        // The size is masked to unsigned, so entries of 2 GiB and above do not report a negative
        // length.
        return entry.getSize() & 0xFFFFFFFFL;
    }

    protected InputStream doGetInputStream() {
        return entry.read();
    }

    protected long doGetLastModifiedTime() {
        return entry.getLastModifiedTime();
    }
}
