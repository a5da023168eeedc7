/*
 * Lists six dropdown options, each pairing a stored value with a display name that is localized
 * each time it is read.
 */
package kd.pmc.pmps.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 商机阶段关联事件（eventsrelated），值为下拉项的值
 */
public enum RelatedEventsEnum {

    RELATEDEVENT_ONE("1", "关联事件一"),

    RELATEDEVENT_TWO("2", "关联事件二"),

    RELATEDEVENT_THREE("3", "关联事件三"),

    RELATEDEVENT_FOUR("4", "关联事件四"),

    RELATEDEVENT_FIVE("5", "关联事件五"),

    RELATEDEVENT_SIX("6", "关联事件六");

    private final String val;

    private final String name;

    RelatedEventsEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    /**
     * 下拉项显示名称
     */
    public String getName() {
        // The resource key is built from the value, for example "RelatedEventsEnum_3", and the
        // stored text is passed as the default text.
        return ResManager.loadKDString(name, "RelatedEventsEnum_" + val, "mmc-pmpd-formplugin");
    }
}
