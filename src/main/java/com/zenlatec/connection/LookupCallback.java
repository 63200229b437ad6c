/*
 * Receives a server lookup's result, either an address or null.
 */
package com.zenlatec.connection;

import java.net.InetSocketAddress;

public interface LookupCallback {
  public void onServerFound(InetSocketAddress serverSocketAddress);
}
