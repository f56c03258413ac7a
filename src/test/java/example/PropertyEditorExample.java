package example;

import com.vaadin.copilot.kotlinrewriter.KotlinFileSourceProvider;
import com.vaadin.copilot.kotlinrewriter.KotlinPropertyEditor;
import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * Reads, and with a value sets, a property of the {@link Span} created on a line of a Kotlin file.
 * <p>
 * Arguments: {@code file line property [value]}.
 */
public final class PropertyEditorExample {

    private PropertyEditorExample() {
    }

    /** Runs the example. */
    public static void main(String[] args) throws IOException {
        var location = new ComponentTypeAndSourceLocation(Span.class, new Span(""), Optional.of(new File(args[0])),
                Integer.parseInt(args[1]));
        // The span is the only component created on its line.
        var editor = new KotlinPropertyEditor(new KotlinFileSourceProvider(), component -> List.of(location));
        System.out.println("handles: " + KotlinPropertyEditor.handles(location));
        if (args.length > 3) {
            System.out.println("variable: " + editor.setProperty(location, args[2], args[3]));
        }
        System.out.println(args[2] + ": " + editor.readProperty(location, args[2]));
    }
}
