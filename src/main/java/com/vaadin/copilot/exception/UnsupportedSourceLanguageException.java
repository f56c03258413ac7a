package com.vaadin.copilot.exception;

import com.vaadin.copilot.rewriter.SourceLanguage;

/** Thrown for an operation that is not supported for the source language of a component. */
public class UnsupportedSourceLanguageException extends RuntimeException {

    /**
     * @param language
     *            the language of the component's source file
     * @param operation
     *            the operation that is not supported, for example {@code addComponent}
     */
    public UnsupportedSourceLanguageException(SourceLanguage language, String operation) {
        super("Operation '" + operation + "' is not supported for " + language + " source files");
    }
}
