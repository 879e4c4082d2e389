// Stand-in for the host platform: a pair of values.
package kd.bos.dataentity;

public class Tuple<T, U> {
    public T item1;
    public U item2;

    public Tuple(T item1, U item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }

    public T getItem1() {
        return item1;
    }

    public U getItem2() {
        return item2;
    }
}
