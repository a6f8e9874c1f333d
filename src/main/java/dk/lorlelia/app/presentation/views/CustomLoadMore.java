/*
 * A footer view that asks the shared ServiceBroker for an earlier batch of items each time it is
 * drawn, showing a progress bar while a request runs. The fetchingBatch flag blocks a new request
 * while one is pending. The fetchFailed flag stops all further requests from this view after one
 * failure. Requests also stop once the broker reports noMoreItems. Its layout must contain a child
 * with id progress.
 */
package dk.lorlelia.app.presentation.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import dk.lorlelia.app.R;
import dk.lorlelia.app.model.CallbackModel;
import dk.lorlelia.app.model.ServiceBroker;

public class CustomLoadMore extends RelativeLayout {

    private ProgressBar progressbar;
    private boolean fetchingBatch = false;
    private boolean noMoreItems = false;
    private boolean fetchFailed = false;

    public CustomLoadMore(Context context) {
        super(context);
        // A RelativeLayout normally skips onDraw; clearing this flag makes onDraw run, and onDraw
        // is what starts fetching.
        setWillNotDraw(false);
    }

    public CustomLoadMore(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public CustomLoadMore(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public CustomLoadMore(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every draw while idle starts a request, so loading continues batch after batch for as
        // long as the footer keeps being drawn.
        if(!fetchingBatch && !fetchFailed)
            fetchNextBatch();
    }

    private void showProgress(){
        // The progress bar is looked up once and cached, while its red tint is applied again on
        // every show.
        if(progressbar == null)
            progressbar = findViewById(R.id.progress);
        progressbar.setVisibility(VISIBLE);
        progressbar.getIndeterminateDrawable().setColorFilter(this.getContext().getResources().getColor(R.color.main_red_color), PorterDuff.Mode.MULTIPLY);
    }

    private void hideProgress(){
        findViewById(R.id.progress).setVisibility(GONE);
    }

    private void fetchNextBatch(){
        // Only the broker's noMoreItems flag is checked here, not this view's own field of the
        // same name.
        if(!ServiceBroker.getInstance().noMoreItems){
            fetchingBatch = true;
            showProgress();
            ServiceBroker.getInstance().fetchEarlierBatchItems(new CallbackModel() {
                @Override
                public void success(Object object) {
                    // Clearing the flag lets the next draw request the following batch.
                    fetchingBatch = false;
                    hideProgress();
                }

                @Override
                public void failure(String error) {
                    fetchingBatch = false;
                    // Hiding the progress draws this view again, which would fetch again at once
                    fetchFailed = true;
                    hideProgress();
                }
            });
        }

    }

}
