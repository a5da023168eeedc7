/*
 * Returns a one-element set with the first id of the sorted list; an empty list throws an
 * IndexOutOfBoundsException.
 */
package kd.pmc.pmpd.formplugin.workinghours.strategy;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * 最小值策略
 * 对于所有策略只需要实现peek方法，返回对应的项目集
 */
public class MinimumValueStrategy implements ICalculateStrategy {

    @Override
    public Set<Long> peek(List<Long> sortedProjectIds) {
        return Sets.newHashSet(sortedProjectIds.get(0));
    }
}
