// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
