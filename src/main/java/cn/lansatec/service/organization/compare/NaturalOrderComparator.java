/*
 * Orders strings so that runs of ASCII digits compare by numeric value and other characters by
 * char code, with null before non-null. compare delegates to compareNatural, which walks both
 * strings in step. When both sides start a digit run, it cuts out each run and ranks them with
 * compareNumber, which never parses them, so runs longer than any numeric type still compare
 * correctly.
 */
package cn.lansatec.service.organization.compare;

import java.util.Comparator;

/**
 * 自然顺序比较：连续数字按数值比较（如 2F 在 10F 之前），其余字符逐个比较；ascending 为 false 时倒序
 */
public class NaturalOrderComparator implements Comparator<String> {

    private final boolean ascending;

    public NaturalOrderComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(String a, String b) {
        int result = compareNatural(a, b);
        // Descending negates the whole result, so nulls move last as well.
        return ascending ? result : -result;
    }

    private static int compareNatural(String a, String b) {
        if (a == null || b == null) {
            // A null string sorts before any non-null one, and two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (isDigit(ca) && isDigit(cb)) {
                int startA = i;
                int startB = j;
                while (i < a.length() && isDigit(a.charAt(i))) {
                    i++;
                }
                while (j < b.length() && isDigit(b.charAt(j))) {
                    j++;
                }
                int result = compareNumber(a.substring(startA, i), b.substring(startB, j));
                if (result != 0) {
                    return result;
                }
            } else {
                if (ca != cb) {
                    // Raw char codes decide, so case matters: "B" (66) sorts before "a" (97).
                    return ca - cb;
                }
                i++;
                j++;
            }
        }
        // When one string runs out, the one with more left over sorts later: "file2" comes before
        // "file2a", and equal strings give 0.
        return (a.length() - i) - (b.length() - j);
    }

    /**
     * 比较两段数字：去掉前导零后先比位数再逐位比较，数值相同时前导零少的在前
     */
    private static int compareNumber(String a, String b) {
        String trimmedA = trimLeadingZeros(a);
        String trimmedB = trimLeadingZeros(b);
        if (trimmedA.length() != trimmedB.length()) {
            // More significant digits means a larger number, so "10" sorts after "9" even though
            // '1' is less than '9'.
            return trimmedA.length() - trimmedB.length();
        }
        int result = trimmedA.compareTo(trimmedB);
        // Example: "07" and "7" match after trimming, and the lengths 2 and 1 put "7" first.
        return result != 0 ? result : a.length() - b.length();
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static String trimLeadingZeros(String digits) {
        int k = 0;
        // Stops one short of the end so an all-zero run keeps a single "0": "000" becomes "0".
        while (k < digits.length() - 1 && digits.charAt(k) == '0') {
            k++;
        }
        return digits.substring(k);
    }
}
