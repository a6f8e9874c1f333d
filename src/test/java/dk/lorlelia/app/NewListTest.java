package dk.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dk.lorlelia.app.model.DealItem;
import dk.lorlelia.app.presentation.controllers.MainActivity;

import org.junit.Test;

public class NewListTest extends AppTestBase {

    @Test
    public void readDealsFadeAndADealDraggedRightCanBeDeleted() {
        MainActivity activity = launch();
        pressMenuButton(activity, R.id.newbutton);
        ListView list = listWith(activity, 35);
        waitFor(() -> badge(activity).equals("35"));

        tap(list.getChildAt(0).findViewById(R.id.content));
        activity.onBackPressed();
        idle();
        list = listWith(activity, 35);
        waitFor(() -> badge(activity).equals("34"));
        TextView readTitle = list.getChildAt(0).findViewById(R.id.title);
        assertEquals(activity.getColor(R.color.read_text_color), readTitle.getCurrentTextColor());
        assertEquals(0.5f, list.getChildAt(0).findViewById(R.id.photo).getAlpha(), 0);

        int deletedId = ((DealItem) list.getAdapter().getItem(1)).id;
        View row = list.getChildAt(1);
        View content = row.findViewById(R.id.content);
        long now = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 200, 10, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, 400, 10, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 400, 10, 0));
        waitFor(() -> content.getX() == activity.getResources().getDimension(R.dimen.row_height));
        click(row.findViewById(R.id.delete));

        list = listWith(activity, 34);
        for (int i = 0; i < 34; i++) {
            assertNotEquals(deletedId, ((DealItem) list.getAdapter().getItem(i)).id);
        }
        waitFor(() -> badge(activity).equals("33"));
        selectTab(activity, R.id.tab_home);
        waitFor(() -> text(activity.findViewById(R.id.newbutton), R.id.counter).equals("33"));
    }

    private static String badge(MainActivity activity) {
        return text(activity.findViewById(R.id.bottomBar).findViewById(R.id.tab_new), R.id.text);
    }
}
