package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CalculateFactoryTest {

    private static List<Long> sorted(Long... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    void eachMethodPicksItsProjects() {
        assertEquals(set(1L), CalculateFactory.get("min").peek(sorted(1L, 2L, 3L)));
        assertEquals(set(3L), CalculateFactory.get("max").peek(sorted(1L, 2L, 3L)));
        assertEquals(set(2L), CalculateFactory.get("median").peek(sorted(1L, 2L, 3L)));
        assertEquals(set(2L, 3L), CalculateFactory.get("median").peek(sorted(1L, 2L, 3L, 4L)));
        assertEquals(set(2L, 3L), CalculateFactory.get("gymnastics").peek(sorted(1L, 2L, 3L, 4L)));
        assertEquals(set(1L, 2L), CalculateFactory.get("gymnastics").peek(sorted(1L, 2L)));
        assertEquals(set(1L, 2L, 3L), CalculateFactory.get("average").peek(sorted(1L, 2L, 3L)));
        assertNull(CalculateFactory.get("mode"));
    }

    @Test
    void averageStrategyAveragesTheHours() {
        assertEquals(new BigDecimal("10.00"),
                CalculateFactory.getAverageValueStrategy().calculate(Arrays.asList(new BigDecimal("15"), new BigDecimal("5"))));
        assertEquals(new BigDecimal("3.33"), CalculateFactory.getAverageValueStrategy()
                .calculate(Arrays.asList(BigDecimal.ONE, new BigDecimal("3"), new BigDecimal("6"))));
        assertEquals(BigDecimal.ZERO, CalculateFactory.getAverageValueStrategy().calculate(new ArrayList<>()));
        assertEquals(BigDecimal.ZERO, CalculateFactory.get("min").calculate(Arrays.asList(BigDecimal.TEN)));
    }
}
