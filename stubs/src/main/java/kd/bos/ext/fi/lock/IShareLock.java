// Stand-in for the host platform: a lock shared by the finance applications.
package kd.bos.ext.fi.lock;

public interface IShareLock {

    void unlock();
}
