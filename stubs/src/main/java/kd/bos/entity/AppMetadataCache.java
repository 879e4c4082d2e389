// Stand-in for the host platform: application metadata.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(Object appNumber) {
        return appNumber == null ? null : new AppInfo(appNumber.toString());
    }
}
