package com.dravomex.dynamicpdf;

public final class Align extends Enums
{
    public static final int VAR_CENTER = 1;
    public static final int VAR_LEFT = 0;
    public static final int VAR_RIGHT = 2;
    private static String[] labels;
    
    static {
        Align.labels = new String[] { decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")) };
    }
    
    public static final Align LEFT = new Align(VAR_LEFT);
    public static final Align CENTER = new Align(VAR_CENTER);
    public static final Align RIGHT = new Align(VAR_RIGHT);
    
    private Align(final int value) {
        super(value);
    }
    
    // XOR-decodes an obfuscated label with a repeating five-character key
    private static String decrypt(final char[] array) {
        for (int length = array.length, i = 0; length > i; ++i) {
            char c = '\0';
            switch (i % 5) {
                case 0: {
                    c = 'C';
                    break;
                }
                case 1: {
                    c = '6';
                    break;
                }
                case 2: {
                    c = '\u0002';
                    break;
                }
                case 3: {
                    c = '*';
                    break;
                }
                default: {
                    c = ':';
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
            final char c2 = ':';
            charArray[n] = (char) (c ^ c2);
        }
        return charArray;
    }
    
    @Override
    public boolean equals(final Object o) {
        return o instanceof Align && ((Align)o).getValue() == getValue();
    }
    
    @Override
    public String getName() {
        switch (this.getValue()) {
            case VAR_LEFT: {
                return Align.labels[0];
            }
            case VAR_CENTER: {
                return Align.labels[2];
            }
            case VAR_RIGHT: {
                return Align.labels[1];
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
