package com.nortebex.io;

/**
 * ServerCopyDone 'k': the server has loaded all COPY LOCAL files.
 */
public class ServerCopyDoneResponseMessage extends ResponseMessage {
   @Override
   public MessageType getType() {
      return MessageType.ServerCopyDone;
   }
}
