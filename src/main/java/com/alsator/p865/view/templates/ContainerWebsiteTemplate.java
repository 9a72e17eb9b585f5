/*
 * Shows a web page in place of the scrolling content area the base template builds. loadView swaps
 * the scroll view for a JavaScript-enabled WebView with the same frame and centers a small spinner
 * on it. load starts the spinner, show loads the container's path as a URL, and hide stops any
 * load in progress. The WebViewClient stops and detaches the spinner once a page finishes.
 */
package com.alsator.p865.view.templates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.view.controls.CustomActivityIndicatorView;
import com.alsator.p865.view.controls.CustomView;

@SuppressLint("SetJavaScriptEnabled")
public class ContainerWebsiteTemplate extends ContainerBaseTemplate {

    private ContainerWebsite _websiteContainer;
    private WebView _webView;
    private CustomActivityIndicatorView _viewActivityIndicator;

    public ContainerWebsiteTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void initialize(Object parameter) {
        super.initialize(parameter);

        // Cast without a check, so a parameter of any other type fails here with a
        // ClassCastException.
        _websiteContainer = (ContainerWebsite)parameter;
    }

    @Override
    public void load() {
        super.load();

        // Depends on loadView having already created the indicator; it keeps spinning until the
        // first page-finished callback.
        _viewActivityIndicator.setIsAnimating(true);
    }

    @Override
    public void show() {
        super.show();

        _webView.loadUrl(_websiteContainer.getPath());
    }

    @Override
    public void hide() {
        super.hide();

        _webView.stopLoading();
    }

    @Override
    protected void loadView() {
        super.loadView();

        // Read before the scroll view is removed so the WebView can take over exactly its frame.
        CustomView.Rect rect = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());

        _viewContent.removeFromSuperview();
        _viewContent = null;

        removeView(_viewScroll);
        _viewScroll = null;

        _webView = new WebView(getContext());
        // Index 0 keeps the WebView beneath the other children, so the indicator added later draws
        // on top of it.
        addView(_webView, 0);
        _webView.setLayoutParams(rect.toLayoutParams());

        WebSettings settings = _webView.getSettings();
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);

        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);

        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);

                // onPageFinished may fire several times, for redirects or frames; the null and
                // parent checks let later calls skip the spinner that is already detached.
                if(_viewActivityIndicator != null) {
                    _viewActivityIndicator.setIsAnimating(false);

                    if(_viewActivityIndicator.getParent() != null) {
                        ((ViewGroup)_viewActivityIndicator.getParent()).removeView(_viewActivityIndicator);
                    }
                }
            }
        });

        _viewActivityIndicator = new CustomActivityIndicatorView(getContext());
        addView(_viewActivityIndicator);
        _viewActivityIndicator.setStyle(CustomActivityIndicatorView.StyleSmallDark);
        // Centers the spinner on the WebView frame; for a rect at (0, 64) sized 320 by 400 the
        // center is (160, 264).
        _viewActivityIndicator.setCenter(new CustomView.Point(
                rect.origin.x + rect.size.width / 2,
                rect.origin.y + rect.size.height / 2));
    }

    @Override
    protected View baseViewKeyboardGetViewToResize() {
        return _webView;
    }

    @Override
    public boolean baseViewHandlesKeyboard() {
        return true;
    }
}
