package com.landaza.generic.utils;

import java.text.Normalizer;

public class StringUtils {

    /**
     * "Cinéma Pathé" gives "Cinema Pathe": letters are decomposed and their accents dropped.
     */
    public static String removeDiacriticalMarks(String string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Null, empty and blank strings are empty.
     */
    public static boolean isEmpty(String string) {
        return string == null || string.trim().isEmpty();
    }
}
