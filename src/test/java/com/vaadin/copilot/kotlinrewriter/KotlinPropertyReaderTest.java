/*
 * Checks how KotlinPropertyReader finds the value that source gives a Span's text property. Each
 * source is parsed from a temporary View.kt. The cases cover positional and named constructor
 * arguments, later statements that set the property, the fallback to a class named after the type,
 * and picking one of several constructions on a line by occurrence and count.
 */
package com.vaadin.copilot.kotlinrewriter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.Span;

class KotlinPropertyReaderTest {

    @TempDir
    Path folder;

    private KotlinSource source(String kotlin) throws IOException {
        var file = folder.resolve("View.kt");
        Files.writeString(file, kotlin);
        return new KotlinFileSourceProvider().getSource(file.toFile());
    }

    /** Reads the text of the span created on line 2 of a class whose body is given. */
    private Optional<Object> textIn(String classBody) throws IOException {
        // The one-argument reader gets no occurrence or count, so it can only pick out a line with
        // a single construction.
        var reader = new KotlinPropertyReader(source("class View : Component() {\n" + classBody + "\n}\n"));
        return reader.findPropertyValue(2, Span.class, "text");
    }

    @Test
    void readsConstructorArguments() throws IOException {
        assertEquals(Optional.of("Hi"), textIn("val title = Span(\"Hi\")"));
        assertEquals(Optional.of("Hi"), textIn("val title = Span(text = \"Hi\")"));
        // A name is no literal, so nothing is read.
        assertEquals(Optional.empty(), textIn("val title = Span(name)"));
    }

    @Test
    void lastStatementThatRunsWhileBuildingWins() throws IOException {
        // The expected value is c, the last setting of title in init; other.text sets another
        // variable, and the click listener body only runs later.
        assertEquals(Optional.of("c"), textIn("""
                val title = Span("a")
                init {
                    title.text = "b"
                    title.setText("c")
                    other.text = "d"
                    button.addClickListener { title.text = "e" }
                }"""));
        // Assignments through a let lambda parameter count as setting the component.
        assertEquals(Optional.of("b"), textIn("""
                val title = Span("a").let { span ->
                    span.text = "b"
                    span
                }"""));
        // Inside run the setter is called with the component as implicit receiver.
        assertEquals(Optional.of("b"), textIn("val title = Span(\"a\").run { setText(\"b\") }"));
        // A later statement whose value is not a literal leaves the constructor argument.
        assertEquals(Optional.of("a"), textIn("val title = Span(\"a\")\ninit { title.text = name }"));
        // Without a variable, the class's own assignment is not the component's.
        assertEquals(Optional.of("a"), textIn("init { add(Span(\"a\"))\ntext = \"b\" }"));
    }

    @Test
    void readsTheClassNamedAfterTheTypeWhenTheLineHasNoConstruction() throws IOException {
        var reader = new KotlinPropertyReader(source("class Span : Component() {\n    init { text = \"Hi\" }\n}\n"));
        assertEquals(Optional.of("Hi"), reader.findPropertyValue(7, Span.class, "text"));
    }

    @Test
    void readsOneOfSeveralConstructionsOnlyWhenTheOccurrenceIsTrusted() throws IOException {
        var source = source("class View : Component() {\n    init { add(Span(\"a\"), Span(\"b\")) }\n}\n");
        // Without an occurrence the reader can't tell the two spans apart.
        assertEquals(Optional.empty(), new KotlinPropertyReader(source).findPropertyValue(2, Span.class, "text"));
        // A count of 3 disagrees with the 2 calls on the line, so the occurrence is not trusted.
        assertEquals(Optional.empty(), new KotlinPropertyReader(source, 1, 3).findPropertyValue(2, Span.class, "text"));
        assertEquals(Optional.of("b"), new KotlinPropertyReader(source, 1, 2).findPropertyValue(2, Span.class, "text"));
    }

    @Test
    void topLevelConstructionGivesNothing() throws IOException {
        // A top-level val is outside any class, and the test expects no value from it.
        var reader = new KotlinPropertyReader(source("val title = Span(\"Hi\")\n"));
        assertEquals(Optional.empty(), reader.findPropertyValue(1, Span.class, "text"));
    }
}
