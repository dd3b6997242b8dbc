/*
 * Two-stage 3D rotation for one view: applyRotation plays the first turn, and when it ends a
 * runnable posted to the view notifies the optional listener and then plays a fixed 270 to 360
 * degree turn back to flat. The listener field is shared state read at the end of each first
 * stage, so it can be set or changed any time before then.
 */
package com.renteria.animation;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public class Rotate3DControl
{
    //用一个私有变量保存住传进来的监听器句柄
    private Rotate3DAnimationListener m_Rotate3DAnimationListener = null;
    //用哪个View来显示这个动画
    private View mview;

    //带参数的构造函数。目的是传递View对象。
    public Rotate3DControl(View view)
    {
        mview = view;
    }

    //声明监听器
    public interface Rotate3DAnimationListener
    {
        //动画结束之后该做什么
        void AnimationEnd(View view);
    }

    //设置监听器接口
    public void SetRotate3DAnimationListener(Rotate3DAnimationListener animationlister)
    {
        m_Rotate3DAnimationListener = animationlister;
    }

    /**
     * FromDegree,ToDegree是初始与最终角度（结束角度）
     *
     */
    public void applyRotation(float FromDegree, float ToDegree)
    {
        // The pivot is offset from the centre by 20 px right and 10 px down; for a 200 by 100 view
        // it is (120, 60), while the second stage pivots at the true centre (100, 50).
        float centerX = (float) mview.getWidth() / 2 + 20;
        float centerY = (float) mview.getHeight() / 2 + 10;

        Rotate3dAnimation rotation = new Rotate3dAnimation(FromDegree, ToDegree, centerX, centerY, 0.f, false);

        rotation.setDuration(500);   //设置动画持续周期
        rotation.setFillAfter(true);    //动画执行完后是否停留在执行完的状态
        rotation.setInterpolator(new AccelerateInterpolator());

        rotation.setAnimationListener(animationlistener);       //将监听器与动画绑定
        mview.startAnimation(rotation);
    }

    Animation.AnimationListener animationlistener = new Animation.AnimationListener()
    {
        //动画执行之前做啥
        public void onAnimationStart(Animation animation)
        {
        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        //动画结束之后响应的函数，post到View的消息队列中执行后半段旋转
        public void onAnimationEnd(Animation animation)
        {

            Runnable runnable = new Runnable()
            {
                public void run()
                {
                    // The listener runs before the second turn starts and is skipped if it was
                    // never set.
                    if (m_Rotate3DAnimationListener != null)
                    {
                        m_Rotate3DAnimationListener.AnimationEnd(mview);         //这里是监听器响应的那个函数
                    }
                    float centerX = (float) mview.getWidth() / 2;
                    float centerY = (float) mview.getHeight() / 2;

                    mview.requestFocus();  //获得焦点

                    //从270度转回360度
                    Rotate3dAnimation rotation = new Rotate3dAnimation(270, 360, centerX, centerY, 0.f, false);
                    rotation.setDuration(500);
                    rotation.setFillAfter(false);
                    rotation.setInterpolator(new DecelerateInterpolator());
                    mview.startAnimation(rotation);
                }
            };
            // Posting defers the second turn until after this end callback returns, rather than
            // starting a new animation from inside it.
            mview.post(runnable);
        }
    };
}
