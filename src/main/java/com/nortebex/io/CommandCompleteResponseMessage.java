package com.nortebex.io;

import java.nio.ByteBuffer;

/**
 * CommandComplete 'C': a statement finished; carries its command tag.
 */
public class CommandCompleteResponseMessage extends ResponseMessage {
   private final String m_tag;

   CommandCompleteResponseMessage(ByteBuffer body) {
      m_tag = readString(body);
   }

   @Override
   public MessageType getType() {
      return MessageType.CommandComplete;
   }

   public String getTag() {
      return m_tag;
   }
}
