/*
 * Deprecated empty class with only a package-private constructor.
 */
package com.pridelin.calculate.Utils;

/**
 * 空的 holder
 */
@Deprecated
public class LegacyHolder {
    LegacyHolder() {
    }
}
