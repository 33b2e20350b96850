/*
 * Tests TransTbl parsing, lookup, record removal and the static flag that changes translation.
 */
package com.velvera.ssm.isoutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TransTblTest {
    @Test
    public void testParseTranslateAndRemote() {
        // The malformed "bad line" is expected to be dropped, which leaves two records.
        TransTbl tbl = TransTbl.parse("F README.TXT;1 readme.txt\nbad line\nD LONGDIR long_directory_name other\n");
        assertEquals(2, tbl.getRecords().size());
        TransTblRecrod dir = tbl.getRecords().get(1);
        assertEquals(TransTblRecrod.Type.DIRECTORY, dir.getType());
        assertArrayEquals(new String[] {"long_directory_name", "other"}, dir.getMappingName());
        assertEquals("README.TXT;1", tbl.translate("readme.txt;1"));
        // "LONG_DIR" is expected to match the record with LONGDIR, despite the underscore and the
        // letter case.
        assertEquals("long_directory_name", tbl.translate("LONG_DIR"));
        assertNull(tbl.translate("missing"));
        tbl.remote(dir);
        // After remote removes the directory record, its name no longer translates.
        assertNull(tbl.translate("long_dir"));
    }

    @Test
    public void testSkipTranslationOfShortNames() {
        TransTbl tbl = TransTbl.parse("F NAME.TXT;1 name_long.txt");
        // The flag is static, so it is reset in finally to keep it from leaking into other tests.
        TransTbl.SKIPTRAN_LEN_FOVOR = true;
        try {
            assertEquals("name", tbl.translate("name"));
        } finally {
            TransTbl.SKIPTRAN_LEN_FOVOR = false;
        }
        assertEquals("name_long.txt", tbl.translate("name"));
    }
}
