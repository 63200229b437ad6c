/*
 * Runs on the main looper and turns connection events into activity actions, chosen by msg.what: 0
 * shows a status string, 1 sends the hello line, 2 reports a failure and may reconnect, 3 stores
 * the connection's write Handler and 4 handles a reset. Case 3 must arrive before case 1, since
 * sendToConnection posts to connectionHandler.
 */
package com.zenlatec.commoncdu;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlatec.connection.FailureType;

class UiHandler extends Handler {
    final CduActivity activity;

    UiHandler(final CduActivity activity, final Looper mainLooper) {
        super(mainLooper);
        this.activity = activity;
    }

    /**
     * Handling of the UI handler for the calls of the connection handler
     */
    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {

            /**
             * The reader is ready: send the hello message with the
             * device data.
             */
            case 1:

                // After the CDU name come space-separated key=value pairs; type= carries cduSide
                // from the cduside preference.
                String hello = activity.getCduName() + " alias=vcdu serial=" + CduActivity.serialNumber
                        + " hwver=" + CduActivity.releaseVersion
                        + " swver=" + activity.appVersion
                        + " type=" + activity.cduSide;

                activity.sendToConnection(hello);

                break;

            /**
             * Connection failure: show the reason and, after a timeout,
             * reconnect if keep-alive and reconnect are enabled.
             */
            case 2:
                activity.refresh();

                FailureType failureType = (FailureType) msg.obj;
                // The text is followed by a space and, when the failure type asks, the address or
                // port, e.g. "<text> 9000".
                String alertMessage = activity.getString(failureType.getMessageId()) + " ";
                if (failureType.isIpRelated()) {
                    alertMessage = alertMessage.concat(activity.ipAddress);
                }
                if (failureType.isPortRelated()) {
                    alertMessage = alertMessage.concat(String.valueOf(activity.port));
                }
                activity.showMessageDialog("Network failure", alertMessage);
                boolean timeout_error = false;
                // The timeout flag is read before the connection is dropped; clearing both
                // references makes isConnected false, so keys stop being sent.
                if (activity.connection != null) {
                    timeout_error = activity.connection.isTimedOut();
                    activity.connection = null;
                    activity.connectionHandler = null;
                }

                // Reconnects only when keep-alive, reconnect and a timeout all hold.
                if (activity.keepAlive
                        && timeout_error
                        && activity.reconnect)
                    activity.connect();

                break;
            // connection reset
            case 4:
                activity.onConnectionReset();
                activity.refresh();
                break;

            // status text
            case 0:
                String msg_status = (String) msg.obj;
                activity.showStatus(msg_status);
                break;
            // write handler of the connection
            case 3:
                activity.connectionHandler = (Handler) msg.obj;
                break;

        }
    }
}
