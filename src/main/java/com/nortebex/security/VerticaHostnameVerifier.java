/*
 * Accepts a TLS session only when the first peer certificate names the host. Subject alternative
 * names are tried first: DNS entries go through matches, which understands a leading wildcard, and
 * IP entries go through ip, which puts both sides into one text form. The subject CN is consulted
 * only when the certificate has no DNS entry. Missing, non-X.509 or unparseable certificate data
 * ends in false rather than an exception.
 */
package com.nortebex.security;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Checks the server certificate against the host name: the subjectAltName DNS and IP entries, or the subject
 * CN when the certificate has no DNS entries. A leading "*." matches exactly one label.
 */
public class VerticaHostnameVerifier implements HostnameVerifier {
   /**
    * Tag numbers that Java's getSubjectAlternativeNames reports for dNSName and iPAddress entries;
    * entries with any other tag are skipped.
    */
   private static final int SAN_DNS = 2;
   private static final int SAN_IP = 7;

   @Override
   public boolean verify(String host, SSLSession session) {
      try {
         Certificate[] certs = session.getPeerCertificates();
         if (certs.length == 0 || !(certs[0] instanceof X509Certificate)) {
            return false;
         }
         X509Certificate cert = (X509Certificate)certs[0];
         String h = host.toLowerCase(Locale.ROOT);
         // A bracketed IPv6 literal such as "[::1]" is compared without its brackets.
         if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
         }
         boolean hasDns = false;
         Collection<List<?>> sans = cert.getSubjectAlternativeNames();
         if (sans != null) {
            for (List<?> san : sans) {
               int type = (Integer)san.get(0);
               String name = String.valueOf(san.get(1)).toLowerCase(Locale.ROOT);
               if (type == SAN_DNS) {
                  hasDns = true;
                  if (matches(name, h)) {
                     return true;
                  }
               } else if (type == SAN_IP && ip(name).equals(ip(h))) {
                  return true;
               }
            }
         }
         // A list holding only IP entries still allows the CN fallback, but a single DNS entry,
         // matching or not, turns it off.
         if (!hasDns) {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
               if (rdn.getType().equalsIgnoreCase("CN")
                  && matches(String.valueOf(rdn.getValue()).toLowerCase(Locale.ROOT), h)) {
                  return true;
               }
            }
         }
         return false;
      } catch (SSLPeerUnverifiedException | CertificateParsingException | InvalidNameException e) {
         return false;
      }
   }

   private static String ip(String literal) {
      // Only text containing a colon, or made of nothing but digits and dots, is parsed, so "::1"
      // and "0:0:0:0:0:0:0:1" both become the full form and compare equal; any other text, or a
      // literal that fails to parse, is compared as written.
      if (literal.indexOf(':') >= 0 || literal.matches("[0-9.]+")) {
         try {
            return InetAddress.getByName(literal).getHostAddress();
         } catch (UnknownHostException e) {
            return literal;
         }
      }
      return literal;
   }

   private static boolean matches(String pattern, String host) {
      if (pattern.startsWith("*.")) {
         int dot = host.indexOf('.');
         // The wildcard covers exactly the first label: "*.corp.test" accepts "db.corp.test"
         // (suffix ".corp.test") but not "a.db.corp.test" or "corp.test", and dot > 0 rejects a
         // host that starts with a dot.
         return dot > 0 && host.substring(dot).equals(pattern.substring(1));
      }
      return pattern.equals(host);
   }
}
