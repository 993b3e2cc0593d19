/*
 * The base class for game sprites. It holds the view, position, size taken from the bitmap, and
 * speeds. update and draw are empty hooks for subclasses, and onTouch tests whether a point lies
 * inside the sprite's rectangle, edges included.
 */
package com.albetec.SuperWash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Sprite {
    GameView gameView;
    float x, y;
    float width, height;
    Bitmap bitmap;
    /**
     * Both speeds start at 0 because the constructor does not set them.
     */
    float xSpeed, ySpeed;

    public Sprite(GameView gameView, float setX, float setY, Bitmap bitmap) {
        this.gameView = gameView;
        x = setX;
        y = setY;
        // The size is fixed from the bitmap at construction and is what onTouch tests against.
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        this.bitmap = bitmap;
    }

    protected void update() {
    }

    protected void draw(Canvas canvas) {
    }

    // Returns true when the point lies within the sprite's bounds
    protected boolean onTouch(float thumbX, float thumbY) {
        if ((thumbX >= x) && (thumbX <= x + width) && (thumbY >= y) && (thumbY <= y + height))
            return true;
        else return false;
    }
}
