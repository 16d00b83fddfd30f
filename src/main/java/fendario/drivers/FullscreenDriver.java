/*
 * Full-screen canvas that forwards painting, visibility changes, key events and pointer events to
 * the game bound through setGame, which must happen before any callback because every handler
 * dereferences it. Vibration uses the standard Display API and runs only while GameBase.vibrateOn
 * is set, and lights do nothing. It also provides a static scanline triangle filler that uses
 * area2 to put the vertices in one winding.
 */
package fendario.drivers;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameBase;

public class FullscreenDriver extends FullCn implements DeviceDriver {

    public GameBase game;

    public void vibrate(int frequency, long duration) {
        if (GameBase.vibrateOn) {
            // The frequency argument is ignored, and the duration is narrowed to int milliseconds
            // for Display.vibrate.
            Display.getDisplay(game).vibrate((int) duration);
        }
    }

    // Fills a triangle one scanline at a time, stepping both edges with integer error terms.
    static public void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {


        int i, xa, xb;
        int t, s;


        // A negative area means the opposite winding, so swapping vertices 1 and 2 makes the area
        // non-negative.
        s = area2(x1, y1, x2, y2, x3, y3);
        if (s < 0) {
            t = x1;
            x1 = x2;
            x2 = t;

            t = y1;
            y1 = y2;
            y2 = t;

        }


        // Rotates the vertices without changing their winding so that vertex 1 is on top; edge a
        // then runs from 1 to 2 and edge b from 1 to 3.
        if (y3 <= y1 && y2 > y3) {
            t = x1;
            x1 = x3;
            x3 = x2;
            x2 = t;

            t = y1;
            y1 = y3;
            y3 = y2;
            y2 = t;
        } else if (y2 < y1) {
            t = x1;
            x1 = x2;
            x2 = x3;
            x3 = t;

            t = y1;
            y1 = y2;
            y2 = y3;
            y3 = t;
        }

        int stopY = (y2 < y3 ? y2 : y3);
        int bottomY = (y2 < y3 ? y3 : y2);

        // 0 means a flat top, so edge a is swapped for 2 to 3 on the first row; 1 means a flat
        // bottom, so the loop ends at stopY; 2 means y2 is reached first, so edge a becomes 2 to
        // 3; 3 means y3 is reached first, so edge b becomes 3 to 2.
        int type = y1 == y2 ? 0 : y2 == y3 ? 1 : y2 < y3 ? 2 : 3;

        i = y1;
        xa = x1;

        int dx = x2 - x1;
        // A zero height is replaced by 1 so the divisions below cannot divide by zero.
        int dy = y2 - y1 == 0 ? 1 : y2 - y1;

        int d2x = dy + dy;
        int d2y_U = 0;

        // Each row adds a whole step plus an error term. For example, dx=7 and dy=3 give dU=2,
        // dNU=2 and d2x=6. The error goes 2, then 4, which is over 3, so x gets one extra pixel
        // and the error drops to -2, then 0. Over three rows x advances 2, 3, 2, which adds up to
        // 7.
        int dU = dx / dy;
        int dV = (dx < 0 ? -1 : 1);
        int dNU = 2 * dV * (dx - dU * dy);

        xb = x1;
        dx = x3 - x1;

        int dyb = y3 - y1 == 0 ? 1 : y3 - y1;

        int d2x_b = dyb + dyb;
        int d2y_Ub = 0;

        int dUb = dx / dyb;
        int dVb = (dx < 0 ? -1 : 1);
        int dNUb = 2 * dVb * (dx - dUb * dyb);


        while (true) {
            if (i >= stopY) {
                if (type == 1) {
                    break;
                }
                if (type == 3) {
                    xb = x3;
                    dx = x2 - x3;
                    dyb = y2 - y3 == 0 ? 1 : y2 - y3;

                    d2x_b = dyb + dyb;
                    d2y_Ub = 0;

                    dUb = dx / dyb;
                    dVb = (dx < 0 ? -1 : 1);
                    dNUb = 2 * dVb * (dx - dUb * dyb);
                } else {
                    xa = x2;
                    dx = x3 - x2;
                    dy = y3 - y2 == 0 ? 1 : y3 - y2;

                    d2x = dy + dy;
                    d2y_U = 0;

                    dU = dx / dy;
                    dV = (dx < 0 ? -1 : 1);
                    dNU = 2 * dV * (dx - dU * dy);
                }
                stopY = bottomY;
                // With type 1, the next time i reaches stopY, which is now the lowest vertex, the
                // loop ends.
                type = 1;
            }
            // Paints a one-pixel-high span from xa to xb inclusive. Rows are drawn from the top
            // vertex down to, but not including, the lowest vertex.
            g.fillRect(xa, i, xb - xa + 1, 1);
            i++;

            xa += dU;
            d2y_U += dNU;
            if (d2y_U > dy) {
                xa += dV;
                d2y_U -= d2x;
            }

            xb += dUb;
            d2y_Ub += dNUb;
            if (d2y_Ub > dyb) {
                xb += dVb;
                d2y_Ub -= d2x_b;
            }

        }

    }

    // Twice the signed area of the triangle; the sign gives the winding order.
    public static final int area2(int x1, int y1, int x2, int y2, int x3, int y3) {
        return (x1 - x3) * (y3 - y2) - (y3 - y1) * (x2 - x3);
    }

    public Image loadImage(String filename) {
        try {
            return Image.createImage(filename);
        } catch (Exception ex) {
            // Any load failure returns null, so callers must check the result.
            return null;
        }
    }

    public void setLights(int rgb, int percent) {
    }

    public void setGame(GameBase gb) {
        game=gb;
    }

   

    public void paint(Graphics g) {
        game.paintSplash(g);
    }

    public void showNotify() {
        game.resumeGame();
    }

    public void hideNotify() {
        game.pauseGame();
    }

    public void keyPressed(int keyCode) {
        game.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        game.keyReleased(keyCode);
    }





   public void pointerPressed(int x, int y)
   {
       game.onPointerPressed(x, y);
   }

    public void pointerReleased(int x, int y)
   {
       game.onPointerReleased(x, y);
   }

    public void pointerDragged(int x, int y)
   {
        game.onPointerDragged(x, y);
   }



}
