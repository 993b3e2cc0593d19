/*
 * A piece sprite that moves down by ySpeed times speedMultiplier on each update while
 * isAllowedToMove is true, and draws its bitmap at its position.
 */
package com.albetec.SuperWash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class FallingPuzzlePiece extends Sprite {
    int animationFrameCounter = 0;
    int speedMultiplier = 1;
    boolean isAllowedToMove = true;

    public FallingPuzzlePiece(GameView gameView, float setX, float setY, Bitmap piece) {
        super(gameView, setX, setY, piece);
    }

    @Override
    protected void update() {
        if (isAllowedToMove) {
            animationFrameCounter++;
            // ySpeed is not set in Sprite's constructor, so it starts at 0 and the piece stays put
            // until something assigns it.
            y += ySpeed * speedMultiplier;
        }
    }

    @Override
    protected void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, x, y, null);
    }
}
