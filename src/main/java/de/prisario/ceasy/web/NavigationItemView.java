package de.prisario.ceasy.web;

import android.content.Context;

/**
 * One entry of the toolbar
 */
public class NavigationItemView extends NavigationButton {

    public NavigationItemView(Context context) {
        super(context);
    }
}
