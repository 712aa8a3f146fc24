/*
 * Stand-in for the phone's com.nokia.mid.ui.DirectGraphics, which no registry serves: only the
 * member SpriteSheet calls. DirectUtils hands out the implementation that draws onto MIDP Graphics.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Draws width x height pixels of the given format (only 4444, 16-bit ARGB) at x, y, flipped
     * by 8192 (horizontal) and 16384 (vertical), then turned by 90 or 270 degrees counter-clockwise.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
