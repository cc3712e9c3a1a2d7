package com.nortebex.core;

import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.security.TLSMode;
import com.nortebex.security.VerticaHostnameVerifier;
import com.nortebex.support.LogLevel;

/**
 * Contains constants for connection properties default values.
 */
public final class VConnectionPropertyValue {

	public static final int DEFAULT_RESULT_BUFFER_SIZE = 8192;	

	public static final LogLevel DEFAULT_LOG_LEVEL = LogLevel.OFF;
    
    /**
     * Same value as LOG_NS_ALL. Keep the two in step.
     */
    public static final String DEFAULT_LOG_NS = "com.nortebex";
    
	public static final String DEFAULT_LOG_PATH = "";

	public static final boolean DEFAULT_AUTOCOMMIT = true;

	public static final boolean DEFAULT_READ_ONLY = false;

	public static final String DEFAULT_USER = "";	
	
    public static final String DEFAULT_PASSWORD = "";
    
    public static final int DEFAULT_PORT = 5433;
    
    public static final int DEFAULT_LOGIN_TIMEOUT = 0;
    
    public static final int DEFAULT_LOGIN_NETWORK_TIMEOUT = 0;

    public static final int DEFAULT_LOGIN_NODE_TIMEOUT = 0;

    public static final String DEFAULT_SOCKET_FACTORY_NAME = "";
    
    public static final String DEFAULT_SSL_SOCKET_FACTORY_NAME = "";
    
    public static final TLSMode DEFAULT_TLSMODE = TLSMode.DISABLE;
    
    /**
     * Stored as a class name string, not as a verifier instance.
     */
    public static final String DEFAULT_HOST_NAME_VERIFIER = VerticaHostnameVerifier.class.getName();
    
    public static final boolean DEFAULT_THREE_PART_NAMING = true;
    
	public static final boolean DEFAULT_BI_DIRECT = false;
	
	public static final boolean DEFAULT_BI_STRING = true;
	
	public static final boolean DEFAULT_STRICT_CATALOG_FILTERING = false;
	
	/**
	 * Uses the java.sql numeric level, the same value as TXN_READ_COMMITED below.
	 */
	public static final int DEFAULT_TXN_ISOLATION = 2; //Setting connection.setTransactionIsolation to Connection.READ_COMMITED (2)
	
    public static final String DEFAULT_LOCALE = "en_US@collation=binary";
    
    public static final String DEFAULT_SESSION_TIMEZONE = "";
    
    public static final String DEFAULT_SEARCH_PATH = "";

    public static final String DEFAULT_CONNECT_SQL = "";
    
    public static final boolean DEFAULT_ADD_TZ_TO_TIMESTAMP_PARAMETERS = false;

    public static final String DEFAULT_BACKUP_SERVER_NODE = "";
    
    public static final boolean DEFAULT_CONNECTION_LOAD_BALANCE = false;

    public static final String DEFAULT_JAAS_CONFIG_NAME = "verticajdbc";
    
    public static final String DEFAULT_KRB_SERVICE_NAME = "vertica";

    public static final String DEFAULT_KRB_HOST_NAME = "";

    public static final String DEFAULT_OAUTH_ACCESS_TOKEN = "";

    public static final String DEFAULT_OAUTH_REFRESH_TOKEN = "";

    public static final String DEFAULT_OAUTH_TOKEN_URL = "";

    public static final String DEFAULT_OAUTH_CLIENT_ID = "";

    public static final String DEFAULT_OAUTH_CLIENT_SECRET = "";
    
    public static final String DEFAULT_OAUTH_DISCOVERY_URL = "";
    
    public static final String DEFAULT_OAUTH_SCOPE = "";
    
    public static final String DEFAULT_OAUTH_JSON_CONFIG = "";

    public static final boolean DEFAULT_STREAMING_BATCH_INSERT = false;

    public static final boolean DEFAULT_DISABLE_COPY_LOCAL = false;

    public static final boolean DEFAULT_BINARY_TRANSFER = true;
    
    public static final int DEFAULT_NETWORK_BUFFER_SIZE = 8192;

    public static final int DEFAULT_NETWORK_TIMEOUT = 0;

    public static final boolean DEFAULT_ENABLE_ROUTABLE_QUERIES = false;

    public static final boolean DEFAULT_FAIL_ON_MULTINODE_PLANS = true;

    public static final int DEFAULT_MAX_POOLED_CONNECTIONS = 20;

    public static final int DEFAULT_MAX_POOLED_CONNECTIONS_PER_NODE = 5;

    public static final int DEFAULT_METADATA_CACHE_LIFETIME = 300;

    public static final int DEFAULT_NODE_DOWN_WAIT_TIME = 60;

    /* Default number of uses of a pooled connection. */
    public static final int DEFAULT_MAX_POOLED_CONNECTION_USES = 1000;

    public static final boolean DEFAULT_SIMPLE_QUERIES_ONLY = false;
    public static final boolean DEFAULT_MULTIPLE_ACTIVE_RESULT_SETS = false;

    public static final String DEFAULT_PROTOCOL = "3.5";

    /**
     * None means AddressList accepts both IPv4 and IPv6 results.
     */
    public static final AddressFamilyPreference DEFAULT_PREFERRED_ADDRESS_FAMILY = AddressFamilyPreference.None;
            
    public static final String DEFAULT_KEYSTORE_PATH = "";
    public static final String DEFAULT_KEYSTORE_PASSWORD = "";
    public static final String DEFAULT_TRUSTSTORE_PATH = "";
    public static final String DEFAULT_TRUSTSTORE_PASSWORD = "";

    /**
     * The default state of complex type returns. When enabled the server will
     * return complex type information instead of sending raw complex types
     * inline with the data.
     */
    public static final boolean DEFAULT_REQUEST_COMPLEX_TYPES = true;

    /**
     * Preset Variants for the BiDirectionalStringsEnabled connection property
     * These are used to detect if that property is in use or not
     */
    public static final Variant BI_DIRECT_TRUE_VARIANT;
    static {
        // Locals let both fields be assigned together, and only after both constructors have
        // succeeded.
        Variant btrue_variant = null;
        Variant bfalse_variant = null;
        try {
            btrue_variant = new Variant(0, "1");
            bfalse_variant = new Variant(0, "0");
        } catch (UtilsException e) {
            // should never happen
            throw new RuntimeException(e);
        }
        // A throw above fails class initialization, so these fields are never seen unassigned.
        BI_DIRECT_TRUE_VARIANT = btrue_variant;
        // Assigning before the declaration below is legal, but reading the field by simple name
        // before that point would not compile.
        BI_DIRECT_FALSE_VARIANT = bfalse_variant;
    }
    public static final Variant BI_DIRECT_FALSE_VARIANT;
    
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public static final String LOG_LEVEL_OFF = "off";
    public static final String LOG_LEVEL_ERROR = "error";
    public static final String LOG_LEVEL_WARNING = "warning";
    public static final String LOG_LEVEL_INFO = "info";
    public static final String LOG_LEVEL_DEBUG = "debug";
    public static final String LOG_LEVEL_TRACE = "trace";
    
    public static final String LOG_NS_IO = "com.nortebex.io";
    public static final String LOG_NS_CORE = "com.nortebex.core";
    public static final String LOG_NS_JDBC = "com.nortebex.jdbc";
    public static final String LOG_NS_KV = "com.nortebex.jdbc.kv";
    public static final String LOG_NS_ALL = "com.nortebex";
    
    /**
     * String forms of the java.sql isolation levels. Here 0 stands for the server default.
     */
    public static final String TXN_SERIALIZABLE = "8";
    public static final String TXN_READ_COMMITED = "2";
    public static final String TXN_SERVER_DEFAULT = "0";
    
    public enum AddressFamilyPreference {
        None,
        IPv4,
        IPv6;

        /**
         * Case-insensitive match on the constant name, so "ipv6" gives IPv6. Null, empty or
         * unknown text gives None.
         */
        static AddressFamilyPreference fromString(String value) {
            for (AddressFamilyPreference af : AddressFamilyPreference.values()) {
                if (af.toString().equalsIgnoreCase(value)) {
                    return af;
                }
            }
            // Default
            return AddressFamilyPreference.None;
        }
    }
}
