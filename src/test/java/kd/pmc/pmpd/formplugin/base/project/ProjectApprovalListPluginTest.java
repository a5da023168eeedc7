/*
 * Saves two projects a few milliseconds apart and opens the pmpd_project list. It checks that
 * btnnew, btnedit and btndel are hidden and that the newer project is listed before the older one.
 */
package kd.pmc.pmpd.formplugin.base.project;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.pmc.pmpd.formplugin.calcsml.SimilarProjects;

class ProjectApprovalListPluginTest {

    @Test
    void theTreeCannotEditGroupsAndTheNewestProjectsComeFirst() throws InterruptedException {
        SimilarProjects.project("PAL-OLDER", null);
        // The pause lets the second project be created measurably later, so the two cannot tie in
        // the order checked below.
        Thread.sleep(5);
        SimilarProjects.project("PAL-NEWER", null);

        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_project");
        ListView list = (ListView) Host.open(p, null);
        for (String button : new String[] {"btnnew", "btnedit", "btndel"}) {
            assertFalse(list.isVisible(button), button);
        }
        List<String> numbers = list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
        assertTrue(numbers.indexOf("PAL-NEWER") < numbers.indexOf("PAL-OLDER"), numbers.toString());
        // This is checked separately because a missing PAL-NEWER gives -1, which would also pass
        // the ordering check.
        assertTrue(numbers.indexOf("PAL-NEWER") >= 0, numbers.toString());
    }
}
