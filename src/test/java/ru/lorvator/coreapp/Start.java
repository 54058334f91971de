package ru.lorvator.coreapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would: the stand-in game server and store are up, the launcher
 * activity that the manifest names is launched, and once the init request has finished the screen
 * is written to target/start.png and the texts of its buttons and dialogs are printed. Then Play is
 * pressed, and the game screen is written to target/game.png and the words of its navigation panel
 * are printed. Run with the README's start command; the test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws IOException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        waitFor(() -> activity.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE
                || ShadowDialog.getLatestDialog() != null);
        idle();

        View screen = draw(activity, "target/start.png");
        printTexts(screen, Button.class);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + messageOf(dialog));
        } else {
            activity.findViewById(R.id.btn_game).performClick();
            Intent play = shadowOf(activity).getNextStartedActivity();
            Activity game = Robolectric.buildActivity(activityClass(play), play).setup().get();
            idle();
            printTexts(draw(game, "target/game.png").findViewById(R.id.navigate_panel), TextView.class);
        }
    }

    private static View draw(Activity activity, String file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getLocalClassName() + ", screen in " + file);
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent launch) {
        try {
            return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the text of each shown view of the given kind under the view. */
    private static void printTexts(View view, Class<? extends TextView> kind) {
        if (kind.isInstance(view) && view.isShown()) {
            System.out.println(kind.getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), kind);
            }
        }
    }
}
