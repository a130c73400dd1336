/*
 * Process-wide singleton that looks up string resources by name at runtime, plus static helpers
 * that build name/key pairs and substitute them into text. buildKeys produces the pairs that
 * resolveText expects, and resolveText calls getInstance, so init must run first.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's texts: the string resources, looked up by name. A missing name gives the name itself.
 */
public class Localizer {
    private static Localizer instance;

    private final Context context;

    private Localizer(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new Localizer(context.getApplicationContext());
    }

    public static Localizer getInstance() {
        return instance;
    }

    public String getString(String key) {
        // getIdentifier returns 0 when no string of that name exists, which selects the fallback
        // to the key.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return (id != 0) ? context.getString(id) : key;
    }

    public Typeface getTypeface(String asset) {
        return Typeface.createFromAsset(context.getAssets(), asset);
    }

    /**
     * Shows the text of the key with an OK and a Cancel button.
     */
    public void showAlert(String key, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel, Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(getString(key))
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onCancel)
                .show();
    }

    public static boolean isEmpty(String text) {
        return (text == null) || text.isEmpty();
    }

    /**
     * Null for null text.
     */
    public static ArrayList split(String text, String regex) {
        // Copied into an ArrayList because Arrays.asList is fixed-size; String.split drops
        // trailing empty parts, so "a,b," gives [a, b].
        return (text != null) ? new ArrayList(Arrays.asList(text.split(regex))) : null;
    }

    /**
     * Keys are name/key pairs: each {name} in the text becomes the string of its key.
     */
    public static String resolveText(String text, List keys) {
        // The test i + 1 < size skips a trailing key without a partner, and placeholders with no
        // pair stay as written.
        for (int i = 0; i + 1 < keys.size(); i += 2) {
            String name = "{" + keys.get(i) + "}";
            if (text.contains(name)) {
                text = text.replace(name, getInstance().getString((String) keys.get(i + 1)));
            }
        }
        return text;
    }

    /**
     * Adds, for i = 1..levels, the pair name + "Section" + i / name + "_" + the first i parts of
     * the dotted key joined by "_".
     */
    public static List buildKeys(String name, String dottedKey, int levels, List out) {
        // The dot is escaped because split takes a regex and a bare dot matches any character.
        String[] parts = dottedKey.split("\\.");
        String key = name;
        for (int i = 1; i <= levels; i++) {
            // Past the last part the key stops growing, so "north" with 2 levels gives guide_north
            // to both sections, while "a.b" gives guide_a and then guide_a_b.
            if (i <= parts.length) {
                key = key + "_" + parts[i - 1];
            }
            out.add(name + "Section" + i);
            out.add(key);
        }
        return out;
    }
}
