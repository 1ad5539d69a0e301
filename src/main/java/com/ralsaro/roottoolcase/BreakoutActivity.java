/*
 * Runs a breakout game on a SurfaceView inside an activity, with a banner and an interstitial ad
 * unless MainActivity.isPremium is set. The inner view owns a game thread, started by resume,
 * whose loop runs updatePhysics while not paused, then draw, and times each frame to get the fps
 * value that paddle and ball movement is scaled by. The UI thread turns touches into paddle
 * directions. After a win or loss, touches are tested against the Restart and Quit rectangles that
 * draw last built. Those buttons either act at once, or store the choice in action and show a
 * loaded interstitial whose close handler then carries it out. The activity's onPause and onResume
 * stop and restart the game thread.
 */
package com.ralsaro.roottoolcase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;

public class BreakoutActivity extends Activity {

    /**
     * Records which end-of-game choice is waiting, so onAdClosed can carry it out once the
     * interstitial is dismissed.
     */
    enum ButtonAction { ACTION_RESTART, ACTION_QUIT };
	BreakoutView gameView;
    private InterstitialAd interstitialAd;
    /**
     * Every call to interstitialAd.show() sets this field just before it, so onAdClosed always
     * sees the choice that opened the ad.
     */
    private ButtonAction action = ButtonAction.ACTION_RESTART;

    /**
     * Requests the next interstitial ad, and does nothing for premium users. It is called once
     * from onCreate and again after each ad closes, so a fresh ad can be ready for the next
     * Restart, Quit or Back.
     */
    private void loadAds(){
        if (MainActivity.isPremium) return;
        // The addTestDevice entries make requests from the listed devices receive test ads instead
        // of live ones.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("6CA808506C29D7CBD7775CA26D0C039C").addTestDevice("3A696E25AD476A6EAA59D1C1B94593A6").addTestDevice("B59198E625902CA4D6EF22204B8B3D87").addTestDevice("4E4998035A72806A100C187E64F95F4A").build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onBackPressed(){
        // The super call finishes this activity first, so the ad or AboutActivity then opens over
        // a finishing activity. Once the ad closes, onAdClosed opens AboutActivity as Quit does.
        super.onBackPressed();
        // If no ad has finished loading, this skips waiting and goes straight to AboutActivity.
        if (!MainActivity.isPremium && interstitialAd.isLoaded()){
            action = ButtonAction.ACTION_QUIT;
            interstitialAd.show();
        } else {
            Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
            // CLEAR_TOP brings an AboutActivity already in the task to the front and clears the
            // activities above it, instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Replaces the default activity transition with the app's fade-in and fade-out
            // animations.
            this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The view must exist before the layout is built. Its constructor reads the display size
        // and already subtracts the banner's 50 dp from its playfield height.
        gameView = new BreakoutView(this);
        LinearLayout gameLayout = new LinearLayout(this);
        gameLayout.setOrientation(LinearLayout.VERTICAL);
        if (!MainActivity.isPremium) {
            // The banner sits below the game, in the 50 dp BreakoutView leaves free for it
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId("ca-app-pub-0000000000000000~0000000000");
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("6CA808506C29D7CBD7775CA26D0C039C").addTestDevice("3A696E25AD476A6EAA59D1C1B94593A6").addTestDevice("B59198E625902CA4D6EF22204B8B3D87").addTestDevice("4E4998035A72806A100C187E64F95F4A").build();
            LinearLayout.LayoutParams adViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A height of 0 with weight 1 makes the game view take all the height the wrap_content
            // banner leaves over.
            gameLayout.addView(gameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            gameLayout.addView(mAdView, adViewParams);
            mAdView.loadAd(adRequest);
        } else {
            // Without the banner the game view is the layout's only child and uses the full
            // height, matching the unreduced height in BreakoutView.
            gameLayout.addView(gameView);
        }
        setContentView(gameLayout);
        // The listener is attached before the first loadAds call below, so any ad that is shown
        // reports its close to this handler.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000~0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Carries out the choice stored before show(): Quit goes to AboutActivity, and
                // Restart rebuilds the level exactly as the touch handler does when no ad is
                // available.
                if (action == ButtonAction.ACTION_QUIT) {
                    Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                } else {
                    gameView.buildLevel();
                    // paused is left true, so after a restart the ball waits on the paddle until
                    // the next tap starts play.
                    gameView.gameOver = false;
                }
                // An interstitial is shown once, so a new one is requested right after each close.
                loadAds();
            }
        });
        loadAds();
	}

	@Override  
    protected void onPause() {  
        super.onPause();
        // Stops the game thread and waits for it to finish, so no frame is updated or drawn while
        // the activity is in the background.
        gameView.pause();
    } 

    @Override  
    protected void onResume() {  
        super.onResume(); 
        // onResume follows onCreate, so this is also where the first game thread starts. pause()
        // relies on the thread that this call creates.
        gameView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sound pool holds native audio resources; each new activity loads its own.
        gameView.soundPool.release();
    }
    
    /**
     * Holds all game state, which two threads share: the game thread started by resume() and the
     * UI thread, which delivers touches and runs onAdClosed. buildLevel and draw both synchronize
     * on this view.
     */
    class BreakoutView extends SurfaceView implements Runnable{
    	Thread thread = null;
        SurfaceHolder holder;
        /**
         * Volatile so that the game thread's while loop sees the false written by pause() on the
         * UI thread.
         */
        volatile boolean running;

        /**
         * Starts true, so nothing moves until the first tap. It is set true again whenever a life
         * is lost or the level is won.
         */
        boolean paused = true;
        /**
         * Valid only between lockCanvas and unlockCanvasAndPost in draw(). The drawBanner and
         * button helpers draw through it, so they must only be called from inside draw().
         */
        Canvas canvas;
        Paint paint;

        /**
         * Frames per second of the last measured frame. It stays 0 until the first frame is timed,
         * and is passed to paddle.move and ball.advance.
         */
        long fps;
        private long frameTime;

        /**
         * Playfield size in pixels. height excludes the 50 dp banner when ads are shown, so the
         * bottom-edge test for losing a life uses the visible game area.
         */
        int width;
	    int height;

        Paddle paddle;
        Ball ball;

        /**
         * 22 rows. Each row's array is rebuilt by buildLevel with one cell per token in its
         * pattern row, so row lengths differ (13 to 17 cells).
         */
        GridCell[][] bricks = new GridCell[22][];
        /**
         * Number of real bricks in the level, not counting X placeholders. draw() declares a win
         * when score reaches brickCount * 10.
         */
        int brickCount = 0;
        int bricksLeft = 0;
        /**
         * Total bricks hit since the last buildLevel. It drives both ball speed-ups in onBrickHit.
         */
        int hitCount = 0;

        SoundPool soundPool;
        /**
         * Each id stays -1 until its sound loads. An IOException in the constructor leaves the id
         * of the failing sound and of every later sound at -1.
         */
        int paddleSoundId = -1;
        int wallSoundId = -1;
        int sideSoundId = -1;
        int loseLifeSoundId = -1;
        int explodeSoundId = -1;

        int score = 0;
        int lives = 3;
        /**
         * These defaults are replaced by integer resources in the constructor. popupCornerRadius
         * and brickCornerRadius keep their values.
         */
        int scoreTextSize = 40;
        int headerTextSize = 80;
        int buttonTextSize = 50;
        int popupCornerRadius = 25;
        int brickCornerRadius = 5;

        /**
         * Stay null until draw() first shows an end-of-game popup. draw() assigns them in the same
         * pass that sets gameOver, and onTouchEvent only reads them when gameOver is true.
         */
        RectF restartRect;
        RectF quitRect;

        boolean gameOver = false;
        
        public BreakoutView(Context context) { 
            super(context);
            holder = getHolder(); 
            paint = new Paint();
            // getWindowManager is the enclosing activity's, so the size is the display area
            // available to the app, not this view's measured size.
            Display display = getWindowManager().getDefaultDisplay();
		    Point size = new Point();
	     	display.getSize(size);
		    width = size.x;
            height = size.y;
            // Takes off the same 50 dp that onCreate gives the banner below this view.
            if (!MainActivity.isPremium) height-= dpToPx(50);

		    // Paddle and ball receive the reduced playfield size, so their own limits match the
		    // area that is actually drawn.
		    paddle = new Paddle(context, width, height);
	        ball = new Ball(context, width, height);

            //noinspection deprecation
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

            // All five loads share one try block, so the first asset that fails to open skips the
            // loads after it.
            try{
                AssetManager assetManager = context.getAssets();
                AssetFileDescriptor descriptor;

                // Load our fx in memory ready for use
                descriptor = assetManager.openFd("beep1.ogg");
                // The id returned by load is what soundPool.play uses later. The second argument
                // is the load priority.
                paddleSoundId = soundPool.load(descriptor, 0);

                descriptor = assetManager.openFd("beep2.ogg");
                wallSoundId = soundPool.load(descriptor, 0);

                descriptor = assetManager.openFd("beep3.ogg");
                sideSoundId = soundPool.load(descriptor, 0);

                descriptor = assetManager.openFd("loseLife.ogg");
                loseLifeSoundId = soundPool.load(descriptor, 0);

                descriptor = assetManager.openFd("explode.ogg");
                explodeSoundId = soundPool.load(descriptor, 0);
            }catch(IOException e){
                //Print an error message to the console
                Log.e("error", "failed to load sound files");
            }

            // Reading text sizes from integer resources lets them differ by screen configuration.
            scoreTextSize = context.getResources().getInteger(R.integer.textsize_score);
            headerTextSize = context.getResources().getInteger(R.integer.textsize_header);
            buttonTextSize = context.getResources().getInteger(R.integer.textsize_button);

            // Runs last because it needs width, height and the ball created above.
            buildLevel();
        }

        /**
         * Converts dp to pixels using the horizontal physical density divided by the 160 dpi
         * baseline. For example, xdpi 320 gives 50 dp × 2 = 100 px.
         */
        private int dpToPx(int dp) {
            float xdpi = getResources().getDisplayMetrics().xdpi;
            return Math.round(dp * (xdpi / DisplayMetrics.DENSITY_DEFAULT));
        }

        /**
         * Draws a black rounded box with a 2 px cyan outline, then the text in white, centred on x
         * with its baseline at y. The box is 70 px wider than the text and runs from 1.5 ×
         * textSize above y to 5 × textSize below it, so it also sits behind the two buttons drawn
         * lower down. With textSize 80 it spans y - 120 to y + 400, and the buttons end at y +
         * 260.
         */
        private void drawBanner(String text, int x, int y, int textSize) {
            paint.setColor(Color.argb(255,0,0,0));
            paint.setTextSize(textSize);
            float textWidth = paint.measureText(text);
            RectF bounds = new RectF(x - ((70.0f+textWidth)/2.0f), y - 1.5f*textSize, x + ((70.0f+textWidth)/2.0f),y + 5*textSize);
            canvas.drawRoundRect(bounds, popupCornerRadius, popupCornerRadius, paint);
            paint.setColor(Color.argb(255,0,221,255));
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(bounds, popupCornerRadius, popupCornerRadius, paint);
            // The style goes back to FILL before the text, so later fills in the frame are not
            // drawn as outlines.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(255,255,255,255));
            canvas.drawText(text, x-textWidth/2.0f, y, paint);
        }

        /**
         * Draws the same framed style as drawBanner and keeps the box in restartRect for
         * hit-testing. The box is 50 px wider than the label and runs from textSize above the
         * baseline to 20 px below it.
         */
        private void drawRestartButton(String text, int x, int y, int textSize){
            paint.setColor(Color.argb(255,0,0,0));
            paint.setTextSize(textSize);
            float textWidth = paint.measureText(text);
            restartRect = new RectF(x - ((50.0f+textWidth)/2.0f), y - textSize, x + ((50.0f+textWidth)/2.0f),y+20);
            canvas.drawRoundRect(restartRect, popupCornerRadius, popupCornerRadius, paint);
            paint.setColor(Color.argb(255,0,221,255));
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(restartRect, popupCornerRadius, popupCornerRadius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(255,255,255,255));
            canvas.drawText(text, x-textWidth/2.0f, y, paint);
        }

        /**
         * Like drawRestartButton, but the box width is measured from the word Restart, so both
         * buttons share one width. The label is then measured again for centring.
         */
        private void drawQuitButton(String text, int x, int y, int textSize){
            paint.setColor(Color.argb(255,0,0,0));
            paint.setTextSize(textSize);
            float textWidth = paint.measureText("Restart");
            quitRect = new RectF(x - ((50.0f+textWidth)/2.0f), y - textSize, x + ((50.0f+textWidth)/2.0f),y+20);
            canvas.drawRoundRect(quitRect, popupCornerRadius, popupCornerRadius, paint);
            paint.setColor(Color.argb(255,0,221,255));
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(quitRect, popupCornerRadius, popupCornerRadius, paint);
            paint.setStyle(Paint.Style.FILL);
            textWidth = paint.measureText(text);
            paint.setColor(Color.argb(255,255,255,255));
            canvas.drawText(text, x-textWidth/2.0f, y, paint);
        }

        /**
         * Also resets score, lives, hit count and the ball position, so it serves as the restart for
         * both the touch handler and onAdClosed. It runs on the UI thread while the game thread
         * draws, so it and draw() hold the view's lock.
         */
        public synchronized void buildLevel() {
            // Each string is one row of comma-separated tokens. X is an empty one-column cell. B,
            // W and C are one-column bricks in dark blue, white and cyan, and BB, WW and CC are
            // the two-column versions. Row 0, for example, is 1+1+9×2+1+1 = 22 columns.
            final String[] pattern = {
                    "X, X, BB, BB, BB, BB, BB, BB, BB, BB, BB, X, X",
                    "X, B, BB, BB, BB, BB, BB, BB, BB, BB, BB, B, X",
                    "BB, BB, BB, BB, BB, BB, B, W, W, W, BB, BB, BB",
                    "BB, BB, BB, BB, BB, BB, W, W, W, B, BB, BB, BB",
                    "BB, BB, BB, BB, BB, B, W, W, W, BB, BB, BB, BB",
                    "BB, BB, BB, BB, BB, W, W, W, BB, BB, BB, W, BB",
                    "BB, BB, BB, BB, BB, W, W, W, BB, BB, B, W, W, BB",
                    "BB, BB, BB, BB, BB, W, W, W, BB, BB, W, W, W, BB",
                    "BB, BB, BB, BB, BB, B, W, W, W, BB, W, W, W, B, BB",
                    "BB, BB, BB, BB, BB, W, W, W, W, W, W, W, W, W, B, BB",
                    "BB, BB, BB, BB, B, W, W, W, W, W, W, W, W, W, BB, BB",
                    "BB, BB, BB, BB, W, W, W, W, W, B, W, W, BB, BB, BB",
                    "BB, BB, BB, B, W, W, W, W, W, BB, BB, BB, BB, BB",
                    "BB, BB, BB, W, W, W, W, W, B, BB, BB, BB, BB, BB",
                    "BB, BB, B, W, W, W, W, W, BB, BB, BB, BB, BB, BB",
                    "BB, BB, W, W, W, W, W, B, BB, BB, BB, C, B, C, B, BB",
                    "BB, B, W, W, W, W, W, BB, BB, BB, B, C, C, C, C, C, BB",
                    "BB, W, W, W, W, W, B, BB, BB, BB, BB, C, B, C, B, BB",
                    "BB, B, W, W, W, BB, BB, BB, BB, B, C, C, C, C, C, BB",
                    "BB, BB, W, B, BB, BB, BB, BB, BB, C, B, C, B, BB",
                    "X, B, BB, BB, BB, BB, BB, BB, BB, BB, BB, B, X",
                    "X, X, BB, BB, BB, BB, BB, BB, BB, BB, BB, X, X"
            };

            int x = 0;

            // Puts the ball back at the paddle before the grid is rebuilt.
            ball.resetToPaddle(width, height, true);
            // Integer division, so the grid can fall a few pixels short of the width. For example,
            // 1080 / 22 = 49, and 22 × 49 = 1078.
            int brickSize = width / 22;
            brickCount = 0;

            for (int i = 0; i < 22; i++){
                // group is the items between the commas
                String[] group = pattern[i].replace(" ", "").split(",");

                // A fresh array for every row means a restart throws away all deactivated cells
                // from the last game.
                bricks[i] = new GridCell[group.length];

                // x is the grid column where the next token starts. It restarts at 0 on each row
                // and moves by one or two columns per token.
                x = 0;
                for (int j = 0; j < group.length; j++) {
                    switch (group[j]) {
                        case "X":
                            // The empty cell still fills its array slot and advances x, but it is
                            // not counted in brickCount.
                            bricks[i][j] = new GridCell();
                            x++;
                            break;
                        case "B":
                            bricks[i][j] = new GridCell(i, x, brickSize, 1, brickSize, Color.argb(255, 7, 55, 99));
                            brickCount++;
                            x++;
                            break;
                        case "BB":
                            bricks[i][j] = new GridCell(i, x, brickSize, 2, brickSize, Color.argb(255, 7, 55, 99));
                            brickCount++;
                            x += 2;
                            break;
                        case "W":
                            bricks[i][j] = new GridCell(i, x, brickSize, 1, brickSize, Color.argb(255, 255, 255, 255));
                            brickCount++;
                            x++;
                            break;
                        case "WW":
                            bricks[i][j] = new GridCell(i, x, brickSize, 2, brickSize, Color.argb(255, 255, 255, 255));
                            brickCount++;
                            x += 2;
                            break;
                        case "C":
                            bricks[i][j] = new GridCell(i, x, brickSize, 1, brickSize, Color.argb(255, 0, 221, 255));
                            brickCount++;
                            x++;
                            break;
                        case "CC":
                            bricks[i][j] = new GridCell(i, x, brickSize, 2, brickSize, Color.argb(255, 0, 221, 255));
                            brickCount++;
                            x += 2;
                            break;
                        default:
                            break;
                    }
                }

            }
            // Counters are reset after the grid is built, so brickCount already holds the new
            // level's total.
            bricksLeft = brickCount;
            hitCount = 0;
            score = 0;
            lives = 3;
        }

        /**
         * Called once for each brick that updatePhysics deactivates. Every 20th hit speeds the
         * ball vertically. One horizontal speed-up happens when the hit count reaches half of
         * brickCount, rounded: for example, brickCount 301 gives Math.round(150.5f) = 151.
         */
        void onBrickHit(){
            bricksLeft--;
            hitCount++;

            if (hitCount % 20 == 0){
                ball.accelerateVertical();
            }

            if (hitCount == Math.round(brickCount / 2.0f)){
                ball.accelerateHorizontal();
            }

            // Ten points per brick, so clearing every brick gives exactly brickCount * 10, the
            // value draw() tests for a win.
            score = score + 10;

            soundPool.play(explodeSoundId, 1, 1, 0, 0, 1);
        }

        /**
         * Runs only on the game thread, and only while not paused. It moves the paddle and ball by
         * the last fps, then checks bricks, the paddle, the bottom, the top and the side walls in
         * that order. At most one brick is hit per frame, because the first contact leaves the
         * whole row scan.
         */
        public void updatePhysics() {
		    paddle.move(fps);
            ball.advance(fps);

            // The corner segments are taken after ball.advance, so collisions are tested at the
            // ball's new position.
            Segment ballTopLeftEdge = ball.getTopLeftCorner();
            Segment ballBottomLeftEdge = ball.getBottomLeftCorner();
            Segment ballTopRightEdge = ball.getTopRightCorner();
            Segment ballBottomRightEdge = ball.getBottomRightCorner();

            // only bother looking for a hit if the ball is close to the top
            // When it is moving up (vertical direction -1)
            if (ball.getVerticalDirection() == -1){
                // Is the ball high enough to reach the bricks?
                if (ball.getBounds().top <= bricks[21][5].getBounds().bottom + 10) {
                    // If the ball is in the same row or higher
                    checkRow:
                    for (int i = 21; i >= 0; i--) {
                        // Skips a row when the ball's leading corner is already above that row's
                        // top, leaving only rows the ball is level with.
                        if (!(ball.getLeadingCorner().y1 < bricks[i][5].getBounds().top)) {
                            // Moving left (horizontal direction -1) so check the bricks' right-hand sides
                            if (ball.getHorizontalDirection() == -1) {
                                // Moving left, cells are scanned from right to left, so the brick
                                // nearest the ball's direction of travel is tested first.
                                for (int j = bricks[i].length-1; j >= 0; j--) {
                                    if (bricks[i][j].isActive()) {
                                        // Collision on the bottom
                                        Segment bottom = new Segment(bricks[i][j].getBounds().left,
                                                bricks[i][j].getBounds().bottom, bricks[i][j].getBounds().right,
                                                bricks[i][j].getBounds().bottom);
                                        // Collision on the right
                                        Segment rightSide = new Segment(bricks[i][j].getBounds().right,
                                                bricks[i][j].getBounds().top, bricks[i][j].getBounds().right,
                                                bricks[i][j].getBounds().bottom);

                                        // The bottom face is tested before the side, so a corner
                                        // touching both counts as a vertical bounce.
                                        if (Segment.intersects(bottom, ballTopLeftEdge) ||
                                                Segment.intersects(bottom, ballBottomLeftEdge)){
                                            bricks[i][j].deactivate();
                                            // Moves the ball 2 px clear of the brick, so it cannot
                                            // touch the same edge again in the next frame.
                                            ball.setTop(bricks[i][j].getBounds().bottom+2);
                                            ball.flipVertical();
                                            onBrickHit();
                                            // The label leaves both the cell loop and the row
                                            // loop.
                                            break checkRow;
                                        } else if (Segment.intersects(rightSide, ballTopLeftEdge) ||
                                                Segment.intersects(rightSide, ballBottomLeftEdge)) {
                                            bricks[i][j].deactivate();
                                            ball.setLeft(bricks[i][j].getBounds().right+2);
                                            ball.flipHorizontal();
                                            onBrickHit();
                                            break checkRow;
                                        }
                                    }
                                }
                            } else {
                                // Moving right so check the bricks' left-hand sides
                                for (int j = 0; j < bricks[i].length; j++) {
                                    if (bricks[i][j].isActive()) {
                                        // Collision on the bottom
                                        Segment bottom = new Segment(bricks[i][j].getBounds().left,
                                                bricks[i][j].getBounds().bottom, bricks[i][j].getBounds().right,
                                                bricks[i][j].getBounds().bottom);
                                        // Collision on the left
                                        Segment leftSide = new Segment(bricks[i][j].getBounds().left,
                                                bricks[i][j].getBounds().top, bricks[i][j].getBounds().left,
                                                bricks[i][j].getBounds().bottom);

                                        // Moving right, the right-hand corners lead, so those are
                                        // tested against each brick's bottom face and then its
                                        // left side.
                                        if (Segment.intersects(bottom, ballTopRightEdge) ||
                                                Segment.intersects(bottom, ballBottomRightEdge)){
                                            bricks[i][j].deactivate();
                                            ball.setTop(bricks[i][j].getBounds().bottom+2);
                                            ball.flipVertical();
                                            onBrickHit();
                                            break checkRow;
                                        } else if (Segment.intersects(leftSide, ballTopRightEdge) ||
                                                Segment.intersects(leftSide, ballBottomRightEdge)) {
                                            bricks[i][j].deactivate();
                                            // Puts the ball's right edge 2 px left of the brick
                                            // before reversing.
                                            ball.setRight(bricks[i][j].getBounds().left-2);
                                            ball.flipHorizontal();
                                            onBrickHit();
                                            break checkRow;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Moving down: rows are scanned from the top row (0) downward, using the first
                // row's top minus 10 px as the entry threshold.
                if (ball.getBounds().bottom >= bricks[0][5].getBounds().top - 10) {
                    checkRow:
                    for (int i = 0; i < 22; i++) {
                        // Skips a row when the ball's leading corner is already at or below that
                        // row's bottom.
                        if (!(ball.getLeadingCorner().y1 >= bricks[i][5].getBounds().bottom)) {
                            // Moving left (horizontal direction -1) so check the bricks' right-hand sides
                            if (ball.getHorizontalDirection() == -1) {
                                for (int j = bricks[i].length-1; j >= 0; j--) {
                                    if (bricks[i][j].isActive()) {
                                        // Collision on the top
                                        Segment top = new Segment(bricks[i][j].getBounds().left,
                                                bricks[i][j].getBounds().top, bricks[i][j].getBounds().right,
                                                bricks[i][j].getBounds().top);
                                        // Collision on the right
                                        Segment rightSide = new Segment(bricks[i][j].getBounds().right,
                                                bricks[i][j].getBounds().top, bricks[i][j].getBounds().right,
                                                bricks[i][j].getBounds().bottom);

                                        if (Segment.intersects(top, ballTopLeftEdge) ||
                                                Segment.intersects(top, ballBottomLeftEdge)){
                                            bricks[i][j].deactivate();
                                            // Puts the ball 2 px above the brick's top face, so it
                                            // is clear before the bounce.
                                            ball.setBottom(bricks[i][j].getBounds().top-2);
                                            ball.flipVertical();
                                            onBrickHit();
                                            break checkRow;
                                        } else if (Segment.intersects(rightSide, ballTopLeftEdge) ||
                                                Segment.intersects(rightSide, ballBottomLeftEdge)) {
                                            bricks[i][j].deactivate();
                                            ball.setLeft(bricks[i][j].getBounds().right+2);
                                            ball.flipHorizontal();
                                            onBrickHit();
                                            break checkRow;
                                        }
                                    }
                                }
                            } else {
                                // Moving right so check the bricks' left-hand sides
                                for (int j = 0; j < bricks[i].length; j++) {
                                    if (bricks[i][j].isActive()) {
                                        // Collision on the top
                                        Segment top = new Segment(bricks[i][j].getBounds().left,
                                                bricks[i][j].getBounds().top, bricks[i][j].getBounds().right,
                                                bricks[i][j].getBounds().top);
                                        // Collision on the left
                                        Segment leftSide = new Segment(bricks[i][j].getBounds().left,
                                                bricks[i][j].getBounds().top, bricks[i][j].getBounds().left,
                                                bricks[i][j].getBounds().bottom);

                                        if (Segment.intersects(top, ballTopRightEdge) ||
                                                Segment.intersects(top, ballBottomRightEdge)){
                                            bricks[i][j].deactivate();
                                            ball.setBottom(bricks[i][j].getBounds().top-2);
                                            ball.flipVertical();
                                            onBrickHit();
                                            break checkRow;
                                        } else if (Segment.intersects(leftSide, ballTopRightEdge) ||
                                                Segment.intersects(leftSide, ballBottomRightEdge)) {
                                            bricks[i][j].deactivate();
                                            ball.setRight(bricks[i][j].getBounds().left-2);
                                            ball.flipHorizontal();
                                            onBrickHit();
                                            break checkRow;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Check for ball colliding with paddle
            if (RectF.intersects(paddle.getBounds(), ball.getBounds())) {
                // The side of the paddle that is hit picks the new horizontal direction: a ball
                // centre at or right of the paddle centre goes right, otherwise left.
                ball.setMovingRight(ball.getBounds().centerX() >= paddle.getRect().centerX());
                ball.flipVertical();
                // Puts the ball 2 px above the paddle, so it is not touching the paddle again in
                // the next frame.
                ball.setBottom(paddle.getRect().top - 2);
                soundPool.play(paddleSoundId, 1, 1, 0, 0, 1);
            }

            // check for ball hitting bottom
            if (ball.getBounds().bottom > height){
                ball.flipVertical();
                ball.setBottom(height-2);
                // Losing a life pauses the game and puts the ball and paddle back, so the next tap
                // serves again. At zero lives, draw() shows the game-over popup.
                lives--;
                paused = true;
                ball.resetToPaddle(width, height, false);
                paddle.reset();
                soundPool.play(loseLifeSoundId, 1, 1, 0, 0, 1);
                if (lives == 0){
                    paused = true;
                }
            }

            // Bounce the ball back when it hits the top of screen
            if (ball.getBounds().top < 0){
                ball.flipVertical();
                // The ball is put back at y 22 so it is well inside the top edge.
                ball.setTop(22);
                soundPool.play(wallSoundId, 1, 1, 0, 0, 1);
            }

            // is my ball bouncing off the left?
            if (ball.getBounds().left < 0){
                ball.flipHorizontal();
                // The left edge is put back at x 2 after the bounce.
                ball.setLeftBound(2);
                soundPool.play(sideSoundId, 1, 1, 0, 0, 1);
            }

            // is my ball bouncing off the right?
            if (ball.getBounds().right > width - 20){
                // The right-hand test and reset use the fixed offsets width - 20 and width - 42.
                ball.flipHorizontal();
                ball.setLeftBound(width - 42);
                soundPool.play(sideSoundId, 1, 1, 0, 0, 1);
            }
	    }

        /**
         * Synchronized with buildLevel, so a restart cannot replace the row arrays halfway through
         * a frame. It runs on every loop pass, even while paused, so the score and popups stay on
         * screen.
         */
        public synchronized void draw() {
            // Get a lock on the canvas
            if (holder.getSurface().isValid()){
                // Skipped while the surface is invalid, for example before it is created or after
                // it is destroyed, since there is no canvas to lock.
                canvas = holder.lockCanvas();

                // Fill the screen with black
                canvas.drawColor(Color.argb(255, 0, 0, 0));

                // Choose the brush color for the paddle
                paint.setColor(Color.argb(255, 255, 255, 255));

                // Draw the paddle
                canvas.drawRoundRect(paddle.getRect(), brickCornerRadius, brickCornerRadius, paint);

                // Draw the ball
                canvas.drawCircle(ball.getBounds().centerX(), ball.getBounds().centerY(), ball.getRadius(), paint);

                // Choose the default brush color for the bricks
                paint.setColor(Color.argb(255, 7, 55, 99));

                // Draw the bricks if visible
                for (int i = 0; i < 22; i++) {
                    for (int j = 0; j < bricks[i].length; j++) {
                        try {
                            if (bricks[i][j].isActive()) {
                                // getColor holds the colour passed in buildLevel.
                                paint.setColor(bricks[i][j].getColor());
                                canvas.drawRoundRect(bricks[i][j].getBounds(), brickCornerRadius, brickCornerRadius, paint);
                            }
                        } catch (Exception e) {
                            // Report the failure to Crashlytics and keep drawing
                            Crashlytics.logException(e);
                        }
                    }
                }

                // Draw the score
                paint.setColor(Color.argb(255, 255, 255, 255));

                // Draw the score
                paint.setColor(Color.argb(255, 255, 255, 255));
                paint.setTextSize(scoreTextSize);
                // The baseline sits at y 50, 10 px in from the left.
                canvas.drawText("Score: " + score + "   Lives: " + lives, 10, 50, paint);


                // Has the player cleared the screen?
                if (score == brickCount * 10) {
                    gameOver = true;
                    paused = true;
                    drawBanner("YOU HAVE WON!", width/2, height/2, headerTextSize);
                    drawRestartButton("Restart", width/2, height/2 + Math.round(headerTextSize*1.5f), buttonTextSize);
                    drawQuitButton("Quit", width/2, height/2 + Math.round(headerTextSize*3.0f), buttonTextSize);
                }

                // Has the player lost?
                if (lives <= 0) {
                    gameOver = true;
                    drawBanner("GAME OVER!", width/2, height/2, headerTextSize);
                    drawRestartButton("Restart", width/2, height/2 + Math.round(headerTextSize*1.5f), buttonTextSize);
                    drawQuitButton("Quit", width/2, height/2 + Math.round(headerTextSize*3.0f), buttonTextSize);
                }

                // Show everything we have drawn
                holder.unlockCanvasAndPost(canvas);
            }
        }

        /**
         * Runs on the UI thread. Clearing running lets the loop finish its current pass, and join
         * blocks until the thread has exited.
         */
        public void pause() {
            running = false;
            try {
                thread.join();
            } catch (InterruptedException e) {
                Log.e("Error:", "joining thread");
            }
        }

        /**
         * A Java Thread cannot be started twice, so each resume creates a new one.
         */
        public void resume() {
            running = true;
            thread = new Thread(this);
            thread.start();
        }

        // Handle screen touches for the paddle and the end-of-game buttons
        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            // ACTION_MASK removes the pointer-index bits, so the switch matches the basic action.
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                // Player has touched the screen
                case MotionEvent.ACTION_DOWN:
                	// Only at the end of a game are taps tested against the buttons. Any other tap
                	// clears paused, which serves the ball after a lost life or starts a rebuilt
                	// level.
                	if (paused && (lives == 0 || gameOver)) {
		                // Detect a touch on restart
                		if (gameOver) {
			                if (restartRect.contains(motionEvent.getX(), motionEvent.getY())) {
				                action = ButtonAction.ACTION_RESTART;
				                // With an ad ready, the restart is deferred to onAdClosed.
				                // Otherwise the level is rebuilt at once, and gameOver is cleared
				                // so the next tap starts play.
				                if (!MainActivity.isPremium && interstitialAd.isLoaded()) {
					                interstitialAd.show();
				                } else {
					                buildLevel();
					                gameOver = false;
				                }
			                }
			                // Tested separately from Restart. Both branches act on the same touch
			                // point.
			                if (quitRect.contains(motionEvent.getX(), motionEvent.getY())) {
				                action = ButtonAction.ACTION_QUIT;
				                if (!MainActivity.isPremium && interstitialAd.isLoaded()) {
					                interstitialAd.show();
				                } else {
					                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
					                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					                startActivity(intent);
					                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				                }
			                }
		                }
	                } else {
                        paused = false;
                    }
                    break;
                // Player is moving the finger on the screen
                case MotionEvent.ACTION_MOVE:
	                // A 10 px dead zone around the paddle centre: a finger more than 10 px right
	                // or left sets that direction, and a finger inside the zone sets none.
	                if (motionEvent.getX() > paddle.getRect().centerX() + 10) {
                        paddle.setDirection(paddle.DIR_RIGHT);
                    }
	                if (motionEvent.getX() < paddle.getRect().centerX() - 10) {
                        paddle.setDirection(paddle.DIR_LEFT);
                    }
                    // The finger's x is passed on as well, not only the direction.
                    paddle.setTouchX(motionEvent.getX());
                    if (motionEvent.getX() > paddle.getRect().centerX() - 10 && motionEvent.getX() < paddle.getRect().centerX() + 10) {
                        paddle.setDirection(paddle.DIR_NONE);
                    }
                    break;
                // Player has removed finger from screen
                case MotionEvent.ACTION_UP:
                    // Lifting the finger always stops the paddle.
                    paddle.setDirection(paddle.DIR_NONE);
                    break;
            }

            return true;
        }

        /**
         * Loops until pause() clears running, with no sleep, so the frame rate is set only by how
         * long physics and drawing take.
         */
        @Override
        public void run() {
            while (running) {
                long starttime = System.currentTimeMillis();
                if (!paused) {
                    updatePhysics();
                }
                draw();
                // The frame time covers both physics and drawing, measured in milliseconds.
                frameTime = System.currentTimeMillis() - starttime;
                // Frames under 1 ms leave fps unchanged, which avoids dividing by zero. Integer
                // division means a 16 ms frame gives 1000 / 16 = 62.
                if (frameTime >= 1) {
                    fps = 1000 / frameTime;
                }
            }
        }
    }
}
