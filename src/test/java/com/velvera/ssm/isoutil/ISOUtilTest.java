/*
 * Builds ISO images from a small source tree and checks each result in two ways. It reads the El
 * Torito boot catalog straight from the image bytes, and it extracts the image again with readISO
 * and compares the result with the source tree byte for byte. The tree has a random boot image, a
 * small text file and a long, oddly named file. Other tests check isValidISO on good and bad
 * files, and that readISO fails on a missing file.
 */
package com.velvera.ssm.isoutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ISOUtilTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mSource;
    private byte[] mBootImage = new byte[5000];

    @Before
    public void setUp() throws IOException {
        mSource = mTemp.newFolder("source");
        // A fixed seed makes the 5000 boot bytes the same on every run. 5000 is not a multiple of
        // 2048, so the image does not end on a sector boundary.
        new Random(1).nextBytes(mBootImage);
        write("boot/boot.img", mBootImage);
        write("readme", "hello".getBytes());
        // A name with spaces, '%', ',', '!' and more than 64 characters checks that such names
        // come back unchanged.
        write("a long folder name with spaces/50% off, bang!, and a name longer than sixty-four characters.txt",
                "long".getBytes());
    }

    private void write(String aPath, byte[] aData) throws IOException {
        File file = new File(mSource, aPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), aData);
    }

    /**
     * Asserts the El Torito platform and that the boot entry holds the given bytes.
     */
    private static void assertBootEntry(File aIso, int aPlatform, byte[] aBootImage) throws IOException {
        byte[] iso = Files.readAllBytes(aIso.toPath());
        ByteBuffer buffer = ByteBuffer.wrap(iso).order(ByteOrder.LITTLE_ENDIAN);
        // Sector 17 holds the boot record descriptor, and its boot catalog sector number is a
        // little-endian int at offset 0x47.
        int catalog = buffer.getInt(17 * 2048 + 0x47) * 2048;
        // Byte 1 of the catalog's validation entry is the platform ID: 0 is expected for the BIOS
        // image and 0xEF for UEFI.
        assertEquals(aPlatform, iso[catalog + 1] & 0xFF);
        // The default entry starts 32 bytes into the catalog, and its load sector is at offset 8
        // within it, hence catalog + 40.
        int image = buffer.getInt(catalog + 40) * 2048;
        // Only the boot image's own length is compared, so any padding after it in the image is
        // ignored.
        assertArrayEquals(aBootImage, Arrays.copyOfRange(iso, image, image + aBootImage.length));
    }

    private void assertExtractsToSource(File aIso) throws Exception {
        File output = new File(mTemp.getRoot(), "output");
        ISOUtil.readISO(aIso, output.getPath());
        assertTree(mSource, output);
    }

    /**
     * Recursively compares names and file contents. Both listings are sorted first, so directory
     * order does not matter, but any extra or missing name fails the test.
     */
    private static void assertTree(File aExpected, File aActual) throws IOException {
        String[] names = aExpected.list();
        Arrays.sort(names);
        String[] actualNames = aActual.list();
        Arrays.sort(actualNames);
        assertArrayEquals(names, actualNames);
        for (String name : names) {
            Path expected = new File(aExpected, name).toPath();
            if (Files.isDirectory(expected)) {
                assertTree(expected.toFile(), new File(aActual, name));
            } else {
                assertArrayEquals(Files.readAllBytes(expected), Files.readAllBytes(new File(aActual, name).toPath()));
            }
        }
    }

    @Test
    public void testCreateISO() throws Exception {
        File iso = new File(mTemp.getRoot(), "bios.iso");
        ISOUtil.createISO(mSource.getPath(), "TEST", "boot/boot.img", iso);
        assertBootEntry(iso, 0, Files.readAllBytes(new File(mSource, "boot/boot.img").toPath()));
        assertExtractsToSource(iso);
    }

    @Test
    public void testCreateISOWithoutRockRidge() throws Exception {
        File iso = new File(mTemp.getRoot(), "plain.iso");
        // The same source built with the extra true argument must still extract to an identical
        // tree, long and special names included.
        ISOUtil.createISO(mSource.getPath(), "TEST", "boot/boot.img", iso, true);
        assertExtractsToSource(iso);
    }

    @Test
    public void testCreateUEFIISO() throws Exception {
        File iso = new File(mTemp.getRoot(), "uefi.iso");
        ISOUtil.createUEFIISO(mSource.getPath(), "TEST", "boot/boot.img", iso);
        assertBootEntry(iso, 0xEF, mBootImage);
        assertExtractsToSource(iso);
    }

    @Test
    public void testIsValidISO() throws Exception {
        File iso = new File(mTemp.getRoot(), "valid.iso");
        ISOUtil.createISO(mSource.getPath(), "TEST", "boot/boot.img", iso);
        assertTrue(ISOUtil.isValidISO(iso));
        // A 5-byte text file and an empty file must both be rejected.
        assertFalse(ISOUtil.isValidISO(new File(mSource, "readme")));
        assertFalse(ISOUtil.isValidISO(mTemp.newFile("empty.iso")));
    }

    @Test(expected = FileNotFoundException.class)
    public void testReadISOOfMissingFile() throws Exception {
        ISOUtil.readISO(new File(mTemp.getRoot(), "missing.iso"), mTemp.getRoot().getPath());
    }
}
