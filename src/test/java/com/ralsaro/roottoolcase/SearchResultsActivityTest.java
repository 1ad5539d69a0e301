/*
 * Checks the search screen, which lists loaded build.prop entries whose key contains the query.
 * Each test loads props in one of two ways: it writes a build.prop with
 * BuildPropActivityTest.createBuildProp and starts BuildPropActivity, or it sets
 * BuildPropActivity.propValues directly. It then starts SearchResultsActivity with an
 * ACTION_SEARCH intent through search(). The search reads the props the editor holds, so a search
 * started after edits in the editor shows those edits. After each test, removeBuildProp calls
 * BuildPropActivityTest.restoreBuildProp.
 */
package com.ralsaro.roottoolcase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

public class SearchResultsActivityTest extends AppTestCase {

    @After
    public void removeBuildProp() throws IOException {
        BuildPropActivityTest.restoreBuildProp();
    }

    /**
     * Builds a new SearchResultsActivity for the intent, sets it up fully and returns its list.
     * Because each call makes a new activity, every search shows the props as they are at that
     * moment.
     */
    private static RecyclerView search(Intent intent) {
        SearchResultsActivity activity =
                Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        return (RecyclerView) activity.findViewById(R.id.rv);
    }

    @Test
    public void searchShowsLoadedPropsWhoseKeyHoldsTheQuerySortedByKey() throws IOException {
        // Keys differ in case, and ro.a.name appears twice. The expected rows show that the later
        // line wins (again, not alpha), that ro.other is dropped, and that matching ignores case.
        BuildPropActivityTest.createBuildProp("ro.b.Name=beta", "ro.other=x", "ro.a.name=alpha",
                "ro.a.name=again", "NAME.first=1");
        Robolectric.buildActivity(BuildPropActivity.class).setup();
        // Runs pending work before searching, so the props loaded by the editor are in place.
        idle();

        RecyclerView rv = search(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "name"));
        // Rows are in plain string order: NAME.first sorts before the ro. keys because upper-case
        // N (78) comes before r (114).
        assertEquals(asList("NAME.first=1", "ro.a.name=again", "ro.b.Name=beta"), BuildPropActivityTest.rows(rv));
        // The third row is ro.b.Name. The tint covers the match Name, from offset 5 to offset 9
        // (end exclusive), even though its case differs from the query.
        Spanned key = (Spanned) ((TextView) rv.getChildAt(2).findViewById(R.id.prop_key)).getText();
        ForegroundColorSpan tint = key.getSpans(0, key.length(), ForegroundColorSpan.class)[0];
        assertEquals(5, key.getSpanStart(tint));
        assertEquals(9, key.getSpanEnd(tint));
    }

    @Test
    public void searchFollowsAddsEditsAndDeletesInTheEditor() throws IOException {
        BuildPropActivityTest.createBuildProp("ro.config.ringtone=Oberon.ogg", "ro.config.alarm=Ariel.ogg");
        BuildPropActivity editor = BuildPropActivityTest.start();
        RecyclerView list = BuildPropActivityTest.list(editor);
        // One intent is reused for both searches; each search() call still builds a fresh
        // activity.
        Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "config");

        editor.findViewById(R.id.fab).performClick();
        BuildPropActivityTest.fillDialog("ro.config.notification_sound", "Tethys.ogg");
        BuildPropActivityTest.clickRowAction(list, 0, R.string.action_edit);
        BuildPropActivityTest.fillDialog("ro.config.ringtone", "Umbriel.ogg");
        BuildPropActivityTest.clickRowAction(list, 1, R.string.action_delete);
        BuildPropActivityTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The added key is found, the edited value shows and the deleted row is gone, although
        // every change was made in the editor and none on the search screen.
        assertEquals(asList("ro.config.notification_sound=Tethys.ogg", "ro.config.ringtone=Umbriel.ogg"),
                BuildPropActivityTest.rows(search(query)));

        // This edit gives the row a new key. The search then lists ro.config.ringtone_new and no
        // longer the old key.
        BuildPropActivityTest.clickRowAction(list, 0, R.string.action_edit);
        BuildPropActivityTest.fillDialog("ro.config.ringtone_new", "Miranda.ogg");
        assertEquals(asList("ro.config.notification_sound=Tethys.ogg", "ro.config.ringtone_new=Miranda.ogg"),
                BuildPropActivityTest.rows(search(query)));
    }

    @Test
    public void searchWithoutQueryListsAllAndWithoutLoadedPropsNothing() {
        // No props have been loaded in this test yet, so even a query that every ro. key would
        // match gives no rows.
        assertEquals(0, BuildPropActivityTest.rows(search(new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "ro"))).size());

        // Fills the editor's static props directly, with no build.prop file and no editor
        // activity.
        BuildPropActivity.propValues = new HashMap<>(Collections.singletonMap("ro.a", "1"));
        // An intent without a QUERY extra lists every loaded prop.
        assertEquals(asList("ro.a=1"), BuildPropActivityTest.rows(search(new Intent(Intent.ACTION_SEARCH))));
    }
}
