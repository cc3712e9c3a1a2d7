/*
 * Turns SQL text into query executors for one statement object. prepare splits the text with
 * Tokenizer and tags each statement. It falls back to the simple-protocol executor when the
 * connection forces simple queries, when the text is not exactly one statement, or when that
 * statement is a COPY from LOCAL. Otherwise it parses and describes the statement on the server
 * under a fresh name while holding the connection lock. A parameter-only INSERT, when string batch
 * inserts are on, gets an executor built around a generated COPY command. Max rows is the only
 * setting kept here; the others are read from the connection on each call.
 */
package com.nortebex.core;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dataengine.VQueryExecutor;
import com.nortebex.dataengine.VResultSet;
import com.nortebex.dataengine.VStreamQueryExecutor;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.dsi.exceptions.NumericOverflowException;
import com.nortebex.io.DescribeRequestMessage;
import com.nortebex.io.MessageType;
import com.nortebex.io.ParameterDescriptionResponseMessage;
import com.nortebex.io.ParseRequestMessage;
import com.nortebex.io.ProtocolStream;
import com.nortebex.io.ReadyForQueryResponseMessage;
import com.nortebex.io.ResponseMessage;
import com.nortebex.io.RowDescriptionResponseMessage;
import com.nortebex.io.SyncRequestMessage;
import com.nortebex.parser.StatementType;
import com.nortebex.parser.Tokenizer;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.TypeUtils;

import java.sql.ParameterMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A statement on a connection: prepares the query executors of one JDBC statement. Plain statements, COPY LOCAL,
 * several statements in one string and everything when simplequeriesonly is set run through the simple protocol;
 * a single prepared statement is parsed and described on the server, and a prepared INSERT of parameters only
 * also carries the COPY that loads its batches.
 */
public class VStatement implements IStatement {
   /**
    * Flags i and s make the match case-insensitive and span lines; FROM and LOCAL must be whole
    * words anywhere in the statement, so "copy t from local 'f.csv'" matches and "FROM LOCALE"
    * does not.
    */
   private static final Pattern COPY_LOCAL = Pattern.compile("(?is).*\\bFROM\\s+LOCAL\\b.*");
   /**
    * Matches the whole statement; group 1 is the first run of non-space characters after the
    * keyword, so "ROLLBACK TO SAVEPOINT sp1 " gives "sp1", and a bare "ROLLBACK" does not match.
    */
   private static final Pattern SAVEPOINT_NAME = Pattern.compile(
         "(?is)\\s*(?:SAVEPOINT|RELEASE(?:\\s+SAVEPOINT)?|ROLLBACK\\s+TO(?:\\s+SAVEPOINT)?)\\s+(\\S+?)\\s*");
   /**
    * Group 1 is the table name, made of unquoted characters or double-quoted parts with "" as an
    * escaped quote; group 2 is the optional column list without its parentheses; VALUES may hold
    * only ? markers, so "INSERT INTO s.t (a, b) VALUES (?, ?)" gives "s.t" and "a, b" while
    * "VALUES (1, ?)" fails.
    */
   private static final Pattern PARAMETER_INSERT = Pattern.compile("(?is)\\s*INSERT\\s+INTO\\s+"
         + "((?:\"(?:[^\"]|\"\")*\"|[^\\s(\"])+)\\s*(?:\\(([^)]*)\\))?\\s*VALUES\\s*\\(\\s*\\?(?:\\s*,\\s*\\?)*\\s*\\)\\s*");

   private final VConnection m_connection;
   private final DSILogger m_log;
   /**
    * Zero until setMaxRows; only stored and returned here.
    */
   private long m_maxRows;

   public VStatement(VConnection connection) {
      m_connection = connection;
      m_log = connection.getConnectionLog();
      LogUtilities.logFunctionEntrance(m_log, connection);
   }

   public VConnection getConnection() {
      return m_connection;
   }

   @Override
   public VConnection getParentConnection() {
      return m_connection;
   }

   @Override
   public DSILogger getLog() {
      return m_log;
   }

   public boolean getDirectBatchInsert() {
      return m_connection.getDirectBatchInsert();
   }

   public long getResultBufferSize() {
      return m_connection.getResultBufferSize();
   }

   @Override
   public long getMaxRows() {
      return m_maxRows;
   }

   @Override
   public void setMaxRows(long maxRows) {
      m_maxRows = maxRows;
   }

   @Override
   public void close() {
      LogUtilities.logFunctionEntrance(m_log);
   }

   public VQueryExecutor createQueryExecutor(String sql) {
      return createQueryExecutor(sql, false);
   }

   @Override
   public VQueryExecutor createQueryExecutor(String sql, boolean isNonPreparedExecuteBatch) {
      LogUtilities.logFunctionEntrance(m_log, sql, isNonPreparedExecuteBatch);
      // Every statement gets its tag, in the order Tokenizer split them.
      return new VQueryExecutor(this, sql, getCommandTags(Tokenizer.splitStatements(sql)), isNonPreparedExecuteBatch);
   }

   @Override
   public VQueryExecutor prepare(String sql) throws ErrorException {
      LogUtilities.logFunctionEntrance(m_log, sql);
      List<String> statements = Tokenizer.splitStatements(sql);
      List<String> tags = getCommandTags(statements);
      // For text with no statements the size test is true, so tags.get(0) is never reached.
      if (m_connection.getSimpleQueriesOnly() || tags.size() != 1 || "COPY_LOCAL".equals(tags.get(0))) {
         return createQueryExecutor(sql);
      }
      String name = m_connection.makeStatementName();
      ArrayList<ParameterMetadata> parameters = new ArrayList<ParameterMetadata>();
      // describe fills parameters as a side effect, which the INSERT test below reads.
      ArrayList<ColumnDescription> rowDescription = describe(name, statements.get(0), parameters);
      Matcher insert = PARAMETER_INSERT.matcher(statements.get(0));
      // All four conditions must hold; an INSERT with literal values or no parameters keeps the
      // plain prepared path.
      if ("INSERT".equals(tags.get(0)) && !parameters.isEmpty() && m_connection.useStringBatchInserts()
            && insert.matches()) {
         // "INSERT INTO t (a,b) VALUES (?,?)" with autocommit on becomes "COPY t (a,b) FROM LOCAL
         // STDIN NATIVE VARCHAR RETURNREJECTED AUTO", and with autocommit off it ends in "AUTO NO
         // COMMIT"; autocommit is read once, at prepare time.
         String copy = "COPY " + insert.group(1) + (insert.group(2) == null ? "" : " (" + insert.group(2) + ")")
               + " FROM LOCAL STDIN NATIVE VARCHAR RETURNREJECTED "
               + (m_connection.isAutoCommitEnabled() ? "AUTO" : "AUTO NO COMMIT");
         if (m_connection.getStreamingBatchInsert()) {
            return new VStreamQueryExecutor(this, copy, sql, name, parameters, rowDescription, tags);
         }
         return new VQueryExecutor(this, copy, sql, name, parameters, rowDescription, tags, false, false);
      }
      // Any other single statement runs what was described, with sql as both its executed and
      // original text.
      return new VQueryExecutor(this, sql, sql, name, parameters, rowDescription, tags, false, true);
   }

   /**
    * Parses sql as the statement name and describes it: fills parameters and returns the row description
    * (the pseudo row count description when the statement returns no rows).
    */
   private ArrayList<ColumnDescription> describe(String name, String sql, ArrayList<ParameterMetadata> parameters)
         throws ErrorException {
      // The lock covers the whole exchange so no other user of the lock sends on the stream
      // between Parse and ReadyForQuery; the outer finally unlocks on every exit.
      m_connection.lock();
      try {
         m_connection.ensureNotInLRS(sql, getResultBufferSize());
         m_connection.endCurrentCopy();
         ProtocolStream stream = m_connection.getProtocolStream();
         // Warnings arriving during this exchange go to the connection's listener; the inner
         // finally detaches it on every path.
         stream.setWarningListener(m_connection.getWarningListener());
         try {
            // No parameter type OIDs are supplied, so the types arrive in ParameterDescription;
            // the replies are then read in a fixed order, each read naming the type or types it
            // accepts.
            stream.sendMessage(new ParseRequestMessage(name, sql, new int[0]));
            stream.sendMessage(new DescribeRequestMessage(name, true));
            stream.sendMessage(new SyncRequestMessage());
            stream.readExpectedMessage(MessageType.ParseComplete);
            int[] oids = ((ParameterDescriptionResponseMessage)stream.readExpectedMessage(
                  MessageType.ParameterDescription)).getParameterOIDs();
            ResponseMessage rows = stream.readExpectedMessage(MessageType.RowDescription, MessageType.NoData);
            ReadyForQueryResponseMessage ready = (ReadyForQueryResponseMessage)stream.readExpectedMessage(
                  MessageType.ReadyForQuery);
            // The transaction state in ReadyForQuery updates the connection's tracked state before
            // the results are built.
            m_connection.setServerTxnState(ready.getTxnState(), false, false);
            for (int i = 0; i < oids.length; i++) {
               int oid = oids[i];
               int sqlType;
               try {
                  // An OID with no SQL type mapping falls back to VARCHAR, while the type name,
                  // precision and scale are still taken from TypeUtils for that OID.
                  sqlType = TypeUtils.getSQLTypeFromOID(oid, -1);
               } catch (IllegalArgumentException e) {
                  sqlType = Types.VARCHAR;
               }
               // Parameter indexes are 1-based, and every parameter is marked
               // parameterNullableUnknown.
               parameters.add(new ParameterMetadata(i + 1, sqlType, TypeUtils.getTypeName(oid, -1),
                     ParameterMetaData.parameterNullableUnknown, TypeUtils.getPrecision(oid, -1),
                     TypeUtils.getScale(oid, -1)));
            }
            // A statement that returns no rows gets the shared pseudo row count description
            // instead of columns.
            if (rows.getType() == MessageType.NoData) {
               return VResultSet.PSEUDO_ROWCOUNT_DESCRIPTION;
            }
            return withResultFormat(((RowDescriptionResponseMessage)rows).getRowDescription());
         } catch (ErrorException e) {
            // The connection handles the error before it is rethrown to the caller.
            m_connection.handleError(false, e);
            throw e;
         } finally {
            stream.clearWarningListener();
         }
      } finally {
         m_connection.unlock();
      }
   }

   /**
    * The described columns with the format their results come in: a statement describe reports text, while
    * Bind asks for binary results when binarytransfer is set.
    */
   private ArrayList<ColumnDescription> withResultFormat(ArrayList<ColumnDescription> columns)
         throws ClientErrorException {
      // One format code, 1 for binary and 0 for text, applies to every column.
      int format = m_connection.getBinaryTransfer() ? 1 : 0;
      ArrayList<ColumnDescription> result = new ArrayList<ColumnDescription>(columns.size());
      try {
         for (ColumnDescription c : columns) {
            // A new object is built because ColumnDescription fields are final; only the format
            // code differs from the original.
            ColumnDescription copy = new ColumnDescription(c.getName(), c.getSchemaName(), c.getTableName(),
                  c.getTableAlias(), c.getSQLType(), c.getTypeOID(), c.getTypeModifier(), c.getTypeLength(), format,
                  c.getTypeName(), c.getColumnLength(), c.getPrecision(), c.getScale());
            // Nullability is not a constructor argument and would otherwise reset to
            // columnNullableUnknown.
            copy.setNullable(c.getNullable());
            result.add(copy);
         }
      } catch (NumericOverflowException e) {
         // The constructor rejects a negative length or precision; that failure reaches the caller
         // as a ClientErrorException with the same message.
         throw new ClientErrorException(e.getMessage());
      }
      return result;
   }

   /**
    * The command tag of each statement: the server's tag, COPY_LOCAL for COPY ... FROM LOCAL, and the savepoint
    * name after SAVEPOINT, RELEASE and ROLLBACK TO (read by VResultSet's transaction tracking).
    */
   private static List<String> getCommandTags(List<String> statements) {
      // One tag per statement in input order; an empty input gives an empty list.
      List<String> tags = new ArrayList<String>(statements.size());
      for (String statement : statements) {
         String tag = StatementType.getCommandTag(statement);
         // Only a COPY tag is refined: "COPY t FROM LOCAL 'a.csv'" becomes COPY_LOCAL, while "COPY
         // t FROM STDIN" stays COPY.
         if ("COPY".equals(tag) && COPY_LOCAL.matcher(statement).matches()) {
            tag = "COPY_LOCAL";
         } else if ("SAVEPOINT".equals(tag) || "RELEASE".equals(tag) || "ROLLBACK".equals(tag)) {
            Matcher m = SAVEPOINT_NAME.matcher(statement);
            if (m.matches()) {
               // "RELEASE SAVEPOINT sp1" becomes "RELEASE sp1"; when the pattern does not match,
               // the tag stays as the server reported it.
               tag += " " + m.group(1);
            }
         }
         tags.add(tag);
      }
      return tags;
   }
}
