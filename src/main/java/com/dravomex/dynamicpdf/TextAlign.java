package com.dravomex.dynamicpdf;

/**
 * Enumeration of the justification types for text.
 *
 */
public final class TextAlign extends Enums {

	// -----------------------------------------------------------------------
	// Static Data Members
	// -----------------------------------------------------------------------
	

	/**
     * LEFT-aligned text.
     */
	public static final TextAlign LEFT = new TextAlign(TextAlign.VAR_LEFT);

	/**
     * CENTER-aligned text.
     */
	public static final TextAlign CENTER = new TextAlign(TextAlign.VAR_CENTER);

	/**
     * RIGHT-aligned text.
     */
	public static final TextAlign RIGHT = new TextAlign(TextAlign.VAR_RIGHT);

	/**
     * Justified text.
     */
	public static final TextAlign JUSTIFY = new TextAlign(TextAlign.VAR_JUSTIFY);

	/**
     * Fully justified text.
     */
	public static final TextAlign FULL_JUSTIFY = new TextAlign(TextAlign.VAR_FULL_JUSTIFY);
	
	
	private static String[] names;
    
    
    // -----------------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------------
	/**
     * Returns true if this enumeration is equal to the passed object.
     *
     * @param obj the reference object with which to compare.
     * @return true if this object is the same as the obj argument; false otherwise.
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof TextAlign && ((TextAlign)obj).getValue() == this.getValue();
    }
    
    
	/**
     * Gets the text representation of this enumeration value.
     *
     * @see Enums#getName()
     */
    @Override
    public String getName()
    {
        switch (this.getValue())
        {
        	case VAR_LEFT:
               return names[2];
            case VAR_RIGHT:
               return names[0];
            case VAR_CENTER:
               return names[4];
            case VAR_JUSTIFY:
               return names[3];
            case VAR_FULL_JUSTIFY:
               return names[1];
            default:
               return String.valueOf(this.getValue());
        }
    }
    
    

	/**
     * Gets the text representation of this enumeration.
     */
    @Override
    public String toString()
    {
        return getName();
    }
    
    
    // -----------------------------------------------------------------------
    // Private/Protected Stuff
    // -----------------------------------------------------------------------
    private TextAlign(int value)
    {
        super(value);
    }
    
    public static final int VAR_LEFT = 1;
    public static final int VAR_CENTER = 2;
    public static final int VAR_RIGHT = 3;
    public static final int VAR_JUSTIFY = 4;
    public static final int VAR_FULL_JUSTIFY = 5;
    private static char[] toKeyChars(String string) { char[] chars = string.toCharArray(); if (chars.length == 1) chars[0] ^= '\u0010'; return chars; }  static { char[] chars0 = toKeyChars(""); char[] chars1 = toKeyChars(""); char[] chars2 = toKeyChars(""); char[] chars3 = toKeyChars(""); char[] chars4 = toKeyChars("");  names = new String[]{ decode(chars0) , decode(chars1) , decode(chars2) , decode(chars3) , decode(chars4) }; } static private String decode(char[] c) { for(int i = 0, length = c.length; length > i; i++) c[i] = (char)(c[i] ^ ((i % 5) == 0 ? '7' : (i % 5 == 1 ? 'J' : (i % 5 == 2 ? '0' : (i % 5 == 3 ? 0x2e : '\u0010'))))); return new String(c).intern(); }
}
