/*
 * The activity builds a two-column grid whose adapter binds one cell per entry of three static
 * arrays. Each cell gets a title, an icon loaded through Glide and a click listener. A click
 * either starts the matching activity or, for the Google Play entry, calls that class's runIntent
 * with this activity. Its parent class names for Up navigation come from the
 * R.array.activity_000_classes resource.
 */
package com.calvonor.ahsanstudio.app354;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The app's home screen and launcher: a grid with one cell per screen of the app. It is the parent
 * that the screens' Up navigation returns to (R.array.activity_000_classes).
 */
public class HomeActivity extends AndromoActivity {
    /**
     * SCREENS, TITLES and ICONS are parallel arrays indexed by grid position. getItemCount uses
     * SCREENS.length, so a shorter TITLES or ICONS array throws on bind for the missing position.
     */
    private static final Class<?>[] SCREENS = {Audioplayer_1587859691_9c722f66b3.class,
            Audioplayer_1587860997_94f669ddcf.class, Googleplay_1587861435_417e4a2f02.class};
    private static final int[] TITLES = {R.string.Audioplayer_1587859691_9c722f66b3_activity_title,
            R.string.Audioplayer_1587860997_94f669ddcf_activity_title, R.string.Googleplay_1587861435_417e4a2f02_title};
    /**
     * The first two entries share the audio icon.
     */
    private static final int[] ICONS = {R.drawable.ic_home_audio, R.drawable.ic_home_audio, R.drawable.ic_home_store};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.home_activity_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout manager is created with a span count of 2.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(new CellAdapter());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.home_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "home";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private class CellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed to
            // create a holder.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_cell, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(TITLES[position]);
            // Glide loads the drawable resource into the cell's ImageView, with HomeActivity as
            // the owner of the request.
            Glide.with(HomeActivity.this).load(ICONS[position]).into((ImageView) holder.itemView.findViewById(R.id.icon));
            // A new listener is set on every bind, so a recycled cell's listener is replaced by
            // one for its new position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Googleplay entry is compared by class and never passed to startActivity;
                    // a new instance's runIntent gets this activity instead.
                    if (SCREENS[position] == Googleplay_1587861435_417e4a2f02.class) {
                        new Googleplay_1587861435_417e4a2f02().runIntent(HomeActivity.this);
                    } else {
                        startActivity(new Intent(HomeActivity.this, SCREENS[position]));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return SCREENS.length;
        }
    }
}
