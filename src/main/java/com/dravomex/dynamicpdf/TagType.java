/*
 * Supplies shared tag-type objects, one built lazily per getter. Each is named by a fixed entry of
 * the static tagNames table or, for three getters, by a string literal. The static initializer
 * fills that table before any getter can run, turning 42 character arrays into interned strings
 * through toKeyChars and then decode. forName narrows its search by the first character of a name,
 * compares the whole name with that branch's candidate entries, and returns the matching shared
 * instance, so a getter and forName must use the same index for the same kind. A name that matches
 * nothing gets a new StandardTagType on every call.
 */
package com.dravomex.dynamicpdf;

/**
 * Abstract base for tag types. It has no instance fields, and its one instance method,
 * isStructure, answers false unless a subclass overrides it.
 */
public abstract class TagType {
   /**
    * Builds the MarkedContentTagType on the first call from tagNames[41], then returns that same
    * object on later calls. Index 41 is the table's last entry and the only index no
    * StandardTagType getter uses, and forName never returns this instance.
    */
   public static MarkedContentTagType getMarkedContent() {
      if (markedContent == null) {
         markedContent = new MarkedContentTagType(tagNames[41]);
      }
      return markedContent;
   }

   /**
    * Maps a tag name to its shared StandardTagType. The name must be non-null and non-empty, since
    * charAt(0) throws on an empty string. The switch picks a branch by the first character and
    * then tests whole-name equality against that branch's candidates; if no candidate is equal,
    * control breaks out to the final line. For example, a name starting with 'W' (code 87) is
    * compared only with tagNames[24] and, on a match, yields getWarichu().
    */
   static StandardTagType forName(String tagName) {
      // Case labels are character codes, from 65 for 'A' up to 87 for 'W', so a name is compared
      // only with the entries listed in its own branch.
      switch (tagName.charAt(0)) {
         case 65:
            if (tagNames[7].equals(tagName)) {
               return getAnnotation();
            } else if (tagNames[26].equals(tagName)) {
               return getArticle();
            }
            break;
         case 66:
            if (tagNames[12].equals(tagName)) {
               return getBibliographyEntry();
            } else if (tagNames[2].equals(tagName)) {
               return getBlockQuotation();
            }
            break;
         case 67:
            if (tagNames[13].equals(tagName)) {
               return getCaption();
            } else if (tagNames[32].equals(tagName)) {
               return getCode();
            }
            break;
         case 68:
            if (tagNames[34].equals(tagName)) {
               return getDivision();
            } else if (tagNames[19].equals(tagName)) {
               return getDocument();
            }
            break;
         case 70:
            if (tagNames[22].equals(tagName)) {
               return getFigure();
            } else if (tagNames[1].equals(tagName)) {
               return getForm();
            } else if (tagNames[3].equals(tagName)) {
               return getFormula();
            }
            break;
         // The 'H' (72) branch tests a literal first and then six table entries in turn, and the
         // first equal candidate wins.
         case 72:
            if ("".equals(tagName)) {
               return getHeading();
            } else if (tagNames[25].equals(tagName)) {
               return getHeadingLevel1();
            } else if (tagNames[0].equals(tagName)) {
               return getHeadingLevel2();
            } else if (tagNames[36].equals(tagName)) {
               return getHeadingLevel3();
            } else if (tagNames[16].equals(tagName)) {
               return getHeadingLevel4();
            } else if (tagNames[5].equals(tagName)) {
               return getHeadingLevel5();
            } else if (tagNames[37].equals(tagName)) {
               return getHeadingLevel6();
            }
            break;
         case 73:
            if (tagNames[38].equals(tagName)) {
               return getIndex();
            }
            break;
         case 76:
            if (tagNames[39].equals(tagName)) {
               return getLabel();
            } else if (tagNames[29].equals(tagName)) {
               return getLink();
            } else if ("".equals(tagName)) {
               return getList();
            } else if (tagNames[31].equals(tagName)) {
               return getListBody();
            } else if (tagNames[21].equals(tagName)) {
               return getListItem();
            }
            break;
         case 78:
            if (tagNames[18].equals(tagName)) {
               return getNonStructuralElement();
            } else if (tagNames[14].equals(tagName)) {
               return getNote();
            }
            break;
         case 80:
            if ("".equals(tagName)) {
               return getParagraph();
            } else if (tagNames[9].equals(tagName)) {
               return getPart();
            } else if (tagNames[15].equals(tagName)) {
               return getPrivate();
            }
            break;
         case 81:
            if (tagNames[6].equals(tagName)) {
               return getQuotation();
            }
            break;
         case 82:
            if (tagNames[10].equals(tagName)) {
               return getReference();
            } else if (tagNames[27].equals(tagName)) {
               return getRuby();
            }
            break;
         case 83:
            if (tagNames[11].equals(tagName)) {
               return getSection();
            } else if (tagNames[30].equals(tagName)) {
               return getSpan();
            }
            break;
         // The 'T' (84) branch has the most candidates, nine, and stops testing at the first equal
         // entry.
         case 84:
            if (tagNames[17].equals(tagName)) {
               return getTable();
            } else if (tagNames[28].equals(tagName)) {
               return getTableBodyRowGroup();
            } else if (tagNames[23].equals(tagName)) {
               return getTableDataCell();
            } else if (tagNames[4].equals(tagName)) {
               return getTableFooterRowGroup();
            } else if (tagNames[35].equals(tagName)) {
               return getTableHeader();
            } else if (tagNames[40].equals(tagName)) {
               return getTableHeaderRowGroup();
            } else if (tagNames[8].equals(tagName)) {
               return getTableRow();
            } else if (tagNames[33].equals(tagName)) {
               return getTableOfContent();
            } else if (tagNames[20].equals(tagName)) {
               return getTableOfContentItem();
            }
            break;
         // The last case needs no break, because control leaves the switch after it anyway and
         // reaches the fallback like every unmatched branch.
         case 87:
            if (tagNames[24].equals(tagName)) {
               return getWarichu();
            }
      }
      // An unknown first letter, or a known letter with no equal candidate, produces a new
      // uncached StandardTagType each time, so two lookups of the same unknown name return
      // distinct objects.
      return new StandardTagType(tagName);
   }

   /**
    * Every StandardTagType getter below has this shape: on the first call it creates the instance
    * from one fixed tagNames index, stores it in its own static field and returns that object from
    * then on. As a result, forName and direct callers share one instance per kind.
    */
   public static StandardTagType getAnnotation() {
      if (annotation == null) {
         // Index 7 must match the index forName tests in its 'A' branch. If the two differ,
         // forName stops returning this shared instance for the name and falls back to a new
         // object.
         annotation = new StandardTagType(tagNames[7]);
      }
      return annotation;
   }

   public static StandardTagType getArticle() {
      if (article == null) {
         article = new StandardTagType(tagNames[26]);
      }
      return article;
   }

   public static StandardTagType getBibliographyEntry() {
      if (bibliographyEntry == null) {
         bibliographyEntry = new StandardTagType(tagNames[12]);
      }
      return bibliographyEntry;
   }

   public static StandardTagType getBlockQuotation() {
      if (blockQuotation == null) {
         blockQuotation = new StandardTagType(tagNames[2]);
      }
      return blockQuotation;
   }

   public static StandardTagType getCaption() {
      if (caption == null) {
         caption = new StandardTagType(tagNames[13]);
      }
      return caption;
   }

   public static StandardTagType getCode() {
      if (code == null) {
         code = new StandardTagType(tagNames[32]);
      }
      return code;
   }

   public static StandardTagType getDivision() {
      if (division == null) {
         division = new StandardTagType(tagNames[34]);
      }
      return division;
   }

   public static StandardTagType getDocument() {
      if (document == null) {
         document = new StandardTagType(tagNames[19]);
      }
      return document;
   }

   public static StandardTagType getFigure() {
      if (figure == null) {
         figure = new StandardTagType(tagNames[22]);
      }
      return figure;
   }

   public static StandardTagType getForm() {
      if (form == null) {
         form = new StandardTagType(tagNames[1]);
      }
      return form;
   }

   public static StandardTagType getFormula() {
      if (formula == null) {
         formula = new StandardTagType(tagNames[3]);
      }
      return formula;
   }

   /**
    * getHeading, getList and getParagraph build their instance from a string literal, not a table
    * entry. forName tests the same literal in its 'H', 'L' and 'P' branches, so each getter and
    * its branch must be changed together.
    */
   public static StandardTagType getHeading() {
      if (heading == null) {
         heading = new StandardTagType("");
      }
      return heading;
   }

   public static StandardTagType getHeadingLevel1() {
      if (headingLevel1 == null) {
         headingLevel1 = new StandardTagType(tagNames[25]);
      }
      return headingLevel1;
   }

   public static StandardTagType getHeadingLevel2() {
      if (headingLevel2 == null) {
         headingLevel2 = new StandardTagType(tagNames[0]);
      }
      return headingLevel2;
   }

   public static StandardTagType getHeadingLevel3() {
      if (headingLevel3 == null) {
         headingLevel3 = new StandardTagType(tagNames[36]);
      }
      return headingLevel3;
   }

   public static StandardTagType getHeadingLevel4() {
      if (headingLevel4 == null) {
         headingLevel4 = new StandardTagType(tagNames[16]);
      }
      return headingLevel4;
   }

   public static StandardTagType getHeadingLevel5() {
      if (headingLevel5 == null) {
         headingLevel5 = new StandardTagType(tagNames[5]);
      }
      return headingLevel5;
   }

   public static StandardTagType getHeadingLevel6() {
      if (headingLevel6 == null) {
         headingLevel6 = new StandardTagType(tagNames[37]);
      }
      return headingLevel6;
   }

   public static StandardTagType getIndex() {
      if (index == null) {
         index = new StandardTagType(tagNames[38]);
      }
      return index;
   }

   public static StandardTagType getLabel() {
      if (label == null) {
         label = new StandardTagType(tagNames[39]);
      }
      return label;
   }

   public static StandardTagType getLink() {
      if (link == null) {
         link = new StandardTagType(tagNames[29]);
      }
      return link;
   }

   public static StandardTagType getList() {
      if (list == null) {
         list = new StandardTagType("");
      }
      return list;
   }

   public static StandardTagType getListBody() {
      if (listBody == null) {
         listBody = new StandardTagType(tagNames[31]);
      }
      return listBody;
   }

   public static StandardTagType getListItem() {
      if (listItem == null) {
         listItem = new StandardTagType(tagNames[21]);
      }
      return listItem;
   }

   public static StandardTagType getNonStructuralElement() {
      if (nonStructuralElement == null) {
         nonStructuralElement = new StandardTagType(tagNames[18]);
      }
      return nonStructuralElement;
   }

   public static StandardTagType getNote() {
      if (note == null) {
         note = new StandardTagType(tagNames[14]);
      }
      return note;
   }

   public static StandardTagType getParagraph() {
      if (paragraph == null) {
         paragraph = new StandardTagType("");
      }
      return paragraph;
   }

   public static StandardTagType getPart() {
      if (part == null) {
         part = new StandardTagType(tagNames[9]);
      }
      return part;
   }

   /**
    * The field is named privateElement because private is a Java keyword and cannot be used as a
    * field name.
    */
   public static StandardTagType getPrivate() {
      if (privateElement == null) {
         privateElement = new StandardTagType(tagNames[15]);
      }
      return privateElement;
   }

   public static StandardTagType getQuotation() {
      if (quotation == null) {
         quotation = new StandardTagType(tagNames[6]);
      }
      return quotation;
   }

   public static StandardTagType getReference() {
      if (reference == null) {
         reference = new StandardTagType(tagNames[10]);
      }
      return reference;
   }

   public static StandardTagType getRuby() {
      if (ruby == null) {
         ruby = new StandardTagType(tagNames[27]);
      }
      return ruby;
   }

   public static StandardTagType getSection() {
      if (section == null) {
         section = new StandardTagType(tagNames[11]);
      }
      return section;
   }

   public static StandardTagType getSpan() {
      if (span == null) {
         span = new StandardTagType(tagNames[30]);
      }
      return span;
   }

   public static StandardTagType getTable() {
      if (table == null) {
         table = new StandardTagType(tagNames[17]);
      }
      return table;
   }

   public static StandardTagType getTableBodyRowGroup() {
      if (tableBodyRowGroup == null) {
         tableBodyRowGroup = new StandardTagType(tagNames[28]);
      }
      return tableBodyRowGroup;
   }

   public static StandardTagType getTableDataCell() {
      if (tableDataCell == null) {
         tableDataCell = new StandardTagType(tagNames[23]);
      }
      return tableDataCell;
   }

   public static StandardTagType getTableFooterRowGroup() {
      if (tableFooterRowGroup == null) {
         tableFooterRowGroup = new StandardTagType(tagNames[4]);
      }
      return tableFooterRowGroup;
   }

   public static StandardTagType getTableHeader() {
      if (tableHeader == null) {
         tableHeader = new StandardTagType(tagNames[35]);
      }
      return tableHeader;
   }

   public static StandardTagType getTableHeaderRowGroup() {
      if (tableHeaderRowGroup == null) {
         tableHeaderRowGroup = new StandardTagType(tagNames[40]);
      }
      return tableHeaderRowGroup;
   }

   public static StandardTagType getTableOfContent() {
      if (tableOfContent == null) {
         tableOfContent = new StandardTagType(tagNames[33]);
      }
      return tableOfContent;
   }

   public static StandardTagType getTableOfContentItem() {
      if (tableOfContentItem == null) {
         tableOfContentItem = new StandardTagType(tagNames[20]);
      }
      return tableOfContentItem;
   }

   public static StandardTagType getTableRow() {
      if (tableRow == null) {
         tableRow = new StandardTagType(tagNames[8]);
      }
      return tableRow;
   }

   public static StandardTagType getWarichu() {
      if (warichu == null) {
         warichu = new StandardTagType(tagNames[24]);
      }
      return warichu;
   }

   /**
    * Turns a key array into a tag name. Each char is XORed in place with one of five key
    * characters, chosen by its position modulo 5; for example, position 7 gives 7 % 5 = 2 and uses
    * the third key, '\t'. The result is interned, so equal names share one String object, and the
    * array passed in is overwritten.
    */
   private static String decode(char[] chars) {
      for(int i = 0; chars.length > i; ++i) {
         chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 'F' : (i % 5 == 1 ? 'd' : (i % 5 == 2 ? '\t' : (i % 5 == 3 ? '+' : '/')))));
      }
      return new String(chars).intern();
   }

   /**
    * Copies the string into a new char array. Only a one-char input is changed here, XORed with
    * '/', and decode later XORs that same char again with its position-0 key. Longer inputs pass
    * through unchanged.
    */
   private static char[] toKeyChars(String string) {
      char[] keyChars = string.toCharArray();
      if (keyChars.length == 1) {
         keyChars[0] = (char)(keyChars[0] ^ '/');
      }
      return keyChars;
   }

   /**
    * The base answer is false, and any subclass that does not override this method inherits it.
    */
   boolean isStructure() {
      return false;
   }

   /**
    * Holds 42 names at indexes 0 to 41, set once by the static initializer. The index order does
    * not follow the getter order, so each getter and each forName branch hardcodes the index it
    * needs.
    */
   private static String[] tagNames;
   /**
    * Per-kind caches: each stays null until its getter first runs and is never reset afterwards.
    */
   private static StandardTagType tableRow;
   private static StandardTagType tableDataCell;
   private static StandardTagType tableHeaderRowGroup;
   private static StandardTagType tableBodyRowGroup;
   private static StandardTagType tableFooterRowGroup;
   private static StandardTagType span;
   private static StandardTagType quotation;
   private static StandardTagType note;
   private static StandardTagType reference;
   private static StandardTagType bibliographyEntry;
   private static StandardTagType code;
   private static StandardTagType link;
   private static StandardTagType annotation;
   private static StandardTagType ruby;
   private static StandardTagType warichu;
   private static StandardTagType figure;
   private static StandardTagType formula;
   private static StandardTagType form;
   /**
    * The only cache typed MarkedContentTagType; only getMarkedContent fills it, and forName never
    * does.
    */
   private static MarkedContentTagType markedContent;
   private static StandardTagType paragraph;
   private static StandardTagType heading;
   private static StandardTagType headingLevel1;
   private static StandardTagType headingLevel2;
   private static StandardTagType headingLevel3;
   private static StandardTagType headingLevel4;
   private static StandardTagType headingLevel5;
   private static StandardTagType headingLevel6;
   private static StandardTagType table;
   private static StandardTagType tableHeader;
   private static StandardTagType document;
   private static StandardTagType part;
   private static StandardTagType article;
   private static StandardTagType section;
   private static StandardTagType division;
   private static StandardTagType blockQuotation;
   private static StandardTagType caption;
   private static StandardTagType tableOfContent;
   private static StandardTagType tableOfContentItem;
   private static StandardTagType index;
   private static StandardTagType nonStructuralElement;
   private static StandardTagType privateElement;
   private static StandardTagType list;
   private static StandardTagType listItem;
   private static StandardTagType label;
   private static StandardTagType listBody;

   static {
      // Runs once at class load, before any static method is called from outside. Each literal
      // becomes a key array here, and the statement below decodes array N into tagNames[N], so
      // reordering either list shifts every index the getters and forName depend on.
      char[] chars0 = toKeyChars("");
      char[] chars1 = toKeyChars("");
      char[] chars2 = toKeyChars("");
      char[] chars3 = toKeyChars("");
      char[] chars4 = toKeyChars("");
      char[] chars5 = toKeyChars("");
      char[] chars6 = toKeyChars("");
      char[] chars7 = toKeyChars("");
      char[] chars8 = toKeyChars("");
      char[] chars9 = toKeyChars("");
      char[] chars10 = toKeyChars("");
      char[] chars11 = toKeyChars("");
      char[] chars12 = toKeyChars("");
      char[] chars13 = toKeyChars("");
      char[] chars14 = toKeyChars("");
      char[] chars15 = toKeyChars("");
      char[] chars16 = toKeyChars("");
      char[] chars17 = toKeyChars("");
      char[] chars18 = toKeyChars("");
      char[] chars19 = toKeyChars("");
      char[] chars20 = toKeyChars("");
      char[] chars21 = toKeyChars("");
      char[] chars22 = toKeyChars("");
      char[] chars23 = toKeyChars("");
      char[] chars24 = toKeyChars("");
      char[] chars25 = toKeyChars("");
      char[] chars26 = toKeyChars("");
      char[] chars27 = toKeyChars("");
      char[] chars28 = toKeyChars("");
      char[] chars29 = toKeyChars("");
      char[] chars30 = toKeyChars("");
      char[] chars31 = toKeyChars("");
      char[] chars32 = toKeyChars("");
      char[] chars33 = toKeyChars("");
      char[] chars34 = toKeyChars("");
      char[] chars35 = toKeyChars("");
      char[] chars36 = toKeyChars("");
      char[] chars37 = toKeyChars("");
      char[] chars38 = toKeyChars("");
      char[] chars39 = toKeyChars("");
      char[] chars40 = toKeyChars("");
      char[] chars41 = toKeyChars("");
      // The order in this array literal fixes the indexes: charsN becomes tagNames[N]. decode
      // changes each array in place, and no array is used again afterwards.
      tagNames = new String[]{decode(chars0), decode(chars1), decode(chars2), decode(chars3), decode(chars4), decode(chars5), decode(chars6), decode(chars7), decode(chars8), decode(chars9), decode(chars10), decode(chars11), decode(chars12), decode(chars13), decode(chars14), decode(chars15), decode(chars16), decode(chars17), decode(chars18), decode(chars19), decode(chars20), decode(chars21), decode(chars22), decode(chars23), decode(chars24), decode(chars25), decode(chars26), decode(chars27), decode(chars28), decode(chars29), decode(chars30), decode(chars31), decode(chars32), decode(chars33), decode(chars34), decode(chars35), decode(chars36), decode(chars37), decode(chars38), decode(chars39), decode(chars40), decode(chars41)};
   }
}
