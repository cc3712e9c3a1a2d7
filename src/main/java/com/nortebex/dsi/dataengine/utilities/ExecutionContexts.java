package com.nortebex.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The execution contexts of one execute call: one for a plain execution, one per parameter set for a batch.
 */
public class ExecutionContexts {
   private final ArrayList<ExecutionContext> m_contexts = new ArrayList<ExecutionContext>();

   public void add(ExecutionContext context) {
      m_contexts.add(context);
   }

   public Iterator<ExecutionContext> contextIterator() {
      return m_contexts.iterator();
   }

   public int getCount() {
      return m_contexts.size();
   }
}
