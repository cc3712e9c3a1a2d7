package com.nortebex.core;

import com.nortebex.core.VConnectionPropertyValue.AddressFamilyPreference;
import com.nortebex.support.LogUtilities;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Random;
import java.util.Stack;

/* This class stores addresses and ports in a stack. It is designed to be
 * initialized with the user specified host set, and all other hosts that may
 * become known later. Per particular requirements, it can be asked to return
 * the next address, and whether or not we are at the last address (or
 * address sub-entry, e.g. an DNS name that has multiple IP addresses).
 */
public class AddressList {

	/**
	 * Last pushed is tried first. The constructor pushes so that the initial host ends up on top
	 * and the array entries follow in their given order. Example: array [a, b] gives list [b, a,
	 * init], so the order tried is init, a, b.
	 */
	private Stack<AddressElement> m_addressStack;
	private ArrayList<FailedSocketEntry> m_failedSocketList;
	private VConnection m_conn;
	/**
	 * Set once getNext reaches the final stack entry and never cleared.
	 */
	private boolean m_peekedLast;
	private AddressFamilyPreference m_afp;

	/* Expects an original host/port combo, plus an array of address:port 
	 * strings. It's acceptable for any address to contain a port, but if 
	 * none is specified, the common port will be used for all addresses. */
	protected AddressList(String initialHost, int initialPort,
		String [] hostPortArray, AddressFamilyPreference afp,
		VConnection conn) {

		// Room for every array entry plus the initial host.
		ArrayList<String> addrPortList =
			new ArrayList<String>(1 + hostPortArray.length);

		m_addressStack = new Stack<AddressElement>();
		m_failedSocketList = new ArrayList<FailedSocketEntry>();
		m_conn = conn;
		m_afp = afp;
		m_peekedLast = false;

		/* Push these in reverse so references to preserved order in our
		 * API correspond to the order of the original parameters. */
		for (int i = hostPortArray.length - 1; i > -1; i--) {
			addrPortList.add(hostPortArray[i]);
		}

		/* Original host/port combo needs to go in the list first so we try
		 * it first. Its host and port are passed separately to avoid
		 * headache with IPv6 addresses, which are separated by colons. */

		try {
			/* We don't want URL to do DNS resolution for us, but neither can we
			 * construct an authority string with IPv6 host/port without the
			 * addition of double brackets. To dodge this situation, we'll pass
			 * "http" scheme with an empty path. Queries and fragment parameters
			 * are unnecessary as well.
			 */
			URL initialURL = new URL("http", initialHost, initialPort, "");

			/* Use the host string as parsed by URL in case we tell the user. */
			addrPortList.add(initialURL.getHost() + ":" + initialPort);

		} catch (MalformedURLException e) {
			// When this fails the initial host is not added, and only the array entries are tried.
			LogUtilities.logWarning("Error creating URL for " + initialHost +
				":" + initialPort + " : " + e.getLocalizedMessage(), 
				m_conn.getConnectionLog());
		}

		/* Here's where we parse the list of host:port entries. */
		for(String origHostPort : addrPortList) {

			try {
				/* There's no protocol header so we add "http://" for URL
				 * to parse, but we still keep the original string for
				 * user output. */
				URL parsedURL = new URL("http://" + origHostPort);

				// URL reports -1 when the string has no port, so the common port is used.
				int port = parsedURL.getPort();
				if (port == -1) {
					port = initialPort;
				}
				/* We don't try to resolve host names yet, main driver loop
				 * will do that in getNext(). */
				add(parsedURL.getHost(), null, port);

			} catch (MalformedURLException e) {
				LogUtilities.logWarning("Error creating URL for " + origHostPort +
					":" + initialPort + " : " + e.getLocalizedMessage(),
					m_conn.getConnectionLog());
			}
		}
	}

	/* Note that m_addressStack must be initialized before add() is called. */
	public void add(String IPAddrStr, InetAddress addr, int port) {

		AddressElement entry = new AddressElement(IPAddrStr, addr, port);
		m_addressStack.push(entry);
	}

	/**
	 * Returns the next entry whose address and port have not been reported as failed, resolving
	 * names as needed, or null when none is left. The final entry is peeked rather than popped, so
	 * size() never drops below 1 once it is reached.
	 */
	public AddressElement getNext() {

		boolean goodNext = false;
		AddressElement curAddrElem = null;

		while (!goodNext) {
			try {
				if (m_addressStack.size() > 1) {
					/* If multiple addresses available, we'll grab the top one,
					 * whether it is an IP or DNS name. */
					curAddrElem = m_addressStack.pop();
				} else {
					/* We may have a DNS failure on the last address, in which
					 * case we'll return null. Leave the address element on the
					 * stack in case #size is called or getNext is called again
					 * (though there's no particular use case for the latter).
					 */
					m_peekedLast = true;
					// Peeking leaves the element in place, so later calls see the same element and
					// its DNS-fail or resolved state.
					curAddrElem = m_addressStack.peek();

					/* This normally saves a useless DNS call and summary
					 * exception. */
					if (curAddrElem.getDNSFail()) {
						// Set by an earlier failed lookup of this same element.
						return null;
					}
				}
			} catch (EmptyStackException e) {
				/* Not much to see here, move along */
				return null;
			}

			/* We may have an AddressElement with an InetAddress already
			 * filled in if our work with the DNS server has already been
			 * done. We'll just check the InetAddress in the stack. If it's
			 * null, we'll look one up with the stored String and fill in
			 * the inetAddr field. */
			if (curAddrElem.getInetAddr() != null) {
				// Entries pushed from a multi-address lookup arrive here with the address already
				// set.
				if (goodAddrAndPort(curAddrElem.getInetAddr(), curAddrElem.getPort())) {
					return curAddrElem;
				} else {
					/* We failed to connect. If this is the last address in
					 * the stack, that failure will be silently ignored, so we
					 * need to return null. The caller can also look at
					 * isLastAddress() when failure is reported.
					 * 
					 * Note that we can only do this on the last failure of
					 * this type. We'll need to fall through in any other
					 * case to check other addresses. */
					 if (m_peekedLast) {
						 return null;
					 } else {
						 // This element was popped, so skipping it drops it for good.
						 continue;
					 }
				}
			} else {
				InetAddress[] inetAddrs;

				try {
					/* Returns addresses of all families; filtering by the
					 * preferred family happens below. */
					inetAddrs = InetAddress.getAllByName(
						curAddrElem.getIPAddrStr());	

				} catch (UnknownHostException e1) {
					/* Mark the failure so the last entry isn't looked up
					 * again. */
					curAddrElem.setDNSFail();
					// If this was not the final entry it has been popped and is dropped. If it was
					// the final entry, the next pass peeks it, sees the flag and returns null.
					continue;
				}

				// Shuffling before the pushes below makes the order of resolved addresses vary
				// between lookups.
				shuffleDNSEntries(inetAddrs);

				// When the name was the final entry it was only peeked, so it stays beneath the
				// addresses pushed here.
				if (inetAddrs.length > 1) {
					/* This was a DNS entry that resolved to multiple IP
					 * addresses. We will add it as new entries at the
					 * top of the stack so we try those first. */

					int currentPort = curAddrElem.getPort();
					String currentDNSname = curAddrElem.getIPAddrStr();

					for (InetAddress currentInet : inetAddrs) {
						// Preference None accepts both families.
						if (m_afp == AddressFamilyPreference.IPv6 &&
							currentInet instanceof Inet4Address) {
							/* Skip if preference is for IPv6 and this is an
							 * IPv4 address. */
							continue;
						} else if (m_afp == AddressFamilyPreference.IPv4 &&
							currentInet instanceof Inet6Address) {
							/* Skip if preference is for IPv4 and this is an
							 * IPv6 address. */
							continue;
						} else if (goodAddrAndPort(currentInet, currentPort)) {
							/* Make sure we haven't failed to connect
								to this in the past. */
							AddressElement tmpAE = 
								new AddressElement(currentDNSname,
									currentInet,
									currentPort);

							m_addressStack.push(tmpAE);
							goodNext = true;
						}
					}

					/* Pop the last pushed resolved address if any was usable;
					 * otherwise go around again to the next entry, or give up
					 * if this was the last one. */
					if (goodNext) {
						// Takes the last usable address pushed. The others stay on the stack for
						// later calls.
						curAddrElem = m_addressStack.pop();
					} else if (m_peekedLast) {
						// When the entry is not the final one and nothing was usable, the loop
						// moves on to the next entry.
						return null;
					}
				} else {
					/* We just got the IP for this DNS entry, so we'll fill in
					 * inetAddr in its AddressElement. This time we shouldn't
					 * go back around and instead return. */
					if ((m_afp == AddressFamilyPreference.IPv6 &&
						inetAddrs[0] instanceof Inet4Address) ||
						(m_afp == AddressFamilyPreference.IPv4 &&
						inetAddrs[0] instanceof Inet6Address)) {
						/* Address is not in the preferred family. */
						if (m_peekedLast) {
							return null;
						} else {
							continue;
						}
					} else if (goodAddrAndPort(inetAddrs[0],
						curAddrElem.getPort())) {
						/* Make sure we haven't failed to connect to this in
						 * the past. */
						curAddrElem.setInetAddr(inetAddrs[0]);
						// For the final entry this stores the address on the element that stays on
						// the stack.
						goodNext = true;
					} else if (m_peekedLast) {
						/* Already failed on the last address. */
						return null;
					}
				}
			}
		}
		if (goodNext) {
			return curAddrElem;
		} else {
			return null;
		}
	}

	public int size() {
		return m_addressStack.size();
	}

	/* Using this method in combination with getNext allows us to check for
	 * complete failure. It is not appropriate to check when first using peek,
	 * however. You only know you are at the end of the iteration when you 
	 * sent and failed to receive a startup message. */
	public boolean isLastAddress() {
		// True as soon as the final entry is handed out, which is before its connection is
		// attempted.
		return m_peekedLast;
	}

	/* Visit the DNS return in a random order so connections are spread
	 * across the returned addresses. */
	private void shuffleDNSEntries(InetAddress[] inetAddrs) {

		// Fisher-Yates shuffle. For length 3, i=2 swaps with j in 0..2, then i=1 swaps with j in
		// 0..1. Lengths 0 and 1 are left unchanged.
		Random rgen = new java.util.Random();
		for (int i = inetAddrs.length - 1; i > 0; i--) {
			int j = rgen.nextInt(i+1);
			InetAddress tmpInetAddr = inetAddrs[j];
			inetAddrs[j] = inetAddrs[i];
			inetAddrs[i] = tmpInetAddr;
		}
	}

	/**
	 * Entries are never removed, so this address and port pair is skipped for the rest of this
	 * list's lifetime.
	 */
	public void reportSocketFailure(AddressElement curAddr) {
		m_failedSocketList.add(new FailedSocketEntry(curAddr.getInetAddr(),
			curAddr.getPort()));
	}

	/**
	 * InetAddress.equals compares IP addresses. The port must also match, so the same address on
	 * another port still counts as good.
	 */
	private boolean goodAddrAndPort(InetAddress inetAddr, int port) {
		boolean retval = true;

		for (FailedSocketEntry currentElem : m_failedSocketList) {
			if (currentElem.getInetAddress().equals(inetAddr) &&
				currentElem.getPort() == port) {
				retval = false;
				break;
			}
		}
		return retval;
	}

	private class FailedSocketEntry {
		protected FailedSocketEntry(InetAddress inetAddr, int port) {
			m_inetAddr = inetAddr;
			m_port = port;
		}

		public InetAddress getInetAddress() {
			return m_inetAddr;
		}

		public int getPort() {
			return m_port;
		}

		InetAddress m_inetAddr;
		int m_port;
	}
}
