package ru.brivaren.cymbals.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Заключение строк в кавычки.
 */
public final class Quoter {

    private Quoter() {
    }

    public static String quoteDouble(String s) {
        return "\"" + s + "\"";
    }

    public static String quoteSingle(String s) {
        return "'" + s + "'";
    }

    /**
     * Заключает в двойные кавычки каждую часть имени через точку: schema.table -> "schema"."table".
     */
    public static String quoteDoubleDot(String s) {
        // String.split drops trailing empty parts, so "a." gives "a" in double quotes, while a
        // name without dots gives one quoted part.
        return Arrays.stream(s.split("\\.")).map(Quoter::quoteDouble).collect(Collectors.joining("."));
    }

}
