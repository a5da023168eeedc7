/*
 * The success hook is empty, so completing the task shows no message.
 */
package kd.pmc.pmpd.formplugin.bigtask;

import kd.pmc.pmpd.common.bigtask.AbstractBigTaskClick;

public class WorkPackageCancelWorkOrderTaskClick extends AbstractBigTaskClick {

    @Override
    protected void showSuccessMessage(Object data) {
    }
}
