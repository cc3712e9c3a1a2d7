package com.nortebex.security;

import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.support.LogUtilities;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * The client key store for TLS: a given path and password, or the JVM's javax.net.ssl.keyStore settings.
 */
public class KeyStoreResolver {
   public String path;
   public String password;
   private final DSILogger m_log;

   public KeyStoreResolver(DSILogger log) {
      this(System.getProperty("javax.net.ssl.keyStore"), System.getProperty("javax.net.ssl.keyStorePassword"), log);
   }

   public KeyStoreResolver(String path, String password, DSILogger log) {
      this.path = path;
      this.password = password;
      m_log = log;
   }

   /**
    * The key managers of the store, or null (no client certificate) when no store is set.
    */
   public KeyManager[] getKeyManagers() throws GeneralSecurityException, IOException {
      KeyStore store = load(path, password, m_log);
      if (store == null) {
         return null;
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(store, password == null ? new char[0] : password.toCharArray());
      return kmf.getKeyManagers();
   }

   /**
    * Loads the store at path (JKS or PKCS12, detected from the file); null when no path is set.
    */
   static KeyStore load(String path, String password, DSILogger log) throws GeneralSecurityException, IOException {
      if (path == null || path.isEmpty()) {
         return null;
      }
      LogUtilities.logDebug("Loading store " + path, log);
      return KeyStore.getInstance(new File(path), chars(password));
   }

   private static char[] chars(String password) {
      return password == null || password.isEmpty() ? null : password.toCharArray();
   }
}
