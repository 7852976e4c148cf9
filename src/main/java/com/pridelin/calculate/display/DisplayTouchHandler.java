/*
 * Shows a copy/paste popup anchored to the result DisplayView and reports the choice through
 * DisplayMenuListener. Each showMenu call rebuilds the popup in setupPopup. That method checks the
 * clipboard to decide whether a paste button appears, and measureWidth then fixes the popup width
 * and the arrow offset. showMenu uses the displayed text width, the view's screen position and the
 * orientation to pick the offset and gravity. A button click dismisses the popup before calling
 * onCopy or onPaste, and any dismissal calls onDismiss. release dismisses the popup if it is
 * showing.
 */
package com.pridelin.calculate.display;

import android.content.Context;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.pridelin.calculate.R;
import com.pridelin.calculate.Utils.CalcUtils;
import com.pridelin.calculate.view.DisplayView;
import com.pridelin.calculate.view.MyMoveView;

@SuppressWarnings("deprecation")
public class DisplayTouchHandler {

    private Context context;
    private DisplayView displayView;
    private View popupView;
    private View copyView;
    private View pasteView;
    private DisplayMenuListener listener;
    private TextPaint textPaint;
    private PopupWindow popupWindow;
    private int topMargin;
    private int bottomMargin;
    private int rightMargin;
    private int pasterWidth;
    private int popupWidth;
    private int popupHeight;
    private int arrowOffset = 0;
    private boolean showPaste = true;
    private int textHeight;
    private int anchorBottom;
    private int margin;
    private int topY;
    private int statusBarHeight;
    private MyMoveView mainButton;

    /**
     * The view must be a DisplayView or the cast throws. The dimensions and textHeight are read
     * only once, here. textHeight therefore reflects the text present at construction, and it is 0
     * if that text was empty.
     */
    public DisplayTouchHandler(View view) {
        context = view.getContext();
        displayView = (DisplayView) view;
        topMargin = context.getResources().getDimensionPixelOffset(R.dimen.copy_top_margin);
        bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.copy_bottom_margin);
        rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.copy_right_margin);
        textHeight = displayView.getTextHeigh();
        margin = context.getResources().getDimensionPixelSize(R.dimen.margin);
        statusBarHeight = CalcUtils.getStatusBarHeight(context);
    }

    private void bindListeners() {
        copyView.setOnClickListener(menuClickListener);
        // In the single-button layouts rl_paster is absent, so pasteView is null and only copy
        // gets a listener.
        if (pasteView != null) pasteView.setOnClickListener(menuClickListener);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) listener.onDismiss();
            }
        });
    }

    private void setupPopup(boolean isBottom) {
        // Paste is offered only when the clipboard text, after normalization, is non-empty and
        // numeric. Otherwise a copy-only layout is inflated.
        String clipboard = CalcUtils.getClipboardText(context);
        String normalizedClipboard = CalcUtils.normalizeInput(context, clipboard);
        if (!TextUtils.isEmpty(normalizedClipboard) && CalcUtils.isNumeric(normalizedClipboard)) {
            showPaste = true;
        } else {
            showPaste = false;
        }

        if (showPaste) {
            popupView = View.inflate(context, isBottom ? R.layout.popu_layout_bottom : R.layout.popu_layout_top, null);
        } else {
            popupView = View.inflate(context, isBottom ? R.layout.popu_copy_single_layout_bottom : R.layout.popu_copy_single_layout_top, null);
        }
        // The main button is the paste button in the two-button layout and the copy button in the
        // single layout. It supplies the text paint used for measuring, and it receives the arrow
        // position.
        mainButton = (MyMoveView) popupView.findViewById(showPaste ? R.id.rl_paster : R.id.rl_copy);
        copyView = popupView.findViewById(R.id.rl_copy);
        pasteView = popupView.findViewById(R.id.rl_paster);

        //分别获取到弹窗的宽度和高度
        popupWidth = (int) measureWidth(showPaste);
        popupHeight = CalcUtils.dpToPxScaled(context, 45);
        // A new PopupWindow is created on every call. A popup still showing from an earlier call
        // is not dismissed here.
        popupWindow = new PopupWindow(popupView, popupWidth, popupHeight);
        popupWindow.setOutsideTouchable(true);
        bindListeners();
    }

    /**
     * Two-button example: with a paste text of 30px, a copy text of 40px and a margin of 16,
     * pasterWidth is 30+32=62. arrowOffset is 62 minus half the triangle, and the width is
     * 40+62+32+1=135. Single example: 40+32=72 wide, with arrowOffset 36, the centre.
     */
    private float measureWidth(boolean showPaste) {
        //计算PopupWindow内容宽度
        textPaint = mainButton.getTextPaint();
        // Falls back to a fresh paint at the copy text size when the button provides none.
        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.copy_text_size));
        }
        float textWidth = 0f;
        if (showPaste) {
            pasterWidth = (int) (textPaint.measureText(context.getString(R.string.paster))
                    + context.getResources().getDimensionPixelOffset(R.dimen.margin) * 2);
            arrowOffset = pasterWidth - context.getResources().getDimensionPixelOffset(R.dimen.half_default_triangle);
            textWidth = textPaint.measureText(context.getString(R.string.copy)) + pasterWidth
                    + context.getResources().getDimensionPixelSize(R.dimen.margin) * 2 + 1;
        } else {
            textWidth = textPaint.measureText(context.getString(R.string.copy))
                    + context.getResources().getDimensionPixelSize(R.dimen.margin) * 2;
            arrowOffset = (int) textWidth / 2;
        }
        return textWidth;
    }

    public void release() {
        // popupWindow is null before the first showMenu call, so this check also covers that case.
        if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
    }

    public void setMenuListener(DisplayMenuListener listener) {
        this.listener = listener;
    }

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The popup is dismissed before the callback, which also fires the dismiss listener
            // bound in bindListeners. With no listener set, a click does nothing and the popup
            // stays open.
            switch (view.getId()) {
                case R.id.rl_copy:
                    if (listener != null) {
                        popupWindow.dismiss();
                        listener.onCopy();
                    }
                    break;
                case R.id.rl_paster:
                    if (listener != null) {
                        popupWindow.dismiss();
                        listener.onPaste();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void showMenu(boolean isBottom) {
        setupPopup(isBottom);
        int[] location = new int[2];
        displayView.getLocationOnScreen(location); //获取文本框在屏幕中的位置

        int height = displayView.getMeasuredHeight();
        // anchorBottom is the screen y of the display's bottom edge. topY is its top edge plus the
        // margin.
        anchorBottom = height + location[1];
        topY = location[1] + margin;
        // Only on API 19 and 20, the status bar height is added to the top position.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            topY += statusBarHeight;
        }

        float width = displayView.getDisplayWidth(); //获取文本的宽度
        // leftX is half the text width plus the margin. Example: a text width of 200 with a margin
        // of 16 gives 116.
        int leftX = (int) (width / 2 + margin);
        int xoffset = leftX;
        int xoffsetRight = leftX;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // If the text is narrower than the arrow needs, the popup is pinned rightMargin from the
        // right edge. The arrow is then shifted by delta = arrowOffset - leftX. Example: with
        // arrowOffset 36 and leftX 26, delta is 10, so a single-copy popup 72 wide gets position
        // margin+10+36.
        if (xoffset < arrowOffset) {
            xoffset = rightMargin;
            xoffsetRight = screenWidth - popupWidth - rightMargin;
            //调整小箭头的位置
            if (showPaste) {
                int delta = arrowOffset - leftX;
                mainButton.setPosition(margin + delta);
            } else {
                int delta = arrowOffset - leftX;
                mainButton.setPosition(margin + delta + popupWidth / 2);
            }
        } else {
            // With Gravity.RIGHT the x offset counts from the right screen edge. Example: leftX
            // 116 and arrowOffset 36 give 80, clamped to at least rightMargin.
            xoffset = xoffset - arrowOffset;
            mainButton.setPosition(0); //居中显示，默认箭头也在中间
            // This is the same position expressed for Gravity.LEFT. With a screen 1080 wide, leftX
            // 116 and a popup 72 wide, it gives 1080-116-36=928, so the right edge sits 80 from
            // the screen edge.
            xoffsetRight = screenWidth - leftX - popupWidth / 2;
            if (xoffset < rightMargin) { //弹窗在左边显示剩余空间不足，则贴自动贴边
                xoffset = rightMargin;
            }
        }

        //去掉背景颜色
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent));
        // The top variant sits below the display at anchorBottom + topMargin. The bottom variant
        // sits at topY in portrait, or at anchorBottom - textHeight in landscape. Landscape always
        // uses left gravity with xoffsetRight; portrait uses right gravity with xoffset.
        if (!isBottom) {
            if (CalcUtils.isLandscape(context)) {
                popupWindow.showAtLocation(displayView, Gravity.TOP | Gravity.LEFT, xoffsetRight, anchorBottom + topMargin);
            } else {
                popupWindow.showAtLocation(displayView, Gravity.TOP | Gravity.RIGHT, xoffset, anchorBottom + topMargin);
            }
        } else {
            if (CalcUtils.isLandscape(context)) {
                popupWindow.showAtLocation(displayView, Gravity.TOP | Gravity.LEFT, xoffsetRight, anchorBottom - textHeight);
            } else {
                //弹窗底部显示
                popupWindow.showAtLocation(displayView, Gravity.TOP | Gravity.RIGHT, xoffset, topY);
            }
        }
    }

    public interface DisplayMenuListener {
        public void onCopy();

        public void onPaste();

        public void onDismiss();

    }
}
