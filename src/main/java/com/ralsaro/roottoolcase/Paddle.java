/*
 * Tracks a game paddle as a RectF. The constructor reads its size and bottom offset from integer
 * resources and centers it; move follows the x from setTouchX in the direction from setDirection;
 * reset returns it to the start position.
 */
package com.ralsaro.roottoolcase;

import android.content.Context;
import android.graphics.RectF;

public class Paddle {
    public final int DIR_NONE=0;
    public final int DIR_LEFT=1;
    public final int DIR_RIGHT=2;
    private float width;
    private float height;
    private float x;
    private float y;
    private RectF rect;
    private float speed;
    private float touchX;
    private int direction=DIR_NONE;
    private float startX;
    private float startY;
    int screenWidth;

    public Paddle(Context context, int mapWidth, int mapHeight){
        width=context.getResources().getInteger(R.integer.paddle_width);
        height=context.getResources().getInteger(R.integer.paddle_height);
        x=mapWidth/2-width/2;
        y=mapHeight-context.getResources().getInteger(R.integer.paddle_offset);
        startX=x;
        startY=y;
        this.screenWidth=mapWidth;
        rect = new RectF(x, y, x + width, y + height);
        speed=600;
    }

    public RectF getRect(){
        return this.rect;
    }

    public void setTouchX(float x){
        touchX=x;
    }

    public void setDirection(int direction){
        this.direction=direction;
    }

    /**
     * Centers the paddle on the touch x and clamps only the edge it moves toward, e.g. moving
     * right with screen 1080, width 200 and touch 1050 gives 950, pulled back to 880. Only left
     * and right change.
     */
    public void move(long fps){
        if(direction==DIR_LEFT){
            x=touchX-width/2;
            if(x<0) x=0;
        }
        if(direction==DIR_RIGHT){
            x=touchX-width/2;
            if(x+width>screenWidth) x=screenWidth-width;
        }
        rect.left=x;
        rect.right=x+width;
    }

    /**
     * Returns a new rect extended 20 units at the bottom, leaving rect unchanged.
     */
    public RectF getBounds(){
        return new RectF(rect.left, rect.top, rect.right, rect.bottom+20);
    }

    public void reset(){
        rect = new RectF(startX, startY, startX + width, startY + height);
        x=startX;
        y=startY;
    }
}
