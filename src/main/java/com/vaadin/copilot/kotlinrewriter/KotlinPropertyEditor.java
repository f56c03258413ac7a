package com.vaadin.copilot.kotlinrewriter;

import com.vaadin.copilot.exception.UnsupportedSourceLanguageException;
import com.vaadin.copilot.javarewriter.JavaRewriterUtil;
import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;
import com.vaadin.copilot.rewriter.SourceLanguage;
import com.vaadin.flow.component.Component;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

/**
 * Implements property editing for components declared in Kotlin source files.
 * <p>
 * {@link #handles} and {@link #decline} let callers route a call by source
 * language.
 */
public final class KotlinPropertyEditor {

    private final KotlinComponentResolver resolver;

    public KotlinPropertyEditor(KotlinFileSourceProvider sources,
            Function<Component, List<ComponentTypeAndSourceLocation>> siblings) {
        // One resolver is built per editor and shared by every call.
        this.resolver = new KotlinComponentResolver(sources, siblings);
    }

    /**
     * Whether this editor can handle the given resolved location — i.e. its
     * source file is detected as Kotlin by {@link SourceLanguage#forFile}.
     */
    public static boolean handles(ComponentTypeAndSourceLocation referenceTypeAndSource) {
        // An empty Optional at either step, meaning no source file or a file whose language is not
        // detected, gives false rather than an exception.
        return referenceTypeAndSource.javaFile().flatMap(SourceLanguage::forFile)
                .filter(SourceLanguage.KOTLIN::equals).isPresent();
    }

    /**
     * Sets a named property. Finds the function call applying the matching setter
     * to the resolved component (via {@link JavaRewriterUtil#getSetterName}) and
     * replaces it with one using {@code value}.
     *
     * @return The new variable name the property was applied to.
     * @throws IOException if the component couldn't be resolved or its file
     *         couldn't be read.
     */
    public String setProperty(ComponentTypeAndSourceLocation referenceTypeAndSource, String propertyName,
            Object value) throws IOException {
        KotlinComponentInfo component = resolver.resolveOrThrow(referenceTypeAndSource);
        String setterName = JavaRewriterUtil.getSetterName(propertyName, component.type(), true);
        // The rewrite can give the component's variable a new name, so callers should use the
        // returned name for any later edit of the same component.
        return new KotlinRewriter().replaceFunctionCall(component, setterName, value).variableRenamedTo();
    }

    /**
     * Reads a named property's current source value.
     *
     * @throws IOException if the component couldn't be resolved or its file
     *         couldn't be read.
     */
    public Object readProperty(ComponentTypeAndSourceLocation referenceTypeAndSource, String propertyName)
            throws IOException {
        KotlinComponentInfo component = resolver.resolveOrThrow(referenceTypeAndSource);
        // The property name is passed as is. Unlike setProperty, it is not turned into a setter
        // name here.
        return new KotlinRewriter().getPropertyValue(component, propertyName);
    }

    /**
     * Builds the {@link UnsupportedSourceLanguageException} for an operation
     * that this editor does not support for Kotlin sources.
     */
    public static UnsupportedSourceLanguageException decline(String operation) {
        // This only builds the exception; the caller decides whether to throw it.
        return new UnsupportedSourceLanguageException(SourceLanguage.KOTLIN, operation);
    }
}
