/*
 * Tests the main screen: each card opens its tool, first-start setup runs, and settings, the ROM
 * version and the bloatware list are stored. It also covers the settings file surviving a restart
 * and falling back to defaults when it is missing. Purchase handling is checked through the
 * shouldShowPurchaseDialog extra and BillingService's test switch. MainActivity's static fields
 * settings, prefs and isPremium carry state between activity instances, so the tests set or reset
 * them directly.
 */
package com.ralsaro.roottoolcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.android.vending.billing.BillingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

public class MainActivityTest extends AppTestCase {

    @Test
    public void eachEntryOpensItsTool() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The two arrays are parallel: cards[i] must open tools[i].
        int[] cards = {R.id.card_apps, R.id.card_buildprop, R.id.card_initd, R.id.card_misc, R.id.card_reboot, R.id.card_about};
        Class<?>[] tools = {AppManager.class, BuildPropActivity.class, InitdActivity.class, MiscActivity.class, RebootActivity.class, AboutActivity.class};
        for (int i = 0; i < cards.length; i++) {
            main.findViewById(cards[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass reads the one
            // its own click started.
            assertEquals(tools[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(View.GONE, main.findViewById(R.id.txt_warning).getVisibility());
        // first start: defaults saved, ROM version recorded, bloatware list installed
        assertEquals("OFF", MainActivity.loadPreferences(main).get("INITD"));
        // Build.VERSION.INCREMENTAL is what first start records in the preferences.
        assertEquals(Build.VERSION.INCREMENTAL, MainActivity.prefs.getString("ROM_BUILD_VERSION", "-"));
        // On first start the bloatware list is written to bloatware.json in the files dir, and the
        // test only checks that it is not empty.
        assertTrue(new File(main.getFilesDir(), "bloatware.json").length() > 0);
    }

    @Test
    public void settingsSurviveARestart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(MainActivity.loadPreferences(main).isEmpty());
        MainActivity.settings.put("INITD", "ON");
        MainActivity.savePreferences(main);

        // settings is cleared so that the next onCreate has to refill it from the saved file.
        MainActivity.settings = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("ON", MainActivity.settings.get("INITD"));

        new File(main.getFilesDir(), "roottoolcase.properties").delete();
        Map<String, String> missing = MainActivity.loadPreferences(main);
        // A missing file yields an empty map rather than an error.
        assertTrue(missing.isEmpty());
        assertEquals("OFF", MainActivity.defaultPreferences().get("INITD"));
        // Once the file is gone, the shared settings map is expected to read OFF, the default.
        assertEquals("OFF", MainActivity.settings.get("INITD"));
    }

    @Test
    public void purchaseDialogAnswersUnpaid() {
        Intent intent = new Intent().putExtra("shouldShowPurchaseDialog", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The test's billing answers the purchase as unpaid, so premium stays off and the failure
        // toast shows.
        assertFalse(MainActivity.isPremium);
        assertEquals(main.getString(R.string.toast_purchase_failed), ShadowToast.getTextOfLatestToast());

        // without the extra there is no dialog; a paid state is read on start
        BillingService.setPurchasedForTest(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.isPremium);
    }
}
