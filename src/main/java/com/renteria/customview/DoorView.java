/*
 * Drives one door tile through its states. setDoor fills the name and count after inflation.
 * showOpeningAnimation marks the door busy and starts two endless animations. A success or failure
 * call then stops them, shows the result icon and posts mResetRunnable, which returns the tile to
 * idle after RESULT_SHOW_TIME. The remaining count changes apart from the screen and appears only
 * with a success.
 */
package com.renteria.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.DoorItem;

/**
 * One door of the renter's home page (layout v3_item_door): its name, the phone opens left today of
 * the daily total, and the opening, success and failure animations. The door is busy from the
 * opening animation until the result has been shown.
 */
public class DoorView extends FrameLayout {
    /**
     * How long the success or failure result stays before the door is ready again.
     */
    private static final int RESULT_SHOW_TIME = 1500;

    /**
     * Set by setDoor; the getters and showRemainderCount read it, so setDoor must come before
     * them.
     */
    private DoorItem mDoor;
    /**
     * The displayed count comes from here. setRemainderCountByDelayed changes it without
     * redrawing.
     */
    private int mRemainderCount;
    /**
     * Set by showOpeningAnimation and cleared only by mResetRunnable, so a failure also ends the
     * busy state once its delay has passed.
     */
    private boolean mIsBusying;

    private ImageView mImgOpeningRotate;
    private ImageView mImgOpeningAlpha;
    private ImageView mImgOpenedTip;
    private TextView mTxvName;
    private TextView mTxvDoorTip;
    private TextView mTxvRemainCount;

    /**
     * Posted by showResult and removed whenever a new opening or result starts, so only the latest
     * result's timer can run.
     */
    private Runnable mResetRunnable = new Runnable() {
        @Override
        public void run() {
            mImgOpenedTip.clearAnimation();
            mImgOpenedTip.setVisibility(View.INVISIBLE);
            mTxvDoorTip.setText("点击开门");
            mIsBusying = false;
        }
    };

    public DoorView(Context context) {
        super(context);
    }

    public DoorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are looked up only after inflation. setDoor and every animation method need
        // these fields to be set.
        mImgOpeningRotate = (ImageView) findViewById(R.id.imgOpeningRotate);
        mImgOpeningAlpha = (ImageView) findViewById(R.id.imgOpeningAlpha);
        mImgOpenedTip = (ImageView) findViewById(R.id.imgOpenedTip);
        mTxvName = (TextView) findViewById(R.id.txvName);
        mTxvDoorTip = (TextView) findViewById(R.id.txvDoorTip);
        mTxvRemainCount = (TextView) findViewById(R.id.txvRemainCount);
    }

    public void setDoor(DoorItem door) {
        mDoor = door;
        mRemainderCount = door.getOpenCountRest();
        mTxvName.setText(door.getName());
        showRemainderCount();
    }

    public String getServerId() {
        return mDoor.getServerId();
    }

    public int getDoorId() {
        return mDoor.getId();
    }

    public String getDoorName() {
        return mDoor.getName();
    }

    public int getTotalCount() {
        return mDoor.getOpenCountTotal();
    }

    public int getRemainderCount() {
        return mRemainderCount;
    }

    /**
     * The new count is kept at once but shown with the success result.
     */
    public void setRemainderCountByDelayed(int remainderCount) {
        mRemainderCount = remainderCount;
        mDoor.setOpenCountRest(remainderCount);
    }

    public boolean isBusying() {
        return mIsBusying;
    }

    public void showOpeningAnimation() {
        mIsBusying = true;
        // Without this, a reset still pending from an earlier result would clear the busy flag in
        // the middle of this opening.
        removeCallbacks(mResetRunnable);
        mImgOpenedTip.clearAnimation();
        mImgOpenedTip.setVisibility(View.INVISIBLE);
        mTxvDoorTip.setText("正在开门...");

        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        // Both animations repeat until showResult clears them. The spinner turns once per 1000 ms.
        // The alpha fades from 1 to 0.2 in 500 ms and back in 500 ms.
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        mImgOpeningRotate.setVisibility(View.VISIBLE);
        mImgOpeningRotate.startAnimation(rotate);

        AlphaAnimation alpha = new AlphaAnimation(1f, 0.2f);
        alpha.setDuration(500);
        alpha.setRepeatCount(Animation.INFINITE);
        alpha.setRepeatMode(Animation.REVERSE);
        mImgOpeningAlpha.setVisibility(View.VISIBLE);
        mImgOpeningAlpha.startAnimation(alpha);
    }

    public void showOpenSuccessAnimation() {
        showResult(R.drawable.ic_door_open_success, "开门成功");
        // A count stored earlier by setRemainderCountByDelayed shows only now, for example
        // changing from 5/5 to 4/5.
        showRemainderCount();
    }

    public void showOpenFailureAnimation() {
        // A failure leaves the shown count as it was.
        showResult(R.drawable.ic_door_close, "开门失败");
    }

    private void showResult(int imgResId, String tip) {
        mImgOpeningRotate.clearAnimation();
        mImgOpeningRotate.setVisibility(View.INVISIBLE);
        mImgOpeningAlpha.clearAnimation();
        mImgOpeningAlpha.setVisibility(View.INVISIBLE);

        mTxvDoorTip.setText(tip);
        mImgOpenedTip.setImageResource(imgResId);
        mImgOpenedTip.setVisibility(View.VISIBLE);
        // The result icon grows from 20% to full size about its centre in 300 ms.
        ScaleAnimation scale = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(300);
        mImgOpenedTip.startAnimation(scale);

        removeCallbacks(mResetRunnable);
        // Removing first keeps a single reset pending, so the door is idle 1500 ms after the last
        // result.
        postDelayed(mResetRunnable, RESULT_SHOW_TIME);
    }

    private void showRemainderCount() {
        // Shown as remaining/total, for example 3/5.
        mTxvRemainCount.setText(String.format("%d/%d", mRemainderCount, mDoor.getOpenCountTotal()));
    }
}
