package com.pridelin.calculate.Utils;

/**
 * Plain mutable holder with public fields and no validation, named after the MainActivity fields
 * they carry across a configuration change. Strings start as "", except currentText, displayText
 * and bufferedInput, which start null.
 */
public class CalcState {
        public CalcEngine calculator;
        public String prefix = "",
                suffix = "",
                formatted = "",
                operator = "",
                operandLeft = "",
                operandRight = "",
                pendingPercentExpr = "",
                currentText,
                displayText,
                bufferedInput;
        public int operatorButtonId,
                lastOpCode,
                previousOpCode,
                selectedOperator,
                lastButtonId,
                pendingOperator;
        public double secondOperand, currentValue;
        public boolean digitEntry,
                nextDigitReplaces,
                allClear,
                secondFunction,
                degreeMode,
                digitPressed,
                resultShown;
        public boolean operatorPending = false,
                numberEntered = false;
        public String label = "";
}
