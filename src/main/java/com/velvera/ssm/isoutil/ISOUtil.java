/*
 * Builds ISO 9660 images from a directory tree, with Joliet names, optional Rock Ridge and an El
 * Torito boot entry, and extracts images back to disk through Commons VFS. Each public createISO
 * or createUEFIISO overload builds its boot config and hands it to the private createISO, which
 * deletes the old output, mirrors the source tree and runs the library writer. Extraction resolves
 * the image as an "iso:" VFS root, walks it with dumpFileObject and checks each target path before
 * writing. VFS resolve and close calls lock the shared manager, and closing happens in finally
 * blocks.
 */
package com.velvera.ssm.isoutil;

import com.github.stephenc.javaisotools.eltorito.impl.ElToritoConfig;
import com.github.stephenc.javaisotools.iso9660.ISO9660Directory;
import com.github.stephenc.javaisotools.iso9660.ISO9660File;
import com.github.stephenc.javaisotools.iso9660.ISO9660RootDirectory;
import com.github.stephenc.javaisotools.iso9660.impl.CreateISO;
import com.github.stephenc.javaisotools.iso9660.impl.ISO9660Config;
import com.github.stephenc.javaisotools.iso9660.impl.ISOImageFileHandler;
import com.github.stephenc.javaisotools.joliet.impl.JolietConfig;
import com.github.stephenc.javaisotools.rockridge.impl.RockRidgeConfig;
import com.github.stephenc.javaisotools.sabre.StreamHandler;
import com.sun.jna.Platform;
import com.velvera.ssm.common.Cleaner;
import com.velvera.ssm.common.io.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.VFS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ISOUtil {
    private static Logger logger = LoggerFactory.getLogger(ISOUtil.class);

    /**
     * Shared writer behind the public overloads; the boot image reaches it only through
     * aElToritoConfig. When notSupportRockRidge is true, rrConfig stays null and null is what
     * process receives for Rock Ridge.
     */
    private static void createISO(String aSourceDir, String aLabel, String aBootImageFilename, File aOutputFile,
            ElToritoConfig aElToritoConfig, boolean notSupportRockRidge) throws Exception {
        FileUtil.delete(aOutputFile.toPath());

        File source = new File(aSourceDir);
        // This is a static field, so the name applies to every image built in this JVM from here
        // on; it names the directory where relocated deep directories are stored.
        ISO9660RootDirectory.MOVED_DIRECTORIES_STORE_NAME = "rr_moved";
        ISO9660RootDirectory root = new ISO9660RootDirectory();
        // The whole tree must be in root before CreateISO is constructed and processed.
        createISOHierarchyObject(source, root);

        StreamHandler streamHandler = new ISOImageFileHandler(aOutputFile);
        CreateISO iso = new CreateISO(streamHandler, root);

        ISO9660Config iso9660Config = new ISO9660Config();
        iso9660Config.allowASCII(true);
        // Level 2 permits names up to 31 characters instead of the 8.3 form of level 1, and the
        // depth limit keeps to the standard's eight directory levels.
        iso9660Config.setInterchangeLevel(2);
        iso9660Config.restrictDirDepthTo8(true);
        iso9660Config.setVolumeID(aLabel);
        iso9660Config.forceDotDelimiter(true); // force '.' delimiter at the end of files without extension

        RockRidgeConfig rrConfig = null;
        if (!notSupportRockRidge) {
            rrConfig = new RockRidgeConfig();
            rrConfig.setMkisofsCompatibility(true);
            rrConfig.hideMovedDirectoriesStore(true);
            rrConfig.forcePortableFilenameCharacterSet(false);
        }

        JolietConfig jolietConfig = new JolietConfig();
        jolietConfig.setVolumeID(aLabel);
        jolietConfig.forceDotDelimiter(true);
        jolietConfig.setMaxCharsInFilename(110);// More than standard 64

        iso.process(iso9660Config, rrConfig, jolietConfig, aElToritoConfig);
    }

    public static void createUEFIISO(String aSourceDir, String aLabel, String aBootImageFilename, File aOutputFile)
            throws Exception {
        createUEFIISO(aSourceDir, aLabel, aBootImageFilename, aOutputFile, false);
    }

    public static void createUEFIISO(String aSourceDir, String aLabel, String aBootImageFilename, File aOutputFile,
            boolean notSupportRockRidge) throws Exception {
        File bootImage = new File(aSourceDir, aBootImageFilename);
        // The load size is the boot image length rounded up to 512-byte sectors: a 1,474,560-byte
        // image gives (1474560 + 511) / 512 = 2880, and a 1000-byte image gives 2.
        ElToritoConfig elToritoConfig = new ElToritoConfig(bootImage,
                ElToritoConfig.BOOT_MEDIA_TYPE_NO_EMU, ElToritoConfig.PLATFORM_ID_X86, aLabel,
                (int) ((bootImage.length() + 511) / 512), ElToritoConfig.LOAD_SEGMENT_7C0) {
            // The constructor receives the x86 platform ID, but the writer reads it back through
            // this getter, so the image is marked EFI.
            @Override
            public int getPlatformID() {
                return PLATFORM_ID_EFI; // setPlatformID refuses EFI
            }
        };
        createISO(aSourceDir, aLabel, aBootImageFilename, aOutputFile, elToritoConfig, notSupportRockRidge);
    }

    /**
     * Rock Ridge stays enabled in this overload.
     */
    public static void createISO(String aSourceDir, String aLabel, String aBootImageFilename, File aOutputFile)
            throws Exception {
        createISO(aSourceDir, aLabel, aBootImageFilename, aOutputFile, false);
    }

    public static void createISO(String aSourceDir, String aLabel, String aBootImageFilename, File aOutputFile,
            boolean notSupportRockRidge) throws Exception {
        // The load size is fixed at 4 virtual 512-byte sectors (2048 bytes) whatever the image
        // size, and a boot info table is patched into the boot image.
        ElToritoConfig elToritoConfig = new ElToritoConfig(new File(aSourceDir, aBootImageFilename),
                ElToritoConfig.BOOT_MEDIA_TYPE_NO_EMU, ElToritoConfig.PLATFORM_ID_X86, aLabel, 4,
                ElToritoConfig.LOAD_SEGMENT_7C0);
        elToritoConfig.setGenBootInfoTable(true);
        createISO(aSourceDir, aLabel, aBootImageFilename, aOutputFile, elToritoConfig, notSupportRockRidge);
    }

    /**
     * Depth-first copy of the disk tree into the ISO model; listFiles returns null for a
     * non-directory or an I/O error, which leaves that directory empty rather than failing, and
     * entry order follows listFiles.
     */
    private static void createISOHierarchyObject(File source, ISO9660Directory dir) throws Exception {
        File[] fileList = source.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isDirectory()) {
                    ISO9660Directory subdir = dir.addDirectory(file);
                    createISOHierarchyObject(file, subdir);
                } else {
                    ISO9660File subfile = new ISO9660File(file);
                    dir.addFile(subfile);
                }
            }
        }
    }

    private static FileObject resolveFile(FileSystemManager fsManager, File aSourceFile) throws FileSystemException {
        String path = null;
        if (!Platform.isWindows()) {
            path = "iso:" + aSourceFile.getAbsolutePath() + "!/";
        } else {
            path = "iso://" + aSourceFile.getAbsolutePath() + "!/";
        }
        FileObject object;
        synchronized (fsManager) {
            object = fsManager.resolveFile(path);
        }
        return object;
    }

    /**
     * A null isoFile means resolving failed, so there is nothing to release; otherwise the file
     * system is closed in the manager before the object itself is closed.
     */
    private static void closeFileSystem(FileSystemManager fsManager, FileObject isoFile) throws FileSystemException {
        if (isoFile == null) {
            return;
        }

        if (fsManager != null) {
            synchronized (fsManager) {
                fsManager.closeFileSystem(isoFile.getFileSystem());
            }
        }
        isoFile.close();
    }

    /**
     * Used where a close failure must not change the caller's result; errors are only logged.
     */
    private static void closeFileSystemEx(FileSystemManager fsManager, FileObject isoFile) {
        try {
            closeFileSystem(fsManager, isoFile);
        } catch (Exception e) {
            logger.warn("", e);
        }
    }

    /**
     * The image counts as valid only if VFS can open its root, and no file contents are read. The
     * finally block closes it after the return value has been fixed.
     */
    public static boolean isValidISO(File aSourceFile) {
        FileSystemManager fsManager = null;
        FileObject isoFile = null;

        try {
            fsManager = VFS.getManager();
            isoFile = resolveFile(fsManager, aSourceFile);
            return true;
        } catch (Exception e) {
            logger.warn("Check iso failed.", e);
            return false;
        } finally {
            closeFileSystemEx(fsManager, isoFile);
        }
    }

    public static void readISO(File aSourceFile, String aOutputDir) throws Exception {
        if (!aSourceFile.exists()) {
            throw new FileNotFoundException(aSourceFile + " not found.");
        }

        // The folder is created if missing, and the exists check catches a creation that failed
        // silently.
        File output = FileUtil.createFolder(aOutputDir);
        if (!output.exists()) {
            throw new FileNotFoundException(aOutputDir + " not found.");
        }

        FileSystemManager fsManager = VFS.getManager();
        FileObject isoFile = null;
        try {
            isoFile = resolveFile(fsManager, aSourceFile);
            dumpFileObject(isoFile, aOutputDir, false);
        } finally {
            // The non-logging close is used here, so a close error propagates, and under Java's
            // finally rules it replaces any exception thrown by dumpFileObject.
            closeFileSystem(fsManager, isoFile);
        }
    }

    private static void copy(FileObject source, String dest) throws Exception {
        ReadableByteChannel inputChannel = null;
        WritableByteChannel outputChannel = null;
        FileOutputStream fos = null;
        try {
            inputChannel = Channels.newChannel(source.getContent().getInputStream());
            fos = new FileOutputStream(new File(dest));
            outputChannel = fos.getChannel();
            FileUtil.fastChannelCopy(inputChannel, outputChannel);
        } finally {
            Cleaner.close(fos);
            Cleaner.close(inputChannel);
            Cleaner.close(outputChannel);
        }
    }

    /**
     * Each entry's decoded path is absolute within the image, so it is appended to the unchanged
     * base: base "/out" and entry "/boot/a.cfg" give "/out/boot/a.cfg". Folders are created before
     * descending so their children have a parent. With aTest true the walk writes nothing and
     * skips the checks.
     */
    private static void dumpFileObject(FileObject aFileObject, String aBase, boolean aTest) throws Exception {
        for (FileObject subFileObject : aFileObject.getChildren()) {
            FileName fileName = subFileObject.getName();
            String fullPath = aBase + fileName.getPathDecoded();
            if (subFileObject.getType().equals(FileType.FOLDER)) {
                if (!aTest) {
                    checkInsideBase(aBase, fullPath);
                    FileUtil.createFolder(fullPath);
                }
                dumpFileObject(subFileObject, aBase, aTest);
            } else {
                if (!aTest) {
                    checkInsideBase(aBase, fullPath);
                    copy(subFileObject, fullPath);
                }
            }
        }
    }

    /**
     * Both paths are made absolute and normalized, so an entry path like "/../etc/x" under base
     * "/out" becomes "/etc/x" and is rejected. startsWith compares whole name elements, so
     * "/out2/x" is not inside "/out", and the base itself is refused as a target.
     */
    private static void checkInsideBase(String aBase, String aFullPath) throws IOException {
        Path base = new File(aBase + "/").toPath().toAbsolutePath().normalize();
        Path target = new File(aFullPath).toPath().toAbsolutePath().normalize();
        if (target.equals(base) || !target.startsWith(base)) {
            throw new IOException("Entry " + aFullPath + " is outside of " + base);
        }
    }
}
