package com.vaadin.copilot.kotlinrewriter;

import java.util.List;
import java.util.Optional;

import org.jetbrains.kotlin.com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.kotlin.com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtProperty;

/** Finds component constructions in Kotlin source by line and type name. */
final class KotlinComponentInfoFinder {

    private final KotlinSource source;

    KotlinComponentInfoFinder(KotlinSource source) {
        this.source = source;
    }

    /** Gets the calls of the named constructor that start on the 1-based line, in source order. */
    List<KtCallExpression> findCreateCalls(int line, String simpleName) {
        var text = source.getKtFile().getText();
        return PsiTreeUtil.findChildrenOfType(source.getKtFile(), KtCallExpression.class).stream()
                .filter(call -> call.getCalleeExpression() != null
                        && simpleName.equals(call.getCalleeExpression().getText()))
                .filter(call -> StringUtil.offsetToLineNumber(text, call.getTextOffset()) + 1 == line)
                .toList();
    }

    /**
     * Gets the construction on the line: the only one when there is one, whatever the occurrence, else the one at the
     * occurrence when it is in range.
     */
    Optional<KtCallExpression> findCreateCall(int line, String simpleName, int occurrence) {
        var calls = findCreateCalls(line, simpleName);
        if (calls.size() == 1) {
            return Optional.of(calls.get(0));
        }
        return occurrence >= 0 && occurrence < calls.size() ? Optional.of(calls.get(occurrence)) : Optional.empty();
    }

    /**
     * Gets the property initialized with the construction, alone or followed by a scope function call like {@code
     * val title = Span().apply { ... }}; empty when the construction is only a part of the initializer.
     */
    Optional<KtProperty> findDeclaringProperty(int line, String simpleName, int occurrence) {
        return findCreateCall(line, simpleName, occurrence).flatMap(createCall -> {
            // With a scope function, the initializer is the qualified expression around the call.
            var expression = KotlinPropertyReader.scopeFunctionOn(createCall).isPresent() ? createCall.getParent()
                    : createCall;
            return expression.getParent() instanceof KtProperty property && property.getInitializer() == expression
                    ? Optional.of(property)
                    : Optional.empty();
        });
    }
}
