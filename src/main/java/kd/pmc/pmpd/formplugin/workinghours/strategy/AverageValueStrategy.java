/*
 * Averaging strategy: calculate returns the mean of all values, and peek keeps every project.
 */
package kd.pmc.pmpd.formplugin.workinghours.strategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 平均值策略
 * 所有项目都参与计算，calculate返回平均值
 */
public class AverageValueStrategy implements ICalculateStrategy {

    @Override
    public BigDecimal calculate(List<BigDecimal> numbers) {
        // A null or empty list gives 0 instead of dividing by zero.
        if (numbers == null || numbers.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal sum = numbers.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // Rounded half-up to two decimals: 1, 2 and 2 sum to 5, and 5/3 gives 1.67.
        return sum.divide(BigDecimal.valueOf(numbers.size()), 2, RoundingMode.HALF_UP);
    }

    @Override
    public Set<Long> peek(List<Long> sortedProjectIds) {
        // Every id is kept; duplicates collapse into one.
        return new HashSet<>(sortedProjectIds);
    }
}
