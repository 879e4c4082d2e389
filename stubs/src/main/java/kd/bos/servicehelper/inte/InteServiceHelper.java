// Stand-in for the host platform: the user's locale settings; the stand-in's users share the
// process time zone.
package kd.bos.servicehelper.inte;

import java.util.TimeZone;

public class InteServiceHelper {
    public static TimeZone getUserTimeZone(long userId) {
        return TimeZone.getDefault();
    }
}
