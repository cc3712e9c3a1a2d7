/*
 * Reads an Int16 count and that many Int32 type OIDs into an array, which the getter returns
 * as-is.
 */
package com.nortebex.io;

import java.nio.ByteBuffer;

/**
 * ParameterDescription 't': the type OIDs (BaseDataOID) of a prepared statement's parameters.
 */
public class ParameterDescriptionResponseMessage extends ResponseMessage {
   private final int[] m_paramOIDs;

   ParameterDescriptionResponseMessage(ByteBuffer body) {
      // The array is sized from the Int16 count, so the loop reads exactly that many OIDs.
      m_paramOIDs = new int[body.getShort()];
      for (int i = 0; i < m_paramOIDs.length; i++) {
         m_paramOIDs[i] = body.getInt();
      }
   }

   @Override
   public MessageType getType() {
      return MessageType.ParameterDescription;
   }

   public int[] getParameterOIDs() {
      return m_paramOIDs;
   }
}
