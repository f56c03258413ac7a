/*
 * Checks KotlinLiterals on real parsed Kotlin: each expression is written as the initializer of a
 * top-level val in a temporary file, parsed with KotlinFileSourceProvider, and read back with
 * valueOf. One test covers each literal kind and some non-literals, and the other writes values
 * with literal and expects valueOf to give the same values back.
 */
package com.vaadin.copilot.kotlinrewriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.jetbrains.kotlin.psi.KtProperty;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KotlinLiteralsTest {

    @TempDir
    Path folder;

    /**
     * Each call overwrites the same Values.kt, so the first declaration is always the val whose
     * initializer is the expression under test.
     */
    private Object valueOf(String kotlinExpression) throws IOException {
        var file = folder.resolve("Values.kt");
        Files.writeString(file, "val value = " + kotlinExpression + "\n");
        var ktFile = new KotlinFileSourceProvider().getSource(file.toFile()).getKtFile();
        return KotlinLiterals.valueOf(((KtProperty) ktFile.getDeclarations().get(0)).getInitializer());
    }

    @Test
    void readsLiterals() throws IOException {
        assertEquals("a\n\"\\$A", valueOf("\"a\\n\\\"\\\\\\$\\u0041\""));
        // A raw string has no escape entries, so backslash-n stays as two characters, and the
        // dollar sign followed by quotes is no interpolation.
        assertEquals("a\\n$", valueOf("\"\"\"a\\n$\"\"\""));
        assertEquals(null, valueOf("\"a$name\""));
        assertEquals(true, valueOf("true"));
        assertEquals(1_000, valueOf("1_000"));
        assertEquals(255, valueOf("0xFF"));
        assertEquals(5, valueOf("0b101"));
        // The value does not fit an int, so integer gives a Long even without the L suffix.
        assertEquals(3_000_000_000L, valueOf("3000000000"));
        assertEquals(-5L, valueOf("-5L"));
        assertEquals(1.5, valueOf("1.5"));
        assertEquals(1.5f, valueOf("1.5f"));
        assertEquals('\t', valueOf("'\\t'"));
        assertEquals(null, valueOf("null"));
        assertEquals(null, valueOf("name"));
    }

    @Test
    void writesLiteralsThatReadBack() throws IOException {
        // The value -3 is written as -3 and read back as a prefix minus on 3, which negate turns
        // back into an Integer.
        for (var value : Arrays.asList("a\"$\\\n\r\t'", '\'', false, -3, 2L, 1.5, 2.5f, null)) {
            assertEquals(value, valueOf(KotlinLiterals.literal(value)));
        }
        assertThrows(IllegalArgumentException.class, () -> KotlinLiterals.literal(new Object()));
    }
}
