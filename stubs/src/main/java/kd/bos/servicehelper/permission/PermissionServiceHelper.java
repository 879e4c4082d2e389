// Stand-in for the host platform: permissions. The stand-in keeps no permission cache.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static void clearAllCache() {
    }
}
