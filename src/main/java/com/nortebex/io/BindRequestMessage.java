/*
 * Builds a Bind message for one row of parameters. The constructor flattens the inputs and any
 * pushed data into wrappers through CopyDataRequestMessage.collectRows and keeps the first row.
 * writeBody then writes the portal, the statement name, a count, each value preceded by its type
 * OID, and a result-format flag.
 */
package com.nortebex.io;

import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.TypeUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Bind 'B': binds one row of parameter values (text form, each with its type OID) to a prepared statement.
 */
public class BindRequestMessage extends RequestMessage {
   private final String m_portal;
   private final String m_statementName;
   private final boolean m_binaryResults;
   private final DataWrapper[] m_values;

   public BindRequestMessage(ArrayList<ParameterInputValue> inputs, Map<Integer, List<DataWrapper>> pushedData,
                             String statementName, String portal, boolean binaryResults) throws ErrorException {
      super(MessageType.Bind);
      m_portal = portal;
      m_statementName = statementName;
      m_binaryResults = binaryResults;
      List<DataWrapper[]> rows = CopyDataRequestMessage.collectRows(inputs, pushedData, 0);
      // Only the first collected row is bound; with no rows the message carries zero parameters.
      m_values = rows.isEmpty() ? new DataWrapper[0] : rows.get(0);
   }

   @Override
   protected void writeBody(DataOutputStream body) throws IOException {
      // Field order is the wire layout: portal, statement name, a 16-bit parameter count, then one
      // OID and value pair per parameter.
      writeString(body, m_portal);
      writeString(body, m_statementName);
      body.writeShort(m_values.length);
      for (DataWrapper value : m_values) {
         // A null slot gets OID 0 instead of being asked for its type; writeValue still receives
         // the null.
         body.writeInt(value == null ? 0 : TypeUtils.getOIDFromSQLType(value.getType()));
         writeValue(body, value);
      }
      // The final short is 1 when binary results were requested at construction, else 0.
      body.writeShort(m_binaryResults ? 1 : 0);
   }
}
