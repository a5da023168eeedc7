// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/** Organizations from the bos_org_structure records of the store. */
public class OrgService implements IOrgService {
    /** The organizations placed in the view with that number. */
    @Override
    public List<Long> getAllOrg(String viewNumber) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject structure : Store.get().find("bos_org_structure", new QFilter("view.number", "=", viewNumber))) {
            long org = structure.getLong("org_id");
            if (org != 0L && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
