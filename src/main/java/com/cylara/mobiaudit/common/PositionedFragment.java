package com.cylara.mobiaudit.common;

/**
 * A screen of the main activity: the title it shows in the toolbar and its place among the
 * navigation items.
 */
public interface PositionedFragment {

    String getTitle();

    int getPosition();
}
