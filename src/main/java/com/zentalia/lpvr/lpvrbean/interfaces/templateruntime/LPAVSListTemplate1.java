/*
 * Mutable list display template under LPAVSMessage, holding a main title, a subtitle and a list of
 * ListItemsBean entries.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

public class LPAVSListTemplate1 extends LPAVSMessage {

    private String mainTitle;
    private String subTitle;
    private List<ListItemsBean> listItems;

    public LPAVSListTemplate1(String mainTitle, String subTitle, List<ListItemsBean> listItems) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        // The list is kept by reference, so later changes the caller makes to that list show up
        // through getListItems.
        this.listItems = listItems;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setListItems(List<ListItemsBean> listItems) {
        this.listItems = listItems;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<ListItemsBean> getListItems() {
        return listItems;
    }
}
