package de.prisario.ceasy.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull to refresh around a WebView: the gesture only starts while the WebView is scrolled to its top.
 */
public class WebViewSwipeRefreshLayout extends SwipeRefreshLayout {

    protected WebView webView;

    public WebViewSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean canChildScrollUp() {
        return webView != null ? webView.getScrollY() > 0 : super.canChildScrollUp();
    }
}
