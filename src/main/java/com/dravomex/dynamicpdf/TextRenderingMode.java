/*
 * A closed set of four text rendering modes, FILL, STROKE, FILL_AND_STROKE and INVISIBLE, valued 0
 * to 3. The private constructor keeps these the only instances, equality compares their values,
 * and getName maps each value to a names entry built at class load.
 */
package com.dravomex.dynamicpdf;

public final class TextRenderingMode extends Enums 
{
	public static final int VAR_FILL = 0;
	public static final int VAR_STROKE = 1;
	public static final int VAR_FILL_AND_STROKE = 2;
	public static final int VAR_INVISIBLE = 3;

	public static final TextRenderingMode FILL = new TextRenderingMode(VAR_FILL);
	public static final TextRenderingMode STROKE = new TextRenderingMode(VAR_STROKE);
	public static final TextRenderingMode FILL_AND_STROKE = new TextRenderingMode(VAR_FILL_AND_STROKE);
	public static final TextRenderingMode INVISIBLE = new TextRenderingMode(VAR_INVISIBLE);
	private static String[] names = new String[]{decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars(""))};

	@Override
	public boolean equals(Object obj) {
      return obj instanceof TextRenderingMode && ((TextRenderingMode)obj).getValue() == this.getValue();
   }

	@Override
	public String getName() {
      // The names index differs from the value in some cases: FILL (0) reads names[3] and
      // INVISIBLE (3) reads names[0]. Changing only the table or only the switch therefore gives
      // modes the wrong label.
      switch(this.getValue()) {
         case VAR_FILL:
            return names[3];
	      case VAR_STROKE:
            return names[1];
	      case VAR_FILL_AND_STROKE:
            return names[2];
	      case VAR_INVISIBLE:
            return names[0];
	      default:
            return String.valueOf(this.getValue());
      }
   }

	@Override
	public String toString() {
      return this.getName();
   }

	private TextRenderingMode( int value ) {
      super(value);
   }

	/**
	 * Both helpers run during static initialization to build the names table. decode applies its
	 * position-modulo-5 XOR in place to the array that toKeyChars returns.
	 */
	static private char[] toKeyChars(String s) { char[] c = s.toCharArray(); if ( c.length == 1 ) { c[0] = (char)(c[0] ^ 'A'); } return c; } static private String decode(char[] c) { for(int i = 0, len = c.length; i < len; i++) { c[i] = (char)(c[i] ^ ((i % 5) == 0 ? 'f' : (i % 5 == 1 ? 'i' : (i % 5 == 2 ? 0x18 : (i % 5 == 3 ? 'W' : 'A'))))); } return new String(c).intern(); }
}
