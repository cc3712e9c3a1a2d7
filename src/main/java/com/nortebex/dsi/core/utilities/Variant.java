/*
 * Holds one setting value that is checked against a small integer type code when it is built, then
 * read back as a string, long or int. The constructor validates and normalises the value once, so
 * the readers only meet null, String, Character, Long or Short. getInt narrows the result of
 * getLong, and getLong falls back to parsing text.
 */
package com.nortebex.dsi.core.utilities;

import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.dsi.exceptions.NumericOverflowException;

/**
 * A typed setting or property value: type 0 String (may be null), 2 Character, 3 Long, 5 Short.
 */
public class Variant {
   /**
    * The only type codes the constructor accepts; any other code, such as 1 or 4, ends in the
    * default branch with IncorrectTypeException.
    */
   private static final int TYPE_STRING = 0;
   private static final int TYPE_CHAR = 2;
   private static final int TYPE_LONG = 3;
   private static final int TYPE_SHORT = 5;

   /**
    * Holds null, a String, a Character, a Long or a Short, as the constructor leaves it.
    */
   private final Object m_value;

   public Variant(int type, Object value) throws IncorrectTypeException, NumericOverflowException {
      switch (type) {
         case TYPE_STRING:
            if (value != null && !(value instanceof String)) {
               throw mismatch(type, value);
            }
            break;
         case TYPE_CHAR:
            if (!(value instanceof Character)) {
               throw mismatch(type, value);
            }
            break;
         case TYPE_LONG:
         case TYPE_SHORT:
            // Both integer codes accept Long, Integer or Short input, so Variant(3, 7) with an
            // Integer 7 stores Long 7.
            if (!(value instanceof Long || value instanceof Integer || value instanceof Short)) {
               throw mismatch(type, value);
            }
            long l = ((Number)value).longValue();
            // Narrowing and comparing detects overflow: 40000 casts to -25536, which differs, so
            // it throws, while 300 survives the cast unchanged.
            if (type == TYPE_SHORT && (short)l != l) {
               throw new NumericOverflowException("Value " + l + " does not fit in a short");
            }
            // Stores the boxed class that matches the code, so a short variant always holds a
            // Short and a long variant always holds a Long.
            value = type == TYPE_SHORT ? (Object)Short.valueOf((short)l) : (Object)Long.valueOf(l);
            break;
         default:
            throw mismatch(type, value);
      }
      m_value = value;
   }

   private static IncorrectTypeException mismatch(int type, Object value) {
      return new IncorrectTypeException("Value " + value + " does not match variant type " + type);
   }

   public String getString() {
      return m_value == null ? null : m_value.toString();
   }

   /**
    * Numbers are widened and a Character yields its char value, so 'A' gives 65. Text is trimmed,
    * then parsed, so " 42 " gives 42. A null string or non-numeric text becomes
    * IncorrectTypeException.
    */
   public long getLong() throws IncorrectTypeException, NumericOverflowException {
      if (m_value instanceof Number) {
         return ((Number)m_value).longValue();
      }
      if (m_value instanceof Character) {
         return (Character)m_value;
      }
      try {
         return Long.parseLong(((String)m_value).trim());
      } catch (NumberFormatException | NullPointerException e) {
         throw new IncorrectTypeException("Value " + m_value + " is not an integer");
      }
   }

   /**
    * Checks the narrowing the same way the constructor checks shorts: 3000000000 does not survive
    * the int cast, so it throws.
    */
   public int getInt() throws IncorrectTypeException, NumericOverflowException {
      long l = getLong();
      if ((int)l != l) {
         throw new NumericOverflowException("Value " + l + " does not fit in an int");
      }
      return (int)l;
   }
}
