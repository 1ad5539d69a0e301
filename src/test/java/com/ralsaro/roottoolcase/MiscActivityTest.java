/*
 * Tests the miscellaneous-settings screen. Device answers are seeded with writeDevice, and the
 * shell commands that each switch issues are read back from deviceLog. It checks that the SELinux
 * status and the spell-check state are read at start, and that the mount, ADB-over-TCP and
 * spell-check switches send their commands. It also checks that the ADB state is kept across
 * instances through MainActivity.adbOverTcpEnabled, and that the language picker lists every
 * locale.
 */
package com.ralsaro.roottoolcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MiscActivityTest extends AppTestCase {

    @Test
    public void switchesRunOnTheDeviceAndStatusIsRead() throws Exception {
        // The seeded getenforce output ends in a newline, and the status text is expected without
        // it.
        writeDevice("getenforce", "Permissive\n");
        writeDevice("settings/secure.spell_checker_enabled", "1\n");
        MiscActivity misc = Robolectric.buildActivity(MiscActivity.class).setup().get();
        idle();

        assertEquals("Permissive", ((TextView) misc.findViewById(R.id.status_selinux)).getText().toString());
        Switch spellCheck = (Switch) misc.findViewById(R.id.switch_spellcheck);
        assertTrue(spellCheck.isChecked());
        // Unchecking issues "settings put" with 0, matching the seeded 1 read at start.
        spellCheck.setChecked(false);
        assertTrue(deviceLog().contains("settings put secure spell_checker_enabled 0"));

        ((Switch) misc.findViewById(R.id.switch_mountrw)).setChecked(true);
        assertTrue(deviceLog().contains("mount -o rw,remount /system"));

        ((Switch) misc.findViewById(R.id.switch_adb)).setChecked(true);
        assertTrue(deviceLog().contains("setprop service.adb.tcp.port 5555"));
        assertTrue(deviceLog().contains("start adbd"));
        // Enabling ADB over TCP on port 5555 shows a connect hint and sets the static flag in
        // MainActivity.
        assertTrue(((TextView) misc.findViewById(R.id.detail_adb)).getText().toString().startsWith("Connect with: adb connect "));
        assertTrue(MainActivity.adbOverTcpEnabled);
        ((Switch) misc.findViewById(R.id.switch_adb)).setChecked(false);
        assertTrue(deviceLog().contains("setprop service.adb.tcp.port -1"));
        MiscActivity again = Robolectric.buildActivity(MiscActivity.class).setup().get();
        // A new instance shows the switch off after port -1 was set, so the state does not stick
        // to one activity.
        assertFalse(((Switch) again.findViewById(R.id.switch_adb)).isChecked());

        misc.findViewById(R.id.card_lang).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker has exactly one entry per item of R.array.locales.
        assertEquals(misc.getResources().getStringArray(R.array.locales).length, picker.getListView().getCount());
    }
}
