// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.permission.api;

import java.util.List;

/** The organizations a user holds a permission in; all of them for a super user. */
public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
