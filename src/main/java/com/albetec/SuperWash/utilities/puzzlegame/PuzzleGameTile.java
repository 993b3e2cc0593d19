/*
 * A board tile whose position and size are fixed when it is built. draw paints the tile only while
 * isVisible is non-zero, update does nothing, and onTouch hit-tests a point against the tile's
 * rectangle.
 */
package com.albetec.SuperWash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class PuzzleGameTile {
    GameView gameView;
    float x, y;
    float width, height;
    Bitmap bitmap;
    /**
     * An int used as a flag: 0 hides the tile, and any other value shows it.
     */
    int isVisible;
    boolean isEndTile;

    public PuzzleGameTile(GameView gameView, float setX, float setY, Bitmap theBitmap, int theVisibility, boolean theEndTile) {
        this.gameView = gameView;
        x = setX;
        y = setY;
        // The size is taken from the bitmap once, so assigning a different bitmap later does not
        // change the touch area.
        width = theBitmap.getWidth();
        height = theBitmap.getHeight();

        bitmap = theBitmap;
        isVisible = theVisibility;
        isEndTile = theEndTile;
    }

    public boolean onTouch(float thumbXPosition, float thumbYPosition) {
        // The edges are inclusive, so a point exactly at x + width counts as a hit, matching
        // Sprite.onTouch.
        if ((thumbXPosition < x) || (thumbXPosition > x + width) || (thumbYPosition < y) || (thumbYPosition > y + height)) {
            return false;
        }
        else
            return true;
    }

    public void update() {
    }

    public void draw(Canvas canvas) {
        if (isVisible != 0) {
            canvas.drawBitmap(bitmap, x, y, null);
        }
    }
}
