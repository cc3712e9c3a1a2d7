package com.nortebex.io;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Query 'Q': a query string run through the simple protocol.
 */
public class SimpleQueryRequestMessage extends RequestMessage {
   private final String m_query;

   public SimpleQueryRequestMessage(String query) {
      super(MessageType.Query);
      m_query = query;
   }

   @Override
   protected void writeBody(DataOutputStream body) throws IOException {
      writeString(body, m_query);
   }
}
