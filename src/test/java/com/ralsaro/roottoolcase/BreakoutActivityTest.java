/*
 * Tests the Breakout game's view and the Segment helper. Each game test builds BreakoutActivity
 * through create() only and advances the game one step by calling updatePhysics. It positions the
 * ball by hand next to a brick, the floor or the paddle, and checks score, lives, pause state and
 * where the ball ends up. Segment tests cover crossing, touching, overlapping and separated line
 * segments.
 */
package com.ralsaro.roottoolcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BreakoutActivityTest extends AppTestCase {

    /**
     * Builds a touch at height 10 with both times 0. Only the x position and the action matter to
     * the paddle.
     */
    static MotionEvent touch(int action, float x) {
        return MotionEvent.obtain(0, 0, action, x, 10, 0);
    }

    @Test
    public void paddleFollowsTheFingerAndTheBallFlies() {
        BreakoutActivity.BreakoutView game = Robolectric.buildActivity(BreakoutActivity.class).create().get().gameView;
        // A new game starts paused, and the first finger-down unpauses it.
        assertTrue(game.paused);
        game.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        assertFalse(game.paused);

        Ball ball = game.ball;
        float top = ball.getBounds().top;
        // Moving to the right edge puts the paddle's right side at width, so the paddle is clamped
        // inside the view.
        game.onTouchEvent(touch(MotionEvent.ACTION_MOVE, game.width - 1));
        game.updatePhysics();
        RectF paddle = game.paddle.getRect();
        assertEquals(game.width, paddle.right, 0.01f);
        // The ball's top gets smaller after a step, so a new ball moves upward.
        assertTrue(ball.getBounds().top < top);
        // the ball keeps its size while it moves
        assertEquals(ball.height, ball.getBounds().height(), 0.01f);

        game.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0));
        game.updatePhysics();
        assertEquals(0, game.paddle.getRect().left, 0.01f);
        // Lifting the finger does not move the paddle, even when the touch is at the far right.
        game.onTouchEvent(touch(MotionEvent.ACTION_UP, game.width - 1));
        game.updatePhysics();
        assertEquals(0, game.paddle.getRect().left, 0.01f);
    }

    @Test
    public void bricksScoreAndTheFloorCostsALife() {
        BreakoutActivity.BreakoutView game = Robolectric.buildActivity(BreakoutActivity.class).create().get().gameView;
        Ball ball = game.ball;
        // The ball is centred 5 units below brick [21][5] and moves up into it. The hit
        // deactivates the brick, adds 10 points and turns the ball downward, which is direction 1.
        GridCell brick = game.bricks[21][5];
        ball.setLeft(brick.getBounds().centerX() - ball.width / 2);
        ball.setTop(brick.getBounds().bottom + 5);
        game.updatePhysics();
        assertFalse(brick.isActive());
        assertEquals(10, game.score);
        assertEquals(1, ball.getVerticalDirection());

        // Putting the ball below the floor and unpausing makes the next step cost a life and pause
        // the game.
        ball.setTop(game.height + 5);
        game.paused = false;
        game.updatePhysics();
        assertEquals(2, game.lives);
        assertTrue(game.paused);
        // the ball waits on the paddle again
        assertEquals(game.height - getPaddleOffset(game), ball.getBounds().bottom, 0.01f);
    }

    @Test
    public void aBallFallingOnABrickBouncesOffItsTopMovingLeftOrRight() {
        for (boolean right : new boolean[]{false, true}) {
            BreakoutActivity.BreakoutView game = Robolectric.buildActivity(BreakoutActivity.class).create().get().gameView;
            Ball ball = game.ball;
            GridCell brick = game.bricks[0][5];
            ball.setLeft(brick.getBounds().centerX() - ball.width / 2);
            // The ball starts 5 units above the top row's brick. flipVertical makes it fall, and
            // each pass of the loop tries one horizontal direction.
            ball.setBottom(brick.getBounds().top - 5);
            ball.flipVertical();
            ball.setMovingRight(right);
            game.updatePhysics();
            assertFalse(brick.isActive());
            assertEquals(10, game.score);
            assertEquals(-1, ball.getVerticalDirection());
            // After the hit the ball moves up again, which is direction -1, and its bottom is set
            // 2 units above the brick's top.
            assertEquals(brick.getBounds().top - 2, ball.getBounds().bottom, 0.01f);
        }
    }

    static int getPaddleOffset(BreakoutActivity.BreakoutView game) {
        return game.getResources().getInteger(R.integer.paddle_offset);
    }

    @Test
    public void segmentsIntersectWhenTheyCrossOrTouch() {
        Segment horizontal = new Segment(0, 0, 10, 0);
        assertTrue(Segment.intersects(horizontal, new Segment(5, -5, 5, 5)));
        assertTrue(Segment.intersects(horizontal, new Segment(10, 0, 10, 5)));
        assertTrue(Segment.intersects(horizontal, new Segment(8, 0, 20, 0)));
        assertFalse(Segment.intersects(horizontal, new Segment(11, 0, 20, 0)));
        assertFalse(Segment.intersects(horizontal, new Segment(0, 1, 10, 1)));
        assertFalse(Segment.intersects(horizontal, new Segment(5, 1, 5, 5)));
    }
}
