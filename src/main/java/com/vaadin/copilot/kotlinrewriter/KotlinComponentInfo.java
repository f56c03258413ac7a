package com.vaadin.copilot.kotlinrewriter;

import com.vaadin.flow.component.Component;

/**
 * A component resolved to its construction in Kotlin source.
 *
 * @param type
 *            the component type
 * @param source
 *            the parsed file that creates the component
 * @param line
 *            the 1-based line of the construction
 * @param occurrence
 *            which construction of the type on the line creates the component, or
 *            {@link KotlinPropertyReader#UNKNOWN_OCCURRENCE}
 * @param componentsOnLine
 *            how many components of the type the line creates
 */
public record KotlinComponentInfo(Class<? extends Component> type, KotlinSource source, int line, int occurrence,
        int componentsOnLine) {
}
