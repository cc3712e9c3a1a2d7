package com.nortebex.io;

/**
 * EmptyQuery 'I': the query string held no statement.
 */
public class EmptyQueryResponseMessage extends ResponseMessage {
   @Override
   public MessageType getType() {
      return MessageType.EmptyQuery;
   }
}
