package com.nortebex.io;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MarsRequest 'm': fetch the next rows of (request 5) or close (request 2) a result kept on the server.
 */
public class MarsRequestMessage extends RequestMessage {
   private final int m_resultId;
   private final int m_request;
   private final long m_rows;

   public MarsRequestMessage(int resultId, int request, long rows) {
      super(MessageType.MarsRequest);
      m_resultId = resultId;
      m_request = request;
      m_rows = rows;
   }

   @Override
   protected void writeBody(DataOutputStream body) throws IOException {
      body.writeInt(m_resultId);
      body.writeInt(m_request);
      body.writeLong(m_rows);
   }
}
