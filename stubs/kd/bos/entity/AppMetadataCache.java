// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity;

import kd.bos.stub.Metadata;

/** The apps are those the metadata's forms belong to; an app's id is its number here. */
public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return Metadata.hasApp(appNumber) ? new AppInfo(appNumber) : null;
    }
}
