/*
 * A WebView that puts itself inside an inflated FrameLayout tree. The tree has a main content area
 * holding the web view and a separate container for fullscreen custom views. Callers must add
 * getLayout(), not the web view itself. CustomChromeClient swaps the web view out for a fullscreen
 * custom view and back, reporting each swap through Html5Listener. It also denies geolocation and
 * forwards the page title and progress to the hosting Activity. The context must be an Activity,
 * because init and the chrome client cast it.
 */
package com.pridelin.calculate.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.pridelin.calculate.R;

@SuppressLint("SetJavaScriptEnabled")
public class HTML5WebView extends WebView {

    /**
     * One shared match-parent params object, used when the inflated container is added to the
     * root.
     */
    static final FrameLayout.LayoutParams FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT);

    private Context context;
    private FrameLayout mainContent;
    private FrameLayout fullscreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    private FrameLayout webViewContainer;
    private FrameLayout rootLayout;
    private CustomChromeClient chromeClient;
    boolean customViewShown;
    Html5Listener html5Listener;
    public CookiesInterface cookiesInterface;

    public HTML5WebView(Context context) {
        super(context);
        init(context);
    }

    public HTML5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HTML5WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {
        this.context = context;
        // The cast throws unless the view is created with an Activity context.
        Activity activity = (Activity) this.context;
        setBackgroundColor(Color.parseColor("#f6f6f6"));
        this.rootLayout = new FrameLayout(context);

        this.webViewContainer = ((FrameLayout) LayoutInflater.from(activity).inflate(R.layout.htmlwebview, null));
        this.mainContent = ((FrameLayout) this.webViewContainer.findViewById(R.id.main_content));
        this.fullscreenContainer = ((FrameLayout) this.webViewContainer.findViewById(R.id.fullscreen_custom_content));

        // The root holds the inflated container, and the web view is added into its main_content
        // at the end of init.
        this.rootLayout.addView(this.webViewContainer, FULL_SCREEN_PARAMS);
        if (this.cookiesInterface != null)
            this.cookiesInterface.onReady();

        @SuppressWarnings("deprecation") WebSettings settings = getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSaveFormData(true);
        // JavaScript and DOM storage are enabled, and a wide viewport with overview mode fits the
        // page to the screen width.
        settings.setJavaScriptEnabled(true);
        this.chromeClient = new CustomChromeClient();
        setWebChromeClient(this.chromeClient);
        setWebViewClient(new WebViewClient());
        settings.setDomStorageEnabled(true);
        // The web view becomes a child of main_content, so getLayout() returns the tree that
        // actually contains it.
        this.mainContent.addView(this);
    }

    private class CustomChromeClient extends WebChromeClient {
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Refuses location to the origin without retaining it, so the next request asks again.
            callback.invoke(origin, false, false);
        }

        public void onHideCustomView() {
            if (customView == null)
                return;
            // The fullscreen view is removed and the container hidden, then the web view is shown
            // again and its history is stepped back once.
            customView.setVisibility(View.GONE);
            fullscreenContainer.removeView(customView);
            customView = null;
            fullscreenContainer.setVisibility(View.GONE);
            customViewCallback.onCustomViewHidden();
            HTML5WebView.this.setVisibility(View.VISIBLE);
            HTML5WebView.this.goBack();
            if (html5Listener != null)
                html5Listener.onCustomViewHide();
            customViewShown = false;
        }

        public void onProgressChanged(WebView view, int newProgress) {
            ((Activity) context).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
        }

        public void onReceivedTitle(WebView view, String title) {
            ((Activity) context).setTitle(title);
        }

        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // On the model matched by isBlacklistedModel, the request is ignored and the callback
            // is not called.
            if (isBlacklistedModel())
                return;
            setVisibility(View.GONE);
            // While a custom view is already shown, the new request is refused by reporting it
            // hidden at once.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // The view is stored with its callback so that onHideCustomView can remove it and
            // notify the page later.
            fullscreenContainer.addView(view);
            customView = view;
            customViewCallback = callback;
            fullscreenContainer.setVisibility(View.VISIBLE);
            if (html5Listener != null)
                html5Listener.onCustomViewShow();
            customViewShown = true;
        }
    }

    public boolean isBlacklistedModel() {
        return "M040".equalsIgnoreCase(Build.MODEL);
    }

    public FrameLayout getLayout() {
        return rootLayout;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks page history while no fullscreen view is shown.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (customView == null) && (canGoBack())) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean performLongClick() {
        // A long press is handled as an ordinary click.
        return super.performClick();
    }

    public void setCookiesInterface(CookiesInterface cookiesInterface) {
        this.cookiesInterface = cookiesInterface;
        // init has run by now, so the view is ready.
        if (this.cookiesInterface != null)
            this.cookiesInterface.onReady();
    }

    public void setHtml5Interface(Html5Listener html5Listener) {
        this.html5Listener = html5Listener;
    }

    /**
     * Only the vertical scrollbar is affected.
     */
    public void setScrollVisible(boolean visible) {
        setVerticalScrollBarEnabled(visible);
    }

    public interface CookiesInterface {
        void onReady();
    }

    public interface Html5Listener {
        void onCustomViewShow();

        void onCustomViewHide();
    }
}
