/*
 * Holds parsed name-translation records in file order and maps a name to its stored form. parse
 * passes each text line to TransTblRecrod.parse and drops the lines it rejects, and translate
 * scans the surviving records in that order.
 */
package com.velvera.ssm.isoutil;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TransTbl {
    /**
     * When set, names shorter than SKIPTRAN_LEN skip the lookup and come back unchanged.
     */
    static boolean SKIPTRAN_LEN_FOVOR = false;
    static int SKIPTRAN_LEN = 100;

    private List<TransTblRecrod> mRecords = new LinkedList<>();

    public static TransTbl parse(String linesStr) {
        // Only "\n" is split here; a trailing "\r" is stripped later by the record's whitespace
        // split.
        String[] lines = linesStr.split("\n");
        TransTbl transTbl = new TransTbl();
        for (String line : lines) {
            TransTblRecrod record = TransTblRecrod.parse(line);
            if (record == null) {
                continue;
            }
            transTbl.mRecords.add(record);
        }

        return transTbl;
    }

    public List<TransTblRecrod> getRecords() {
        return mRecords;
    }

    /**
     * TransTblRecrod has no equals override, so only this exact instance is removed.
     */
    public void remote(TransTblRecrod aRecord) {
        mRecords.remove(aRecord);
    }

    /**
     * @return If not matched, return null
     */
    public String translate(String aOriginal) {
        // For the record "F FOO.TXT;1 foo_long_name.txt", input "foo.txt;1" returns "FOO.TXT;1"
        // and input "foo" returns "foo_long_name.txt". An empty input matches the first record's
        // first mapping name.
        if (SKIPTRAN_LEN_FOVOR) {
            if (aOriginal.length() < SKIPTRAN_LEN) {
                return aOriginal;
            }
        }
        for (TransTblRecrod record : mRecords) {
            if (record.getRegularName().equalsIgnoreCase(aOriginal)) {
                return record.getRegularName();
            }
            // First mapping name starting with the original (case-insensitive) wins
            String orgLower = aOriginal.toLowerCase(Locale.ENGLISH);
            for (String mappingName : record.getMappingName()) {
                if (mappingName.toLowerCase(Locale.ENGLISH).startsWith(orgLower)) {
                    return mappingName;
                }
            }
        }
        return null;
    }
}
