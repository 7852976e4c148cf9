/*
 * Runs a keypad calculator screen. Key presses reach buttonClickListener, which is set on the
 * keyboard view; it updates a set of input flags and feeds a CalcEngine that holds an
 * operator/operand stack, a running result and the expression text shown above the display. Binary
 * keys go through applyOperator, which either stacks the operator or reduces the stack by
 * precedence. Function keys go through applyUnaryFunction, and '=' either finishes the stack or
 * repeats the last operation. The operand lives in three places, the display text,
 * currentValue/currentText and lastInput, and currentValue is preferred whenever it is non-zero.
 * onCreate binds views and listeners, then InitTask and a posted DisplayRefreshTask finish setup
 * and bring back either the retained CalcState or the last saved result.
 */
package com.pridelin.calculate;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.pridelin.calculate.Service.PlayServer;
import com.pridelin.calculate.Utils.CalcEngine;
import com.pridelin.calculate.Utils.CalcState;
import com.pridelin.calculate.Utils.CalcUtils;
import com.pridelin.calculate.Utils.DisplaySettings;
import com.pridelin.calculate.Utils.NumberFormatter;
import com.pridelin.calculate.Utils.ScaleUtils;
import com.pridelin.calculate.Utils.SystemUtils;
import com.pridelin.calculate.display.DisplayTouchHandler;
import com.pridelin.calculate.listeners.Enableable;
import com.pridelin.calculate.listeners.SettingsListener;
import com.pridelin.calculate.listeners.SettingsManager;
import com.pridelin.calculate.view.DisplayView;
import com.pridelin.calculate.view.MyButtonView;
import com.pridelin.calculate.view.MyKebordView;
import com.pridelin.calculate.view.MySettingView;
import com.pridelin.calculate.view.SpecialButtonView;
import com.pridelin.update.UpdateDialogManager;

public class MainActivity extends AppCompatActivity {
    private MyKebordView keyboardView;

    private DisplayView displayView;
    /**
     * Operator keys that can show a selected state. The first four are used without null checks in
     * highlightOperator, so every layout is expected to contain them. The scientific ones (power,
     * root, EE, e^x, ln, memory, 2nd) are null-checked where they are touched on a landscape path.
     */
    private SpecialButtonView divideButton, multiplyButton, subtractButton
            , plusButton, powerButton, rootButton, expButton, memoryButton, secondButton
            , expXButton, lnButton;
    /**
     * Plain keys whose icons change with 2nd, AC/C and the decimal separator.
     * setSecondFunctionIcons checks only expXButton for null and then uses the other function keys
     * directly, so they are expected to exist together.
     */
    private MyButtonView acButton, tenPowerButton, log10Button, sinButton
            , cosButton, tanButton, sinhButton, coshButton, tanhButton, radButton, dotButton;
    /**
     * digitPressed is true while a number is being typed, pasted or built with the dot, and it
     * gates swipe gestures on the display and the delete key. allClear picks the AC or C behaviour
     * of the clear key. nextDigitReplaces makes the next digit start a new number instead of being
     * appended.
     */
    private boolean digitPressed, allClear = true, nextDigitReplaces;
    /**
     * View id of the previous key press. It is written only at the end of onClick, so while a case
     * runs it still names the key before the current one; the 2nd and rad toggles never overwrite
     * it.
     */
    private int lastButtonId;
    /**
     * previousOpCode receives pendingOperator at the end of every click. lastOpCode is the code of
     * the last binary operator key, or -1 for none; applyOperator, appendTerm calls and C compare
     * it with 103, the code the 2nd+ln key uses.
     */
    private int previousOpCode, lastOpCode = -1;
    /**
     * pendingOperator is the code of the most recent operator or function key, or -1.
     * operatorButtonId is the view id of the last binary operator, which C re-highlights.
     * selectedOperator is the id currently highlighted, or -1.
     */
    private int pendingOperator = -1, operatorButtonId = -1, selectedOperator = -1;
    private CalcEngine calculator = new CalcEngine();
    /**
     * Right operand reused by repeated '='. Each binary key resets it to 0, and 0 means "not set":
     * the first '=' then reads it from the display, so a real zero operand is always reread rather
     * than kept.
     */
    private double secondOperand = 0;
    private EditText expressionView;
    private Context appContext;
    private boolean digitEntry = false;
    /**
     * currentValue holds the typed operand in full precision, with 0 meaning none. A typed 0 is
     * therefore indistinguishable from no value, and readers fall back to parsing the display in
     * that case.
     */
    private double pendingValue = 0, currentValue = 0;
    /**
     * Text form of currentValue as entered, or "0" when no value is held.
     */
    private String currentText = "0";
    private boolean secondFunction = false;
    private TextView degModeLabel;
    private MySettingView settingView;
    /**
     * Angle mode for the trig functions. It is read from preferences in landscape by
     * applyModeConfig and toggled by the rad key.
     */
    private boolean degreeMode = false;
    private GestureDetector gestureDetector;
    private GestureHandler gestureHandler;
    private DisplayTouchHandler displayMenu;
    private float oneSizePx, twoSizePx, threeSizePx, fourSizePx, fiveSizePx;
    private PlayServer playServer;
    private UpdateDialogManager updateChecker;
    private InitTask initTask;
    private boolean restoredFromState;
    private DisplayRefreshTask refreshTask;
    private boolean destroyed;
    /**
     * Set by InitTask to 21 in landscape and 12 in portrait; it is static, so it is shared across
     * activity instances.
     */
    public static int keypadLayout = 11;
    /**
     * Display bounds set by applyModeConfig. A non-zero magnitude outside them makes
     * getFormattedInput use toPlainString2 and getCopyText copy the display text. Being static
     * doubles, both are 0 until applyModeConfig first runs.
     */
    public static double maxDisplayValue, minDisplayValue;
    private int defaultKeypadLayout = 11;
    /**
     * Created when the activity object is constructed, so runnables posted from InitTask's
     * background thread still run on the thread that built the activity.
     */
    private Handler handler = new Handler();
    /**
     * Full-precision text of a value that was placed on the display without typing (restored
     * result, π, e, rand). While numeric it outranks the display in getFormattedInput, getCopyText
     * and the retained state. Nearly every key clears it.
     */
    private String lastInput;
    /**
     * Function term being built by consecutive function keys; each further function wraps the
     * previous text. resetBuffer, C, AC and resetPendingCalc empty it, which ends a chain.
     */
    private String bufferedInput = "";
    /**
     * This and the following saved* fields are only copied into and out of CalcState and blanked
     * by resetState within this class.
     */
    @Deprecated
    private String savedPrefix = "";
    @Deprecated
    private String savedSuffix = "";
    @Deprecated
    private String savedFormatted = "";
    @Deprecated
    private String savedOperator = "";
    @Deprecated
    private String savedOperandLeft = "";
    @Deprecated
    private String savedOperandRight = "";
    @Deprecated
    private String savedLabel = "";
    /**
     * Measured width of the display text, updated by displayWatcher only in portrait outside
     * multi-window. The long-press menu compares it with sizeTiny.
     */
    private float lastTextWidth;
    /**
     * Expression text that +/- wraps with function code 128 when non-empty. The click tail empties
     * it after every key except +/-.
     */
    private String pendingPercentExpr = "";
    /**
     * resultShown is set by +/- when it starts "-0" after an operator, and a digit key then clears
     * the highlight. operatorPending decides in +/- whether the next digit replaces the display.
     * numberEntered tells retain and restore whether the display is typed input.
     */
    private boolean resultShown, operatorPending, numberEntered;
    /**
     * Starts true and is flipped only by onResume, onPause and onDestroy. The settings view reads
     * it through the Enableable callback.
     */
    private boolean activityPaused = true;
    String logTag = getClass().getSimpleName();
    private int screenDensity, digitLimit;
    /**
     * Recoloured by the long-press menu and set back on its dismissal.
     */
    private View shadowView, displayContainer;

    /**
     * Reduces the engine stack using number as the last operand and shows the outcome. opType is
     * the code driving the reduction: '=' passes 119 with updateMemory true, a right bracket
     * passes 12, and applyOperator passes the binary code with false. For example, with 2 and +
     * stacked and 3 on screen, '=' calls this with 3 and 119 and the display shows the reduced
     * value. Any magnitude over 1e162, or any exception, shows the error text and marks the engine
     * as in error.
     */
    private void evaluateAndShow(double number, boolean updateMemory, int opType, String screenShown) {
        String displayText;
        try {
            double result = this.calculator.evaluateStack(number, opType);
            if (Math.abs(result) > 1.0E162D) {
                this.setDisplayText(this.appContext.getString(R.string.error_name));
                this.calculator.setError(this.appContext.getString(R.string.error_name));
            } else {
                // turns -0.0 into 0.0
                if (result == 0.0D) {
                    result = 0.0D;
                }
                displayText = CalcUtils.formatDisplayNumber(this.appContext, result);
                // With updateMemory set and a formatted result equal to the input (currentText
                // when a value is held, else screenShown), the display is set through the animated
                // path. For example, typing 5 and pressing '=' with nothing stacked formats "5",
                // which equals "5".
                if (updateMemory && this.isSameInput(displayText, screenShown)) {
                    this.displayView.setTextAnimated(displayText, true);
                } else {
                    this.setDisplayText(displayText);
                }

                // A right-bracket reduction stores its result as secondOperand when none is set
                // yet, so a following '=' reuses it instead of reading the display.
                if (!updateMemory) {
                    if (opType == 12 && this.secondOperand == 0.0D) {
                        this.secondOperand = result;
                    }
                } else {
                    handler.sendMessageDelayed(handler.obtainMessage(0x1111, String.valueOf(result)), 500);
                }

                // Besides becoming the engine result, the value is persisted with saveResult;
                // DisplayRefreshTask reads it back on a later cold start.
                this.calculator.setResult(result);
                CalcUtils.saveResult(this.appContext, String.valueOf(result));
            }
        } catch (Exception ex) {
            if (AppFlags.verbose) {
                ex.printStackTrace();
            }

            this.setDisplayText(this.appContext.getString(R.string.error_name));
            this.calculator.setError(this.appContext.getString(R.string.error_name));

            this.calculator.setExpression(this.calculator.getExpression().toString());
        }

        // Both the success and error paths clear lastInput and the held value, so the next operand
        // is parsed from the display, which now shows the result or the error text.
        this.lastInput = "";
        this.resetCurrentValue();
    }

    /**
     * Marks opId as the highlighted operator key and deselects the others; -1 deselects every key.
     * In landscape the scientific binary keys are also set, each only when present. The four
     * arithmetic keys are updated unconditionally, so each of them must be found in the layout.
     */
    private void highlightOperator(int opId) {
        this.selectedOperator = opId;
        if (CalcUtils.isLandscape(this.appContext)) {
            if (this.powerButton != null) {
                this.powerButton.setSelect(opId == R.id.btn_x_pow_y);
            }
            if (this.rootButton != null) {
                this.rootButton.setSelect(opId == R.id.btn_x_pow_root_y);
            }
            if (this.expButton != null) {
                this.expButton.setSelect(opId == R.id.btn_EE);
            }
            if (this.expXButton != null) {
                this.expXButton.setSelect(opId == R.id.btn_e_pow_x);
            }
            if (this.lnButton != null) {
                this.lnButton.setSelect(opId == R.id.btn_ln);
            }

        }
        // Clearing the highlight also ends the resultShown state that +/- sets after an operator.
        if (opId == -1) {
            this.resultShown = false;
        }
        switch (opId) {
            case R.id.btn_div:
                this.divideButton.setSelect(true);
                this.multiplyButton.setSelect(false);
                this.subtractButton.setSelect(false);
                this.plusButton.setSelect(false);
                break;
            case R.id.btn_muliti:
                this.divideButton.setSelect(false);
                this.multiplyButton.setSelect(true);
                this.subtractButton.setSelect(false);
                this.plusButton.setSelect(false);
                break;
            case R.id.btn_sub:
                this.divideButton.setSelect(false);
                this.multiplyButton.setSelect(false);
                this.subtractButton.setSelect(true);
                this.plusButton.setSelect(false);
                break;
            case R.id.btn_plus:
                this.divideButton.setSelect(false);
                this.multiplyButton.setSelect(false);
                this.subtractButton.setSelect(false);
                this.plusButton.setSelect(true);
                break;
            default:
                this.divideButton.setSelect(false);
                this.multiplyButton.setSelect(false);
                this.subtractButton.setSelect(false);
                this.plusButton.setSelect(false);
        }
    }

    /**
     * Pushes a binary operator (opType) and the operand now on screen. replacedOperator is the
     * operator being replaced when two operator keys are pressed in a row, else -1. If a result is
     * on screen, the operator and operand are stacked without evaluating. If the new operator binds
     * tighter than the stack top, evaluation is deferred (2 + 3 × waits for the next operand).
     * Otherwise the stack is reduced now and the partial result is shown. A non-numeric display,
     * such as the error text, changes nothing on the stack.
     */
    private void applyOperator(int opType, int replacedOperator) {
        double pendingValue;
        if (calculator.hasResult()) {
            String displayText = CalcUtils.normalizeInput(getBaseContext(), getDisplayText());
            if (CalcUtils.isNumeric(displayText)) {
                calculator.pushOperator(opType);
                // A non-zero held value wins because it keeps digits the formatted display may
                // have dropped. A held 0 falls through to parsing the display.
                if (currentValue != 0) {
                    pendingValue = currentValue;
                } else {
                    pendingValue = CalcUtils.parseDouble(displayText);
                }
                calculator.pushNumber(pendingValue);
                // The final argument tells appendOperator whether the last binary operator was the
                // 2nd+ln one (103). lastOpCode is updated by the caller after this method returns,
                // so here it still refers to the previous operator.
                calculator.appendOperator(opType, NumberFormatter.formatNumber(appContext, pendingValue), replacedOperator, isUnaryOrPercent(), lastOpCode == 103);
            }
        } else {
            // Precedence test. With × stacked and + incoming, + does not outrank ×, so the else
            // branch reduces: for 2 × 3 +, evaluateAndShow(3, false, +) runs and the partial
            // result is shown.
            if (CalcEngine.incomingPriority(opType) > CalcEngine.stackPriority(calculator.peekOperator())) {
                AppFlags.log(logTag, "tree 进栈");
                calculator.pushOperator(opType);
                String displayText = CalcUtils.normalizeInput(getBaseContext(), getDisplayText());
                if (CalcUtils.isNumeric(displayText)) {
                    if (currentValue != 0) {
                        pendingValue = currentValue;
                    } else {
                        pendingValue = CalcUtils.parseDouble(displayText);
                    }
                    calculator.pushNumber(pendingValue);
                    calculator.appendOperator(opType, NumberFormatter.formatNumber(appContext, pendingValue), replacedOperator, isUnaryOrPercent(), lastOpCode == 103);
                }
            } else {
                String displayText = CalcUtils.normalizeInput(appContext, getDisplayText());

                if (CalcUtils.isNumeric(displayText)) {
                    if (currentValue != 0) {
                        pendingValue = currentValue;
                    } else {
                        pendingValue = CalcUtils.parseDouble(displayText);
                    }

                    AppFlags.log(logTag, "tree 出栈 op:" + opType + " " + calculator.peekOperator() + " "
                            + currentValue + " " + lastOpCode + " " + previousOpCode + "  num:" + pendingValue);
                    // A non-empty pending term is first replaced with empty text in the expression
                    // and cleared, and then the operator is appended. The else branch makes the
                    // same append without that step.
                    if (!TextUtils.isEmpty(calculator.getPendingTerm())) {
                        calculator.replaceTerm("", calculator.getPendingTerm());
                        calculator.clearPendingTerm();
                        calculator.appendOperator(opType, NumberFormatter.formatNumber(appContext, pendingValue), replacedOperator, isUnaryOrPercent(), lastOpCode == 103);
                    } else {
                        calculator.appendOperator(opType, NumberFormatter.formatNumber(appContext, pendingValue), replacedOperator, isUnaryOrPercent(), lastOpCode == 103);
                    }

                    evaluateAndShow(pendingValue, false, opType, displayText);
                    // Codes 12 and 119 are excluded. For other codes, when the reduction left a
                    // result, the operator and that result are saved as lastOperator and
                    // lastOperand for '=' to use.
                    if (opType != 12 && opType != 119 && calculator.hasResult()) {
                        calculator.setLastOperator(opType);
                        calculator.setLastOperand(calculator.getResult());
                    }
                    calculator.clearFunctionState();
                }
            }
        }
        // Every path ends with no held value and no lastInput, and with the expression view
        // redrawn. The callers have already set nextDigitReplaces, so the next digit begins a
        // fresh operand.
        resetCurrentValue();
        lastInput = "";
        refreshExpressionView();
    }

    /**
     * Each CalcState field carries the field of the same name, as
     * onRetainCustomNonConfigurationInstance filled it. degreeMode is saved too but is read back
     * from preferences by applyModeConfig.
     */
    private void restoreState(CalcState state) {
        if (state != null) {
            // The retained CalcEngine object is taken over as it is, keeping its stack, result and
            // expression text; nothing is rebuilt here.
            calculator = state.calculator;
            if (AppFlags.debug) {
                calculator.logStack();
                calculator.logExpression();
            }
            pendingOperator = state.pendingOperator;
            operatorButtonId = state.operatorButtonId;
            secondOperand = state.secondOperand;
            digitEntry = state.digitEntry;
            nextDigitReplaces = state.nextDigitReplaces;
            lastButtonId = state.lastButtonId;
            secondFunction = state.secondFunction;
            allClear = state.allClear;
            // lastInput receives the normalized saved display text, which the branch below prefers
            // as the current value when it is numeric.
            lastInput = CalcUtils.normalizeInput(appContext, state.displayText);
            digitPressed = state.digitPressed;
            selectedOperator = state.selectedOperator;
            previousOpCode = state.previousOpCode;
            lastOpCode = state.lastOpCode;
            savedPrefix = state.prefix;
            savedSuffix = state.suffix;
            savedFormatted = state.formatted;
            savedOperator = state.operator;
            savedOperandLeft = state.operandLeft;
            savedOperandRight = state.operandRight;
            savedLabel = state.label;
            pendingPercentExpr = state.pendingPercentExpr;
            bufferedInput = state.bufferedInput;
            resultShown = state.resultShown;
            operatorPending = state.operatorPending;
            numberEntered = state.numberEntered;
            // Derived UI state is rebuilt from the restored flags: the operator highlight and the
            // AC/C label.
            highlightOperator(selectedOperator);
            updateAcLabel(allClear);

            // The 2nd key and the alternate icons exist only in the landscape layout, so they are
            // restored only there.
            if (CalcUtils.isLandscape(appContext)) {
                setSecondFunctionIcons(secondFunction);
                if (secondButton != null) {
                    secondButton.setSelect(secondFunction);
                }
            }
            // A numeric lastInput is preferred because it keeps full precision. When a number was
            // being typed (numberEntered), the saved display text becomes the typed value instead.
            // Otherwise only the display is restored, and the next operand is parsed from it.
            if (!TextUtils.isEmpty(state.displayText)) {
                if (!TextUtils.isEmpty(lastInput) && CalcUtils.isNumeric(lastInput)) {
                    currentValue = CalcUtils.parseDouble(lastInput);
                    currentText = lastInput;
                } else if (state.numberEntered) {
                    currentValue = CalcUtils.parseDouble(state.displayText);
                    currentText = state.displayText;
                }
                // formatExpression is given the engine result, or 0 when no engine was restored,
                // together with whether the text was typed input.
                double memoryResult = calculator != null ? calculator.getResult() : 0;
                setDisplayText(CalcUtils.formatExpression(appContext, state.displayText, memoryResult,
                        state.numberEntered));
            }
            refreshExpressionView();
        }
    }

    /**
     * Applies a one-operand function (opType) to the shown value, shows the result and records the
     * function in the expression. The operand is the held value when non-zero, otherwise the
     * parsed display. A non-numeric display, such as the error text, only clears the input state.
     * If the engine holds a finished or function result, its expression is cleared first, so the
     * function starts a new expression. For example, a result of 1e200 exceeds 1e162: the display
     * shows the error text and the expression records "MAX".
     */
    private void applyUnaryFunction(String rawInput, int opType) {
        double result;
        pendingOperator = opType;
        String normalizedInput = CalcUtils.normalizeInput(appContext, rawInput);
        if (CalcUtils.isNumeric(normalizedInput)) {
            try {
                if (calculator.isFunctionResult() || calculator.hasResult()) {
                    calculator.clearExpression();
                    AppFlags.log("TAG", "tree 发生清空操作:" + previousOpCode);
                }
                double inputValue;
                if (currentValue != 0) {
                    inputValue = currentValue;
                } else {
                    inputValue = CalcUtils.parseDouble(normalizedInput);
                }
                result = CalcEngine.applyFunction(inputValue, opType, degreeMode);
                // A zero comparison is also true for -0.0, so this assignment drops a negative
                // sign before formatting.
                if (result == 0) {
                    result = 0;
                }
                String outputDisplay;
                if (Math.abs(result) > 1.0E162D) {
                    this.setDisplayText(appContext.getString(R.string.error_name));
                    this.calculator.setError(appContext.getString(R.string.error_name));
                    outputDisplay = "MAX";
                } else {
                    this.calculator.setResult(result);
                    outputDisplay = CalcUtils.formatDisplayNumber(appContext, result);
                    this.setDisplayText(outputDisplay);
                }

                // The raw operand text and the text shown go to addToExpression, which wraps the
                // operand in the function's format.
                this.addToExpression(opType, normalizedInput, outputDisplay);

            } catch (Exception ex) {
                this.setDisplayText(appContext.getString(R.string.error_name));
                this.calculator.setError(appContext.getString(R.string.error_name));
            }

            this.refreshExpressionView();
        }

        // These run even when the display is not numeric, so an error display leaves no stale
        // operand behind.
        this.clearLastInput();
        this.resetCurrentValue();
    }

    /**
     * Puts the engine, expression and input flags back to their start state; resetDisplay also
     * writes "0". AC passes true. InitTask passes false when nothing was retained, leaving
     * whatever DisplayRefreshTask shows. It does not touch currentValue, lastInput, the highlight,
     * lastButtonId or secondFunction; AC handles the first three itself.
     */
    private void resetState(boolean resetDisplay) {
        pendingOperator = -1;
        if (resetDisplay) {
            setDisplayText("0");
        }

        digitEntry = false;
        secondOperand = 0;
        allClear = true;
        operatorButtonId = -1;
        calculator.reset();
        clearExpression();

        savedOperator = "";
        savedOperandRight = "";
        savedFormatted = "";
        savedPrefix = "";
        savedOperandLeft = "";
        savedSuffix = "";
        savedLabel = "";
        pendingPercentExpr = "";
        lastOpCode = -1;
        bufferedInput = "";
        resultShown = false;
        operatorPending = false;
        numberEntered = false;
    }

    /**
     * Compares a formatted result a with the held text when a value is held (currentValue
     * non-zero), and with b otherwise. For example, with currentText "0.1" and a equal to "0.1",
     * it returns true whatever b is.
     */
    private boolean isSameInput(String a, String b) {
        return a.equals(currentValue != 0 ? currentText : b);
    }

    private float dimenOffset(int resId) {
        return appContext.getResources().getDimensionPixelOffset(resId);
    }

    /**
     * Swaps the function keys between their primary and 2nd icons. A null expXButton means the
     * layout has no scientific keys, and then none of them is touched.
     */
    private void setSecondFunctionIcons(boolean isSecond) {
        if (expXButton != null) {
            expXButton.setSvg(isSecond ? R.raw.y_pow_x_x_keyboard_36px : R.raw.e_pow_x_x_keyboard_36px);
            tenPowerButton.setSvg(isSecond ? R.raw.two_pow_x_keyboard_36px : R.raw.keyboard_10_pow_x_x_36px);
            lnButton.setSvg(isSecond ? R.raw.log_y_x_keyboard_36px : R.raw.ln_x_keyboard_36px);
            log10Button.setSvg(isSecond ? R.raw.log2_x_keyboard_36px : R.raw.log10_x_keyboard_36px);
            sinButton.setSvg(isSecond ? R.raw.sin_minus_1_x_keyboard_36px : R.raw.sin_x_keyboard_36px);
            cosButton.setSvg(isSecond ? R.raw.cos_minus_1_x_keyboard_36px : R.raw.cos_x_keyboard_36px);
            tanButton.setSvg(isSecond ? R.raw.tan_minus_1_x_keyboard_36px : R.raw.tan_x_keyboard_36px);
            sinhButton.setSvg(isSecond ? R.raw.sinh_minus_1_x_keyboard_44px : R.raw.sinh_x_keyboard_36px);
            coshButton.setSvg(isSecond ? R.raw.cosh_minus_1_x_keyboard_44px : R.raw.cosh_x_keyboard_36px);
            tanhButton.setSvg(isSecond ? R.raw.tanh_minus_1_x_keyboard_44px : R.raw.tanh_x_keyboard_36px);
        }
    }

    /**
     * Shows AC when isAllClear and C otherwise, keeping allClear in step. Without an AC button in
     * the layout, allClear is left as it was.
     */
    private void updateAcLabel(boolean isAllClear) {
        if (acButton != null) {
            boolean isLandscape = CalcUtils.isLandscape(appContext);
            if (isAllClear) {
                acButton.setSvg(isLandscape ? R.raw.ac_x_keyboard_36px : R.raw.ac_y_keyboard_36px);
                allClear = true;
            } else {
                acButton.setSvg(isLandscape ? R.raw.c_x_keyboard_36px : R.raw.c_y_keyboard_36px);
                allClear = false;
            }
        }
    }

    /**
     * Codes that addToExpression treats as functions wrapped around an operand rather than as
     * plain terms. It covers every code that the function keys, x!, 1/x and % send to
     * addToExpression, either directly or through applyUnaryFunction.
     */
    private boolean isUnaryFunctionCode(int opType) {
        return opType == 106 || opType == 107 || opType == 108 || opType == 109 || opType == 110
                || opType == 111 || opType == 121 || opType == 122 || opType == 123
                || opType == 124 || opType == 125 || opType == 126 || opType == 129
                || opType == 117 || opType == 104 || opType == 113 || opType == 127
                || opType == 112 || opType == 5 || opType == 6 || opType == 114 || opType == 115
                || opType == 118 || opType == 105 || opType == 128;
    }

    /**
     * Binds with BIND_AUTO_CREATE. serviceConnection stores the service once connected, and
     * onDestroy unbinds.
     */
    private void bindPlayService() {
        Intent intent = new Intent(this, PlayServer.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Looks up every key and view by id. Ids missing from the current orientation's layout come
     * back null, which is why the landscape-only keys are checked before use.
     */
    private void bindViews() {
        this.keyboardView = (MyKebordView) this.findViewById(R.id.tb_keybord);
        this.displayView = (DisplayView) this.findViewById(R.id.tv_display);
        this.divideButton = (SpecialButtonView) this.findViewById(R.id.btn_div);
        this.multiplyButton = (SpecialButtonView) this.findViewById(R.id.btn_muliti);
        this.plusButton = (SpecialButtonView) this.findViewById(R.id.btn_plus);
        this.subtractButton = (SpecialButtonView) this.findViewById(R.id.btn_sub);
        this.acButton = (MyButtonView) this.findViewById(R.id.btn_ac);
        this.powerButton = (SpecialButtonView) this.findViewById(R.id.btn_x_pow_y);
        this.rootButton = (SpecialButtonView) this.findViewById(R.id.btn_x_pow_root_y);
        this.expButton = (SpecialButtonView) this.findViewById(R.id.btn_EE);
        this.memoryButton = (SpecialButtonView) this.findViewById(R.id.btn_mem_read);
        this.secondButton = (SpecialButtonView) this.findViewById(R.id.btn_secon_function);
        this.expXButton = (SpecialButtonView) this.findViewById(R.id.btn_e_pow_x);
        this.tenPowerButton = (MyButtonView) this.findViewById(R.id.btn_ten_pow_x);
        this.lnButton = (SpecialButtonView) this.findViewById(R.id.btn_ln);
        this.log10Button = (MyButtonView) this.findViewById(R.id.btn_log_ten);
        this.sinButton = (MyButtonView) this.findViewById(R.id.btn_sin);
        this.cosButton = (MyButtonView) this.findViewById(R.id.btn_cos);
        this.tanButton = (MyButtonView) this.findViewById(R.id.btn_tan);
        this.sinhButton = (MyButtonView) this.findViewById(R.id.btn_sinh);
        this.coshButton = (MyButtonView) this.findViewById(R.id.btn_cosh);
        this.tanhButton = (MyButtonView) this.findViewById(R.id.btn_tanh);
        this.degModeLabel = (TextView) this.findViewById(R.id.tv_deg_mode);
        this.radButton = (MyButtonView) this.findViewById(R.id.btn_rad);
        this.dotButton = (MyButtonView) this.findViewById(R.id.btn_dot);
        this.expressionView = (EditText) this.findViewById(R.id.tv_show_exp);
        this.settingView = (MySettingView) this.findViewById(R.id.rl_setting);
        this.shadowView = this.findViewById(R.id.view_shadow);
        this.displayContainer = this.findViewById(R.id.rl_display_view);
    }

    /**
     * Wires key clicks, the display watchers, swipe gestures and the long-press copy/paste menu,
     * registers keyboardListener and loads the display, back-key and vibration preferences.
     * bindViews must run first, since every view used here is dereferenced.
     */
    private void setupListeners() {
        this.expressionView.clearFocus();
        // Input type 0 (TYPE_NULL) keeps input methods from editing the display.
        this.displayView.setInputType(0);
        this.keyboardView.setOnClickListener(this.buttonClickListener);
        this.displayView.addTextChangedListener(this.displayWatcher);
        this.gestureHandler = new GestureHandler(this);
        this.gestureDetector = new GestureDetector(this, this.gestureHandler);
        this.keyboardView.setActivity(this);
        // Swipes go to the gesture detector only while a number is being typed. Returning false
        // leaves long-press and the view's own touch handling in place.
        this.displayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (MainActivity.this.isDigitPressed()) {
                    MainActivity.this.gestureDetector.onTouchEvent(motionEvent);
                }
                return false;
            }
        });
        this.displayMenu = new DisplayTouchHandler(this.displayView);
        this.displayMenu.setMenuListener(new DisplayTouchHandler.DisplayMenuListener() {
            @Override
            public void onCopy() {
                ClipboardManager clipboardManager = (ClipboardManager) MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                String copyText = MainActivity.this.getCopyText();
                clipboardManager.setText(copyText);
            }

            @Override
            public void onPaste() {
                String clipboardText = CalcUtils.getClipboardText(MainActivity.this.appContext);
                String normalizeInput = CalcUtils.normalizeInput(MainActivity.this.appContext, clipboardText);
                if (!TextUtils.isEmpty(normalizeInput) && CalcUtils.isNumeric(normalizeInput)) {
                    MainActivity.this.setDisplayText(CalcUtils.formatDisplayNumber(MainActivity.this.appContext, CalcUtils.parseDouble(normalizeInput)));
                    MainActivity.this.setCurrentInput(normalizeInput);
                    MainActivity.this.nextDigitReplaces = false;
                    MainActivity.this.digitEntry = true;
                    MainActivity.this.operatorPending = false;
                    MainActivity.this.numberEntered = true;
                    MainActivity.this.clearLastInput();
                    MainActivity.this.resetPendingCalc();
                    MainActivity.this.updateAcLabel(false);
                    MainActivity.this.digitPressed = true;
                }
            }

            @Override
            public void onDismiss() {
                int bgColor = MainActivity.this.appContext.getResources().getColor(R.color.color_bg);
                CalcUtils.applyStatusBarColor(MainActivity.this, bgColor);
                MainActivity.this.displayContainer.setBackgroundColor(bgColor);
                MainActivity.this.shadowView.setBackgroundResource(R.drawable.bg_gradient);
            }
        });

        this.displayView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The menu flag is whether the display text is wider than sizeTiny. The width
                // comes from displayWatcher, which measures only in portrait, so elsewhere it
                // keeps its last portrait value or 0.
                boolean showMemory = lastTextWidth > ScaleUtils.sizeTiny;
                MainActivity.this.displayMenu.showMenu(showMemory);
                int bgColor = appContext.getResources().getColor(R.color.color_press_display);
                CalcUtils.applyStatusBarColor(MainActivity.this, bgColor);
                MainActivity.this.displayContainer.setBackgroundColor(bgColor);
                MainActivity.this.shadowView.setBackgroundResource(R.drawable.bg_gradient_press);
                return true;
            }
        });
        this.expressionView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = MainActivity.this.expressionView.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    MainActivity.this.expressionView.setSelection(text.length());
                }
            }
        });
        // Balanced by removeListener in onDestroy; without that, the manager would keep calling
        // into a destroyed activity.
        SettingsManager.getInstance().addListener(this.keyboardListener);
        DisplaySettings.showExp = CalcUtils.isShowExp(this.appContext);
        this.settingView.updateIconState(CalcUtils.isAutoClose(this.appContext), false);
        // The settings view asks through this callback whether the activity is paused.
        this.settingView.setActivityStatus(new Enableable() {
            @Override
            public boolean isEnabled() {
                return activityPaused;
            }
        });
        boolean isShowBack = CalcUtils.isShowBack(this.appContext);
        MyAppliction.getInstance().setShowBack(isShowBack);
        SettingsManager.getInstance().removeListener(MyAppliction.getInstance().getSettingsListener());
        boolean isVibrator = CalcUtils.isVibrator(this.appContext);
        MyAppliction.getInstance().setVibrate(isVibrator);
    }

    /**
     * Applies the orientation-dependent settings. Landscape lights the memory key when a non-zero
     * memory is stored, reads degree mode and allows the wider display bounds 1e16 and 1e-15.
     * Portrait uses 1e9 and 1e-8. It runs in onInitFinished; until then the static bounds keep
     * their earlier values, which are 0 on a first start.
     */
    private void applyModeConfig() {
        if (CalcUtils.isLandscape(this.appContext)) {
            if (this.memoryButton != null) {
                if (CalcUtils.getMemory(this.appContext) != 0) {
                    this.memoryButton.setSelect(true);
                } else {
                    this.memoryButton.setSelect(false);
                }
            }
            this.degreeMode = CalcUtils.isDegMode(this.appContext);
            this.updateRadLabel();
            maxDisplayValue = 1.0E16D;
            minDisplayValue = 1.0E-15D;
        } else {
            maxDisplayValue = 1.0E9D;
            minDisplayValue = 1.0E-8D;
        }

    }


    /**
     * Returns the current operand as text for appending a digit or separator. A numeric lastInput
     * wins and is stored back normalized; otherwise the normalized display is used. A non-zero
     * value outside the display bounds goes through toPlainString2 instead of being returned as
     * is. For example, in portrait 1234567890 is at least 1e9 and is rewritten, while 0.5 is
     * returned unchanged.
     */
    private String getFormattedInput() {
        String currentInput;
        double parsedInput;
        String formattedInput;

        if (!TextUtils.isEmpty(this.lastInput)) {
            this.lastInput = CalcUtils.normalizeInput(this.appContext, this.lastInput);
            if (CalcUtils.isNumeric(this.lastInput)) {
                parsedInput = CalcUtils.parseDouble(this.lastInput);
                if ((parsedInput != 0 && Math.abs(parsedInput) >= maxDisplayValue)
                        || (parsedInput != 0 && Math.abs(parsedInput) <= minDisplayValue)) {
                    return CalcUtils.toPlainString2(CalcUtils.parseDouble(this.lastInput));
                } else {
                    return this.lastInput;
                }
            }
        }

        currentInput = this.getDisplayText();
        formattedInput = CalcUtils.normalizeInput(this.appContext, currentInput);
        if (CalcUtils.isNumeric(formattedInput)) {
            parsedInput = CalcUtils.parseDouble(formattedInput);
            if ((parsedInput != 0 && Math.abs(parsedInput) >= maxDisplayValue)
                    || (parsedInput != 0 && Math.abs(parsedInput) <= minDisplayValue)) {
                formattedInput = CalcUtils.toPlainString2(CalcUtils.parseDouble(formattedInput));
            }
        }

        return formattedInput;
    }

    /**
     * The key shows the mode a press switches to. In degree mode the label is blank and the key
     * shows the rad icon; in radian mode the label reads "Rad" and the key shows deg.
     */
    private void updateRadLabel() {
        if (this.radButton != null && this.degModeLabel != null) {
            if (this.degreeMode) {
                this.degModeLabel.setText("");
                this.radButton.setSvg(R.raw.rad_x_keyboard_36px);
            } else {
                this.radButton.setSvg(R.raw.deg_x_keyboard_36px);
                this.degModeLabel.setText("Rad");
            }
        }
    }

    /**
     * True when the previous key acted as a binary operator: ÷, ×, −, +, x^y, root, EE, and e^x or
     * ln only when pressed with 2nd (previousOpCode 120 or 103). Operator keys use this to replace
     * the previous operator instead of stacking two in a row.
     */
    private boolean isBinaryOperatorLast() {
        return this.lastButtonId == R.id.btn_div || this.lastButtonId == R.id.btn_muliti
                || this.lastButtonId == R.id.btn_sub || this.lastButtonId == R.id.btn_plus
                || this.lastButtonId == R.id.btn_x_pow_y || this.lastButtonId == R.id.btn_x_pow_root_y
                || (this.lastButtonId == R.id.btn_e_pow_x && previousOpCode == 120)
                || (this.lastButtonId == R.id.btn_ln && previousOpCode == 103)
                || this.lastButtonId == R.id.btn_EE;
    }

    /**
     * Used by +/- to start a fresh "-0" right after an operator or an opening bracket.
     */
    private boolean isOperatorOrBracketLast() {
        return this.lastButtonId == R.id.btn_left_bracket || this.isBinaryOperatorLast();
    }

    /**
     * Used by +/- to negate the stored result and by the retained state to save it.
     */
    private boolean isEqualsLast() {
        return this.lastButtonId == R.id.btn_equal;
    }

    /**
     * Digit keys 0–9 only; the separator key does not count. At the end of onClick, lastButtonId
     * already names the current key, so there this tests the key just pressed.
     */
    private boolean isDigitLast() {
        return this.lastButtonId == R.id.btn_one || this.lastButtonId == R.id.btn_two
                || this.lastButtonId == R.id.btn_three || this.lastButtonId == R.id.btn_four
                || this.lastButtonId == R.id.btn_five || this.lastButtonId == R.id.btn_six
                || this.lastButtonId == R.id.btn_seven || this.lastButtonId == R.id.btn_eight
                || this.lastButtonId == R.id.btn_nine || this.lastButtonId == R.id.btn_linear_zero;
    }

    /**
     * A 0 value and "0" text mean no held operand, and readers then parse the display.
     */
    private void resetCurrentValue() {
        currentValue = 0;
        currentText = "0";
    }


    /**
     * Chooses the text to copy. lastInput comes first. Next is the engine result when it is
     * non-zero and still matches the display: String.valueOf of it, or the display text when it
     * lies outside the bounds. Otherwise the held text, or the display when no value is held. For
     * example, in portrait a result of 5e9 exceeds 1e9, so the display text is copied.
     */
    private String getCopyText() {
        if (TextUtils.isEmpty(this.lastInput)) {
            if (calculator.getResult() != 0 && CalcUtils.matchesDisplay(this.appContext,
                    calculator.getResult(), this.getDisplayText())) {
                return Math.abs(calculator.getResult()) > maxDisplayValue
                        || Math.abs(calculator.getResult()) < minDisplayValue ?
                        getDisplayText() : String.valueOf(calculator.getResult());
            } else {
                if (currentValue == 0) {
                    return getDisplayText();
                } else {
                    return currentText;
                }
            }
        } else {
            return this.lastInput;
        }
    }


    /**
     * When a finished or function result is showing, starting a new number drops the old
     * expression, pending term, function state and function buffer. The expression view is redrawn
     * only when it is visible and not empty.
     */
    private void resetPendingCalc() {
        if (calculator.hasResult() || calculator.isFunctionResult()) {
            calculator.clearExpression();
            calculator.clearPendingTerm();
            calculator.clearFunctionState();
            bufferedInput = "";
            if (expressionView.getVisibility() == View.VISIBLE
                    && !TextUtils.isEmpty(expressionView.getText())) {
                refreshExpressionView();
            }
        }
    }


    /**
     * Only API 23 and later check at run time; there a missing grant is requested with request
     * code 1, which onRequestPermissionsResult handles. It returns true only when the permission
     * was already granted or the device is older than API 23.
     */
    private boolean requestStoragePermission() {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * Trimmed, so surrounding spaces never reach normalizeInput or the numeric checks.
     */
    public String getDisplayText() {
        return displayView.getText().toString().trim();
    }

    /**
     * Records an operand term under opType. Function codes build a nested term in bufferedInput:
     * the first wraps the term, and it clears the expression if a result was finished. Each later
     * one wraps the previous text, and updateFunctionTerm is told to replace the previous text.
     * Other codes are appended as plain terms. For example, two function keys in a row make the
     * second call pass the first wrapped text as previous.
     */
    public void addToExpression(int opType, String term, String displayText) {
        if (isUnaryFunctionCode(opType)) {
            if (TextUtils.isEmpty(bufferedInput)) {
                bufferedInput = term;
                bufferedInput = CalcEngine.formatFunction(opType, bufferedInput);
                if (calculator.isFunctionResult() || calculator.hasResult()) {
                    calculator.clearFunctionState();
                    calculator.clearExpression();
                }

                calculator.updateFunctionTerm(bufferedInput, "", false, lastOpCode == 103, displayText);
            } else {
                String previous = bufferedInput;
                bufferedInput = CalcEngine.formatFunction(opType, bufferedInput);
                calculator.updateFunctionTerm(bufferedInput, previous, true, lastOpCode == 103, displayText);
            }
        } else {
            calculator.appendTerm(opType, term);
        }
    }

    /**
     * Every call fires displayWatcher, which resizes the font to fit the new text.
     */
    public void setDisplayText(String text) {
        displayView.setText(text);
    }

    /**
     * Shows the engine's expression only while the show-expression setting is on; otherwise the
     * view is emptied.
     */
    public void refreshExpressionView() {
        if (DisplaySettings.showExp) {
            expressionView.setText(calculator.getExpression());
        } else {
            this.expressionView.setText("");
        }
    }

    /**
     * Holds text as the current operand. currentText always takes the normalized text, but
     * currentValue changes only when that text is numeric, so non-numeric text leaves the previous
     * value in place.
     */
    public void setCurrentInput(String text) {
        String normalizedText = CalcUtils.normalizeInput(appContext, text);
        if (CalcUtils.isNumeric(normalizedText)) {
            currentValue = CalcUtils.parseDouble(normalizedText);
        }

        currentText = normalizedText;

        AppFlags.debugLog(logTag, "input number:" + currentValue + " " + currentText + " num:" + normalizedText +
                " old:" + text + " " + CalcUtils.normalizeInput(appContext, text));
    }

    public String getCurrentInput() {
        return currentText;
    }


    public void clearExpression() {
        expressionView.setText("");
        calculator.clearExpression();
    }

    public void clearLastInput() {
        lastInput = "";
    }


    public boolean isDigitPressed() {
        return digitPressed;
    }

    /**
     * True when the previous key applied a one-operand function. ln counts only while 2nd is
     * currently off, and e^x only when the previous code was not 120, the code e^x sends with 2nd.
     */
    public boolean isUnaryFunctionLast() {
        return lastButtonId == R.id.btn_cos || lastButtonId == R.id.btn_cosh ||
                (lastButtonId == R.id.btn_ln && !secondFunction) || lastButtonId == R.id.btn_log_ten ||
                lastButtonId == R.id.btn_sin || lastButtonId == R.id.btn_sinh || lastButtonId == R.id.btn_tan
                || lastButtonId == R.id.btn_tanh || lastButtonId == R.id.btn_cube ||
                lastButtonId == R.id.btn_factorial ||
                lastButtonId == R.id.btn_square || lastButtonId == R.id.btn_square_root
                || lastButtonId == R.id.btn_cube_root || lastButtonId == R.id.btn_ten_pow_x
                || lastButtonId == R.id.btn_x_cent_one ||
                (lastButtonId == R.id.btn_e_pow_x && previousOpCode != 120);
    }

    /**
     * A right bracket or % also counts, because each of them leaves a complete operand just as a
     * function does.
     */
    public boolean isUnaryOrPercent() {
        return lastButtonId == R.id.btn_right_bracket || lastButtonId == R.id.btn_percent || isUnaryFunctionLast();
    }

    /**
     * Called by the binary operator keys before applyOperator, so a function chain does not
     * continue across an operator.
     */
    public void resetBuffer() {
        bufferedInput = "";
        calculator.clearFunctionState();
    }

    /**
     * Does nothing until serviceConnection has stored the bound service.
     */
    public void playKeyTone() {
        if (playServer != null) {
            playServer.play();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.activity_main);
        // On API 19 and 20 the status bar is made translucent.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= 24) {
            MyAppliction.getInstance().setMultiWindowMode(this.isInMultiWindowMode());
        }

        // appContext is the activity itself, not the application context.
        this.appContext = this;
        CalcUtils.resetConfiguration(this.appContext);
        this.bindViews();
        this.setupListeners();
        this.bindPlayService();
        boolean restored = false;
        // A non-null value is the CalcState this activity's previous instance retained across a
        // configuration change.
        if (this.getLastCustomNonConfigurationInstance() != null) {
            this.savedState = (CalcState) this.getLastCustomNonConfigurationInstance();
            restored = true;
        }
        this.restoredFromState = restored;
        this.initTask = new InitTask();
        this.initTask.execute(restored);

    }

    /**
     * Retained state from the previous instance, or null on a fresh start; it is read once in
     * onInitFinished.
     */
    private CalcState savedState;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.displayMenu != null) {
            this.displayMenu.release();
        }

        if (this.updateChecker != null) {
            this.updateChecker.release();
        }

        if (this.initTask != null) {
            this.initTask.cancel(true);
        }

        if (this.refreshTask != null) {
            this.handler.removeCallbacks(this.refreshTask);
        }

        this.destroyed = true;
        SettingsManager.getInstance().removeListener(this.keyboardListener);
        SettingsManager.getInstance().release();
        this.activityPaused = true;
        this.unbindService(this.serviceConnection);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Rect rectSize = new Rect();
        getWindowManager().getDefaultDisplay().getRectSize(rectSize);
        MyAppliction.getInstance().setMultiWindowMode(isInMultiWindowMode);
        if (!isInMultiWindowMode) {
            AppFlags.log(logTag, "tree 恢复字体");
            setDisplayText(getDisplayText());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this.appContext);
        if (currentValue != 0) {
            String value = String.valueOf(currentValue);
            if (!MyAppliction.getInstance().isDotDecimal() && value.contains(".")) {
                value = value.replace(".", ",");
            }

            CalcUtils.saveResult(this.appContext, value);
        }
        this.activityPaused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppFlags.log(logTag, "tree this is 授权成功");
                } else {
                    Toast.makeText(this.appContext, "请授相关访问权限", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        // Clearing activityPaused lets the settings view see the activity as active.
        super.onResume();
        MobclickAgent.onResume(this.appContext);
        this.activityPaused = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        CalcState savedState = new CalcState();
        savedState.calculator = this.calculator;
        savedState.secondFunction = this.secondFunction;
        savedState.degreeMode = this.degreeMode;
        savedState.lastButtonId = this.lastButtonId;
        savedState.operatorButtonId = this.operatorButtonId;
        savedState.digitEntry = this.digitEntry;
        savedState.secondOperand = this.secondOperand;
        savedState.pendingOperator = this.pendingOperator;
        savedState.nextDigitReplaces = this.nextDigitReplaces;
        savedState.allClear = this.allClear;
        savedState.selectedOperator = this.selectedOperator;
        savedState.digitPressed = this.digitPressed;
        savedState.previousOpCode = this.previousOpCode;
        savedState.lastOpCode = this.lastOpCode;
        savedState.prefix = savedPrefix;
        savedState.suffix = savedSuffix;
        savedState.formatted = savedFormatted;
        savedState.operator = savedOperator;
        savedState.operandLeft = savedOperandLeft;
        savedState.operandRight = savedOperandRight;
        savedState.label = savedLabel;
        savedState.pendingPercentExpr = pendingPercentExpr;
        savedState.bufferedInput = bufferedInput;
        savedState.resultShown = resultShown;
        savedState.currentValue = currentValue;
        savedState.currentText = currentText;
        savedState.operatorPending = operatorPending;
        savedState.numberEntered = numberEntered;
        // The display text saved is chosen in this order: lastInput; the typed value while typing;
        // the result when the display still shows it; the result right after '='; otherwise the
        // raw display. In the two result branches numberEntered is forced false, so restoreState
        // formats the text as a result and does not treat it as typed input.
        String text = "";
        if (TextUtils.isEmpty(lastInput)) {
            if (currentValue != 0 && numberEntered) {
                text = currentText;
            } else if (calculator.getResult() != 0 && CalcUtils.matchesDisplay(appContext,
                    calculator.getResult(), getDisplayText())) {
                savedState.numberEntered = false;
                text = String.valueOf(calculator.getResult());
            } else if (isEqualsLast() && calculator.getResult() != 0) {
                AppFlags.log(logTag, "tree 此时应该保存结果值:" + calculator.getResult());
                savedState.numberEntered = false;
                text = String.valueOf(calculator.getResult());
            } else {
                text = getDisplayText();
            }
        } else {
            text = lastInput;
        }
        savedState.displayText = text;
        return savedState;
    }

    /**
     * Runs size and layout setup off the UI thread, then finishes on the UI thread. Its argument
     * says whether a retained state exists.
     */
    private class InitTask extends AsyncTask<Boolean, Void, Boolean> {

        /**
         * Runs on the background thread. It posts DisplayRefreshTask on the activity's handler.
         * The first launch in the process waits 300 ms and always restores the saved result. Later
         * launches wait 10 ms and restore it unless a retained state exists and a result was
         * already restored. For example, on a rotation restore[0] is true and isResultRestored is
         * true, so the flag is false and the retained display is kept.
         */
        protected Boolean initInBackground(Boolean... restore) {
            ScaleUtils.initSizes(MainActivity.this.appContext);
            if (MyAppliction.getInstance().isLaunched()) {
                MainActivity.this.refreshTask = new DisplayRefreshTask(!restore[0]
                        || !MyAppliction.getInstance().isResultRestored());
                MainActivity.this.handler.postDelayed(MainActivity.this.refreshTask, 10);

            } else {
                MyAppliction.getInstance().setLaunched(true);
                MainActivity.this.refreshTask = new DisplayRefreshTask(true);
                MainActivity.this.handler.postDelayed(MainActivity.this.refreshTask, 300);
            }

            MainActivity.this.screenDensity = MainActivity.this.appContext.
                    getResources().getDisplayMetrics().densityDpi;
            MainActivity.keypadLayout = CalcUtils.isLandscape(MainActivity.this.appContext) ? 21 : 12;
            MainActivity.this.digitLimit = CalcUtils.getDigitLimit(MainActivity.this.appContext);
            MainActivity.this.oneSizePx = MainActivity.this.dimenOffset(R.dimen.one_size);
            MainActivity.this.twoSizePx = MainActivity.this.dimenOffset(R.dimen.two_size);
            MainActivity.this.threeSizePx = MainActivity.this.dimenOffset(R.dimen.three_size);
            MainActivity.this.fourSizePx = MainActivity.this.dimenOffset(R.dimen.four_size);
            MainActivity.this.fiveSizePx = MainActivity.this.dimenOffset(R.dimen.five_size);
            return restore[0];
        }

        /**
         * Skipped when the activity is destroyed or the task was cancelled. applyModeConfig sets
         * the display bounds and degree mode first. The update timestamp is stored before the
         * check runs. Then either the retained state is restored or resetState(false) clears the
         * engine while leaving the display text alone. Finally the storage permission is
         * requested.
         */
        protected void onInitFinished(Boolean isRestored) {
            super.onPostExecute(isRestored);
            if (!MainActivity.this.destroyed && !isCancelled()) {
                MainActivity.this.applyModeConfig();
                MainActivity.this.updateChecker = new UpdateDialogManager(MainActivity.this);
                if (MyAppliction.getInstance().shouldCheckUpdate()) {
                    MyAppliction.getInstance().setLastUpdateCheck(System.currentTimeMillis());
                    MainActivity.this.updateChecker.checkVersion(false);
                }
                if (isRestored) {
                    MainActivity.this.restoreState(MainActivity.this.savedState);
                } else {
                    MainActivity.this.resetState(false);
                }
                MainActivity.this.requestStoragePermission();
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return initInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onInitFinished(result);
        }
    }

    /**
     * Runs on the handler's thread. With restoreOnRun it shows the result saved by saveResult:
     * numeric text goes into lastInput in full precision and onto the display formatted, with
     * nextDigitReplaces set so typing starts a new number. Non-numeric text shows the error text,
     * and an empty save shows 0. It then initializes the keys and picks the point or comma icon.
     */
    private class DisplayRefreshTask implements Runnable {

        boolean restoreOnRun = false;

        public DisplayRefreshTask(boolean restoreOnRun) {
            this.restoreOnRun = restoreOnRun;
        }

        @Override
        public void run() {
            if (this.restoreOnRun) {
                String savedResult = CalcUtils.getResult(MainActivity.this.appContext);
                if (!TextUtils.isEmpty(savedResult)) {
                    nextDigitReplaces = true;
                    savedResult = CalcUtils.normalizeInput(MainActivity.this.appContext, savedResult);
                    if (CalcUtils.isNumeric(savedResult)) {
                        lastInput = CalcUtils.toPlainString2(CalcUtils.parseDouble(savedResult));
                        displayView.setText(CalcUtils.formatDisplayNumber(appContext, CalcUtils.parseDouble(lastInput)));
                    } else {
                        displayView.setText(appContext.getString(R.string.error_name));
                    }
                } else {
                    displayView.setText("0");
                }

                // Recorded in the application, so a later recreation in the same process keeps the
                // retained display instead of reloading.
                MyAppliction.getInstance().setResultRestored(true);
            }

            keyboardView.initKeys();
            if (MyAppliction.getInstance().isDotDecimal()) {
                dotButton.setSvg(CalcUtils.isLandscape(appContext) ?
                        R.raw.point_x_keyboard_36px : R.raw.point_y_keyboard_36px);
            } else {
                dotButton.setSvg(CalcUtils.isLandscape(appContext) ?
                        R.raw.comma_x_keyboard_36px : R.raw.comma_y_keyboard_36px);
            }
        }
    }

    /**
     * Single handler for every keypad key. Each case updates the input flags and the engine. The
     * common tail then records the key as lastButtonId (except 2nd and rad), clears the expression
     * when a digit follows a function or right bracket, copies pendingOperator into previousOpCode
     * and empties pendingPercentExpr except on +/-. Cases that return early skip the tail.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            // Stays -1 unless the previous key was also a binary operator; in that case it carries
            // the replaced operator into applyOperator.
            int operatorCode = -1;

            switch (clickedView.getId()) {
                // Binary operator pattern shared with ÷, −, +, EE, x^y, the root key and the 2nd
                // forms of ln and e^x. Typing ends, the next digit replaces, and secondOperand
                // resets so '=' rereads it. The operator is then highlighted, recorded and
                // applied.
                case R.id.btn_muliti:
                    AppFlags.log(logTag, "*");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    operatorPending = true;
                    digitPressed = false;
                    secondOperand = 0;
                    numberEntered = false;
                    // A repeated × press ends here when startTransition returns true, without
                    // touching the stack or running the common tail.
                    if (pendingOperator == 3 && multiplyButton.startTransition()) {
                        return;
                    }
                    highlightOperator(R.id.btn_muliti);
                    pendingOperator = 3;
                    operatorButtonId = R.id.btn_muliti;
                    // For 2 + × the + is taken off the engine and its code is passed as
                    // replacedOperator, so × takes its place instead of stacking a second
                    // operator.
                    if (isBinaryOperatorLast()) {
                        operatorCode = calculator.getPreviousOperator();
                        AppFlags.log(logTag, "tree 上一个也是按了符号键:" + operatorCode);
                        calculator.removePreviousOperator();
                    }
                    resetBuffer();
                    applyOperator(3, operatorCode);
                    // Set after applyOperator, so the 103 check inside it still saw the previous
                    // operator.
                    lastOpCode = 3;
                    break;
                case R.id.btn_div:
                    nextDigitReplaces = true;
                    digitEntry = false;
                    operatorPending = true;
                    digitPressed = false;
                    secondOperand = 0;
                    numberEntered = false;
                    AppFlags.log(logTag, "/");
                    if (pendingOperator == 4 && divideButton.startTransition()) {
                        return;
                    }
                    highlightOperator(R.id.btn_div);
                    operatorButtonId = R.id.btn_div;
                    pendingOperator = 4;
                    if (isBinaryOperatorLast()) {
                        operatorCode = calculator.getPreviousOperator();

                        AppFlags.log(logTag, "tree 上一个也是按了符号键:" + operatorCode);
                        calculator.removePreviousOperator();
                    }
                    resetBuffer();
                    applyOperator(4, operatorCode);
                    lastOpCode = 4;
                    break;
                case R.id.btn_plus:
                    digitEntry = false;
                    nextDigitReplaces = true;
                    operatorPending = true;
                    digitPressed = false;
                    numberEntered = false;
                    AppFlags.log(logTag, "+");
                    secondOperand = 0;
                    if (pendingOperator == 1 && plusButton.startTransition()) {
                        return;
                    }
                    highlightOperator(R.id.btn_plus);
                    operatorButtonId = R.id.btn_plus;
                    pendingOperator = 1;
                    if (isBinaryOperatorLast()) {
                        operatorCode = calculator.getPreviousOperator();
                        calculator.removePreviousOperator();

                        AppFlags.log(logTag, "tree 上一个也是按了符号键:" + operatorCode);
                    }
                    resetBuffer();
                    applyOperator(1, operatorCode);
                    lastOpCode = 1;
                    break;
                case R.id.btn_sub:
                    AppFlags.log(logTag, "-");
                    secondOperand = 0;
                    digitEntry = false;
                    nextDigitReplaces = true;
                    operatorPending = true;
                    digitPressed = false;
                    numberEntered = false;
                    if (pendingOperator == 2 && subtractButton.startTransition()) {
                        return;
                    }
                    highlightOperator(R.id.btn_sub);
                    operatorButtonId = R.id.btn_sub;
                    pendingOperator = 2;
                    if (isBinaryOperatorLast()) {
                        operatorCode = calculator.getPreviousOperator();
                        calculator.removePreviousOperator();
                        AppFlags.log(logTag, "tree 上一个也是按了符号键:" + operatorCode);
                    }
                    resetBuffer();
                    applyOperator(2, operatorCode);
                    lastInput = "";
                    lastOpCode = 2;
                    break;
                // With allClear false this is C: it clears only the entry, shows AC next, and, if
                // a binary operator is waiting with no finished result, re-highlights it so the
                // next number still goes to it. With allClear true it resets everything. Both
                // paths store an empty saved result, so a cold start then shows 0.
                case R.id.btn_ac:
                    nextDigitReplaces = true;
                    setDisplayText("0");
                    digitEntry = false;
                    if (!allClear) {
                        AppFlags.log(logTag, "C");
                        bufferedInput = "";
                        calculator.clearEntry();
                        updateAcLabel(true);
                        if (lastOpCode != -1 && operatorButtonId != -1
                                && !calculator.hasResult()) {
                            highlightOperator(operatorButtonId);
                            previousOpCode = lastOpCode;
                            pendingOperator = lastOpCode;
                        }


                        CalcUtils.saveResult(MainActivity.this.appContext, "");

                        // C also blanks the last term in the expression text.
                        if (!TextUtils.isEmpty(calculator.getLastTerm())) {
                            calculator.updateTerm("", calculator.getLastTerm(), true);
                            refreshExpressionView();
                        }

                        resetCurrentValue();
                        if (!TextUtils.isEmpty(calculator.getBaseTerm())) {
                            // After the 2nd+ln operator (103), the base term is replaced with "x"
                            // in the expression.
                            if (lastOpCode == 103) {
                                calculator.replaceTerm("x", calculator.getBaseTerm());
                                refreshExpressionView();
                            }
                        }
                        calculator.clearBaseTerm();
                        operatorPending = false;
                    } else {
                        AppFlags.log(logTag, "AC");
                        secondOperand = 0;
                        calculator.reset();
                        pendingOperator = -1;
                        operatorButtonId = -1;
                        lastOpCode = -1;
                        resetState(true);

                        CalcUtils.saveResult(MainActivity.this.appContext, "");
                        highlightOperator(-1);
                    }
                    calculator.clearPendingTerm();
                    lastInput = "";
                    resetCurrentValue();
                    digitPressed = false;
                    numberEntered = false;
                    break;
                // Digit pattern shared by 1 to 9. With nextDigitReplaces the digit starts a new
                // number, clears the highlight and drops a finished result's expression. Otherwise
                // it is appended to getFormattedInput while the significant digits stay under the
                // limit. For example, with a limit of 9, "12345678" becomes "123456789" and a
                // further digit is ignored.
                case R.id.btn_seven:
                    AppFlags.log(logTag, "7");
                    digitPressed = true;
                    numberEntered = true;
                    digitEntry = true;
                    operatorPending = false;
                    updateAcLabel(false);
                    if (nextDigitReplaces) {
                        highlightOperator(-1);
                        setDisplayText("7");
                        setCurrentInput("7");
                        nextDigitReplaces = false;
                        resetPendingCalc();
                    } else {
                        // The display receives the formatted text, while setCurrentInput keeps the
                        // unformatted text with every digit.
                        String formattedInput = CalcUtils.normalizeInput(appContext, getFormattedInput());
                        if (CalcUtils.countSignificantDigits(formattedInput)
                                < CalcUtils.getDigitLimit(appContext)) {
                            formattedInput += "7";
                            setDisplayText(CalcUtils.formatDisplayString(appContext, formattedInput));
                            setCurrentInput(formattedInput);
                        }
                        // A digit typed after +/- produced "-0" ends that state and clears the
                        // highlight.
                        if (resultShown) {
                            highlightOperator(-1);
                            resultShown = false;
                        }
                    }
                    lastInput = "";
                    break;
                case R.id.btn_eight:
                    AppFlags.log(logTag, "8");
                    digitPressed = true;
                    numberEntered = true;
                    digitEntry = true;
                    operatorPending = false;
                    updateAcLabel(false);
                    if (nextDigitReplaces) {
                        highlightOperator(-1);
                        setDisplayText("8");
                        setCurrentInput("8");
                        nextDigitReplaces = false;
                        resetPendingCalc();
                    } else {
                        String formattedInput = CalcUtils.normalizeInput(appContext, getFormattedInput());
                        if (CalcUtils.countSignificantDigits(formattedInput)
                                < CalcUtils.getDigitLimit(appContext)) {
                            formattedInput += "8";
                            setDisplayText(CalcUtils.formatDisplayString(appContext, formattedInput));
                            setCurrentInput(formattedInput);
                        }
                        if (resultShown) {
                            highlightOperator(-1);
                            resultShown = false;
                        }
                    }
                    lastInput = "";
                    break;
                case R.id.btn_nine:
                    AppFlags.log(logTag, "9");
                    digitEntry = true;
                    operatorPending = false;
                    digitPressed = true;
                    numberEntered = true;
                    updateAcLabel(false);
                    if (nextDigitReplaces) {
                        highlightOperator(-1);
                        setDisplayText("9");
                        setCurrentInput("9");
                        nextDigitReplaces = false;
                        resetPendingCalc();
                    } else {
                        String formattedInput = CalcUtils.normalizeInput(appContext, getFormattedInput());
                        if (CalcUtils.countSignificantDigits(formattedInput)
                                < CalcUtils.getDigitLimit(appContext)) {
                            formattedInput += "9";
                            setDisplayText(CalcUtils.formatDisplayString(appContext, formattedInput));
                            setCurrentInput(formattedInput);
                        }
                        if (resultShown) {
                            highlightOperator(-1);
                            resultShown = false;
                        }
                    }
                    lastInput = "";
                    break;
                case R.id.btn_four:
                    AppFlags.log(logTag, "4");
                    updateAcLabel(false);
                    digitPressed = true;
                    operatorPending = false;
                    digitEntry = true;
                    numberEntered = true;
                    if (nextDigitReplaces) {
                        highlightOperator(-1);
                        setDisplayText("4");
                        setCurrentInput("4");
                        nextDigitReplaces = false;
                        resetPendingCalc();
                    } else {
                        String formattedInput = CalcUtils.normalizeInput(appContext, getFormattedInput());
                        if (CalcUtils.countSignificantDigits(formattedInput)
                                < CalcUtils.getDigitLimit(appContext)) {
                            formattedInput += "4";
                            setDisplayText(CalcUtils.formatDisplayString(appContext, formattedInput));
                            setCurrentInput(formattedInput);
                        }
                        if (resultShown) {
                            highlightOperator(-1);
                            resultShown = false;
                        }
                    }
                    lastInput = "";
                    break;
                case R.id.btn_five:
                    AppFlags.log(logTag, "5");
                    updateAcLabel(false);
                    digitPressed = true;
                    numberEntered = true;
                    operatorPending = false;
                    digitEntry = true;
                    if (nextDigitReplaces) {
                        highlightOperator(-1);
                        setDisplayText("5");
                        setCurrentInput("5");
                        nextDigitReplaces = false;
                        resetPendingCalc();
                    } else {
                        String formattedInput = CalcUtils.normalizeInput(appContext, getFormattedInput());
                        if (CalcUtils.countSignificantDigits(formattedInput)
                                < CalcUtils.getDigitLimit(appContext)) {
                            formattedInput += "5";
                            setDisplayText(CalcUtils.formatDisplayString(appContext, formattedInput));
                            setCurrentInput(formattedInput);
                        }
                        if (resultShown) {
                            highlightOperator(-1);
                            resultShown = false;
                        }
                    }
                    lastInput = "";
                    break;
                case R.id.btn_six:
                    AppFlags.log(logTag, "6");
                    updateAcLabel(false);
                    numberEntered = true;
                    digitPressed = true;
                    digitEntry = true;
                    operatorPending = false;
                    if (nextDigitReplaces) {
                        highlightOperator(-1);
                        setDisplayText("6");
                        setCurrentInput("6");
                        nextDigitReplaces = false;
                        resetPendingCalc();
                    } else {
                        String formattedInput = CalcUtils.normalizeInput(appContext, getFormattedInput());
                        if (CalcUtils.countSignificantDigits(formattedInput)
                                < CalcUtils.getDigitLimit(appContext)) {
                            formattedInput += "6";
                            setDisplayText(CalcUtils.formatDisplayString(appContext, formattedInput));
                            setCurrentInput(formattedInput);
                        }
                        if (resultShown) {
                            highlightOperator(-1);
                            resultShown = false;
                        }
                    }
                    lastInput = "";
                    break;
                case R.id.btn_one:
                    AppFlags.log(logTag, "1");
                    updateAcLabel(false);
                    digitEntry = true;
                    numberEntered = true;
                    operatorPending = false;
                    digitPressed = true;
                    if (nextDigitReplaces) {
                        highlightOperator(-1);
                        setDisplayText("1");
                        setCurrentInput("1");
                        nextDigitReplaces = false;
                        resetPendingCalc();
                    } else {
                        String formattedInput = CalcUtils.normalizeInput(appContext, getFormattedInput());
                        if (CalcUtils.countSignificantDigits(formattedInput)
                                < CalcUtils.getDigitLimit(appContext)) {
                            formattedInput += "1";
                            setDisplayText(CalcUtils.formatDisplayString(appContext, formattedInput));
                            setCurrentInput(formattedInput);
                        }
                        if (resultShown) {
                            highlightOperator(-1);
                            resultShown = false;
                        }
                    }
                    lastInput = "";
                    break;
                case R.id.btn_two:
                    AppFlags.log(logTag, "2");
                    updateAcLabel(false);
                    digitPressed = true;
                    numberEntered = true;
                    operatorPending = false;
                    digitEntry = true;
                    if (nextDigitReplaces) {
                        highlightOperator(-1);
                        setDisplayText("2");
                        setCurrentInput("2");
                        nextDigitReplaces = false;
                        resetPendingCalc();
                    } else {
                        String formattedInput = CalcUtils.normalizeInput(appContext, getFormattedInput());
                        if (CalcUtils.countSignificantDigits(formattedInput)
                                < CalcUtils.getDigitLimit(appContext)) {
                            formattedInput += "2";
                            setDisplayText(CalcUtils.formatDisplayString(appContext, formattedInput));
                            setCurrentInput(formattedInput);
                        }
                        if (resultShown) {
                            highlightOperator(-1);
                            resultShown = false;
                        }
                    }
                    lastInput = "";
                    break;
                case R.id.btn_three:
                    AppFlags.log(logTag, "3");
                    updateAcLabel(false);
                    digitEntry = true;
                    operatorPending = false;
                    digitPressed = true;
                    numberEntered = true;
                    if (nextDigitReplaces) {
                        highlightOperator(-1);
                        setDisplayText("3");
                        setCurrentInput("3");
                        nextDigitReplaces = false;
                        resetPendingCalc();
                    } else {
                        String formattedInput = CalcUtils.normalizeInput(appContext, getFormattedInput());
                        if (CalcUtils.countSignificantDigits(formattedInput)
                                < CalcUtils.getDigitLimit(appContext)) {
                            formattedInput += "3";
                            setDisplayText(CalcUtils.formatDisplayString(appContext, formattedInput));
                            setCurrentInput(formattedInput);
                        }
                        if (resultShown) {
                            highlightOperator(-1);
                            resultShown = false;
                        }
                    }
                    lastInput = "";
                    break;
                // 0 and -0 are left as they are, so leading zeros never build up; other values get
                // a 0 appended under the same digit limit. Unlike the other digits, this key does
                // not update the AC/C label.
                case R.id.btn_linear_zero:
                    AppFlags.log(logTag, "0");
                    digitEntry = true;
                    operatorPending = false;
                    digitPressed = true;
                    numberEntered = true;
                    if (nextDigitReplaces) {
                        highlightOperator(-1);
                        setDisplayText("0");
                        setCurrentInput("0");
                        nextDigitReplaces = false;
                        resetPendingCalc();
                    } else {
                        String formattedInput = getDisplayText();
                        if ("0".equals(formattedInput)) {
                            setDisplayText("0");
                        } else if ("-0".equals(formattedInput)) {
                            setDisplayText("-0");
                        } else {
                            formattedInput = CalcUtils.normalizeInput(appContext, formattedInput);
                            if (CalcUtils.countSignificantDigits(formattedInput)
                                    < CalcUtils.getDigitLimit(appContext)) {
                                formattedInput += "0";
                                setCurrentInput(formattedInput);
                                setDisplayText(CalcUtils.formatDisplayString(appContext, formattedInput));
                            }
                        }
                        if (resultShown) {
                            highlightOperator(-1);
                            resultShown = false;
                        }
                    }
                    lastInput = "";
                    break;
                case R.id.btn_EE:
                    digitEntry = false;
                    nextDigitReplaces = true;
                    operatorPending = true;
                    digitPressed = false;
                    AppFlags.log(logTag, "EE");
                    numberEntered = false;
                    secondOperand = 0;
                    if (pendingOperator == 10 && expButton.startTransition()) {
                        return;
                    }
                    highlightOperator(R.id.btn_EE);
                    operatorButtonId = R.id.btn_EE;
                    pendingOperator = 10;
                    if (isBinaryOperatorLast()) {
                        operatorCode = calculator.getPreviousOperator();
                        AppFlags.log(logTag, "tree 上一个也是按了符号键:" + operatorCode);
                        calculator.removePreviousOperator();
                    }
                    resetBuffer();
                    applyOperator(10, operatorCode);
                    lastOpCode = 10;
                    break;
                // The separator follows the decimal setting. While typing it is appended once,
                // because of the contains check, and within the limit. Otherwise "0" plus the
                // separator is shown without setCurrentInput, and since digitEntry stays false a
                // second press shows the same text again.
                case R.id.btn_dot:
                    AppFlags.log(logTag,
                            ".");
                    digitPressed = true;
                    numberEntered = true;
                    String dot;
                    if (MyAppliction.getInstance().isDotDecimal())
                        dot = ".";
                    else
                        dot = ",";
                    if (digitEntry) {
                        String formattedInput = getFormattedInput();
                        if (!formattedInput.contains(dot)
                                && CalcUtils.countSignificantDigits(formattedInput)
                                < CalcUtils.getDigitLimit(appContext)) {
                            updateAcLabel(false);
                            nextDigitReplaces = false;
                            formattedInput += dot;
                            setDisplayText(CalcUtils.formatDisplayString(appContext, formattedInput));
                            setCurrentInput(formattedInput);
                        }
                    } else {
                        nextDigitReplaces = false;
                        setDisplayText("0" + dot);
                        updateAcLabel(false);
                    }
                    operatorPending = false;
                    lastInput = "";
                    resetPendingCalc();
                    break;
                // Function key pattern: typing ends, the next digit replaces, and the function is
                // applied to the display; with 2nd on, the alternate code (124 instead of 109) is
                // sent.
                case R.id.btn_sinh:
                    AppFlags.log(logTag, "sinh");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    operatorPending = true;
                    digitPressed = false;
                    numberEntered = false;
                    applyUnaryFunction(getDisplayText(),
                            secondFunction ? 124 : 109);
                    break;
                case R.id.btn_cosh:
                    AppFlags.log(logTag, "cosh");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    digitPressed = false;
                    numberEntered = false;
                    operatorPending = true;
                    applyUnaryFunction(getDisplayText(),
                            secondFunction ? 125 : 110);
                    break;
                case R.id.btn_tanh:
                    AppFlags.log(logTag, "tanh");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    digitPressed = false;
                    numberEntered = false;
                    operatorPending = true;
                    applyUnaryFunction(getDisplayText(),
                            secondFunction ? 126 : 111);
                    break;
                // Opening bracket goes through applyOperator with code 11 and no replaced
                // operator. After a right bracket it only logs; the push happens anyway.
                case R.id.btn_left_bracket:
                    if (lastButtonId == R.id.btn_right_bracket) {
                        AppFlags.log(logTag, "tree 这时不应该进栈的");
                    }
                    digitPressed = false;
                    applyOperator(11, -1);
                    break;
                // Reduces the stack with code 12 using the shown value, then appends code 12 with
                // that value to the expression. isUnaryFunctionLast tells appendOperator whether a
                // function produced the operand. A non-numeric display skips both steps but still
                // ends typing.
                case R.id.btn_right_bracket:
                    String displayText = getDisplayText();
                    displayText = CalcUtils.normalizeInput(appContext, displayText);
                    if (CalcUtils.isNumeric(displayText)) {
                        double parsedNumber = CalcUtils.parseDouble(displayText);
                        evaluateAndShow(parsedNumber, false, 12, displayText);
                        String formattedValue = NumberFormatter.formatNumber(appContext, parsedNumber);
                        calculator.appendOperator(12, formattedValue, -1, isUnaryFunctionLast(),
                                lastOpCode == 103);
                        refreshExpressionView();
                    }
                    digitPressed = false;
                    nextDigitReplaces = true;
                    digitEntry = false;
                    operatorPending = true;
                    numberEntered = false;
                    break;
                // '=' has three outcomes. With work still stacked, evaluateAndShow runs with code
                // 119. With a finished result and a remembered last operator, that operation is
                // repeated on the shown value. With a finished result and no operator, the shown
                // number becomes the result and is saved. The expression is cleared afterwards in
                // each case.
                case R.id.btn_equal:
                    AppFlags.log(logTag, "=");
                    // For input like 2 + =, the operand is taken from the display, so
                    // secondOperand becomes 2.
                    if (isBinaryOperatorLast()) {
                        secondOperand = 0;
                    }
                    lastOpCode = -1;
                    operatorButtonId = -1;
                    pendingOperator = -1;
                    digitEntry = false;
                    nextDigitReplaces = true;
                    resultShown = false;
                    operatorPending = true;
                    digitPressed = false;
                    lastInput = "";
                    numberEntered = false;
                    highlightOperator(-1);
                    displayText = CalcUtils.normalizeInput(appContext, getDisplayText());
                    if (CalcUtils.isNumeric(displayText)) {
                        // Only the first '=' after an operator fills secondOperand; repeated
                        // presses keep it, so each press applies the same right operand again.
                        if (secondOperand == 0) {
                            secondOperand = CalcUtils.parseDouble(displayText);
                            AppFlags.log("TAG", "tree number2:" + secondOperand);
                        }
                        if (calculator.hasResult()) {
                            // repeated '=' applies the last operation again
                            if (calculator.getLastOperator() != -1) {
                                try {
                                    String newValue;
                                    if (calculator.isLastBinary()) {
                                        double memoryValue = calculator.getResult();
                                        // The shown value, resolved against the engine result by
                                        // resolveValue, becomes the left operand, and
                                        // secondOperand becomes the right.
                                        double parsedScreenValue = CalcUtils.resolveValue(
                                                CalcUtils.normalizeInput(
                                                        MainActivity.this.appContext, getDisplayText()), memoryValue);

                                        double mathResult = calculator.calculate(parsedScreenValue, secondOperand,
                                                calculator.getLastOperator());
                                        AppFlags.log("TAG", "tree 栈为空 ,数字 screen temp:" + parsedScreenValue +
                                                " " + MainActivity.this.getDisplayText() + " last result:" +
                                                memoryValue + " num2:" + secondOperand + " result:" +
                                                mathResult + " op:" + CalcEngine.operatorName(calculator.getLastOperator()));
                                        if (Math.abs(mathResult) > 1.0E162D) {
                                            setDisplayText(MainActivity.this.appContext.getString(R.string.error_name));
                                            calculator.setError(MainActivity.this.appContext.getString(R.string.error_name));
                                        } else {
                                            newValue = CalcUtils.formatDisplayNumber(appContext, mathResult);
                                            calculator.setResult(mathResult);
                                            setDisplayText(newValue);
                                        }
                                    } else if (calculator.isLastUnary()) {
                                        // For a remembered function, '=' applies it again to the
                                        // shown value in the current angle mode.
                                        double memoryValue = calculator.getResult();
                                        double parsedScreenValue = CalcUtils.resolveValue(
                                                CalcUtils.normalizeInput(
                                                        MainActivity.this.appContext, getDisplayText()), memoryValue);

                                        double mathResult = CalcEngine.applyFunction(
                                                parsedScreenValue, calculator.getLastOperator(), degreeMode);
                                        if (Math.abs(mathResult) > 1.0E162D) {
                                            setDisplayText(MainActivity.this.appContext.getString(R.string.error_name));
                                            calculator.setError(MainActivity.this.appContext.getString(R.string.error_name));
                                        } else {
                                            newValue = CalcUtils.formatDisplayNumber(appContext, mathResult);
                                            calculator.setResult(mathResult);
                                            setDisplayText(newValue);
                                        }
                                    }
                                } catch (Exception ex) {
                                    if (AppFlags.debug) {
                                        ex.printStackTrace();
                                    }
                                    setDisplayText(MainActivity.this.appContext.getString(R.string.error_name));
                                    calculator.setError(MainActivity.this.appContext.getString(R.string.error_name));
                                }
                                // The shown result, not the typed operand, is now the current value.
                                resetCurrentValue();
                            } else {
                                // A number with no remembered operation is stored as the result
                                // and persisted, so a cold start shows it.
                                calculator.setResult(CalcUtils.parseDouble(displayText));
                                CalcUtils.saveResult(appContext, displayText);
                                AppFlags.log(logTag, "tree 单纯按击数字:" + displayText);
                            }
                        } else {
                            evaluateAndShow(CalcUtils.parseDouble(displayText), true, 119,
                                    displayText);
                        }
                    }
                    clearExpression();
                    break;
                case R.id.btn_log_ten:
                    AppFlags.log(logTag, "Log10");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    operatorPending = true;
                    digitPressed = false;
                    numberEntered = false;
                    applyUnaryFunction(getDisplayText(),
                            secondFunction ? 129 : 117);
                    break;
                // With 2nd, ln becomes the binary operator 103 and follows the operator pattern;
                // without 2nd it applies function 104 to the display.
                case R.id.btn_ln:
                    AppFlags.log(logTag, "ln");
                    digitPressed = false;
                    numberEntered = false;
                    if (secondFunction) {
                        digitEntry = false;
                        nextDigitReplaces = true;
                        operatorPending = true;
                        // A repeated 2nd+ln press ends here when startTransition returns true.
                        if (pendingOperator == 103 && lnButton.startTransition()) {
                            return;
                        }
                        highlightOperator(R.id.btn_ln);

                        if (isBinaryOperatorLast()) {
                            operatorCode = calculator.getPreviousOperator();
                            calculator.removePreviousOperator();
                        }

                        pendingOperator = 103;
                        operatorButtonId = R.id.btn_ln;
                        resetBuffer();
                        applyOperator(103, operatorCode);
                        lastOpCode = 103;
                    } else {
                        digitEntry = false;
                        nextDigitReplaces = true;
                        operatorPending = true;
                        lnButton.setSelected(false);
                        applyUnaryFunction(getDisplayText(), 104);
                    }
                    break;
                case R.id.btn_sin:
                    AppFlags.log(logTag, "sin");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    digitPressed = false;
                    numberEntered = false;
                    operatorPending = true;
                    applyUnaryFunction(getDisplayText(),
                            secondFunction ? 121 : 106);
                    break;
                case R.id.btn_cos:
                    AppFlags.log(logTag, "cos");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    digitPressed = false;
                    operatorPending = true;
                    numberEntered = false;
                    applyUnaryFunction(getDisplayText(),
                            secondFunction ? 122 : 107);
                    break;
                case R.id.btn_tan:
                    AppFlags.log(logTag, "tan");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    digitPressed = false;
                    operatorPending = true;
                    numberEntered = false;
                    applyUnaryFunction(getDisplayText(),
                            secondFunction ? 123 : 108);
                    break;
                // Subtracts the shown value from the stored memory and lights the memory key; a
                // non-numeric display leaves memory unchanged.
                case R.id.btn_mem_sub:
                    AppFlags.log(logTag, "m-");
                    displayText = getDisplayText();
                    displayText = CalcUtils.normalizeInput(
                            MainActivity.this.appContext, displayText);
                    if (CalcUtils.isNumeric(displayText)) {
                        memoryButton.setSelect(true);
                        CalcUtils.subtractFromMemory(appContext,
                                CalcUtils.parseDouble(displayText));
                    }
                    nextDigitReplaces = true;
                    operatorPending = true;
                    digitPressed = false;
                    break;
                // Adds the shown value to the stored memory and lights the memory key.
                case R.id.btn_mem_plus:
                    AppFlags.log(logTag, "m+");
                    displayText = getDisplayText();
                    displayText = CalcUtils.normalizeInput(
                            MainActivity.this.appContext, displayText);
                    if (CalcUtils.isNumeric(displayText)) {
                        memoryButton.setSelect(true);
                        CalcUtils.addToMemory(appContext, CalcUtils.parseDouble(displayText));
                    }
                    nextDigitReplaces = true;
                    operatorPending = true;
                    break;
                // Shows the stored memory and stores it as the engine result. The next digit
                // replaces it, and a finished result's expression is dropped.
                case R.id.btn_mem_read:
                    double memory = CalcUtils.getMemory(appContext);
                    setDisplayText(CalcUtils.formatDisplayNumber(appContext, memory));
                    setCurrentInput(CalcUtils.toLocalDecimal(CalcUtils.formatNumber(memory)));
                    calculator.setResult(memory);
                    clearLastInput();
                    nextDigitReplaces = true;
                    operatorPending = true;
                    digitPressed = false;
                    numberEntered = false;
                    resetPendingCalc();
                    break;
                // Clears the stored memory and turns the memory key indicator off.
                case R.id.btn_mem_clean:
                    memoryButton.setSelect(false);
                    digitPressed = false;
                    CalcUtils.clearMemory(appContext);
                    break;
                // Toggles 2nd, its key and the icons. The tail does not record it as the last key,
                // so the operator checks still see the key before it.
                case R.id.btn_secon_function:
                    AppFlags.log(logTag, "2nd");
                    secondFunction = !secondFunction;
                    secondButton.setSelect(secondFunction);
                    setSecondFunctionIcons(secondFunction);
                    break;
                // Treated like typed input. lastInput holds the displayed text, and
                // setCurrentInput holds the full String.valueOf with the separator swapped, so a
                // following operator uses every digit.
                case R.id.btn_rand:
                    AppFlags.log(logTag, "rand");
                    digitEntry = true;
                    nextDigitReplaces = false;
                    operatorPending = false;
                    digitPressed = false;
                    numberEntered = true;
                    double randomNumber = Math.random();
                    setDisplayText(CalcUtils.formatDisplayNumber(getBaseContext(), randomNumber));
                    lastInput = getDisplayText();
                    String formattedRandomNumber = String.valueOf(randomNumber);
                    if (!MyAppliction.getInstance().isDotDecimal())
                        formattedRandomNumber = formattedRandomNumber.replace(".", ",");
                    setCurrentInput(formattedRandomNumber);
                    resetPendingCalc();
                    updateAcLabel(false);
                    highlightOperator(-1);
                    break;
                // Only a layout with the degree label toggles the mode, which is persisted.
                // Without the label the method returns and skips the tail.
                case R.id.btn_rad:
                    AppFlags.log(logTag, "rad");
                    if (degModeLabel != null) {
                        degreeMode = !degreeMode;
                        AppFlags.log("TAG", "tree is deg:" + degreeMode);
                        CalcUtils.setDegMode(appContext, degreeMode);
                        updateRadLabel();
                        break;
                    }
                    return;
                // Places π like rand does: the display text goes to lastInput and the
                // full-precision text to the current input.
                case R.id.btn_pi:
                    AppFlags.log(logTag, "pi");
                    digitEntry = true;
                    nextDigitReplaces = false;
                    digitPressed = false;
                    operatorPending = false;
                    numberEntered = true;
                    updateAcLabel(false);
                    String formattedPi = String.valueOf(Math.PI);
                    if (!MyAppliction.getInstance().isDotDecimal())
                        formattedPi = formattedPi.replace(".", ",");
                    setDisplayText(CalcUtils.formatDisplayString(getBaseContext(), formattedPi));
                    setCurrentInput(formattedPi);
                    lastInput = getDisplayText();
                    resetPendingCalc();
                    highlightOperator(-1);
                    break;
                // Same as π except that operatorPending is set, so a following +/- makes the next
                // digit replace the display.
                case R.id.btn_e:
                    AppFlags.log(logTag, "e");
                    digitEntry = true;
                    nextDigitReplaces = false;
                    updateAcLabel(false);
                    digitPressed = false;
                    operatorPending = true;
                    numberEntered = true;
                    String formattedE = String.valueOf(Math.E);
                    if (!MyAppliction.getInstance().isDotDecimal())
                        formattedE = formattedE.replace(".", ",");
                    setDisplayText(CalcUtils.formatDisplayString(getBaseContext(), formattedE));
                    setCurrentInput(formattedE);
                    lastInput = getDisplayText();
                    resetPendingCalc();
                    highlightOperator(-1);
                    break;
                case R.id.btn_ten_pow_x:
                    AppFlags.log(logTag, "10^x");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    digitPressed = false;
                    numberEntered = false;
                    operatorPending = true;
                    applyUnaryFunction(getDisplayText(),
                            secondFunction ? 127 : 113);
                    break;
                // With 2nd, e^x becomes the binary operator 120. The last operator 7 and the
                // secondOperand reset are recorded before the repeat check. Without 2nd it applies
                // function 112.
                case R.id.btn_e_pow_x:
                    digitPressed = false;
                    numberEntered = false;
                    if (secondFunction) {
                        AppFlags.log(logTag, "y^x");
                        digitEntry = false;
                        nextDigitReplaces = true;
                        operatorPending = true;
                        operatorButtonId = R.id.btn_e_pow_x;
                        calculator.setLastOperator(7);
                        secondOperand = 0;
                        // A repeated 2nd+e^x press ends here when startTransition returns true,
                        // after the writes above have already happened.
                        if (pendingOperator == 120 && expXButton.startTransition()) {
                            return;
                        }
                        if (isBinaryOperatorLast()) {
                            operatorCode = calculator.getPreviousOperator();
                            calculator.removePreviousOperator();
                        }

                        pendingOperator = 120;
                        highlightOperator(R.id.btn_e_pow_x);
                        resetBuffer();
                        applyOperator(120, operatorCode);
                        lastOpCode = 120;
                    } else {
                        AppFlags.log(logTag, "e^x");
                        digitEntry = false;
                        nextDigitReplaces = true;
                        operatorPending = true;
                        expXButton.setSelect(false);
                        applyUnaryFunction(getDisplayText(), 112);
                    }
                    break;
                // The code is recorded as the engine's last operator before the function is
                // applied.
                case R.id.btn_square_root:
                    AppFlags.log(logTag, "√");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    digitPressed = false;
                    numberEntered = false;
                    operatorPending = true;
                    calculator.setLastOperator(114);
                    applyUnaryFunction(getDisplayText(), 114);
                    break;
                case R.id.btn_cube_root:
                    AppFlags.log(logTag, "3√");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    digitPressed = false;
                    numberEntered = false;
                    operatorPending = true;
                    calculator.setLastOperator(115);
                    applyUnaryFunction(getDisplayText(), 115);
                    break;
                case R.id.btn_x_pow_root_y:
                    AppFlags.log(logTag, "y√x");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    operatorPending = true;
                    digitPressed = false;
                    numberEntered = false;
                    AppFlags.log(logTag, "x√y");
                    secondOperand = 0;
                    if (pendingOperator == 116 && rootButton.startTransition()) {
                        return;
                    }
                    highlightOperator(R.id.btn_x_pow_root_y);
                    operatorButtonId = R.id.btn_x_pow_root_y;
                    pendingOperator = 116;
                    if (isBinaryOperatorLast()) {
                        operatorCode = calculator.getPreviousOperator();
                        calculator.removePreviousOperator();
                    }
                    resetBuffer();
                    applyOperator(116, operatorCode);
                    lastOpCode = 116;
                    break;
                // Factorial accepts whole numbers only. A fractional value shows the error text,
                // and a return of -1 from factorial is treated as an error too. The term is added
                // to the expression before computing. For example, 5 passes the integer test,
                // while 2.5 shows the error text.
                case R.id.btn_factorial:
                    AppFlags.log(logTag, "x!");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    operatorPending = true;
                    digitPressed = false;
                    numberEntered = false;
                    pendingOperator = 105;
                    displayText = CalcUtils.normalizeInput(appContext, getDisplayText());
                    if (CalcUtils.isNumeric(displayText)) {
                        double number = CalcUtils.parseDouble(displayText);
                        addToExpression(105, displayText, displayText);
                        if (number % 1.0 == 0) {
                            double result = CalcEngine.factorial(number);
                            if (result != -1) {
                                setDisplayText(CalcUtils.formatDisplayNumber(getBaseContext(), result));
                                calculator.setResult(result);
                            } else {
                                setDisplayText(appContext.getString(R.string.error_name));
                            }
                        } else {
                            setDisplayText(appContext.getString(R.string.error_name));
                        }

                        refreshExpressionView();
                    }
                    resetCurrentValue();
                    clearLastInput();
                    break;
                // 1/x resolves the shown value against the engine result. Zero shows the error
                // text. Otherwise calculate(1, n, 4) uses 4, the code the ÷ key sends, so 4 gives
                // 0.25.
                case R.id.btn_x_cent_one:
                    AppFlags.log(logTag, "1/x");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    digitPressed = false;
                    numberEntered = false;
                    operatorPending = true;
                    pendingOperator = 118;
                    displayText = CalcUtils.normalizeInput(appContext, getDisplayText());
                    if (CalcUtils.isNumeric(displayText)) {
                        double number = CalcUtils.resolveValue(displayText, calculator.getResult());
                        addToExpression(118, displayText,
                                displayText);
                        if (number == 0) {
                            setDisplayText(appContext.getString(R.string.error_name));
                        } else {
                            number = calculator.calculate(1.0, number, 4);
                            calculator.setResult(number);
                            setDisplayText(CalcUtils.formatDisplayNumber(
                                    MainActivity.this.appContext, number));
                        }

                        refreshExpressionView();
                    }
                    resetCurrentValue();
                    clearLastInput();
                    break;
                case R.id.btn_x_pow_y:
                    nextDigitReplaces = true;
                    digitEntry = false;
                    operatorPending = true;
                    digitPressed = false;
                    numberEntered = false;
                    AppFlags.log(logTag, "x^y");
                    secondOperand = 0;
                    if (pendingOperator == 7 && powerButton.startTransition()) {
                        return;
                    }
                    highlightOperator(R.id.btn_x_pow_y);
                    operatorButtonId = R.id.btn_x_pow_y;
                    pendingOperator = 7;
                    if (isBinaryOperatorLast()) {
                        operatorCode = calculator.getPreviousOperator();
                        calculator.removePreviousOperator();
                    }
                    resetBuffer();
                    applyOperator(7, operatorCode);
                    lastOpCode = 7;
                    break;
                // Code 5 is recorded as the engine's last operator before applyUnaryFunction runs.
                case R.id.btn_square:
                    AppFlags.log(logTag, "x^2");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    operatorPending = true;
                    digitPressed = false;
                    numberEntered = false;
                    calculator.setLastOperator(5);
                    applyUnaryFunction(getDisplayText(), 5);
                    break;
                case R.id.btn_cube:
                    AppFlags.log(logTag, "x^3");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    operatorPending = true;
                    digitPressed = false;
                    numberEntered = false;
                    calculator.setLastOperator(6);
                    applyUnaryFunction(getDisplayText(), 6);
                    break;
                // +/- has three paths. After '=' it negates the engine result. After an operator
                // or opening bracket it starts "-0" as new input. Otherwise it flips the sign of
                // the number being typed. A non-numeric display becomes "-0".
                case R.id.btn_add_sub:
                    AppFlags.log(logTag, "+/-");
                    boolean handled = false;
                    nextDigitReplaces = !digitEntry;
                    String input = getDisplayText();
                    if (CalcUtils.isNumeric(CalcUtils.normalizeInput(appContext, input))) {
                        if (isEqualsLast()) {
                            double normalized = calculator.getResult();
                            // With a zero result, the formatted text gains or loses its "-"
                            // instead of the value being negated, and the engine result is not
                            // changed.
                            if (normalized == 0) {
                                input = CalcUtils.formatDisplayNumber(appContext, normalized);
                                if (input.contains("-")) {
                                    input = input.replace("-", "");
                                } else {
                                    input = "-" + input;
                                }
                                setDisplayText(input);
                                setCurrentInput(CalcUtils.normalizeInput(appContext, input));
                            } else {
                                normalized = -normalized;
                                setDisplayText(CalcUtils.formatDisplayNumber(appContext, normalized));
                                setCurrentInput(CalcUtils.toLocalDecimal(CalcUtils.formatNumber(normalized)));
                                calculator.setResult(normalized);
                            }
                            refreshExpressionView();
                            numberEntered = false;
                        } else {
                            digitEntry = true;
                            numberEntered = true;
                            if (isOperatorOrBracketLast()) {
                                setDisplayText("-0");
                                setCurrentInput("-0");
                                resultShown = true;
                                nextDigitReplaces = false;
                            } else {
                                // After an operator or function key, the next digit still replaces
                                // the negated display; during typing it appends.
                                if (operatorPending) {
                                    nextDigitReplaces = true;
                                } else {
                                    nextDigitReplaces = false;
                                }

                                handled = false;
                                String transformed = getDisplayText();
                                // When the held text formats to exactly what is displayed, it is
                                // negated instead of the display, so digits the display rounded
                                // away are kept.
                                if (!TextUtils.isEmpty(currentText)
                                        && !"0".equalsIgnoreCase(currentText) && CalcUtils.isNumeric(currentText)
                                        && CalcUtils.equalsDisplay(appContext, CalcUtils.parseDouble(currentText), transformed)) {
                                    transformed = currentText;
                                    handled = true;
                                }

                                if (transformed.startsWith("-")) {
                                    transformed = transformed.replaceFirst("-", "");
                                } else {
                                    transformed = "-" + transformed;
                                }

                                String formattedInput = CalcUtils.normalizeInput(appContext, transformed);
                                if (handled) {
                                    input = CalcUtils.formatDisplayNumber(appContext,
                                            CalcUtils.parseDouble(formattedInput));
                                } else {
                                    input = transformed;
                                }
                                setDisplayText(input);
                                // For a display of "1e16" or "-1e16" with a held magnitude above
                                // 9.99999999999998e15, the held text is sign-flipped instead of
                                // the display text.
                                if (("1e16".equals(transformed) || "-1e16".equals(transformed))
                                        && Math.abs(currentValue) > 9.99999999999998E15D) {
                                    if (currentText.startsWith("-")) {
                                        formattedInput = currentText.replaceFirst("-", "");
                                    } else {
                                        formattedInput = "-" + currentText;
                                    }
                                }

                                setCurrentInput(formattedInput);

                                // A pending percent term is wrapped with function code 128 and
                                // replaces its old text in the expression.
                                if (!TextUtils.isEmpty(pendingPercentExpr)) {
                                    String percentInput = pendingPercentExpr;
                                    pendingPercentExpr = CalcEngine.formatFunction(128, pendingPercentExpr);
                                    calculator.updateTerm(
                                            pendingPercentExpr,
                                            percentInput, true);
                                    refreshExpressionView();
                                }

                            }
                        }
                    } else {
                        setDisplayText("-0");
                        setCurrentInput("-0");
                    }

                    clearLastInput();
                    break;
                // % divides the base (the held value or the display) by 100 using code 4. After a
                // finished, function or bracket result, that quotient is the new value. Otherwise
                // it is scaled by the engine's base value: a base of 200 with 15 gives 0.15 × 200
                // = 30.
                case R.id.btn_percent:
                    AppFlags.log(logTag, "%");
                    digitEntry = false;
                    nextDigitReplaces = true;
                    digitPressed = false;
                    operatorPending = true;
                    numberEntered = false;
                    displayText = getDisplayText();
                    String normalizedText = CalcUtils.normalizeInput(appContext, displayText);
                    if (CalcUtils.isNumeric(normalizedText)) {
                        double percentBase = currentValue != 0 ? currentValue : CalcUtils.parseDouble(normalizedText);
                        double percentResult = calculator.calculate(percentBase, 100.0, 4);
                        pendingOperator = 128;

                        displayText = "";

                        // On a repeated %, the current display text is kept as the previous term,
                        // so the expression entry is replaced rather than added.
                        if (lastButtonId == R.id.btn_percent) {
                            displayText = getDisplayText();
                        }

                        if (calculator.isFunctionResult() || calculator.hasResult()
                                || calculator.isBracketResult()) {
                            if (percentResult == 0) {
                                percentResult = 0;
                            }
                            calculator.setResult(percentResult);
                            String formattedResult = CalcUtils.formatDisplayNumber(
                                    appContext, percentResult);
                            setDisplayText(formattedResult);
                            setCurrentInput(CalcUtils.toLocalDecimal(CalcUtils.formatNumber(percentResult)));

                            if (lastButtonId == R.id.btn_percent) {
                                if (calculator.hasResult()) {
                                    addToExpression(128, normalizedText,
                                            normalizedText);
                                } else {
                                    calculator.updateTerm(formattedResult,
                                            displayText, true);
                                }

                            } else {
                                if (calculator.isFunctionResult() || calculator.hasResult()) {
                                    calculator.clearFunctionState();
                                    calculator.clearExpression();
                                }

                                if (calculator.hasResult()) {
                                    addToExpression(128, normalizedText,
                                            normalizedText);
                                } else {
                                    calculator.updateTerm(formattedResult,
                                            "", false);
                                }
                            }
                            refreshExpressionView();
                        } else {
                            // percent of the pending base value
                            double finalResult = percentResult
                                    * calculator.getBaseValue();
                            calculator.setResult(finalResult);
                            if (finalResult == 0) {
                                finalResult = 0;
                            }
                            String formattedFinal = CalcUtils.formatDisplayNumber(appContext,
                                    finalResult);
                            setDisplayText(formattedFinal);
                            setCurrentInput(CalcUtils.toLocalDecimal(CalcUtils.formatNumber(finalResult)));
                            if (lastButtonId == R.id.btn_percent) {
                                calculator.updateTerm(formattedFinal,
                                        displayText, true);
                            } else {
                                calculator.updateTerm(formattedFinal,
                                        "", false);
                            }
                            refreshExpressionView();
                        }

                    }
                    clearLastInput();
                    break;

                // Delete only acts while a number is being typed and passes the held input text to
                // the gesture handler.
                case R.id.btn_id_delete:
                    if (digitPressed) {
                        gestureHandler.deleteDigit(getCurrentInput());
                    }
                    break;
                default:
                    break;

            }

            // Computed before lastButtonId is updated, so these two flags describe the key before
            // this one.
            boolean unaryLast = isUnaryFunctionLast();

            boolean isLastRightBracket = lastButtonId == R.id.btn_right_bracket;

            // mode toggles do not count as the last pressed key
            if (clickedView.getId() != R.id.btn_secon_function
                    && clickedView.getId() != R.id.btn_rad) {
                lastButtonId = clickedView.getId();
            }

            // Computed after the update, so this tests the key just pressed.
            boolean digitClicked = isDigitLast();

            if ((digitClicked && unaryLast) ||
                    (digitClicked && isLastRightBracket)) {

                // A digit typed right after a function or right bracket starts a new expression,
                // dropping the old one.
                calculator.clearExpression();
            }
            previousOpCode = pendingOperator;

            if (clickedView.getId() != R.id.btn_add_sub) {
                pendingPercentExpr = "";
            }
        }
    };
    /**
     * Resizes the display font on every text change. Multi-window always uses 36. Portrait steps
     * down from 82 to 48 as the measured width passes each ScaleUtils threshold. Landscape keeps
     * its size. The portrait width is also kept for the long-press menu.
     */
    private TextWatcher displayWatcher = new TextWatcher() {

        private int length;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            String displayText = charSequence.toString();

            if (MyAppliction.getInstance().isMultiWindowMode()) {
                displayView.setTextSize(36.f);
            } else if (!CalcUtils.isLandscape(MainActivity.this.appContext)) {
                float textWidth = ScaleUtils.measureWidth(charSequence);
                lastTextWidth = textWidth;
                if (textWidth > ScaleUtils.sizeHuge) {
                    displayView.setTextSize(48.f);
                } else if (textWidth > ScaleUtils.sizeLarge) {
                    displayView.setTextSize(53.f);
                } else if (textWidth > ScaleUtils.sizeMedium) {
                    displayView.setTextSize(58.f);
                } else if (textWidth > ScaleUtils.sizeSmall) {
                    displayView.setTextSize(64.f);
                } else if (textWidth > ScaleUtils.sizeTiny) {
                    displayView.setTextSize(73.f);
                } else {
                    displayView.setTextSize(82.f);
                }
            }
            length = charSequence.length();

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Reacts to settings changes: expression visibility, the keyboard's back mode and the
     * auto-close icon. Tone and comma changes need nothing here.
     */
    SettingsListener keyboardListener = new SettingsListener() {

        @Override
        public void onShowExpChanged(boolean isShow) {
            // The static flag is also read by refreshExpressionView, so it must change before the
            // redraw below.
            DisplaySettings.showExp = isShow;
            expressionView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
            if (isShow)
                refreshExpressionView();
        }

        @Override
        public void onTouchToneChanged(boolean enable) {

        }

        @Override
        public void onCommaFlagChanged(boolean isComma) {

        }

        @Override
        public void onShowBackChanged(boolean isBack) {
            keyboardView.setKeyboardMode(isBack);
        }

        @Override
        public void onAutoCloseChanged(boolean enable) {
            settingView.updateIconState(enable, true);
        }
    };
    /**
     * Stores the bound service and gives it the tick sound path found on the device; playKeyTone
     * stays silent until this has run.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlayServer.LocalBinder binder = (PlayServer.LocalBinder) service;
            playServer = (PlayServer) binder.getService();
            playServer.playPath(SystemUtils.findTickSoundPath(appContext));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

        }
    };
}
