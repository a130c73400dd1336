/*
 * Static helpers that guard view calls against null views, so screens can call them for views a
 * layout may lack, plus frame animations built from assets and lookup of numbered view ids.
 * startAnimation and clearAnimation work as a pair: each also starts or stops an AnimationDrawable
 * shown in an ImageView. findViews and setLines work together to spread text lines over a numbered
 * set of TextViews.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * View helpers that do nothing for a null view.
 */
public class ViewUtils {
    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setVisible(View view, boolean visible) {
        // Uses GONE, not INVISIBLE, so a hidden view takes no space in the layout.
        setVisibility(view, visible ? View.VISIBLE : View.GONE);
    }

    public static void setSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    public static void setX(View view, float x) {
        if (view != null) {
            view.setX(x);
        }
    }

    public static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Returns the view, null included, so the call can be chained.
     */
    public static View setOnClick(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    public static void setImage(ImageView view, Drawable image) {
        if (view != null) {
            view.setImageDrawable(image);
        }
    }

    public static void setImageResource(ImageView view, int resId) {
        if (view != null) {
            view.setImageResource(resId);
        }
    }

    public static View findChild(View parent, int id) {
        return (parent != null) ? parent.findViewById(id) : null;
    }

    /**
     * Does nothing when the parent is null, the id is absent or the child is not an ImageView.
     */
    public static void setChildImage(View parent, int id, int resId) {
        View child = findChild(parent, id);
        if (child instanceof ImageView) {
            ((ImageView) child).setImageResource(resId);
        }
    }

    public static int getColor(Context context, int resId) {
        return context.getResources().getColor(resId, context.getTheme());
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Frames from the asset images, each shown for the duration in ms; missing images are skipped.
     */
    public static AnimationDrawable createAnimation(Context context, List assets, int duration) {
        // With no assets, or none that can be opened, the animation has no frames.
        AnimationDrawable animation = new AnimationDrawable();
        if (assets != null) {
            for (Object asset : assets) {
                // try-with-resources closes each stream even when decoding fails.
                try (InputStream in = context.getAssets().open((String) asset)) {
                    animation.addFrame(new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in)), duration);
                } catch (IOException e) {
                    // skipped
                }
            }
        }
        return animation;
    }

    /**
     * Plays the view animation, and the view's frame animation if it shows one.
     */
    public static void startAnimation(View view, Context context, int animResId, int duration, int startOffset) {
        if (view != null) {
            Animation animation = AnimationUtils.loadAnimation(context, animResId);
            // The given duration and offset replace those in the animation resource; the offset
            // delays the start by that many ms.
            animation.setDuration(duration);
            animation.setStartOffset(startOffset);
            view.startAnimation(animation);
            if ((view instanceof ImageView) && (((ImageView) view).getDrawable() instanceof AnimationDrawable)) {
                ((AnimationDrawable) ((ImageView) view).getDrawable()).start();
            }
        }
    }

    public static void clearAnimation(View view) {
        if (view != null) {
            view.clearAnimation();
            // Stops the frames that startAnimation started, so a looping AnimationDrawable does
            // not keep running.
            if ((view instanceof ImageView) && (((ImageView) view).getDrawable() instanceof AnimationDrawable)) {
                ((AnimationDrawable) ((ImageView) view).getDrawable()).stop();
            }
        }
    }

    /**
     * The views whose id names follow the format with 0, 1, 2...; null when there is none.
     */
    public static ArrayList findViews(View parent, String format) {
        ArrayList views = new ArrayList();
        // parent must not be null, since its context is used to resolve the id names.
        Context context = parent.getContext();
        while (true) {
            // The index is the count found so far: with "line%d" it looks up line0, then line1,
            // and stops at the first gap, so line2 is never reached if line1 is missing.
            int id = context.getResources().getIdentifier(String.format(format, views.size()), "id", context.getPackageName());
            View view = (id != 0) ? parent.findViewById(id) : null;
            if (view == null) {
                // Returns null rather than an empty list, so callers must check before calling
                // setLines.
                return views.isEmpty() ? null : views;
            }
            views.add(view);
        }
    }

    /**
     * One line of the text a view; views without a line are emptied.
     */
    public static void setLines(ArrayList views, String text) {
        // text must not be null and every view must be a TextView. For example, "A\nB" over three
        // views gives A, B and an empty third; lines beyond the last view are dropped.
        String[] lines = text.split("\n");
        for (int i = 0; i < views.size(); i++) {
            setText((TextView) views.get(i), (i < lines.length) ? lines[i] : "");
        }
    }
}
