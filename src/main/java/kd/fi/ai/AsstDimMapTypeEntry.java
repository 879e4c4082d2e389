package kd.fi.ai;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One row of a dimension mapping: the factor values it matches, once as stored ids and once as
 * converted values (master ids or text), and the dimension value it gives: a base data id, an
 * assistant data id or a text.
 */
public class AsstDimMapTypeEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both maps are final and keyed by factor field key. Fill them through the getters.
     */
    private final Map<String, Object> mapIdData = new HashMap<>();

    private final Map<String, Object> mapData = new HashMap<>();

    /**
     * The three value fields are Object and hold whatever type the loader stores.
     */
    private Object asstid;

    private Object asstdataid;

    private Object text;

    /**
     * Factor values of the row as stored, by field key.
     */
    public Map<String, Object> getMapIdData() {
        return mapIdData;
    }

    /**
     * Factor values of the row as master ids (base data) or text, by field key.
     */
    public Map<String, Object> getMapData() {
        return mapData;
    }

    public Object getAsstid() {
        return asstid;
    }

    public void setAsstid(Object asstid) {
        this.asstid = asstid;
    }

    public Object getAsstdataid() {
        return asstdataid;
    }

    public void setAsstdataid(Object asstdataid) {
        this.asstdataid = asstdataid;
    }

    public Object getText() {
        return text;
    }

    public void setText(Object text) {
        this.text = text;
    }
}
