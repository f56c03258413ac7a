/*
 * Runs KotlinPropertyEditor end to end on a View.kt in a temporary folder, with Span components
 * located by file and 1-based line. The siblings function handed to the editor returns the listed
 * locations whatever the component, and that list decides which construction on a line a location
 * stands for. The tests cover which files are handled, the decline message, reading, the
 * IOException when no construction can be resolved, and rewrites. For each rewrite they compare
 * the whole file text and the returned variable name.
 */
package com.vaadin.copilot.kotlinrewriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.Span;

class KotlinPropertyEditorTest {

    @TempDir
    Path folder;

    private final KotlinFileSourceProvider sources = new KotlinFileSourceProvider();

    /**
     * Every call creates a new Span, so two locations on the same file and line are still
     * different components.
     */
    private ComponentTypeAndSourceLocation at(Optional<File> file, int line) {
        return new ComponentTypeAndSourceLocation(Span.class, new Span(""), file, line);
    }

    /**
     * Each write replaces View.kt, so only the latest source is ever on disk.
     */
    private ComponentTypeAndSourceLocation write(String kotlin, int line) throws IOException {
        var file = folder.resolve("View.kt");
        Files.writeString(file, kotlin);
        return at(Optional.of(file.toFile()), line);
    }

    /**
     * The locations go in creation order; with two on a line, the second location picks the second
     * construction.
     */
    private KotlinPropertyEditor editor(ComponentTypeAndSourceLocation... siblings) {
        return new KotlinPropertyEditor(sources, component -> List.of(siblings));
    }

    @Test
    void handlesKotlinFilesOnly() {
        assertTrue(KotlinPropertyEditor.handles(at(Optional.of(new File("View.kt")), 1)));
        assertFalse(KotlinPropertyEditor.handles(at(Optional.of(new File("View.java")), 1)));
        // The check is on the name ending, and View.kts does not end in .kt.
        assertFalse(KotlinPropertyEditor.handles(at(Optional.of(new File("View.kts")), 1)));
        assertFalse(KotlinPropertyEditor.handles(at(Optional.empty(), 1)));
    }

    @Test
    void declineNamesTheOperation() {
        assertEquals("Operation 'addComponent' is not supported for KOTLIN source files",
                KotlinPropertyEditor.decline("addComponent").getMessage());
    }

    @Test
    void readsPropertyOrNullWhereNoneIsSet() throws IOException {
        var location = write("""
                class View : Component() {
                    val title = Span("Hi")
                }
                """, 2);
        // The value comes from the constructor argument; title is the variable's name, not a
        // property the source sets, so reading it gives null.
        assertEquals("Hi", editor(location).readProperty(location, "text"));
        assertNull(editor(location).readProperty(location, "title"));
    }

    @Test
    void resolvingFailsWithoutAConstructionToRead() throws IOException {
        var noFile = at(Optional.empty(), 1);
        // With no file known, resolving fails before any file is read.
        assertThrows(IOException.class, () -> editor(noFile).readProperty(noFile, "text"));
        var missing = at(Optional.of(folder.resolve("Missing.kt").toFile()), 1);
        // The file does not exist, so reading it fails.
        assertThrows(IOException.class, () -> editor(missing).readProperty(missing, "text"));
        var noConstruction = write("val x = 1\n", 1);
        assertThrows(IOException.class, () -> editor(noConstruction).readProperty(noConstruction, "text"));
        // Only one of the two spans on the line is known, so the count does not match the source.
        var several = write("class View : Component() {\n    init { add(Span(\"a\"), Span(\"b\")) }\n}\n", 2);
        assertThrows(IOException.class, () -> editor(several).readProperty(several, "text"));
    }

    /**
     * Reading back goes through a new editor that parses the rewritten file again, so the check
     * does not depend on any state kept from the write.
     */
    private void assertSets(String before, int line, String after, String variable) throws IOException {
        var location = write(before, line);
        assertEquals(variable, editor(location).setProperty(location, "text", "Bye"));
        assertEquals(after, Files.readString(location.javaFile().get().toPath()));
        assertEquals("Bye", editor(location).readProperty(location, "text"));
    }

    @Test
    void setsTheExpressionThatGivesTheValue() throws IOException {
        var construction = "class View : Component() {\n    val title = Span(\"Hi\")\n";
        // The constructor argument is the expression that gives the value, so only the string
        // literal inside it changes.
        assertSets(construction + "}\n", 2, construction.replace("Hi", "Bye") + "}\n", "title");
        assertSets(construction + "    init { title.setText(\"Hey\") }\n}\n", 2,
                construction + "    init { title.setText(\"Bye\") }\n}\n", "title");
        assertSets(construction + "    init { title.text = \"Hey\" }\n}\n", 2,
                construction + "    init { title.text = \"Bye\" }\n}\n", "title");
        assertSets("fun build() {\n    val title = Span().apply { text = \"Hi\" }\n}\n", 2,
                "fun build() {\n    val title = Span().apply { text = \"Bye\" }\n}\n", "title");
        // The construction is not the initializer of a property, so no variable name comes back.
        assertSets("class View : Component() {\n    init { add(Span(\"Hi\")) }\n}\n", 2,
                "class View : Component() {\n    init { add(Span(\"Bye\")) }\n}\n", null);
    }

    @Test
    void addsASetterCallWhereNothingSetsTheValue() throws IOException {
        // The setter call goes after the last statement of the also block, at that statement's
        // indent, and is called on the lambda parameter s.
        assertSets("""
                fun build() {
                    val title = Span().also { s ->
                        s.isVisible = true
                    }
                }
                """, 2, """
                fun build() {
                    val title = Span().also { s ->
                        s.isVisible = true
                        s.setText("Bye")
                    }
                }
                """, "title");
        // With no scope function on the construction, the setter call is wrapped in an apply block
        // added right after it.
        assertSets("class View : Component() {\n    init { add(Span()) }\n}\n", 2,
                "class View : Component() {\n    init { add(Span().apply { setText(\"Bye\") }) }\n}\n", null);
        assertSets("class Span : Component() {\n    val x = 1\n}\n", 5,
                "class Span : Component() {\n    val x = 1\n    init { setText(\"Bye\") }\n}\n", null);
        // A class without a body gets braces holding the new init block.
        assertSets("class Span : Component()\n", 5, "class Span : Component() {\n    init { setText(\"Bye\") }\n}\n",
                null);
    }

    @Test
    void setsOnlyTheConstructionThatTheOccurrencePicks() throws IOException {
        var first = write("class View : Component() {\n    init { add(Span(\"a\"), Span(\"b\")) }\n}\n", 2);
        var second = at(first.javaFile(), 2);
        // The second location is at index 1 of the siblings, so only the second Span on the line
        // is rewritten.
        editor(first, second).setProperty(second, "text", "Bye");
        assertEquals("class View : Component() {\n    init { add(Span(\"a\"), Span(\"Bye\")) }\n}\n",
                Files.readString(first.javaFile().get().toPath()));
        assertEquals("a", editor(first, second).readProperty(first, "text"));
    }

    @Test
    void propertyWithoutSetterLeavesTheFile() throws IOException {
        var kotlin = "class View : Component() {\n    val title = Span(\"Hi\")\n}\n";
        var location = write(kotlin, 2);
        // The test expects the call to throw IllegalArgumentException before the file is written,
        // so the text stays as it was.
        assertThrows(IllegalArgumentException.class, () -> editor(location).setProperty(location, "width", "1em"));
        assertEquals(kotlin, Files.readString(location.javaFile().get().toPath()));
    }
}
