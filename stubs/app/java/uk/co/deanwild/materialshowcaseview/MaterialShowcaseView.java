// Stand-in for MaterialShowcaseView (deanwild), which no registry serves: a small working view that
// lays a mask over the whole activity with a transparent circle over the target view, the content
// text and a dismiss button (kept in the field mDismissButton). It is shown after its delay, and
// only once per singleUse id (recorded in SharedPreferences).
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final int DEFAULT_MASK_COLOUR = 0xdd335075;
    private static final int DEFAULT_RADIUS_DP = 64;
    private static final int AUTO_RADIUS_PADDING_DP = 10;
    private static final int CONTENT_MARGIN_DP = 16;

    private final Paint mErasePaint;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinearLayout mContentBox;
    private final TextView mContentTextView;
    private final TextView mDismissButton;

    private View mTarget;
    private int mRadius;
    private boolean mUseAutoRadius = true;
    private int mMaskColour = DEFAULT_MASK_COLOUR;
    private long mDelayMillis;
    private String mSingleUseId;
    private Runnable mPendingShow;

    // Centre and radius of the hole, in this view's coordinates; mHasHole is false without a target.
    private boolean mHasHole;
    private int mHoleX;
    private int mHoleY;
    private int mHoleRadius;

    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The target may move after this view was laid out (e.g. a snackbar pushes it up).
                    if (updateHole()) {
                        requestLayout();
                        invalidate();
                    }
                }
            };

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);

        mRadius = dp(DEFAULT_RADIUS_DP);

        mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mContentBox = new LinearLayout(context);
        mContentBox.setOrientation(LinearLayout.VERTICAL);
        int margin = dp(CONTENT_MARGIN_DP);
        mContentBox.setPadding(margin, margin, margin, margin);

        mContentTextView = new TextView(context);
        mContentTextView.setTextColor(Color.WHITE);
        mContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mContentBox.addView(mContentTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mDismissButton = new TextView(context);
        mDismissButton.setTextColor(Color.WHITE);
        mDismissButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mDismissButton.setTypeface(Typeface.DEFAULT_BOLD);
        mDismissButton.setClickable(true);
        mDismissButton.setVisibility(View.GONE);
        mDismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = margin;
        buttonParams.gravity = Gravity.START;
        mContentBox.addView(mDismissButton, buttonParams);

        addView(mContentBox, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds this view over the activity's decor view after the delay, unless its singleUse id was
     * already shown. Returns false when it will not be shown for that reason.
     */
    public boolean show(final Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        if (hasFired(activity)) {
            return false;
        }
        if (mPendingShow != null) {
            mHandler.removeCallbacks(mPendingShow);
        }
        mPendingShow = new Runnable() {
            @Override
            public void run() {
                mPendingShow = null;
                if (activity.isFinishing() || activity.isDestroyed() || getParent() != null) {
                    return;
                }
                if (hasFired(activity)) {
                    return;
                }
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                decor.addView(MaterialShowcaseView.this, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                bringToFront();
                markFired(activity);
            }
        };
        mHandler.postDelayed(mPendingShow, mDelayMillis);
        return true;
    }

    /** Removes this view from its parent; a show still waiting for its delay is cancelled. */
    public void hide() {
        if (mPendingShow != null) {
            mHandler.removeCallbacks(mPendingShow);
            mPendingShow = null;
        }
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The mask swallows every touch, so the screen below is not touched.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateHole();

        // Put the text below the hole when the target is in the upper half, above it otherwise.
        int height = bottom - top;
        int boxHeight = mContentBox.getMeasuredHeight();
        int boxTop;
        if (!mHasHole) {
            boxTop = (height - boxHeight) / 2;
        } else if (mHoleY < height / 2) {
            boxTop = mHoleY + mHoleRadius;
        } else {
            boxTop = mHoleY - mHoleRadius - boxHeight;
        }
        boxTop = Math.max(0, Math.min(boxTop, height - boxHeight));
        mContentBox.layout(0, boxTop, mContentBox.getMeasuredWidth(), boxTop + boxHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(mMaskColour);
        if (mHasHole) {
            canvas.drawCircle(mHoleX, mHoleY, mHoleRadius, mErasePaint);
        }
        canvas.restoreToCount(saved);
    }

    /** Recomputes the hole from the target's place on screen; returns whether it changed. */
    private boolean updateHole() {
        boolean hasHole = mTarget != null && mTarget.isAttachedToWindow();
        int x = 0;
        int y = 0;
        int radius = 0;
        if (hasHole) {
            int[] targetLocation = new int[2];
            int[] ownLocation = new int[2];
            mTarget.getLocationInWindow(targetLocation);
            getLocationInWindow(ownLocation);
            x = targetLocation[0] - ownLocation[0] + mTarget.getWidth() / 2;
            y = targetLocation[1] - ownLocation[1] + mTarget.getHeight() / 2;
            if (mUseAutoRadius) {
                radius = Math.max(mTarget.getWidth(), mTarget.getHeight()) / 2
                        + dp(AUTO_RADIUS_PADDING_DP);
            } else {
                radius = mRadius;
            }
        }
        boolean changed = hasHole != mHasHole || x != mHoleX || y != mHoleY
                || radius != mHoleRadius;
        mHasHole = hasHole;
        mHoleX = x;
        mHoleY = y;
        mHoleRadius = radius;
        return changed;
    }

    private boolean hasFired(Context context) {
        if (mSingleUseId == null) {
            return false;
        }
        return prefs(context).getBoolean(mSingleUseId, false);
    }

    private void markFired(Context context) {
        if (mSingleUseId != null) {
            prefs(context).edit().putBoolean(mSingleUseId, true).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    private void setDismissText(CharSequence text) {
        mDismissButton.setText(text);
        mDismissButton.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public static class Builder {

        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            if (activity == null) {
                throw new IllegalArgumentException("activity must not be null");
            }
            this.showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.mTarget = target;
            return this;
        }

        public Builder setDismissText(CharSequence dismissText) {
            showcaseView.setDismissText(dismissText);
            return this;
        }

        public Builder setContentText(CharSequence contentText) {
            showcaseView.mContentTextView.setText(contentText);
            return this;
        }

        public Builder setRadius(int radius) {
            showcaseView.mRadius = radius;
            return this;
        }

        public Builder setUseAutoRadius(boolean useAutoRadius) {
            showcaseView.mUseAutoRadius = useAutoRadius;
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            showcaseView.mMaskColour = maskColour;
            return this;
        }

        public Builder setDismissTextColor(int textColour) {
            showcaseView.mDismissButton.setTextColor(textColour);
            return this;
        }

        public Builder setDelay(int delayMillis) {
            showcaseView.mDelayMillis = Math.max(0, delayMillis);
            return this;
        }

        public Builder singleUse(String showcaseId) {
            showcaseView.mSingleUseId = showcaseId;
            return this;
        }

        public MaterialShowcaseView build() {
            return showcaseView;
        }
    }
}
