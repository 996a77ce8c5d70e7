/*
 * Mutable text-only display template under the empty LPAVSMessage base, holding a main title, a
 * subtitle and a text field.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSBodyTemplate1 extends LPAVSMessage {

    private String mainTitle;
    private String subTitle;
    private String textField;

    /**
     * Stores the three strings in argument order without checks, so null or swapped values reach
     * the getters unchanged.
     */
    public LPAVSBodyTemplate1(String mainTitle, String subTitle, String textField) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.textField = textField;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTextField() {
        return textField;
    }
}
