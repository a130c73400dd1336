/*
 * Shows one downloadable map entry as a list row: it follows a download task's state and progress,
 * and lets the user swipe the row left to reveal a delete button. bindTask attaches the row to a
 * task, and the inner download listener then drives all status, progress, icon and click-target
 * updates. The touch listener, the swipe animator and the swipe-state helpers share the front
 * view's X position and the swipeOpen flag, so the button position and the clickable state stay
 * consistent. unbind must run before the row is reused, so the old task's listeners and the event
 * registration are removed.
 */
package app.ui.list;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jgdelval.rutando.viaVerde.R;

import g2.ItemActionListener;

import java.util.ArrayList;
import java.util.Locale;

import s1.ImageLoadCallback;

import y1.EventAdapter;
import y1.EventListener;
import y1.EventRegistry;

import util.Localizer;
import util.ViewUtils;

import z1.DownloadItem;

import v1.DownloadListener;
import session.DownloadTask;

import y1.MapItem;

import n2.ItemHolder;

/**
 * A row starts with no task bound. Swipe handling only exists after a status callback turns select
 * mode on, because that is when the touch listener is attached.
 */
public class MapDownloadViewHolder extends ItemHolder {
    /**
     * Event handler
     */
    private class EventReceiver extends EventAdapter {

    }

    // ######################
    // ITEM
    // ######################
    private MapItem mapItem;
    private ItemActionListener actionListener;
    /**
     * The task currently bound. The thumbnail callback reads it, and unbind clears it.
     */
    private DownloadTask downloadTask;
	/**
	 * True when the task type is not 0. The title is then split at its first newline and the part
	 * after it is coloured.
	 */
	private boolean multiLineTitle;
    /**
     * Distance in pixels the front view slides left to fully uncover the back view. It is both the
     * open X position (negative) and the threshold base for a release.
     */
    private final float backViewWidth;
    /**
     * Extra horizontal offset added whenever the delete button is placed to the right of the front
     * view. It is set to 0 here.
     */
    private final float startOffset;
    /**
     * Movement threshold in pixels that decides whether a touch becomes a horizontal drag or stops
     * being tracked.
     */
    private final float padding;

    // Animations
    private VelocityTracker velocityTracker;
    /**
     * Drives the front view and the delete button to the open or closed X over 100 ms. Only one
     * animation runs at a time.
     */
    private ValueAnimator swipeAnimator;
    /**
     * Pointer captured on ACTION_DOWN, so the release velocity is read for the same finger.
     */
    private int activePointerId;

    /**
     * When true, the swipe touch listener is attached and the swipe icon may show. Several
     * completion statuses turn it off.
     */
    private boolean selectMode;
    /**
     * Open state of the swipe. While true the row itself is not clickable.
     */
    private boolean swipeOpen;
    /**
     * Whether the delete button may appear alongside the back view. Status callbacks recompute it.
     */
    private boolean deleteEnabled;
    /**
     * Set once horizontal movement passes padding. It stays set until the finger lifts or the
     * gesture is cancelled.
     */
    private boolean horizontalDrag;
    /**
     * True while the gesture is still undecided, meaning neither axis has passed padding.
     */
    private boolean tracking;
    /**
     * True once the back view has been revealed for the current drag.
     */
    private boolean swiping;
    /**
     * Derived from the last completion status: only statuses below 6 make the row tappable.
     */
    private boolean clickEnabled;
    /**
     * Tracks whether eventListener is currently in the EventRegistry, so registration and
     * unregistration never repeat.
     */
    private boolean registered;
    /**
     * Snapshot of mapItem.isAvailable() taken at registration. When false while registered, the
     * offline message replaces progress.
     */
    private boolean offlineAvailable;
    /**
     * Copied from the task on each completion callback. It picks the updating or downloading
     * wording of the status texts.
     */
    private boolean updating;
    /**
     * True after the progress bar's max has been set for the current download. Later progress
     * calls then only move the bar.
     */
    private boolean downloading;
    /**
     * Raw screen coordinates of ACTION_DOWN. Move and up events measure from them.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * Action codes sent to the action listener for a row tap and a delete tap. The value -1 is
     * stored when a status offers no action.
     */
    private int rowAction;
    private int deleteAction;
    /**
     * Format string with one integer slot that onProgress fills with the percentage. While it is
     * null, progress does not touch the text.
     */
    private String statusText;

    private TextView titleLabel;
    /**
     * Used only when the layout has no titleLabel. It holds views found by the pattern
     * "titleLines_%d".
     */
    private ArrayList titleLines;
    private ImageView thumbImage;
    private ImageLoadCallback imageCallback;

    private View frontView;
    private View backView;
    private View disabledView;
    private View selectedView;
    private ImageButton deleteButton;
    private ImageView statusImage;
    private View progressView;
    private SeekBar progressBar;
    private ProgressBar loadingView;
    private TextView titleProgress;

    private ImageView imageBadge;
    private ImageView videoBadge;
    private ImageView noteBadge;
    private TextView imageBadgeCount;
    private TextView videoBadgeCount;
    private TextView noteBadgeCount;

    private ImageView swipeIcon;

    // ######################
    // OBJECTS
    // ######################
    private final EventListener eventListener = new EventReceiver();

    /*
     * Touch listener class to swipe actions for each item.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        // Updates the gesture state for one event. The settle animation and the release decision
        // both rely on the flags set here.
        void handleTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a running settle animation, so it does not fight the new finger
                    // position.
                    cancelAnimation();
                    activePointerId = event.getPointerId(0);
                    horizontalDrag = false;
                    swiping = false;
                    tracking = true;
					touchStartY = event.getRawY();
                    touchStartX = event.getRawX();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (velocityTracker != null) {
                        velocityTracker.clear();
                    }
                    // Only a drag that already revealed the back view needs restoring.
                    if (swiping) {
                        // A cancelled drag puts the row back as it was.
                        animateSwipe(swipeOpen);
                        setBackViewVisibility(swipeOpen ? View.VISIBLE : View.INVISIBLE);
                        swiping = false;
                        // Lets the parent intercept touches again, such as a scrolling list.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    tracking = false;
                    horizontalDrag = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (tracking) {
                        // Example with padding 10: a raw X change of 12 makes this true. Tracking
                        // then stops, so the drag stays horizontal for the rest of the gesture.
                        horizontalDrag = Math.abs(touchStartX - event.getRawX()) > padding;
                        // A vertical move of at least padding ends tracking without a horizontal
                        // drag, so the rest of the gesture never swipes.
                        tracking = !horizontalDrag && Math.abs(touchStartY - event.getRawY()) < padding;
                    }
                    if (horizontalDrag) {
                        if (!swiping) {
                            if (actionListener != null) {
                                actionListener.onSwipeStarted(MapDownloadViewHolder.this);
                            }
                            setBackViewVisibility(View.VISIBLE);
                            swiping = true;
                            // Keeps the parent from taking over the gesture while the row is being
                            // dragged.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            ViewUtils.setVisibility(selectedView, View.INVISIBLE);
                        }
                        // The tracker is created on the first horizontal move, and onTouch feeds
                        // it every later event of the drag.
                        obtainVelocityTracker();
                        float distance = event.getRawX() - touchStartX;
                        moveSwipe(distance);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (horizontalDrag) {
                        // Computes velocity in pixels per second.
                        velocityTracker.computeCurrentVelocity(1000);
                        float swipeVelocity = velocityTracker.getXVelocity(activePointerId);
                        // True when drag plus velocity passes half of backViewWidth in the
                        // direction that would change the state. Example with width 100 while
                        // closed: drag -40 and velocity -20 give -(-60)=60>50, so it is true and
                        // the row opens. While open, drag +40 and velocity +20 also give 60, and
                        // the row closes.
                        boolean openSwipe = swipeOpen ?
                                (event.getRawX() - touchStartX + swipeVelocity) > (backViewWidth * 0.5f) :
                                -(event.getRawX() - touchStartX + swipeVelocity) > (backViewWidth * 0.5f);
                        releaseVelocityTracker();
                        // Passing openSwipe != swipeOpen flips the state when openSwipe is true,
                        // and re-settles to the current state otherwise.
                        animateSwipe(openSwipe != swipeOpen);
                    }
                    if (swiping) {
                        setBackViewVisibility(swipeOpen ? View.VISIBLE : View.INVISIBLE);
                        swiping = false;
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    tracking = false;
                    horizontalDrag = false;
                    break;
            }
        }

        // Clamps the front view between -backViewWidth and 0. Example with width 100 while closed:
        // a distance of -30 gives -30 and +20 gives 0. While open, +30 gives 30-100=-70.
        void moveSwipe(final float distance) {
            float moveX = swipeOpen ? Math.max(Math.min(distance - backViewWidth, 0), -backViewWidth) :
                    Math.min(Math.max(distance, -backViewWidth), 0);

            // Keeps the delete button's left edge at the front view's right edge while dragging.
            ViewUtils.setX(deleteButton, frontView.getWidth() + moveX + startOffset);
            frontView.setX(moveX);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // The gesture state is updated before the event reaches the tracker. On ACTION_UP the
            // tracker has already been released, so it is skipped.
            handleTouch(v, event);

            if (velocityTracker != null) {
                velocityTracker.addMovement(event);
            }
            // Forwards the event to the view's own handling, so normal clicks and press states
            // still work while this listener consumes every event.
            v.onTouchEvent(event);

            return true;
        }
    };


    /**
     * Shared by the row and the delete button.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                // A tap on the row sends rowAction. A tap on the delete button, the only other
                // view using this listener, sends deleteAction.
                actionListener.onItemAction(MapDownloadViewHolder.this, itemView.equals(v) ? rowAction : deleteAction);
            }
        }
    };

    /**
     * Download listener
     */
    private DownloadListener downloadListener = new DownloadListener() {
        // Hides the bar, slides the row closed if it is open, and stops the delete button from
        // showing.
        private void resetDownloadUi() {
            ViewUtils.setVisibility(progressBar, View.GONE);
            closeOpenSwipe();
            deleteEnabled = false;
        }

        // The delete button follows the back view's visibility only while deleting is allowed.
        private void updateStatusVisibility() {
            if (backView != null) {
                ViewUtils.setVisibility(deleteButton, deleteEnabled ? backView.getVisibility() : View.INVISIBLE);
            }
        }

        @Override
        public void onProgress(DownloadTask downloadTask, DownloadItem item, int written, int size) {
            if (statusText != null) {
                // Example: 512 of 1024 written gives 50, which fills the integer slot in
                // statusText.
                final int percent = Math.round(written * 100.0f / size);
                ViewUtils.setText(titleProgress, String.format(Locale.ENGLISH, statusText, percent));
            }

            // The max is set once per download, on the first progress with a positive size. The
            // downloading flag is reset on status 6, on -1 and on unknown statuses.
            if (progressBar != null && size > 0) {
                if (!downloading) {
                    progressBar.setMax(size);
                    downloading = true;
                }

                progressBar.setProgress(written);
            }
        }

        @Override
        public void onStatusChanged(DownloadTask downloadTask, DownloadItem item, int status) {
            // applyOfflineState returns true when the offline message is shown or the item is
            // null. In that case only status -1 still resets the row.
            if (!applyOfflineState(item)) {
                statusText = null;
                deleteEnabled = true;

                switch (status) {
                    // Statuses 0 to 2 show the spinner and the preparing text, then return early,
                    // skipping the progress refresh below.
                    case 0:
                    case 1:
                    case 2:
                        applySelectMode(true);
                        ViewUtils.setVisibility(progressBar, View.GONE);
                        ViewUtils.setVisibility(loadingView, View.VISIBLE);
                        ViewUtils.setText(titleProgress, Localizer.getInstance().getString("download_status_preparing"));
                        return;

                    // Statuses 3 to 5 choose a progress format string and fall through to the
                    // shared tail, which shows the bar because deleteEnabled stays true.
                    case 3: {
                        ViewUtils.setVisibility(loadingView, View.VISIBLE);
                        statusText = Localizer.getInstance().getString(updating ? "download_status_updating" :
                                "download_status_downloading");
                        break;
                    }

                    case 4: {
                        ViewUtils.setVisibility(loadingView, View.VISIBLE);
                        statusText = Localizer.getInstance().getString(updating ? "download_status_updating_extra" :
                                "download_status_downloading_extra");
                        break;
                    }

                    case 5: {
                        ViewUtils.setVisibility(loadingView, View.VISIBLE);
                        statusText = Localizer.getInstance().getString(updating ? "download_status_updating_map" :
                                "download_status_downloading_map");
                        break;
                    }

                    // Status 6 hides the delete button, and the tail hides the bar, since
                    // deleteEnabled is false here.
                    case 6:
                        deleteEnabled = false;
                        ViewUtils.setText(titleProgress, Localizer.getInstance().getString(updating ? "finishing_status_updating_map" :
                                "finishing_status_downloading_map"));
                        downloading = false;
                        break;

                    // Status -1 resets the row and returns, without running the shared tail.
                    case -1:
                        resetDownloadUi();
                        downloading = false;
                        return;

                    // Any other status only ends the download state.
                    default:
                        downloading = false;
                        return;
                }

                // Shared tail for statuses 3 to 6.
                ViewUtils.setVisibility(progressBar, deleteEnabled ? View.VISIBLE : View.GONE);
                updateStatusVisibility();
                applySelectMode(true);
                // Replays the item's current progress, so the text and bar are filled at once
                // rather than waiting for the next progress event.
                onProgress(downloadTask, item, item.getProgress(), item.getSize());
                return;
            }

            // Reached when the offline message is shown or the item is null. Only a reset is still
            // applied then.
            if (status == -1) {
                resetDownloadUi();
            }
        }

        @Override
        public void onQueued(DownloadTask downloadTask, DownloadItem item, int queuePosition) {
            // A positive queue position formats the queue text with that number. Zero or less
            // shows the preparing text.
            if (!applyOfflineState(item)) {
                ViewUtils.setText(titleProgress, queuePosition > 0 ?
                        String.format(Locale.ENGLISH, Localizer.getInstance().getString("download_status_queue"), queuePosition) :
                        Localizer.getInstance().getString("download_status_preparing"));
            }
        }

        @Override
        public void onComplete(DownloadTask downloadTask, int status, int percent) {
            // Set only for statuses 6 and 7. It turns on event registration, the progress area and
            // the detailed status refresh.
            boolean showStatus = false;
            DownloadItem item = downloadTask.getItem();
            selectMode = true;
            deleteEnabled = false;
            updating = downloadTask.isUpdate();

            ViewUtils.setVisibility(statusImage, View.VISIBLE);
            ViewUtils.setVisibility(loadingView, View.GONE);
            // Both actions start as -1. Only the cases below assign real action codes.
            deleteAction = rowAction = -1;

            ViewUtils.setImageResource(statusImage, iconFor(status, downloadTask.getType()));

            // Example for status 4: deleteAction 10 and rowAction 3, deletion allowed if the task
            // permits it, any open swipe closed, and select mode kept on. Statuses 0, 2 and 3 turn
            // select mode off, which removes swipe handling.
            switch (status) {
                case 0: {
                    selectMode = false;
                    rowAction = 0;
                    break;
                }

                case 2: {
                    selectMode = false;
                    rowAction = 1;
                    break;
                }

                case 3: {
                    selectMode = false;
                    rowAction = 2;
                    break;
                }

                case 4: {
                    deleteAction = 10;
                    rowAction = 3;
                    deleteEnabled = downloadTask.isDeletable();
                    closeOpenSwipe();
                    break;
                }

                case 5: {
                    deleteAction = 10;
                    rowAction = 2;
                    deleteEnabled = downloadTask.isDeletable();
                    break;
                }

                // Uses the field rather than the parameter when passing the task on to onQueued. A
                // null item is treated as queue position 0.
                case 6: {
                    deleteAction = 11;
                    deleteEnabled = true;
                    onQueued(MapDownloadViewHolder.this.downloadTask, item, item != null ? item.getQueuePosition() : 0);
                    showStatus = true;
                    break;
                }

                case 7: {
                    deleteAction = 11;
                    showStatus = true;
                    break;
                }

                // Status 8 closes an open swipe, then shares the spinner with status 9.
                case 8:
                    closeOpenSwipe();
                    // falls through
                case 9: {
                    ViewUtils.setVisibility(loadingView, View.VISIBLE);
                    break;
                }
            }

            // Statuses below 3 cover the row with the disabled overlay.
            ViewUtils.setVisibility(disabledView, status < 3 ? View.VISIBLE : View.GONE);

            // Registers for events only while the status is 6 or 7. Other statuses unregister.
            setRegistered(showStatus);
            ViewUtils.setVisibility(progressView, showStatus || status == 9 ? View.VISIBLE : View.GONE);
            // Only status 7 shows the progress bar.
            ViewUtils.setVisibility(progressBar, status == 7 ? View.VISIBLE : View.GONE);

            applySelectMode(selectMode);

            // With status 7 and an item, the item's own status is replayed through
            // onStatusChanged. Otherwise only the offline check runs.
            if (showStatus) {
                if (item != null && status == 7) {
                    onStatusChanged(downloadTask, item, item.getStatus());
                } else {
                    applyOfflineState(item);
                }
            }

            updateStatusVisibility();

            // Example: status 5 makes the row tappable, while 6 and above do not.
            clickEnabled = status < 6;

            updateClickableState();
        }

        // Picks the drawable from the status alone. Statuses 1 and 6 and above get the default
        // icon.
        int iconFor(int status, int availableMaps) {
            switch (status) {
                case 0:
                case 2:
                    return R.drawable.status_unavailable;
                case 3:
                    return R.drawable.status_download;
                case 4:
                    return R.drawable.status_installed;
                case 5:
                    return R.drawable.status_update;

                default:
                    return R.drawable.status_default;
            }
        }
    };

    /**
     * Creates a view holder
     *
     * @param itemView
     * @param map
     */
    public MapDownloadViewHolder(final View itemView, final MapItem map) {
        // The swipe animator must exist before anything can start or cancel it.
        super(itemView);

        // Nothing else in this constructor touches the animator; it is created first and used by
        // every later swipe.
        initSwipeAnimator();

        itemView.setOnClickListener(clickListener);

        this.multiLineTitle = false;

        mapItem = map;

        Resources r = itemView.getContext().getResources();
        // Used as the drag-detection threshold in the touch listener.
        padding = r.getDimension(R.dimen.view_padding_5);

        // Initialize animations
        velocityTracker = null;

        // Initialize items
        selectMode = false;
        swipeOpen = false;
        // Deleting starts allowed, and status callbacks narrow it later.
        deleteEnabled = true;
        clickEnabled = false;
        actionListener = null;
        downloading = false;

        titleLabel = itemView.findViewById(R.id.titleLabel);
        // Layouts without a single title label are handled through the numbered line views.
        if (titleLabel == null) {
            titleLines = ViewUtils.findViews(itemView, "titleLines_%d");
        }

        thumbImage = itemView.findViewById(R.id.thumbImage);
        frontView = itemView.findViewById(R.id.frontView);
        backView = itemView.findViewById(R.id.backView);
        disabledView = itemView.findViewById(R.id.disabledView);
        selectedView = itemView.findViewById(R.id.selectedView);
        deleteButton = itemView.findViewById(R.id.btnDelete);
        statusImage = itemView.findViewById(R.id.statusImage);
        progressView = itemView.findViewById(R.id.progressView);
        progressBar = itemView.findViewById(R.id.progressBar);
        loadingView = itemView.findViewById(R.id.loadingView);
        titleProgress = itemView.findViewById(R.id.titleProgress);

        imageBadge = null;
        videoBadge = null;
        noteBadge = null;

        imageBadgeCount = null;
        videoBadgeCount = null;
        noteBadgeCount = null;

        swipeIcon = itemView.findViewById(R.id.icnSwipe);

        // The offset is 0, so the delete button sits flush against the front view.
        startOffset = 0;
        backViewWidth = r.getDimension(R.dimen.view_02_guide_back_view_width);
        // No action is offered until the first completion callback assigns one.
        rowAction = deleteAction = -1;
        // Starts with the back view and delete button hidden, and also sets the swipe icon's
        // visibility.
        setBackViewVisibility(View.INVISIBLE);

        if (progressBar != null) {
            // The progress bar only displays progress and ignores user touches
            progressBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }


        // The delete button shares the row's click listener, which tells the two apart by the view
        // that was clicked.
        if (deleteButton != null) {
            deleteButton.setOnClickListener(clickListener);
        }

        if (thumbImage != null) {
            // When the image arrives, the thumbnail is read from whichever task is bound at that
            // moment.
            imageCallback = new ImageLoadCallback() {
                @Override
                public void onLoaded(Object key, int status) {
                    if (downloadTask != null) {
                        thumbImage.setImageDrawable(downloadTask.getThumbnail());
                    }
                }
            };
        }
    }

    /**
     * Stores the state and updates clickability. When refresh is set, it also moves the front
     * view, animated or at once.
     */
    private void applySwipeState(boolean open, boolean animate, boolean refresh) {
        swipeOpen = open;

        // Clickability must follow the new state immediately, so an open row cannot be tapped.
        updateClickableState();

        // animateSwipe passes false here because it runs its own animation right after.
        if (refresh) {
            if (animate) {

                cancelAnimation();
                swipeAnimator.setFloatValues(frontView.getX(), swipeOpen ? -backViewWidth : 0);
                swipeAnimator.setDuration(100).start();
            } else {
                // not animated
                if (swipeOpen) {
                    frontView.setX(-backViewWidth);
                } else {
                    frontView.setX(0);
                }
            }
        }
    }

    /**
     * Shows or hides the back view and delete button together, then updates the swipe icon.
     */
    private void setBackViewVisibility(int visibility) {
        ViewUtils.setVisibility(backView, visibility);
        // The delete button only shares the back view's visibility while deleteEnabled is true.
        ViewUtils.setVisibility(deleteButton, deleteEnabled ? visibility : View.INVISIBLE);
        updateSwipeIcon();

        if (visibility == View.VISIBLE) {
            // Example: front width 300 and X -100 place the button at 200.
            ViewUtils.setX(deleteButton, frontView.getWidth() + frontView.getX() + startOffset);
        }
    }

    /**
     * Returns true when the offline message was shown. Otherwise it returns whether the item is
     * missing, so callers skip status updates for a null item.
     */
    private boolean applyOfflineState(DownloadItem item) {
        if (registered && !offlineAvailable) {
            ViewUtils.setText(titleProgress, Localizer.getInstance().getString("download_offline"));
            ViewUtils.setVisibility(progressBar, View.GONE);
            ViewUtils.setVisibility(loadingView, View.GONE);
            return true;
        }

        return item == null;
    }


    /**
     * Sets the state without refreshing, then animates from the current X to -backViewWidth or 0
     * and reports the new state.
     */
    private void animateSwipe(boolean swipeOpen) {
        applySwipeState(swipeOpen, false, false);
        // Uses the field, which now holds the parameter value, to choose the target X.
        swipeAnimator.setFloatValues(frontView.getX(), this.swipeOpen ? -backViewWidth : 0);
        swipeAnimator.setDuration(100).start();

        // Listeners hear about state changes from drags and from closeOpenSwipe, but not from
        // setSwipeOpen.
        if (actionListener != null) {
            actionListener.onSwipeChanged(this, this.swipeOpen);
        }
    }

    private void cancelAnimation() {
        // Cancelling only a running animation avoids needless cancel callbacks.
        if (swipeAnimator.isRunning()) {
            swipeAnimator.cancel();
        }
    }

    /**
     * Creates the single animator reused by every swipe.
     */
    private void initSwipeAnimator() {
        this.swipeAnimator = new ValueAnimator();
        this.swipeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();

                // Each frame moves the front view and the delete button together, so the button
                // stays at the front view's right edge.
                frontView.setX(value);
                ViewUtils.setX(deleteButton, frontView.getWidth() + value + startOffset);
            }
        });
    }

    /**
     * One tracker is kept for the whole drag, so it holds every move.
     */
    private void obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Recycles the tracker and clears the field, so the next drag obtains a fresh one.
     */
    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * The swipe touch listener is attached only in select mode. Outside it, the row has no touch
     * listener and cannot be swiped.
     */
    private void applySelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        itemView.setOnTouchListener(selectMode ? touchListener : null);
        updateSwipeIcon();
    }

    /**
     * Example: clickEnabled true and swipeOpen false make the row clickable and show selectedView.
     * While the swipe is open the row is not clickable and selectedView is left as is.
     */
    private void updateClickableState() {
        itemView.setClickable(clickEnabled && !swipeOpen);
        if (!swipeOpen) {
            // setPressed(false) clears any press highlight left from a touch that became a swipe.
            ViewUtils.setVisibility(selectedView, itemView.isClickable() ? View.VISIBLE : View.GONE);
            itemView.setPressed(false);
        }
    }

    /**
     * Does nothing when already closed, so no redundant animation or listener call occurs.
     */
    private void closeOpenSwipe() {
        if (swipeOpen) {
            animateSwipe(false);
        }
    }

    /**
     * The swipe hint shows only in select mode while the back view is not visible.
     */
    private void updateSwipeIcon() {
        ViewUtils.setVisibility(swipeIcon, selectMode && backView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /**
     * Each count controls its own badge pair.
     */
    private void bindBadges(DownloadTask downloadTask) {
        setBadge(imageBadge, imageBadgeCount, downloadTask.getImageCount());
        setBadge(noteBadge, noteBadgeCount, downloadTask.getNoteCount());
        setBadge(videoBadge, videoBadgeCount, downloadTask.getVideoCount());
    }

    /**
     * A count of zero or less hides both the icon and the number.
     */
    private void setBadge(ImageView badgeImage, TextView badgeText, int count) {
        ViewUtils.setVisible(badgeImage, count > 0);
        ViewUtils.setVisibility(badgeText, count <= 0 ? View.GONE : View.VISIBLE);
        if (count > 0) {
            ViewUtils.setText(badgeText, String.valueOf(count));
        }
    }

    /**
     * Acts only on a change, so repeated calls never register or unregister twice.
     */
    private void setRegistered(boolean registered) {
        if (registered != this.registered) {
            this.registered = registered;

            if (registered) {
                EventRegistry.getInstance().register(eventListener, mapItem);
                // Offline availability is read once per registration. It is not read again until
                // the row is unregistered and registered again.
                offlineAvailable = mapItem.isAvailable();
            } else {
                EventRegistry.getInstance().unregister(eventListener);
            }
        }
    }

    /**
     * Called only from bindTask, after the field already holds the same task.
     */
    private void bindDownload(DownloadTask downloadTask) {
        // Resetting downloading lets the first progress event set the bar's max for this task.
        multiLineTitle = downloadTask.getType() != 0;
        downloading = false;

        // Now get the status update
        downloadTask.addListener(downloadListener);
        // The listener is added first, then the task's current state is applied through
        // onComplete, so the row shows the right state before any further events arrive.
        downloadListener.onComplete(this.downloadTask, this.downloadTask.getState(), 0);


        // Numbered line views take priority over the single label.
        if (titleLines != null) {
            ViewUtils.setLines(titleLines, downloadTask.getTitle());
        } else if (multiLineTitle && titleLabel != null) {
            String title = downloadTask.getTitle();
            // Only a newline after position 0 splits the title. A title starting with a newline,
            // or with none, is shown plain.
            int pos = title.indexOf("\n");
            if (pos > 0) {
                Spannable spanTitle = new SpannableString(downloadTask.getTitle());
                // Colours the text from the newline to the end.
                spanTitle.setSpan(new ForegroundColorSpan(0xFFECEE83), pos, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                titleLabel.setText(spanTitle);
            } else {
                titleLabel.setText(title);
            }
        } else {
            ViewUtils.setText(titleLabel, downloadTask.getTitle());
        }

        // Registers the thumbnail callback for this task's observer slot 2.
        registerImageCallback();
    }

    /**
     * Reads the field, so it must run after bindTask has stored the task.
     */
    private void registerImageCallback() {
        downloadTask.addObserver(2, imageCallback);
    }

    /**
     * Detaches from the task before clearing the field, then leaves the event registry. It is safe
     * to call when nothing is bound.
     */
    @Override
    public void unbind() {
        if (downloadTask != null) {
            downloadTask.removeListener(downloadListener);
            downloadTask.removeObserver(2, imageCallback);
            downloadTask = null;
        }
        setRegistered(false);
    }

    // ############
    // Interface methods
    // ############

    public void setActionListener(ItemActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Binds the view holder.
     *
     * @param downloadTask
     */
    public void bindTask(DownloadTask downloadTask) {
        // Binding the same task again does nothing, so listeners are never added twice.
        if (downloadTask != this.downloadTask) {
            unbind();

            this.downloadTask = downloadTask;

            // A null task leaves the row unbound after the unbind above.
            if (this.downloadTask != null) {
                bindDownload(this.downloadTask);
                bindBadges(this.downloadTask);
            }
        }
    }

    /**
     * Forces the swipe open option.
     *
     * @param swipeOpen
     * @param animated
     */
    public void setSwipeOpen(boolean swipeOpen, boolean animated) {
        // Moves only the front view. It does not reposition the delete button, change back-view
        // visibility or notify the action listener.
        applySwipeState(swipeOpen, animated, true /* refresh */);
    }
}
