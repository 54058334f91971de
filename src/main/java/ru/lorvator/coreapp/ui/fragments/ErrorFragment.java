/*
 * Shows an error message, with an optional tappable retry line under it. Callers configure it
 * through chained setters before the view is built, and onCreateView then resolves what to show.
 * An explicit string wins over a resource id, and a zero id falls back to a default string. The
 * retry line appears only when a click listener was set; without one it is hidden.
 */
package ru.lorvator.coreapp.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.lorvator.coreapp.R;

public class ErrorFragment extends Fragment {

    /**
     * The presence of this listener alone decides whether the retry line is shown.
     */
    private View.OnClickListener onClickListener;
    private String text;
    private String repeatText;
    private int textId;
    private int repeatTextId;
    private int repeatTextColor;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error, container, false);
        // A string given to setText wins over an id. When neither was given, the id is still 0 and
        // the default error text is used. The resolved string is stored back in text, so later
        // view creations reuse it instead of reading textId again.
        if (text == null) {
            if (textId == 0) {
                textId = R.string.error_def_text;
            }
            text = getResources().getString(textId);
        }
        TextView tv = (TextView) view.findViewById(R.id.text);
        // Html.fromHtml lets the message carry simple markup.
        tv.setText(Html.fromHtml(text));
        tv = (TextView) view.findViewById(R.id.repeat_text);
        if (onClickListener != null) {
            // Resolved the same way as the main text: explicit string, then id, then the default
            // try-again text.
            if (repeatText == null) {
                if (repeatTextId == 0) {
                    repeatTextId = R.string.error_connection_try_again;
                }
                repeatText = getResources().getString(repeatTextId);
            }
            tv.setText(Html.fromHtml(repeatText));
            // repeatTextColor holds a color resource id, with 0 selecting white. It stays an id, so
            // a view created again resolves it again.
            if (repeatTextColor == 0) {
                tv.setTextColor(getResources().getColor(R.color.white));
            } else {
                tv.setTextColor(getResources().getColor(repeatTextColor));
            }
            tv.setOnClickListener(onClickListener);
        } else {
            // With no listener the retry line takes no space, leaving only the message.
            tv.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Setters return this for chaining. They affect only views created after the call.
     */
    public ErrorFragment setText(String text) {
        this.text = text;
        return this;
    }

    public ErrorFragment setText(int id) {
        this.textId = id;
        return this;
    }

    public ErrorFragment setRepeatText(String text) {
        this.repeatText = text;
        return this;
    }

    public ErrorFragment setRepeatText(int id) {
        this.repeatTextId = id;
        return this;
    }

    public ErrorFragment setRepeatTextColor(int id) {
        this.repeatTextColor = id;
        return this;
    }

    public ErrorFragment setRepeatOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
