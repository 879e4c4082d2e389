// Stand-in for another application's code: an enum stored as a byte code.
package kd.fi.bd.consts;

public interface IByteCodeEnum<T> {
    T parse(Byte code);
}
