package dk.lorlelia.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.lorlelia.app.presentation.controllers.MainActivity;

import org.junit.Test;

/**
 * Starts the app the way its launcher does, under Robolectric (its host here), against the deals server
 * stand-in, and prints the text that its screen shows. Not a test: run it by name (see README.md).
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        MainActivity activity = launch();
        // Waits until the bottom bar is hidden, as on the home menu, before printing.
        waitFor(() -> activity.findViewById(R.id.bottomBar).getVisibility() == View.GONE);
        System.out.println("The app shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Hidden views and their children are skipped, so only text on screen is printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
