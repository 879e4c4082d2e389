// Stand-in for the host platform: whether an application registers its books on organizations;
// the stand-in's applications keep books on their own book entities.
package kd.bos.ext.fi.gl.closeperiod;

public class BookRegisterService {
    public static boolean isBookOnOrg(String appNumber) {
        return false;
    }
}
