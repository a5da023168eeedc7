// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/** Returns the text the code gives it, formatted with its arguments. */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
