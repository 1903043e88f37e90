package com.almero.app.lbs.platform.util;

/**
 * Stand-in for the maker's map utility: tells whether a query holds Hangul (1) or not (0).
 */
public class LbsMapUtil {

    public int CheckHangul(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.HANGUL) {
                return 1;
            }
        }
        return 0;
    }
}
