/*
 * Presents three game settings as switches and a button that clears cached data. When the view is
 * built, each switch is loaded from a PreferenceHelper boolean key. Tapping the row around a
 * switch flips it, and the switch state is written back under the same key only in onStop. Until
 * then a change lives only in the widget, so onStop needs onCreateView to have run and filled the
 * three switch fields.
 */
package ru.lorvator.coreapp.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.util.CacheUtils;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;

/**
 * Фрагмент для отображения настроек игры
 */
public class PreferencesFragment extends Fragment {

    /**
     * These fields keep the switches after onCreateView so that onStop can read their final state
     * and persist it.
     */
    private SwitchCompat swt_game_menu;
    private SwitchCompat swt_cache_on;
    private SwitchCompat swt_cache_clear;

    public PreferencesFragment() {
        // Required empty public constructor
    }

    /**
     * The Bundle attached here is empty, and nothing in this class reads fragment arguments.
     */
    public static PreferencesFragment newInstance() {
        PreferencesFragment fragment = new PreferencesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_preferences, container, false);

        // Показывать меню в игре
        swt_game_menu = (SwitchCompat) rootView.findViewById(R.id.swt_game_menu);
        // The switch starts from the stored value under "GAME_MENU", which is the same key onStop
        // writes.
        if (swt_game_menu != null) {
            swt_game_menu.setChecked(PreferenceHelper.getBoolean("GAME_MENU"));
        }

        LinearLayout ll_game_menu = (LinearLayout) rootView.findViewById(R.id.ll_game_menu);
        // A tap anywhere on the row flips the switch, the same as tapping the switch itself.
        // Nothing is saved here; the value is persisted in onStop.
        ll_game_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swt_game_menu.setChecked(!swt_game_menu.isChecked());
            }
        });

        // Включить кеш в игре
        swt_cache_on = (SwitchCompat) rootView.findViewById(R.id.swt_cache_on);
        if (swt_cache_on != null) {
            swt_cache_on.setChecked(PreferenceHelper.getBoolean("CACHE_ON"));
        }

        LinearLayout ll_cache_on = (LinearLayout) rootView.findViewById(R.id.ll_cache_on);
        ll_cache_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swt_cache_on.setChecked(!swt_cache_on.isChecked());
            }
        });

        // Очистить кеш в игре
        swt_cache_clear = (SwitchCompat) rootView.findViewById(R.id.swt_cache_clear);
        // The key "CACHE_CLEAR" must match the one saved in onStop, or the switch would read a
        // value nobody writes.
        if (swt_cache_clear != null) {
            swt_cache_clear.setChecked(PreferenceHelper.getBoolean("CACHE_CLEAR"));
        }

        LinearLayout ll_cache_clear = (LinearLayout) rootView.findViewById(R.id.ll_cache_clear);
        ll_cache_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swt_cache_clear.setChecked(!swt_cache_clear.isChecked());
            }
        });

        // Кнопка очистки кеша
        Button btn_clear_cache_now = (Button) rootView.findViewById(R.id.btn_clear_cache_now);
        if (btn_clear_cache_now != null) {
            btn_clear_cache_now.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // GameUtil.clearAll runs first and CacheUtils.clearApplicationData second, and
                    // the toast appears only after both return. The switch values are left alone,
                    // so they are still saved on stop.
                    GameUtil.clearAll();
                    CacheUtils.clearApplicationData();

                    // The toast uses the application context rather than the fragment's, so it
                    // does not depend on the fragment's host activity.
                    Toast.makeText(AppApplication.getAppContext(),
                            R.string.cache_cleaned, Toast.LENGTH_LONG).show();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving in onStop persists whatever the user toggled each time the fragment stops. The
        // three keys mirror the ones read in onCreateView.
        PreferenceHelper.savePrefer("GAME_MENU", swt_game_menu.isChecked());
        PreferenceHelper.savePrefer("CACHE_ON", swt_cache_on.isChecked());
        PreferenceHelper.savePrefer("CACHE_CLEAR", swt_cache_clear.isChecked());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
