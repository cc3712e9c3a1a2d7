package com.nortebex.dsi.dataengine.utilities;

import com.nortebex.dsi.dataengine.impl.DSIErrorResult;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.interfaces.IRowCountResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of one execute call, in the order the statements and contexts produced them.
 */
public class ExecutionResults {
   /** What a result holds. */
   public enum Kind {
      RESULT_SET,
      ROW_COUNT,
      ERROR
   }

   /** One result: an IResultSet, an IRowCountResult or a DSIErrorResult, as getKind() tells. */
   public static final class Result {
      private final Kind m_kind;
      private final Object m_value;

      Result(Kind kind, Object value) {
         m_kind = kind;
         m_value = value;
      }

      public Kind getKind() {
         return m_kind;
      }

      public Object getValue() {
         return m_value;
      }
   }

   private final List<Result> m_results = new ArrayList<Result>();

   public void addResultSet(IResultSet resultSet) {
      m_results.add(new Result(Kind.RESULT_SET, resultSet));
   }

   public void addRowCountResult(IRowCountResult rowCount) {
      m_results.add(new Result(Kind.ROW_COUNT, rowCount));
   }

   /** isResultSet tells whether the failed statement would have returned rows; it is not kept. */
   public void addErrorResult(DSIErrorResult error, boolean isResultSet) {
      m_results.add(new Result(Kind.ERROR, error));
   }

   /** The results themselves (a live list). */
   public List<Result> getResults() {
      return m_results;
   }
}
