/*
 * Callbacks from list rows: numbered actions, swipe starts and swipe open state.
 */
package g2;

import n2.ItemHolder;

public interface ItemActionListener {
    void onItemAction(ItemHolder holder, int action);

    void onSwipeStarted(ItemHolder holder);

    void onSwipeChanged(ItemHolder holder, boolean open);
}
