/*
 * Parses one table line into a type letter, a regular name and the remaining tokens as mapping
 * names, all split on runs of whitespace.
 */
package com.velvera.ssm.isoutil;

public class TransTblRecrod {
    enum Type {
        FILE("F"),
        DIRECTORY("D"),
        LINK("L");

        private String mName;

        Type(String shortName) {
            mName = shortName;
        }

        /**
         * Matching ignores case, and an unknown letter yields null, which parse stores instead of
         * rejecting the line.
         */
        static Type parse(String value) {
            for (Type type : values()) {
                if (type.mName.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    private Type mType;
    private String mRegularName;
    private String[] mMappingName;

    public static TransTblRecrod parse(String line) {
        // Leading whitespace yields an empty first token: " F a b" gives type null and regular
        // name "F".
        String[] tokens = line.split("\\s+");

        TransTblRecrod record = new TransTblRecrod();
        // Blank lines and lines without a mapping name have fewer than three tokens and are
        // skipped.
        if (tokens.length < 3) {
            return null;
        }

        record.mType = Type.parse(tokens[0]);
        record.mRegularName = tokens[1];
        // A mapping name containing spaces is split up: "F a.txt my file.txt" gives mapping names
        // "my" and "file.txt".
        record.mMappingName = new String[tokens.length - 2];
        System.arraycopy(tokens, 2, record.mMappingName, 0, tokens.length - 2);

        return record;
    }

    public String getRegularName() {
        return mRegularName;
    }

    public String[] getMappingName() {
        return mMappingName;
    }

    public Type getType() {
        return mType;
    }
}
