package kd.fi.v2.fah.models.modeling;

/**
 * A model that links to its parent; a collection sets the link through {@link #setParent(Object)}
 * when the model is added.
 *
 * @param <P> parent type
 */
public interface IHasParentHierarchy<P> {

    /**
     * Null while the model is not attached to a parent.
     */
    P getParent();

    void setParent(P parent);
}
