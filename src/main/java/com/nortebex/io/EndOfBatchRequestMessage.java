package com.nortebex.io;

/**
 * EndOfBatch 'j': all data of the current file or batch of a COPY LOCAL is sent.
 */
public class EndOfBatchRequestMessage extends RequestMessage {
   /** What the server may answer before its ServerEndOfBatch (an Error is thrown by readExpectedMessage). */
   public static final MessageType[] LEGAL_RESPONSES = {MessageType.WriteFile, MessageType.ServerEndOfBatch};

   public EndOfBatchRequestMessage() {
      super(MessageType.EndOfBatch);
   }
}
