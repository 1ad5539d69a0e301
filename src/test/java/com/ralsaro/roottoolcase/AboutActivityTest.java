/*
 * Robolectric tests of the About screen. They cover the version label, the image tap that starts
 * BreakoutActivity and the ads-disabled text that sends a non-premium user to MainActivity's
 * purchase dialog. They also cover the timed flash of the icon label.
 */
package com.ralsaro.roottoolcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class AboutActivityTest extends AppTestCase {

    @Test
    public void showsVersionOpensGameAndLeadsToPurchase() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.app_name) + " V1.0",
                ((TextView) about.findViewById(R.id.txt_version)).getText().toString());

        about.findViewById(R.id.imgAbout).performClick();
        assertEquals(BreakoutActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // no ad ever loads: the ads-disabled text shows and a tap on it asks for the purchase
        TextView adsDisabled = (TextView) about.findViewById(R.id.txtAdDisabled);
        assertEquals(View.VISIBLE, adsDisabled.getVisibility());
        // A down event followed by an up event makes a tap, which must start MainActivity with the
        // purchase extra and finish About.
        adsDisabled.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        adsDisabled.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent purchase = shadowOf(about).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), purchase.getComponent().getClassName());
        assertTrue(purchase.getBooleanExtra("shouldShowPurchaseDialog", false));
        assertTrue(about.isFinishing());

        // With premium set, a newly built About screen hides the ads-disabled text.
        MainActivity.isPremium = true;
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.txtAdDisabled).getVisibility());
    }

    @Test
    public void iconLabelFlashesWithoutBlockingTheMainThread() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View label = about.findViewById(R.id.txt_icon);
        // Advancing the main looper's clock runs delayed steps without sleeping: at 3500 ms the
        // label must show, and 600 ms later it must be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // the label shows while it flashes, and hides once the flash is over
        assertEquals(View.VISIBLE, label.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, label.getVisibility());
    }
}
