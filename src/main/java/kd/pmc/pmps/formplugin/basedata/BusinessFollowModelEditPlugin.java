/*
 * Form plugin that declares itself an F7 select listener, but its beforeF7Select body is empty, so
 * lookups open without extra conditions.
 */
package kd.pmc.pmps.formplugin.basedata;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description: 商机跟进模式表单编辑插件
 */
public class BusinessFollowModelEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }
}
