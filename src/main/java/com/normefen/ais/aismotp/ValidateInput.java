/*
 * Scores a password from 0 to 4 by counting the character classes present, after rejecting short
 * or fully sequential input.
 */
package com.normefen.ais.aismotp;

public abstract class ValidateInput {

    /**
     * A null array throws NullPointerException at the length check.
     */
    static public int checkPasswordStrength(char[] pwd) {

        // - Minimum of 8 characters.
        if (pwd.length < 8) return 0;

        // - Not one ascending or descending run of characters.
        // - A combination of numbers, uppercase, lowercase, and special characters.
        boolean sequential = true;
        char prevLetter = '\0';
        char curLetter;
        // Case is folded, so "AbCdEfGh" counts as one ascending run and scores 0, while any single
        // break, as in "abcdefgz", ends the check.
        for (char c : pwd) {
            curLetter = Character.toLowerCase(c);
            if (prevLetter != '\0' && (curLetter - prevLetter) != 1) {
                sequential = false;
                break;
            }
            prevLetter = curLetter;
        }
        if (sequential) return 0;
        sequential = true;
        prevLetter = '\0';
        // The same test for descending runs, so "87654321" scores 0.
        for (char c : pwd) {
            curLetter = Character.toLowerCase(c);
            if (prevLetter != '\0' && (prevLetter - curLetter) != 1) {
                sequential = false;
                break;
            }
            prevLetter = curLetter;
        }
        if (sequential) return 0;

        boolean uppercase = false;
        boolean lowercase = false;
        boolean number = false;
        boolean special = false;
        for (char c : pwd) {
            if (Character.isUpperCase(c)) {
                uppercase = true;
            }
        }

        for (char c : pwd) {
            if (Character.isLowerCase(c)) {
                lowercase = true;
            }
        }

        for (char c : pwd) {
            if (Character.isDigit(c)) {
                number = true;
            }
        }
        // Only these twelve characters count as special; others such as '*' or a space add
        // nothing.
        for (char c : pwd) {
            if (c == '!' || c == '@' || c == '#' || c == '$' || c == '%' || c == '^' || c == '&' || c == '+' || c == '=' || c == '?' || c == '_' || c == '-') {
                special = true;
            }
        }
        // Each class present adds 1, so "Passw0rd!" scores 4 and "Tr0ub4dor" scores 3.
        return (((uppercase) ? 1 : 0) + ((lowercase) ? 1 : 0) + ((number) ? 1 : 0) + ((special) ? 1 : 0));
    }
}
