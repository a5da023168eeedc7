/*
 * Picks the middle id of the sorted list, or both middle ids when the size is even: size 5 gives
 * index 2, and size 4 gives indexes 1 and 2; an empty list throws.
 */
package kd.pmc.pmpd.formplugin.workinghours.strategy;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class MedianValueStrategy implements ICalculateStrategy{

    @Override
    public Set<Long> peek(List<Long> sortedProjectIds) {

        int size = sortedProjectIds.size();
        int i = size / 2;
        return size%2==0 ? Sets.newHashSet(sortedProjectIds.get(i-1), sortedProjectIds.get(i)) :
                Sets.newHashSet(sortedProjectIds.get(i));

    }
}
