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
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends LinearLayout {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView mContentTextView;
    private final TextView mDismissButton;
    private View mTarget;
    private int mRadius;
    private boolean mUseAutoRadius = true;
    private int mMaskColour = 0xdd335075;
    private long mDelayMillis;
    private String mSingleUseId;
    private Runnable mPendingShow;

    public MaterialShowcaseView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setWillNotDraw(false);
        // The mask takes every touch, so the screen below is not touched.
        setClickable(true);
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mContentTextView = new TextView(context);
        mContentTextView.setTextColor(Color.WHITE);
        addView(mContentTextView);
        mDismissButton = new TextView(context);
        mDismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        addView(mDismissButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Adds this view over the activity after the delay, unless its singleUse id was shown before. */
    public void show(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
        if (mSingleUseId != null && prefs.getBoolean(mSingleUseId, false)) {
            return;
        }
        mPendingShow = new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) activity.getWindow().getDecorView()).addView(MaterialShowcaseView.this,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (mSingleUseId != null) {
                    prefs.edit().putBoolean(mSingleUseId, true).apply();
                }
            }
        };
        // In this stub the view is added all at once after the delay, with no fade-in, unlike the
        // library, whose showcase fades in by default.
        mHandler.postDelayed(mPendingShow, mDelayMillis);
    }

    /** Removes this view; a show still waiting for its delay is cancelled. */
    public void hide() {
        mHandler.removeCallbacks(mPendingShow);
        // In this stub the view is removed at once, with no fade-out, unlike the library, which by
        // default fades the showcase out on dismiss.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(mMaskColour);
        if (mTarget != null && mTarget.isAttachedToWindow()) {
            int[] target = new int[2];
            int[] own = new int[2];
            mTarget.getLocationInWindow(target);
            getLocationInWindow(own);
            int radius = mUseAutoRadius ? Math.max(mTarget.getWidth(), mTarget.getHeight()) / 2 : mRadius;
            canvas.drawCircle(target[0] - own[0] + mTarget.getWidth() / 2f,
                    target[1] - own[1] + mTarget.getHeight() / 2f, radius, mErasePaint);
        }
        canvas.restoreToCount(saved);
    }

    public static class Builder {

        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.mTarget = target;
            return this;
        }

        public Builder setDismissText(CharSequence dismissText) {
            showcaseView.mDismissButton.setText(dismissText);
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
            showcaseView.mDelayMillis = delayMillis;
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
