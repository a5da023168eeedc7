/*
 * List plugin whose afterDoOperation override has an empty body that skips super, and whose
 * hyperlink handler and private form opener both do nothing.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 列表插件
 */
public class CustomerWorkPackageListPlugin extends AbstractListPlugin {



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

    }

    /**
     * 超链接触发
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

    }


    private void openAddWorkPackageForm(HyperLinkClickArgs args,String entryName){


    }



}
