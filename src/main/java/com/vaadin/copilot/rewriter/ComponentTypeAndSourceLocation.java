package com.vaadin.copilot.rewriter;

import com.vaadin.flow.component.Component;

import java.io.File;
import java.util.Optional;

/**
 * Where a component is created in source.
 *
 * @param type
 *            the component type
 * @param component
 *            the component instance
 * @param javaFile
 *            the source file that creates the component, or empty when unknown
 * @param lineNumber
 *            the 1-based line of the creation
 */
public record ComponentTypeAndSourceLocation(Class<? extends Component> type, Component component,
        Optional<File> javaFile, int lineNumber) {
}
