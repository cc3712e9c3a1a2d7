/*
 * Decodes each column's fixed field sequence into a ColumnDescription, deriving the JDBC type,
 * type name, length, precision and scale from the OID and typmod through TypeUtils, and keeps the
 * columns in wire order.
 */
package com.nortebex.io;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dsi.exceptions.NumericOverflowException;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.TypeUtils;

import java.nio.ByteBuffer;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;

/**
 * RowDescription 'T': the columns of the rows that follow.
 */
public class RowDescriptionResponseMessage extends ResponseMessage {
   private final ArrayList<ColumnDescription> m_columns;

   RowDescriptionResponseMessage(ByteBuffer body) throws ErrorException {
      // Each column carries three NUL-ended strings, then two Int32 and three Int16 values, so the
      // reads below must keep this order.
      int n = body.getShort();
      m_columns = new ArrayList<ColumnDescription>(n);
      for (int i = 0; i < n; i++) {
         String name = readString(body);
         String schema = readString(body);
         String table = readString(body);
         int oid = body.getInt();
         int typmod = body.getInt();
         int typeLength = body.getShort();
         int nullable = body.getShort();
         int format = body.getShort();
         int sqlType;
         try {
            sqlType = TypeUtils.getSQLTypeFromOID(oid, typmod);
         } catch (IllegalArgumentException e) {
            // An OID and typmod pair that TypeUtils rejects is described as VARCHAR instead of
            // failing the whole description.
            sqlType = Types.VARCHAR;
         }
         try {
            ColumnDescription column = new ColumnDescription(name, schema, table, "", sqlType, oid, typmod,
               typeLength, format, TypeUtils.getTypeName(oid, typmod), TypeUtils.getColumnLength(oid, typmod),
               TypeUtils.getPrecision(oid, typmod), TypeUtils.getScale(oid, typmod));
            // Only 0 means not nullable; any other value, for example 1, is reported as
            // columnNullable.
            column.setNullable(nullable == 0 ? ResultSetMetaData.columnNoNulls : ResultSetMetaData.columnNullable);
            m_columns.add(column);
         } catch (NumericOverflowException e) {
            // An overflow from the sizing helpers or the constructor surfaces as a
            // ClientErrorException.
            throw new ClientErrorException(e.getMessage());
         }
      }
   }

   @Override
   public MessageType getType() {
      return MessageType.RowDescription;
   }

   public ArrayList<ColumnDescription> getRowDescription() {
      return m_columns;
   }
}
