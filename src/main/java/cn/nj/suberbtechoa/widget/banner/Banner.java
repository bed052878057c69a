/*
 * The setters only store images, loader, listeners and timing. start turns them into one page view
 * and one dot per image, held in imageViews and the indicator row, and gives the pager a fresh
 * adapter that serves those ready-made views. autoPlay advances the pager and reposts itself.
 * startAutoPlay, stopAutoPlay, touch dispatch and window attach and detach all remove it first, so
 * at most one run is pending. A page listener made in the constructor keeps the dots in step and
 * forwards every pager callback.
 */
package cn.nj.suberbtechoa.widget.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.nj.suberbtechoa.widget.banner.listener.OnBannerListener;
import cn.nj.suberbtechoa.widget.banner.loader.ImageLoaderInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture carousel: a pager of images with a row of dots for the current one. The image loader
 * puts each entry of setImages into its page. After start() it turns to the next picture every
 * delay time (2 s unless setDelayTime is called), going back to the first after the last, and
 * pauses while a finger is on it. A tap on a picture calls OnBannerListener.OnBannerClick with its
 * position.
 *
 * <pre>
 * banner.setImages(urls).setImageLoader(loader).start();
 * </pre>
 */
public class Banner extends FrameLayout {

    /** Indicator gravity values for setIndicatorGravity. */
    public static final int LEFT = 5;
    public static final int CENTER = 6;
    /**
     * These values are only compared in setIndicatorGravity, and any other value means centre.
     */
    public static final int RIGHT = 7;

    private final ViewPager viewPager;
    private final LinearLayout indicator;
    /**
     * Holds the entries from setImages until start. imageViews is rebuilt there with the same
     * order, so index i is the same picture, page and dot.
     */
    private final List<Object> imageUrls = new ArrayList<Object>();
    private final List<View> imageViews = new ArrayList<View>();
    private ImageLoaderInterface imageLoader;
    private OnBannerListener onBannerListener;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    /**
     * Milliseconds between turns.
     */
    private int delayTime = 2000;
    /**
     * Stays false until start, so attaching to a window before start schedules nothing.
     */
    private boolean started;

    private final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            int count = imageViews.size();
            if (count > 1) {
                // Wraps around with the modulo. Example: with 3 pages, from page 2 it goes to page
                // 0, scrolling back across the pages. It reposts only while there is more than one
                // page, so with one or none the chain ends.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
                postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        int pad = dp(8);
        indicator.setPadding(pad, pad, pad, pad);
        addView(indicator, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Registered once, this listener repaints the dots on each selection and forwards all
        // three callbacks to the optional user listener. The user listener can therefore be
        // replaced at any time.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    private int dp(float value) {
        // Adding 0.5 rounds to the nearest pixel. Example: 6 dp at density 2.75 is 16.5 + 0.5,
        // which gives 17.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public Banner setImages(List<?> imageUrls) {
        // The entries are copied into the banner's own list, and null leaves it empty. Nothing on
        // screen changes until start runs.
        this.imageUrls.clear();
        if (imageUrls != null) {
            this.imageUrls.addAll(imageUrls);
        }
        return this;
    }

    public Banner setImageLoader(ImageLoaderInterface imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    /**
     * Time each picture stays, in milliseconds.
     */
    public Banner setDelayTime(int delayTime) {
        // Never below 500 ms; for example, 100 becomes 500. A turn that is already scheduled keeps
        // its old delay.
        this.delayTime = Math.max(500, delayTime);
        return this;
    }

    /**
     * Places the dots: LEFT, CENTER (the default) or RIGHT.
     */
    public Banner setIndicatorGravity(int type) {
        int horizontal;
        if (type == LEFT) {
            horizontal = Gravity.LEFT;
        } else if (type == RIGHT) {
            horizontal = Gravity.RIGHT;
        } else {
            horizontal = Gravity.CENTER_HORIZONTAL;
        }
        // The cast holds because the constructor added the indicator with FrameLayout parameters.
        LayoutParams lp = (LayoutParams) indicator.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | horizontal;
        indicator.setLayoutParams(lp);
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener onBannerListener) {
        this.onBannerListener = onBannerListener;
        return this;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    /**
     * Builds the pages from the images given so far and starts turning them.
     */
    @SuppressWarnings("unchecked")
    public Banner start() {
        // Stops the old chain first, since the page count and views are about to change.
        stopAutoPlay();
        imageViews.clear();
        indicator.removeAllViews();
        for (int i = 0; i < imageUrls.size(); i++) {
            View page;
            if (imageLoader != null) {
                page = imageLoader.createImageView(getContext());
            } else {
                // Without a loader a blank view still fills the slot, so page count and tap
                // positions stay right.
                page = new View(getContext());
            }
            // The position is fixed when the page is built and is what OnBannerClick receives.
            final int position = i;
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onBannerListener != null) {
                        onBannerListener.OnBannerClick(position);
                    }
                }
            });
            if (imageLoader != null) {
                imageLoader.displayImage(getContext(), imageUrls.get(i), page);
            }
            imageViews.add(page);

            View dot = new View(getContext());
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(6), dp(6));
            dotLp.leftMargin = dp(3);
            dotLp.rightMargin = dp(3);
            indicator.addView(dot, dotLp);
        }
        // Dots are hidden for zero or one picture.
        indicator.setVisibility(imageViews.size() > 1 ? View.VISIBLE : View.GONE);
        // A new adapter makes the pager take the new page count.
        viewPager.setAdapter(new BannerPagerAdapter());
        updateIndicator(0);
        started = true;
        startAutoPlay();
        return this;
    }

    private void updateIndicator(int selected) {
        // A new oval is made for each dot on each call: solid white for the selected page,
        // half-transparent white for the rest.
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == selected ? Color.WHITE : Color.parseColor("#88FFFFFF"));
            indicator.getChildAt(i).setBackgroundDrawable(circle);
        }
    }

    public void startAutoPlay() {
        removeCallbacks(autoPlay);
        // Schedules only after start, with at least two pages, and while on screen. The full delay
        // is counted from now.
        if (started && imageViews.size() > 1 && isAttachedToWindow()) {
            postDelayed(autoPlay, delayTime);
        }
    }

    public void stopAutoPlay() {
        removeCallbacks(autoPlay);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // The masked action is used so that extra fingers change nothing. Play stops on the first
        // touch and restarts with a full delay when the gesture ends.
        if (action == MotionEvent.ACTION_DOWN) {
            stopAutoPlay();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startAutoPlay();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes play when the view is put back on a window, provided start has run.
        startAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending turn so nothing runs while the view is off screen.
        stopAutoPlay();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Without a fixed height the banner is 160dp high (less if the parent allows less).
            int height = dp(160);
            // Example: 160 dp at density 2 is 320 px, but with an AT_MOST limit of 100 px the
            // banner is 100 px high.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            // An AT_MOST width is made exact at its full size, so the banner fills the width it is
            // offered.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Serves the views built in start instead of creating new ones, so each page object is its own
     * view. That is why isViewFromObject compares identity.
     */
    private class BannerPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = imageViews.get(position);
            // A view can have only one parent, so it is detached from any old container before
            // being added again.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
