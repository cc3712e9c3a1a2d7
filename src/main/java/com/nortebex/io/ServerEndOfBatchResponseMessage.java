package com.nortebex.io;

/**
 * ServerEndOfBatch 'J': the server has handled one batch or file of COPY LOCAL data.
 */
public class ServerEndOfBatchResponseMessage extends ResponseMessage {
   @Override
   public MessageType getType() {
      return MessageType.ServerEndOfBatch;
   }
}
