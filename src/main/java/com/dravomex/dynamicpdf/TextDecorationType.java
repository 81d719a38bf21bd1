/*
 * A closed set of four text-decoration kinds, valued 0 to 3, whose private constructor makes the
 * four constants the only instances. Two instances are equal when their values match, and getName
 * and toString return the names entry that the switch assigns to each value.
 */
package com.dravomex.dynamicpdf;

public class TextDecorationType extends Enums 
{
	public static final int VAR_NONE = 0;
	public static final int VAR_UNDERLINE = 1;
	public static final int VAR_OVERLINE = 2;
	public static final int VAR_LINETHROUGH = 3;

   public static final TextDecorationType NONE = new TextDecorationType(VAR_NONE);
	public static final TextDecorationType UNDERLINE = new TextDecorationType(VAR_UNDERLINE);
	public static final TextDecorationType OVERLINE = new TextDecorationType(VAR_OVERLINE);
	public static final TextDecorationType LINETHROUGH = new TextDecorationType(VAR_LINETHROUGH);
	private static String[] names = new String[]{decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars(""))};

	@Override
	public boolean equals(Object obj) {
      return obj instanceof TextDecorationType && ((TextDecorationType)obj).getValue() == this.getValue();
   }

	@Override
	public String getName() {
      // Each value reads a names index that differs from the value except for NONE: UNDERLINE (1)
      // reads names[3]. The default branch returns decimal text, such as "9", for any other value.
      switch (this.getValue()) {
         case VAR_NONE:
            return names[0];
	      case VAR_UNDERLINE:
            return names[3];
	      case VAR_OVERLINE:
            return names[2];
	      case VAR_LINETHROUGH:
            return names[1];
	      default:
            return String.valueOf(this.getValue());
      }
   }

	@Override
	public String toString() {
      return this.getName();
   }

	private TextDecorationType( int value ) {
      super(value);
   }

	/**
	 * toKeyChars alters only a one-char input, XORing it with 'r'. decode then XORs each char with
	 * a key chosen by its position modulo 5 and interns the result.
	 */
	static private char[] toKeyChars(String s) { char[] c = s.toCharArray(); if ( c.length == 1 ) { c[0] = (char)(c[0] ^ 'r'); } return c; } static private String decode(char[] c) { for(int i = 0, len = c.length; i < len; i++) { c[i] = (char)(c[i] ^ ((i % 5) == 0 ? 0x1E : (i % 5 == 1 ? 'M' : (i % 5 == 2 ? '@' : (i % 5 == 3 ? 't' : 'r'))))); } return new String(c).intern(); }
}
