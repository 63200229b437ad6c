/*
 * Lists the outcomes of a connection attempt. Each one pairs a message string resource with flags
 * that say whether the failure points at the IP or at the port, and NO_FAILURE stands for success.
 */
package com.zenlatec.connection;

public enum FailureType {
  /**
   * WRONG_IP is the only IP-related value, and WRONG_PORT and VA_UNREACHABLE are the only
   * port-related ones.
   */
  WRONG_IP(R.string.wrong_ip, true, false), WRONG_PORT(R.string.wrong_port,
      false, true), LOST_CONNECTION(R.string.lost_connection, false, false), VA_NOT_RESPONDING(
      R.string.va_not_responding, false, false), UNKOWN_FAILURE(
      R.string.unknown_failure, false, false), VA_UNREACHABLE(
      R.string.va_unreachable, false, true), NO_FAILURE(R.string.connection_ok,
      false, false);

  private int messageId;
  private boolean ipRelated;
  private boolean portRelated;

  private FailureType(int messageId, boolean ipRelated, boolean portRelated) {
    this.messageId = messageId;
    this.ipRelated = ipRelated;
    this.portRelated = portRelated;
  }

  public int getMessageId() {
    return messageId;
  }

  public boolean isIpRelated() {
    return ipRelated;
  }

  public boolean isPortRelated() {
    return portRelated;
  }
}
