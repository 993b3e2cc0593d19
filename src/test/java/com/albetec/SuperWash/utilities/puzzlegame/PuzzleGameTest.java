/*
 * Checks the puzzle game's sprites against a GameView: movement by speed and direction, touch
 * bounds, the shrink animation of a cleared piece, falling and newly triggered pieces, and the
 * rising chain score. Drawing is observed through RecordingCanvas, which keeps each bitmap passed
 * to drawBitmap instead of painting it.
 */
package com.albetec.SuperWash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PuzzleGameTest
{
	/**
	 * JUnit creates a new test instance for each test, so each test gets its own GameView.
	 */
	private final GameView gameView = new GameView(RuntimeEnvironment.getApplication());

	/** A canvas that keeps the bitmaps drawn on it. */
	private static class RecordingCanvas extends Canvas
	{
		final List<Bitmap> drawn = new ArrayList<>();

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint)
		{
			drawn.add(bitmap);
		}
	}

	private static Bitmap bitmap(int size)
	{
		return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void piecesMoveByTheirSpeedInTheirDirectionAndAreTouchedInsideTheirBounds()
	{
		PuzzlePiece piece = new PuzzlePiece(gameView, 100, 100, bitmap(10), new Bitmap[0], 1);
		piece.xSpeed = 4;
		piece.ySpeed = 3;
		// No moveDirection is set yet, so the speeds alone move nothing.
		piece.update();
		assertEquals(100f, piece.x, 0f);

		piece.moveDirection = 'a';
		piece.update();
		piece.moveDirection = 's';
		piece.update();
		// 'a' moves left by xSpeed and 's' moves down by ySpeed: 100 - 4 = 96 and 100 + 3 = 103.
		assertEquals(96f, piece.x, 0f);
		assertEquals(103f, piece.y, 0f);
		// Touch bounds include the far edge: x from 96 to 96 + 10 = 106 and y up to 103 + 10 =
		// 113, so 107 misses.
		assertTrue(piece.onTouch(106, 113));
		assertFalse(piece.onTouch(107, 113));
	}

	@Test
	public void aClearedPieceShrinksThroughItsFramesAndStopsAtTheLast()
	{
		Bitmap[] frames = new Bitmap[16];
		for (int i = 0; i < frames.length; i++)
		{
			// Frame i is 16 - i pixels square, each one smaller than the frame before.
			frames[i] = bitmap(16 - i);
		}
		PuzzlePiece piece = new PuzzlePiece(gameView, 0, 0, bitmap(16), frames, 11);
		RecordingCanvas canvas = new RecordingCanvas();
		piece.draw(canvas);
		// Nothing is drawn until shrinking is allowed.
		assertTrue(canvas.drawn.isEmpty());

		piece.isAllowedToAnimateShrinkage = true;
		for (int i = 0; i < 20; i++)
		{
			piece.draw(canvas);
		}
		// The first allowed draw shows frame 1 and each draw advances one frame; from the 15th
		// draw on, frame 15 repeats.
		assertSame(frames[1], canvas.drawn.get(0));
		assertSame(frames[15], canvas.drawn.get(14));
		assertSame(frames[15], canvas.drawn.get(19));
	}

	@Test
	public void fallingPiecesFallOnlyWhenAllowedAndNewOnesShowOnceTriggered()
	{
		FallingPuzzlePiece falling = new FallingPuzzlePiece(gameView, 0, 0, bitmap(8));
		falling.ySpeed = 5;
		falling.speedMultiplier = 2;
		falling.update();
		falling.isAllowedToMove = false;
		falling.update();
		// One update moves the piece by ySpeed 5 times the multiplier 2, to y 10; with
		// isAllowedToMove false, the next update leaves it there.
		assertEquals(10f, falling.y, 0f);

		NewFallingPuzzlePiece newPiece = new NewFallingPuzzlePiece(gameView, 0, 0, bitmap(8));
		newPiece.triggerFrameCountThreshold = 3;
		RecordingCanvas canvas = new RecordingCanvas();
		newPiece.draw(canvas);
		newPiece.draw(canvas);
		assertTrue(canvas.drawn.isEmpty());
		newPiece.draw(canvas);
		// The piece stays hidden for two draws and shows on the third, matching the threshold of
		// 3.
		assertEquals(1, canvas.drawn.size());
	}

	@Test
	public void aChainScoreRisesHalfADensityPerFrame()
	{
		AnimatedChainScore score = new AnimatedChainScore(gameView, 50, 200, bitmap(4), 300);
		score.update();
		score.update();
		// Two updates lift the score by one display density, half a density each.
		assertEquals(200f - gameView.getDisplayDensity(), score.y, 0.001f);
	}
}
