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

   private StatementType() {
   }

   /**
    * True when a statement with this command tag (as getCommandTag gives it) returns rows.
    */
   public static boolean returnsResultSet(String commandTag) {
      return RESULT_SET_TAGS.contains(commandTag);
   }

   /**
    * The upper-case first keyword of a statement, as in the server's command tag (an AT EPOCH / AT TIME query is
    * a SELECT). Leading blanks, comments and parentheses are skipped.
    */
   public static String getCommandTag(String sql) {
      int n = sql.length();
      int i = 0;
      while (i < n) {
         int next = Tokenizer.skipComment(sql, i);
         if (next != i) {
            i = next;
         } else if (Character.isWhitespace(sql.charAt(i)) || sql.charAt(i) == '(') {
            i++;
         } else {
            break;
         }
      }
      int start = i;
      while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) {
         i++;
      }
      String first = sql.substring(start, i).toUpperCase(Locale.ROOT);
      return "AT".equals(first) ? "SELECT" : first;
   }
}
