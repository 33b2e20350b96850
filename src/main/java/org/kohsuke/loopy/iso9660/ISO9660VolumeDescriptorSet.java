/*
 * Collects the root directory entries found in the volume descriptors. ISO9660FileSystem feeds it
 * one sector at a time, and getRootEntry afterwards prefers the Joliet root over the primary one.
 */
package org.kohsuke.loopy.iso9660;

import org.kohsuke.loopy.FileEntry;
import org.kohsuke.loopy.VolumeDescriptorSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Primary and Joliet volume descriptors of an ISO 9660 image.
 */
public class ISO9660VolumeDescriptorSet implements VolumeDescriptorSet {
    private final ISO9660FileSystem fileSystem;
    private FileEntry primaryRoot;
    private FileEntry jolietRoot;

    public ISO9660VolumeDescriptorSet(ISO9660FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public boolean deserialize(byte[] sector) throws IOException {
        if (!new String(sector, 1, 5, StandardCharsets.US_ASCII).equals("CD001"))
            throw new IOException("Not an ISO 9660 volume descriptor");
        // Type 1 is the primary descriptor, 2 is a supplementary one and 255 is the terminator.
        // Any other type is skipped, but reading continues. The root directory record sits at
        // offset 156.
        switch (sector[0] & 0xFF) {
        case 1:
            primaryRoot = new ISO9660FileEntry(fileSystem, null, sector, 156, false);
            break;
        case 2:
            // A supplementary descriptor counts as Joliet only when its escape sequence at 88 to
            // 90 is "%/" followed by '@', 'C' or 'E'.
            if (sector[88] == '%' && sector[89] == '/' && "@CE".indexOf(sector[90]) >= 0)
                jolietRoot = new ISO9660FileEntry(fileSystem, null, sector, 156, true);
            break;
        case 255:
            return false;
        }
        return true;
    }

    /**
     * The Joliet tree when the image has one, else the primary tree.
     */
    public FileEntry getRootEntry() {
        return jolietRoot != null ? jolietRoot : primaryRoot;
    }
}
