package com.nortebex.core;

import java.net.InetAddress;

/**
 * One entry of an AddressList: a host string, its resolved address (null until resolved) and a port.
 */
public class AddressElement {
   private final String m_ipAddrStr;
   private InetAddress m_inetAddr;
   private final int m_port;
   private boolean m_dnsFail;

   public AddressElement(String ipAddrStr, InetAddress inetAddr, int port) {
      m_ipAddrStr = ipAddrStr;
      m_inetAddr = inetAddr;
      m_port = port;
   }

   public String getIPAddrStr() {
      return m_ipAddrStr;
   }

   public InetAddress getInetAddr() {
      return m_inetAddr;
   }

   public void setInetAddr(InetAddress inetAddr) {
      m_inetAddr = inetAddr;
   }

   public int getPort() {
      return m_port;
   }

   public boolean getDNSFail() {
      return m_dnsFail;
   }

   public void setDNSFail() {
      m_dnsFail = true;
   }
}
