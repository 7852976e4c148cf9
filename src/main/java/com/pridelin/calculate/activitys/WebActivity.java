/*
 * Shows the bundled instructions page from the app assets in an HTML5WebView, under a custom
 * toolbar with a back button and a load-progress bar. onCreate only sets the layout and the
 * context. onPostCreate then builds the web view container, the action bar and the page clients,
 * in that order. The progress bar is assigned in initActionBar and is driven by the clients set in
 * setupWebClients. onDestroy blanks the page, detaches the web view's root layout and destroys the
 * web view.
 */
package com.pridelin.calculate.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridelin.calculate.R;
import com.pridelin.calculate.Utils.CalcUtils;
import com.pridelin.calculate.svg.SvgLoader;
import com.pridelin.calculate.view.HTML5WebView;

/**
 * @类描述 ：使用说明界面
 */
public class WebActivity extends AppCompatActivity {

    private HTML5WebView webView;
    private ProgressBar progressBar;
    private ViewGroup webViewParent;
    /**
     * Assigned in onCreate and read by every init method, so those methods must run after
     * onCreate; onPostCreate guarantees this.
     */
    private Context context;
    
    /**
     * 初始化状态导航栏
     */
    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The custom bar view is inflated with no parent; the action bar becomes its parent
        // through setCustomView.
        View view = View.inflate(context, R.layout.actionbar_web_layout, null);
        getSupportActionBar().setCustomView(view);
        view.findViewById(R.id.rl_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        // Passing only DISPLAY_SHOW_CUSTOM clears the title and home flags, so only the inflated
        // custom view is drawn in the bar.
        getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        ImageView btnBack = (ImageView) view.findViewById(R.id.img_back);
        // The icon is square, so one 24sp pixel size serves as both width and height.
        int size = CalcUtils.spToPx(context, 24);
        SvgLoader.loadSvgWithColors(context, btnBack, R.raw.ic_back_topbar_24px, Color.BLACK, Color.WHITE, size, size);
        TextView textView = (TextView) view.findViewById(R.id.tv_title);
        textView.setText( context.getString(R.string.instructions));
        // The progress bar lives inside the custom bar view. setupWebClients touches it in its
        // callbacks, so it has to be assigned before that method runs.
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
    }
    
    
    
    /**
     * Launches this screen with a plain explicit intent that carries no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, WebActivity.class);
        context.startActivity(intent);
    }
    
    /**
     * 初始化WebView容器
     */
    private void initWebView() {
        webViewParent = (ViewGroup) findViewById(R.id.webview_parent);
        // The inflated HTML5WebView puts itself inside its own FrameLayout tree during
        // construction. For that reason its getLayout() root is added to the parent, not the web
        // view itself.
        webView = (HTML5WebView)View.inflate(context, R.layout.html5_webview, null);
        //Relative Layout的布局参数
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        webViewParent.addView(webView.getLayout(),params);
    }

    /**
     * 加载页面
     */
    private void setupWebClients() {

        webView.loadUrl("file:///android_asset/read.html");

        // Consuming the long press and turning off long-click and haptic feedback makes a
        // press-and-hold on the page do nothing.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;//返回true拦截长按事件
            }
        });
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);


        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // When loading ends, the bar is pushed to full and then hidden 300 ms later, so
                // the completed state is visible briefly.
                progressBar.setProgress(100);
                progressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                },300);

            }

        });

        // Setting a chrome client here replaces the CustomChromeClient that HTML5WebView installs
        // for itself, so its fullscreen, title and window-progress handling does not apply on this
        // screen. Each progress update shows the bar again, which undoes the hide from a previous
        // page finish.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // The context is stored here so that the init methods called later from onPostCreate can
        // use it.
        context = WebActivity.this;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.loadUrl("about:blank");
        webView.removeAllViews();
        // webView sits inside its own container, which is what webViewParent holds.
        webViewParent.removeView(webView.getLayout());
        webView.removeAllViews();
        // destroy() runs last, only after the web view's root has been removed from the hierarchy
        // and its children cleared.
        webView.destroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // initWebView must precede setupWebClients because it creates webView. initActionBar must
        // also precede it because it assigns progressBar.
        initWebView();
        initActionBar();
        setupWebClients();
    }
}
