/*
 * Reads the app's own declared activities from the package manager, skips this launcher, and shows
 * their labels as a plain list. classNames keeps their class names in the same order, so the
 * position of a tapped row picks the activity to start.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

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
 * Launcher: lists the app's other screens by their titles and opens the one tapped.
 */
public class MainActivity extends ListActivity {
    final List<String> classNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<>();
        try {
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (!info.name.equals(getClass().getName())) {
                    // The name and label are added together, so list row i always matches
                    // classNames index i.
                    classNames.add(info.name);
                    titles.add(info.loadLabel(getPackageManager()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to look up this app's own package is treated as unrecoverable and rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, classNames.get(position)));
    }
}
