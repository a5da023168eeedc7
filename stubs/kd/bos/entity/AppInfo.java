// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
