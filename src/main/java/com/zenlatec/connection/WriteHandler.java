/*
 * Handles messages on the write thread's looper. Code 0 writes a line to the socket, code 1 closes
 * the socket and stops the loop, and code 2 only stops the loop.
 */
package com.zenlatec.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

class WriteHandler extends Handler {

  final WriteThread writeThread;

  WriteHandler(WriteThread writeThread) {
    super();
    this.writeThread = writeThread;
  }

  @Override
  public void handleMessage(Message msg) {
    // The read thread sends code 2 after its loop ends. Quitting lets WriteThread.run return.
    if (msg.what == 2) { // Connection closed
      Looper.myLooper().quit();
    }
    if (msg.what == 1) { // Close request
      // Closing is set before the socket closes, so the read thread skips its own closed notices.
      writeThread.connection.closing = true;
      if (!writeThread.connection.socket.isClosed()) {
        try {
          writeThread.connection.socket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      Looper.myLooper().quit();
    }
    if (msg.what == 0) { // Write command to socket
      if (writeThread.connection.connected) {
        // Convert the string to a byte stream and write the stream to java
        // socket wrapper
        String line = (String) msg.obj;
        try {
          // Adds a newline so that each message is one line. If the write fails, the socket is
          // closed, which ends the read loop.
          writeThread.connection.writer.write(line + '\n', 0, line.length() + 1);
          writeThread.connection.writer.flush();
        } catch (Exception e) {
          Log.e(
              writeThread.connection.logTag,
              "SocketWriteThread.handleMessage: -Exception - write: "
                  + e.toString());
          try {
            writeThread.connection.socket.close();
          } catch (IOException e1) {
            e1.printStackTrace();
          }
        }
      }
    }
  }
}
