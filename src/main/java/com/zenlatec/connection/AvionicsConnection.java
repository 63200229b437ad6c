package com.zenlatec.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;

/**
 * Virtual avionics connection plug in. Use this class if you want your app to
 * be able to exchange messages with the virtual avionics server.
 * 
 * Usage examples: In cases where you know the server's IP (input from
 * application, hard coded or IP saved in some preferences, etc.), you would use
 * the following constructor:
 * 
 * <pre>
 * connection = new AvionicsConnection(context, ip, port, uiHandler, keepAliveEnabled);
 * </pre>
 * 
 * In cases where you don't know the server's IP and you just want to scan
 * your local network for the server you would use the following constructor:
 * 
 * <pre>
 * connection = new AvionicsConnection(context, uiHandler, keepAliveEnabled);
 * </pre>
 * 
 * Where:
 * 
 * context - Your application's context.
 * 
 * ip - The server's IP address in the form "xxx.xxx.xxx.xxx" where xxx is an
 * unsigned integer ranging from 0 to 255.
 * 
 * port - The server's port.
 * 
 * keepAliveEnabled - Sets the use of keep alive messages, 'true' means enabled.
 * 
 * uiHandler - This is an Android Handler which must be implemented inside your
 * application to receive messages with data back from the server. You need to
 * implement the method "void handleMessage(Message)" which will be notified
 * when a message containing a line of data is received from the server.
 * 
 * After creating this class you can call the method
 * {@link AvionicsConnection#getWriteHandler()} to get an Android Handler so you
 * can send data and other control messages to the connection.
 * 
 */
public class AvionicsConnection implements LookupCallback {
  String host = "";
  Integer port = 9000;
  Context context;
  boolean connected = false;
  ReadThread readThread = null;
  Handler uiHandler = null;
  Handler writeHandler = null;
  boolean cancelled = false;
  boolean closing = false;
  String logTag = null;
  Socket socket;
  boolean keepAliveEnabled = false;
  /**
   * Starts true so the first keep-alive tick after connecting is not counted as a miss.
   */
  boolean keepAliveReceived = true;
  /**
   * Milliseconds between keep-alive ticks, so 2000 ms gives 0.5 ticks per second.
   */
  int keepAliveInterval = 2000; // 0.5 messages second
  boolean timedOut;
  Timer keepAliveTimer = null;
  Handler keepAliveHandler;
  int readTimeout = 5000;
  AsyncTask lookupTask = null;
  /**
   * A single runnable is used so that removeCallbacks in stopKeepAlive can cancel the pending
   * tick.
   */
  private Runnable keepAliveTask = new KeepAliveTask(this);
  BufferedWriter writer;
  BufferedReader reader;

  /**
   * AvionicsConnection constructor used if you don't know the host's IP and you
   * want it to be determined automatically.
   * 
   * @param context
   *          Android application context.
   * @param uiHandler
   * @param keepAliveEnabled
   */
  public AvionicsConnection(Context context, Handler uiHandler,
      boolean keepAliveEnabled) {
    this.uiHandler = uiHandler;
    this.context = context;
    this.keepAliveEnabled = keepAliveEnabled;
    // Discovery runs in the background, and the connection is only started from onServerFound.
    lookupTask = new ServerLookupTask(this).execute(context);
  }

  /**
   * AvionicsConnection constructor used if you already know your host's IP. Use
   * this when you already know the host IP and you don't have time to do the
   * search.
   * 
   * @param context
   *          Android application context
   * @param host
   *          Host's IP address
   * @param port
   *          Port used for communication
   * @param uiHandler
   * @param keepAliveEnabled
   */
  public AvionicsConnection(Context context, String host, Integer port,
      Handler uiHandler, boolean keepAliveEnabled) {
    this.host = host;
    this.port = port;
    this.uiHandler = uiHandler;
    this.keepAliveEnabled = keepAliveEnabled;
    this.context = context;
    startConnection();
  }

  private void startConnection() {
    logTag = context.getString(R.string.log_tag);
    // ReadThread waits for writeHandler to become non-null as the sign that WriteThread's looper
    // is ready, so any old handler must be cleared first.
    writeHandler = null; // Makes sure it's null if readTask is recreated
    connected = false;
    readThread = new ReadThread(this, "SocketRead");
    readThread.start();

    if (keepAliveEnabled)
      startKeepAlive();

    timedOut = false;
  }

  private void startKeepAlive() {
    if (keepAliveHandler == null) {
      // The no-argument Handler binds to the calling thread's looper, so keep-alive ticks run on
      // the thread that started the connection.
      keepAliveHandler = new Handler();
    } else {
      Log.e(logTag, "startKeepAlive: handler already created.");
    }
    // run it for the first time
    keepAliveHandler.postDelayed(keepAliveTask, keepAliveInterval);
  }

  final void stopKeepAlive() {
    if (keepAliveHandler != null)
      keepAliveHandler.removeCallbacks(keepAliveTask);
  }

  /**
   * Runs on ReadThread. readLine blocks until a line arrives, the stream ends, or another thread
   * closes the socket; a close throws SocketException and is reported as VA_NOT_RESPONDING.
   */
  final FailureType readLoop() {
    FailureType failureType = FailureType.UNKOWN_FAILURE;
    String line = null;
    String message = null;
    while (socket.isConnected() && !socket.isClosed()) {
      try {
        line = reader.readLine();
      } catch (SocketException se) {
        Log.e(logTag, "ReadLoop - SocketException");
        failureType = FailureType.VA_NOT_RESPONDING;
        message = se.toString();
        break;
      } catch (IOException ioe) {
        Log.e(logTag, "ReadLoop - IOException");
        failureType = FailureType.UNKOWN_FAILURE;
        message = ioe.toString();
        break;
      } catch (Exception e) {
        Log.e(logTag, "ReadLoop - Exception");
        failureType = FailureType.UNKOWN_FAILURE;
        message = e.toString();
        break;
      }
      // readLine returns a null reference if the end of the stream is reached
      if (line == null) {
        Log.e(logTag, "ReadLoop - Null string");
        failureType = FailureType.UNKOWN_FAILURE;
        message = "Empty string";
        break;
      }
      // Keep-alive replies are consumed here, any other line goes to the UI
      // handler (message code 0)
      if ((line.length() < 2)
          || (line.substring(0, 2).compareTo("KA") != 0)) {
        uiHandler.sendMessage(uiHandler.obtainMessage(
            0, line));
      } else {
        keepAliveReceived = true;
      }
    } // End while
    Log.e(logTag, "ReadLoop - Disconnected: " + failureType + " - " + message
        + " String = " + line);
    if (!socket.isClosed()) {
      try {
        socket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return failureType;
  }

  /**
   * Runs on ReadThread and opens a new socket with a 5 s connect timeout. On success it sets
   * writer, reader and connected. A timeout maps to VA_UNREACHABLE and other IOExceptions map to
   * WRONG_IP.
   */
  final FailureType connect() {
    FailureType failureType = FailureType.NO_FAILURE;
    try {
      socket = new Socket();
      SocketAddress socketAddress = new InetSocketAddress(host, port);
      socket.connect(socketAddress, 5000);
      // Disables Nagle's algorithm so short lines go out without delay.
      socket.setTcpNoDelay(true);
      writer = new BufferedWriter(new OutputStreamWriter(
          socket.getOutputStream()), 10);
      reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    } catch (UnknownHostException e) {
      failureType = FailureType.UNKOWN_FAILURE;
    } catch (SocketTimeoutException e) {
      failureType = FailureType.VA_UNREACHABLE;
      Log.e(logTag, "Connect - SocketTimeoutException -> " + e.getMessage());
    } catch (IOException e) {
      failureType = FailureType.WRONG_IP;
      Log.e(logTag, "Connect - IOException ->" + e.getMessage());
    } catch (Exception e) {
      failureType = FailureType.UNKOWN_FAILURE;
      Log.e(logTag, "Connect - Exception -> " + e.getMessage());
    }
    if (failureType != FailureType.NO_FAILURE) {
      Log.e(logTag, "Connect - Fail to connect");
    } else if (socket.isConnected() == false) {
      Log.e(logTag, "Connect - Unknown failure");
      failureType = FailureType.UNKOWN_FAILURE;
    } else {
      connected = true; // Connected
    }
    return failureType;
  }

  public Handler getWriteHandler() {
    return writeHandler;
  }

  public void setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
  }

  @Override
  public void onServerFound(InetSocketAddress serverSocketAddress) {
    if (serverSocketAddress != null) {
      host = serverSocketAddress.toString().split(":")[0].substring(1);
      port = serverSocketAddress.getPort();
      // This runs on the UI thread, so startKeepAlive binds its handler to the main looper.
      startConnection();
    } else {
      // Message code 4: host not found
      uiHandler.sendMessage(uiHandler.obtainMessage(
          4, null));
    }
  }

  /**
   * Cancelling stops the lookup at its next isCancelled check. The flag makes ReadThread leave
   * right after its current connect attempt without posting any message.
   */
  public void cancelConnect() {
    if (lookupTask != null)
      lookupTask.cancel(true);
    cancelled = true;
  }

  public boolean isTimedOut() {
    return timedOut;
  }

  public boolean isConnected() {
    return connected;
  }
}
