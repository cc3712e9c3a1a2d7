package com.nortebex.security;

import com.nortebex.dsi.core.impl.DSILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust store for TLS: a given path and password, or the JVM's javax.net.ssl.trustStore settings.
 */
public class TrustStoreResolver {
   public String path;
   public String password;
   private final DSILogger m_log;

   public TrustStoreResolver(DSILogger log) {
      this(System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"),
         log);
   }

   public TrustStoreResolver(String path, String password, DSILogger log) {
      this.path = path;
      this.password = password;
      m_log = log;
   }

   /**
    * The trust managers of the store; with no store set, those of the JVM's default trust store.
    */
   public TrustManager[] getTrustManagers() throws GeneralSecurityException, IOException {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(KeyStoreResolver.load(path, password, m_log));
      return tmf.getTrustManagers();
   }
}
