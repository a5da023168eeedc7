/*
 * Maps algorithm method keys to one shared strategy instance each. The map is filled once in a
 * static block; after that, lookups only read it.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.pmc.pmpd.formplugin.workinghours.strategy.AverageValueStrategy;
import kd.pmc.pmpd.formplugin.workinghours.strategy.GymnasticsStrategy;
import kd.pmc.pmpd.formplugin.workinghours.strategy.ICalculateStrategy;
import kd.pmc.pmpd.formplugin.workinghours.strategy.MaximumValueStrategy;
import kd.pmc.pmpd.formplugin.workinghours.strategy.MedianValueStrategy;
import kd.pmc.pmpd.formplugin.workinghours.strategy.MinimumValueStrategy;

/**
 * 计算策略工厂类
 */
class CalculateFactory {

    private static final Map<String, ICalculateStrategy> STRATEGY_MAP = Maps.newHashMapWithExpectedSize(5);

    static {
        STRATEGY_MAP.put("min", new MinimumValueStrategy());
        STRATEGY_MAP.put("max", new MaximumValueStrategy());
        STRATEGY_MAP.put("average", new AverageValueStrategy());
        STRATEGY_MAP.put("median", new MedianValueStrategy());
        STRATEGY_MAP.put("gymnastics", new GymnasticsStrategy());
    }

    /**
     * Returns null for any key other than min, max, average, median or gymnastics.
     */
    static ICalculateStrategy get(String calculateMethod) {
        return STRATEGY_MAP.get(calculateMethod);
    }

    /**
     * Shortcut that returns the same instance as get("average").
     */
    static ICalculateStrategy getAverageValueStrategy() {
        return STRATEGY_MAP.get("average");
    }
}
