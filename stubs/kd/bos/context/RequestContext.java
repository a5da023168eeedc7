// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.context;

/** The current user and organization: records in the store, chosen when the host starts. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private long orgId;
    private String userName;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
