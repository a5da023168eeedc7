// Stand-in for another app's service: mmc/pom BatchCreateMROOrder, written from the calls the project makes; not its code.
package kd.mmc.pom.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Work orders (pom_mroorder) take the pages chosen for them: each {orderid, pageseq} of a param's entryentity
 * writes the page sequence onto that order. One result per param: status, msg and the ids of the orders done.
 */
public class BatchCreateMROOrder {

    public JSONArray batchCreateManftechFromPageSeq(JSONArray params) {
        JSONArray results = new JSONArray();
        for (int i = 0; i < params.size(); i++) {
            JSONArray rows = params.getJSONObject(i).getJSONArray("entryentity");
            JSONArray done = new JSONArray();
            StringBuilder msg = new StringBuilder();
            for (int r = 0; rows != null && r < rows.size(); r++) {
                JSONObject row = rows.getJSONObject(r);
                Object orderId = row.get("orderid");
                DynamicObject order = orderId == null ? null : BusinessDataServiceHelper.loadSingle(orderId, "pom_mroorder");
                if (order == null) {
                    msg.append(msg.length() == 0 ? "" : "; ").append("work order ").append(orderId).append(" does not exist");
                    continue;
                }
                order.set("pageseq", row.getString("pageseq"));
                SaveServiceHelper.save(new DynamicObject[] {order});
                done.add(order.getPkValue());
            }
            JSONObject result = new JSONObject();
            result.put("status", msg.length() == 0);
            result.put("msg", msg.toString());
            result.put("sucessPkIds", done);
            results.add(result);
        }
        return results;
    }
}
