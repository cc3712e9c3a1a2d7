package com.nortebex.io;

import java.nio.ByteBuffer;

/**
 * MarsResponse 'M': state of a result kept on the server (status bit 1 = rows remain, result id, rows remaining).
 */
public class MarsResponseMessage extends ResponseMessage {
   private final int m_status;
   private final int m_resultId;
   private final long m_remainRowcount;

   MarsResponseMessage(ByteBuffer body) {
      m_status = body.getInt();
      m_resultId = body.getInt();
      m_remainRowcount = body.getLong();
   }

   @Override
   public MessageType getType() {
      return MessageType.MarsResponse;
   }

   public int getStatus() {
      return m_status;
   }

   public int getResultID() {
      return m_resultId;
   }

   public long getRemainRowcount() {
      return m_remainRowcount;
   }
}
