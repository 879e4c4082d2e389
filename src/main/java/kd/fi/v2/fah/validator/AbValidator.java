package kd.fi.v2.fah.validator;

/**
 * A value check that can be chained: a value passes a chain when it passes every validator in
 * it, and the first message stops the chain.
 *
 * @param <T> type of the values this validator checks
 */
public abstract class AbValidator<T> {

    /**
     * Next validator of the chain, null at its end.
     */
    private AbValidator<?> next;

    /**
     * Checks the value.
     *
     * @return null when the value is valid, else the message
     */
    protected abstract String doValidate(T value);

    /**
     * Checks the value with this validator, then with the rest of the chain while it passes.
     * The value is expected to be of type T; a validator that checks the type comes first in the
     * chain.
     *
     * @return null when the value passes the whole chain, else the first message
     */
    @SuppressWarnings("unchecked")
    public String validate(Object value) {
        // The cast does not check the type. A value of the wrong class only fails, with
        // ClassCastException, once the subclass's doValidate receives it as T.
        String msg = doValidate((T) value);
        if (msg == null && next != null) {
            // Every validator in the chain sees the original value; none can replace it.
            return next.validate(value);
        }
        return msg;
    }

    /**
     * Appends the validator at the end of the chain, so validators run in the order they are
     * added.
     */
    public void setNext(AbValidator<?> validator) {
        if (next == null) {
            next = validator;
        } else {
            // Recurses down to the tail, so each add takes one step per validator already in the
            // chain.
            next.setNext(validator);
        }
    }
}
