/*
 * Static helpers for a calculator screen: turning typed display text into doubles and back,
 * formatting results in plain or scientific form for portrait or landscape, and storing settings
 * and a memory value in SharedPreferences. The decimal mode comes from
 * MyAppliction.getInstance().isDotDecimal(). In dot mode ',' groups digits and '.' is the decimal
 * point; in comma mode the roles swap, and parsing, validation and formatting all follow this
 * flag. formatExpression normalizes text with normalizeInput and checks it with isNumeric, then
 * routes to formatDisplayNumber for a double or formatDisplayString for typed digits.
 * formatDisplayNumber chooses scientific output (formatLocalized with buildExponentPattern)
 * outside its display range and plain output (formatAuto with buildPattern) inside it. Widths
 * depend on orientation from isLandscape and on the static MainActivity fields keypadLayout,
 * maxDisplayValue and minDisplayValue.
 */
package com.pridelin.calculate.Utils;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.pridelin.calculate.MainActivity;
import com.pridelin.calculate.MyAppliction;
import com.pridelin.calculate.R;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 计算器工具类
 *
 */
public class CalcUtils {

    private static String languageNameKey = "language_name";

    private static String languagePrefsName = "language_settings";

    /**
     * Preference file that holds the degree mode, the saved result and the auto-close, back,
     * vibrator, touch-tone, comma and show-exp flags; the music flag is kept apart in myPrefsName.
     */
    private static String settingsPrefsName = "settings";

    private static String degModeKey = "isDeg";

    private static String resultKey = "result";

    private static String myPrefsName = "my_settings";

    private static String musicKey = "is_on_music";
    /**
     * clearMemory wipes this whole file, so any other key placed in it is lost on clear as well.
     */
    public static String memoryPrefsName = "memory";

    private static String memoryKey = "mem";

    private static String autoCloseKey = "is_auto_close";

    private static String showBackKey = "is_show_back";

    private static String vibratorKey = "is_show_Vibrator";  //震动

    /**
     * Returns the double for the display text input, reusing the already computed value whenever
     * the text is only a rounded or formatted view of it, so the full precision survives;
     * otherwise it parses the text.
     */
    public static double resolveValue(String input, double value) {

        if (TextUtils.isEmpty(input)) {
            // Empty or null text always yields 0, whatever value was passed.
            value = 0.000000000000;
        } else {
            if (!Double.isNaN(value)) {
                // String.valueOf uses E notation only for very large or very small magnitudes; in
                // that case the text is compared against both landscape and portrait exponent
                // patterns, because it may have been formatted for either orientation.
                if (String.valueOf(value).contains("E")) {
                    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.CHINA);
                    decimalFormat.applyLocalizedPattern(CalcUtils.buildExponentPattern(value, true, true));
                    if (decimalFormat.format(value).equals(input)) {
                        return value;
                    }
                    decimalFormat.applyLocalizedPattern(CalcUtils.buildExponentPattern(value, true, false));
                    if (decimalFormat.format(value).equals(input)) {
                        return value;
                    }
                }
                // Compares the plain value against the text with its last character dropped, since
                // that last digit may be rounded. For example, 0.1234567891 has a plain string 12
                // long; for the input "0.12345679" both prefixes are "0.1234567", so the stored
                // value is kept.
                if (value != 0.000000000000) {
                    String strDoubleValue = toPlainString2(value);
                    int len = strDoubleValue.length();
                    if (len > 9 && len >= input.length()) {
                        String strFirst = strDoubleValue.substring(0, input.length() - 1);
                        String strSecond = input.substring(0, input.length() - 1);
                        // An input of one character leaves strSecond empty, so the text is parsed
                        // below instead.
                        if (!TextUtils.isEmpty(strSecond)) {
                            if (!strFirst.equals(strSecond)) {
                                value = parseDouble(input);
                            }
                            return value;
                        }
                    }
                }
            }
            // Reached for NaN, zero, short values or no match; parseDouble returns 0 for text it
            // cannot parse.
            value = parseDouble(input);
        }
        return value;
    }

    /**
     * Looks up the framework dimension by name and returns 0 when the resource id is not found.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Adding 0.5 before truncation rounds positive results, e.g. 14sp at scale 2.625 gives 36.75 +
     * 0.5, which truncates to 37.
     */
    public static int spToPx(Context context, float spValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    /**
     * Whole numbers go through formatInteger, which gives no ".0", no grouping and no exponent;
     * any other value uses String.valueOf and may come out in E notation.
     */
    public static String formatNumber(double num) {
        if (num % 1 == 0) {
            return formatInteger(num);
        }
        return String.valueOf(num);
    }

    /**
     * Gives the ungrouped text with up to 15 or 8 fraction digits, using Locale.CHINA so the point
     * is '.'; buildPattern only measures its integer part, and the flag it receives is the
     * landscape flag.
     */
    private static String formatPattern(double resolved, boolean isDecimalSeparator) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.CHINA);
        decimalFormat.applyLocalizedPattern(isDecimalSeparator ? "####.###############" : "####.########");
        return decimalFormat.format(resolved);
    }

    /**
     * Builds a DecimalFormat pattern whose fraction digits fill the width left after the integer
     * part: 16 in landscape or 9 in portrait. For example, in portrait 123.456 splits into "123"
     * and "456", so 9 - 3 = 6 gives "#,###.######". For -123.456 the minus sign makes slices[0]
     * "-123", and the +1 restores the same six digits.
     */
    private static String buildPattern(double resolved, boolean isDotDecimalSeparator, boolean isLandscape) {
        String resolvedPattern = formatPattern(resolved, isLandscape);
        String[] slices = resolvedPattern.split("\\.");
        String pattern = isDotDecimalSeparator ? "#,###." : "#.###,";
        int maxLen = isLandscape ? 16 : 9;
        int integerDigits = maxLen;
        boolean negative = resolved < 0;
        if (slices.length == 2 && !TextUtils.isEmpty(slices[0]) && !TextUtils.isEmpty(slices[1])) {
            int removeLen = integerDigits - slices[0].length();
            removeLen = negative ? removeLen + 1 : removeLen;
            if (removeLen > 0) {
                for (int i = 0; i < removeLen; i++) {
                    pattern += "#";
                }
            } else {
                // The integer part already fills the width, so the trailing separator is cut and
                // no fraction digits are shown.
                pattern = pattern.substring(0, pattern.length() - 1);
            }
        } else if (slices.length == 1) {
            pattern = isDotDecimalSeparator ? "#,###,###,###,###,###" : "#.###.###.###.###.###";
        } else {
            if (isDotDecimalSeparator) {
                pattern = isLandscape ? "#,###.###############" : "#,###.########";
            } else {
                pattern = isLandscape ? "#.###,###############" : "#.###,########";
            }
        }
        return pattern;
    }

    /**
     * Uses the same portrait and landscape limits as formatDisplayNumber, but a value exactly at
     * the minimum counts as scientific here, because this check uses <= where formatDisplayNumber
     * uses <.
     */
    static String formatResult(Context context, double value, boolean isLandscape) {
        double maxDisplayValue = isLandscape ? 9999999999999999.000000000000 : 1000000000.00000000;
        double minDisplayValue = isLandscape ? 0.00000000000000100 : 0.00000001000;
        boolean displayed = Math.abs(value) >= maxDisplayValue || (Math.abs(value) <= minDisplayValue && Math.abs(value) > 0);
        String displayValue;
        if (displayed) {
            displayValue = formatLocalized(context, value, isLandscape);
        } else {
            if ((value % 1) == 0) {
                // Integers from -999 to -1 need no grouping, so the int cast prints them, e.g.
                // "-42". Positive integers and integers at or below -1000 go through the grouping
                // formatter.
                displayValue = value < 0 && value > -1000 ? String.valueOf((int) value) : formatAuto(context, value, isLandscape);
            } else {
                displayValue = formatAuto(context, value, isLandscape);
            }
        }
        return displayValue;
    }

    /**
     * Turns display text back into parseable numeric text: upper-case E, no grouping separators,
     * negative exponents expanded, no redundant zero after a minus sign and no spaces. Empty or
     * null input is returned unchanged.
     */
    public static String normalizeInput(Context context, String input) {
        String value = input;

        if (!TextUtils.isEmpty(value)) {
            value = value.contains("e") ? value.replace("e", "E") : value;
            if (!MyAppliction.getInstance().isDotDecimal()) {
                // In comma mode '.' is only a grouping mark, so it is removed; in dot mode ',' is
                // the grouping mark.
                value = value.contains(".") ? value.replace(".", "") : value;
            } else {
                value = input.contains(",") ? value.replace(",", "") : value;
            }
            // BigDecimal needs '.', so in comma mode the decimal comma becomes a dot before
            // expansion and is switched back afterwards. For example, in dot mode "1.5e-3" becomes
            // "1.5E-3" and then "0.0015"; expansion happens only if isNumeric accepts the text.
            if (input.contains("e-")) {
                if (!MyAppliction.getInstance().isDotDecimal() && value.contains(",")) {
                    value = value.replace(",", ".");
                }
                value = value.replace("e-", "E-");
                if (isNumeric(value)) {
                    value = new BigDecimal(value).toPlainString();
                }
                if (!MyAppliction.getInstance().isDotDecimal() && value.contains(".")) {
                    value = value.replace(".", ",");
                }
            }

            // The same expansion for text that already carried an upper-case negative exponent.
            if (input.contains("E-")) {
                if (!MyAppliction.getInstance().isDotDecimal() && value.contains(",")) {
                    value = value.replace(",", ".");
                }
                if (isNumeric(value)) {
                    value = new BigDecimal(value).toPlainString();
                }
                if (!MyAppliction.getInstance().isDotDecimal() && value.contains(".")) {
                    value = value.replace(".", ",");
                }
            }

            // With a decimal separator present, the zero is removed only when the integer part,
            // including its sign, is longer than 2. So "-012.5" becomes "-12.5", while "-0.5"
            // stays. Without a separator, text longer than 2 and without '(' is changed, e.g.
            // "-05" becomes "-5".
            if (input.contains("-0")) {
                boolean flag = input.contains(MyAppliction.getInstance().isDotDecimal() ? "." : ",");
                if (flag) {
                    String strRegex = MyAppliction.getInstance().isDotDecimal() ? "\\." : ",";
                    int len = value.split(strRegex)[0].length();
                    if (len > 2) {
                        value = value.replace("-0", "-");
                    }
                } else if (!input.contains("(") && input.length() > 2) {
                    value = value.replace("-0", "-");
                }
            }

            value = input.contains(" ") ? value.replace(" ", "") : value;
        } else {
            value = input;
        }
        return value;
    }

    /**
     * Produces the text to show for input. If the text still matches resolved and isDisplay is
     * false, resolved is reformatted directly. Otherwise the text is normalized; non-numeric text
     * such as an expression is returned normalized, and numeric text is reformatted below.
     */
    public static String formatExpression(Context context, String input, double resolved, boolean isDisplay) {
        String strExpression = input;
        if (TextUtils.isEmpty(input)) {
            // Empty text is shown as "0".
            strExpression = "0";
        } else if (matchesDisplay(context, resolved, input) && !isDisplay) {
            if (resolved != 0) {
                strExpression = CalcUtils.formatDisplayNumber(context, resolved);
            }
        } else {
            boolean isNeedDisplay = false;
            String strNumber;
            strExpression = normalizeInput(context, input);
            if (isNumeric(strExpression)) {
                resolved = parseDouble(strExpression);
                // When isDisplay is false the parsed number is always reformatted. When it is
                // true, the typed digits are kept unless the value lies outside MainActivity's
                // display range or carries an exponent.
                if (!isDisplay) {
                    isNeedDisplay = true;
                } else {
                    // && binds tighter than ||, so the test reads: too large, OR (too small AND
                    // non-zero), OR contains E.
                    if (Math.abs(resolved) >= MainActivity.maxDisplayValue || Math.abs(resolved) <= MainActivity.minDisplayValue && resolved != 0 || strExpression.contains("E")) {
                        strExpression = CalcUtils.toPlainString2(parseDouble(strExpression));
                        isNeedDisplay = true;
                    }
                }
                Log.e("TAG", "tree isNeedDisplay:" + isNeedDisplay);
                if (isNeedDisplay) {
                    strNumber = CalcUtils.formatDisplayNumber(context, resolved);
                } else {
                    // formatDisplayString keeps the typed digits, such as a trailing separator,
                    // instead of reformatting the double.
                    strNumber = CalcUtils.formatDisplayString(context, strExpression);
                }
                // Display text uses a lower-case e for exponents.
                strExpression = strNumber.contains("E") ? strNumber.replace("E", "e") : strNumber;
            }
        }

        return strExpression;
    }

    /**
     * Stored values are written with String.valueOf and so always use '.'; in comma mode this
     * converts them so that isNumeric and parseDouble, which follow the current mode, accept them.
     */
    public static String toLocalDecimal(String value) {
        String result = value;
        if (!MyAppliction.getInstance().isDotDecimal()) {
            result = value.replace(".", ",");
        }
        return result;
    }


    /**
     * Does nothing before Lollipop; setStatusBarColor takes a color value, so colorId must be a
     * resolved color and not a resource id.
     */
    public static void applyStatusBarColor(Activity activity, int colorId) {
        int version = Build.VERSION.SDK_INT;
        if (version < Build.VERSION_CODES.LOLLIPOP) return;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(colorId);
    }

    /**
     * Reads the stored text, converts it to the current separator, treats empty or invalid text as
     * 0, adds the addend and writes it back with String.valueOf. For example, "2.5" in comma mode
     * becomes "2,5", parses to 2.5, and 2.5 + 1 is stored as "3.5". commit writes synchronously.
     */
    public static void addToMemory(Context context, double addend) {
        SharedPreferences prefs = context.getSharedPreferences(memoryPrefsName, Context.MODE_PRIVATE);
        String mem = prefs.getString(memoryKey, "0");
        mem = toLocalDecimal(mem);
        mem = TextUtils.isEmpty(mem) ? "0" : mem;
        double memory = isNumeric(mem) ? parseDouble(mem) : 0;
        memory = memory + addend;
        prefs.edit().putString(memoryKey, String.valueOf(memory)).commit();
    }

    /**
     * Read back by isDegMode, which returns false when the key was never written.
     */
    public static void setDegMode(Context context, boolean deg) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(degModeKey, deg).commit();
    }

    /**
     * Reflects the default locale's decimal symbol and is independent of the app's isDotDecimal
     * flag used elsewhere in this class.
     */
    public static boolean isDotDecimalSeparator() {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols dfs = decimalFormat.getDecimalFormatSymbols();
        char point = dfs.getDecimalSeparator();
        return '.' == point;
    }

    /**
     * Tells whether display text still represents num. Empty text or a zero num always gives
     * false. When both are whole numbers they must be exactly equal. Otherwise String.valueOf(num)
     * and the text are compared over the shorter length, e.g. 3.14159 against "3.14" matches. As a
     * last resort the text is compared with the formatted result for the other orientation.
     */
    public static boolean matchesDisplay(Context context, double num, String value) {
        boolean matchesDisplay = false;
        String strFirst;
        String strSecond;
        if (!TextUtils.isEmpty(value) && num != 0) {
            if (isNumeric(value)) {
                double d = parseDouble(value);
                // A whole-number text with a fractional num falls through to the prefix
                // comparison.
                if (d % 1d == 0) {
                    if (num % 1d == 0) {
                        matchesDisplay = d == num;
                        return matchesDisplay;
                    }
                }
            }
            strFirst = String.valueOf(num);
            int len = strFirst.length();
            int cut = len > value.length() ? value.length() : len;
            strFirst = strFirst.substring(0, cut);
            strSecond = value.substring(0, cut);
            matchesDisplay = strFirst.equals(strSecond);
            if (!matchesDisplay) {
                matchesDisplay = matchesLocaleFree(context, num, value);
            }
        }
        return matchesDisplay;
    }

    /**
     * Converts dp to pixels, but in landscape with a height of at least 1080 and a density below 3
     * the density is raised to 3. For example, 10dp at density 2 then becomes 30px instead of 20.
     */
    public static int dpToPxScaled(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        boolean is1080pTablet = CalcUtils.isLandscape(context) && context.getResources().getDisplayMetrics().heightPixels >= 1080 && density < 3;
        if (is1080pTablet) {
            density = 3;
        }
        return (int) (dp * density + 0.5f);
    }

    /**
     * Counts the digits a display text occupies. ±1e16, the text formatDisplayString shows near
     * 1e16, counts as 16. Exponent text counts the exponent plus the digits before the point, e.g.
     * "1.5e3" gives 3 + 1 = 4. Other text counts only digits and E/e, so "-12,345" gives 5.
     */
    public static int countSignificantDigits(String value) {
        int countDigits = 0;
        if (!TextUtils.isEmpty(value)) {
            if ("1e16".equalsIgnoreCase(value) || "-1e16".equals(value)) {
                countDigits = 16;
            } else if ((value.contains("E") || value.contains("e"))) {
                String strValue = value.contains("e") ? value.replace("e", "E") : value;
                String[] valueList = strValue.split("E");
                if (valueList.length >= 2) {
                    // Integer.valueOf throws NumberFormatException if the exponent part is not a
                    // plain integer.
                    countDigits = countDigits + Integer.valueOf(valueList[1]);
                    countDigits = strValue.contains(".") ? (countDigits + strValue.split("\\.")[0].length()) : (countDigits + valueList[0].length());
                }
            } else {
                char[] left = value.toCharArray();
                for (char ch : left) {
                    if ((ch >= '0' && ch <= '9') || (ch == 'E' || ch == 'e')) {
                        ++countDigits;
                    }
                }
            }
        }
        return countDigits;
    }

    /**
     * Sixteen '#' with no point prints the number ungrouped with no fraction, e.g. 1234567.0
     * becomes "1234567"; any fraction would be rounded away by DecimalFormat.
     */
    public static String formatInteger(double resolvedValue) {
        DecimalFormat formater = (DecimalFormat) NumberFormat.getInstance(Locale.CHINA);
        formater.applyLocalizedPattern("################");

        return formater.format(resolvedValue);
    }

    /**
     * Builds a scientific pattern whose mantissa fraction digits are 14 (landscape) or 7
     * (portrait) minus the length of the exponent text, plus one for a negative value. For
     * example, in portrait 1.5E10 has exponent "10", so 7 - 2 = 5 gives "#.#####E0"; for 2.5E-9
     * the exponent "-9" also counts 2.
     */
    private static String buildExponentPattern(double resolved, boolean isDotDecimalSeparator, boolean isLandscape) {
        // In comma mode the pattern is applied as a localized German pattern, so ',' is its
        // decimal point.
        String pattern = isDotDecimalSeparator ? "#." : "#,";
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.CHINA);
        decimalFormat.applyLocalizedPattern(isLandscape ? "#.###############E0" : "#.######E0");
        String resolvedPattern = decimalFormat.format(resolved);
        int maxLen = isLandscape ? 14 : 7;
        int integerDigits = maxLen;
        boolean negative = resolved < 0;
        String[] slices = resolvedPattern.split("E");
        if (slices.length == 2 && !TextUtils.isEmpty(slices[0]) && !TextUtils.isEmpty(slices[1])) {
            int removeDigits = integerDigits - slices[1].length();
            int removeLen = negative ? removeDigits + 1 : removeDigits;
            for (int i = 0; i < removeLen; i++) {
                pattern += "#";
            }
            pattern += ("E0");
        } else {
            // Falls back to fixed widths when the formatted text does not split into a non-empty
            // mantissa and exponent.
            pattern = isDotDecimalSeparator ? (isLandscape ? "#.###############E0" : "#.######E0") : (isLandscape ? "#,###############E0" : "#,######E0");
        }
        return pattern;
    }

    public static String formatLocalized(Context context, double resolvedValue, boolean isLandscape) {
        String displayValue;
        if (MyAppliction.getInstance().isDotDecimal()) {
            displayValue = formatWithPattern(context, resolvedValue, isLandscape);
        } else {
            displayValue = formatGerman(context, resolvedValue, isLandscape);
        }
        return displayValue;
    }

    /**
     * Groups a digits-only string in threes with '.' in comma mode or ',' in dot mode;
     * formatSigned strips the sign first.
     */
    public static String groupDigits(Context context, String value) {
        String strGroupValue;
        if (!MyAppliction.getInstance().isDotDecimal()) {
            strGroupValue = groupWithDots(context, value);
        } else {
            strGroupValue = groupThousands(context, value);
        }
        return strGroupValue;
    }

    /**
     * Removes every key in the memory file, after which getMemory returns 0 through its "0"
     * default.
     */
    public static void clearMemory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(memoryPrefsName, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    /**
     * Same read-convert-write cycle as addToMemory, subtracting instead.
     */
    public static void subtractFromMemory(Context context, double value) {
        SharedPreferences prefs = context.getSharedPreferences(memoryPrefsName, Context.MODE_PRIVATE);
        String mem = prefs.getString(memoryKey, "0");
        mem = toLocalDecimal(mem);
        mem = TextUtils.isEmpty(mem) ? "0" : mem;
        double memory = isNumeric(mem) ? parseDouble(mem) : 0;
        memory = memory - value;
        prefs.edit().putString(memoryKey, String.valueOf(memory)).commit();
    }

    public static void setAutoClose(Context context, boolean autoClose) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(autoCloseKey, autoClose).commit();
    }

    /**
     * Case-insensitive so "1e5" and "1E5" count as equal; uses the current orientation's
     * formatResult.
     */
    public static boolean equalsDisplay(Context context, double num, String input) {
        boolean flag = false;
        String matchesDisplayStr = "";
        boolean flagLandScape = CalcUtils.isLandscape(context);
        matchesDisplayStr = formatResult(context, num, flagLandScape);
        flag = matchesDisplayStr.equalsIgnoreCase(input);
        return flag;
    }

    /**
     * Missing, empty or invalid stored text yields 0; converting to the local separator first lets
     * isNumeric and parseDouble accept the dot that String.valueOf wrote.
     */
    public static double getMemory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(memoryPrefsName, Context.MODE_PRIVATE);
        String mem = prefs.getString(memoryKey, "0");
        mem = toLocalDecimal(mem);
        double memory = !TextUtils.isEmpty(mem) && isNumeric(mem) ? parseDouble(mem) : 0;
        return memory;
    }

    /**
     * 判断欧洲是点还是逗号
     */
    public static double parseDouble(String value) {
        // In comma mode the comma is turned into a dot for Double.valueOf, e.g. "1,5" becomes 1.5.
        // Double.valueOf also accepts exponent text, and unparsable text gives 0.
        String strValue = !MyAppliction.getInstance().isDotDecimal() && value.contains(",") ? value.replace(",", ".") : value;
        double val = 0;
        try {
            val = Double.valueOf(strValue);
        } catch (NumberFormatException e) {
            val = 0.000000000000;
        }
        return val;
    }

    /**
     * Gives a plain, non-scientific string. Fractional values go through String.valueOf into
     * BigDecimal with trailing zeros stripped, so 1.5E-5 becomes "0.000015". Whole values use the
     * exact BigDecimal(double), so 1e20 becomes "100000000000000000000".
     */
    public static String toPlainString2(double value) {
        String strValue;
        BigDecimal decimalValue;
        if (value % 1d != 0) {
            decimalValue = new BigDecimal(String.valueOf(value));
            decimalValue.setScale(16, RoundingMode.FLOOR);
            strValue = decimalValue.stripTrailingZeros().toPlainString();
        } else {
            decimalValue = new BigDecimal(value);
            decimalValue.setScale(16, RoundingMode.FLOOR);
            strValue = decimalValue.toPlainString();
        }
        return strValue;
    }

    /**
     * 格式化一个非0且不过分小的数使之正常显示，指数使用小写
     */
    public static String formatDisplayNumber(Context context, double value) {

        boolean land = isLandscape(context);
        double max = land ? 9999999999999999.000000000000 : 1000000000.00000000;
        double min = land ? 0.00000000000000100 : 0.00000001000;
        String displayNumber = "";
        // Portrait switches to scientific at |v| ≥ 1e9 or for non-zero |v| < 1e-8; landscape at
        // |v| ≥ 9999999999999999 or for non-zero |v| < 1e-15. So 123456789 stays plain in
        // portrait, while 1234567890 does not.
        boolean displayed = Math.abs(value) >= max || (Math.abs(value) < min && Math.abs(value) > 0);
        if (displayed) {
            displayNumber = formatLocalized(context, value, land);
        } else {
            if ((value % 1 == 0)) {
                displayNumber = (value < 0 && value > -1000) ? String.valueOf((int) value) : formatAuto(context, value, land);
            } else {
                displayNumber = formatAuto(context, value, land);
            }
        }
        return displayNumber;
    }


    /**
     * Scientific formatting for comma mode; Locale.GERMAN makes the localized pattern read ',' as
     * the decimal point. Magnitudes of at least 1e162, infinity included, show the error string,
     * and non-zero magnitudes below 1e-100 show "0". Otherwise, for example 1.5E10 in portrait
     * gives "1,5E10", then "1,5e10".
     */
    private static String formatGerman(Context context, double resolvedValue, boolean isLandscape) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.GERMAN);
        String pattern = isLandscape ? buildExponentPattern(resolvedValue, false, true) : buildExponentPattern(resolvedValue, false, false);
        decimalFormat.applyLocalizedPattern(pattern);
        String displayValue = "0";
        if (Math.abs(resolvedValue) >= 1e162) {
            displayValue = context.getString(R.string.error_name);
        } else if ((Math.abs(resolvedValue) < 1e-100) && Math.abs(resolvedValue) > 0) {
            displayValue = "0";
        } else {
            displayValue = toExponentLowercase(decimalFormat.format(resolvedValue));
        }
        return displayValue;
    }

    /**
     * Read back by getResult, which defaults to "0".
     */
    public static void saveResult(Context context, String ans) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        prefs.edit().putString(resultKey, ans).commit();
    }

    public static void setShowBack(Context context, boolean open) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(showBackKey, open).commit();
    }

    /**
     * Compares the text with formatResult for the opposite orientation, so text formatted for the
     * other orientation still matches num.
     */
    private static boolean matchesLocaleFree(Context context, double num, String value) {
        String matchesDisplayStr = "";
        boolean flagLandScape = CalcUtils.isLandscape(context);
        matchesDisplayStr = formatResult(context, num, !flagLandScape);
        boolean flag = matchesDisplayStr.equalsIgnoreCase(value);
        return flag;
    }

    /**
     * Scientific formatting for dot mode. Locale.CHINA symbols equal the non-localized ones, so
     * the localized and plain pattern calls read the pattern alike. Unlike formatGerman, non-zero
     * magnitudes below 1e-100 show the error string rather than "0".
     */
    private static String formatWithPattern(Context context, double resolvedValue, boolean isLandscape) {

        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.CHINA);
        String pattern = isLandscape ? buildExponentPattern(resolvedValue, true, true) : buildExponentPattern(resolvedValue, true, false);
        decimalFormat.applyLocalizedPattern(pattern);
        decimalFormat.applyPattern(pattern);
        String displayValue = "";
        if (Math.abs(resolvedValue) >= 1e162) {
            displayValue = context.getString(R.string.error_name);
        } else if ((Math.abs(resolvedValue) < 1e-100) && Math.abs(resolvedValue) > 0) {
            displayValue = context.getString(R.string.error_name);
        } else {
            String str = decimalFormat.format(resolvedValue);
            displayValue = toExponentLowercase(str);
        }
        return displayValue;
    }

    /**
     * 格式化一个非纯数字字符串使之正常显示
     */
    public static String formatDisplayString(Context context, String value) {
        String result = "";
        // The normalized text is parsed only to detect values near 1e16; the branches below work
        // on the raw value.
        String strValue = normalizeInput(context, value);
        String valueStrToRealNum = strValue;
        if (!MyAppliction.getInstance().isDotDecimal()) {
            valueStrToRealNum = valueStrToRealNum.replace(",", ".");
        }
        double valueRealNum = parseDouble(valueStrToRealNum);
        // Any magnitude from 9999999999999980 to 1e16 inclusive is shown as "1e16" or "-1e16",
        // which countSignificantDigits counts as 16 digits.
        if (Math.abs(valueRealNum) >= 9999999999999980.00000000000 && Math.abs(valueRealNum) <= 10000000000000000.00000000000) {
            result = valueRealNum < 0 ? "-1e16" : "1e16";
        } else {
            boolean dotDecimal = MyAppliction.getInstance().isDotDecimal();
            boolean landscape = CalcUtils.isLandscape(context);
            // Caps typed fraction digits at 16 or 8, while getDigitLimit caps the total at 16 or
            // 9.
            int maxDigitsCount = landscape ? 16 : 8;
            String decimalSeperator = dotDecimal ? "." : ",";
            if (value.contains(decimalSeperator)) {
                String[] valueLst = value.split(dotDecimal ? "\\." : ",");
                //002 去掉最前面的00
                if (!valueLst[0].equals("0")) valueLst[0] = valueLst[0].replaceFirst("^0+", "");
                if (valueLst.length > 1) {
                    // The fraction is cut first, then filled only up to the remaining digit
                    // budget. For example, in portrait "12345678.123" groups to "12,345,678" with
                    // 8 digits, so 1 fraction digit remains and the result is "12,345,678.1". With
                    // 9 integer digits the separator and fraction are dropped.
                    valueLst[1] = valueLst[1].length() > maxDigitsCount ? valueLst[1].substring(0, maxDigitsCount) : valueLst[1];
                    result = formatSigned(context, valueLst[0]);
                    int len = countSignificantDigits(result);
                    int max = getDigitLimit(context);
                    if (len < max) {
                        String fill = "";
                        int num = max - len;
                        fill = valueLst[1].length() <= num ? valueLst[1] : valueLst[1].substring(0, num);
                        result = result + decimalSeperator + fill;
                    }
                } else {
                    // split drops the empty text after a trailing separator, so "1234." arrives as
                    // one slice; re-adding the separator keeps "1,234." visible while typing.
                    result = formatSigned(context, valueLst[0]) + decimalSeperator;
                }
            } else {
                //001 去掉最前面的00
                if (value.length() > 1) {
                    //001.1去掉负号连着的00
                    if (value.contains("-") && value.length() > 2) {  //从左面截取0并判断是否是负数
                        // The first minus sign is removed, leading zeros are stripped and the sign
                        // is reattached, so "-007" becomes "-7".
                        value = "-" + value.replaceFirst("-", "").replaceFirst("^0+", "");
                    } else {
                        value = value.replaceFirst("^0+", "");
                    }
                }
                result = formatSigned(context, value);
            }
        }
        return result;
    }

    public static void setVibrator(Context context, boolean open) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(vibratorKey, open).commit();
    }

    /**
     * Kept in myPrefsName rather than the settings file and defaults to true when never set.
     */
    public static boolean isMusicOn(Context context) {
        return context.getSharedPreferences(myPrefsName, Context.MODE_PRIVATE).getBoolean(musicKey, true);
    }

    public static void setMusicOn(Context context, boolean on) {
        context.getSharedPreferences(myPrefsName, Context.MODE_PRIVATE).edit().putBoolean(musicKey, on).commit();
    }

    public static boolean isDegMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean(degModeKey, false);
    }

    /**
     * 有效的数字验证。
     */
    public static boolean isNumeric(String str) {
        boolean isNumber = false;
        if (TextUtils.isEmpty(str)) {
            isNumber = false;
        } else {
            String MatchRegex = MyAppliction.getInstance().isDotDecimal() ? DisplaySettings.NUMBER_REGEX_DOT : DisplaySettings.NUMBER_REGEX_COMMA;
            Pattern pattern = Pattern.compile(MatchRegex);
            Matcher isNum = pattern.matcher(str);
            isNumber = isNum.matches();
        }
        return isNumber;

    }

    /**
     * Scans to the first character that is neither '0' nor '.', remembering the last '.' seen, and
     * returns that character's distance from the point. For example, "0.000123" has the point at 1
     * and '1' at 5, giving 4. Any other character, a minus sign included, ends the scan, and only
     * '.' is recognised as the point.
     */
    public static int countDecimalPlaces(String s) {
        int pointPos = -1;
        boolean foundPoint = false;
        char[] valueToCharlst = s.toCharArray();
        int i;
        for (i = 0; i < valueToCharlst.length; i++) {
            if (valueToCharlst[i] == '.')
                pointPos = i;

            if (valueToCharlst[i] != '0' && valueToCharlst[i] != '.')
                foundPoint = true;

            if (foundPoint)
                break;

        }
        // 只有0和小数点时从0开始计算
        if (!foundPoint)
            i = 0;
        i = pointPos != -1 ? i - pointPos : i;
        return i;
    }

    /**
     * Picks the comma-mode or dot-mode plain formatter from the app flag.
     */
    private static String formatAuto(Context context, double resolved, boolean isLandscape) {
        String result;
        if (!MyAppliction.getInstance().isDotDecimal()) {
            result = formatGermanPlain(context, resolved, isLandscape);
        } else {
            result = formatPlain(context, resolved, isLandscape);
        }
        return result;
    }

    /**
     * Reverses the digits, cuts them into threes joined by ',', and reverses back. For example,
     * "1234567" becomes "765,432,1", which reads "1,234,567". An exact multiple of three leaves a
     * trailing comma, which is cut.
     */
    private static String groupThousands(Context context, String value) {
        String strBuilder = new StringBuilder(value).reverse().toString();
        String newValue = "";
        String convertValue = "";
        for (int i = 0; i < strBuilder.length(); i++) {
            boolean lastGroup = (3 * i + 3) > strBuilder.length();
            if (lastGroup) {
                convertValue = strBuilder.substring(3 * i, strBuilder.length());
                newValue = newValue + convertValue;
                break;
            } else {
                convertValue = strBuilder.substring(3 * i, 3 * i + 3) + ",";
                newValue = newValue + convertValue;
            }
        }
        newValue = newValue.endsWith(",") ? newValue.substring(0, newValue.length() - 1) : newValue;
        strBuilder = new StringBuilder(newValue).reverse().toString();

        // Text longer than MainActivity.keypadLayout loses its last digit and is regrouped
        // recursively until it fits.
        boolean tooLong = strBuilder.length() > MainActivity.keypadLayout;
        convertValue = value;
        if (tooLong) {
            convertValue = value.substring(0, value.length() - 1);
            strBuilder = groupThousands(context, convertValue);
        }
        return strBuilder;
    }

    /**
     * 设置按键提示音
     */
    public static void setTouchTone(Context context, boolean open) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("_is_touch_tone", open).commit();
    }

    public static boolean isAutoClose(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean(autoCloseKey, false);
    }

    /**
     * Plain formatting for dot mode; infinite or NaN values show the error string. Double.toString
     * always contains a '.', so index 1 exists. A fraction longer than 14 characters is first
     * rounded to 15 places HALF_UP through BigDecimal.
     */
    private static String formatPlain(Context context, double resolved, boolean isLandscape) {
        String displayValue;
        int countPoints = 8;
        if (Double.valueOf(resolved).isInfinite() || Double.valueOf(resolved).isNaN()) {
            displayValue = context.getString(R.string.error_name);
        } else {
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.CHINA);
            String pattern;
            if (isLandscape) {
                pattern = buildPattern(resolved, true, true);
                countPoints = 16;
            } else {
                pattern = buildPattern(resolved, true, false);
            }

            decimalFormat.applyLocalizedPattern(pattern);
            String[] resolvedValues = String.valueOf(resolved).split("\\.");

            boolean exceed = !TextUtils.isEmpty(resolvedValues[1]) && resolvedValues[1].length() > 14;
            if (exceed) {
                try {
                    displayValue = decimalFormat.format(new BigDecimal(resolved).setScale(15, RoundingMode.HALF_UP));
                } catch (NumberFormatException n) {
                    return context.getString(R.string.error_name);
                }
            } else {
                displayValue = decimalFormat.format(resolved);
            }
            // For magnitudes below 1, when the first significant digit lies beyond 8 (portrait) or
            // 16 (landscape) decimal places, the value is shown in scientific form instead.
            if (Math.abs(resolved) < 1) {
                displayValue = countDecimalPlaces(displayValue) > countPoints ? formatLocalized(context, resolved, isLandscape) : displayValue;
            }
        }
        return displayValue;
    }

    /**
     * The same reverse-and-group algorithm as groupThousands, using '.' as the separator and
     * MainActivity.keypadLayout as the width limit.
     */
    private static String groupWithDots(Context context, String string) {
        String strBuilder = new StringBuilder(string).reverse().toString();
        String newStrBuilder = "";
        for (int i = 0; i < strBuilder.length(); i++) {
            String convertValue = "";
            boolean lastGroup = (3 * i + 3) > strBuilder.length();
            if (lastGroup) {
                convertValue = strBuilder.substring(3 * i, strBuilder.length());
                newStrBuilder = newStrBuilder + convertValue;
                break;
            } else {
                convertValue = strBuilder.substring(3 * i, 3 * i + 3) + ".";
                newStrBuilder = newStrBuilder + convertValue;
            }
        }
        newStrBuilder = newStrBuilder.endsWith(".") ? newStrBuilder.substring(0, newStrBuilder.length() - 1) : newStrBuilder;
        strBuilder = new StringBuilder(newStrBuilder).reverse().toString();

        boolean tooLong = strBuilder.length() > MainActivity.keypadLayout;
        if (tooLong) {
            // 超出显示长度时去掉末位数字后重新分组
            strBuilder = groupWithDots(context, string.substring(0, string.length() - 1));
        }
        return strBuilder;
    }

    /**
     * The literal key must match the one isCommaFlag reads.
     */
    public static void setCommaFlag(Context context, boolean open) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("_is_comma_flag", open).commit();
    }

    public static boolean isShowBack(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean(showBackKey, false);
    }

    /**
     * 验证Email
     */
    public static boolean isEmail(String email) {
        // The part before '@' allows word characters, '-' and '.'. After it comes either a
        // bracketed first three dotted number groups or one or more dotted domain labels, then a 2
        // to 4 letter ending or a 1 to 3 digit group, and an optional ']'.
        String str = "^([\\w-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([\\w-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Mirror of formatPlain using Locale.GERMAN and comma patterns; the fraction-length check
     * still splits String.valueOf on '.', since that text never uses a comma.
     */
    private static String formatGermanPlain(Context context, double resolved, boolean isLandscape) {
        String displayValue;
        int countPoints = 8;
        if (Double.valueOf(resolved).isInfinite() || Double.valueOf(resolved).isNaN()) {
            displayValue = context.getString(R.string.error_name);
        } else {
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.GERMAN);
            String pattern;
            if (isLandscape) {
                countPoints = 16;
                pattern = buildPattern(resolved, false, true);
            } else {
                pattern = buildPattern(resolved, false, false);
            }

            decimalFormat.applyLocalizedPattern(pattern);
            String[] resolvedValues = String.valueOf(resolved).split("\\.");

            boolean exceed = !TextUtils.isEmpty(resolvedValues[1]) && resolvedValues[1].length() > 14;
            if (exceed) {
                try {
                    displayValue = decimalFormat.format(new BigDecimal(resolved).setScale(15, RoundingMode.HALF_UP));
                } catch (NumberFormatException n) {
                    return context.getString(R.string.error_name);
                }
            } else {
                displayValue = decimalFormat.format(resolved);
            }
            if (Math.abs(resolved) < 1) {
                displayValue = countDecimalPlaces(displayValue) > countPoints ? formatLocalized(context, resolved, isLandscape) : displayValue;
            }
        }
        return displayValue;
    }

    /**
     * Grouping must see digits only, so the first minus sign is removed before grouping and put
     * back in front; any '-' in the text triggers this.
     */
    private static String formatSigned(Context context, String newValue) {
        String result = "";
        boolean negative = newValue.contains("-");
        if (negative) {
            newValue = newValue.replaceFirst("-", "");
            result = "-" + groupDigits(context, newValue);
        } else {
            result = groupDigits(context, newValue);
        }
        return result;
    }

    /**
     * Both branches lower-case the exponent marker, e.g. "1,5E-7" becomes "1,5e-7".
     */
    private static String toExponentLowercase(String value) {
        boolean negativeExponent = value.contains("E-");
        String strValue = !negativeExponent ? value.replace("E", "e") : value.replace("E-", "e-");
        return strValue;
    }

    public static void setShowExp(Context context, boolean open) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("_is_show_exp", open).commit();
    }

    public static boolean isVibrator(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean(vibratorKey, false);
    }

    public static String getResult(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        // Returns "0" when no result was saved.
        return prefs.getString(resultKey, "0");
    }

    /**
     * 是否横屏
     */
    public static boolean isLandscape(Context context) {
        boolean isLandScape = false;
        // Uses the current resource configuration, so the answer changes after a rotation.
        isLandScape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return isLandScape;
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeightInternal(Context context) {
        int result = 0;
        try {
            // Reads the dimension id by reflection; any failure prints the stack trace and leaves
            // the result at 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resourceId = Integer.parseInt(field.get(o).toString());
            result = context.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int getDigitLimit(Context context) {
        // The total digit budget formatDisplayString allows on screen: 16 in landscape, 9 in
        // portrait.
        return isLandscape(context) ? 16 : 9;
    }

    public static void resetConfiguration(Context context) {
        Resources resources = context.getResources();
        // setToDefaults resets every configuration field, such as font scale, to its default
        // before it is applied with the current display metrics.
        Configuration config = new Configuration();
        config.setToDefaults();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        resources.updateConfiguration(config, metrics);
    }

    public static String getClipboardText(Context context) {
        String resultString = "";
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clipboard without text gives an empty string.
        CharSequence paste = clip.getText();
        resultString = paste == null ? "" : paste.toString();
        return resultString;

    }

    public static boolean isTouchTone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean("_is_touch_tone", false);
    }

    public static boolean isCommaFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        // Defaults to false when never set, like the other flags in the settings file.
        return prefs.getBoolean("_is_comma_flag", false);
    }

    public static boolean isShowExp(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean("_is_show_exp", false);
    }


}
