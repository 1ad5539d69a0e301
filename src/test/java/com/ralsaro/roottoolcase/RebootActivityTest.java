/*
 * Tests the reboot screen by clicking its cards and comparing the shell commands in deviceLog.
 * Plain reboot, soft reboot and power-off run without confirmation, while fastboot and safe mode
 * first ask. It also checks that nothing runs without root and that the no-root toast appears.
 */
package com.ralsaro.roottoolcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class RebootActivityTest extends AppTestCase {

    @Test
    public void cardsRebootTheDevice() throws Exception {
        RebootActivity reboot = Robolectric.buildActivity(RebootActivity.class).setup().get();
        reboot.findViewById(R.id.card_reboot).performClick();
        reboot.findViewById(R.id.card_soft_reboot).performClick();
        reboot.findViewById(R.id.card_poweroff).performClick();
        idle();
        // The commands appear in click order; a soft reboot sends both "killall zygote" and "pkill
        // zygote", and power-off is "reboot -p".
        assertEquals(Arrays.asList("reboot", "killall zygote", "pkill zygote", "reboot -p"), deviceLog());
        // a busy dialog stays up while the device goes down
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bootloaderAndSafeModeAskFirst() throws Exception {
        RebootActivity reboot = Robolectric.buildActivity(RebootActivity.class).setup().get();
        reboot.findViewById(R.id.card_fastboot).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Answering No to the fastboot prompt sends no command at all.
        assertTrue(deviceLog().isEmpty());

        reboot.findViewById(R.id.card_safemode).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Safe mode sets its persistent property first and then restarts zygote with the same pair
        // of commands a soft reboot uses.
        assertEquals(Arrays.asList("setprop persist.sys.safemode 1", "killall zygote", "pkill zygote"), deviceLog());

        // without root nothing runs and the user is told
        String su = System.clearProperty("roottoolcase.su");
        try {
            reboot.findViewById(R.id.card_reboot).performClick();
            idle();
            assertFalse(deviceLog().contains("reboot"));
            assertEquals(reboot.getString(R.string.widget_toast_noroot), ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("roottoolcase.su", su);
        }
    }
}
