/*
 * Wraps an ISO9660FileSystem as a commons-vfs file system. init gets a local copy of the
 * parent-layer file and opens it. Each file object is then looked up by its decoded path, and the
 * image is closed when the communication link is closed. createFile and doCloseCommunicationLink
 * use image, which init sets.
 */
package org.kohsuke.loopy.vfs;

import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.Selectors;
import org.apache.commons.vfs.provider.AbstractFileSystem;
import org.kohsuke.loopy.iso9660.ISO9660FileSystem;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * commons-vfs file system over an ISO image in its parent layer.
 */
public class IsoFileSystem extends AbstractFileSystem {
    private ISO9660FileSystem image;

    public IsoFileSystem(FileName rootName, FileObject parentLayer, FileSystemOptions options) {
        super(rootName, parentLayer, options);
    }

    public void init() throws FileSystemException {
        super.init();
        // replicateFile gives a local File even when the outer layer is not a plain local file;
        // ISO9660FileSystem needs one to open a channel.
        File file = getParentLayer().getFileSystem().replicateFile(getParentLayer(), Selectors.SELECT_SELF);
        try {
            image = new ISO9660FileSystem(file);
        } catch (IOException e) {
            throw new FileSystemException(e);
        }
    }

    protected void doCloseCommunicationLink() {
        try {
            image.close();
        } catch (IOException e) {
            getLogger().warn("Could not close " + getRootName(), e);
        }
    }

    protected FileObject createFile(FileName name) throws Exception {
        // A path with no entry yields a null entry, which IsoFileObject reports as an imaginary
        // file.
        return new IsoFileObject(name, image.get(name.getPathDecoded()), this);
    }

    protected void addCapabilities(Collection capabilities) {
        capabilities.addAll(IsoFileProvider.CAPABILITIES);
    }
}
