package de.prisario.ceasy.web;

import android.content.Context;
import android.widget.ImageButton;

/**
 * An image button that holds the URL it opens
 */
public class NavigationButton extends ImageButton {

    protected String url;

    public NavigationButton(Context context) {
        super(context);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
