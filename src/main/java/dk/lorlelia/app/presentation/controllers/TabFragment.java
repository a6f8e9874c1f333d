/*
 * Base fragment for the app's tabs. It holds the listener through which subclasses report user
 * actions to the host, which has to be set with setTabFragmentListener before a subclass calls it.
 * It also offers static helpers to share a download message and to hide the soft keyboard.
 * getTitle returns an empty string unless a subclass overrides it.
 */
package dk.lorlelia.app.presentation.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import dk.lorlelia.app.R;

public class TabFragment extends Fragment {
    protected TabFragmentInteraction tabFragmentListener;

    public interface TabFragmentInteraction {
        void clickedSearch();
        void clickedMessageSettings();
        void clickedAll();
        void clickedNew();
        void clickedSelectEstateTypes();
        void dealSelected(int dealId);
        void dealDelete(int dealId);
        void dealShow(int dealId);
        void onTitleUpdated(String title);
    };

    public void setTabFragmentListener(TabFragmentInteraction tabFragmentListener) {
        this.tabFragmentListener = tabFragmentListener;
    }

    protected static void share(Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        // The subject and the body each end with the same download address, on a new line in the
        // body.
        String shareSubject = context.getResources().getString(R.string.share_subject) + " http://download.app.example/";
        String shareContent = context.getResources().getString(R.string.share_content) + "\nhttp://download.app.example/";
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
        // A chooser titled by share_how lets the user pick which app sends the text.
        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_how)));
    }

    public String getTitle(Activity activity) {
        return "";
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = activity.getCurrentFocus();
        // With no focused view, a new View supplies the token argument instead of calling a method
        // on null.
        if (v == null)
            v = new View(activity);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
