/*
 * A falling piece that moves on every update but is drawn only once draw has been called often
 * enough to reach triggerFrameCountThreshold. The delay is counted in draw calls, not in updates.
 */
package com.albetec.SuperWash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class NewFallingPuzzlePiece extends Sprite {
    /**
     * Without an initializer this starts at 0, so the piece does not move until it is set, unlike
     * FallingPuzzlePiece, whose multiplier starts at 1.
     */
    int speedMultiplier;
    int animationFrameCount = 0;
    boolean isTriggered = false;
    int triggerFrameCount = 0;
    int triggerFrameCountThreshold = 0;

    public NewFallingPuzzlePiece(GameView gameView, float setX, float setY, Bitmap piece) {
        super(gameView, setX, setY, piece);
    }

    @Override
    protected void update() {
        animationFrameCount++;
        y += ySpeed * speedMultiplier;
    }

    @Override
    protected void draw(Canvas canvas) {
        // The piece stays hidden until the trigger frame count reaches its threshold
        if ( !(this.isTriggered)) {
            // With a threshold of 3, the first two draws only count and the bitmap first appears
            // on the third draw. A threshold of 0 or 1 shows it on the first draw.
            this.triggerFrameCount++;
            if (this.triggerFrameCount >= triggerFrameCountThreshold) {
                this.isTriggered = true;
            }
        }

        if (this.isTriggered) {
            canvas.drawBitmap(bitmap, x, y, null);
        }
    }
}
