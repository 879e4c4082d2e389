// Stand-in for the host platform: a holder a method fills in to hand back a second result.
package kd.bos.entity.formula;

public class OutValue<T> {
    private T value;

    public OutValue() {
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
