/*
 * Stores a statement name, query text and parameter OIDs; when sent, it writes them as two
 * NUL-ended strings, an Int16 count and one Int32 per OID.
 */
package com.nortebex.io;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Parse 'P': prepares a statement under a name, with optional parameter type OIDs (BaseDataOID; 0 = unspecified).
 */
public class ParseRequestMessage extends RequestMessage {
   private final String m_statementName;
   private final String m_query;
   private final int[] m_paramOIDs;

   public ParseRequestMessage(String statementName, String query, int[] paramOIDs) {
      super(MessageType.Parse);
      m_statementName = statementName;
      m_query = query;
      // Null becomes an empty array, so writeBody writes a count of 0 without a null check.
      m_paramOIDs = paramOIDs == null ? new int[0] : paramOIDs;
   }

   @Override
   protected void writeBody(DataOutputStream body) throws IOException {
      writeString(body, m_statementName);
      writeString(body, m_query);
      body.writeShort(m_paramOIDs.length);
      for (int oid : m_paramOIDs) {
         body.writeInt(oid);
      }
   }
}
