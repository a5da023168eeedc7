/*
 * Pushes a display scale to decimal controls by writing each field's "sc" control metadata; a null
 * scale is sent as 0, so values show with no decimal places.
 */
package kd.pmc.pmpd.common.helper.control;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 小数控件工具
 */
public final class DecimalEditHelper {

    private DecimalEditHelper() {
    }

    /**
     * 设置小数字段的显示精度，精度为空时按0处理
     *
     * @param view      表单视图
     * @param scale     精度
     * @param fieldKeys 字段标识
     */
    public static void setScale(IFormView view, Integer scale, Collection<String> fieldKeys) {
        int value = scale == null ? 0 : scale;
        for (String fieldKey : fieldKeys) {
            Map<String, Object> metadata = new HashMap<>(2);
            metadata.put("sc", value);
            view.updateControlMetadata(fieldKey, metadata);
        }
    }
}
