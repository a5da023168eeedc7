// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/** Text form of data entities; an OperationResult keeps its pks, errors and message. */
public class DataEntitySerializer {
    public static String serializerToString(Object entity) {
        if (!(entity instanceof OperationResult)) {
            return SerializationUtils.toJsonString(entity);
        }
        OperationResult result = (OperationResult) entity;
        JSONObject json = new JSONObject(true);
        json.put("success", result.isSuccess());
        json.put("message", result.getMessage());
        json.put("showMessage", result.isShowMessage());
        json.put("successPkIds", result.getSuccessPkIds());
        JSONArray errors = new JSONArray();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            JSONObject error = new JSONObject(true);
            error.put("message", info.getMessage());
            error.put("pkValue", info.getPkValue());
            errors.add(error);
        }
        json.put("errors", errors);
        return json.toJSONString();
    }

    public static Object deSerializerFromString(String text, IDataEntityType type) {
        Class<?> cls;
        try {
            cls = Class.forName(type.getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class for entity type " + type.getName(), e);
        }
        if (cls != OperationResult.class) {
            return JSON.parseObject(text, cls);
        }
        JSONObject json = JSON.parseObject(text);
        OperationResult result = new OperationResult();
        for (Object pk : json.getJSONArray("successPkIds")) {
            result.getSuccessPkIds().add(Store.normalizePk(pk));
        }
        for (Object e : json.getJSONArray("errors")) {
            JSONObject error = (JSONObject) e;
            result.addError(new OperateErrorInfo(error.getString("message"), Store.normalizePk(error.get("pkValue"))));
        }
        result.setSuccess(json.getBooleanValue("success"));
        result.setMessage(json.getString("message"));
        result.setShowMessage(json.getBooleanValue("showMessage"));
        return result;
    }
}
