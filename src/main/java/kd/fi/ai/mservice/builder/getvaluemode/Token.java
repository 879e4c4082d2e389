package kd.fi.ai.mservice.builder.getvaluemode;

/**
 * State of the dynamic text scanner: plain text, an escaped "{{" or a "{variable}".
 */
public enum Token {
    Text,
    /**
     * Escape marks an escaped "{{", kept apart from a variable's opening brace.
     */
    Escape,
    Variable
}
