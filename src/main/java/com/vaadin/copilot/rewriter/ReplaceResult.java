package com.vaadin.copilot.rewriter;

/**
 * The outcome of a source rewrite.
 *
 * @param variableRenamedTo
 *            the name of the variable holding the rewritten component, or {@code null} when it has none
 */
public record ReplaceResult(String variableRenamedTo) {
}
