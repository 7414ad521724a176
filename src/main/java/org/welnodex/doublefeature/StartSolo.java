/*
 * Runnable that, when run, calls create on its activity with the argument -2.
 */
package org.welnodex.doublefeature;

final class StartSolo implements Runnable {
    CinemaActivity owner;

    StartSolo(CinemaActivity activity) {
        owner = activity;
    }

    @Override
    public void run() {
        owner.create(-2);
    }
}
