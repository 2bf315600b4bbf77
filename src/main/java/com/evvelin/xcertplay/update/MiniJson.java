package com.evvelin.xcertplay.update;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import kotlin.text.StringsKt;

/**
 * The small JSON reader behind the update manifest.
 */
public final class MiniJson {

    /**
     * Reads one JSON value from the whole of text; anything but whitespace after it is an error.
     */
    public static Object parse(String text) throws UpdateManifest.MalformedException {
        Parser parser = new Parser(text);
        Object value = parser.readValue();
        parser.skipWhitespace();
        if (!parser.atEnd()) {
            parser.fail("trailing characters after the value");
        }
        return value;
    }

    /*
     * Parses JSON text by recursive descent over one cursor index into the input string. readValue
     * skips whitespace and branches on the next character. It builds objects as insertion-ordered maps
     * and arrays as lists, and also returns strings, Booleans, null, Long or Double. readString
     * decodes quoted text and its escapes. Every helper reads and advances the shared cursor, and
     * every error goes through fail, which throws UpdateManifest.MalformedException carrying the
     * current offset.
     */
    /**
     * A minimal recursive-descent JSON parser (objects, strings, numbers, booleans, null, arrays).
     */
    public static final class Parser {
        /**
         * Cursor: the offset of the next unread character. readValue leaves it just past the value it
         * read, so a caller can test atEnd for trailing input.
         */
        public int i;
        public final String s;

        public Parser(String s) {
            this.s = s;
        }

        /**
         * Starts parsing at offset i instead of 0.
         */
        public Parser(int i, String s) {
            this.i = i;
            this.s = s;
        }

        public boolean atEnd() {
            return i >= s.length();
        }

        public char peek() {
            if (atEnd()) {
                fail("unexpected end of input");
            }
            return s.charAt(i);
        }

        public char next() {
            if (atEnd()) {
                fail("unexpected end of input");
            }
            return s.charAt(i++);
        }

        /**
         * Skips only space, newline, carriage return and tab; any other character, including form
         * feed, stops the scan.
         */
        public void skipWhitespace() {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c != ' ' && c != '\n' && c != '\r' && c != '\t') {
                    break;
                }
                i++;
            }
        }

        public void expect(char c) {
            if (next() != c) {
                // Steps back so the reported offset points at the unexpected character rather than one
                // past it.
                i--;
                fail("expected '" + c + "'");
            }
        }

        /**
         * Never returns normally: sneakyThrow rethrows the checked exception without a throws clause,
         * so code after a fail call is not reached.
         */
        public void fail(String message) {
            throw sneakyThrow(new UpdateManifest.MalformedException(message + " (at offset " + i + ")"));
        }

        public Serializable readValue() {
            skipWhitespace();
            if (atEnd()) {
                fail("unexpected end of input");
            }
            char c = s.charAt(i);
            if (c == '{') {
                expect('{');
                LinkedHashMap<String, Serializable> result = new LinkedHashMap<>();
                skipWhitespace();
                if (peek() == '}') {
                    i++;
                    return result;
                }
                while (true) {
                    // After a comma another key is required, so a trailing comma as in {"a":1,} fails
                    // with "expected a string key".
                    skipWhitespace();
                    if (peek() != '"') {
                        fail("expected a string key");
                    }
                    String key = readString();
                    skipWhitespace();
                    expect(':');
                    // Duplicate keys are accepted: put replaces the earlier value, which keeps its
                    // original position in the map.
                    result.put(key, readValue());
                    skipWhitespace();
                    char separator = next();
                    if (separator == ',') {
                        continue;
                    }
                    if (separator != '}') {
                        fail("expected ',' or '}' in object");
                    }
                    return result;
                }
            }
            if (c == '[') {
                expect('[');
                ArrayList<Serializable> result = new ArrayList<>();
                skipWhitespace();
                if (peek() == ']') {
                    i++;
                    return result;
                }
                while (true) {
                    // After a comma another value is required; [1,] reaches ']' here and fails as an
                    // unexpected character.
                    result.add(readValue());
                    skipWhitespace();
                    char separator = next();
                    if (separator == ',') {
                        continue;
                    }
                    if (separator != ']') {
                        fail("expected ',' or ']' in array");
                    }
                    return result;
                }
            }
            if (c == '"') {
                return readString();
            }
            if (c == 't' || c == 'f') {
                if (s.startsWith("true", i)) {
                    i += 4;
                    return true;
                }
                if (s.startsWith("false", i)) {
                    i += 5;
                    return false;
                }
                fail("invalid literal");
                // Never reached, since fail always throws; it gives the branch the ending Java
                // requires.
                throw null;
            }
            if (c == 'n') {
                if (!s.startsWith("null", i)) {
                    fail("invalid literal");
                }
                i += 4;
                return null;
            }
            // Whatever remains must start a number, so a stray letter or closing bracket fails here.
            if (c != '-' && (c < '0' || c > '9')) {
                fail("unexpected character '" + s.charAt(i) + "'");
            }
            int start = i;
            boolean isFractional = false;
            if (peek() == '-') {
                i++;
            }
            while (i < s.length()) {
                char digit = s.charAt(i);
                if (digit < '0' || digit > '9') {
                    break;
                }
                i++;
            }
            if (i < s.length() && s.charAt(i) == '.') {
                isFractional = true;
                do {
                    i++;
                } while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9');
            }
            if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                isFractional = true;
                i++;
                if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                    i++;
                }
                while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                    i++;
                }
            }
            String text = s.substring(start, i);
            // Rejects a lone minus, as in "-x", where no digit followed the sign.
            if (text.length() == 0 || text.equals("-")) {
                fail("invalid number");
            }
            // A fraction or exponent always yields a Double. Text such as "1e", with no exponent
            // digits, is rejected by the conversion.
            if (isFractional) {
                Double asDouble = StringsKt.toDoubleOrNull(text);
                if (asDouble == null) {
                    fail("invalid number '" + text + "'");
                }
                return asDouble;
            }
            // Integers that fit in a long return as Long; larger ones such as 99999999999999999999
            // fall back to Double (1.0E20).
            Long asLong = StringsKt.toLongOrNull(text);
            if (asLong != null) {
                return asLong;
            }
            Double asDouble = StringsKt.toDoubleOrNull(text);
            if (asDouble == null) {
                fail("invalid number '" + text + "'");
            }
            return asDouble;
        }

        /**
         * Requires the cursor on the opening quote and leaves it just past the closing quote,
         * returning the decoded text.
         */
        public String readString() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (!atEnd()) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    // Raw characters below 0x20, such as a literal newline, must be escaped.
                    if (c < 0x20) {
                        fail("unescaped control character in string");
                    }
                    sb.append(c);
                    continue;
                }
                if (atEnd()) {
                    fail("unterminated escape");
                }
                char e = s.charAt(i++);
                switch (e) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) {
                            fail("truncated \\u escape");
                        }
                        String hex = s.substring(i, i + 4);
                        Integer code = StringsKt.toIntOrNull(hex, 16);
                        if (code == null) {
                            fail("bad \\u escape");
                        }
                        sb.append((char) (int) code);
                        i += 4;
                        break;
                    default:
                        fail("bad escape '\\" + e + "'");
                }
            }
            fail("unterminated string");
            throw null;
        }

        /** Throws a checked exception without declaring it, as the Kotlin caller side expects. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so the checked exception escapes unchanged; the
            // RuntimeException return type only lets callers write throw sneakyThrow(...).
            throw (T) thrown;
        }
    }
}
