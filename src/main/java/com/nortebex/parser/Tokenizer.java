package com.nortebex.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Lexical helpers for SQL text.
 */
public final class Tokenizer {
   private Tokenizer() {
   }

   /**
    * Returns identifier in double quotes, embedded double quotes doubled.
    */
   public static String quoteIdentifier(String identifier) {
      return "\"" + identifier.replace("\"", "\"\"") + "\"";
   }

   /**
    * Splits a query string into its statements on the semicolons outside '...' strings (E'...' with backslash
    * escapes), "..." identifiers and -- or block comments. Statements are trimmed; those holding nothing but
    * blanks and comments are dropped.
    */
   public static List<String> splitStatements(String sql) {
      List<String> statements = new ArrayList<String>();
      int start = 0;
      boolean hasContent = false;
      int n = sql.length();
      int i = 0;
      while (i < n) {
         char c = sql.charAt(i);
         int next = skipComment(sql, i);
         if (next != i) {
            i = next;
         } else if (c == '\'' || c == '"') {
            boolean escapes = c == '\'' && i > 0 && (sql.charAt(i - 1) == 'E' || sql.charAt(i - 1) == 'e')
               && (i < 2 || !Character.isLetterOrDigit(sql.charAt(i - 2)) && sql.charAt(i - 2) != '_');
            i++;
            while (i < n && sql.charAt(i) != c) {
               i += escapes && sql.charAt(i) == '\\' ? 2 : 1;
            }
            i++;
            hasContent = true;
         } else if (c == ';') {
            if (hasContent) {
               statements.add(sql.substring(start, i).trim());
            }
            start = ++i;
            hasContent = false;
         } else {
            hasContent |= !Character.isWhitespace(c);
            i++;
         }
      }
      if (hasContent) {
         statements.add(sql.substring(start).trim());
      }
      return statements;
   }

   /**
    * If a -- or block comment starts at i, returns the index just past it; otherwise returns i.
    */
   static int skipComment(String sql, int i) {
      if (sql.startsWith("--", i)) {
         int eol = sql.indexOf('\n', i);
         return eol < 0 ? sql.length() : eol + 1;
      }
      if (sql.startsWith("/*", i)) {
         int end = sql.indexOf("*/", i + 2);
         return end < 0 ? sql.length() : end + 2;
      }
      return i;
   }
}
