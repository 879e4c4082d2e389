/*
 * Checks licensing through LicenseServiceHelper: whether a fixed module key is licensed, and
 * whether the current user is in group 401.
 */
package kd.fi.v2.fah.utils;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class LicenseUtil {

    private static final Long finGroupId = 401L;

    public static boolean hasFahLicense() {
        return LicenseServiceHelper.getLicenseModules().contains("2FMS=8GUFGGN");
    }

    public static boolean hasFahLicenseWithUser() {
        long userId = RequestContext.get().getCurrUserId();
        // The module check runs only if the user's group check passes.
        return LicenseServiceHelper.checkUserInGroup(userId, finGroupId).getHasLicense() && hasFahLicense();
    }

}
