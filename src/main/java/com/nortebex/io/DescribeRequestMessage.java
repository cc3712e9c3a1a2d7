package com.nortebex.io;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Describe 'D': asks for the parameter and row descriptions of a prepared statement ('S') or portal ('P').
 */
public class DescribeRequestMessage extends RequestMessage {
   private final String m_name;
   private final boolean m_isStatement;

   public DescribeRequestMessage(String name, boolean isStatement) {
      super(MessageType.Describe);
      m_name = name;
      m_isStatement = isStatement;
   }

   @Override
   protected void writeBody(DataOutputStream body) throws IOException {
      body.writeByte(m_isStatement ? 'S' : 'P');
      writeString(body, m_name);
   }
}
