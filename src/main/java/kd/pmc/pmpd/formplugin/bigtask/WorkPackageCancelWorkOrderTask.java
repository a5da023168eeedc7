/*
 * The task's execute body is empty, so running it reports no progress and no custom data.
 */
package kd.pmc.pmpd.formplugin.bigtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class WorkPackageCancelWorkOrderTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }
}
