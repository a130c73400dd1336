/*
 * Builds tappable option rows from a ComboItem under a title view that toggles them open and
 * closed. The child views are looked up once inflation ends, so setItem and collapse are only
 * usable after that. A selection reports the option's data, not its label, to the listener.
 */
package com.jgdelval.rutando.jg.JGView_00;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jgdelval.rutando.viaVerde.R;

import fragment.ComboListener;
import session.ComboItem;

/**
 * A drop-down of a folder list: a tap on the title opens the options; a tap on an option shows
 * it as the title, closes the list and tells the listener its data.
 */
public class JGComboView extends LinearLayout {
    private TextView titleView;
    private LinearLayout optionsView;
    private ComboListener listener;

    public JGComboView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.comboTitle);
        optionsView = findViewById(R.id.comboOptions);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the options: shown becomes gone, and anything else becomes shown.
                optionsView.setVisibility(optionsView.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
    }

    public void setListener(ComboListener listener) {
        this.listener = listener;
    }

    public void setItem(ComboItem item) {
        titleView.setText(item.title);
        // Clears the earlier options, so setItem can be called again for another folder list.
        optionsView.removeAllViews();
        // Labels and data are read at the same index; ComboItem fills them together, so they stay
        // paired.
        for (int i = 0; i < item.labels.size(); i++) {
            final String label = (String) item.labels.get(i);
            final String data = (String) item.data.get(i);
            TextView option = new TextView(getContext());
            option.setText(label);
            option.setTextColor(titleView.getCurrentTextColor());
            // Padding is in pixels, since setPadding takes pixels.
            option.setPadding(0, 8, 0, 8);
            option.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    titleView.setText(label);
                    collapse();
                    if (listener != null) {
                        // The listener field is read at tap time, so a later setListener also
                        // applies.
                        listener.onComboSelected(JGComboView.this, data);
                    }
                }
            });
            optionsView.addView(option);
        }
    }

    public void collapse() {
        optionsView.setVisibility(GONE);
    }
}
