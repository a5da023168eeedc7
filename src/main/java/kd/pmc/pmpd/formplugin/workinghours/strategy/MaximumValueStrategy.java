/*
 * Returns a one-element set with the last id of the sorted list; an empty list throws an
 * IndexOutOfBoundsException.
 */
package kd.pmc.pmpd.formplugin.workinghours.strategy;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class MaximumValueStrategy implements ICalculateStrategy {
    @Override
    public Set<Long> peek(List<Long> sortedProjectIds) {
        return Sets.newHashSet(sortedProjectIds.get(sortedProjectIds.size()-1));
    }
}
