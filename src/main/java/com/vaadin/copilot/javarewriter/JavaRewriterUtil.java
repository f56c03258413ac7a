package com.vaadin.copilot.javarewriter;

import com.vaadin.flow.component.Component;

import java.lang.reflect.Constructor;
import java.util.Arrays;

/** Maps component properties to the setters that set them. */
public final class JavaRewriterUtil {

    private JavaRewriterUtil() {
    }

    /**
     * Gets the setter of a property, for example {@code setText} for {@code text}.
     *
     * @param failIfMissing
     *            whether a missing setter throws rather than giving {@code null}
     * @return the setter name, or {@code null} when the type has no public one-argument setter of that name and
     *         {@code failIfMissing} is false
     * @throws IllegalArgumentException
     *             when the type has no such setter and {@code failIfMissing} is true
     */
    public static String getSetterName(String property, Class<? extends Component> type, boolean failIfMissing) {
        var setterName = "set" + capitalise(property);
        // getMethods includes inherited public methods.
        if (Arrays.stream(type.getMethods())
                .anyMatch(method -> method.getName().equals(setterName) && method.getParameterCount() == 1)) {
            return setterName;
        }
        if (failIfMissing) {
            throw new IllegalArgumentException("No setter for property '" + property + "' in " + type.getName());
        }
        return null;
    }

    /**
     * Gets the setter that a constructor parameter sets, for example {@code setText} for a parameter named
     * {@code text}.
     *
     * @return the setter name, or {@code null} when the class was compiled without parameter names
     */
    public static String getMappedProperty(Constructor<?> constructor, int parameterIndex) {
        var parameter = constructor.getParameters()[parameterIndex];
        return parameter.isNamePresent() ? "set" + capitalise(parameter.getName()) : null;
    }

    private static String capitalise(String value) {
        return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
