package com.pridelin.calculate.svg;

/**
 * Signals that a SVG failure occurred.
 */

public class SvgException extends RuntimeException {

    /**
     * Constructs a new {@code SvgException} with the specified cause.
     *
     * @param cause the cause for this SvgException
     */
    public SvgException(Throwable cause) {
        // Wraps the cause unchecked, so callers of the parser need no throws clause.
        super(cause);
    }
}
