/*
 * Holds the same three text fields as LPAVSBodyTemplate1 plus an LPAVSImage, as a separate
 * LPAVSMessage subtype rather than a subclass of it.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSBodyTemplate2 extends LPAVSMessage {

    private String mainTitle;
    private String subTitle;
    private String textField;
    private LPAVSImage image;

    /**
     * Keeps the image reference passed in; a null image is stored and later returned by getImage
     * as is.
     */
    public LPAVSBodyTemplate2(String mainTitle, String subTitle, String textField, LPAVSImage image) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.textField = textField;
        this.image = image;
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

    public void setImage(LPAVSImage image) {
        this.image = image;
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

    /**
     * Returns the stored LPAVSImage reference itself, so callers share the object held here.
     */
    public LPAVSImage getImage() {
        return image;
    }
}
