/*
 * Turns a keypad of tagged FrameLayout buttons into one touch surface. onInterceptTouchEvent takes
 * every touch away from the children, and onTouchEvent stores the raw screen point in x and y.
 * reMVView then walks the view tree and hit-tests each FrameLayout against that point. The button
 * under the finger gets its pressed drawable, and on release it fires clickListener.onclick if it
 * is the button last pressed or slid onto; every other button is reset to its normal drawable.
 * Each button's tag picks its colour group. setValue and setonclicklistener must both be called
 * before the first touch reaches a button.
 */
package com.pridelin.calculate;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {
	/**
	 * Tag of the button last touched by DOWN or MOVE. UP fires a click only when the button under
	 * the finger still has this tag. Example: press tag 5, slide onto tag 7 (MOVE sets 7) and lift
	 * there, and tag 7 is clicked.
	 */
	int pressedTag;
	ClickListener clickListener;
	MainActivity mainActivity;
	Context context;
	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * 获取按钮的tag值并转换成int类型
	 */
	private int getTag(View v)
	{
	    // Every FrameLayout reached by the walk must carry a tag whose text is an integer. A
	    // missing tag throws NullPointerException and non-numeric text throws
	    // NumberFormatException.
	    int btnTag = Integer.valueOf(v.getTag().toString());
	    return btnTag;
	}
	
	/**
	 * Last raw touch point in screen coordinates, shared with the recursive walk.
	 */
	float x;
	float y;
	
	private void reMVView(ViewGroup vg, MotionEvent event)
	{
	    // Nested ViewGroups that are not FrameLayouts are searched recursively, so buttons can sit
	    // inside row layouts.
	    int cCount = vg.getChildCount();
	    for (int i = 0; i < cCount; i++)
        {
            View innerView = vg.getChildAt(i);
            if(innerView instanceof FrameLayout)
            {
                FrameLayout jButton = (FrameLayout)innerView;
                Rect jRect = new Rect();
                int[] loc = new int[2];
                // Screen position is used because x and y come from getRawX and getRawY, which are
                // also screen coordinates; view-local positions would not line up with them.
                jButton.getLocationOnScreen(loc);
                int left = loc[0];
                int top = loc[1];
                int right = left + jButton.getWidth();
                int bottom = top + jButton.getHeight();
                jRect.left = left;
                jRect.top = top;
                jRect.right = right;
                jRect.bottom = bottom;
                // Hit test against the button's screen rectangle; Rect.contains excludes the right
                // and bottom edges.
                if(jRect.contains((int)x, (int)y))
                {
                    // Zeroing the point after a hit means every later button in the same walk,
                    // including those in nested groups, is tested against (0,0) instead of the
                    // touch.
                    x = 0;
                    y = 0;
                    int buttonTag = getTag(jButton);
                    // Collapse the tag into a colour group: 1–28 gray, 29–34 yellowish, 35–45
                    // black, 46 orange. Example: tag 30 becomes 2 and uses the yellowish
                    // drawables. A tag outside 1–46 matches no case, so that button's drawable is
                    // left as it is.
                    if(buttonTag>=1 && buttonTag <= 28)
                    {
                        buttonTag =1;
                    }
                    if(buttonTag>=29 && buttonTag <= 34)
                    {
                        buttonTag =2;
                    }

                    if(buttonTag>=35 && buttonTag <= 45)
                    {
                        buttonTag =3;
                    }

                    if(buttonTag == 46)
                    {
                        buttonTag = 4;
                    }
                    switch(buttonTag)
                    {
                        // DOWN records the tag, sets the pressed drawable and calls
                        // mainActivity.onButtonDown. UP restores the normal drawable and clicks if
                        // the tag matches pressedTag. MOVE records the tag and sets the pressed
                        // drawable. The other cases repeat this with their own drawables.
                        case 1:
                            if(event.getAction() == MotionEvent.ACTION_DOWN)
                            {
                                pressedTag = getTag(jButton);
                                jButton.setBackgroundResource(R.drawable.btn_gray_pressed);
                                mainActivity.onButtonDown();
                            }
                            if(event.getAction() == MotionEvent.ACTION_UP)
                            {
                                jButton.setBackgroundResource(R.drawable.btn_gray_normal);
                                if(pressedTag == getTag(jButton))
                                {
                                	LogUtil.log("tag","tree button_m is press");
                                    clickListener.onclick(jButton);
                                }
                            }
                            if(event.getAction() == MotionEvent.ACTION_MOVE)
                            {
                                // MOVE updates pressedTag without calling onButtonDown, so sliding
                                // between buttons moves the pending click without reporting
                                // another press.
                                pressedTag = getTag(jButton);
                                jButton.setBackgroundResource(R.drawable.btn_gray_pressed);
                            }
                            break;
                        case 2:
                            if(event.getAction() == MotionEvent.ACTION_DOWN)
                            {
                                pressedTag = getTag(jButton);
                                jButton.setBackgroundResource(R.drawable.btn_yellowish_pressed);
                                mainActivity.onButtonDown();
                            }
                            if(event.getAction() == MotionEvent.ACTION_UP)
                            {
                                if(pressedTag == getTag(jButton))
                                {
                                    clickListener.onclick(jButton);
                                }
                                jButton.setBackgroundResource(R.drawable.btn_yellowish_normal);
                            }
                            if(event.getAction() == MotionEvent.ACTION_MOVE)
                            {
                                pressedTag = getTag(jButton);
                                jButton.setBackgroundResource(R.drawable.btn_yellowish_pressed);
                            }
                            break;
                        case 3:
                            if(event.getAction() == MotionEvent.ACTION_DOWN)
                            {
                                pressedTag = getTag(jButton);
                                jButton.setBackgroundResource(R.drawable.btn_black_pressed);
                                mainActivity.onButtonDown();
                            }
                            if(event.getAction() == MotionEvent.ACTION_UP)
                            {
                                if(pressedTag == getTag(jButton))
                                {
                                    clickListener.onclick(jButton);
                                }
                               jButton.setBackgroundResource(R.drawable.btn_black_normal);
                            }
                            if(event.getAction() == MotionEvent.ACTION_MOVE)
                            {
                                pressedTag = getTag(jButton);
                                jButton.setBackgroundResource(R.drawable.btn_black_pressed);
                            }
                            break;
                        case 4:
                            if(event.getAction() == MotionEvent.ACTION_DOWN)
                            {
                                pressedTag = getTag(jButton);
                                jButton.setBackgroundResource(R.drawable.btn_orange_pressed);
                                mainActivity.onButtonDown();
                            }
                            if(event.getAction() == MotionEvent.ACTION_UP)
                            {
                                if(pressedTag == getTag(jButton))
                                {
                                    clickListener.onclick(jButton);
                                }
                                jButton.setBackgroundResource(R.drawable.btn_orange_normal);
                            }
                            if(event.getAction() == MotionEvent.ACTION_MOVE)
                            {
                                pressedTag = getTag(jButton);
                                jButton.setBackgroundResource(R.drawable.btn_orange_pressed);
                            }
                            break;
                    }
                }
                else
                {
                    // Buttons not under the finger go back to their normal drawable, which clears
                    // the highlight left behind after sliding off a button.
                    int buttonTag = getTag(jButton);
                    // Tag 1 is left as drawn while MainActivity.firstButtonActive is true.
                    if(buttonTag == 1)
                    {
                        if(!MainActivity.firstButtonActive)
                        { 
                            jButton.setBackgroundResource(R.drawable.btn_gray_normal);
                        }
                    }
                    else
                    {
                        if(buttonTag>=1 && buttonTag <=28)
                        {
                            buttonTag =1;
                        }
                        if(buttonTag>=29 && buttonTag <=34)
                        {
                            buttonTag =2;
                        }
                        if(buttonTag>=35 && buttonTag <=45)
                        {
                            buttonTag =3;
                        }
                        if(buttonTag == 46)
                        {
                            buttonTag =4;
                        }
                        switch(buttonTag)
                        {
                            case 1:
                                jButton.setBackgroundResource(R.drawable.btn_gray_normal);
                                break;
    
                            case 2:                        
                                jButton.setBackgroundResource(R.drawable.btn_yellowish_normal);
                                break;
                            case 3:
                                jButton.setBackgroundResource(R.drawable.btn_black_normal);
                                break;
    
                            case 4:
                                jButton.setBackgroundResource(R.drawable.btn_orange_normal);
                                break;
                        }
                    }
                }
            }
            else if(innerView instanceof ViewGroup)
            {
                // Only groups that are not FrameLayouts are descended into; a FrameLayout is
                // treated as a leaf button.
                reMVView((ViewGroup)innerView, event);
            } 
        }
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		return super.dispatchKeyEvent(event); 
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) 
	{
	    return super.dispatchTouchEvent(event);
	}
    /**
     * Intercept every touch so that child views never receive it; this layout does all hit-testing
     * itself.
     */
    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
        return true; 
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View view = new View(context);
		float x = event.getRawX();
		float y = event.getRawY();
		this.x=x;
		this.y=y;
		
		reMVView(this, event);
		
		// Returning true keeps the MOVE and UP events of the gesture coming here after DOWN.
		return true;
	}
	
	/**
	 * Must be called before the first DOWN on a button, because mainActivity is dereferenced
	 * there.
	 */
	public void setValue(MainActivity activity)
	{
		this.mainActivity = activity;
	}
	
	/**
	 * Must be set before a release on a button, because UP calls clickListener.onclick.
	 */
	public void setonclicklistener(ClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

}
