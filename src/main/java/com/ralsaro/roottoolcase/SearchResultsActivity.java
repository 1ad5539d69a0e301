/*
 * Builds its result list once in onCreate from BuildPropActivity.propValues. Each matching key and
 * its value are wrapped in a SortableApp, sorted, and handed with the query to a BuildPropAdapter.
 */
package com.ralsaro.roottoolcase;

import android.app.SearchManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Searchable activity of the build.prop editor: shows the loaded properties whose key holds the
 * submitted query, ignoring case, sorted by key.
 */
public class SearchResultsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String query = getIntent().getStringExtra(SearchManager.QUERY);
        // A search intent without a query counts as an empty query, which matches every key and
        // sets an empty title.
        if (query == null)
            query = "";
        setTitle(query);

        List<SortableApp> results = new ArrayList<>();
        // When the editor has no properties loaded, the result list stays empty.
        if (BuildPropActivity.propValues != null) {
            for (Map.Entry<String, String> prop : BuildPropActivity.propValues.entrySet()) {
                if (prop.getKey().toLowerCase().contains(query.toLowerCase())) {
                    SortableApp propApp = new SortableApp();
                    propApp.label = prop.getKey();
                    propApp.value = prop.getValue();
                    results.add(propApp);
                }
            }
        }
        Collections.sort(results, SortableApp.comparatorFor(SortableApp.SortOrder.KEY_ASCENDING));

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        BuildPropAdapter adapter = new BuildPropAdapter(results);
        // The query is passed along with the items it selected.
        adapter.setItems(results, query);
        rv.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen and returns to whatever started it, instead of opening a new
            // one.
            finish();
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
