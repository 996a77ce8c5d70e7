package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * One row of a ListTemplate1 card, parsed from the directive's listItems.
 */
public class ListItemsBean {
    private String leftTextField;
    private String rightTextField;

    public String getLeftTextField() {
        return leftTextField;
    }

    public String getRightTextField() {
        return rightTextField;
    }
}
