/*
 * A sliding side panel for a map point that switches between three views: the review list, the
 * user's own review panel and a photo list. Reviews arrive through the ReviewsView callbacks and
 * are stored in the adapter behind the RecyclerView, and getCount reads that adapter. The shared
 * field mode is changed by setMode2, the "my" button, restoreState, show and hideLoading, but only
 * updateView applies it to the screen. show and hide slide the panel horizontally by panelWidth,
 * and the shown and loading flags decide whether an empty list switches to the user's review.
 */
package com.ixmeno.lib.wifi.gui.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.common.app.base.AppEvents;
import core.common.app.base.photos.PhotoList;

import com.google.android.gms.maps.model.LatLng;
import com.ixmeno.lib.exchange.common.Logger;
import com.ixmeno.lib.wifi.gui.StreetViewActivity;
import com.ixmeno.lib.wifi.gui.reviews.ReviewsView;
import com.ixmeno.lib.wifi.utils.StreetViewPhoto;
import com.ixmeno.lib.wifi.utils.data.MapPoint;
import com.ixmeno.lib.wifi.utils.data.Review;
import com.ixmeno.wifilight.R;

/**
 * Панель с адаптером для просмотра отзывов
 * 
 */
class ReviewsPanel extends FrameLayout implements ReviewsView
{
    private TextView				titleView;
    private MyReviewPanel  			myPanel;
    private ListView 				photosList;
    private View					listContainer;
    private ImageButton				myButton;
    private View 					noReviewsView;
    private View 					progressBar;
    /**
     * Distance that hide slides the panel; each measure pass and setPanelWidth overwrite it, so
     * whichever ran last wins.
     */
    private int 					panelWidth;

    /**
     * Changing this field alone does not change the screen; the new mode is applied only when
     * updateView runs.
     */
    public ReviewMode               mode                = ReviewMode.VRM_REVIEWS;
    private RecyclerView            recyclerView;
    private LinearLayoutManager     layoutManager;
    /**
     * Field initializers run after super() and before bindViews, so the adapter and clickListener
     * already exist when findViews attaches them.
     */
    private ReviewsAdapter          adapter             = new ReviewsAdapter();

    private boolean                 loading             = false;
    /**
     * Starts true, so hideLoading can switch an empty panel to the user's review even before show
     * is called.
     */
    private boolean                 shown               = true;
    private StreetViewPhoto         streetPhoto;

    public ReviewsPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // All view fields stay null until this inflates the layout and findViews binds them.
        bindViews(context);
    }

    private void bindViews(Context context){
        LayoutInflater vi = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout's children to this FrameLayout, so
        // the findViewById calls below can find them.
        vi.inflate(R.layout.main_map_activity_reviews, this);
        findViews(context);
    }
    /**
     * Получить нужные для работы view
     */
    private void findViews(Context context)
    {
        recyclerView = (RecyclerView) findViewById(R.id.new_list_reviews);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);


        recyclerView.setAdapter(adapter);

        listContainer = (View) findViewById(R.id.list_reviews);
        myPanel = (MyReviewPanel) findViewById(R.id.l_reviews_my);
        photosList = (ListView) findViewById(R.id.list_photos);

        // Both buttons share clickListener, which tells them apart by view id.
        findViewById(R.id.btn_reviews_back).setOnClickListener(clickListener);
        titleView = (TextView)findViewById(R.id.tv_rev_title);
        myButton = (ImageButton)findViewById(R.id.btn_reviews_my);
        myButton.setOnClickListener(clickListener);
        noReviewsView = findViewById(R.id.tv_noreviews);
        progressBar = findViewById(R.id.pb_wait);
        streetPhoto = (StreetViewPhoto) findViewById(R.id.im_streetphoto);
        streetPhoto.setMode(2);
        // Opens StreetViewActivity with the photo's current key passed under the extra "key".
        streetPhoto.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), StreetViewActivity.class);
            intent.putExtra("key", streetPhoto.getKey());
            getContext().startActivity(intent);
        });
    }

    /**
     * Сохранение состояния экрана
     */
    public void saveState(Bundle outState)
    {
        try
        {
            // Only the ordinal is saved, so reordering ReviewMode constants changes what
            // restoreState brings back; any exception, such as a null bundle, is ignored.
            outState.putInt("vrm", mode.ordinal());
        }
        catch (Exception e) {}
    }

    /**
     * Загрузка состояния экрана
     */
    public void restoreState(Bundle savedInstanceState)
    {
        try
        {
            // A missing key gives ordinal 0 (VRM_REVIEWS), and an out-of-range ordinal throws and
            // falls back to the same mode; restoring does not call updateView.
            mode = ReviewMode.values()[savedInstanceState.getInt("vrm", 0)];
        }
        catch (Exception e)
        {
            mode = ReviewMode.VRM_REVIEWS;
        }
    }
    /**
     * режим отображения отзывов на экране
     * @const VRM_REVIEWS - список отзывов
     * @const VRM_MY - отзыв пользователя
     * @const VRM_PICS - фотографии помещения
     */
    public enum ReviewMode
    {
        VRM_REVIEWS,
        VRM_MY,
        VRM_PICS
    }
    /**
     * Установка показываемого окна
     */
    public void setMode2(ReviewMode newMode)
    {
        // Computed before mode is overwritten, so animation runs only on a real switch; setting
        // the same mode refreshes the views without animating.
        boolean my = mode != newMode;
        if (newMode != mode)
        {
            mode = newMode;
        }
        updateView(my);
    }
    /**
     * Обновить интерфейс согласно состоянию программы
     * @param changed true, если экран был изменен
     */
    public void updateView(boolean changed)
    {
        if (mode == ReviewMode.VRM_REVIEWS)
        {
            Logger.debug("eViewReviewMode == EViewReviewsMode.VRM_REVIEWS");
            if(changed){
                // The start action makes the list visible at alpha 0 just as the fade begins, so
                // it fades in over 300 ms while myPanel fades out and then becomes INVISIBLE,
                // keeping its layout space.
                listContainer.animate()
                    .alpha(1f)
                    .withStartAction(()->{
                        listContainer.setAlpha(0f);
                        listContainer.setVisibility(VISIBLE);
                    })
                    .setDuration(300).start();
                myPanel.animate()
                        .alpha(0f)
                        .withEndAction(()->{
                            myPanel.setVisibility(INVISIBLE);
                        })
                        .setDuration(300).start();

            } else {
                listContainer.setVisibility(VISIBLE);
                myPanel.setVisibility(INVISIBLE);
            }
            photosList.setVisibility(GONE);
            titleView.setText(R.string.reviews_reviews);
            myButton.setImageResource(R.drawable.icon_write);
            // The empty-list placeholder is decided only in reviews mode and only from the adapter
            // count at this moment.
            noReviewsView.setVisibility(getCount() > 0 ? GONE : VISIBLE);
        }
        else if (mode == ReviewMode.VRM_MY)
        {
            Logger.debug("eViewReviewMode == EViewReviewsMode.VRM_MY");
            if(changed){
                myPanel.animate()
                        .alpha(1f)
                        .withStartAction(()->{
                            myPanel.setAlpha(0f);
                            myPanel.setVisibility(VISIBLE);
                        })
                        .setDuration(300).start();
                listContainer.animate()
                        .alpha(0f)
                        .withEndAction(()->{
                            listContainer.setVisibility(INVISIBLE);
                        })
                        .setDuration(300).start();

            } else {
                listContainer.setVisibility(INVISIBLE);
                myPanel.setVisibility(VISIBLE);
            }

            photosList.setVisibility(GONE);
            titleView.setText(R.string.reviews_my_review);
            myButton.setImageResource(R.drawable.icon_mentions_vect);
        }
        else if (mode == ReviewMode.VRM_PICS)
        {
            // Picture mode changes only visibility, so the title and button icon stay as the
            // previous mode set them.
            Logger.debug("eViewReviewMode == EViewReviewsMode.VRM_PICS");
            listContainer.setVisibility(INVISIBLE);
            myPanel.setVisibility(INVISIBLE);
            photosList.setVisibility(VISIBLE);
        }
    }



    @Override
    public void reset()
    {
        adapter.clear();
        recyclerView.m1(0);
    }

    @Override
    public void hideNoReviews()
    {
        noReviewsView.setVisibility(GONE);
        recyclerView.m1(0);
    }

    @Override
    public void appendReview(Review arec)
    {
        // Appending inserts at the current count; with 3 items the new review goes to position 3.
        int count = adapter.getItemCount();
        adapter.insert(count, arec);
    }

    @Override
    public void insertReview(int position, Review arec)
    {
        adapter.insert(position, arec);
    }

    @Override
    public void showNoReviews()
    {
        noReviewsView.setVisibility(VISIBLE);
        recyclerView.m1(0);
    }

    @Override
    public int getCount(){
        return adapter.getItemCount();
    }

    private OnClickListener clickListener = view -> {
        // Back sends an app event and returns before updateView, so the mode is left as it was.
        if (view.getId() == R.id.btn_reviews_back)
        {
            AppEvents.send("com.ixmeno.internal.back");
            return;
        }
        else if (view.getId() == R.id.btn_reviews_my)
        {
            // The toggle goes from VRM_REVIEWS to VRM_MY, and from VRM_MY or VRM_PICS back to
            // VRM_REVIEWS.
            if (mode != ReviewMode.VRM_REVIEWS)
            {
                mode = ReviewMode.VRM_REVIEWS;
            }
            else
            {
                mode = ReviewMode.VRM_MY;
            }
        }
        // Clicks on any other view fall through to here and re-animate the current mode unchanged.
        updateView(true);
    };

    public MyReviewPanel getMyPanel()
    {
        return myPanel;
    }

    public PhotoList getPhotoSource()
    {
        return adapter.getPhotos();
    }

    @Override
    public void showLoading() {
        loading = true;
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void hideLoading() {
        loading = false;
        progressBar.setVisibility(GONE);
        // When loading ends while the panel is shown with no reviews, the view switches to the
        // user's review; loaded reviews keep the list.
        if (shown && getCount() == 0){
            setMode2(ReviewMode.VRM_MY);
        }

    }

    /**
     * Показать
     */
    public void show()
    {
        Logger.debug("LISTVIEW size = " + this.getCount());
        // While loading, an empty list stays in reviews mode; hideLoading later switches to VRM_MY
        // if the list is still empty.
        if (this.getCount() == 0 && !loading){
            setMode2(ReviewMode.VRM_MY);
        } else {
            setMode2(ReviewMode.VRM_REVIEWS);
        }
        // Translation 0 slides the panel back into place from the offset that hide applied.
        animate().translationX(0)
                .setDuration(500)
                .start();
        recyclerView.m1(0);
        // The no-argument Handler posts to the calling thread's looper, so show must run on a
        // looper thread such as the UI thread.
        new Handler().postDelayed(()->{
            recyclerView.m1(0);
        },100);
        // Set after setMode2, so hideLoading checks this flag only once the panel has been shown.
        shown = true;
    }
    /**
     * Спрятать
     */
    public void hide(boolean quickly)
    {
        // Only the first hide animates; repeated calls while hidden change nothing except the log
        // line.
        if (shown){
            shown = false;
            // If neither a measure pass nor setPanelWidth has set the width, it is 0 and the panel
            // does not move.
            int width = panelWidth;
            animate().translationX(width)
                    .setDuration(quickly ? 100 : 700)
                    .start();
        }

        Logger.info("HIDE");
    }

    public void updateFromPhotos(PhotoList rphotos, PhotoList lphotos){
        // Posting runs the update on this view's UI thread, so callers may be on any thread.
        post(()->{
            Integer updated[] = adapter.updatePhotos(rphotos, lphotos);
            // updatePhotos returns adapter positions of the items that changed; a null or empty
            // result leaves the list untouched.
            if (updated != null && updated.length > 0) {
                for (int ch : updated){
                    adapter.notifyItemChanged(ch);
                }
                recyclerView.m1(0);
            }
        });
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each layout pass refreshes the slide distance, replacing any value given to
        // setPanelWidth.
        panelWidth = getMeasuredWidth();
    }
    public void setPanelWidth(int panelWidth) {
        this.panelWidth = panelWidth;
    }

    public void showStreetView(MapPoint point){
        // A null point or a point without coordinates leaves the street photo unchanged.
        if (point != null) {
            LatLng latLng = point.getLatLng();
            if (latLng != null) {
                // Coordinates are sent as one "latitude,longitude" string, for example 55.75 and
                // 37.61 become "55.75,37.61".
                streetPhoto.showLocation(latLng.latitude+","+latLng.longitude);
            }
        }

    }
}
