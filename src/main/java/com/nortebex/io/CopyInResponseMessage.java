package com.nortebex.io;

/**
 * CopyIn 'G': the server is ready for COPY LOCAL STDIN data.
 */
public class CopyInResponseMessage extends ResponseMessage {
   @Override
   public MessageType getType() {
      return MessageType.CopyIn;
   }
}
