/*
 * Gives writes their own looper thread. The handler built here ends ReadThread's wait for
 * writeHandler.
 */
package com.zenlatec.connection;

import android.os.Looper;

class WriteThread extends Thread {
  final AvionicsConnection connection;

  public WriteThread(AvionicsConnection connection, String name) {
    super();
    this.connection = connection;
    this.setName(name);
  }

  public void run() {
    // Socket write loop
    Looper.prepare();
    // Looper.prepare must come first, because WriteHandler binds to this thread's looper.
    connection.writeHandler = new WriteHandler(this);
    Looper.loop();
  }
}
