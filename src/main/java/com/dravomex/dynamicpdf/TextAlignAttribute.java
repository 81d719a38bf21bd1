/*
 * A closed set of four text-alignment attribute values, START, CENTER, END and JUSTIFY, holding
 * the ints 0 to 3. The private constructor makes these constants the only instances. Equality
 * compares the int value, and getName turns a value into text through a names table built at class
 * load.
 */
package com.dravomex.dynamicpdf;

public class TextAlignAttribute extends Enums {
   public static final int VAR_START = 0;
   public static final int VAR_CENTER = 1;
   public static final int VAR_END = 2;
   public static final int VAR_JUSTIFY = 3;

   public static final TextAlignAttribute START = new TextAlignAttribute(VAR_START);
   public static final TextAlignAttribute CENTER = new TextAlignAttribute(VAR_CENTER);
   public static final TextAlignAttribute END = new TextAlignAttribute(VAR_END);
   public static final TextAlignAttribute JUSTIFY = new TextAlignAttribute(VAR_JUSTIFY);
   /**
    * Each entry passes through toKeyChars and then decode. The getName switch, not the array
    * order, decides which entry each value gets.
    */
   private static String[] names = new String[]{decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars(""))};

   /**
    * XORs each char in place with one of five keys, picked by its position modulo 5, and then
    * interns the result.
    */
   private static String decode(char[] chars) {
      int i = 0;
      for(int length = chars.length; length > i; ++i) {
         chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 'V' : (i % 5 == 1 ? 'C' : (i % 5 == 2 ? '\u001a' : (i % 5 == 3 ? '\u0019' : 'A')))));
      }
      return new String(chars).intern();
   }

   private static char[] toKeyChars(String string) {
      char[] keyChars = string.toCharArray();
      if (keyChars.length == 1) {
         keyChars[0] = (char)(keyChars[0] ^ 'A');
      }
      return keyChars;
   }

   private TextAlignAttribute(int value) {
      super(value);
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof TextAlignAttribute && ((TextAlignAttribute)obj).getValue() == this.getValue();
   }

   @Override
   public String getName() {
      // Example: END (2) reads names[3]. A value outside 0 to 3 would come back as its decimal
      // text.
      switch (this.getValue()) {
         case VAR_START:
            return names[2];
         case VAR_CENTER:
            return names[0];
         case VAR_END:
            return names[3];
         case VAR_JUSTIFY:
            return names[1];
         default:
            return String.valueOf(this.getValue());
      }
   }

   @Override
   public String toString() {
      return this.getName();
   }
}
