/*
 * Defines a closed set of integer codes for structure attributes, each wrapped in one Attribute
 * instance created in the static block. getName maps each code to a text label held in a shared
 * table, and toString returns the same text. The table is built first, by passing each literal
 * through stringToChars and then decrypt. getName then picks entries by a fixed, non-sequential
 * index per code. Equality compares only the numeric code.
 */
package com.dravomex.dynamicpdf;

public class Attribute extends Enums
{
    /**
     * Codes come in blocks: 0 alone, 101 to 127, 201 to 214, then 300. getName and equals depend
     * only on these numbers, so changing one changes which label a constant shows.
     */
    public static final int VAR_O = 0;
    /**
     * 101 begins the first block of twenty-seven consecutive codes, which runs to 127.
     */
    public static final int VAR_WRITINGMODE = 101;
    public static final int VAR_BORDERCOLOR = 102;
    public static final int VAR_BORDERTHICKNESS = 103;
    public static final int VAR_COLOR = 104;
    public static final int VAR_STARTINDENT = 105;
    public static final int VAR_ENDINDENT = 106;
    public static final int VAR_TEXTINDENT = 107;
    public static final int VAR_TEXTALIGN = 108;
    public static final int VAR_BLOCKALIGN = 109;
    public static final int VAR_INLINEALIGN = 110;
    public static final int VAR_TBORDERSTYLE = 111;
    public static final int VAR_TPADDING = 112;
    public static final int VAR_LINEHEIGHT = 113;
    public static final int VAR_TEXTDECORATIONCOLOR = 114;
    public static final int VAR_TEXTDECORATIONTHICKNESS = 115;
    public static final int VAR_GLYPHORIENTATIONVERTICAL = 116;
    public static final int VAR_RUBYALIGN = 117;
    public static final int VAR_RUBYPOSITION = 118;
    public static final int VAR_ROLE = 119;
    public static final int VAR_CHECKED = 120;
    public static final int VAR_DESC = 121;
    public static final int VAR_LISTNUMBERING = 122;
    public static final int VAR_ROWSPAN = 123;
    public static final int VAR_COLSPAN = 124;
    public static final int VAR_HEADERS = 125;
    public static final int VAR_SCOPE = 126;
    public static final int VAR_SUMMARY = 127;
    /**
     * 201 begins the second block of fourteen consecutive codes, which runs to 214, each with its
     * own getName case.
     */
    public static final int VAR_PLACEMENT = 201;
    public static final int VAR_BACKGROUNDCOLOR = 202;
    public static final int VAR_BORDERSTYLE = 203;
    public static final int VAR_PADDING = 204;
    public static final int VAR_SPACEBEFORE = 205;
    public static final int VAR_SPACEAFTER = 206;
    public static final int VAR_BBOX = 207;
    public static final int VAR_WIDTH = 208;
    public static final int VAR_HEIGHT = 209;
    public static final int VAR_BASELINESHIFT = 210;
    public static final int VAR_TEXTDECORATIONTYPE = 211;
    public static final int VAR_COLUMNCOUNT = 212;
    public static final int VAR_COLUMNWIDTHS = 213;
    public static final int VAR_COLUMNGAP = 214;
    /**
     * 300 has no getName case and so falls through to the default branch.
     */
    public static final int VAR_VARIABLE_BBOX = 300;
    /**
     * Shared by all instances. It is filled once in the static block and only read afterwards, by
     * getName.
     */
    private static String[] labels;
    /**
     * Declared blank final and assigned in the static block, after labels, in the same order as
     * their codes.
     */
    public static final Attribute O;
    public static final Attribute WRITINGMODE;
    public static final Attribute BORDERCOLOR;
    public static final Attribute BORDERTHICKNESS;
    public static final Attribute COLOR;
    public static final Attribute STARTINDENT;
    public static final Attribute ENDINDENT;
    public static final Attribute TEXTINDENT;
    public static final Attribute TEXTALIGN;
    public static final Attribute BLOCKALIGN;
    public static final Attribute INLINEALIGN;
    public static final Attribute TBORDERSTYLE;
    public static final Attribute TPADDING;
    public static final Attribute LINEHEIGHT;
    public static final Attribute TEXTDECORATIONCOLOR;
    public static final Attribute TEXTDECORATIONTHICKNESS;
    public static final Attribute GLYPHORIENTATIONVERTICAL;
    public static final Attribute RUBYALIGN;
    public static final Attribute RUBYPOSITION;
    public static final Attribute ROLE;
    public static final Attribute CHECKED;
    public static final Attribute DESC;
    public static final Attribute LISTNUMBERING;
    public static final Attribute ROWSPAN;
    public static final Attribute COLSPAN;
    public static final Attribute HEADERS;
    public static final Attribute SCOPE;
    public static final Attribute SUMMARY;
    public static final Attribute PLACEMENT;
    public static final Attribute BACKGROUNDCOLOR;
    public static final Attribute BORDERSTYLE;
    public static final Attribute PADDING;
    public static final Attribute SPACEBEFORE;
    public static final Attribute SPACEAFTER;
    public static final Attribute BBOX;
    public static final Attribute WIDTH;
    public static final Attribute HEIGHT;
    public static final Attribute BASELINESHIFT;
    public static final Attribute TEXTDECORATIONTYPE;
    public static final Attribute COLUMNCOUNT;
    public static final Attribute COLUMNWIDTHS;
    public static final Attribute COLUMNGAP;
    public static final Attribute VARIABLE_BBOX;
    
    static {
        // Each entry runs through stringToChars, which alters only one-character input, and then
        // through decrypt. The table is filled before any constant is created, and the constructor
        // is private, so no instance can exist while labels is still null.
        Attribute.labels = new String[] { decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")) };
        // Each constant wraps its VAR_ code. Because the constructor is private, these are the
        // only instances.
        O = new Attribute(VAR_O);
        WRITINGMODE = new Attribute(VAR_WRITINGMODE);
        BORDERCOLOR = new Attribute(VAR_BORDERCOLOR);
        BORDERTHICKNESS = new Attribute(VAR_BORDERTHICKNESS);
        COLOR = new Attribute(VAR_COLOR);
        STARTINDENT = new Attribute(VAR_STARTINDENT);
        ENDINDENT = new Attribute(VAR_ENDINDENT);
        TEXTINDENT = new Attribute(VAR_TEXTINDENT);
        TEXTALIGN = new Attribute(VAR_TEXTALIGN);
        BLOCKALIGN = new Attribute(VAR_BLOCKALIGN);
        INLINEALIGN = new Attribute(VAR_INLINEALIGN);
        TBORDERSTYLE = new Attribute(VAR_TBORDERSTYLE);
        TPADDING = new Attribute(VAR_TPADDING);
        LINEHEIGHT = new Attribute(VAR_LINEHEIGHT);
        TEXTDECORATIONCOLOR = new Attribute(VAR_TEXTDECORATIONCOLOR);
        TEXTDECORATIONTHICKNESS = new Attribute(VAR_TEXTDECORATIONTHICKNESS);
        GLYPHORIENTATIONVERTICAL = new Attribute(VAR_GLYPHORIENTATIONVERTICAL);
        RUBYALIGN = new Attribute(VAR_RUBYALIGN);
        RUBYPOSITION = new Attribute(VAR_RUBYPOSITION);
        ROLE = new Attribute(VAR_ROLE);
        CHECKED = new Attribute(VAR_CHECKED);
        DESC = new Attribute(VAR_DESC);
        LISTNUMBERING = new Attribute(VAR_LISTNUMBERING);
        ROWSPAN = new Attribute(VAR_ROWSPAN);
        COLSPAN = new Attribute(VAR_COLSPAN);
        HEADERS = new Attribute(VAR_HEADERS);
        SCOPE = new Attribute(VAR_SCOPE);
        SUMMARY = new Attribute(VAR_SUMMARY);
        PLACEMENT = new Attribute(VAR_PLACEMENT);
        BACKGROUNDCOLOR = new Attribute(VAR_BACKGROUNDCOLOR);
        BORDERSTYLE = new Attribute(VAR_BORDERSTYLE);
        PADDING = new Attribute(VAR_PADDING);
        SPACEBEFORE = new Attribute(VAR_SPACEBEFORE);
        SPACEAFTER = new Attribute(VAR_SPACEAFTER);
        BBOX = new Attribute(VAR_BBOX);
        WIDTH = new Attribute(VAR_WIDTH);
        HEIGHT = new Attribute(VAR_HEIGHT);
        BASELINESHIFT = new Attribute(VAR_BASELINESHIFT);
        TEXTDECORATIONTYPE = new Attribute(VAR_TEXTDECORATIONTYPE);
        COLUMNCOUNT = new Attribute(VAR_COLUMNCOUNT);
        COLUMNWIDTHS = new Attribute(VAR_COLUMNWIDTHS);
        COLUMNGAP = new Attribute(VAR_COLUMNGAP);
        VARIABLE_BBOX = new Attribute(VAR_VARIABLE_BBOX);
    }
    
    /**
     * The value is handed to the Enums superclass, and getName and equals read it back through
     * getValue.
     */
    private Attribute(final int value) {
        super(value);
    }
    
    // XOR-decodes an obfuscated label with a repeating five-character key
    private static String decrypt(final char[] array) {
        // Works on the passed array in place: the character at position i is XORed with key slot i
        // % 5. For example, position 7 uses the slot-2 character and position 4 uses the default
        // slot.
        for (int length = array.length, i = 0; length > i; ++i) {
            char c = '\0';
            // Positions 0, 5 and 10 share slot 0, while positions 4, 9 and 14 fall to the default
            // branch.
            switch (i % 5) {
                case 0: {
                    c = '\u0011';
                    break;
                }
                case 1: {
                    c = '5';
                    break;
                }
                case 2: {
                    c = '`';
                    break;
                }
                case 3: {
                    c = '\u001a';
                    break;
                }
                default: {
                    c = 'G';
                    break;
                }
            }
            // XOR with the same key undoes itself, so running decrypt twice on one array restores
            // the original characters.
            array[i] = (char) (array[i] ^ c);
        }
        // Returns the interned instance, so equal labels share one String object.
        return new String(array).intern();
    }
    
    // Labels shorter than two characters get an extra XOR on their first character
    private static char[] stringToChars(final String s) {
        // toCharArray yields a fresh array, so decrypt's in-place changes alter only this copy.
        final char[] charArray = s.toCharArray();
        // Only a one-character input is changed here, by XORing its character with the value
        // decrypt uses for its default slot. decrypt then XORs position 0 again with slot 0's
        // value, so that character ends up XORed with two key values. Longer inputs pass through
        // unchanged.
        if (charArray.length == 1) {
            final int n = 0;
            final char c = charArray[n];
            final char c2 = 'G';
            charArray[n] = (char) (c ^ c2);
        }
        return charArray;
    }
    
    @Override
    public boolean equals(final Object o) {
        // Matches any Attribute with the same numeric code. Each code has exactly one constant, so
        // for the constants this agrees with identity.
        return o instanceof Attribute && ((Attribute)o).getValue() == this.getValue();
    }
    
    @Override
    public String getName() {
        // Maps each code to its table slot, and the slots are not in code order: WRITINGMODE (101)
        // reads entry 12 and COLUMNWIDTHS (213) reads entry 0. The labelled cases use indices 0 to
        // 40 once each, so a new code needs both a table entry and a matching case.
        switch (this.getValue()) {
            // O is the only code answered with a literal instead of a table entry.
            case VAR_O: {
                return "";
            }
            case VAR_WRITINGMODE: {
                return Attribute.labels[12];
            }
            case VAR_BORDERCOLOR: {
                return Attribute.labels[33];
            }
            case VAR_BORDERTHICKNESS: {
                return Attribute.labels[7];
            }
            case VAR_COLOR: {
                return Attribute.labels[18];
            }
            case VAR_STARTINDENT: {
                return Attribute.labels[8];
            }
            case VAR_ENDINDENT: {
                return Attribute.labels[36];
            }
            case VAR_TEXTINDENT: {
                return Attribute.labels[15];
            }
            case VAR_TEXTALIGN: {
                return Attribute.labels[6];
            }
            case VAR_BLOCKALIGN: {
                return Attribute.labels[38];
            }
            case VAR_INLINEALIGN: {
                return Attribute.labels[22];
            }
            case VAR_TBORDERSTYLE: {
                return Attribute.labels[24];
            }
            case VAR_TPADDING: {
                return Attribute.labels[34];
            }
            case VAR_LINEHEIGHT: {
                return Attribute.labels[37];
            }
            case VAR_TEXTDECORATIONCOLOR: {
                return Attribute.labels[19];
            }
            case VAR_TEXTDECORATIONTHICKNESS: {
                return Attribute.labels[5];
            }
            case VAR_GLYPHORIENTATIONVERTICAL: {
                return Attribute.labels[30];
            }
            case VAR_RUBYALIGN: {
                return Attribute.labels[31];
            }
            case VAR_RUBYPOSITION: {
                return Attribute.labels[16];
            }
            case VAR_ROLE: {
                return Attribute.labels[11];
            }
            case VAR_CHECKED: {
                return Attribute.labels[23];
            }
            case VAR_DESC: {
                return Attribute.labels[28];
            }
            case VAR_LISTNUMBERING: {
                return Attribute.labels[3];
            }
            case VAR_ROWSPAN: {
                return Attribute.labels[39];
            }
            case VAR_COLSPAN: {
                return Attribute.labels[14];
            }
            case VAR_HEADERS: {
                return Attribute.labels[27];
            }
            case VAR_SCOPE: {
                return Attribute.labels[13];
            }
            case VAR_SUMMARY: {
                return Attribute.labels[21];
            }
            case VAR_PLACEMENT: {
                return Attribute.labels[26];
            }
            case VAR_BACKGROUNDCOLOR: {
                return Attribute.labels[17];
            }
            case VAR_BORDERSTYLE: {
                return Attribute.labels[10];
            }
            case VAR_PADDING: {
                return Attribute.labels[35];
            }
            case VAR_SPACEBEFORE: {
                return Attribute.labels[32];
            }
            case VAR_SPACEAFTER: {
                return Attribute.labels[1];
            }
            case VAR_BBOX: {
                // BBOX reads the last table entry, index 40.
                return Attribute.labels[40];
            }
            case VAR_WIDTH: {
                return Attribute.labels[2];
            }
            case VAR_HEIGHT: {
                return Attribute.labels[25];
            }
            case VAR_BASELINESHIFT: {
                return Attribute.labels[4];
            }
            case VAR_TEXTDECORATIONTYPE: {
                return Attribute.labels[9];
            }
            case VAR_COLUMNCOUNT: {
                return Attribute.labels[29];
            }
            case VAR_COLUMNWIDTHS: {
                return Attribute.labels[0];
            }
            case VAR_COLUMNGAP: {
                return Attribute.labels[20];
            }
            // Among the constants, only VARIABLE_BBOX reaches this branch, so it is named by its
            // number, "300".
            default: {
                return String.valueOf(this.getValue());
            }
        }
    }
    
    @Override
    public String toString() {
        // Gives the same text as getName, so printing a constant shows its label or, for
        // VARIABLE_BBOX, its number.
        return this.getName();
    }
}
