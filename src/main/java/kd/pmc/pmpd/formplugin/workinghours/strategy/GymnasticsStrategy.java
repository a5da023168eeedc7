/*
 * Removes the first and last ids from the caller's list itself when it has more than two, then
 * returns what remains as a set.
 */
package kd.pmc.pmpd.formplugin.workinghours.strategy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GymnasticsStrategy implements ICalculateStrategy {

    @Override
    public Set<Long> peek(List<Long> sortedProjectIds) {
        if(sortedProjectIds.size()>2){
            sortedProjectIds.remove(0);
            sortedProjectIds.remove(sortedProjectIds.size()-1);
        }
        return new HashSet<>(sortedProjectIds);
    }
}
