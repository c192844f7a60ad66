/*
 * Records the coordinates of every touch event (down, move or up) before the WebView handles it as
 * usual. The getters return the last ones, relative to the view's own edges.
 */
package com.zenlavex.browsing_feature;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that keeps the point of the last touch, the anchor of the long-press popup.
 */
public class TouchableWebView extends WebView {
    private float clickX, clickY;

    public TouchableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        clickX = event.getX();
        clickY = event.getY();
        return super.onTouchEvent(event);
    }

    public float getClickX() {
        return clickX;
    }

    public float getClickY() {
        return clickY;
    }
}
