package com.nortebex.io;

import java.nio.ByteBuffer;

/**
 * BackendKeyData 'K': the process id and key a CancelRequest must quote.
 */
public class BackendKeyDataResponseMessage extends ResponseMessage {
   private final int m_processId;
   private final int m_key;

   BackendKeyDataResponseMessage(ByteBuffer body) {
      m_processId = body.getInt();
      m_key = body.getInt();
   }

   @Override
   public MessageType getType() {
      return MessageType.BackendKeyData;
   }

   public int getProcessId() {
      return m_processId;
   }

   public int getKey() {
      return m_key;
   }
}
