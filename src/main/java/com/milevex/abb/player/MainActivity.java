/*
 * Hosts the single screen. onCreate makes sure AppConfig is loaded and LinkOpener is set up, then
 * wires the search field and shows the first list. Every list change builds a new
 * InfoItemsFragment and replaces the one in R.id.container, so only one list exists at a time and
 * nothing goes on the back stack.
 */
package com.milevex.abb.player;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.milevex.abb.AppConfig;
import com.milevex.abb.R;
import com.milevex.abb.WatchActivity;
import com.milevex.abb.fragments.InfoItemsFragment;
import com.milevex.abb.links.LinkOpener;

/**
 * The start: a search field over one InfoItemsFragment. An intent with extras id and title opens that
 * collection, otherwise all local audio shows; the options menu opens the local lists and favourites.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads only while config is null, so a recreated activity keeps settings that were
        // already loaded or changed at runtime.
        if (AppConfig.getInstance().config == null) {
            AppConfig.getInstance().load(this);
        }
        LinkOpener.init(getApplicationContext());
        setContentView(R.layout.activity_main);

        EditText search = findViewById(R.id.search);
        // Only the search action is handled; returning false for any other action leaves it to the
        // field's default handling.
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            show(new InfoItemsFragment(v.getText().toString()));
            return true;
        });

        String id = getIntent().getStringExtra("id");
        String title = getIntent().getStringExtra("title");
        show(id != null && title != null ? new InfoItemsFragment(id, title) : new InfoItemsFragment(InfoItemsFragment.Source.ALL));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each menu item's id and order are the Source ordinal, and its title is R.array.sources
        // at that index, so the array must list its titles in Source order.
        String[] titles = getResources().getStringArray(R.array.sources);
        for (InfoItemsFragment.Source source : InfoItemsFragment.Source.values()) {
            menu.add(Menu.NONE, source.ordinal(), source.ordinal(), titles[source.ordinal()]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Turns the id back into a Source, which works only because onCreateOptionsMenu used
        // ordinals as ids.
        show(new InfoItemsFragment(InfoItemsFragment.Source.values()[item.getItemId()]));
        return true;
    }

    public void openVideo(String id) {
        WatchActivity.start(this, id);
    }

    private void show(Fragment fragment) {
        // commit() is applied later on the main thread, not at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
