import com.velvera.ssm.isoutil.ISOUtil;

import java.io.File;

/**
 * Makes a BIOS-bootable ISO from a folder, checks it and extracts it.
 * Arguments: source folder, boot image path inside it, output ISO, extract folder.
 */
public class IsoExample {
    public static void main(String[] args) throws Exception {
        File iso = new File(args[2]);
        // The volume label is fixed here. args[1] is the boot image path relative to the source
        // folder, not to the working directory.
        ISOUtil.createISO(args[0], "EXAMPLE", args[1], iso);
        System.out.println("Wrote " + iso + " (" + iso.length() + " bytes) from " + args[0]);
        System.out.println("isValidISO: " + ISOUtil.isValidISO(iso));
        ISOUtil.readISO(iso, args[3]);
        System.out.println("Extracted into " + args[3]);
    }
}
