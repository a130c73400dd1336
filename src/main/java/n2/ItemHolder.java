/*
 * Holds a row's view for its action listener; subclasses release what they bound in unbind.
 */
package n2;

import android.view.View;

/**
 * Base of the rows of a list: holds the row view, and lets go of what it shows on unbind.
 */
public abstract class ItemHolder {
    public final View itemView;

    public ItemHolder(View itemView) {
        this.itemView = itemView;
    }

    public abstract void unbind();
}
