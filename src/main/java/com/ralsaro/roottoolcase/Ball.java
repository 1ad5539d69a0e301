/*
 * Models a square ball that moves in screen pixels, with y growing downward. Its position lives in
 * bounds and its velocity in pixels per second; advance steps it by velocity divided by the frame
 * rate and remembers the previous center. The corner getters return a Segment from that previous
 * center to a current corner, so a caller can test the path swept during the last frame. Each
 * setter and resetToPaddle sets the previous center equal to the current one, so the next segment
 * starts at the new position. bounds stays an empty rectangle at the origin until resetToPaddle or
 * a setter places it.
 */
package com.ralsaro.roottoolcase;

import android.content.Context;
import android.graphics.RectF;

public class Ball {

    /*   Ball's velocities.  */
    float velocityX;
    /**
     * Negative values move the ball up the screen; getVerticalDirection reports them as -1.
     */
    float velocityY;

    /*   Ball's bounds, measured in pixels.  */
    RectF bounds;

    /*  Ball center, current and from the previous frame. */
    float centerX;
    float centerY;
    /**
     * Start point of every segment the corner getters return.
     */
    float prevCenterX;
    float prevCenterY;

    /*  The time elapsed between frames, in ms.  */
    long frameTimeMs;

    /*   How fast should the ball move, when game begins?  */
    float initialVelocityY;

    /*   Ball should never move faster than this.  */
    float maxSpeed;

    /**
     * Distance from the screen bottom to the ball's bottom edge after resetToPaddle.
     */
    private int paddleOffset; // from bottom of the screen

    /**
     * These defaults are replaced by resource values in the constructor.
     */
    float width = 20, height = 20;
    int radius = 5;

    public Ball(Context ctx, int screenWidth, int screenHeight) {
        frameTimeMs = 9999;
        paddleOffset = ctx.getResources().getInteger(R.integer.paddle_offset);

        width = ctx.getResources().getInteger(R.integer.ball_size);
        height = width;
        radius = ctx.getResources().getInteger(R.integer.ball_radius);

        //use a quarter of screen width as default
        velocityX = screenWidth/4;
        // Negated so the ball starts out moving up, away from the paddle.
        velocityY = -ctx.getResources().getInteger(R.integer.ball_velocity_y);

        initialVelocityY = velocityY;
        // Integer arithmetic truncates before the value is stored: a screenHeight of 1000 gives
        // 666.
        maxSpeed = screenHeight *2/3;

        bounds = new RectF();

        centerX = Math.round(bounds.centerX());
        centerY = Math.round(bounds.centerY());
        prevCenterX = centerX;
        prevCenterY = centerY;
    }

    public RectF getBounds() {
        return bounds;
    }


    /**
     * Only the vertical edges change; the horizontal position is kept.
     */
    public void setBottom(float bot) {
        bounds.bottom = bot;
        bounds.top = bot - height;

        prevCenterX = bounds.centerX();
        prevCenterY = bounds.centerY();
        centerX = bounds.centerX();
        centerY = bounds.centerY();
    }

    public void resetToPaddle(int screenWidth, int screenHeight, boolean gameFinished) {
        // screenWidth / 2 is integer division: 1081 gives 540, so the ball sits 540 - width / 2
        // from the left.
        bounds.left = (screenWidth / 2) - (width / 2);
        bounds.top = screenHeight - paddleOffset -height;
        bounds.right = (screenWidth / 2) + (width / 2);
        bounds.bottom = screenHeight - paddleOffset;

        // Only the vertical speed is restored here; velocityX keeps any growth from
        // accelerateHorizontal.
        if(gameFinished) {
            velocityY = initialVelocityY;
        }

        prevCenterX = bounds.centerX();
        prevCenterY = bounds.centerY();
        centerX = bounds.centerX();
        centerY = bounds.centerY();
    }

    public void advance(long fps) {

        /*   The caller passes frames per second; never treat it as less than 15. */
        fps = Math.max(fps, 15);

        prevCenterX = centerX;
        prevCenterY = centerY;

        // Velocity is in px per second, so dividing by the frame rate gives px per frame: with
        // velocityX 270, 15 fps moves 18 px a frame and 30 fps moves 9 px.
        bounds.left += velocityX/fps;
        bounds.top += velocityY/fps;
        // Right and bottom are rebuilt from left and top, so width and height stay fixed however
        // far the ball moves.
        bounds.right = bounds.left + width;
        bounds.bottom = bounds.top + height;

        // Centers are rounded to whole pixels here, while the setters store the exact centers.
        centerX = Math.round(bounds.centerX());
        centerY = Math.round(bounds.centerY());
    }

    /**
     * Only the sign changes; the horizontal speed keeps its size.
     */
    public void setMovingRight(boolean yes) {
        if(yes){
            velocityX = Math.abs(velocityX);
        }else{
            velocityX = -Math.abs(velocityX);
        }
    }

    public int getRadius() {
        return radius;
    }

    public void setTop(float top) {
        bounds.top = top;
        bounds.bottom = top+height;

        prevCenterX = bounds.centerX();
        prevCenterY = bounds.centerY();
        centerX = bounds.centerX();
        centerY = bounds.centerY();
    }

    public int getVerticalDirection() {
        // A zero velocity counts as moving down.
        return (velocityY < 0)?-1:1;
    }

    public void setRight(float r) {
        bounds.left = r-width;
        bounds.right = r;

        prevCenterX = bounds.centerX();
        prevCenterY = bounds.centerY();
        centerX = bounds.centerX();
        centerY = bounds.centerY();
    }

    public int getHorizontalDirection() {
        return (velocityX < 0)?-1:1;
    }

    public void setLeft(float left) {
        bounds.left = left;
        bounds.right = left+width;

        prevCenterX = bounds.centerX();
        prevCenterY = bounds.centerY();
        centerX = bounds.centerX();
        centerY = bounds.centerY();
    }

    public Segment getTopLeftCorner() {
        return new Segment(prevCenterX,prevCenterY,bounds.left,bounds.top);
    }

    /**
     * Has the same effect as setLeft.
     */
    public void setLeftBound(float left) {
        bounds.left = left;
        bounds.right = left+width;

        prevCenterX = bounds.centerX();
        prevCenterY = bounds.centerY();
        centerX = bounds.centerX();
        centerY = bounds.centerY();
    }

    public Segment getBottomLeftCorner() {
        return new Segment(prevCenterX,prevCenterY,bounds.left,bounds.bottom);
    }

    public Segment getTopRightCorner() {
        return new Segment(prevCenterX,prevCenterY,bounds.right,bounds.top);
    }

    public Segment getBottomRightCorner() {
        return new Segment(prevCenterX,prevCenterY,bounds.right,bounds.bottom);
    }

    /**
     * Picks the corner facing the direction of travel: velocityY -300 with velocityX 200 returns
     * the top right corner.
     */
    public Segment getLeadingCorner() {
        if(getVerticalDirection()==-1){
            if(getHorizontalDirection()==-1){
                return getTopLeftCorner();
            }else{
                return getTopRightCorner();
            }
        }else{
            if(getHorizontalDirection()==-1) {
                return getBottomLeftCorner();
            }else {
                return getBottomRightCorner();
            }
        }
    }

    public void flipVertical() {
        velocityY = -velocityY;
    }

    public void flipHorizontal() {
        velocityX = -velocityX;
    }

    public void accelerateVertical() {
        // Speeds up by 10% until the result would reach maxSpeed, then clamps while keeping the
        // sign: with maxSpeed 666, -620 would become -682, so it is set to -666. A zero velocity
        // stays zero.
        if(Math.abs(velocityY*1.1f) < maxSpeed){
            velocityY *= 1.1f;
        }else{
            velocityY = maxSpeed * Math.signum(velocityY);
        }

    }

    public void accelerateHorizontal() {
        // No cap applies, so repeated calls compound: 200 becomes 240, then 288.
        velocityX *= 1.2f;
    }
}
