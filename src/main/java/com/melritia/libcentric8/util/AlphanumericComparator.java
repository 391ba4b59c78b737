package com.melritia.libcentric8.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders strings in natural order: runs of digits compare by numeric value, so "img2" sorts
 * before "img10", and the other runs compare with a Collator of the given locale that ignores
 * case. Strings equal that way ("a1" and "A1", "x01" and "x1") are ordered by the locale's full
 * collation. A null string sorts before any other.
 */
public class AlphanumericComparator implements Comparator<String> {

    Collator col;
    Collator colFull;

    public AlphanumericComparator() {
        this(Locale.getDefault());
    }

    public AlphanumericComparator(Locale locale) {
        col = Collator.getInstance(locale);
        // SECONDARY strength ignores case but not accents.
        col.setStrength(Collator.SECONDARY);
        colFull = Collator.getInstance(locale);
    }

    @Override
    public int compare(String stringOne, String stringTwo) {
        if (stringOne == null || stringTwo == null) {
            return stringOne == null ? (stringTwo == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        while (i < stringOne.length() && j < stringTwo.length()) {
            int endOne = endOfRun(stringOne, i);
            int endTwo = endOfRun(stringTwo, j);
            int result;
            if (Character.isDigit(stringOne.charAt(i)) && Character.isDigit(stringTwo.charAt(j))) {
                result = compareNumbers(stringOne.substring(i, endOne), stringTwo.substring(j, endTwo));
            } else {
                result = col.compare(stringOne.substring(i, endOne), stringTwo.substring(j, endTwo));
            }
            if (result != 0) {
                return result;
            }
            i = endOne;
            j = endTwo;
        }
        // all runs so far are equal: the string with runs left sorts after
        int rest = (stringOne.length() - i) - (stringTwo.length() - j);
        return rest != 0 ? rest : colFull.compare(stringOne, stringTwo);
    }

    /**
     * Returns the index after the run of digits, or of non-digits, that starts at start.
     */
    private static int endOfRun(String s, int start) {
        boolean digit = Character.isDigit(s.charAt(start));
        int end = start + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digit) {
            end++;
        }
        return end;
    }

    /**
     * Compares two digit runs by value, whatever their length; leading zeros are ignored.
     */
    private static int compareNumbers(String numberOne, String numberTwo) {
        numberOne = stripZeros(numberOne);
        numberTwo = stripZeros(numberTwo);
        if (numberOne.length() != numberTwo.length()) {
            return numberOne.length() - numberTwo.length();
        }
        for (int k = 0; k < numberOne.length(); k++) {
            int diff = Character.digit(numberOne.charAt(k), 10) - Character.digit(numberTwo.charAt(k), 10);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static String stripZeros(String number) {
        int k = 0;
        while (k < number.length() - 1 && Character.digit(number.charAt(k), 10) == 0) {
            k++;
        }
        return number.substring(k);
    }
}
