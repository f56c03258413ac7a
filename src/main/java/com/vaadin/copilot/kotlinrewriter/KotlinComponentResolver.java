package com.vaadin.copilot.kotlinrewriter;

import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;
import com.vaadin.flow.component.Component;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

/** Resolves a component's source location to its construction in a Kotlin file. */
final class KotlinComponentResolver {

    private final KotlinFileSourceProvider sources;

    private final Function<Component, List<ComponentTypeAndSourceLocation>> siblings;

    /**
     * @param siblings
     *            lists the components created beside a component, itself included, with their locations
     */
    KotlinComponentResolver(KotlinFileSourceProvider sources,
            Function<Component, List<ComponentTypeAndSourceLocation>> siblings) {
        this.sources = sources;
        this.siblings = siblings;
    }

    /**
     * Reads the component's file and picks out its construction.
     *
     * @throws IOException
     *             if the file is unknown or can't be read, or the construction can't be picked out
     */
    KotlinComponentInfo resolveOrThrow(ComponentTypeAndSourceLocation location) throws IOException {
        var simpleName = location.type().getSimpleName();
        var file = location.javaFile()
                .orElseThrow(() -> new IOException("No source file is known for the " + simpleName));
        var source = sources.getSource(file);
        // The components of the same type created on the same line, in creation order.
        var onLine = siblings.apply(location.component()).stream()
                .filter(sibling -> sibling.javaFile().equals(location.javaFile())
                        && sibling.lineNumber() == location.lineNumber() && sibling.type() == location.type())
                .map(ComponentTypeAndSourceLocation::component)
                .toList();
        var index = onLine.indexOf(location.component());
        var occurrence = index >= 0 ? index : KotlinPropertyReader.UNKNOWN_OCCURRENCE;

        var createCalls = new KotlinComponentInfoFinder(source).findCreateCalls(location.lineNumber(), simpleName);
        var reader = new KotlinPropertyReader(source, occurrence, onLine.size());
        var where = " on line " + location.lineNumber() + " of " + file;
        if (createCalls.isEmpty() && reader.findClassNamed(simpleName).isEmpty()) {
            throw new IOException("No construction of " + simpleName + where);
        }
        if (createCalls.size() > 1 && !reader.occurrenceIsTrustworthy(createCalls.size())) {
            throw new IOException("Can't tell which of the " + createCalls.size() + " constructions of " + simpleName
                    + where + " creates the component");
        }
        return new KotlinComponentInfo(location.type(), source, location.lineNumber(), occurrence, onLine.size());
    }
}
