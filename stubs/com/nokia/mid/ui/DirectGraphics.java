// Stand-in for the Nokia UI API's DirectGraphics (no registry serves the Nokia UI API):
// the game only checks that it exists, to tell a Nokia phone.
package com.nokia.mid.ui;

/**
 * Empty, unlike Nokia's interface.
 */
public interface DirectGraphics {
}
