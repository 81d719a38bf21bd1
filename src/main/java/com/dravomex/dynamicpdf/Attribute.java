package com.dravomex.dynamicpdf;

public class Attribute extends Enums
{
    public static final int VAR_O = 0;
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
    public static final int VAR_VARIABLE_BBOX = 300;
    private static String[] labels;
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
        Attribute.labels = new String[] { decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")) };
        O = new Attribute(0);
        WRITINGMODE = new Attribute(101);
        BORDERCOLOR = new Attribute(102);
        BORDERTHICKNESS = new Attribute(103);
        COLOR = new Attribute(104);
        STARTINDENT = new Attribute(105);
        ENDINDENT = new Attribute(106);
        TEXTINDENT = new Attribute(107);
        TEXTALIGN = new Attribute(108);
        BLOCKALIGN = new Attribute(109);
        INLINEALIGN = new Attribute(110);
        TBORDERSTYLE = new Attribute(111);
        TPADDING = new Attribute(112);
        LINEHEIGHT = new Attribute(113);
        TEXTDECORATIONCOLOR = new Attribute(114);
        TEXTDECORATIONTHICKNESS = new Attribute(115);
        GLYPHORIENTATIONVERTICAL = new Attribute(116);
        RUBYALIGN = new Attribute(117);
        RUBYPOSITION = new Attribute(118);
        ROLE = new Attribute(119);
        CHECKED = new Attribute(120);
        DESC = new Attribute(121);
        LISTNUMBERING = new Attribute(122);
        ROWSPAN = new Attribute(123);
        COLSPAN = new Attribute(124);
        HEADERS = new Attribute(125);
        SCOPE = new Attribute(126);
        SUMMARY = new Attribute(127);
        PLACEMENT = new Attribute(201);
        BACKGROUNDCOLOR = new Attribute(202);
        BORDERSTYLE = new Attribute(203);
        PADDING = new Attribute(204);
        SPACEBEFORE = new Attribute(205);
        SPACEAFTER = new Attribute(206);
        BBOX = new Attribute(207);
        WIDTH = new Attribute(208);
        HEIGHT = new Attribute(209);
        BASELINESHIFT = new Attribute(210);
        TEXTDECORATIONTYPE = new Attribute(211);
        COLUMNCOUNT = new Attribute(212);
        COLUMNWIDTHS = new Attribute(213);
        COLUMNGAP = new Attribute(214);
        VARIABLE_BBOX = new Attribute(300);
    }
    
    private Attribute(final int value) {
        super(value);
    }
    
    // XOR-decodes an obfuscated label with a repeating five-character key
    private static String decrypt(final char[] array) {
        for (int length = array.length, i = 0; length > i; ++i) {
            char c = '\0';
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
            array[i] = (char) (array[i] ^ c);
        }
        return new String(array).intern();
    }
    
    // Labels shorter than two characters get an extra XOR on their first character
    private static char[] stringToChars(final String s) {
        final char[] charArray = s.toCharArray();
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
        return o instanceof Attribute && ((Attribute)o).getValue() == this.getValue();
    }
    
    @Override
    public String getName() {
        switch (this.getValue()) {
            case 0: {
                return "";
            }
            case 101: {
                return Attribute.labels[12];
            }
            case 102: {
                return Attribute.labels[33];
            }
            case 103: {
                return Attribute.labels[7];
            }
            case 104: {
                return Attribute.labels[18];
            }
            case 105: {
                return Attribute.labels[8];
            }
            case 106: {
                return Attribute.labels[36];
            }
            case 107: {
                return Attribute.labels[15];
            }
            case 108: {
                return Attribute.labels[6];
            }
            case 109: {
                return Attribute.labels[38];
            }
            case 110: {
                return Attribute.labels[22];
            }
            case 111: {
                return Attribute.labels[24];
            }
            case 112: {
                return Attribute.labels[34];
            }
            case 113: {
                return Attribute.labels[37];
            }
            case 114: {
                return Attribute.labels[19];
            }
            case 115: {
                return Attribute.labels[5];
            }
            case 116: {
                return Attribute.labels[30];
            }
            case 117: {
                return Attribute.labels[31];
            }
            case 118: {
                return Attribute.labels[16];
            }
            case 119: {
                return Attribute.labels[11];
            }
            case 120: {
                return Attribute.labels[23];
            }
            case 121: {
                return Attribute.labels[28];
            }
            case 122: {
                return Attribute.labels[3];
            }
            case 123: {
                return Attribute.labels[39];
            }
            case 124: {
                return Attribute.labels[14];
            }
            case 125: {
                return Attribute.labels[27];
            }
            case 126: {
                return Attribute.labels[13];
            }
            case 127: {
                return Attribute.labels[21];
            }
            case 201: {
                return Attribute.labels[26];
            }
            case 202: {
                return Attribute.labels[17];
            }
            case 203: {
                return Attribute.labels[10];
            }
            case 204: {
                return Attribute.labels[35];
            }
            case 205: {
                return Attribute.labels[32];
            }
            case 206: {
                return Attribute.labels[1];
            }
            case 207: {
                return Attribute.labels[40];
            }
            case 208: {
                return Attribute.labels[2];
            }
            case 209: {
                return Attribute.labels[25];
            }
            case 210: {
                return Attribute.labels[4];
            }
            case 211: {
                return Attribute.labels[9];
            }
            case 212: {
                return Attribute.labels[29];
            }
            case 213: {
                return Attribute.labels[0];
            }
            case 214: {
                return Attribute.labels[20];
            }
            default: {
                return String.valueOf(this.getValue());
            }
        }
    }
    
    @Override
    public String toString() {
        return this.getName();
    }
}
