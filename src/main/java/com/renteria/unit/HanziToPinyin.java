/*
 * Walks the input one char at a time. Before each Han character it flushes the pending run of
 * other characters, then emits that character as its own token, converted through one shared ICU
 * transliterator. The class is a lazily created singleton, and get is synchronized, so calls use
 * the transliterator one at a time.
 */
package com.renteria.unit;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * 汉字转拼音：每个汉字一个 PINYIN 记号（target 为无声调的大写拼音），其余连续字符各成一个 LATIN（ASCII）
 * 或 UNKNOWN 记号。拼音取自系统 ICU 的 Han-Latin 转写，不认识的汉字原样作为 UNKNOWN。
 */
public class HanziToPinyin {

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        /** 原文 */
        public String source;
        /** PINYIN 时为拼音，其余与 source 相同 */
        public String target;

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private static HanziToPinyin mInstance;

    private final Transliterator mTransliterator;

    private HanziToPinyin() {
        // The compound rule turns Han into Latin, strips accents to ASCII and upper-cases the
        // result, so one character yields one bare upper-case syllable.
        mTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Any-Upper");
    }

    public static synchronized HanziToPinyin getInstance() {
        if (mInstance == null) {
            mInstance = new HanziToPinyin();
        }
        return mInstance;
    }

    public synchronized ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<>();
        if (input == null) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        // runType matters only once run holds text.
        int runType = Token.LATIN;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Each UTF-16 unit is checked on its own. A Han character outside the BMP splits into
            // two surrogates, which are not HAN and are at or above 0x80, so they join an UNKNOWN
            // run.
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                addToken(tokens, run, runType);
                String source = String.valueOf(c);
                String pinyin = mTransliterator.transliterate(source).trim();
                // An empty result, or one equal to the input, means ICU gave no reading, so the
                // character stands as itself.
                if (pinyin.isEmpty() || pinyin.equals(source)) {
                    tokens.add(new Token(Token.UNKNOWN, source, source));
                } else {
                    tokens.add(new Token(Token.PINYIN, source, pinyin));
                }
            } else {
                // A switch between ASCII and other characters ends the run: "ab©c" gives LATIN
                // "ab", UNKNOWN "©" and LATIN "c".
                int type = c < 0x80 ? Token.LATIN : Token.UNKNOWN;
                if (run.length() > 0 && type != runType) {
                    addToken(tokens, run, runType);
                }
                runType = type;
                run.append(c);
            }
        }
        // Flushes the run left at the end. Empty or null input gives an empty list.
        addToken(tokens, run, runType);
        return tokens;
    }

    private static void addToken(ArrayList<Token> tokens, StringBuilder run, int type) {
        if (run.length() > 0) {
            String text = run.toString();
            tokens.add(new Token(type, text, text));
            run.setLength(0);
        }
    }
}
