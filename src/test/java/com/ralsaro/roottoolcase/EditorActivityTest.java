/*
 * Tests the init.d script editor. The target script is chosen through EditorActivity's static
 * scriptPath, scriptName and isNewScript fields, which openEditor sets before building the
 * activity. The init.d directory is created before each test and removed after it using
 * InitdActivityTest's helpers. The tests cover loading, saving with the FAB, the unsaved-changes
 * prompt on Back, and saving without root.
 */
package com.ralsaro.roottoolcase;

import static com.ralsaro.roottoolcase.InitdActivityTest.INITD;
import static com.ralsaro.roottoolcase.InitdActivityTest.clickDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class EditorActivityTest extends AppTestCase {
    @Before
    public void setUpInitd() {
        InitdActivityTest.createInitd();
    }

    @After
    public void tearDownInitd() {
        InitdActivityTest.removeInitd();
    }

    private static EditorActivity openEditor(String name, boolean isNew) {
        // The statics have to be set before buildActivity, because setup() runs onCreate, which
        // opens the script they name.
        EditorActivity.scriptPath = new File(INITD, name).getPath();
        EditorActivity.scriptName = name;
        EditorActivity.isNewScript = isNew;
        return Robolectric.buildActivity(EditorActivity.class).setup().get();
    }

    private static String read(File file) throws IOException {
        // The bytes are decoded as UTF-8, the charset the tests write with.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void existingScriptIsLoadedEditedAndSavedWithFab() throws IOException {
        File script = new File(INITD, "20tweak");
        Files.write(script.toPath(), "#!/system/bin/sh\necho one\n".getBytes(StandardCharsets.UTF_8));
        EditorActivity activity = openEditor("20tweak", false);
        EditText editor = (EditText) activity.findViewById(R.id.txtScript);
        // The file's trailing newline is not shown in the editor.
        assertEquals("#!/system/bin/sh\necho one", editor.getText().toString());

        String edited = "#!/system/bin/sh\necho 'it''s' \"$HOME\" > /dev/null";
        editor.setText(edited);
        activity.findViewById(R.id.fab).performClick();
        // Saving writes the text verbatim, with quotes and $HOME unexpanded, and adds one trailing
        // newline.
        assertEquals(edited + "\n", read(script));
    }

    @Test
    public void newScriptStartsWithHeaderAndBackOffersToSaveEdits() throws IOException {
        File script = new File(INITD, "99new");
        EditorActivity activity = openEditor("99new", true);
        EditText editor = (EditText) activity.findViewById(R.id.txtScript);
        // A new script starts with a shebang and a comment holding its name, and no file exists
        // until it is saved.
        assertEquals("#!/system/bin/sh\n# 99new\n", editor.getText().toString());
        assertFalse(script.exists());

        editor.append("echo hi");
        activity.onBackPressed();
        // Back with unsaved edits shows a prompt instead of finishing, and Yes saves and then
        // finishes.
        assertFalse(activity.isFinishing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("#!/system/bin/sh\n# 99new\necho hi\n", read(script));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingOrSavingLeavesNoUnsavedChanges() throws IOException {
        Files.write(new File(INITD, "30keep").toPath(), "echo keep\n".getBytes(StandardCharsets.UTF_8));
        EditorActivity activity = openEditor("30keep", false);
        activity.onBackPressed();
        // The test expects no dialog at all, so loading the file must not count as an edit.
        assertNull("loading is no edit", ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
        // Leaving the editor starts the init.d list screen.
        assertEquals(InitdActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity = openEditor("30keep", false);
        ((EditText) activity.findViewById(R.id.txtScript)).append("\necho more");
        activity.findViewById(R.id.fab).performClick();
        activity.onBackPressed();
        // After a FAB save, Back finishes at once without a prompt.
        assertNull("saved edits ask nothing", ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutRootSavingKeepsTheEditorOpenWithItsUnsavedEdits() {
        EditorActivity activity = openEditor("40noroot", true);
        // The property is cleared, so both the FAB save and the prompt's Yes run without root;
        // restoring it in finally keeps the other tests unaffected.
        String su = System.clearProperty("roottoolcase.su");
        try {
            ((EditText) activity.findViewById(R.id.txtScript)).append("echo lost?");
            activity.findViewById(R.id.fab).performClick();
            activity.onBackPressed();
            // A failed save leaves the edits marked unsaved, so Back still prompts.
            assertTrue("the edits are still unsaved", ShadowDialog.getLatestDialog().isShowing());
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        } finally {
            System.setProperty("roottoolcase.su", su);
        }
        assertEquals(activity.getString(R.string.alert_root), ShadowToast.getTextOfLatestToast());
        // The editor stays open and no file is created.
        assertFalse(activity.isFinishing());
        assertFalse(new File(INITD, "40noroot").exists());
    }
}
