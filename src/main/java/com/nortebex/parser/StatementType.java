package com.nortebex.parser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Classifies statements by their command tag.
 */
public final class StatementType {
   private static final Set<String> RESULT_SET_TAGS = new HashSet<String>(Arrays.asList(
      "SELECT", "WITH", "SHOW", "VALUES", "EXPLAIN", "PROFILE", "TABLE", "FETCH"));

   private static final Set<String> OBJECT_VERBS = new HashSet<String>(Arrays.asList("CREATE", "DROP", "ALTER"));

   private static final Set<String> OBJECT_MODIFIERS = new HashSet<String>(Arrays.asList(
      "OR", "REPLACE", "LOCAL", "GLOBAL", "TEMP", "TEMPORARY"));

   private StatementType() {
   }

   /**
    * True when a statement with this command tag returns rows (SELECT, WITH, SHOW, VALUES, EXPLAIN, ...).
    */
   public static boolean returnsResultSet(String commandTag) {
      if (commandTag == null) {
         return false;
      }
      String tag = commandTag.trim();
      int space = tag.indexOf(' ');
      return RESULT_SET_TAGS.contains((space < 0 ? tag : tag.substring(0, space)).toUpperCase(Locale.ROOT));
   }

   /**
    * The upper-case first keyword of a statement, as in the server's command tag; for CREATE, DROP and ALTER
    * the object kind is added ("CREATE TABLE"). Leading blanks, comments and parentheses are skipped.
    */
   public static String getCommandTag(String sql) {
      int[] pos = {0};
      String first = nextWord(sql, pos);
      if ("AT".equals(first)) {
         return "SELECT"; // AT EPOCH n / AT TIME 't' SELECT ...
      }
      if (!OBJECT_VERBS.contains(first)) {
         return first;
      }
      String word = nextWord(sql, pos);
      while (OBJECT_MODIFIERS.contains(word)) {
         word = nextWord(sql, pos);
      }
      return word.isEmpty() ? first : first + " " + word;
   }

   private static String nextWord(String sql, int[] pos) {
      int n = sql.length();
      int i = pos[0];
      while (i < n) {
         char c = sql.charAt(i);
         int next = Tokenizer.skipComment(sql, i);
         if (next != i) {
            i = next;
         } else if (Character.isWhitespace(c) || c == '(') {
            i++;
         } else {
            break;
         }
      }
      int start = i;
      while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) {
         i++;
      }
      pos[0] = i;
      return sql.substring(start, i).toUpperCase(Locale.ROOT);
   }
}
