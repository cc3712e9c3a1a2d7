package com.nortebex.io;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * WriteFile 'O': bytes the client appends to a rejected-data or exceptions file, or (empty file name, the
 * RETURNREJECTED form) the numbers of the rejected rows.
 */
public class WriteFileResponseMessage extends ResponseMessage {
   private final String m_fileName;
   private final byte[] m_data;
   private final long[] m_rejectedRows;

   /**
    * The wire carries rejected rows 0-based within the batch; VQueryExecutor counts them 1-based from the start of
    * the COPY, so rowBase (the rows of the earlier batches of this COPY) plus one is added.
    */
   WriteFileResponseMessage(ByteBuffer body, long rowBase) {
      m_fileName = readString(body);
      if (m_fileName.isEmpty()) {
         m_data = null;
         m_rejectedRows = new long[body.getInt()];
         for (int i = 0; i < m_rejectedRows.length; i++) {
            m_rejectedRows[i] = body.getLong() + rowBase + 1;
         }
      } else {
         m_data = readBytes(body, body.getInt());
         m_rejectedRows = null;
      }
   }

   @Override
   public MessageType getType() {
      return MessageType.WriteFile;
   }

   public boolean usingReturnRejectedFormat() {
      return m_rejectedRows != null;
   }

   public long[] getReturnRejectedRows() {
      return m_rejectedRows;
   }

   /**
    * Appends the data to the named client file.
    */
   public void writeToDisk() throws ErrorException {
      try (OutputStream out = new FileOutputStream(m_fileName, true)) {
         out.write(m_data);
      } catch (IOException e) {
         throw new ErrorException(DiagState.DIAG_GENERAL_ERROR, 101,
            "Could not write to " + m_fileName + ": " + e.getMessage(), e);
      }
   }
}
