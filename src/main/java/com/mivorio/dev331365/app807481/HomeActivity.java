/*
 * Builds the launcher list from the activities the app's package declares, leaving itself out, and
 * opens the tapped one by class name. The screens list and the titles given to the adapter are
 * filled in step, so a row's position is also the index of the class name it opens.
 */
package com.mivorio.dev331365.app807481;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: the list of the app's other screens, each opened with a tap. It is the
 * parent that the screens navigate up to.
 */
public class HomeActivity extends ListActivity {
    private final List<String> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<>();
        try {
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Leaving this activity out keeps the list from offering to open itself.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info.name);
                    titles.add(info.loadLabel(getPackageManager()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the running app's own package; a failure ends in a crash rather
            // than an empty list.
            throw new IllegalStateException(e);
        }
        setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        // setClassName with this context looks the class up inside the app's own package.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
