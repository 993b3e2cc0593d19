/*
 * A floating score label. Each update counts a frame and moves the label up, and draw paints the
 * number in white with a black shadow at the current position. The bitmap is passed to Sprite, but
 * draw never uses it.
 */
package com.albetec.SuperWash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class AnimatedChainScore extends Sprite {
    int scoreValue;
    /**
     * Counts update calls; nothing in this class reads it or resets it.
     */
    int animationFrameCount;
    Paint textPaint;

    public AnimatedChainScore(GameView gameView, float x, float y, Bitmap bitmap, int scoreValue) {
        super(gameView, x, y, bitmap);

        this.scoreValue = scoreValue;
        this.animationFrameCount = 0;

        this.textPaint = new Paint();
        this.textPaint.setTypeface(gameView.textFont);
        // The base size of 22 is scaled by display density, so a density of 2.0 gives 44-pixel
        // text.
        this.textPaint.setTextSize(this.gameView.getDisplayDensity() * 22.0f);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setShadowLayer(15, 3, 6, Color.BLACK);
    }

    @Override
    protected void update() {
        this.animationFrameCount++;

        // And scrolling up...
        this.y -= 0.5 * this.gameView.getDisplayDensity();
    }

    @Override
    protected void draw(Canvas canvas) {
        canvas.drawText(String.valueOf(this.scoreValue), this.x, this.y, this.textPaint);
    }
}
