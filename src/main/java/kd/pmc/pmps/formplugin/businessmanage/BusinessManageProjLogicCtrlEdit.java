/*
 * Edit plugin that passes listener registration, field changes and lookup filtering to
 * BusinessProjectEditCommualLogicHelper, handing over itself and the event each time; the
 * behaviour itself lives in that helper.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.pmc.pmps.business.common.BusinessProjectEditCommualLogicHelper;

/**
 * Implements BeforeF7SelectListener, so this instance can act as a lookup listener; each of the
 * three overrides forwards directly to the helper with no work of its own.
 */
public class BusinessManageProjLogicCtrlEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * 注册监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        BusinessProjectEditCommualLogicHelper.registerListener(this, e);
    }

    /**
     * 监听属性改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        BusinessProjectEditCommualLogicHelper.propertyChanged(this, e);
    }

    /**
     * 基础资料过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BusinessProjectEditCommualLogicHelper.beforeF7Select(this, beforeF7SelectEvent);
    }}
