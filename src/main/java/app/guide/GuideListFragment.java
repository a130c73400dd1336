/*
 * Shows one guide's points of interest as a list that can be searched, filtered through combo
 * views and ordered by position in a "near me" mode; selecting an entry that has its own guide
 * opens that guide. setupView opens a GuideSession through guideManager, registers guideListener
 * and starts loading while a fading loading frame is shown. The listener's callbacks hide the
 * "near me" button for simulated data, pick the combo list key, and, when a fix arrives, build a
 * PoiAdapter and call refreshAdapter. The near-me toggle asks for location permission when needed
 * and sends LocatingOverlay updates into the adapter. onDestroyView closes the session and
 * releases the adapter and the combo views.
 */
package app.guide;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.jgdelval.rutando.jg.JGView_00.JGComboView;
import com.jgdelval.rutando.viaVerde.R;

import adapters.PoiAdapter;
import catalog.GuideCatalog;
import fragment.BaseFragment;
import fragment.ComboListener;
import geometry.Point;
import locating.LocatingOverlay;
import locating.OverlayListener;
import location.GeoFix;
import session.ComboItem;
import session.DownloadTask;
import session.GuideListener;
import session.GuideListenerAdapter;
import session.GuideSession;
import session.Poi;
import settings.AppSettings;
import util.GuideData;
import util.ListUtils;
import util.Localizer;
import util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GuideListFragment extends BaseFragment {
    public static GuideListFragment newInstance() {
        return new GuideListFragment();
    }

    /**
     * Set only when setupView gets a non-null view and entry; while it is null, launchGuideFor
     * does nothing.
     */
    private GuideCatalog.Entry guideConfig;
    private GuideSession guideSession;
    private ImageView logoView;
    private ProgressBar loadingView;
    private View loadingFrame;
    private View nearMeView;
    private TextView nearMeTitle;
    private ImageButton hideKeyboardButton;
    private View locatingView;

    /**
     * Session callbacks; this listener is added in setupView before load() is called, so the
     * callbacks fired by loading reach it.
     */
    private GuideListener guideListener = new GuideListenerAdapter() {
        @Override
        public void onSessionLoaded(GuideSession session, GeoFix fix) {
            if (fix != null) {
                // The adapter is only built when a fix is present: session pois are sorted with
                // order 0, and the adapter's filter is run once with an empty query before the
                // adapter is bound.
                adapter = new PoiAdapter(sortByDistance(guideSession.getPois(new Poi.Filter(true)), 0), 0, getActivity());
                adapter.getFilter().filter("");
                // comboListKey is either preset or taken from "combo_list" in onDataLoaded.
                // Without a key, comboItems stays as it was and no combos are rebuilt.
                if (!Localizer.isEmpty(comboListKey)) {
                    comboItems = resolveComboItems(comboListKey);
                }
                refreshAdapter();
            }
            // Runs whether or not a fix came, so the loading frame fades out in both cases.
            hideLoading();
        }

        @Override
        public void onDataLoaded(GuideSession guide, GuideData configData) {
            // INVISIBLE rather than GONE, so the button's layout space is kept when "simulated" is
            // true.
            ViewUtils.setVisibility(nearMeView, configData.getBoolean("simulated", false) ? View.INVISIBLE : View.VISIBLE);
            // A preset key wins over the key from the config data.
            if (Localizer.isEmpty(comboListKey)) {
                comboListKey = configData.getString("combo_list");
            }
        }
    };  // guideListener

    /**
     * The mode that a tap restores. setupView sets it to the entry's near-me mode, or to 2 when
     * that mode is 0; e.g. entry mode 3 gives nearMeMode 3 and default 3, so taps go 3 → 0 → 3.
     */
    private int nearMeDefault;
    private int nearMeMode;
    private int guideType;
    private String comboListKey;
    private LocatingOverlay locationIndicator;
    private PoiAdapter adapter;
    /**
     * JGComboView children that this fragment added to filterPanel; comboListener walks them to
     * collapse the others.
     */
    private ArrayList comboViews;

    /**
     * Removes only the tracked combo views from filterPanel, so any other children of the panel
     * stay in place.
     */
    private void clearComboViews() {
        if (filterPanel!= null) {
            if (comboViews != null) {
                for (Object comboObj : comboViews) {
                    JGComboView comboView = (JGComboView) comboObj;
                    filterPanel.removeView(comboView);
                }
                comboViews.clear();
            }
        }
    }

    private ListView listView = null;
    private LinearLayout filterPanel = null;
    private SearchView searchView;
    private boolean searchFocused = false;


    /**
     * Detaches the selection listener before releasing. The field still points at the released
     * adapter afterwards.
     */
    private void releaseAdapter() {
        if (adapter != null) {
            adapter.setSelectionListener(null);
            adapter.release();
        }
    }

    /**
     * Stays null until resolveComboItems returns a list; while it is null, refreshComboViews
     * leaves the panel alone.
     */
    private List comboItems = null;

    /**
     * Reads the config string stored under the given key, splits it on commas and keeps only the
     * entries that findComboItem finds. For "a,b,c" with "b" unknown, the result is [item a, item
     * c]. If the split yields null, the method returns null.
     */
    private ArrayList resolveComboItems(String comboList) {
        GuideData data = guideSession.getData();
        String list = (data != null) ? data.getString(comboList) : null;
        ArrayList folderKeys = Localizer.split(list,",");
        ArrayList resolved = null;
        // resolve
        if (folderKeys != null) {
            resolved = new ArrayList(folderKeys.size());
            for (Object folderObj : folderKeys) {
                String folderKey = (String)folderObj;
                ComboItem item = guideSession.findComboItem(folderKey);
                if (item != null) {
                    resolved.add(item);
                }
            }
        }
        return resolved;
    }

    /**
     * Fades to alpha 0 over 500 ms, then sets the frame and spinner to GONE in the end callback,
     * so they stop taking space only after the fade.
     */
    private void hideLoading() {
        if (loadingFrame != null) {
            loadingFrame.animate()
                      .alpha(0)
                      .setDuration(500)
                      .setListener(new AnimatorListenerAdapter() {
                          @Override
                          public void onAnimationEnd(Animator animation) {
                              loadingFrame.setVisibility(View.GONE);
                              ViewUtils.setVisibility(loadingView, View.GONE);
                          }
                      })
                      .start();

        }
    }

    /**
     * With attachToRoot true, inflate returns the panel itself, so the new combo is fetched as the
     * panel's last child. comboViews must already exist; refreshComboViews makes sure of that.
     */
    private void addComboView(ComboItem item) {
        LayoutInflater inflater = LayoutInflater.from(filterPanel.getContext());
        inflater.inflate(R.layout.jgview_04_poi_list_combo, filterPanel,true);
        int newIdx = filterPanel.getChildCount() - 1;
        JGComboView v = (JGComboView) filterPanel.getChildAt(newIdx);
        v.setListener(comboListener);
        v.setItem(item);
        comboViews.add(v);
    }

    /**
     * ensureList runs first because comboViews is null on the first call. Clearing before adding
     * keeps repeated refreshes from stacking duplicate combos.
     */
    private void refreshComboViews() {
        if (comboItems != null) {
            comboViews = ListUtils.ensureList(comboViews, comboItems.size());
            clearComboViews();
            for (Object o : comboItems) {
                ComboItem item = (ComboItem)o;
                addComboView(item);
            }
        }
    }

    /**
     * Keeps one combo open at a time by collapsing every other tracked combo, then passes the
     * chosen value to the adapter's combo filter.
     */
    private ComboListener comboListener = new ComboListener() {
        @Override
        public void onComboSelected(JGComboView combo, String data) {
            // close others
            for (Object obj : comboViews) {
                JGComboView co = (JGComboView)obj;
                if (co != combo) {
                    co.collapse();
                }
            }
            if (adapter != null) {
                adapter.setComboFilter(data);
            }
        }
    };

    /**
     * Reuses one overlay until near-me mode is switched off. The locating indicator stays visible
     * until a state change reports success, and that success flag also sets the adapter's located
     * state.
     */
    private void startLocating() {
        if (locationIndicator == null) {
            locationIndicator = new LocatingOverlay(getContext());
        }
        ViewUtils.setVisibility(locatingView, View.VISIBLE);
        locationIndicator.setFilterFactor(0.5f);
        locationIndicator.start(new OverlayListener() {
            @Override
            public void onStateChanged(LocatingOverlay sender, boolean active, boolean bSuccess) {
                if (adapter != null) {
                    adapter.setLocated(bSuccess);
                }
                ViewUtils.setVisibility(locatingView, bSuccess? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onLocationChanged(LocatingOverlay sender, Point p, float rotation) {
                if (adapter != null) {
                    adapter.setLocation(p);
                }
            }
        }, 2);

    }

    /**
     * Opens the selected poi's guide with this list's catalog entry; both guideManager and
     * guideConfig must be set.
     */
    private void launchGuideFor(String sessionName, int sessionType) {
        if (guideManager != null) {
            if (guideConfig != null) {
                openGuide(sessionName, sessionType, guideConfig, null, null, false);
            }
        }
    }

    /**
     * Starts at alpha 0 and fades in over 500 ms. setListener(null) removes any end listener left
     * by hideLoading, which would otherwise set the frame to GONE after the fade-in.
     */
    private void showLoading() {
        if (loadingFrame != null) {
            loadingFrame.setAlpha(0);
            loadingFrame.setVisibility(View.VISIBLE);
            ViewUtils.setVisibility(loadingView, View.VISIBLE);
            loadingFrame.animate()
                .alpha(1)
                .setDuration(500)
                .setListener(null)
                .start();
        }
    }

    /**
     * Opens the system details page for this app's package; onActivityResult matches request code
     * 2.
     */
    private void openAppSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 2);
    }

    /**
     * Each text change re-filters the adapter while the user types. Submit only drops focus, which
     * closes the keyboard, and returning true marks the event as handled.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            if (adapter != null) {
                adapter.getFilter().filter(s);
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            searchView.clearFocus();
            return true;
        }
    };

    /**
     * Ignores its view argument, which is why onStop can call it with null.
     */
    View.OnClickListener clearFocusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (searchView != null) {
                searchView.clearFocus();
            }
        }
    };

    /**
     * Toggles between off (0) and nearMeDefault. guideManager is told the new mode before the
     * local views are updated.
     */
    View.OnClickListener nearMeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nearMeMode = (nearMeMode == 0) ? nearMeDefault : 0;
            if (guideManager != null) {
                guideManager.setPositionMode(nearMeMode, false);
            }
            updateNearMeState();
        }
    };

    /**
     * Sorts the given list in place and returns that same list. Pois are compared by order first;
     * when that ties, names decide. When the order differs, the distance comparison wins unless it
     * also returns 0, in which case the order result is used.
     */
    private List sortByDistance(List poiList, final int order) {
        Collections.sort(poiList, new Comparator() {
            public int compareDistance(Poi l, Poi r) {
                int orderResult = l.compareByOrder(r, order);
                if (orderResult == 0) {
                    return l.getName().compareTo(r.getName());
                }
                int distanceResult = l.compareByDistance(r, order);
                return (distanceResult != 0)? distanceResult : orderResult;
            }
            @Override
            public int compare(Object left, Object right) {
                Poi l = (Poi)left;
                Poi r = (Poi)right;
                return compareDistance(l, r);
            }
        });
        return poiList;
    }

    /**
     * A mode above 0 means active. With permission, locating starts at once. Without it, a request
     * with code 1 is made on API 23 and later; on older versions nothing starts. Switching off
     * destroys the overlay, clears the located flag and hides the indicator. In both cases the
     * button's selected state and its localized title are updated.
     */
    private void updateNearMeState() {
        boolean bActive = (nearMeMode > 0);
        if (bActive) {
            if (ViewUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                startLocating();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
        else {
            if (locationIndicator != null) {
                locationIndicator.destroy();
            }
            locationIndicator = null;
            if (adapter != null) {
                adapter.setLocated(false);
            }
            ViewUtils.setVisibility(locatingView, View.INVISIBLE);
        }
        ViewUtils.setSelected(nearMeView, bActive);
        ViewUtils.setText(nearMeTitle, Localizer.getInstance().getString(bActive ? "guide_nearme_on" : "guide_nearme_off"));
    }

    /**
     * Resolves the view's current text against the key list and writes the result back. Returns
     * null when the view is missing.
     */
    private String localizeText(TextView view, List keys) {
        String result = null;
        if (view != null) {
            String current = view.getText().toString();
            result = Localizer.resolveText(current, keys);
            view.setText(result);
        }
        return result;
    }

    @Override
    protected String getScreenName() {
        return "GuideListFragment";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 comes from openAppSettingsIntent. The result code is ignored and the permission
        // is checked again, since the user may or may not have granted it in settings.
        if (requestCode == 2) {
            // user returning from App Settings
            boolean granted = ViewUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (granted) {
                startLocating();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jgview_04_list, container, false);
        // Builds the UI and opens the session for the current guide entry.
        return setupView(view, getGuideEntry());
    }

    @Override
    public void onDestroyView() {
        // Stops location updates before the session and the adapter they feed are torn down.
        if (locationIndicator != null) {
            locationIndicator.destroy();
            locationIndicator = null;
        }
        if (guideSession != null) {
            // guideSession is nulled so a second onDestroyView doesn't close the session twice.
            guideManager.closeSession(guideSession);
            guideSession = null;
        }

        // Runs after the session is closed, whether or not a session was open.
        releaseAdapter();
        clearComboViews();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runtime permission results only apply from API 23 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Code 1 matches the request made in updateNearMeState.
        if (requestCode == 1) {
            if (grantResults.length == 0) {
                // request was cancelled
                return;
            }
            // On denial, an alert is shown whose positive action leads to the app's settings page.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED ) {
                // deny
                Localizer.getInstance().showAlert("view_04_alert_gps_permission",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // go to app settings
                        openAppSettingsIntent();
                    }
                }, null, getActivity());
            }
            else {
                // all good
                startLocating();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStart() {
        // Resumes an overlay paused in onStop and fades the logo animation back in.
        if (locationIndicator != null) {
            locationIndicator.resume();
        }
        ViewUtils.startAnimation(logoView, getContext(), android.R.anim.fade_in, 500, 500);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Closes the keyboard if the search field still has focus when the fragment stops.
        if (searchFocused) {
            clearFocusListener.onClick(null);
        }
        if (locationIndicator != null) {
            locationIndicator.pause();
        }
        ViewUtils.clearAnimation(logoView);
        super.onStop();
    }

    /**
     * The header is hidden before the null check, so it is hidden even when setup returns early.
     */
    protected View setupView(View view, GuideCatalog.Entry config) {
        setHeaderVisibility(View.INVISIBLE);
        if ((view == null) || (config == null)) {
            return view;
        }

        guideConfig = config;

        logoView = view.findViewById(R.id.logo);
        // Logo frames come from a localized "|"-separated list, cycled over the "logoDuration"
        // setting, which defaults to 10000.
        List logoAssets = Localizer.split(Localizer.getInstance().getString("guide_list_icons"), "\\|");
        ViewUtils.setImage(logoView, ViewUtils.createAnimation(getContext(),
                logoAssets,
                AppSettings.getInstance().getInt("logoDuration", 10000)));

        guideType = config.getType();

        // The listener is registered before load(), so no load callback is missed.
        guideSession = guideManager.openSession(guideType, guideConfig.getSessionKey());
        guideSession.addListener(guideListener);
        guideSession.load();
        
        boolean bSimpleBanner = config.hasSimpleBanner();
        // A simple banner takes its texts from the entry. Otherwise the layout's placeholder texts
        // are resolved against keys from the download task, and the results are saved back into
        // the entry.
        if (bSimpleBanner) {
            TextView titleView = view.findViewById(R.id.bannerTitle);
            ViewUtils.setText(titleView, config.getTitle());

            TextView subTitleView = view.findViewById(R.id.bannerSubTitle);
            ViewUtils.setText(subTitleView, config.getSubtitle());
        }
        else {
            DownloadTask dt = config.getDownloadTask();
            // Keys are built from the section key first, then the guide and package pairs are
            // appended; this order is the order in which resolveText receives them.
            List localizerKeys = Localizer.buildKeys("guide", dt.getSectionKey(), 2, new ArrayList());
            localizerKeys.add("guide");
            localizerKeys.add(dt.getGuideKey());
            localizerKeys.add("guidePackage");
            localizerKeys.add(dt.getPackageKey());

            TextView titleView = view.findViewById(R.id.bannerTitle);
            String bannerTitle = localizeText(titleView, localizerKeys);
            config.setTitle(bannerTitle);

            TextView subTitleView = view.findViewById(R.id.bannerSubTitle);
            String bannerSub = localizeText(subTitleView, localizerKeys);
            config.setSubtitle(bannerSub);
            // The download task is only needed for its keys and is released after both texts are
            // resolved.
            dt.release();
        }

        hideKeyboardButton = view.findViewById(R.id.btnHideKeyboard);
        ViewUtils.setVisibility(hideKeyboardButton, View.INVISIBLE);

        searchView = view.findViewById(R.id.searchView);
        // List, filter panel and loading views are only looked up when a search view exists;
        // without it they stay null, and refreshAdapter, showLoading and hideLoading skip them.
        if (searchView != null) {
            // The SearchView's inner platform icons are found by their resource names so they can
            // be replaced with app drawables.
            ViewUtils.setChildImage(searchView, getContext().getResources().getIdentifier("android:id/search_button", null, null), R.drawable.search_button);
            ViewUtils.setChildImage(searchView, getContext().getResources().getIdentifier("android:id/search_close_btn", null, null), R.drawable.search_close);
            ViewUtils.setChildImage(searchView, getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null), R.drawable.search_button);
            EditText searchEditText = (EditText) ViewUtils.findChild(searchView, getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
            if (searchEditText != null) {
                searchEditText.setTextColor(ViewUtils.getColor(getContext(), R.color.poi_search_selected));
                searchEditText.setHintTextColor(ViewUtils.getColor(getContext(), R.color.poi_search));
                searchEditText.setTypeface(Localizer.getInstance().getTypeface(getContext().getString(R.string.fntDINCondBold)));
                searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.view_04_search_title));

                ViewGroup.LayoutParams layoutParams = searchEditText.getLayoutParams();
                // Gives the edit text the same layout height as its parent container.
                layoutParams.height = ((View) searchEditText.getParent()).getLayoutParams().height;
                searchEditText.setLayoutParams(layoutParams);
            }

            searchView.setOnQueryTextListener(queryListener);
            searchView.setQuery("", false);
            if (hideKeyboardButton != null) {
                hideKeyboardButton.setOnClickListener(clearFocusListener);
            }

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    searchFocused = hasFocus;
                    ViewUtils.setVisibility(hideKeyboardButton, (hasFocus)? View.VISIBLE : View.INVISIBLE);
                }
            });

            listView = view.findViewById(R.id.listView);
            filterPanel = view.findViewById(R.id.filterPanel);
            loadingFrame = view.findViewById(R.id.loadingFrame);
            loadingView = view.findViewById(R.id.loadingView);
            // The loading frame fades in here and fades out from onSessionLoaded through
            // hideLoading.
            showLoading();
        }

        // near me panel
        int defaultMode = 2;
        // A configured mode of 0 starts the list with near-me off, while a tap switches it to
        // defaultMode.
        nearMeMode = guideConfig.getNearMeMode();
        nearMeDefault = (nearMeMode == 0)? defaultMode : nearMeMode;
        locatingView = view.findViewById(R.id.locatingView);
        nearMeView = ViewUtils.setOnClick(view.findViewById(R.id.viewNearMe), nearMeClickListener);
        nearMeTitle = view.findViewById(R.id.NearMeTitle);
        // Called last, after locatingView and the near-me views are found, because it writes to
        // them; it may start locating before any adapter exists, which the overlay callbacks allow
        // for.
        updateNearMeState();
        return view;
    }

    /**
     * Binds the current adapter, which may be null, rebuilds the combo views and routes
     * selections. Only pois that report a guide open one.
     */
    public void refreshAdapter() {
        if (listView != null) {
            listView.setAdapter(adapter);
        }
        if (filterPanel!= null) {
            refreshComboViews();
        }
        if (adapter != null) {
            adapter.setSelectionListener(new PoiAdapter.SelectionListener() {
                @Override
                public void onPoiSelected(PoiAdapter sender, Poi selPoi) {
                    if ((selPoi != null) && (selPoi.hasGuide())){
                        launchGuideFor(selPoi.getGuideName(), selPoi.getGuideType());
                    }
                }
            });
        }
    }

}
