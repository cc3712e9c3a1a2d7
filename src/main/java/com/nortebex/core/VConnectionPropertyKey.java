package com.nortebex.core;

import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.UtilsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * The connection property keys: their lower-case names, legal values and descriptions.
 */
public final class VConnectionPropertyKey {
   /**
    * Written as a "|" set so getLegalValueSet treats booleans like any other list;
    * translateSetting lower-cases, so "TRUE" becomes "true".
    */
   private static final String BOOLEAN = "true|false";
   /**
    * Kinds are compared by content with equals, so no legal-value list may be spelled "#"; such a
    * row would be read as an integer.
    */
   private static final String INTEGER = "#";
   private static final String TEXT = "";

   // key, legal values ("a|b" a set, INTEGER an int, TEXT free-form), description
   private static final String[][] KEYS = {
      {"host", TEXT, "Host name or address of the server"},
      {"port", INTEGER, "Port of the server"},
      {"database", TEXT, "Name of the database"},
      {"user", TEXT, "User name"},
      {"password", TEXT, "Password of the user"},
      {"loglevel", "off|error|warning|info|debug|trace", "Level of the connection log"},
      {"logpath", TEXT, "Folder of the connection log file"},
      {"lognamespace", TEXT, "Package whose classes are logged"},
      {"autocommit", BOOLEAN, "Commit each statement when it completes"},
      {"readonly", BOOLEAN, "Open the session read-only"},
      {"transactionisolation", INTEGER, "Transaction isolation level (java.sql.Connection constant)"},
      {"directbatchinsert", BOOLEAN, "Load batch inserts directly"},
      {"stringbatchinsert", BOOLEAN, "Send batch insert values as strings"},
      {"streamingbatchinsert", BOOLEAN, "Send batch insert rows as they are added"},
      {"logintimeout", INTEGER, "Seconds the login may take"},
      {"loginnetworktimeout", INTEGER, "Seconds a network read may take during login"},
      {"loginnodetimeout", INTEGER, "Seconds the login to one node may take"},
      {"resultbuffersize", INTEGER, "Bytes of a result read before the rest is left on the server"},
      {"sessionlabel", TEXT, "Label of the session"},
      {"ssl", BOOLEAN, "Encrypt the connection (tlsmode verify-ca)"},
      {"tlsmode", "disable|prefer|require|verify-ca|verify-full", "TLS mode of the connection"},
      {"hostnameverifier", TEXT, "Class name of the host name verifier"},
      {"sslsocketfactoryname", TEXT, "Class name of a custom SSL socket factory"},
      {"socketfactoryname", TEXT, "Class name of a custom socket factory"},
      {"keystorepath", TEXT, "Path of the key store"},
      {"keystorepassword", TEXT, "Password of the key store"},
      {"truststorepath", TEXT, "Path of the trust store"},
      {"truststorepassword", TEXT, "Password of the trust store"},
      {"threepartnaming", BOOLEAN, "Report the database as the catalog in metadata"},
      {"strictcatalogfiltering", BOOLEAN, "Filter metadata strictly by catalog"},
      {"connsettings", TEXT, "SQL run after connecting"},
      {"locale", TEXT, "Locale of the session"},
      {"sessiontimezone", TEXT, "Time zone of the session"},
      {"searchpath", TEXT, "Schema search path of the session"},
      {"addtztotimestampparameters", BOOLEAN, "Add the time zone to timestamp parameters"},
      {"backupservernode", TEXT, "Backup nodes, comma-separated host[:port]"},
      {"connectionloadbalance", BOOLEAN, "Let the server redirect the connection to another node"},
      {"preferredaddressfamily", "none|ipv4|ipv6", "Address family tried first"},
      {"jaasconfigname", TEXT, "JAAS configuration entry for Kerberos"},
      {"kerberosservicename", TEXT, "Kerberos service name of the server"},
      {"kerberoshostname", TEXT, "Kerberos host name of the server"},
      {"oauthaccesstoken", TEXT, "OAuth access token"},
      {"oauthrefreshtoken", TEXT, "OAuth refresh token"},
      {"oauthtokenurl", TEXT, "OAuth token URL"},
      {"oauthclientid", TEXT, "OAuth client id"},
      {"oauthclientsecret", TEXT, "OAuth client secret"},
      {"oauthdiscoveryurl", TEXT, "OAuth discovery URL"},
      {"oauthscope", TEXT, "OAuth scope"},
      {"oauthjsonconfig", TEXT, "OAuth settings as JSON"},
      {"disablecopylocal", BOOLEAN, "Refuse COPY LOCAL from client files"},
      {"binarytransfer", BOOLEAN, "Receive prepared statement results in binary"},
      {"requestcomplextypes", BOOLEAN, "Request complex type metadata"},
      {"networkbuffersize", INTEGER, "Bytes of the network buffer"},
      {"networktimeout", INTEGER, "Milliseconds a network read may take"},
      {"enableroutablequeries", BOOLEAN, "Enable routable queries"},
      {"failonmultinodeplans", BOOLEAN, "Fail routable queries that need several nodes"},
      {"maxpooledconnectionuses", INTEGER, "Uses of a pooled routable connection"},
      {"maxpooledconnections", INTEGER, "Pooled routable connections"},
      {"maxpooledconnectionspernode", INTEGER, "Pooled routable connections per node"},
      {"metadatacachelifetime", INTEGER, "Seconds routable query metadata is cached"},
      {"nodedownwaittime", INTEGER, "Seconds a down node is skipped"},
      {"mars", BOOLEAN, "Allow several active result sets"},
      {"protocol", TEXT, "Protocol version to request"},
      {"simplequeriesonly", BOOLEAN, "Run prepared statements through the simple protocol"}
   };

   /**
    * Maps each row's key to its row. Keys in KEYS must be lower-case, because lookups lower-case
    * the name first; a duplicate key keeps the later row.
    */
   private static final Map<String, String[]> s_keys = new HashMap<String, String[]>();

   static {
      // Filled only here, during class initialization, and only read afterwards.
      for (String[] key : KEYS) {
         s_keys.put(key[0], key);
      }
   }

   private VConnectionPropertyKey() {
   }

   /**
    * The key of a property name (ignoring case), or null for an unknown name.
    */
   public static String translatePropertyKey(String name) {
      // Trims and lower-cases with Locale.ROOT, so " LogLevel " finds "loglevel" whatever the
      // default locale. The canonical key from the row is returned, not the input.
      String[] key = name == null ? null : s_keys.get(name.trim().toLowerCase(Locale.ROOT));
      return key == null ? null : key[0];
   }

   /**
    * {key, value}: the key of name (null if unknown) and value in normal form (null if not legal for key).
    */
   public static String[] translateSetting(String name, Object value) {
      // Callers can tell the cases apart: an unknown name gives {null, null}, and an illegal value
      // gives {key, null}.
      String key = translatePropertyKey(name);
      if (key == null || value == null) {
         return new String[] {key, null};
      }
      String kind = s_keys.get(key)[1];
      // Integers and listed values are trimmed, but TEXT values are returned untrimmed.
      String text = value.toString().trim();
      if (TEXT.equals(kind)) {
         return new String[] {key, value.toString()};
      }
      if (INTEGER.equals(kind)) {
         try {
            // Round-trips through int, so " 0042 " becomes "42", while "4.5" or "3000000000"
            // (beyond int range) give null.
            return new String[] {key, String.valueOf(Integer.parseInt(text))};
         } catch (NumberFormatException e) {
            return new String[] {key, null};
         }
      }
      // "Debug" is stored as "debug". Any text outside the key's list gives null.
      text = text.toLowerCase(Locale.ROOT);
      return new String[] {key, getLegalValueSet(key).contains(text) ? text : null};
   }

   /**
    * The legal values of key, or null when any value of its kind is legal.
    */
   public static HashSet<String> getLegalValueSet(String key) {
      // Lower-cases but does not trim, unlike translatePropertyKey, so key must come without
      // surrounding blanks.
      String[] entry = key == null ? null : s_keys.get(key.toLowerCase(Locale.ROOT));
      if (entry == null || TEXT.equals(entry[1]) || INTEGER.equals(entry[1])) {
         return null;
      }
      // A new set on every call, so callers may change it without touching the table.
      return new HashSet<String>(Arrays.asList(entry[1].split("\\|")));
   }

   /**
    * The legal values of key as string Variants, or null when any value of its kind is legal.
    */
   public static ArrayList<Variant> getLegalValueVariants(String key) {
      HashSet<String> values = getLegalValueSet(key);
      if (values == null) {
         return null;
      }
      ArrayList<Variant> variants = new ArrayList<Variant>();
      try {
         for (String value : values) {
            // Order follows HashSet iteration, not the order in the table.
            variants.add(new Variant(0, value));
         }
      } catch (UtilsException e) {
         // A UtilsException here is rethrown unchecked, so callers need not declare it.
         throw new RuntimeException(e);
      }
      return variants;
   }

   /**
    * A short description of key, or null for an unknown key.
    */
   public static String getPropertyDescription(String key) {
      String[] entry = key == null ? null : s_keys.get(key.toLowerCase(Locale.ROOT));
      // Same lookup rule as getLegalValueSet: lower-cased but not trimmed.
      return entry == null ? null : entry[2];
   }
}
