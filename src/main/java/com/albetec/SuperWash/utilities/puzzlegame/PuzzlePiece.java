/*
 * A board piece sprite. update moves it according to a direction character, and draw picks one of
 * three renderings. A selected piece always shows its full bitmap. An unselected piece of type 11
 * plays a shrink animation from a bitmap array. Any other unselected piece is drawn only while
 * isAllowedToDisplay is true.
 */
package com.albetec.SuperWash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class PuzzlePiece extends Sprite {
    int puzzlePieceType;
    /**
     * 'a', 'd', 'w' and 's' move the piece left, right, up and down by xSpeed or ySpeed per
     * update; the initial 'x' or any other character leaves it still.
     */
    char moveDirection;
    boolean isSelected, isAllowedToAnimateShrinkage = false, isAllowedToDisplay = true;
    boolean wasChanged = false;
    int animationFrameCount;
    /**
     * Indexed by animationFrameCount. Starting from 0, the first animated draw uses frame 1 and
     * the count holds at 15, so the array needs at least 16 entries.
     */
    Bitmap[] bitmapShrink;
    /**
     * realWidth is not set in the constructor and stays 0 until assigned. draw centres the piece
     * with it on both axes, which assumes a square piece.
     */
    int realWidth, originalPuzzlePieceType;
    int transformDirection;
    Paint paint;

    public PuzzlePiece(GameView gameView, float setX, float setY, Bitmap bitmap, Bitmap[] shrinkBitmaps, int pieceType) {
        super(gameView, setX, setY, bitmap);

        bitmapShrink = shrinkBitmaps;
        puzzlePieceType = pieceType;
        moveDirection = 'x';
        isSelected = false;
        animationFrameCount = 0;
        originalPuzzlePieceType = 0;
        transformDirection = 0;

        paint = new Paint();
        paint.setAntiAlias(false);
    }

    @Override
    protected void update() {
        if (moveDirection == 'a') {
            x -= xSpeed;
        }
        if (moveDirection == 'd') {
            x += xSpeed;
        }
        if (moveDirection == 'w') {
            y -= ySpeed;
        }
        if (moveDirection == 's') {
            y += ySpeed;
        }
    }

    @Override
    protected void draw(Canvas canvas) {
        if ( !(isSelected)) {
            // An unselected type-11 piece is not drawn at all until isAllowedToAnimateShrinkage is
            // set.
            if (puzzlePieceType != 11) {

                // ...not type 11, so just draw it...
                if (isAllowedToDisplay) {
                    canvas.drawBitmap(bitmap, x, y, paint);
                }
            } else {

                // ...type 11, so animate shrinking the piece away
                if (isAllowedToAnimateShrinkage) {

                    // ...advance the shrink animation, up to 15 frames
                    if (animationFrameCount < 15) {
                        animationFrameCount++;
                    }

                    float tempX = x;
                    float tempY = y;

                    // Center the shrunken bitmap within the piece's original size
                    float adjustedTopX = (realWidth - bitmapShrink[animationFrameCount].getWidth()) / 2;
                    float adjustedTopY = (realWidth - bitmapShrink[animationFrameCount].getHeight()) / 2;

                    canvas.drawBitmap(bitmapShrink[animationFrameCount], tempX + adjustedTopX, tempY + adjustedTopY, paint);
                }
            }

        }
        else {
            // A selected piece draws its full bitmap whatever its type or isAllowedToDisplay.
            canvas.drawBitmap(bitmap, x, y, paint);
        }
    }
}
