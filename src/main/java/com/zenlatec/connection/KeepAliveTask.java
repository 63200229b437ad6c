/*
 * Runs the periodic keep-alive check on the connection's keep-alive handler. Each tick queues a
 * "KA" line carrying the miss count through the write handler. It then checks whether the read
 * loop flagged a "KA" reply since the previous tick.
 */
package com.zenlatec.connection;

import android.util.Log;

import java.io.IOException;

class KeepAliveTask implements Runnable {

  final AvionicsConnection connection; // owning connection
  int missedCount = 0;

  KeepAliveTask(AvionicsConnection connection) {
    this.connection = connection;
  }

  public void run() {
    if (connection.connected && connection.writeHandler != null) {
      connection.writeHandler.sendMessage(connection.writeHandler
          .obtainMessage(0, "KA" + missedCount));
    }
    if (connection.keepAliveReceived) {
      connection.keepAliveReceived = false;
      missedCount = 0;
      connection.keepAliveHandler.postDelayed(this,
          connection.keepAliveInterval);
    } else {
      // The connection times out after six ticks in a row with no reply, which is about 12 s at
      // the 2000 ms default. Closing the socket then ends the read loop.
      if (missedCount >= 5) {
        connection.timedOut = true;
        try {
          connection.socket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        connection.stopKeepAlive();
      } else {
        missedCount++;
        Log.e(connection.logTag, "sendAndCheckKeepAliveRun: kaCounter = "
            + missedCount);
        connection.keepAliveHandler.postDelayed(this,
            connection.keepAliveInterval);
      }
    }
  }
}
