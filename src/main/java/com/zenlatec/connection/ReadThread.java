package com.zenlatec.connection;

import java.io.IOException;

class ReadThread extends Thread {
  final AvionicsConnection connection;

  public ReadThread(AvionicsConnection connection, String name) {
    super();
    this.connection = connection;
    this.setName(name);
  }

  public void run() {
    // Local ASSUMPTION:
    // - If anything goes wrong in connect, FailureType.NO_FAILURE will not be
    // returned
    FailureType failureType;
    // Every path leaves on the first pass: success returns, while failure or cancellation breaks.
    while (true) {
      failureType = connection.connect();
      if (connection.cancelled) {
        // A socket that connected after the abort is closed again.
        try {
          connection.socket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        break;
      }
      if (failureType == FailureType.NO_FAILURE) {
        WriteThread writeThread = new WriteThread(connection, "SocketWrite");
        writeThread.start();
        // Waits for WriteThread to create its handler on its own looper before handing that
        // handler to the UI.
        while (connection.writeHandler == null) {
          try {
            sleep(1);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        // Message codes to the UI handler: 3 handler update, 1 opened,
        // 2 closed
        connection.uiHandler.sendMessage(connection.uiHandler.obtainMessage(
            3,
            connection.writeHandler));
        connection.uiHandler.sendMessage(connection.uiHandler.obtainMessage(
            1, failureType));
        FailureType readError = connection.readLoop();
        if (connection.keepAliveHandler != null) {
          connection.stopKeepAlive();
        }
        // After a close request the write looper has already quit and the UI asked for the close,
        // so no close messages are sent. Otherwise code 2 quits the write looper, and the UI hears
        // about it 1 s later.
        if (!connection.closing) {
          connection.writeHandler.sendMessage(connection.writeHandler
              .obtainMessage(2, readError));
          connection.uiHandler.sendMessageDelayed(
              connection.uiHandler.obtainMessage(
                  2, readError), 1000);
        }
        // Reset so the next connection starts with a clean state.
        connection.closing = false;
        connection.connected = false;
        return; // Done
      } else { // Something went wrong with connect - exit loop
        connection.uiHandler.sendMessage(connection.uiHandler.obtainMessage(
            2, failureType));
        connection.stopKeepAlive();
        break;
      }
    }
  }
}
