/*
 * Stand-in for the phone's com.nokia.mid.ui.DirectUtils, which no registry serves: only the
 * member SpriteSheet calls. Its DirectGraphics expands 4444 ARGB pixels to 8888, applies the
 * flips and rotation, and draws them as an RGB image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                boolean flipX = (manipulation & 8192) != 0;
                boolean flipY = (manipulation & 16384) != 0;
                int angle = manipulation & 0x1fff;
                boolean turned = angle == 90 || angle == 270;
                int outWidth = turned ? height : width;
                int outHeight = turned ? width : height;
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int a = transparency ? (p >> 12) & 0xf : 0xf;
                        int c = a << 24 | ((p >> 8) & 0xf) << 16 | ((p >> 4) & 0xf) << 8 | (p & 0xf);
                        int sx = flipX ? width - 1 - col : col;
                        int sy = flipY ? height - 1 - row : row;
                        int dx = sx, dy = sy;
                        if (angle == 90) {
                            dx = sy;
                            dy = width - 1 - sx;
                        } else if (angle == 270) {
                            dx = height - 1 - sy;
                            dy = sx;
                        }
                        argb[dy * outWidth + dx] = c * 0x11;
                    }
                }
                // An image keeps the drawing inside the clip and the target's bounds.
                graphics.drawImage(Image.createRGBImage(argb, outWidth, outHeight, true), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
