/*
 * Stand-in for q.rorbin.badgeview.QBadgeView (not served by any registry): a small dot or count
 * drawn over the corner of the view it is bound to. Number 0 hides it; a negative number shows a
 * dot without a count.
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class QBadgeView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private View        mTarget;
    private int         mBadgeNumber;
    private float       mOffsetX;
    private float       mOffsetY;
    private float       mPadding;

    public QBadgeView(Context context) {
        super(context);
        mPaint.setColor(Color.RED);
        setVisibility(GONE);
    }

    public QBadgeView bindTarget(View target) {
        // A null target here only detaches the badge, unlike the library, which throws an
        // IllegalStateException. The badge is also added straight into the target or the target's
        // parent, whereas the library puts the target and the badge into a new container that
        // takes the target's place in its parent.
        if (mTarget != target) {
            ViewParent old = getParent();
            if (old instanceof ViewGroup) {
                ((ViewGroup) old).removeView(this);
            }
            mTarget = target;
            if (target instanceof ViewGroup) {
                ((ViewGroup) target).addView(this, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (target != null && target.getParent() instanceof ViewGroup) {
                ((ViewGroup) target.getParent()).addView(this, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        return this;
    }

    public View getTargetView() {
        return mTarget;
    }

    public QBadgeView setBadgeNumber(int badgeNumber) {
        mBadgeNumber = badgeNumber;
        setVisibility(badgeNumber == 0 ? GONE : VISIBLE);
        invalidate();
        return this;
    }

    public int getBadgeNumber() {
        return mBadgeNumber;
    }

    public QBadgeView setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        float scale = isDpValue ? getResources().getDisplayMetrics().density : 1f;
        mOffsetX = offsetX * scale;
        mOffsetY = offsetY * scale;
        invalidate();
        return this;
    }

    public QBadgeView setBadgePadding(float padding, boolean isDpValue) {
        mPadding = padding * (isDpValue ? getResources().getDisplayMetrics().density : 1f);
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBadgeNumber == 0) {
            return;
        }
        float radius = mPadding + 3 * getResources().getDisplayMetrics().density;
        float cx = getWidth() - mOffsetX - radius;
        float cy = mOffsetY + radius;
        canvas.drawCircle(cx, cy, radius, mPaint);
        if (mBadgeNumber > 0) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.WHITE);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(radius * 1.4f);
            canvas.drawText(mBadgeNumber > 99 ? "99+" : String.valueOf(mBadgeNumber), cx, cy + radius / 2, text);
        }
    }
}
