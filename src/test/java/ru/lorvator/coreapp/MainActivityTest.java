package ru.lorvator.coreapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.lorvator.coreapp.api.model.ClientConfig;
import ru.lorvator.coreapp.ui.MainActivity;
import ru.lorvator.coreapp.util.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class MainActivityTest extends AppTest {

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test
    public void startFetchesTheInitParametersAndShowsTheMenu() {
        MainActivity activity = start();
        waitFor(() -> activity.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);

        ClientConfig config = PreferenceHelper.getClientConfig();
        assertNotNull(config);
        assertEquals(server.currentVersion, config.current_version);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_share).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_settings).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_update).getVisibility());
    }
}
