package com.zenlatec.connection;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Task used to find the server. It makes up to 3 broadcast attempts waiting
 * for the server response.
 * 
 */
class ServerLookupTask extends AsyncTask<Context, Void, InetSocketAddress> {
  /**
   * Receives the result, or null, once the lookup ends.
   */
  LookupCallback listener = null;

  /**
   * Every result goes to the given listener.
   */
  public ServerLookupTask(LookupCallback listener) {
    this.listener = listener;
  }

  protected InetSocketAddress findServer(Context... contexts) {
    DatagramSocket datagramSocket;
    String vaAddress = null;
    String vaPortStr = null;
    Context context = contexts[0];
    boolean foundServer = false;
    // Each failed round uses up one try. A round can block for several 5 s receive timeouts.
    int tries = 3;
    // Cancellation is checked only between steps, so a receive that is already waiting runs to its
    // timeout.
    while (!foundServer && tries > 0 && !isCancelled()) {
      try {
        datagramSocket = new DatagramSocket();
        datagramSocket.setBroadcast(true);
        // Each receive waits at most 5 s. A timeout throws SocketTimeoutException, an IOException
        // that the catch blocks below log.
        datagramSocket.setSoTimeout(5000);
      } catch (IOException e) {
        e.printStackTrace();
        Log.e("ServerLookup", "Unable to create datagram socket");
        // If no socket can be made, every remaining round is abandoned and the result is null.
        break;
      }
      // A reply longer than 150 bytes is cut off. A fresh buffer each round keeps an earlier
      // round's data out.
      byte[] recBufer = new byte[150];
      DatagramPacket recDatagramPacket = new DatagramPacket(recBufer,
          recBufer.length);
      byte[] sendData = "VA_AUTODISCOVERY_PROTOCOL_V1.0_REQUEST".getBytes();
      DatagramPacket sendPacket = null;
      try {
        // Every target in every phase uses port 12080.
        sendPacket = new DatagramPacket(sendData, sendData.length,
            InetAddress.getByName("255.255.255.255"),
            12080);
      } catch (UnknownHostException e) {
        Log.e("ServerLookup", "Unable to create datagram packet.");
        e.printStackTrace();
      }
      try {
        datagramSocket.send(sendPacket);
        datagramSocket.receive(recDatagramPacket);
      } catch (IOException e) {
        Log.e("ServerLookup", "Unable to send/receive to/from 255.255.255.255");
        e.printStackTrace();
      }

      // If no luck with 255.255... try to send to the specific subnet broadcast
      // address
      if (recDatagramPacket.getAddress() == null && !isCancelled()) {
        // getAddress stays null until a receive succeeds, so a null address here means nothing has
        // answered yet.
        DhcpInfo dhcp = ((WifiManager) context
            .getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        if (dhcp != null) {
          int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
          byte[] quads = new byte[4];
          // Byte k of the int becomes octet k, so the lowest byte comes first.
          for (int k = 0; k < 4; k++)
            quads[k] = (byte) (broadcast >> k * 8);
          InetAddress inetAddress = null;
          try {
            inetAddress = InetAddress.getByAddress(quads);
          } catch (UnknownHostException e) {
            Log.e("ServerLookup",
                "Unable to determine wifi subnet broadcast IP address");
            e.printStackTrace();
          }
          sendPacket = new DatagramPacket(sendData, sendData.length,
              inetAddress, 12080);
          try {
            datagramSocket.send(sendPacket);
            datagramSocket.receive(recDatagramPacket);
          } catch (IOException e) {
            Log.e("ServerLookup",
                "Unable to send/receive to/from wifi subnet broadcast");
            e.printStackTrace();
          }
        }
      }

      // If no luck with wifi subnet broadcast then send to all available
      // interfaces
      if (recDatagramPacket.getAddress() == null && !isCancelled()) {
        Enumeration<NetworkInterface> interfaces = null;
        try {
          interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
          Log.e("ServerLookup", "Unable to retrieve network interfaces");
          e.printStackTrace();
        }
        // interfaces is null when the enumeration failed, and then this phase is skipped.
        while (interfaces != null && interfaces.hasMoreElements()) {
          NetworkInterface networkInterface = interfaces.nextElement();
          try {
            if (networkInterface.isLoopback())
              continue; // Don't want to broadcast to the loopback interface
            if (!networkInterface.isUp())
              continue; // No active interface
          } catch (SocketException e) {
            Log.e("ServerLookup",
                "Unable to determine if interface is loopback or is up/down");
            e.printStackTrace();
            continue;
          }
          // Every broadcast address is tried, even after an earlier one answered. Addresses with
          // no broadcast, such as IPv6, are skipped.
          for (InterfaceAddress interfaceAddress : networkInterface
              .getInterfaceAddresses()) {
            InetAddress broadcast = interfaceAddress.getBroadcast();
            if (broadcast == null)
              continue;
            // Send the broadcast packet
            sendPacket = new DatagramPacket(sendData, sendData.length,
                broadcast, 12080);
            try {
              datagramSocket.send(sendPacket);
              datagramSocket.receive(recDatagramPacket);
            } catch (IOException e) {
              Log.e("ServerLookup",
                  "Unable to send/receive to/from any network interface");
              e.printStackTrace();
            }
          }
        }
      }

      // Expected response is "VA_AUTODISCOVERY_PROTOCOL_V1.0_RESPONSE:1234"
      // where "1234" is the server's port
      String response = new String(recDatagramPacket.getData()).trim();
      // The whole buffer is decoded, so the trim above is what strips the unused zero bytes.
      // "VA_AUTODISCOVERY_PROTOCOL_V1.0_RESPONSE:1234" splits into the tag and "1234".
      String params[] = response.split(":");
      // A reply that has no colon or the wrong tag counts as a failed round.
      if (params.length > 1
          && params[0].equals("VA_AUTODISCOVERY_PROTOCOL_V1.0_RESPONSE")) {
        foundServer = true;
        // The server's address is taken from the sender of the reply, not from the text.
        vaAddress = recDatagramPacket.getAddress().getHostAddress();
        vaPortStr = params[1];
      }
      if (!foundServer) {
        tries--;
        try {
          // An interrupt is only logged, and the loop goes on.
          Thread.sleep(500);
        } catch (InterruptedException e) {
          Log.e("ServerLookup",
              "Unable to sleep. Lookup cancelled: " + isCancelled());
          e.printStackTrace();
        }
      }
      // The socket is closed every round, and the next round opens a new one.
      datagramSocket.close();
    }

    // Stays null when no server answered, which reports "not found" to the listener.
    InetSocketAddress serverSocketAddress = null;
    if (foundServer && vaAddress != null && vaPortStr != null) {
      int port = 0;
      try {
        // Text that does not parse leaves the port at 0.
        port = Integer.parseInt(vaPortStr.trim());
      } catch (NumberFormatException e) {
        Log.e("ServerLookup", "Unable to determine server's port.");
      }
      // Ports outside 0 to 65535 are logged and replaced by 0.
      if (port < 0 || port > 65535) {
        Log.e("ServerLookup", "Unable to determine server's port.");
        port = 0;
      }
      serverSocketAddress = new InetSocketAddress(vaAddress, port);
    }
    return serverSocketAddress;
  }

  protected void notifyListener(
      InetSocketAddress serverSocketAddress) {
    listener.onServerFound(serverSocketAddress);
  }

  @Override
  protected InetSocketAddress doInBackground(Context... contexts) {
    // Runs on AsyncTask's worker thread, so the blocking socket calls stay off the UI thread.
    return findServer(contexts);
  }

  @Override
  protected void onPostExecute(InetSocketAddress serverSocketAddress) {
    // AsyncTask calls this on the UI thread only when the task was not cancelled, so a cancelled
    // lookup notifies no one.
    notifyListener(serverSocketAddress);
  }
};
