/*
 * Before the form opens, brings the single stored work-in-process coefficient setting, loaded by a
 * fixed primary key, in line with the current body type records and saves it. Rows for body types
 * that no longer exist are removed, and each new body type gets a row with its name, its number
 * and a coefficient of 1. Existing rows keep their coefficients. If the setting record is not
 * found, nothing is changed.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 在制品系数配置
 */
public class MtcQtySettingEditPlugin extends AbstractBillPlugIn {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        DynamicObject dyobj = BusinessDataServiceHelper.loadSingle(1540705715805541376L,"pmpd_mtcqtysetting");
        if (Objects.nonNull(dyobj)) {
            DynamicObjectCollection bodyTypes=this.getBodyTypes();
            Set<Long> bodyids = bodyTypes.stream().map(b->b.getLong("id")).collect(Collectors.toSet());
            DynamicObjectCollection entryentity = dyobj.getDynamicObjectCollection("entryentity");
            // Removal iterates over this copy so the live entry collection can shrink during the
            // loop. For example, body types {1,2,3} and rows for {2,4} give addids {1,3} and
            // delids {4}.
            DynamicObjectCollection tempentrys=new DynamicObjectCollection();
            tempentrys.addAll(entryentity);
            Set<Long> collect = entryentity.stream().map(entry->entry.getLong("bodytypeid")).collect(Collectors.toSet());
            Set<Long> addids = bodyids.stream().filter(id->!collect.contains(id)).collect(Collectors.toSet());
            Set<Long> delids = collect.stream().filter(id->!bodyids.contains(id)).collect(Collectors.toSet());
            tempentrys.forEach(tempentry->{
               if(delids.contains(tempentry.getLong("bodytypeid"))){
                   entryentity.remove(tempentry);
               }
            });
            addids.forEach(id->{
                DynamicObject entry = entryentity.addNew();
                entry.set("bodytypeid",id);
                DynamicObject dynamicObject = bodyTypes.stream().filter(b -> b.getLong("id") == id).findFirst().get();
                entry.set("btname",dynamicObject.getString("name"));
                entry.set("btnumber",dynamicObject.getString("number"));
                entry.set("coefficient", BigDecimal.ONE);
            });
            // The save runs on every open, even when no row was added or removed.
            SaveServiceHelper.save(new DynamicObject[]{dyobj});

        }
    }

    private DynamicObjectCollection getBodyTypes() {
        DynamicObjectCollection coll = QueryServiceHelper.query("mpdm_bodytype", "id,name,number",null);
        return coll;
    }
}
