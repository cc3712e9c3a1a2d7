/*
 * Wraps a row count fixed at construction behind IRowCountResult; getRowCount here just returns it
 * and never throws, though the interface allows ErrorException.
 */
package com.nortebex.dsi.dataengine.impl;

import com.nortebex.dsi.dataengine.interfaces.IRowCountResult;

/**
 * A row count known in advance.
 */
public class DSISimpleRowCountResult implements IRowCountResult {
   private final long m_rowCount;

   public DSISimpleRowCountResult(long rowCount) {
      m_rowCount = rowCount;
   }

   @Override
   public long getRowCount() {
      return m_rowCount;
   }
}
