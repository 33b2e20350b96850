package org.kohsuke.loopy;

import java.io.IOException;

/**
 * Volume descriptor set read from the start of a disc image.
 */
public interface VolumeDescriptorSet {
    /**
     * Reads the given sector. Returns whether reading should continue with the next sector.
     */
    boolean deserialize(byte[] sector) throws IOException;

    /**
     * Root directory found in the sectors passed to deserialize.
     */
    FileEntry getRootEntry();
}
