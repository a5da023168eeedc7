// Stand-in for another app's service: bd/mpdm IWorkCardDataService, written from the calls the project makes; not its code.
package kd.bd.mpdm.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The data of job cards (mpdm_mrocardroute) by card id: the card itself ("mrocardroute"), and the entry rows of the
 * tool demands, material demands and experiences recorded for it (mpdm_cardtooldemand, mpdm_cardmatcommand,
 * mpdm_cardimpexperience, by their jobcard), each row by its "entryentity.field" names. A card that is not there
 * gives an "errorinfo" row. The models, manufacturer and cabin configuration of a request select nothing here.
 */
public class WorkCardDataService {
    private static final String[][] PARTS = {
        {"cardtooldemand", "entryentity.entrymaterial,entryentity.entrybaseunit,entryentity.entrybaseqty,entryentity.enrtyunit,"
                + "entryentity.entryqty,entryentity.entryremark"},
        {"cardmatcommand", "entryentity.entrymaterial,entryentity.isrequireqtyset,entryentity.entrybaseunit,entryentity.baseqty,"
                + "entryentity.enrtyunit,entryentity.entryqty,entryentity.entryremark"},
        {"cardimpexperience", "entryentity.describe"}};

    public Map<String, Map<String, List<Map<String, Object>>>> getBatchWorkCardData(List<Map<String, Object>> params, Long orgId) {
        Map<String, Map<String, List<Map<String, Object>>>> data = new LinkedHashMap<>();
        for (Map<String, Object> param : params) {
            for (Object cardId : (Collection<?>) param.get("cardId")) {
                Map<String, List<Map<String, Object>>> card = new HashMap<>(8);
                DynamicObject route = BusinessDataServiceHelper.loadSingle(cardId, "mpdm_mrocardroute");
                Map<String, Object> row = new HashMap<>(8);
                if (route == null) {
                    row.put("errorinfo", "No job card " + cardId + ".");
                } else {
                    row.put("group", route.getLong("group_id"));
                    row.put("maintrade", route.get("maintrade"));
                    row.put("largemajordesc", route.get("largemajordesc"));
                    row.put("majorflag", route.get("majorflag"));
                }
                card.put("mrocardroute", new ArrayList<>(java.util.Collections.singletonList(row)));
                for (String[] part : PARTS) {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    for (DynamicObject found : QueryServiceHelper.query("mpdm_" + part[0], part[1],
                            new QFilter[] {new QFilter("jobcard", "=", cardId)})) {
                        Map<String, Object> values = new HashMap<>(8);
                        for (String field : part[1].split(",")) {
                            values.put(field, found.get(field));
                        }
                        rows.add(values);
                    }
                    card.put(part[0], rows);
                }
                data.put(String.valueOf(cardId), card);
            }
        }
        return data;
    }
}
