package com.nortebex.io;

/**
 * NoData 'n': the described statement returns no rows.
 */
public class NoDataResponseMessage extends ResponseMessage {
   @Override
   public MessageType getType() {
      return MessageType.NoData;
   }
}
