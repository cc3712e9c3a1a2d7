/*
 * Decodes a DataRow body right away into a RowData of per-column byte arrays, after recording the
 * body's byte count.
 */
package com.nortebex.io;

import java.nio.ByteBuffer;

/**
 * DataRow 'D': the values of one row.
 */
public class DataRowResponseMessage extends ResponseMessage {
   private final RowData m_row;
   private final int m_length;

   DataRowResponseMessage(ByteBuffer body) {
      // This is taken before any read, so it is the full body size; taken later, it would give
      // only what is left.
      m_length = body.remaining();
      byte[][] columns = new byte[body.getShort()][];
      for (int i = 0; i < columns.length; i++) {
         int len = body.getInt();
         // A negative length marks SQL NULL and reads no bytes; for example, -1 leaves columns[i]
         // null.
         columns[i] = len < 0 ? null : readBytes(body, len);
      }
      m_row = new RowData(columns);
   }

   @Override
   public MessageType getType() {
      return MessageType.DataRow;
   }

   public RowData getRow() {
      return m_row;
   }

   /** Size of the message body in bytes. */
   public int getRowLength() {
      return m_length;
   }
}
