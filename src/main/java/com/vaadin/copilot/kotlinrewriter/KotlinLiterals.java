package com.vaadin.copilot.kotlinrewriter;

import org.jetbrains.kotlin.KtNodeTypes;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtConstantExpression;
import org.jetbrains.kotlin.psi.KtEscapeStringTemplateEntry;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtPrefixExpression;
import org.jetbrains.kotlin.psi.KtStringTemplateExpression;

/** Converts between Kotlin literals and the Java values they stand for. */
final class KotlinLiterals {

    private KotlinLiterals() {
    }

    /**
     * Gets the value of a literal: a String, Boolean, Integer, Long, Double, Float or Character.
     *
     * @return the value, or {@code null} for a {@code null} literal and for anything that is not a literal, such as a
     *         name, a call or an interpolated string
     */
    static Object valueOf(KtExpression expression) {
        if (expression instanceof KtStringTemplateExpression template) {
            if (template.hasInterpolation()) {
                return null;
            }
            var value = new StringBuilder();
            // A raw string has no escape entries, so it is taken as written.
            for (var entry : template.getEntries()) {
                value.append(entry instanceof KtEscapeStringTemplateEntry ? unescape(entry.getText())
                        : entry.getText());
            }
            return value.toString();
        }
        if (expression instanceof KtPrefixExpression prefix && prefix.getOperationToken() == KtTokens.MINUS) {
            return negate(valueOf(prefix.getBaseExpression()));
        }
        if (!(expression instanceof KtConstantExpression)) {
            return null;
        }
        var type = expression.getNode().getElementType();
        var text = expression.getText().replace("_", "");
        try {
            if (type == KtNodeTypes.BOOLEAN_CONSTANT) {
                return Boolean.valueOf(text);
            }
            if (type == KtNodeTypes.CHARACTER_CONSTANT) {
                return unescape(text.substring(1, text.length() - 1));
            }
            if (type == KtNodeTypes.FLOAT_CONSTANT) {
                return text.endsWith("f") || text.endsWith("F") ? (Object) Float.valueOf(text) : Double.valueOf(text);
            }
            if (type == KtNodeTypes.INTEGER_CONSTANT) {
                return integer(text);
            }
        } catch (NumberFormatException e) {
            // An unsigned literal such as 1u has no Java value.
        }
        return null;
    }

    private static Object integer(String text) {
        var isLong = text.endsWith("L");
        var digits = (isLong ? text.substring(0, text.length() - 1) : text).toLowerCase();
        var radix = digits.startsWith("0x") ? 16 : digits.startsWith("0b") ? 2 : 10;
        var value = Long.parseLong(radix == 10 ? digits : digits.substring(2), radix);
        return isLong || value != (int) value ? (Object) value : (int) value;
    }

    private static Object negate(Object value) {
        if (value instanceof Integer number) {
            return -number;
        }
        if (value instanceof Long number) {
            return -number;
        }
        if (value instanceof Float number) {
            return -number;
        }
        return value instanceof Double number ? -number : null;
    }

    private static char unescape(String text) {
        if (text.startsWith("\\u")) {
            return (char) Integer.parseInt(text.substring(2), 16);
        }
        if (!text.startsWith("\\")) {
            return text.charAt(0);
        }
        return switch (text.charAt(1)) {
            case 'n' -> '\n';
            case 'r' -> '\r';
            case 't' -> '\t';
            case 'b' -> '\b';
            default -> text.charAt(1);
        };
    }

    /**
     * Gets the Kotlin literal of a value, one that {@link #valueOf} reads back as the same value.
     *
     * @throws IllegalArgumentException
     *             for a value of a type that has no Kotlin literal
     */
    static String literal(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Integer || value instanceof Short
                || value instanceof Byte || value instanceof Double) {
            return String.valueOf(value);
        }
        if (value instanceof String text) {
            return quote(text, '"');
        }
        if (value instanceof Character character) {
            return quote(character.toString(), '\'');
        }
        if (value instanceof Long) {
            return value + "L";
        }
        if (value instanceof Float) {
            return value + "f";
        }
        throw new IllegalArgumentException("No Kotlin literal for a value of type " + value.getClass().getName());
    }

    private static String quote(String text, char quote) {
        var quoted = new StringBuilder().append(quote);
        text.chars().forEach(c -> quoted.append(switch (c) {
            case '\\' -> "\\\\";
            case '$' -> "\\$";
            case '\n' -> "\\n";
            case '\r' -> "\\r";
            case '\t' -> "\\t";
            default -> c == quote ? "\\" + quote : String.valueOf((char) c);
        }));
        return quoted.append(quote).toString();
    }
}
