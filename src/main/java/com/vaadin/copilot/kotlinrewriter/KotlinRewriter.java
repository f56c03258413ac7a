package com.vaadin.copilot.kotlinrewriter;

import com.vaadin.copilot.rewriter.ReplaceResult;

import java.io.IOException;
import java.nio.file.Files;

import org.jetbrains.kotlin.psi.KtProperty;

/** Reads and rewrites component properties in Kotlin source. */
public final class KotlinRewriter {

    /**
     * Gets the value the source gives the component's property.
     *
     * @return the value, or {@code null} when the source sets none or it is no literal
     */
    public Object getPropertyValue(KotlinComponentInfo component, String propertyName) {
        return readerFor(component).findPropertyValue(component.line(), component.type(), propertyName).orElse(null);
    }

    /**
     * Rewrites the component's file so that the property the setter sets reads back as the value: the expression
     * that gives the property its value is replaced, or else a call of the setter is added.
     *
     * @return the name of the variable holding the component, or a {@code null} name when there is none
     * @throws IOException
     *             if the file can't be written
     * @throws IllegalArgumentException
     *             for a value of a type that has no Kotlin literal
     */
    public ReplaceResult replaceFunctionCall(KotlinComponentInfo component, String setterName, Object value)
            throws IOException {
        var literal = KotlinLiterals.literal(value);
        var propertyName = Character.toLowerCase(setterName.charAt(3)) + setterName.substring(4);
        var simpleName = component.type().getSimpleName();
        var finder = new KotlinComponentInfoFinder(component.source());
        var createCall = finder.findCreateCall(component.line(), simpleName, component.occurrence());
        var reader = readerFor(component);
        var text = component.source().getKtFile().getText();
        var call = setterName + "(" + literal + ")";

        String rewritten;
        var expression = reader.findPropertyExpression(component.line(), component.type(), propertyName);
        if (expression.isPresent()) {
            var range = expression.get().getTextRange();
            rewritten = splice(text, range.getStartOffset(), range.getEndOffset(), literal);
        } else if (createCall.isPresent()) {
            var scope = KotlinPropertyReader.scopeFunctionOn(createCall.get());
            if (scope.isPresent()) {
                // The call goes last in the block, so that it wins over the statements before it.
                var statements = scope.get().body().getStatements();
                var before = statements.isEmpty() ? scope.get().body() : statements.get(statements.size() - 1);
                var receiver = scope.get().receiverName() == null ? "" : scope.get().receiverName() + ".";
                rewritten = splice(text, before.getTextRange().getEndOffset(),
                        "\n" + indentOf(text, before.getTextRange().getStartOffset()) + receiver + call);
            } else {
                rewritten = splice(text, createCall.get().getTextRange().getEndOffset(), ".apply { " + call + " }");
            }
        } else {
            // The component is only found through its class, which sets nothing yet.
            var componentClass = reader.findClassNamed(simpleName).orElseThrow();
            var indent = indentOf(text, componentClass.getTextRange().getStartOffset());
            var initializer = "\n" + indent + "    init { " + call + " }";
            var body = componentClass.getBody();
            rewritten = body == null
                    ? splice(text, componentClass.getTextRange().getEndOffset(),
                            " {" + initializer + "\n" + indent + "}")
                    : splice(text, text.substring(0, body.getRBrace().getTextOffset()).stripTrailing().length(),
                            initializer);
        }
        Files.writeString(component.source().getFile().toPath(), rewritten);
        return new ReplaceResult(finder.findDeclaringProperty(component.line(), simpleName, component.occurrence())
                .map(KtProperty::getName).orElse(null));
    }

    private static KotlinPropertyReader readerFor(KotlinComponentInfo component) {
        return new KotlinPropertyReader(component.source(), component.occurrence(), component.componentsOnLine());
    }

    private static String splice(String text, int offset, String insertion) {
        return splice(text, offset, offset, insertion);
    }

    private static String splice(String text, int start, int end, String replacement) {
        return text.substring(0, start) + replacement + text.substring(end);
    }

    /** Gets the white space that starts the line holding the offset. */
    private static String indentOf(String text, int offset) {
        var lineStart = text.lastIndexOf('\n', offset - 1) + 1;
        var indentEnd = lineStart;
        while (indentEnd < text.length() && (text.charAt(indentEnd) == ' ' || text.charAt(indentEnd) == '\t')) {
            indentEnd++;
        }
        return text.substring(lineStart, indentEnd);
    }
}
