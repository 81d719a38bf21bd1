package com.dravomex.dynamicpdf;

public final class ArtifactType extends Enums
{
    public static final int VAR_BACKGROUND = 3;
    public static final int VAR_LAYOUT = 1;
    public static final int VAR_NONE = 4;
    public static final int VAR_PAGE = 2;
    public static final int VAR_PAGINATION = 0;
    private static String[] labels;
    
    static {
        ArtifactType.labels = new String[] { decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")) };
    }
    
    public static final ArtifactType PAGINATION = new ArtifactType(VAR_PAGINATION);
    public static final ArtifactType LAYOUT = new ArtifactType(VAR_LAYOUT);
    public static final ArtifactType PAGE = new ArtifactType(VAR_PAGE);
    public static final ArtifactType BACKGROUND = new ArtifactType(VAR_BACKGROUND);
    public static final ArtifactType NONE = new ArtifactType(VAR_NONE);
    
    private ArtifactType(final int value) {
        super(value);
    }
    
    // XOR-decodes an obfuscated label with a repeating five-character key
    private static String decrypt(final char[] array) {
        for (int length = array.length, i = 0; length > i; ++i) {
            char c = '\0';
            switch (i % 5) {
                case 0: {
                    c = 'Q';
                    break;
                }
                case 1: {
                    c = '\u0002';
                    break;
                }
                case 2: {
                    c = '\u0005';
                    break;
                }
                case 3: {
                    c = '>';
                    break;
                }
                default: {
                    c = 'F';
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
            final char c2 = 'F';
            charArray[n] = (char) (c ^ c2);
        }
        return charArray;
    }
    
    @Override
    public boolean equals(final Object o) {
        return o instanceof ArtifactType && ((ArtifactType)o).getValue() == this.getValue();
    }
    
    @Override
    public String getName() {
        switch (this.getValue()) {
            case VAR_PAGINATION: {
                return ArtifactType.labels[0];
            }
            case VAR_LAYOUT: {
                return ArtifactType.labels[3];
            }
            case VAR_PAGE: {
                return ArtifactType.labels[2];
            }
            case VAR_BACKGROUND: {
                return ArtifactType.labels[4];
            }
            case VAR_NONE: {
                return ArtifactType.labels[1];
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
