/*
 * Keeps a filtered and, when located, distance-sorted view of a fixed POI list for a ListView.
 * Every input change rebuilds shown from pois in refresh and then notifies the list: the search
 * text through the Filter, the folder data, the location, the located flag, and release. shown is
 * therefore always derived and never edited directly. When both a location and the located flag
 * are set, refresh sorts by great-circle distance and getView prints it; otherwise the source
 * order stays. Row taps go to the selection listener.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jgdelval.rutando.viaVerde.R;

import geometry.Point;
import session.Poi;
import util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The rows of a guide's POI list, in the given order, narrowed by the search text (in the name,
 * ignoring case) and the combo folder. Once located, each row shows its distance and the nearest
 * come first.
 */
public class PoiAdapter extends BaseAdapter implements Filterable {
    public interface SelectionListener {
        void onPoiSelected(PoiAdapter sender, Poi poi);
    }

    /**
     * The caller's list, kept by reference, so release clears the caller's list too.
     */
    private final List pois;
    private final int order;
    private final Activity activity;
    /**
     * Rebuilt whole by refresh; getCount, getItem and getView read only this.
     */
    private List shown;
    /**
     * Lower-cased; the empty string matches every name, since every string contains it.
     */
    private String query = "";
    private String comboData = "";
    private Point location;
    private boolean located;
    private SelectionListener selectionListener;

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is done in refresh, so the background step returns nothing, and
            // publishResults only records the text on the main thread.
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            query = (constraint != null) ? constraint.toString().toLowerCase(Locale.ROOT) : "";
            refresh();
        }
    };

    public PoiAdapter(List pois, int order, Activity activity) {
        this.pois = pois;
        this.order = order;
        this.activity = activity;
        // Starts as every POI in the given order, which is what the empty query and empty folder
        // would give.
        shown = new ArrayList(pois);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Empty data shows all folders.
     */
    public void setComboFilter(String data) {
        comboData = (data != null) ? data : "";
        refresh();
    }

    public void setLocation(Point location) {
        this.location = location;
        refresh();
    }

    public void setLocated(boolean located) {
        this.located = located;
        refresh();
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void release() {
        pois.clear();
        refresh();
    }

    private boolean showsDistance() {
        // Distances need both a fix and the located flag; either alone keeps the source order and
        // hides the distance views.
        return located && (location != null);
    }

    private void refresh() {
        ArrayList list = new ArrayList();
        for (Object o : pois) {
            Poi poi = (Poi) o;
            // Both tests must pass: the name contains the query, and the folder equals the
            // selected data unless that data is empty.
            if (poi.getName().toLowerCase(Locale.ROOT).contains(query)
                    && (comboData.isEmpty() || comboData.equals(poi.folder))) {
                list.add(poi);
            }
        }
        if (showsDistance()) {
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object left, Object right) {
                    int c = Double.compare(distance((Poi) left), distance((Poi) right));
                    // Equal distances fall back to the POI order rule, so POIs at the same spot
                    // get a fixed order.
                    return (c != 0) ? c : ((Poi) left).compareByOrder((Poi) right, order);
                }
            });
        }
        shown = list;
        notifyDataSetChanged();
    }

    /**
     * Metres from the location, along the great circle.
     */
    private double distance(Poi poi) {
        double lat1 = Math.toRadians(location.y);
        double lat2 = Math.toRadians(poi.lat);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(poi.lon - location.x);
        // Haversine: e.g. 0.01 degrees of latitude at the same longitude gives dLat about 0.000175
        // rad, a about 7.6e-9, and a result of about 1112 m.
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        // 6371000 is the mean Earth radius in metres, so the result is in metres.
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids change whenever refresh reorders or narrows the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row; every field is set again below, so nothing from its old POI
        // remains.
        View row = (convertView != null) ? convertView : activity.getLayoutInflater().inflate(R.layout.poi_list_row, parent, false);
        final Poi poi = (Poi) shown.get(position);
        ViewUtils.setText(row.findViewById(R.id.poiName), poi.getName());
        TextView distanceView = row.findViewById(R.id.poiDistance);
        ViewUtils.setVisible(distanceView, showsDistance());
        if (showsDistance()) {
            double metres = distance(poi);
            // Under 1000 m shows whole metres, otherwise kilometres to one decimal: 556.0 becomes
            // 556 m, and 1111.9 becomes 1.1 km.
            ViewUtils.setText(distanceView, (metres < 1000) ? String.format(Locale.ENGLISH, "%d m", Math.round(metres))
                    : String.format(Locale.ENGLISH, "%.1f km", metres / 1000));
        }
        // A new listener on each bind ties a recycled row to this position's POI. The listener
        // field is read at tap time, so a later setSelectionListener also applies to rows already
        // shown.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListener != null) {
                    selectionListener.onPoiSelected(PoiAdapter.this, poi);
                }
            }
        });
        return row;
    }
}
