/*
 * Holds a mutable static showExp switch and two fixed regular expressions that accept a number
 * written with a point or with a comma.
 */
package com.pridelin.calculate.Utils;

/**
 * Display flags shared by the calculator screen, and the number patterns of both decimal modes.
 */
public class DisplaySettings {
    /**
     * Whether the expression line is shown.
     */
    public static boolean showExp = false;

    /**
     * Optional sign, digits with at most one separator, optional exponent.
     */
    public static final String NUMBER_REGEX_DOT = "^[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?$";
    /**
     * Same shape as NUMBER_REGEX_DOT with a comma: "12,", ",5" and "-3,2e10" match, while ","
     * alone and "1,2,3" do not.
     */
    public static final String NUMBER_REGEX_COMMA = "^[-+]?(\\d+,?\\d*|,\\d+)([eE][-+]?\\d+)?$";
}
