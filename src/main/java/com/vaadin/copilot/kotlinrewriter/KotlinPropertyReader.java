package com.vaadin.copilot.kotlinrewriter;

import com.vaadin.copilot.javarewriter.JavaRewriterUtil;
import com.vaadin.flow.component.Component;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.kotlin.com.intellij.psi.PsiElement;
import org.jetbrains.kotlin.com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtBlockExpression;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtConstantExpression;
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtLambdaExpression;
import org.jetbrains.kotlin.psi.KtParameter;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtStringTemplateExpression;
import org.jetbrains.kotlin.psi.KtValueArgument;

/**
 * Reads the value of a component property from Kotlin source.
 *
 * <p>The value is looked up in assignments ({@code text = "Hallo"} or {@code title.text = "Hallo"}) and
 * single-argument setter calls ({@code setText("Hallo")} or {@code title.setText("Hallo")}) that follow the
 * component construction. When none is found, a constructor argument is used, passed either positionally
 * ({@code create("Hallo")}) or by name ({@code create(text = "Hallo")}). When no construction is found on the
 * line, the class named after the component type is searched instead.
 *
 * <p>In addition to direct statements, assignments and setter calls inside {@code apply}, {@code also},
 * {@code let} and {@code run} scope functions opened on the construction are considered. Code inside other
 * lambdas is left out, because it may not run while the component is built. Of all matches, the last one by
 * position in the source is used.
 *
 * <pre>
 * val status = create(text = "Hallo") // constructor argument
 * val afterOpen = create().apply {
 *     text = "Hallo" // assigned inside the apply block
 * }
 * </pre>
 */
public final class KotlinPropertyReader {

    /** The occurrence value when the actual occurrence on the line is unknown. */
    public static final int UNKNOWN_OCCURRENCE = -1;

    private final KotlinSource source;

    private final KotlinComponentInfoFinder finder;

    private final int occurrence;

    private final int componentsOnLine;

    public KotlinPropertyReader(KotlinSource source) {
        // With count 0 the occurrence is never trusted, so lines with several constructions always
        // yield empty.
        this(source, UNKNOWN_OCCURRENCE, 0);
    }

    /**
     * @param occurrence
     *            which component construction on the line to read, or {@link #UNKNOWN_OCCURRENCE} when unknown
     * @param componentsOnLine
     *            how many component constructions the line generates, or {@code 0} when unknown; the occurrence
     *            is only trusted when this matches the number of constructions found in the source
     */
    public KotlinPropertyReader(KotlinSource source, int occurrence, int componentsOnLine) {
        this.source = source;
        this.finder = new KotlinComponentInfoFinder(source);
        this.occurrence = occurrence;
        this.componentsOnLine = componentsOnLine;
    }

    boolean occurrenceIsTrustworthy(int callsOnLine) {
        // The occurrence is only used when it is in range and the caller's count matches what the
        // source shows. For example, occurrence 1 with componentsOnLine 2 and two constructions
        // found is trusted, but componentsOnLine 3 with two found is not, because the line and the
        // source then disagree.
        return occurrence >= 0 && occurrence < callsOnLine && componentsOnLine == callsOnLine;
    }

    /**
     * Finds the most recently assigned value of the given property.
     *
     * @param line
     *            the line of the component construction
     * @param componentType
     *            the component type
     * @param propertyKey
     *            the property key, for example {@code "text"}
     * @return the value, or empty when there is none or the component cannot be identified
     */
    public Optional<Object> findPropertyValue(int line, Class<?> componentType, String propertyKey) {
        return findPropertyExpression(line, componentType, propertyKey).map(KotlinLiterals::valueOf);
    }

    /**
     * Finds the expression that gives the property's value, by the rules of {@link #findPropertyValue}.
     */
    Optional<KtExpression> findPropertyExpression(int line, Class<?> componentType, String propertyKey) {
        var simpleName = componentType.getSimpleName();
        var createCalls = finder.findCreateCalls(line, simpleName);
        // A single construction on the line is read even when the occurrence is unknown, since
        // there is nothing to confuse it with.
        if (createCalls.size() > 1 && !occurrenceIsTrustworthy(createCalls.size())) {
            // The component on this line could not be picked out, so a value found near one of
            // the components could well belong to another of them.
            return Optional.empty();
        }

        var createCall = finder.findCreateCall(line, simpleName, occurrence);
        if (createCall.isPresent()) {
            var declaringProperty = finder.findDeclaringProperty(line, simpleName, occurrence);

            var scope = scopeOf(createCall.get(), declaringProperty);
            // A construction outside any block or class, such as a top-level property, yields
            // empty, and then not even its constructor arguments are read.
            if (scope == null) {
                return Optional.empty();
            }

            // Without a declaring property, unqualified assignments and setter calls in the scope set
            // the enclosing class's own properties, so only a scope function on the construction counts.
            var variableName = declaringProperty.map(KtProperty::getName).orElse(null);
            var assigned = variableName != null
                    ? valueIn(scope, createCall.get(), componentType, variableName, propertyKey)
                    : inScopeFunction(createCall.get(), componentType, propertyKey);
            // A later assignment or setter call overrides the constructor argument, so the
            // constructor is only consulted when none with a literal value is found.
            return assigned
                    .filter(expression -> KotlinLiterals.valueOf(expression) != null)
                    .or(() -> constructorArgument(createCall.get(), componentType, propertyKey));
        }

        // No construction found on this line: look for the property set inside the class named after
        // the component type.
        return findClassNamed(simpleName)
                .flatMap(componentClass -> valueIn(componentClass, null, componentType, null, propertyKey));
    }

    /**
     * Gets the scope whose code follows the component construction: the enclosing block when the component is a local
     * variable initializer, otherwise the enclosing class or object.
     */
    private PsiElement scopeOf(KtCallExpression createCall, Optional<KtProperty> declaringProperty) {
        if (declaringProperty.filter(KtProperty::isLocal).isPresent()) {
            // Local variables are searched only in their nearest enclosing block. Properties are
            // searched in the whole enclosing class or object.
            var block = PsiTreeUtil.getParentOfType(createCall, KtBlockExpression.class, true);
            if (block != null) {
                return block;
            }
        }
        return PsiTreeUtil.getParentOfType(createCall, KtClassOrObject.class, true);
    }

    /**
     * Gets a literal constructor argument with the given name or given at the matching position. Positional mapping is
     * only used when exactly one constructor fits the call, so that the position can be mapped reliably.
     */
    private Optional<KtExpression> constructorArgument(KtCallExpression createCall, Class<?> componentType,
            String propertyKey) {
        var setterName = setterNameFor(componentType, propertyKey);

        List<KtValueArgument> positionalArguments = positionalArguments(createCall);
        // Named arguments are checked first and compared against the property key, not the setter
        // name, for example {@code text = "Hallo"} for key {@code text}.
        for (var argument : createCall.getValueArguments()) {
            if (argument.getArgumentName() != null
                    && argument.getArgumentName().getAsName().asString().equals(propertyKey)
                    && argument.getArgumentExpression() != null) {
                // A named argument targets the parameter directly, so no positional mapping is needed.
                return Optional.of(argument.getArgumentExpression());
            }
        }

        // Only positional arguments are counted, so a call that also passes named arguments only
        // matches constructors with as many parameters as it has positional arguments.
        var constructor = matchingConstructor(componentType, positionalArguments);
        if (constructor.isEmpty()) {
            return Optional.empty();
        }

        for (int i = 0; i < constructor.get().getParameterCount() && i < positionalArguments.size(); i++) {
            // The parameter at position i is chosen by comparing its mapped property with the
            // setter name.
            if (setterName.equals(JavaRewriterUtil.getMappedProperty(constructor.get(), i))) {
                return Optional.ofNullable(positionalArguments.get(i).getArgumentExpression());
            }
        }
        return Optional.empty();
    }

    /** Gets the single public constructor that fits all used positional arguments. */
    private Optional<Constructor<?>> matchingConstructor(Class<?> componentType,
            List<KtValueArgument> positionalArguments) {
        // Only public constructors are candidates.
        var candidates = Arrays.stream(componentType.getConstructors())
                .filter(constructor -> constructor.getParameterCount() == positionalArguments.size())
                .filter(constructor -> acceptsAll(constructor, positionalArguments))
                .toList();
        // Ambiguity yields empty. For example, two one-parameter constructors called with a
        // variable argument both fit, because non-literal arguments are not type-checked.
        return candidates.size() == 1 ? Optional.of(candidates.get(0)) : Optional.empty();
    }

    private boolean acceptsAll(Constructor<?> constructor, List<KtValueArgument> positionalArguments) {
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            KtExpression argumentExpression = positionalArguments.get(i).getArgumentExpression();
            // Non-literal arguments fit any parameter type.
            if (isLiteral(argumentExpression)
                    && !accepts(parameterTypes[i], KotlinLiterals.valueOf(argumentExpression))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isLiteral(KtExpression expression) {
        return expression instanceof KtStringTemplateExpression || expression instanceof KtConstantExpression;
    }

    private boolean accepts(Class<?> parameterType, Object value) {
        if (value instanceof String) {
            return parameterType == String.class || parameterType == CharSequence.class || parameterType == Object.class;
        }
        if (value instanceof Boolean) {
            return parameterType == boolean.class || parameterType == Boolean.class || parameterType == Object.class;
        }
        if (value instanceof Number) {
            // Any number fits every numeric primitive, so an Int literal also fits a double
            // parameter.
            return (parameterType.isPrimitive() && parameterType != boolean.class && parameterType != char.class)
                    || Number.class.isAssignableFrom(parameterType) || parameterType == Object.class;
        }
        if (value instanceof Character) {
            return parameterType == char.class || parameterType == Character.class || parameterType == Object.class;
        }
        // Values of any other type, including null, fit every parameter.
        return true;
    }

    /** Gets the positional (unnamed) arguments of the call. */
    private List<KtValueArgument> positionalArguments(KtCallExpression createCall) {
        // Only unnamed arguments are kept, in source order, so index i lines up with constructor
        // parameter i.
        return createCall.getValueArguments().stream().filter(argument -> argument.getArgumentName() == null).toList();
    }

    /** Gets the setter name for the property, for example {@code setLabel} for {@code label}. */
    private String setterNameFor(Class<?> componentType, String propertyKey) {
        // Component types use the rewriter's setter mapping. Other types, or a null mapping, fall
        // back to the plain form, for example {@code label} to {@code setLabel}.
        if (Component.class.isAssignableFrom(componentType)) {
            String setterName = JavaRewriterUtil.getSetterName(propertyKey,
                    (Class<? extends Component>) componentType, false);
            if (setterName != null) {
                return setterName;
            }
        }
        return "set" + capitalise(propertyKey);
    }

    /**
     * Checks that every lambda enclosing the element either contains the component construction or is a scope
     * function block opened on it, so that the element runs while the component is built.
     */
    private static boolean runsWhileBuilding(PsiElement element, KtCallExpression createCall) {
        var lambda = PsiTreeUtil.getParentOfType(element, KtLambdaExpression.class, true);
        while (lambda != null) {
            // Without a recorded construction, any enclosing lambda might run many times, so only
            // statements outside lambdas count.
            if (createCall == null) {
                return false;
            }
            // A lambda that contains the construction itself, such as one building a whole layout,
            // counts as running while the component is built.
            boolean runsWhileComponentExists = PsiTreeUtil.isAncestor(lambda, createCall, false)
                    || scopeFunctionReceiverIs(lambda, createCall);
            if (!runsWhileComponentExists) {
                return false;
            }
            // The walk moves outward, so every enclosing lambda must qualify, not just the nearest
            // one.
            lambda = PsiTreeUtil.getParentOfType(lambda, KtLambdaExpression.class, true);
        }
        return true;
    }

    /** Checks that the lambda is a scope-function block applied to the create call itself. */
    private static boolean scopeFunctionReceiverIs(KtLambdaExpression lambda, KtCallExpression createCall) {
        // The bodies are compared by identity, so only the block opened directly on this
        // construction qualifies.
        return scopeFunctionOn(createCall).filter(scope -> scope.body() == lambda.getBodyExpression()).isPresent();
    }

    /**
     * Gets the expression of the last assignment, setter call or scope function statement for the property, by
     * position in the source.
     */
    private Optional<KtExpression> valueIn(PsiElement scope, KtCallExpression createCall, Class<?> componentType,
            String variableName, String propertyKey) {
        // Assignments, setter calls and scope function statements compete by text offset, so the
        // one written last in the source wins whichever kind it is.
        return Stream.of(findAssignedValue(scope, createCall, variableName, propertyKey),
                        findSetterArgument(scope, createCall, componentType, variableName, propertyKey),
                        inScopeFunction(createCall, componentType, propertyKey))
                .flatMap(Optional::stream)
                .max(Comparator.comparingInt(PsiElement::getTextOffset));
    }

    /** A scope function opened on the component expression, for example an apply block. */
    record ScopeFunction(KtBlockExpression body, String receiverName) {
    }

    /**
     * The scope functions that pass the component as the implicit receiver.
     */
    private static final Set<String> IMPLICIT_RECEIVER_SCOPE_FUNCTIONS = Set.of("apply", "run");

    /**
     * The scope functions that pass the component as the named first argument.
     */
    private static final Set<String> ARGUMENT_SCOPE_FUNCTIONS = Set.of("also", "let");

    /**
     * Gets the lambda block run by a scope function applied to the expression, like the apply block in {@code
     * Span().apply { ... }}. The receiver is then the implicit lambda receiver for {@code apply}/{@code run} and
     * the lambda parameter for {@code also}/{@code let}.
     */
    static Optional<ScopeFunction> scopeFunctionOn(KtCallExpression expression) {
        if (expression == null) {
            return Optional.empty();
        }

        var parent = expression.getParent();
        if (!(parent instanceof KtDotQualifiedExpression dotExpression
                && dotExpression.getReceiverExpression() == expression)
                || !(dotExpression.getSelectorExpression() instanceof KtCallExpression scopeCall)) {
            return Optional.empty();
        }

        var callee = scopeCall.getCalleeExpression();
        if (callee == null) {
            return Optional.empty();
        }
        var calleeText = callee.getText();
        // The callee text is compared literally, so qualified or aliased calls of these functions
        // are not recognised.
        var implicitReceiver = IMPLICIT_RECEIVER_SCOPE_FUNCTIONS.contains(calleeText);
        if (!implicitReceiver && !ARGUMENT_SCOPE_FUNCTIONS.contains(calleeText)) {
            return Optional.empty();
        }

        // Only the first lambda argument is considered the scope block.
        return scopeCall.getLambdaArguments().stream().findFirst()
                .map(KtValueArgument::getArgumentExpression)
                .filter(KtLambdaExpression.class::isInstance)
                .map(KtLambdaExpression.class::cast)
                .flatMap(lambda -> Optional.ofNullable(lambda.getBodyExpression())
                        .map(body -> new ScopeFunction(body,
                                implicitReceiver ? null : parameterName(lambda))));
    }

    private static String parameterName(KtLambdaExpression lambda) {
        // A lambda without a declared parameter uses the implicit name it.
        return lambda.getValueParameters().stream().findFirst().map(KtParameter::getName).orElse("it");
    }

    /**
     * Gets the latest expression assigned to the property on the scope function receiver or passed to a setter
     * called on it, like {@code text = "Hi"} inside {@code apply}.
     */
    private Optional<KtExpression> inScopeFunction(KtCallExpression expression, Class<?> componentType,
            String propertyKey) {
        return scopeFunctionOn(expression)
                .flatMap(scope -> Stream.of(
                                findAssignedValue(scope.body(), expression, scope.receiverName(), propertyKey),
                                findSetterArgument(scope.body(), expression, componentType, scope.receiverName(),
                                        propertyKey))
                        .flatMap(Optional::stream)
                        .max(Comparator.comparingInt(PsiElement::getTextOffset)));
    }

    Optional<KtClassOrObject> findClassNamed(String simpleClassName) {
        // The first class or object with that simple name anywhere in the file is used, including
        // nested ones.
        return PsiTreeUtil.findChildrenOfType(source.getKtFile(), KtClassOrObject.class).stream()
                .filter(classOrObject -> simpleClassName.equals(classOrObject.getName()))
                .findFirst();
    }

    /**
     * Gets the last expression assigned to the property, on the variable or directly in the scope when there is
     * none, that runs while the component is built.
     */
    private Optional<KtExpression> findAssignedValue(PsiElement scope, KtCallExpression createCall,
            String variableName, String propertyKey) {
        var possibleNames = assignmentNames(propertyKey);
        KtExpression latest = null;
        // The last match visited wins, so a later assignment overrides an earlier one.
        for (var binary : PsiTreeUtil.findChildrenOfType(scope, KtBinaryExpression.class)) {
            var left = binary.getLeft();
            var right = binary.getRight();
            // Only plain assignment counts, not compound forms like {@code +=}.
            if (binary.getOperationToken() == KtTokens.EQ && left != null && right != null
                    && runsWhileBuilding(binary, createCall) && matchesTarget(left, variableName, possibleNames)) {
                latest = right;
            }
        }
        return Optional.ofNullable(latest);
    }

    /**
     * Gets the last argument of a setter call for the property, on the variable or directly in the scope when there
     * is none, that runs while the component is built, like {@code title.setText(...)}.
     */
    private Optional<KtExpression> findSetterArgument(PsiElement scope, KtCallExpression createCall,
            Class<?> componentType, String variableName, String propertyKey) {
        var setterName = setterNameFor(componentType, propertyKey);
        KtExpression latest = null;
        for (var call : PsiTreeUtil.findChildrenOfType(scope, KtCallExpression.class)) {
            var argument = singleArgumentOf(call, setterName, variableName);
            if (argument != null && runsWhileBuilding(call, createCall)) {
                latest = argument;
            }
        }
        return Optional.ofNullable(latest);
    }

    /** Gets the single argument of the call when it is a simple property setter call on the variable. */
    private KtExpression singleArgumentOf(KtCallExpression call, String setterName, String variableName) {
        var callee = call.getCalleeExpression();
        // The callee text must equal the setter name exactly.
        if (callee == null || !setterName.equals(callee.getText()) || !calledOn(call, variableName)) {
            return null;
        }
        var arguments = call.getValueArguments();
        // Calls with no argument or several arguments are ignored, and an argument without an
        // expression yields null.
        return arguments.size() == 1 ? arguments.get(0).getArgumentExpression() : null;
    }

    /** Checks that the assignment targets the recorded property name. */
    private boolean matchesTarget(KtExpression left, String variableName, Set<String> possibleNames) {
        if (left instanceof KtDotQualifiedExpression dotExpression) {
            var receiver = dotExpression.getReceiverExpression();
            var selector = dotExpression.getSelectorExpression();
            // The receiver text must equal the variable name exactly, so {@code this.title.text =
            // ...} is not matched because its receiver text is {@code this.title}.
            return variableName != null && variableName.equals(receiver.getText()) && selector != null
                    && possibleNames.contains(selector.getText());
        }
        // Unqualified targets only count when there is no variable, as inside an apply block or
        // the named class.
        return variableName == null && possibleNames.contains(left.getText());
    }

    /** Checks that the call is made on the variable, or directly in the scope when there is none. */
    private boolean calledOn(KtCallExpression call, String variableName) {
        var parent = call.getParent();
        if (parent instanceof KtDotQualifiedExpression dotExpression
                && dotExpression.getSelectorExpression() == call) {
            // A setter called on any other receiver, or on a chained expression, is rejected.
            return variableName != null && variableName.equals(dotExpression.getReceiverExpression().getText());
        }
        return variableName == null;
    }

    /**
     * Gets the property names a value can be assigned to: the property itself and its {@code is} form, like
     * {@code isVisible} for {@code visible}.
     */
    private Set<String> assignmentNames(String propertyKey) {
        var names = new LinkedHashSet<String>();
        names.add(propertyKey);
        // For example, {@code visible} gives {@code visible} and {@code isVisible}.
        names.add("is" + capitalise(propertyKey));
        return names;
    }

    private static String capitalise(String value) {
        // An empty key stays empty. Otherwise only the first character changes, for example {@code
        // text} to {@code Text}.
        return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
