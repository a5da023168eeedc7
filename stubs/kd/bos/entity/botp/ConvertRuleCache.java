// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.botp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The conversion rules: the "convertRules" arrays of the metadata files named in metadata/index.txt. */
public class ConvertRuleCache {
    private static List<ConvertRuleElement> rules;

    private static synchronized List<ConvertRuleElement> all() {
        if (rules == null) {
            rules = new ArrayList<>();
            for (String file : read("metadata/index.txt").split("\\s+")) {
                if (file.isEmpty()) {
                    continue;
                }
                JSONArray list = JSON.parseObject(read("metadata/" + file)).getJSONArray("convertRules");
                for (int i = 0; list != null && i < list.size(); i++) {
                    rules.add(new ConvertRuleElement(list.getJSONObject(i)));
                }
            }
        }
        return rules;
    }

    private static String read(String path) {
        try (InputStream in = ConvertRuleCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("metadata not found: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rules from the source entity to the target entity, in the order the metadata gives them. */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> list = new ArrayList<>();
        for (ConvertRuleElement rule : all()) {
            if (rule.getSourceEntityNumber().equals(sourceEntityNumber)
                    && (targetEntityNumber == null || rule.getTargetEntityNumber().equals(targetEntityNumber))) {
                list.add(rule);
            }
        }
        return list;
    }
}
