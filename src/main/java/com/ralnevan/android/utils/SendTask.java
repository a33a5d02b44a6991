/*
 * Drains one DeviceInfo queue on its own thread, then clears sending so later reports can start a
 * new sender.
 */
package com.ralnevan.android.utils;

final class SendTask implements Runnable {

  final DeviceInfo info;

  SendTask(final DeviceInfo info) {
    this.info = info;
  }

  @Override
  public void run() {
    DeviceInfo.sendQueued(this.info.queue);
    this.info.sending = false;
  }

}
