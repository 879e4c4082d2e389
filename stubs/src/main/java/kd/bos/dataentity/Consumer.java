// Stand-in for the host platform: a callback that takes a value.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T value);
}
