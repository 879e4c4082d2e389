package kd.fi.ai.builder;

/**
 * How the currency of a source bill is known.
 */
public enum SourceBillCyType {

    /**
     * Not known; each template entry names its currency.
     */
    UnKnown
}
