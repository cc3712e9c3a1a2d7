package com.nortebex.io;

import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.ClientErrorException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * CopyData 'd': COPY LOCAL input, either the bytes of a stream (sent in chunks, the stream is closed afterwards) or
 * batch rows in the NATIVE VARCHAR row format: per row Int16 field count, per field Int32 length (-1 NULL) and the
 * UTF-8 text of the value.
 */
public class CopyDataRequestMessage extends RequestMessage {
   private static final int CHUNK_SIZE = 65536;
   private final InputStream m_stream;
   private final ArrayList<ParameterInputValue> m_inputs;
   private final Map<Integer, List<DataWrapper>> m_data;
   private final int m_numParams;
   private List<DataWrapper[]> m_rows;

   public CopyDataRequestMessage(InputStream stream) {
      super(MessageType.CopyData);
      m_stream = stream;
      m_inputs = null;
      m_data = null;
      m_numParams = 0;
   }

   /**
    * Batch rows: one row from the inputs, or one row per pushed value when parameter data was pushed.
    * The first message of a copy needs no header in this row format, so starting only documents the call.
    */
   public CopyDataRequestMessage(boolean starting, int numParams, ArrayList<ParameterInputValue> inputs,
                                 Map<Integer, List<DataWrapper>> data) {
      super(MessageType.CopyData);
      m_stream = null;
      m_inputs = inputs;
      m_data = data;
      m_numParams = numParams;
   }

   /** Number of batch rows this message carried once sent (0 for stream data). */
   int getRowCount() {
      return m_rows == null ? 0 : m_rows.size();
   }

   @Override
   void send(OutputStream out) throws IOException, ErrorException {
      if (m_stream == null) {
         m_rows = collectRows(m_inputs, m_data, m_numParams);
         super.send(out);
         return;
      }
      byte[] buf = new byte[CHUNK_SIZE];
      try {
         while (true) {
            int n;
            try {
               n = m_stream.read(buf);
            } catch (IOException e) {
               throw new ErrorException(DiagState.DIAG_GENERAL_ERROR, 101,
                  "Could not read the COPY input: " + e.getMessage(), e);
            }
            if (n < 0) {
               break;
            }
            if (n > 0) {
               writeFrame(out, MessageType.CopyData, buf, n);
            }
         }
      } finally {
         try {
            m_stream.close();
         } catch (IOException e) {
            // The data was sent; nothing to do.
         }
      }
   }

   @Override
   protected void writeBody(DataOutputStream body) throws IOException {
      for (DataWrapper[] row : m_rows) {
         body.writeShort(row.length);
         for (DataWrapper value : row) {
            writeValue(body, value);
         }
      }
   }

   /**
    * The rows of parameter values: pushed data (parameter index -> one value per row) wins over the inputs, which
    * give one row. A missing value is null.
    */
   static List<DataWrapper[]> collectRows(ArrayList<ParameterInputValue> inputs, Map<Integer, List<DataWrapper>> data,
                                          int numParams) throws ErrorException {
      int numRows = inputs == null || inputs.isEmpty() ? 0 : 1;
      if (inputs != null) {
         numParams = Math.max(numParams, inputs.size());
      }
      if (data != null) {
         for (Map.Entry<Integer, List<DataWrapper>> e : data.entrySet()) {
            numParams = Math.max(numParams, e.getKey() + 1);
            numRows = Math.max(numRows, e.getValue().size());
         }
      }
      List<DataWrapper[]> rows = new ArrayList<DataWrapper[]>(numRows);
      for (int r = 0; r < numRows; r++) {
         DataWrapper[] row = new DataWrapper[numParams];
         if (inputs != null) {
            for (ParameterInputValue input : inputs) {
               try {
                  row[input.getMetadata().getParameterNumber() - 1] = input.getData();
               } catch (UtilsException e) {
                  throw new ClientErrorException(e.getMessage());
               }
            }
         }
         if (data != null) {
            for (Map.Entry<Integer, List<DataWrapper>> e : data.entrySet()) {
               if (r < e.getValue().size()) {
                  row[e.getKey()] = e.getValue().get(r);
               }
            }
         }
         rows.add(row);
      }
      return rows;
   }
}
