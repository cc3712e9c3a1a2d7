package com.nortebex.io;

/**
 * The raw column values of one row (null = SQL NULL).
 */
public class RowData {
   private final byte[][] m_columns;

   public RowData(byte[][] columns) {
      m_columns = columns;
   }

   public byte[] getColumnAt(int index) {
      return m_columns[index];
   }

   public void setColumnAt(int index, byte[] value) {
      m_columns[index] = value;
   }
}
