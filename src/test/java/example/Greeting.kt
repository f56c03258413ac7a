/*
 * A component whose Span is created with one text, then set to another during construction.
 */
package example

import com.vaadin.flow.component.Component

class Greeting : Component() {
    val title = Span("Hello")

    init {
        title.text = "Hello, Kotlin"
    }
}
