// Stand-in for the host platform: this process's instance id.
package kd.bos.instance;

public class Instance {
    public static String getInstanceId() {
        return "stand-in-" + ProcessHandle.current().pid();
    }
}
