/*
 * Builds an ISO with a nested file and checks path lookup on the reading side. It covers absolute
 * grab, chained relative grab, get returning null for a missing file, and the exception grab
 * throws for a missing middle directory.
 */
package org.kohsuke.loopy.iso9660;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velvera.ssm.isoutil.ISOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ISO9660FileSystemTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void testGrabAndGet() throws Exception {
        File source = temp.newFolder("source");
        new File(source, "a/b").mkdirs();
        Files.write(new File(source, "a/b/c.txt").toPath(), "nested".getBytes());
        // A single zero-filled 2048-byte sector serves as the boot image.
        Files.write(new File(source, "boot.img").toPath(), new byte[2048]);
        File iso = new File(temp.getRoot(), "test.iso");
        ISOUtil.createISO(source.getPath(), "TEST", "boot.img", iso);

        ISO9660FileSystem fileSystem = new ISO9660FileSystem(iso);
        try {
            // "nested" is 6 bytes, so getSize must match the source file length.
            assertEquals(6, fileSystem.grab("/a/b/c.txt").getSize());
            // Lookups relative to an entry still yield the full absolute path.
            assertEquals("/a/b/c.txt", fileSystem.getRootEntry().grab("a").grab("b/c.txt").getPath());
            assertNull(fileSystem.get("/a/missing.txt"));
            try {
                fileSystem.grab("/a/missing/c.txt");
                throw new AssertionError("grab of a missing path");
            } catch (FileNotFoundException e) {
                // The message is the whole requested path, not just the missing segment "missing".
                assertEquals("/a/missing/c.txt", e.getMessage());
            }
        } finally {
            fileSystem.close();
        }
    }
}
