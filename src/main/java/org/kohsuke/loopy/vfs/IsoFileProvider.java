/*
 * Plugs ISO images into commons-vfs as a layered scheme. Each image file gets its own
 * IsoFileSystem, rooted at a folder name layered over the outer file's name.
 */
package org.kohsuke.loopy.vfs;

import org.apache.commons.vfs.Capability;
import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystem;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.provider.AbstractLayeredFileProvider;
import org.apache.commons.vfs.provider.LayeredFileName;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Serves the commons-vfs scheme "iso" from {@link org.kohsuke.loopy.iso9660.ISO9660FileSystem}.
 */
public class IsoFileProvider extends AbstractLayeredFileProvider {
    /**
     * The same collection is added by IsoFileSystem.addCapabilities, so the provider and its file
     * systems report the same capabilities: type, last-modified time, child listing and content
     * reading.
     */
    static final Collection CAPABILITIES = Collections.unmodifiableCollection(Arrays.asList(Capability.GET_TYPE,
            Capability.GET_LAST_MODIFIED, Capability.LIST_CHILDREN, Capability.READ_CONTENT));

    protected FileSystem doCreateFileSystem(String scheme, FileObject file, FileSystemOptions options)
            throws FileSystemException {
        FileName rootName = new LayeredFileName(scheme, file.getName(), FileName.ROOT_PATH, FileType.FOLDER);
        return new IsoFileSystem(rootName, file, options);
    }

    public Collection getCapabilities() {
        return CAPABILITIES;
    }
}
