package kd.fi.v2.fah.element;

import java.io.Serializable;

/**
 * The features of a field element's field as they are serialized with the element: a plain
 * serializable stand-in for whatever features the field carried.
 */
public class SerFeature implements Serializable {

	/**
	 * Changing this stops earlier serialized instances from being read.
	 */
	private static final long serialVersionUID = 22L;
}
