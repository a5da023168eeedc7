/*
 * Lets each strategy pick project ids from a sorted list through peek; the default calculate
 * ignores its input and returns zero.
 */
package kd.pmc.pmpd.formplugin.workinghours.strategy;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

public interface ICalculateStrategy {

    /**
     * 根据项目集计算一个摘要数字
     * 目前没有实现该方法
     */
    default BigDecimal calculate(List<BigDecimal> numbers){
        return BigDecimal.ZERO;
    }

    /**
     * 在项目Ids中里面获取合适的项目id
     */
    Set<Long> peek(List<Long> sortedProjectIds);
}
