/*
 * Shows a single waiting message in a TextView. The caller sets the text and a color resource id
 * through chainable setters before the view is inflated. When nothing was set, onCreateView falls
 * back to a string resource and white.
 */
package ru.lorvator.coreapp.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.lorvator.coreapp.R;

/**
 * Фрагмент с текстом ожидания
 */

public class WaitFragment extends Fragment {

    /**
     * A null value means the default wait string is used when the view is created.
     */
    private String text;
    /**
     * This holds a color resource id, not a color value; the int default 0 means unset and falls
     * back to white.
     */
    private int textColor;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_wait_text, container, false);

        if (text == null) {
            text = getResources().getString(R.string.wait_fragment_def_text);
        }

        TextView tv = (TextView) rootView.findViewById(R.id.wait_text);
        tv.setText(text);

        // textColor holds a color resource id; resolve it without overwriting the field
        int resolvedColor;
        // A zero id is never passed to getColor, since 0 is not a valid resource id.
        if (textColor == 0) {
            resolvedColor = getResources().getColor(R.color.white);
        } else {
            resolvedColor = getResources().getColor(textColor);
        }

        tv.setTextColor(resolvedColor);

        return rootView;
    }

    /**
     * Returning this allows chaining, such as new
     * WaitFragment().setText(msg).setTextColor(R.color.x). The value takes effect the next time
     * onCreateView runs.
     */
    public WaitFragment setText(String text) {
        this.text = text;
        return this;
    }

    public WaitFragment setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }
}
