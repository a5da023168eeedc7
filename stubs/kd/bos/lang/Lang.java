// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.lang;

import java.util.Locale;

/** The language of the session: the one of the process's default locale. */
public enum Lang {
    zh_CN("zh-CN"),
    en_US("en-US");

    private final String langTag;

    Lang(String langTag) {
        this.langTag = langTag;
    }

    public static Lang get() {
        String tag = Locale.getDefault().toLanguageTag();
        for (Lang lang : values()) {
            if (lang.langTag.equalsIgnoreCase(tag)) {
                return lang;
            }
        }
        return zh_CN;
    }

    public String getLangTag() {
        return langTag;
    }
}
