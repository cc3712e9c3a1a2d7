package com.nortebex.io;

import java.nio.ByteBuffer;

/**
 * ReadyForQuery 'Z': the server is idle; carries the transaction state ('I' idle, 'T' in transaction, 'E' failed).
 */
public class ReadyForQueryResponseMessage extends ResponseMessage {
   private final char m_txnState;

   ReadyForQueryResponseMessage(ByteBuffer body) {
      m_txnState = (char)body.get();
   }

   @Override
   public MessageType getType() {
      return MessageType.ReadyForQuery;
   }

   public char getTxnState() {
      return m_txnState;
   }
}
