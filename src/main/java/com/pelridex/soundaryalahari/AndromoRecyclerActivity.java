/*
 * Builds a grid of section tiles from two parallel resource arrays: class names and titles.
 * onCreate sets the layout and hands both arrays to the inner adapter. The adapter makes one plain
 * text tile per class name. On a tap it starts the activity named by joining the app's package
 * name and that relative class name. Subclasses can supply a different class name list by
 * overriding getSectionClassNames.
 */
package com.pelridex.soundaryalahari;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Screen with a content ad area above a grid that shows one tile per section. Tapping a tile opens
 * that section's activity.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_activity);
        DetachingRecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        // The item count comes from the class names alone, so the titles array needs at least as
        // many entries, because both are indexed by the same position.
        recyclerView.setAdapter(new SectionAdapter(getSectionClassNames(),
                getResources().getStringArray(R.array.section_titles)));
    }

    /**
     * Class names of the sections, relative to the package.
     */
    protected String[] getSectionClassNames() {
        return getResources().getStringArray(R.array.section_class_names);
    }

    private final class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] classNames;
        private final String[] titles;

        SectionAdapter(String[] classNames, String[] titles) {
            this.classNames = classNames;
            this.titles = titles;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView tile = new TextView(parent.getContext());
            // Tiles fill the column width and have a fixed height of 200, which
            // RecyclerView.LayoutParams takes in pixels.
            tile.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
            tile.setGravity(Gravity.CENTER);
            tile.setBackgroundColor(Color.rgb(0x1E, 0x4F, 0x8C));
            tile.setTextColor(Color.WHITE);
            // The subclass is empty because RecyclerView.ViewHolder is abstract and the tile view
            // itself carries everything the adapter needs.
            return new RecyclerView.ViewHolder(tile) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Resolved at bind time, so the listener starts the class for this position; a
            // recycled tile gets a fresh listener on its next bind. Example: relative name
            // "Chapter1" becomes the package name plus ".Chapter1".
            final String className = getPackageName() + "." + classNames[position];
            ((TextView) holder.itemView).setText(titles[position]);
            // The intent names the class directly, with no action to resolve. No check is made
            // that the class exists, so a wrong name only shows up as startActivity throwing
            // ActivityNotFoundException on the tap.
            holder.itemView.setOnClickListener(v ->
                    startActivity(new Intent().setClassName(AndromoRecyclerActivity.this, className)));
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }
    }
}
