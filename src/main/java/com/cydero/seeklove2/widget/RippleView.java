/*
 * Animates a press button inside a RelativeLayout. On touch down the tv_flash child shrinks. On
 * release it bounces back, an expanding and fading circle spreads behind the other children,
 * view_out is hidden and the listener is called. Three seconds after a release, if tv_flash is
 * still enabled, view_out reappears and pulses until the next pulse restart or detachment. Both
 * children are looked up after inflation, so the layout must contain both ids before any touch or
 * enablePress call. Handler message 1 is the shared timer: each press removes it, each release
 * posts it, and detachment drops it.
 */
package com.cydero.seeklove2.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.cydero.seeklove2.R;

public class RippleView extends RelativeLayout {


    /**
     * May be null; when set, it is called once per ACTION_UP, after the ripple starts.
     */
    private   OnPressListener pressListener;
    public void setOnPressListener(  OnPressListener pressListener )
    {
        this.pressListener=pressListener;

    }


    /**
     * Its only message, what 1, is posted 3000 ms after each release. If enablePress(false) runs
     * during that delay, the enabled check below keeps view_out hidden.
     */
    private  Handler handler=new Handler()
    {
        @Override
        public void handleMessage(Message msg) {


            if(flashView.isEnabled())
            {

                outView.setVisibility(VISIBLE);
                pulseOutView();

            }




        }
    };
    public RippleView(Context context) {
        super(context);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both views are dereferenced later without lookup, so these ids must exist in the
        // inflated children.
        flashView=findViewById(R.id.tv_flash);
        outView=findViewById(R.id.view_out);
        flashView.setOnTouchListener(new OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {


                  // Only DOWN and UP have effects; other actions such as MOVE or CANCEL are
                  // consumed and do nothing.
                  switch ( event.getAction())
                  {

                        case MotionEvent.ACTION_DOWN:

                            // Drops a restart scheduled by an earlier release. Example: release at
                            // 0 s, press at 2 s; the 3 s restart never fires and the next one is
                            // timed from the new release.
                            handler.removeMessages(1);

                            playPressDown();
                            break;
                      case MotionEvent.ACTION_UP:

                          outView.setVisibility(View.GONE);
                          playReleaseBounce();
                          showRipple();

                            handler.sendEmptyMessageDelayed(1,3000);

                            if(pressListener!=null)
                            {
                                pressListener.onClick();
                            }
                          break;


                  }
                // Consuming DOWN is what makes this listener receive the matching UP.
                return true;
            }
        });
    }






    private  void showRipple()
    {
        // A fresh view is made for each release, so quick releases overlap ripples, each removed
        // on its own.
        final  View rippleView=new View(getContext());


        // 100 dp square; at density 2.0 that is 200 px per side.
        LayoutParams layoutParams=new LayoutParams( dip2px(  getContext(), 100),dip2px(  getContext(), 100));
        // outView's top already includes its own top margin.
        int top=  outView.getTop();

        layoutParams.topMargin= top;
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
       rippleView.setLayoutParams(layoutParams);
        rippleView.setBackgroundResource(R.drawable.bg_circle_out);





        // Index 0 draws the ripple beneath every existing child, so it spreads behind the button.
        addView(rippleView,0);



        // Scaling uses the default center pivot, so the circle grows in place to five times its
        // size while its alpha fades from 0.6 to 0 over 1500 ms.
        final ObjectAnimator animatorW = ObjectAnimator.ofFloat(rippleView, "scaleX", 1f, 5.0f);


        final ObjectAnimator animatorH = ObjectAnimator.ofFloat(rippleView, "scaleY", 1f, 5.0f);


        final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(rippleView, "alpha", 0.6f, 0.0f);


        animatorW.setDuration(1500);

        animatorH.setDuration(1500);


        alphaAnim.setDuration(1500);


        AnimatorSet animatorSet = new  AnimatorSet();




        animatorSet.playTogether(animatorW,animatorH,alphaAnim);


        animatorSet.start();

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the view here keeps finished ripples from piling up as children.
                removeView(rippleView);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });






    }
    private  void   pulseOutView()
    {
        outView.clearAnimation();
        // clearAnimation does not stop property animators: the running pulse is cancelled here.
        if(pulseAnimator!=null)
        pulseAnimator.cancel();


        // Alpha runs once to 0.6 and stays there, while scale loops 1 to 1.18 and back every 2000
        // ms forever. The set never ends on its own.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(outView, "alpha", 0.2f,0.6f);

        alphaAnimator.setDuration(1000);


        final ObjectAnimator nodeXAnimator = ObjectAnimator.ofFloat(outView, "scaleX",1.0f,1.18f,1f);

        final ObjectAnimator nodeYAnimator = ObjectAnimator.ofFloat(outView,   "scaleY", 1.0f,1.18f,1f);


        nodeXAnimator.setDuration(2000);
        nodeYAnimator.setDuration(2000);

        nodeXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        nodeYAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        nodeXAnimator.setInterpolator(new LinearInterpolator());
        nodeYAnimator.setInterpolator(new LinearInterpolator());


        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(nodeXAnimator,nodeYAnimator,alphaAnimator);
        animatorSet.start();
        // Kept so the next pulse and onDetachedFromWindow can cancel the endless set.
        pulseAnimator=animatorSet;






    }


    private View outView;
    private View flashView;
    private AnimatorSet pulseAnimator;

    /**
     * Always starts from 1.0 and shrinks to 94% over 400 ms.
     */
    private  void playPressDown()
    {

        AnimatorSet animatorSet = new AnimatorSet();
        final ObjectAnimator nodeXAnimator = ObjectAnimator.ofFloat(flashView, "scaleX", 1.0f, 0.94f);

        nodeXAnimator.setDuration(400);

        nodeXAnimator.setInterpolator(new LinearInterpolator());

        final ObjectAnimator nodeYAnimator = ObjectAnimator.ofFloat(flashView, "scaleY", 1.0f, 0.94f);

        nodeYAnimator.setDuration(400);

        nodeYAnimator.setInterpolator(new LinearInterpolator());


        animatorSet.playTogether(nodeXAnimator,nodeYAnimator);


        animatorSet.start();


    }
    /**
     * Starts at 0.94 whatever the current scale is. A release 100 ms after press-down, when scale
     * is about 0.985, jumps to 0.94 and then overshoots to 1.06 before settling at 1.
     */
    private  void   playReleaseBounce()
    {

        AnimatorSet animatorSet = new AnimatorSet();
        final ObjectAnimator nodeXAnimator = ObjectAnimator.ofFloat(flashView, "scaleX", 0.94f,1.06f,1f);

        nodeXAnimator.setDuration(500);

        nodeXAnimator.setInterpolator(new LinearInterpolator());

        final ObjectAnimator nodeYAnimator = ObjectAnimator.ofFloat(flashView, "scaleY", 0.94f,1.06f,1f);

        nodeYAnimator.setDuration(500);

        nodeYAnimator.setInterpolator(new LinearInterpolator());


        animatorSet.playTogether(nodeXAnimator,nodeYAnimator);


        animatorSet.start();
    }





    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to nearest: 100 dp at density 1.5 is 150.5, which
        // gives 150.
        return (int) (dpValue * scale + 0.5f);
    }




    /**
     * Enabling only shows view_out; the pulse restarts after a later release's delayed message.
     * Android does not pass touches to the OnTouchListener of a disabled view, so disabling also
     * stops presses.
     */
    public   void  enablePress(boolean enable)
    {
        if(enable)
        {

            flashView.setEnabled(true);
            outView.setVisibility(VISIBLE);





        }else
        {

            flashView.setEnabled(false);
            outView.setVisibility(GONE);




        }

    }


    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless pulse and any pending restart so nothing animates after the view
        // leaves the window.
        super.onDetachedFromWindow();

        if(outView!=null)
        outView.clearAnimation();

        if(pulseAnimator!=null)
        pulseAnimator.cancel();

        if(handler!=null)
        handler.removeMessages(1);
    }

    public interface OnPressListener {
        void onClick();
    }
}
