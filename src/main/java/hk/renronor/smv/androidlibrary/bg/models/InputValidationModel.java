package hk.renronor.smv.androidlibrary.bg.models;

import android.text.InputFilter;
import android.widget.EditText;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Form input rules (Hong Kong identity card number, phone number, vehicle licence mark, length)
 * and the input filters that keep the matching EditTexts to the allowed characters.
 */
public class InputValidationModel {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";

    /**
     * One or two letters, six digits and the check digit (0-9 or A), which may be in brackets.
     */
    private static final Pattern HKID = Pattern.compile("([A-Z]{1,2})([0-9]{6})(?:\\(([0-9A])\\)|([0-9A]))");

    /**
     * Eight digits; Hong Kong subscriber numbers begin with 2 to 9.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("[2-9][0-9]{7}");

    /**
     * Up to eight letters and digits, single spaces between, at least one letter; letters I, O and
     * Q are not used in marks.
     */
    private static final Pattern LICENSE = Pattern.compile("(?=.*[A-HJ-NPR-Z])(?=.{1,8}$)[A-HJ-NPR-Z0-9]+( [A-HJ-NPR-Z0-9]+)*");

    private InputValidationModel() {
    }

    /**
     * Checks the form and the check digit: with the letters valued A=10 to Z=35 (a single letter
     * preceded by a space valued 36) and weights 9 down to 1 over the nine symbols, the sum is a
     * multiple of 11 (check digit A = 10).
     */
    public static boolean isValidHKID(String hkid) {
        if (hkid == null) {
            return false;
        }
        // Trimmed and upper-cased first, so " a123456(3) " is checked as "A123456(3)".
        Matcher m = HKID.matcher(hkid.trim().toUpperCase(Locale.ROOT));
        if (!m.matches()) {
            return false;
        }
        // A single letter is padded with a leading space so that there are always nine weighted
        // symbols.
        String letters = m.group(1).length() == 1 ? " " + m.group(1) : m.group(1);
        // Exactly one of the two groups is set: 3 when the check digit is bracketed, 4 when it is
        // not.
        String check = m.group(3) != null ? m.group(3) : m.group(4);
        String symbols = letters + m.group(2) + check;

        int sum = 0;
        for (int i = 0; i < symbols.length(); i++) {
            char c = symbols.charAt(i);
            // Radix 36 gives 0-9 for digits and 10-35 for A-Z. For example, A123456(3): 36·9 +
            // 10·8 + 1·7 + 2·6 + 3·5 + 4·4 + 5·3 + 6·2 + 3·1 = 484 = 44 × 11.
            sum += (c == ' ' ? 36 : Character.digit(c, 36)) * (9 - i);
        }
        return sum % 11 == 0;
    }

    public static boolean isValidPhoneNumber(CharSequence phoneNumber) {
        // Not trimmed, so surrounding spaces, inner spaces or a +852 prefix fail.
        return phoneNumber != null && PHONE_NUMBER.matcher(phoneNumber).matches();
    }

    public static boolean isValidLicense(String license) {
        // Trimmed and upper-cased before matching. A double space inside the mark still fails.
        return license != null && LICENSE.matcher(license.trim().toUpperCase(Locale.ROOT)).matches();
    }

    /**
     * Length from min to max, both inclusive; null fails.
     */
    public static boolean lengthInRange(String s, int min, int max) {
        return s != null && s.length() >= min && s.length() <= max;
    }

    public static void setHKIDInputFilter(EditText editText) {
        // Filters run in array order, so AllCaps upper-cases typed letters before allowOnly checks
        // them.
        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), allowOnly(LETTERS + DIGITS + "()")});
    }

    public static void setLicenseInputFilter(EditText editText) {
        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), allowOnly(LETTERS + DIGITS + " ")});
    }

    public static void setPhoneNumberInputFilter(EditText editText) {
        editText.setFilters(new InputFilter[]{allowOnly(DIGITS)});
    }

    /**
     * Drops every typed or pasted character that is not in allowed.
     */
    private static InputFilter allowOnly(final String allowed) {
        return (source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (allowed.indexOf(source.charAt(i)) >= 0) {
                    kept.append(source.charAt(i));
                }
            }
            // Returning null accepts the source unchanged. Otherwise, only the kept characters
            // replace it.
            return kept.length() == end - start ? null : kept;
        };
    }
}
