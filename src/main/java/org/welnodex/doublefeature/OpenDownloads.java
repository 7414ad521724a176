/*
 * Runnable that calls downloads() on the CinemaActivity it holds.
 */
package org.welnodex.doublefeature;

final class OpenDownloads implements Runnable { CinemaActivity owner;
    OpenDownloads(CinemaActivity owner) { this.owner = owner; }
    @Override public void run() { owner.downloads(); }
}
