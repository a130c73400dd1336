/*
 * Shows one row per catalog entry, each bound to that entry's shared DownloadTask, and turns row
 * actions into task calls or the opening of the guide. Row holders are made on demand and all kept
 * in holders, so onDestroyView can unbind every one. At most one row is tracked as swiped open. A
 * swipe starting on another row closes it, and closing it or its swipe ending clears the record.
 */
package app.ui.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jgdelval.rutando.viaVerde.R;

import app.MainActivity;
import catalog.GuideCatalog;
import fragment.BaseFragment;
import g2.ItemActionListener;
import n2.ItemHolder;
import session.DownloadTask;
import y1.MapItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The home list: one row a guide package of the catalog, to download, open, delete or cancel.
 */
public class MapListFragment extends BaseFragment implements ItemActionListener {
    private ListView listView;
    private List entries;
    private MapItem mapItem;
    /**
     * Every holder ever made, including those whose views are now recycled, so none is missed on
     * unbind.
     */
    private final ArrayList holders = new ArrayList();
    /**
     * The one row left swiped open, or null.
     */
    private MapDownloadViewHolder openHolder;

    @Override
    protected String getScreenName() {
        return "MapListFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHeaderVisibility(View.VISIBLE);
        entries = ((MainActivity) getActivity()).getCatalog().getEntries();
        mapItem = new MapItem(getActivity());
        listView = new ListView(getActivity());
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public Object getItem(int position) {
                return entries.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                MapDownloadViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_download_row, parent, false);
                    // A holder is made once per inflated row and stored as its tag, so a recycled
                    // view is rebound rather than rebuilt.
                    holder = new MapDownloadViewHolder(convertView, mapItem);
                    holder.setActionListener(MapListFragment.this);
                    convertView.setTag(holder);
                    holders.add(holder);
                } else {
                    holder = (MapDownloadViewHolder) convertView.getTag();
                }
                // Rebinds to the task of the current position; an entry returns the same task
                // object every time.
                holder.bindTask(((GuideCatalog.Entry) entries.get(position)).getDownloadTask());
                return convertView;
            }
        });
        return listView;
    }

    @Override
    public void onDestroyView() {
        for (Object holder : holders) {
            ((ItemHolder) holder).unbind();
        }
        holders.clear();
        openHolder = null;
        super.onDestroyView();
    }

    @Override
    public void onItemAction(ItemHolder holder, int action) {
        // The position is found from the row's view when the action happens, since a recycled
        // holder may have shown other entries before.
        GuideCatalog.Entry entry = (GuideCatalog.Entry) entries.get(listView.getPositionForView(holder.itemView));
        DownloadTask task = entry.getDownloadTask();
        switch (action) {
            // Actions 2 and 3 start the download and open the guide, with Back leading here; 10
            // and 11 first close the swiped row, then delete or cancel.
            case 2:
                task.download();
                break;
            case 3:
                showGuide(entry, false);
                break;
            case 10:
                closeRow(holder);
                task.delete();
                break;
            case 11:
                closeRow(holder);
                task.cancel();
                break;
        }
    }

    private void closeRow(ItemHolder holder) {
        ((MapDownloadViewHolder) holder).setSwipeOpen(false, true);
        if (openHolder == holder) {
            openHolder = null;
        }
    }

    /**
     * Closes the row that is open when another starts to swipe.
     */
    @Override
    public void onSwipeStarted(ItemHolder holder) {
        if ((openHolder != null) && (openHolder != holder)) {
            openHolder.setSwipeOpen(false, true);
        }
    }

    @Override
    public void onSwipeChanged(ItemHolder holder, boolean open) {
        // Records only the latest open row. A close clears the record only when it comes from that
        // row, so a stale close can't clear a newer one.
        if (open) {
            openHolder = (MapDownloadViewHolder) holder;
        } else if (openHolder == holder) {
            openHolder = null;
        }
    }
}
