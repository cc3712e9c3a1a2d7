/*
 * Holds the integer type OIDs that TypeUtils switches on to map columns to JDBC types, names,
 * sizes and decoded values, plus a set of all of them for lookups.
 */
package com.nortebex.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Type OIDs of the Vertica base types as sent in row and parameter descriptions.
 */
public final class BaseDataOID {
   private BaseDataOID() {
   }

   /**
    * These values must match the OIDs in the server's descriptions; TypeUtils.getSQLTypeFromOID
    * rejects any other OID, and deserialize then reads such a column as VARCHAR.
    */
   public static final int BOOL = 5;
   public static final int INT8 = 6;
   public static final int FLOAT8 = 7;
   public static final int CHAR = 8;
   public static final int VARCHAR = 9;
   public static final int DATE = 10;
   public static final int TIME = 11;
   public static final int TIMESTAMP = 12;
   public static final int TIMESTAMPTZ = 13;
   public static final int INTERVAL = 14;
   public static final int TIMETZ = 15;
   public static final int NUMERIC = 16;
   public static final int VARBINARY = 17;
   /**
    * UUID values are read either as 16 raw bytes or as text, and getSQLTypeFromOID reports them as
    * Types.OTHER.
    */
   public static final int UUID = 20;
   public static final int INTERVAL_YM = 114;
   public static final int LONGVARCHAR = 115;
   public static final int LONGVARBINARY = 116;
   public static final int BINARY = 117;

   /** Every OID above, plus 0 (the pseudo row-count column). */
   public static final Set<Integer> KNOWN_OIDS = Collections.unmodifiableSet(new TreeSet<Integer>(Arrays.asList(
      0, BOOL, INT8, FLOAT8, CHAR, VARCHAR, DATE, TIME, TIMESTAMP, TIMESTAMPTZ, INTERVAL, TIMETZ, NUMERIC,
      VARBINARY, UUID, INTERVAL_YM, LONGVARCHAR, LONGVARBINARY, BINARY)));
}
