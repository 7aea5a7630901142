/*
 * Checks entered text against one of six fixed rule sets chosen by a VALIDATOR_ constant.
 * getTextValidator builds a private TypeValidator, whose validate returns null for acceptable text
 * or a message looked up in Strings. Empty input is settled by the required flag before any type
 * rule runs.
 */
package com.jalrorel.sdk.gui;

import com.jalrorel.sdk.Strings;
import com.jalrorel.sdk.Utils;

public abstract class TextValidator {

    public static final int VALIDATOR_NUMBERS = 0;
    public static final int VALIDATOR_PHONE_NUMBER = 1;
    public static final int VALIDATOR_EMAIL = 2;
    public static final int VALIDATOR_YOURCRAFT_LOGIN = 3;
    public static final int VALIDATOR_YOURCRAFT_PASSWORD = 4;
    public static final int VALIDATOR_EMPTY = 5;

    public static final TextValidator getTextValidator(int type, boolean required) {
        return new TypeValidator(type, required);
    }

    /**
     *
     * @param value
     * @return return null if value is correct or error message
     */
    public abstract String validate(String value);

    private static final class TypeValidator extends TextValidator {

        private int type = -1;
        private boolean required = false;

        public TypeValidator(int type, boolean required) {
            // Only negative types are rejected here; an undefined type such as 9 fails only when
            // validate meets non-empty text.
            if (type < 0) {
                throw new IllegalArgumentException("type " + type);
            }
            this.type = type;
            this.required = required;
        }

        private final String checkDigits(String value) {

            // Every character must pass Utils.isDigit, with no sign or decimal point, so "-5"
            // fails.
            for (int i = 0; i < value.length(); ++i) {
                if (!Utils.isDigit(value.charAt(i))) {
                    return Strings.getProperty(Strings.TXT_ONLY_NUM, "");
                }
            }

            return null;
        }

        private static final boolean isLoginChar(char c) {
            return Utils.isDigit(c) || Utils.isLatinCapital(c) || Utils.isLatinSmall(c)
                    || c == '.' || c == '_';
        }

        private final String checkPhoneNumber(String value) {

            for (int i = 0; i < value.length(); ++i) {
                // Digits, spaces and hyphens are allowed anywhere and '+' only as the first
                // character, so "+1 555-0100" passes while "1+5" fails.
                if (!Utils.isDigit(value.charAt(i)) && value.charAt(i) != ' ' && value.charAt(i) != '-'
                        && !(i == 0 && value.charAt(i) == '+')) {
                    return Strings.getProperty(Strings.TXT_ONLY_NUM_N_PLUS, "");
                }
            }

            return null;
        }

        /**
         * checkEmail does not use this set; checkPassword uses it as its allowed characters.
         */
        private static final boolean isEmailChar(char c) {
            return Utils.isDigit(c) || Utils.isLatinCapital(c) || Utils.isLatinSmall(c)
                    || c == '.' || c == '_' || c == '@' || c == '#';
        }

        private final String checkEmail(String value) {

            // This only tests that '@' and '.' occur somewhere, in any order, so "a.b@c" passes;
            // the characters themselves are not checked.
            if ((value.indexOf("@") < 0) || (value.indexOf(".") < 0)) {
                return Strings.getProperty(Strings.TXT_INCORRECT_FORMAT, "");
            }

            return null;
        }

        private final String checkLogin(String value) {

            // Length is checked before content, so "a!" gets the minimum-length message with its
            // "[m]" replaced by 4.
            if (value.length() < 4) {
                return Utils.stringReplace(Strings.getProperty(Strings.TXT_MIN_CHARS, ""), "[m]", "4");
            }
            if (value.length() > 24) {
                return Utils.stringReplace(Strings.getProperty(Strings.TXT_MAX_CHARS, ""), "[m]", "24");
            }

            // Next come dots at either end, then the isLoginChar set; only the first failed rule's
            // message is returned.
            if (value.startsWith(".") || value.endsWith(".")) {
                return Strings.getProperty(Strings.TXT_LOGIN_NO_DOT_EDGES, "");
            }

            for (int i = 0; i < value.length(); ++i) {
                if (!isLoginChar(value.charAt(i))) {
                    return Strings.getProperty(Strings.TXT_INVALID_CHAR, "");
                }
            }

            return null;
        }

        private final String checkPassword(String value) {

            // Passwords take 4 to 50 characters from the isEmailChar set; a 51-character value
            // gets the maximum message with 50.
            if (value.length() < 4) {
                return Utils.stringReplace(Strings.getProperty(Strings.TXT_MIN_CHARS, ""), "[m]", "4");
            }
            if (value.length() > 50) {
                return Utils.stringReplace(Strings.getProperty(Strings.TXT_MAX_CHARS, ""), "[m]", "50");
            }

            for (int i = 0; i < value.length(); ++i) {
                if (!isEmailChar(value.charAt(i))) {
                    return Strings.getProperty(Strings.TXT_INVALID_CHAR, "");
                }
            }

            return null;
        }

        public String validate(String value) {

            // Empty and null values skip the type rules entirely. With required set they get the
            // required-field message; otherwise they pass, even under VALIDATOR_NUMBERS.
            if (value == null || value.length() == 0) {
                return required ? Strings.getProperty(Strings.TXT_REQ_FIELD, "") : null;
            }

            switch (type) {
                case VALIDATOR_NUMBERS:
                    return checkDigits(value);
                case VALIDATOR_PHONE_NUMBER:
                    return checkPhoneNumber(value);
                case VALIDATOR_EMAIL:
                    return checkEmail(value);
                case VALIDATOR_YOURCRAFT_LOGIN:
                    return checkLogin(value);
                case VALIDATOR_YOURCRAFT_PASSWORD:
                    return checkPassword(value);
                // Any non-empty text passes, so only the required flag matters for this type.
                case VALIDATOR_EMPTY:
                    return null;
                default:
                    throw new IllegalStateException("type " + type);
            }
        }
    }
}
