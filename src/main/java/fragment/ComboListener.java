/*
 * Receives the data of the option chosen in a combo view.
 */
package fragment;

import com.jgdelval.rutando.jg.JGView_00.JGComboView;

public interface ComboListener {
    void onComboSelected(JGComboView combo, String data);
}
