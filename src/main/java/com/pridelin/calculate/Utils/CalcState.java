package com.pridelin.calculate.Utils;

/**
 * Plain mutable holder with public fields and no validation. Strings start as "", except
 * unitSuffix, displayText and rawInput, which start null.
 */
public class CalcState {
        public CalcEngine config;
        public String prefix = "",
                suffix = "",
                formatted = "",
                operator = "",
                operandLeft = "",
                operandRight = "",
                memory = "",
                unitSuffix,
                displayText,
                rawInput;
        public int cursorPosition,
                historyIndex,
                errorCode,
                digitCount,
                maxDigits,
                precision;
        public double lastValue, storedValue;
        public boolean hasError,
                isNegative,
                isScientific,
                isRadians,
                isInverse,
                isDecimalMode,
                isCalculated;
        public boolean isLocked = false,
                isEnabled = false;
        public String label = "";
}
