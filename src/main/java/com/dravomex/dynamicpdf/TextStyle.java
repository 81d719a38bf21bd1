/*
 * A closed set of four font styles, REGULAR, ITALIC, BOLD and BOLD_ITALIC, valued 0 to 3 and
 * created only through the private constructor. Equality compares values, and getName and toString
 * return the names entry that the switch chooses for each value.
 */
package com.dravomex.dynamicpdf;

public final class TextStyle extends Enums 
{
   public static final int VAR_REGULAR = 0;
   public static final int VAR_ITALIC = 1;
   public static final int VAR_BOLD = 2;
   public static final int VAR_BOLD_ITALIC = 3;

   public static final TextStyle REGULAR = new TextStyle(VAR_REGULAR);
   public static final TextStyle ITALIC = new TextStyle(VAR_ITALIC);
   public static final TextStyle BOLD = new TextStyle(VAR_BOLD);
   public static final TextStyle BOLD_ITALIC = new TextStyle(VAR_BOLD_ITALIC);
   private static String[] names = new String[]{decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars(""))};

   @Override
   public boolean equals(Object obj) {
      return obj instanceof TextStyle && ((TextStyle)obj).getValue() == this.getValue();
   }

   @Override
   public String getName() {
      // Example: BOLD has value 2 and reads names[2], while BOLD_ITALIC (3) reads names[0]. Any
      // other value would come back as its decimal text.
      switch (this.getValue()) {
         case VAR_REGULAR:
            return names[1];
         case VAR_ITALIC:
            return names[3];
         case VAR_BOLD:
            return names[2];
         case VAR_BOLD_ITALIC:
            return names[0];
         default:
            return String.valueOf(this.getValue());
      }
   }

   @Override
   public String toString() {
      return this.getName();
   }

   private TextStyle(int value) {
      super(value);
   }

   /**
    * toKeyChars XORs a one-char input with '\n'. decode then XORs every char with a key chosen by
    * its position modulo 5 before interning the string.
    */
   static private char[] toKeyChars(String s) { char[] c = s.toCharArray(); if ( c.length == 1 ) { c[0] = (char)(c[0] ^ '\n'); } return c; } static private String decode(char[] c) { for(int i = 0, len = c.length; i < len; i++) { c[i] = (char)(c[i] ^ ((i % 5) == 0 ? 'Y' : (i % 5 == 1 ? 4 : (i % 5 == 2 ? 'L' : (i % 5 == 3 ? ')' : '\n'))))); } return new String(c).intern(); }
}
