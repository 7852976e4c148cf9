/*
 * Evaluates calculator input as it is keyed in, using two stacks: integer operator codes and
 * operands stored as decimal strings. Each incoming operator's priority is compared with that of
 * the operator on top to decide whether to push or fold. pressOperator and evaluateStack fold
 * stacked operations through calculate, while applyFunction computes one-operand functions
 * directly. Alongside the stacks the class keeps the display expression as a string, grown by
 * appendTerm, appendOperator and the update methods, and getExpression styles the base of each log
 * term. The stacks, the expression, the last operator and the log base are shared state: the first
 * operand and operator must be pushed before pressOperator can fold anything, and reset clears all
 * of them together.
 */
package com.pridelin.calculate.Utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.pridelin.calculate.MyAppliction;
import com.pridelin.calculate.AppFlags;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Stack;

public class CalcEngine implements Serializable {

    /**
     * Operator codes, bottom first; code 11 stands for an open parenthesis and stays stacked until
     * a closing parenthesis or code 119 pops it.
     */
    private Stack<Integer> operatorStack = new Stack<>();

    /**
     * Operands kept as String.valueOf(double) text and parsed back with CalcUtils.parseDouble on
     * every pop or peek.
     */
    private Stack<String> operandStack = new Stack<>();

    /**
     * Last value produced by folding, setResult or setError; valueText mirrors it as text, or
     * holds the message after setError.
     */
    private double value;
    private String valueText;

    private LegacyHolder legacyHolder = new LegacyHolder();

    public boolean errorFlag;

    /**
     * Code of the operator last folded or found on top when a key arrived; −1 means none.
     */
    private int lastOperator = -1;
    private double lastOperand;
    /**
     * Symbol most recently written into expression by appendOperator; a Logx term that replaces
     * the last entry cuts the expression right after this symbol.
     */
    private String lastOperatorText;
    /**
     * Display text built alongside the stacks; evaluation never parses it, it only mirrors what
     * was keyed.
     */
    private String expression = "";
    private String resultText = "";
    /**
     * Computed when the engine is constructed, so the application instance must already exist by
     * then.
     */
    private int textSizePx = CalcUtils.spToPx(MyAppliction.getInstance().getBaseContext(), 14.0F);
    static char[] emptyChars = new char[0];
    /**
     * Every substring cut after this token uses a fixed offset of 3, its length, so the token and
     * those offsets have to change together.
     */
    public static String logToken = "Log";
    /**
     * Placeholder written as the base of an unfilled log term ("Logx"); String.replace on it
     * rewrites every x in the expression, the one inside "Logx" included.
     */
    private static String variableSymbol = "x";

    /**
     * Term written by the last one-operand function or closing parenthesis; while it is non-empty,
     * isFunctionResult returns true.
     */
    private String lastToken = "";
    /**
     * Log base written so far by updateFunctionTerm, so the next keystroke can find and replace
     * that exact text; empty or null when no base is being typed.
     */
    private String pendingVariable;


    public CalcEngine() {
    }

    public static double add(double left, double right) {
        return left + right;
    }

    /**
     * Computes a one-operand function by code, with degrees deciding whether trigonometric input
     * and inverse-trigonometric output are in degrees. Checked domain errors raise CalcException;
     * any code not listed leaves the result at 0.0.
     */
    public static double applyFunction(double operand, int function, boolean degrees) {
        double result = 0.0D;
        switch (function) {
            case 5:
                result = Math.pow(operand, 2.0D);
                break;
            case 6:
                result = Math.pow(operand, 3.0D);
                break;
            // Only an exact zero is rejected here; codes 117 and 129 apply the same check.
            case 104:
                if (operand == 0.0D) {
                    throw new CalcException("0没有对数:ln");
                }

                result = Math.log(operand);
                break;
            // Sine of an exact multiple of 180° (or of π in radians) skips the call and keeps 0.0,
            // so sin(180) shows 0 instead of a rounding remainder such as 1.2e-16.
            case 106:
                if (degrees) {
                    if (operand % 180.0D != 0.0D) {
                        result = Math.sin(Math.toRadians(operand));
                    }
                } else if (operand % Math.PI != 0.0D) {
                    result = Math.sin(operand);
                }
                break;
            case 107:
                if (degrees) {
                    // Odd multiples of 90° keep an exact 0, as the radian branch does.
                    if ((operand + 90.0D) % 180.0D != 0.0D) {
                        result = Math.cos(Math.toRadians(operand));
                    }
                } else if (operand % (Math.PI / 2) != 0.0D || operand % Math.PI == 0.0D) {
                    result = Math.cos(operand);
                }
                break;
            // Tangent throws at odd multiples of 90° or π/2, where it is undefined; in degrees a
            // multiple of 180° keeps an exact 0.0, while the radian branch always calls Math.tan.
            case 108:
                if (degrees) {
                    if (operand % 90.0D == 0.0D && operand % 180.0D != 0.0D) {
                        throw new CalcException("tan(x) x 不能是90度");
                    }

                    if (operand % 180.0D != 0.0D) {
                        result = Math.tan(Math.toRadians(operand));
                    }
                } else {
                    if (operand % (Math.PI / 2) == 0.0D && operand % Math.PI != 0.0D) {
                        throw new CalcException("计算错误 tan 不能为 PI/2 ");
                    }

                    result = Math.tan(operand);
                }
                break;
            case 109:
                result = Math.sinh(operand);
                break;
            case 110:
                result = Math.cosh(operand);
                break;
            case 111:
                result = Math.tanh(operand);
                break;
            case 112:
                result = Math.pow(Math.E, operand);
                break;
            case 113:
                result = Math.pow(10.0D, operand);
                break;
            // Square root throws for any negative input; the cube root below accepts negatives,
            // e.g. cbrt(−8) = −2.
            case 114:
                if (operand < 0.0D) {
                    throw new CalcException("负数没有平方根");
                }

                result = Math.sqrt(operand);
                break;
            case 115:
                result = Math.cbrt(operand);
                break;
            case 117:
                if (operand == 0.0D) {
                    throw new CalcException("0没有对数:log 10");
                }

                result = Math.log10(operand);
                break;
            // divide does no zero check, so the reciprocal of 0 comes out as positive infinity.
            case 118:
                result = divide(1.0D, operand);
                break;
            // With degrees set the radian result is converted, so 0.5 gives about 30.
            case 121:
                AppFlags.debug("TAG", "tree sin-1(x)");
                result = Math.asin(operand);
                if (degrees) {
                    result = Math.toDegrees(result);
                }
                break;
            case 122:
                if (operand < -1.0D || operand > 1.0D) {
                    throw new CalcException("cos -1(x) 数值范围：[-1,1]");
                }

                result = Math.acos(operand);
                if (degrees) {
                    result = Math.toDegrees(result);
                }
                break;
            case 123:
                result = Math.atan(operand);
                if (degrees) {
                    result = Math.toDegrees(result);
                }
                break;
            // Inverse hyperbolic sine as ln(x + √(x²+1)); e.g. 0 gives ln 1 = 0.
            case 124:
                result = Math.log(Math.sqrt(Math.pow(operand, 2.0D) + 1.0D) + operand);
                break;
            // Inverse hyperbolic cosine as ln(x + √(x²−1)), defined only for x ≥ 1; e.g. 1 gives
            // 0.
            case 125:
                if (operand < 1.0D) {
                    throw new CalcException("cosh-1 数值在[x>=1]");
                }

                result = Math.log(Math.sqrt(operand * operand - 1.0D) + operand);
                break;
            // Inverse hyperbolic tangent as ln√((1+x)/(1−x)), half of ln((1+x)/(1−x)); ±1 are
            // excluded because the quotient there becomes 0 or infinite.
            case 126:
                if (operand <= -1.0D || operand >= 1.0D) {
                    throw new CalcException("tanh-1 数值在(-1,1)间 错误");
                }

                result = Math.log(Math.sqrt((1.0D + operand) / (1.0D - operand)));
                break;
            case 127:
                result = Math.pow(2.0D, operand);
                break;
            // Base-2 logarithm as ln x / ln 2, so 8 gives about 3.
            case 129:
                if (operand == 0.0D) {
                    throw new CalcException("0没有对数:log 2");
                }

                result = divide(Math.log(operand), Math.log(2.0D));
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * appendOperator uses this count to compare how many "(" and ")" the expression holds.
     */
    public static int countChar(String text, char target) {
        char[] chars = text.toCharArray();
        int count = 0;

        for (int index = 0; index < chars.length; ++index) {
            if (chars[index] == target) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Maps a binary operator or parenthesis code to the exact text appendOperator writes into the
     * expression; endsWithOperator and the old-operator search in appendOperator match these same
     * strings. Unmapped codes give an empty string.
     */
    public static String operatorSymbol(int operator) {
        String symbol = "";
        switch (operator) {
            case 1:
                symbol = "+";
                break;
            case 2:
                symbol = "-";
                break;
            case 3:
                symbol = "×";
                break;
            case 4:
                symbol = "÷";
                break;
            case 7:
                symbol = "^";
                break;
            case 10:
                symbol = "EE";
                break;
            case 11:
                symbol = "(";
                break;
            case 12:
                symbol = ")";
                break;
            case 103:
                symbol = "Logx";
                break;
            case 116:
                symbol = " y root ";
                break;
            case 120:
                symbol = " y pow ";
                break;
            default:
                break;
        }

        return symbol;
    }

    // Checks whether the text inside the last parenthesis is a number
    public static boolean isNumericArgument(String text) {
        // Example: "2×(3.5)" reduces to "3.5" and is numeric, while "2×(3+4" reduces to "3+4" and
        // is not; text without parentheses is tested whole, and null or empty text gives false.
        boolean numeric = false;
        if (!TextUtils.isEmpty(text)) {
            int index = text.lastIndexOf("(");
            if (index != -1) {
                text = text.substring(index + 1);
            }

            index = text.indexOf(")");
            if (index != -1) {
                text = text.substring(0, index);
            }

            numeric = CalcUtils.isNumeric(text);
        }

        return numeric;
    }

    public static double subtract(double left, double right) {
        return left - right;
    }

    /**
     * Wraps an argument in the display name of a one-operand function. The angle suffix d or r is
     * read from the saved angle mode on every call and added only to trigonometric and hyperbolic
     * names, e.g. code 106 with "30" in degree mode gives "sind(30)". Code 128 writes a trailing
     * percent sign; an unknown code gives an empty string.
     */
    public static String formatFunction(int function, String argument) {
        String angleSuffix;
        if (CalcUtils.isDegMode(MyAppliction.getInstance().getBaseContext())) {
            angleSuffix = "d";
        } else {
            angleSuffix = "r";
        }

        String formatted = "";
        switch (function) {
            case 5:
                formatted = "sqr(" + argument + ")";
                break;
            case 6:
                formatted = "cube(" + argument + ")";
                break;
            case 104:
                formatted = "ln(" + argument + ")";
                break;
            case 105:
                formatted = "fact(" + argument + ")";
                break;
            case 106:
                formatted = "sin" + angleSuffix + "(" + argument + ")";
                break;
            case 107:
                formatted = "cos" + angleSuffix + "(" + argument + ")";
                break;
            case 108:
                formatted = "tan" + angleSuffix + "(" + argument + ")";
                break;
            case 109:
                formatted = "sinh" + angleSuffix + "(" + argument + ")";
                break;
            case 110:
                formatted = "cosh" + angleSuffix + "(" + argument + ")";
                break;
            case 111:
                formatted = "tanh" + angleSuffix + "(" + argument + ")";
                break;
            case 112:
                formatted = "powe(" + argument + ")";
                break;
            case 113:
                formatted = "powten(" + argument + ")";
                break;
            case 114:
                formatted = "sqrroot(" + argument + ")";
                break;
            case 115:
                formatted = "cuberoot(" + argument + ")";
                break;
            case 117:
                formatted = "Lg(" + argument + ")";
                break;
            case 118:
                formatted = "reciproc(" + argument + ")";
                break;
            case 121:
                formatted = "asin" + angleSuffix + "(" + argument + ")";
                break;
            case 122:
                formatted = "acos" + angleSuffix + "(" + argument + ")";
                break;
            case 123:
                formatted = "atan" + angleSuffix + "(" + argument + ")";
                break;
            case 124:
                formatted = "asinh(" + argument + ")";
                break;
            case 125:
                formatted = "acosh(" + argument + ")";
                break;
            case 126:
                formatted = "atanh(" + argument + ")";
                break;
            case 127:
                formatted = "powtwo(" + argument + ")";
                break;
            case 128:
                formatted = argument + "%";
                break;
            case 129:
                formatted = "Log2(" + argument + ")";
                break;
            default:
                break;
        }

        return formatted;
    }

    public static double multiply(double left, double right) {
        return left * right;
    }

    // Returns -1 when the product overflows
    public static double factorial(double number) {
        // 0 and 1 return 1 at once; otherwise the loop multiplies n·(n−1)·…·1 and stops only when
        // the counter reaches exactly 0, so the argument must be a non-negative whole number, e.g.
        // 5 gives 120. 170! still fits in a double, while 171! becomes positive infinity, which
        // exceeds Double.MAX_VALUE and returns −1.
        if (number != 0.0D && number != 1.0D) {
            double product;
            for (product = 1.0D; number != 0.0D; --number) {
                product *= number;
                if ("Infinity".equals(product) || product > Double.MAX_VALUE) {
                    return -1.0D;
                }
            }

            return product;
        } else {
            return 1.0D;
        }
    }

    /**
     * No zero check here; calculate throws for a ÷ zero divisor before calling, while other
     * callers get the floating-point infinity or NaN.
     */
    public static double divide(double dividend, double divisor) {
        return 1.0D * dividend / divisor;
    }

    private void setLastOperatorText(String text) {
        this.lastOperatorText = text;
    }

    /**
     * Names used only in log messages; unlike operatorSymbol it writes × as *, and any other code
     * as a space plus its number.
     */
    public static String operatorName(int operator) {
        String name = "";
        switch (operator) {
            case 1:
                name = "+";
                break;
            case 2:
                name = "-";
                break;
            case 3:
                name = "*";
                break;
            case 4:
                name = "÷";
                break;
            case 7:
                name = "^";
                break;
            case 11:
                name = "(";
                break;
            case 103:
                name = "Log";
                break;
            case 105:
                name = "!";
                break;
            case 106:
                name = "sin";
                break;
            default:
                name = " " + operator;
        }

        return name;
    }

    /**
     * Matches the strings operatorSymbol produces for binary operators and an open parenthesis, so
     * a closing parenthesis can tell whether an operand still has to be written before it.
     */
    private static boolean endsWithOperator(String text) {
        return text.endsWith("×") || text.endsWith("÷") || text.endsWith("+") || text.endsWith("-") || text.endsWith("EE") || text.endsWith("^") || text.endsWith(" y pow ") || text.endsWith("(") || text.endsWith(" y root ");
    }

    // Priority of an operator already on the stack
    public static int stackPriority(int operator) {
        // Together with incomingPriority this decides folding: an incoming operator is pushed only
        // if its incoming priority is strictly greater than this value for the top operator. + and
        // − tie at 2, so a second + folds the first; × and ÷ rank 5 here but 4 incoming, so 6÷2×3
        // folds to 3 before ×. An open parenthesis ranks 1, so anything entering above 1 stacks on
        // top of it.
        int priority = 2;
        switch (operator) {
            case 1:
            case 2:
                priority = 2;
                break;
            case 3:
                priority = 5;
                break;
            case 4:
                priority = 5;
                break;
            case 5:
                priority = 6;
                break;
            case 6:
                priority = 6;
                break;
            case 7:
                priority = 6;
                break;
            case 8:
                priority = 6;
                break;
            case 9:
                priority = 5;
                break;
            case 10:
                priority = 6;
                break;
            case 11:
                priority = 1;
                break;
            case 12:
                priority = 0;
                break;
            case 102:
                priority = 6;
                break;
            case 103:
                priority = 6;
                break;
            case 104:
                priority = 6;
                break;
            case 105:
                priority = 6;
                break;
            case 106:
                priority = 6;
                break;
            case 107:
                priority = 6;
                break;
            case 108:
                priority = 6;
                break;
            case 109:
                priority = 6;
                break;
            case 110:
                priority = 6;
                break;
            case 111:
                priority = 6;
                break;
            case 112:
                priority = 6;
                break;
            case 116:
                priority = 6;
                break;
            case 120:
                priority = 6;
                break;
            case 129:
                priority = 6;
                break;
            default:
                priority = 0;
        }

        return priority;
    }

    // Priority of an operator about to be pushed
    public static int incomingPriority(int operator) {
        // An open parenthesis enters at 7, above every stack priority, so it is always pushed;
        // code 119 enters at −2, below all, so it folds the whole stack. Operators at 6 on both
        // sides fold left to right, e.g. 2^3^2 becomes (2^3)^2 = 64. Codes missing from the switch
        // enter at 0.
        int priority = 2;
        switch (operator) {
            case 1:
            case 2:
                priority = 2;
                break;
            case 3:
                priority = 4;
                break;
            case 4:
                priority = 4;
                break;
            case 5:
                priority = 6;
                break;
            case 6:
                priority = 6;
                break;
            case 7:
                priority = 6;
                break;
            case 8:
                priority = 6;
                break;
            case 9:
                priority = 6;
                break;
            case 10:
                priority = 6;
                break;
            case 11:
                priority = 7;
                break;
            case 12:
                priority = 1;
                break;
            case 102:
                priority = 6;
                break;
            case 103:
                priority = 6;
                break;
            case 104:
                priority = 6;
                break;
            case 105:
                priority = 6;
                break;
            case 106:
                priority = 6;
                break;
            case 107:
                priority = 6;
                break;
            case 108:
                priority = 6;
                break;
            case 109:
                priority = 6;
                break;
            case 110:
                priority = 6;
                break;
            case 111:
                priority = 6;
                break;
            case 112:
                priority = 6;
                break;
            case 116:
                priority = 6;
                break;
            case 119:
                priority = -2;
                break;
            case 120:
                priority = 6;
                break;
            case 129:
                priority = 6;
                break;
            default:
                priority = 0;
        }

        return priority;
    }

    /**
     * Position of the lowest open parenthesis counted from the bottom, since Stack iterates bottom
     * first; −1 if none. evaluateStack only tests whether one exists.
     */
    private int indexOfOpenParen() {
        int index = 0;
        Iterator<Integer> iterator = this.operatorStack.iterator();

        while (iterator.hasNext()) {
            Integer operator = iterator.next();
            if (operator == 11) {
                return index;
            }

            ++index;
        }

        return -1;
    }

    /**
     * Applies a binary operator code to left, the operand taken from the stack, and right, the
     * newly entered one. ÷ throws on a zero divisor; EE scales left by a power of ten, e.g. 1.5 EE
     * 3 = 1500. An unknown code returns −1.
     */
    public double calculate(double left, double right, int operator) {
        double result;
        switch (operator) {
            case 1:
                result = add(left, right);
                break;
            case 2:
                result = subtract(left, right);
                break;
            case 3:
                result = multiply(left, right);
                break;
            case 4:
                if (right == 0.0D) {
                    throw new CalcException("除数不能为0");
                }

                result = divide(left, right);
                break;
            case 7:
                result = Math.pow(left, right);
                break;
            case 10:
                result = left * Math.pow(10.0D, right);
                break;
            // Returns the logarithm of left in base right as ln left / ln right, e.g. left 8 and
            // right 2 give about 3; a zero on either side throws.
            case 103:
                if (right == 0.0D || left == 0.0D) {
                    throw new CalcException("不能为0");
                }

                double logLeft = Math.log(left);
                double logRight = Math.log(right);
                AppFlags.debug("TAG", "tree log" + left + "(" + right + ")");
                result = divide(logLeft, logRight);
                break;
            // Takes the right-th root of left, working on |left| and restoring the sign, so left
            // −8 and right 3 give −2. An even root of a negative number throws, e.g. left −4 with
            // right 2.
            case 116:
                boolean negative = false;
                if (left < 0.0D) {
                    negative = true;
                }

                if (right % 2.0D == 0.0D && negative) {
                    throw new CalcException("负数没有平方根");
                }

                double exponent = divide(1.0D, right);
                result = Math.pow(Math.abs(left), exponent);
                if (negative) {
                    result = -result;
                }
                break;
            // Operands are swapped, so left 3 and right 2 give 2^3 = 8.
            case 120:
                result = Math.pow(right, left);
                break;
            default:
                result = -1.0D;
        }

        return result;
    }

    /**
     * Pushes or folds one binary operator with the operand entered before it. While the incoming
     * operator does not outrank the top of the stack, the top is popped and calculate folds it
     * with the popped left operand into the running operand; code 119 outranks nothing, so it
     * folds everything and then clears both stacks. With an empty operand stack nothing is pushed
     * or folded, so the first operand and operator must be pushed through the push methods
     * beforehand.
     */
    @Deprecated
    public double pressOperator(double operand, int operator) {
        boolean evaluated = false;
        if (operator == 119) {
            AppFlags.debug("TAG", "====>tree 按击的是等号:" + operand);
        }

        if (!this.operandStack.isEmpty()) {
            boolean noOperator;
            if (this.operatorStack.isEmpty()) {
                noOperator = true;
            } else {
                noOperator = false;
            }

            if (noOperator) {
                this.lastOperator = -1;
            } else {
                this.lastOperator = this.operatorStack.peek();
            }

            // The new operator and operand are pushed on the higher-priority break, or after the
            // loop when every operator folds away or the operands run out, so the operator waits
            // for its right operand (1 + 2 + 5 = gives 8).
            while (!this.operatorStack.isEmpty()) {
                int topOperator = this.peekOperator();
                if (this.operandStack.isEmpty()) {
                    break;
                }

                // Example: with 2 and + stacked, pressing × with 3 compares 4 against 2 and pushes
                // 3 and ×; a following 119 with 4 folds 3×4 = 12, then 2+12 = 14.
                if (incomingPriority(operator) > stackPriority(topOperator)) {
                    this.operandStack.push(String.valueOf(operand));
                    this.pushOperatorCode(operator);
                    evaluated = false;
                    break;
                }

                this.popOperator();
                double left = this.popOperand();
                operand = this.calculate(left, operand, topOperator);
                evaluated = true;
            }
            // Covers folding that emptied a stack before any higher-priority push, e.g. after 1 +
            // 2 the sum 3 is pushed back with the new +; code 119 is never pushed.
            if (operator != 119 && (this.operatorStack.isEmpty() || this.operandStack.isEmpty())) {
                this.pushOperand(operand);
                this.pushOperatorCode(operator);
            }

            // value only changes when something was folded, so a plain push keeps the previous
            // result.
            if (evaluated) {
                this.value = operand;
                this.valueText = String.valueOf(this.value);
            }
        }

        // Both stacks are cleared on 119 even when the operand stack was empty on entry.
        if (operator == 119) {
            this.operandStack.clear();
            this.operatorStack.clear();
        }

        return operand;
    }

    // Applies a span to the base text between each "Log" and its "("
    public CharSequence getExpression() {
        // Walks each log token; rest is the text after the base start just found, and offset is
        // where rest begins in the full expression, so span positions map back to it. Example: in
        // "Log2(8)+Log10(100)" the first pass styles "2" at 3–4, offset becomes 3, and the second
        // pass styles "10" at 11–13. The placeholder base x gets a LogxSpan, any other base a
        // MySpan; without a log token the plain string is returned.
        if (this.expression.contains(logToken)) {
            int offset = 0;
            String rest = this.expression;
            SpannableString styled = new SpannableString(this.expression);

            while (rest.contains(logToken)) {
                int logIndex = rest.indexOf(logToken);
                int baseStart = logIndex + 3;
                if (logIndex == -1) {
                    break;
                }

                rest = rest.substring(baseStart);
                int parenIndex = rest.indexOf("(");
                if (parenIndex != -1) {
                    if (rest.substring(0, parenIndex).equals(variableSymbol)) {
                        LogxSpan logxSpan = new LogxSpan(9, true);
                        styled.setSpan(logxSpan, baseStart + offset, baseStart + parenIndex + offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        MySpan span = new MySpan(9, true);
                        styled.setSpan(span, baseStart + offset, baseStart + parenIndex + offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                offset = this.expression.length() - rest.length();
            }

            return styled;
        } else {
            return this.expression;
        }
    }

    /**
     * Operands are stored as text; pushNumber does the same.
     */
    public void pushOperand(double operand) {
        this.operandStack.push(String.valueOf(operand));
    }

    /**
     * Writes a formatted function term such as "sinr(1)" at the end of the expression and
     * remembers it in lastToken.
     */
    public void appendTerm(int function, String argument) {
        argument = formatFunction(function, argument);
        this.lastToken = argument;
        this.expression += argument;
    }

    /**
     * Updates the display expression for an operator key. An oldOperator other than −1 means an
     * operator already written is swapped for this one; otherwise the operator is appended, with
     * operand written first unless replaceLast says it is already shown. isLog marks a pending log
     * term whose placeholder base or argument has to be filled or collapsed. Parentheses take
     * their own branch and clear lastOperatorText.
     */
    public void appendOperator(int operator, String operand, int oldOperator, boolean replaceLast, boolean isLog) {
        String symbol;
        int idx;
        if (oldOperator != -1) {
            if (TextUtils.isEmpty(this.expression)) return;
            String targetOp = operatorSymbol(oldOperator);
            symbol = operatorSymbol(operator);

            // A log term whose base is still the placeholder collapses to its bare argument before
            // the new symbol, e.g. "2+Logx(8)" with + becomes "2+8+"; a log with a real base just
            // gets the symbol appended. Without "(" after the token the expression is left
            // unchanged.
            if (isLog) {
                idx = this.expression.lastIndexOf(logToken);

                if (idx != -1) {
                    String sub = this.expression.substring(idx + 3);
                    String cur = null;
                    int paren = sub.indexOf("(");

                    if (paren != -1) {
                        cur = sub.substring(0, paren);
                        sub = sub.substring(paren + 1);
                        int close = sub.indexOf(")");

                        if (variableSymbol.equals(cur)) {
                            if (close != -1) {
                                operand = sub.substring(0, close);
                                this.expression = this.expression.substring(0, idx);
                                this.expression = this.expression + operand + symbol;
                            }
                        } else {
                            this.expression = this.expression + symbol;
                        }
                    }

                }
            } else if (operator == 103) {
                // Switching to Logx discards everything written so far and starts a new term from
                // operand.
                this.expression = symbol + "(" + operand + ")";
            } else {
                // Cuts at the last occurrence of the old symbol and writes the new one, e.g. "3+"
                // with + swapped for × becomes "3×"; if the old symbol is absent nothing changes.
                idx = this.expression.lastIndexOf(targetOp);

                if (idx != -1) {
                    this.expression = this.expression.substring(0, idx);
                    this.expression = this.expression + symbol;
                }
            }

            this.setLastOperatorText(symbol);
        } else {
            symbol = operatorSymbol(operator);
            if (operator == 103) {
                // A Logx replacing the last entry keeps the expression through the last written
                // operator symbol, e.g. "2+5" after + becomes "2+Logx(5)"; with no symbol recorded
                // the whole expression becomes the new term.
                if (replaceLast) {
                    if (TextUtils.isEmpty(this.lastOperatorText)) {
                        this.expression = symbol + "(" + operand + ")";
                    } else {
                        idx = this.expression.lastIndexOf(this.lastOperatorText);
                        this.expression = this.expression.substring(0, idx + this.lastOperatorText.length());
                        this.expression = this.expression + symbol + "(" + operand + ")";
                    }
                } else if (isLog) {
                    if (this.expression.contains(variableSymbol)) {
                        this.expression = this.expression.replace(variableSymbol, operand);
                    } else {
                        idx = this.expression.lastIndexOf("Log");

                        if (idx != -1) {
                            String str = this.expression.substring(idx + 3, this.expression.length());
                            int k = str.indexOf("(");

                            if (k != -1) {
                                // Only the base after the last "Log" is replaced.
                                this.expression = this.expression.substring(0, idx + 3) + operand + str.substring(k);
                            }

                            idx = this.expression.lastIndexOf("(");

                            if (idx != -1) {
                                str = this.expression.substring(idx + 1, this.expression.length());
                                k = str.indexOf(")");

                                if (k != -1) {
                                    // Only the argument in the last parentheses is replaced.
                                    this.expression = this.expression.substring(0, idx + 1) + this.getResult() + str.substring(k);
                                }
                            }
                        }
                    }
                } else {
                    // Otherwise a new term is appended, e.g. "2+" with 5 becomes "2+Logx(5)".
                    this.expression = this.expression + symbol + "(" + operand + ")";
                }

                this.setLastOperatorText(symbol);
            } else if (operator != 11 && operator != 12) {
                // replaceLast means the operand is already displayed, so only the symbol is added;
                // otherwise operand and symbol are appended, e.g. "2+" with 3 and × becomes
                // "2+3×".
                if (replaceLast) {
                    this.expression = this.expression + symbol;
                    this.setLastOperatorText(symbol);
                } else {
                    if (isLog) {
                        this.expression = this.expression.replace(variableSymbol, operand);
                        this.expression = this.expression + symbol;
                    } else {
                        this.expression = this.expression + operand + symbol;
                    }

                    this.setLastOperatorText(symbol);
                }
            } else {
                // An open parenthesis is not written directly after a closing one.
                if (operator == 11) {
                    if (!this.expression.endsWith(")")) {
                        this.expression = this.expression + "(";
                    }
                } else if (this.expression.contains("(")) {
                    // If the last group is not a plain number and some "(" is unclosed, an
                    // expression ending in an operator first gets operand, e.g. "2×(3+" with 4
                    // becomes "2×(3+4)" and lastToken becomes "(3+4)"; otherwise only ")" is
                    // added. A plain-number group such as "2×(5" just gets ")" and lastToken
                    // becomes the whole expression.
                    if (!isNumericArgument(this.expression)) {
                        int closeCount = countChar(this.expression, ')');
                        int openCount = countChar(this.expression, '(');
                        if (closeCount < openCount) {
                            if (endsWithOperator(this.expression)) {
                                this.expression = this.expression + operand + ")";
                                idx = this.expression.lastIndexOf("(");
                                if (idx != -1) {
                                    this.lastToken = this.expression.substring(idx, this.expression.length());
                                }
                            } else {
                                this.expression = this.expression + ")";
                            }
                        }
                    } else if (countChar(this.expression, ')') < countChar(this.expression, '(')) {
                        this.expression = this.expression + ")";
                        this.lastToken = this.expression;
                    }
                } else {
                    // With no "(" anywhere, the expression and operand are wrapped as one group,
                    // e.g. "2+" with 3 becomes "(2+3)".
                    this.expression = "(" + this.expression + operand + ")";
                }

                // Clearing the symbol means a following Logx with replaceLast rewrites the whole
                // expression.
                this.setLastOperatorText("");
            }
        }

    }

    /**
     * The empty-target check matters because String.replace with an empty target inserts the
     * replacement between every character.
     */
    public void replaceTerm(String replacement, String target) {
        if (!TextUtils.isEmpty(target)) {
            this.expression = this.expression.replace(target, replacement);
        }

    }

    /**
     * In replace mode every occurrence of target is swapped for text, or text becomes the whole
     * expression when it is empty; otherwise text is appended. Either way text becomes lastToken.
     */
    public void updateTerm(String text, String target, boolean replace) {
        if (replace) {
            if (TextUtils.isEmpty(this.expression)) {
                this.expression = text;
            } else {
                this.expression = this.expression.replace(target, text);
            }
        } else {
            this.expression += text;
        }

        this.lastToken = text;
    }

    /**
     * Edits the expression for two kinds of input. With isVariable, variableValue is written as a
     * log base: first by replacing the x placeholder or the base after the last log token, then on
     * later keystrokes by replacing the previously written base held in pendingVariable. Without
     * isVariable it empties pendingVariable and behaves like updateTerm.
     */
    public void updateFunctionTerm(String text, String target, boolean replace, boolean isVariable, String variableValue) {
        int logIndex;
        String afterLog;
        if (isVariable) {
            if (TextUtils.isEmpty(this.pendingVariable)) {
                if (this.expression.contains(variableSymbol)) {
                    this.expression = this.expression.replace(variableSymbol, variableValue);
                } else {
                    logIndex = this.expression.lastIndexOf(logToken);
                    if (logIndex != -1) {
                        afterLog = this.expression.substring(logIndex + 3, this.expression.length());
                        int parenIndex = afterLog.indexOf("(");
                        if (parenIndex != -1) {
                            // Only the base after the last "Log" is replaced.
                            this.expression = this.expression.substring(0, logIndex + 3) + variableValue + afterLog.substring(parenIndex);
                        }
                    }
                }
            } else {
                // Only the previous value right after the last "Log" is replaced.
                logIndex = this.expression.lastIndexOf(logToken) + 3;
                // Example: "Log2(8)" with pendingVariable "2" and variableValue "25" becomes
                // "Log25(8)"; if the old base is no longer at that spot nothing changes.
                if (this.expression.startsWith(this.pendingVariable, logIndex)) {
                    this.expression = this.expression.substring(0, logIndex) + variableValue
                            + this.expression.substring(logIndex + this.pendingVariable.length());
                }
            }

            // Recorded even when no replacement happened, so the next keystroke searches for this
            // value.
            this.pendingVariable = variableValue;
        } else {
            this.pendingVariable = "";
            if (replace) {
                if (TextUtils.isEmpty(this.expression)) {
                    this.expression = text;
                } else {
                    this.expression = this.expression.replace(target, text);
                }
            } else {
                this.expression += text;
            }

            this.lastToken = text;
        }

    }

    /**
     * Dispatches an operator key: 119 and 12 may need to resolve parentheses, and every other code
     * goes to pressOperator. For 119 with no stacked parenthesis pressOperator does the work; with
     * one, every operator is popped with one operand each, binary operators fold into operand and
     * parentheses are dropped. For 12 operators fold only back to the nearest open parenthesis,
     * which is removed; the closing code is not pushed here.
     */
    public double evaluateStack(double operand, int operator) {
        if (operator == 119) {
            int parenIndex = this.indexOfOpenParen();
            if (parenIndex == -1) {
                AppFlags.debug("TAG", "tree 没有发现括号:" + operand);
                return this.pressOperator(operand, operator);
            } else if (!this.operatorStack.isEmpty()) {
                while (!this.operatorStack.isEmpty()) {
                    operator = this.operatorStack.pop();
                    if (this.operandStack.isEmpty()) {
                        return operand;
                    }

                    double left = this.popOperand();
                    // For a parenthesis the operand popped with it is discarded rather than
                    // folded; lastOperator then takes the next operator below unless that is
                    // another parenthesis or the stack is empty (−2).
                    if (operator == 11) {
                        if (this.peekOperator() != 11) {
                            AppFlags.debug("TAG", "tree peek 不是左括号");
                            if (this.peekOperator() != -2) {
                                this.lastOperator = this.peekOperator();
                            }
                        } else {
                            AppFlags.debug("TAG", "tree peek 还是左括号");
                        }
                    } else {
                        operand = this.calculate(left, operand, operator);
                    }
                }

                return operand;
            } else {
                return operand;
            }
        } else if (operator == 12) {
            AppFlags.debug("TAG", "tree 右括号触发");
            if (this.operatorStack.isEmpty()) {
                return operand;
            } else {
                while (!this.operatorStack.isEmpty()) {
                    operator = this.operatorStack.pop();
                    AppFlags.debug("TAG", "tree 出栈符号:" + operatorName(operator));
                    if (this.operandStack.isEmpty()) {
                        return operand;
                    }

                    double left = this.popOperand();
                    // Reaching the open parenthesis ends the group and discards the operand popped
                    // with it, leaving the operators below for later keys. Example: with 2, ×, a
                    // parenthesis, 3 and + stacked, closing with 4 folds 3+4 = 7 and returns 7,
                    // leaving 2 and × pending.
                    if (operator == 11) {
                        return operand;
                    }

                    this.lastOperator = operator;
                    operand = this.calculate(left, operand, operator);
                }

                return operand;
            }
        } else {
            return this.pressOperator(operand, operator);
        }
    }

    /**
     * Returns resultText, which setResultText sets and clearPendingTerm empties.
     */
    public String getPendingTerm() {
        return this.resultText;
    }

    /**
     * Stores a result and saves its text through CalcUtils.saveResult.
     */
    public void setResult(double newValue) {
        this.value = newValue;
        this.valueText = String.valueOf(this.value);
        CalcUtils.saveResult(MyAppliction.getInstance().getBaseContext(), this.valueText);
    }

    /**
     * Same push as pushOperatorCode, plus a log of the stack priority.
     */
    public void pushOperator(int operator) {
        AppFlags.info("TAG", "tree 压入栈：" + stackPriority(operator));
        this.operatorStack.push(operator);
    }


    public void setResultText(String text) {
        this.resultText = text;
    }

    public void clearPendingTerm() {
        this.resultText = "";
    }

    public void pushNumber(double value) {
        this.operandStack.push(String.valueOf(value));
    }

    public void pushOperatorCode(int operator) {
        this.operatorStack.push(operator);
    }

    /**
     * Keeps an error message as the value text with a numeric value of 0, and saves that message
     * the way setResult saves a result.
     */
    public void setError(String text) {
        this.valueText = text;
        this.value = 0.0D;
        CalcUtils.saveResult(MyAppliction.getInstance().getBaseContext(), text);
    }

    public String getLastTerm() {
        return this.lastToken;
    }

    public void setLastOperator(int operator) {
        this.lastOperator = operator;
    }


    public void clearExpression() {
        this.expression = "";
    }

    public double getResult() {
        return this.value;
    }

    /**
     * Gives −2 on an empty stack, the sentinel evaluateStack checks; popOperator and
     * getPreviousOperator use −1 instead.
     */
    public int peekOperator() {
        return this.operatorStack.isEmpty() ? -2 : this.operatorStack.peek();
    }

    public int popOperator() {
        return this.operatorStack.isEmpty() ? -1 : this.operatorStack.pop();
    }

    /**
     * An empty stack reads as 0.0.
     */
    public double popOperand() {
        return this.operandStack.isEmpty() ? 0.0D : CalcUtils.parseDouble(this.operandStack.pop());
    }

    public void clearEntry() {
        this.value = 0.0D;
        this.valueText = "0";
    }

    /**
     * Unlike popOperand this has no empty check; Stack.peek then throws EmptyStackException, so
     * call it only while an operand is stacked.
     */
    public double getBaseValue() {
        return CalcUtils.parseDouble(this.operandStack.peek());
    }


    public boolean isOperandStackEmpty() {
        return this.operandStack.isEmpty();
    }


    public boolean isOperatorStackEmpty() {
        return this.operatorStack.isEmpty();
    }

    /**
     * True when × or ÷ is on top of the operator stack.
     */
    public boolean isMulOrDivPending() {
        int topOperator = this.peekOperator();
        return topOperator == 3 || topOperator == 4;
    }

    public void clearFunctionState() {
        this.lastToken = "";
    }

    public void clearBaseTerm() {
        this.pendingVariable = "";
    }

    public String getBaseTerm() {
        return this.pendingVariable;
    }

    /**
     * Returns the engine to its start state; resultText and lastOperand keep their values.
     */
    public void reset() {
        this.operandStack.clear();
        this.operatorStack.clear();
        this.lastOperator = -1;
        this.valueText = "0";
        this.value = 0.0D;
        this.expression = "";
        this.errorFlag = false;
        this.lastToken = "";
        this.pendingVariable = "";
        this.lastOperatorText = "";
    }


    public int getLastOperator() {
        return this.lastOperator;
    }

    /**
     * True when the last operator is one of the one-operand codes 5, 6, 106–115 or 118.
     */
    public boolean isLastUnary() {
        boolean matches;
        if (this.lastOperator != 5 && this.lastOperator != 6 && this.lastOperator != 112 && this.lastOperator != 113 && this.lastOperator != 118 && this.lastOperator != 115 && this.lastOperator != 114 && this.lastOperator != 106 && this.lastOperator != 107 && this.lastOperator != 108 && this.lastOperator != 109 && this.lastOperator != 110 && this.lastOperator != 111) {
            matches = false;
        } else {
            matches = true;
        }

        return matches;
    }


    /**
     * True for the binary codes 1, 2, 3, 4, 7, 10, 103, 116 and 120.
     */
    public boolean isLastBinary() {
        boolean matches;
        if (this.lastOperator != 1 && this.lastOperator != 3 && this.lastOperator != 2 && this.lastOperator != 4 && this.lastOperator != 7 && this.lastOperator != 116 && this.lastOperator != 10 && this.lastOperator != 103 && this.lastOperator != 120) {
            matches = false;
        } else {
            matches = true;
        }

        return matches;
    }

    /**
     * True when nothing is pending on the stacks, so the display holds a finished result.
     */
    public boolean hasResult() {
        return this.operatorStack.isEmpty() && this.operandStack.isEmpty();
    }

    /**
     * True right after a one-operand function or a percent wrote its term.
     */
    public boolean isFunctionResult() {
        return !TextUtils.isEmpty(this.lastToken);
    }

    /**
     * True when the expression ends with a closed group.
     */
    public boolean isBracketResult() {
        return this.expression.endsWith(")");
    }

    public void setExpression(String text) {
        this.expression = text;
    }

    public void setLastOperand(double operand) {
        this.lastOperand = operand;
    }

    /**
     * The operator pushed by the previous key, or −1 when none is pending.
     */
    public int getPreviousOperator() {
        return this.operatorStack.isEmpty() ? -1 : this.operatorStack.peek();
    }

    /**
     * Takes back the previous operator and its left operand, so a new operator replaces it.
     */
    public void removePreviousOperator() {
        this.popOperator();
        this.popOperand();
    }

    public void logStack() {
        this.logOperatorStack();
        this.logOperandStack();
    }

    public void logExpression() {
        AppFlags.debug("TAG", "tree expression:" + this.expression);
    }

    /**
     * Lists operators bottom to top, since Stack iterates from the bottom, using operatorName.
     */
    public void logOperatorStack() {
        StringBuilder builder = new StringBuilder();

        for (Iterator<Integer> iterator = this.operatorStack.iterator(); iterator.hasNext(); ) {
            Integer code = iterator.next();
            builder.append(" " + CalcEngine.operatorName(code));
        }

        AppFlags.debug("TAG", "tree 栈内操作符号数据:" + builder.toString());
    }


    /**
     * Lists operands bottom to top as their stored text.
     */
    public void logOperandStack() {
        StringBuilder builder = new StringBuilder();

        for (Iterator<String> iterator = this.operandStack.iterator(); iterator.hasNext(); ) {
            String val = iterator.next();
            builder.append(" " + val);
        }

        AppFlags.debug("TAG", "tree 栈内数据:" + builder.toString());
    }
}
