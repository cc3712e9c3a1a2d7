package com.nortebex.io;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Execute 'E': runs a bound portal, returning at most maxRows rows (0 = all).
 */
public class ExecuteRequestMessage extends RequestMessage {
   private final String m_portal;
   private final int m_maxRows;

   public ExecuteRequestMessage(String portal, int maxRows) {
      super(MessageType.Execute);
      m_portal = portal;
      m_maxRows = maxRows;
   }

   @Override
   protected void writeBody(DataOutputStream body) throws IOException {
      writeString(body, m_portal);
      body.writeInt(m_maxRows);
   }
}
