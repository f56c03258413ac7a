// Stands in for the UI framework's component base class, which this library only uses as a type.
package com.vaadin.flow.component;

/** The base class of UI components. */
public abstract class Component {
}
