/*
 * Wraps one ISO 9660 directory record and turns it into a file or directory entry. The constructor
 * copies the record and picks the name: a Rock Ridge NM name when the system use area has one,
 * otherwise the on-disc name without its ";version" suffix and trailing dot. Each entry keeps its
 * own path, built from its parent's path. Content and child listings are read on demand through
 * the owning file system's positional read. The children of a directory are parsed once and then
 * cached. Child entries are created with the same Joliet flag as their parent, so a tree stays
 * entirely Joliet or entirely primary.
 */
package org.kohsuke.loopy.iso9660;

import org.kohsuke.loopy.FileEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.LinkedHashMap;

import static org.kohsuke.loopy.iso9660.ISO9660FileSystem.SECTOR_SIZE;

/**
 * {@link FileEntry} read from an ISO 9660 directory record.
 */
public class ISO9660FileEntry implements FileEntry {
    private final ISO9660FileSystem fileSystem;
    private final byte[] record;
    private final boolean joliet;
    private final String name;
    private final String path;
    private String rockRidgeName;
    private StringBuilder symLinkTarget;
    private boolean continued;
    private LinkedHashMap<String,FileEntry> children;

    /**
     * Reads the directory record at the given offset; the root's when parentPath is null.
     */
    ISO9660FileEntry(ISO9660FileSystem fileSystem, String parentPath, byte[] data, int offset, boolean joliet) throws IOException {
        this.fileSystem = fileSystem;
        // The first byte of a record is its total length, so the copy holds just this record,
        // system use area included.
        this.record = Arrays.copyOfRange(data, offset, offset + (data[offset] & 0xFF));
        this.joliet = joliet;
        int nameLength = record[32] & 0xFF;
        // The system use area begins after the name, plus one pad byte when the name length is
        // even. A name of 8 bytes puts it at 33+8+1=42, and a name of 1 byte puts it at 34. It has
        // to be read before the name is chosen below, because that choice depends on
        // rockRidgeName.
        readSystemUse(record, 33 + nameLength + (1 - nameLength % 2), record.length);
        String name = new String(record, 33, nameLength, joliet ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
        if (name.indexOf(';') >= 0)
            name = name.substring(0, name.indexOf(';'));
        if (name.endsWith("."))
            name = name.substring(0, name.length() - 1);
        // The root gets an empty name whatever its record holds; its own one-byte name is never
        // used.
        this.name = parentPath == null ? "" : rockRidgeName != null ? rockRidgeName : name;
        // A parent path of "/" becomes "", so a child of the root gets "/a" rather than "//a".
        this.path = parentPath == null ? "/" : (parentPath.length() > 1 ? parentPath : "") + "/" + this.name;
    }

    /**
     * Reads the Rock Ridge NM, SL and CE entries of a system use area.
     */
    private void readSystemUse(byte[] data, int pos, int end) throws IOException {
        // Each entry is a 2-byte signature, a length byte, a version byte and then data. A zero
        // length byte ends the scan; without that check, pos would stop advancing.
        while (pos + 4 <= end && data[pos + 2] != 0) {
            String signature = new String(data, pos, 2, StandardCharsets.US_ASCII);
            int length = data[pos + 2] & 0xFF;
            // NM entries with flag bit 1 or 2 set are skipped. The name parts of the remaining NM
            // entries are concatenated, so a name split across several entries, or continued in a
            // CE area, comes out whole.
            if (signature.equals("NM") && (data[pos + 4] & 6) == 0) {
                String part = new String(data, pos + 5, length - 5, StandardCharsets.UTF_8);
                rockRidgeName = rockRidgeName == null ? part : rockRidgeName + part;
            } else if (signature.equals("SL")) {
                // Components start at pos+5. Each one is a flags byte, a length byte and that many
                // content bytes.
                for (int c = pos + 5; c < pos + length; c += 2 + (data[c + 1] & 0xFF)) {
                    int flags = data[c];
                    if (symLinkTarget == null)
                        symLinkTarget = new StringBuilder();
                    else if (!continued)
                        symLinkTarget.append('/');
                    // Flag 2 gives ".", 4 gives "..", and 8 gives the root as an empty part. A '/'
                    // is added before every part except the first, and except after a component
                    // marked as continued. Root, "usr", "lib" therefore builds "/usr/lib".
                    symLinkTarget.append((flags & 2) != 0 ? "." : (flags & 4) != 0 ? ".." : (flags & 8) != 0 ? ""
                            : new String(data, c + 2, data[c + 1] & 0xFF, StandardCharsets.UTF_8));
                    continued = (flags & 1) != 0;
                }
            } else if (signature.equals("CE")) {
                // A CE entry points to a continuation area: block at +4, offset at +12, length at
                // +20. These are read from the little-endian half of each both-endian field, and
                // the area is parsed with this same method.
                byte[] area = new byte[readInt(data, pos + 20)];
                fileSystem.read((long) readInt(data, pos + 4) * SECTOR_SIZE + readInt(data, pos + 12), area, 0, area.length);
                readSystemUse(area, 0, area.length);
            } else if (signature.equals("ST")) {
                return;
            }
            pos += length;
        }
    }

    /**
     * Reads the little-endian copy that begins each both-endian 32-bit field of a record.
     */
    private static int readInt(byte[] data, int offset) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
    }

    private long getPosition() {
        return (long) readInt(record, 2) * SECTOR_SIZE;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * Bytes 18 to 23 are years since 1900, month, day, hour, minute and second. Byte 24 is a
     * signed GMT offset in 15-minute steps, so 4 means +01:00. Seconds since the epoch are scaled
     * to milliseconds.
     */
    public long getLastModifiedTime() {
        return LocalDateTime.of(1900 + (record[18] & 0xFF), record[19], record[20], record[21], record[22], record[23])
                .toEpochSecond(ZoneOffset.ofTotalSeconds(record[24] * 15 * 60)) * 1000;
    }

    public boolean isDirectory() {
        return (record[25] & 2) != 0;
    }

    public String getSymLinkTarget() {
        if (symLinkTarget == null)
            return null;
        // An empty builder means the link held only a root component, which stands for "/".
        return symLinkTarget.length() == 0 ? "/" : symLinkTarget.toString();
    }

    /**
     * The 32-bit size is returned as an int, so callers that need sizes of 2 GiB and above mask it
     * with 0xFFFFFFFFL, as read() does.
     */
    public int getSize() {
        return readInt(record, 10);
    }

    public InputStream read() {
        return new InputStream() {
            // Each stream keeps its own cursor and reads through the shared channel by absolute
            // position, so several open streams do not disturb one another.
            private long position = getPosition();
            private final long end = position + (getSize() & 0xFFFFFFFFL);

            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                if (position >= end)
                    return -1;
                // Each read is clipped to the bytes left in the extent. A 10-byte file read with
                // len 64 returns 10, and the next call returns -1.
                len = (int) Math.min(len, end - position);
                fileSystem.read(position, b, off, len);
                position += len;
                return len;
            }
        };
    }

    /**
     * Child entries in disc order, without "." and "..".
     */
    public synchronized LinkedHashMap<String,FileEntry> childEntries() throws IOException {
        if (children == null) {
            LinkedHashMap<String,FileEntry> entries = new LinkedHashMap<String,FileEntry>();
            // A non-directory reads zero bytes, so its child map is empty.
            byte[] data = new byte[isDirectory() ? getSize() : 0];
            fileSystem.read(getPosition(), data, 0, data.length);
            for (int pos = 0; pos < data.length; ) {
                int length = data[pos] & 0xFF;
                if (length == 0) {
                    // Records never cross sector boundaries, so a zero length byte sends pos to
                    // the next sector start, for example from 2100 to 4096.
                    pos = (pos / SECTOR_SIZE + 1) * SECTOR_SIZE; // the rest of the sector is padding
                    continue;
                }
                // Skips the "." and ".." records, which have a one-byte name of 0x00 or 0x01. If
                // two records have the same name, the later one replaces the earlier one in the
                // map.
                if (data[pos + 32] != 1 || (data[pos + 33] & 0xFF) > 1) {
                    FileEntry child = new ISO9660FileEntry(fileSystem, path, data, pos, joliet);
                    entries.put(child.getName(), child);
                }
                pos += length;
            }
            children = entries;
        }
        return children;
    }

    public FileEntry get(String name) throws IOException {
        return childEntries().get(name);
    }

    /**
     * Walks one segment at a time from this entry. Empty segments are ignored, so "/a//b" and
     * "a/b" resolve alike. The first missing segment throws with the whole requested path.
     */
    public FileEntry grab(String path) throws IOException {
        FileEntry entry = this;
        for (String name : path.split("/")) {
            if (name.isEmpty())
                continue;
            entry = entry.get(name);
            if (entry == null)
                throw new FileNotFoundException(path);
        }
        return entry;
    }
}
