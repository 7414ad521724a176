/*
 * Runnable that passes its stored mode string to the owning activity's dial method.
 */
package org.welnodex.doublefeature;

final class CallButton implements Runnable {
  CinemaActivity owner;
  String mode;

  CallButton(CinemaActivity activity, String chosenMode) {
    owner = activity;
    mode = chosenMode;
  }

  public void run() {
    owner.dial(mode);
  }
}
