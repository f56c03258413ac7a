package example;

import com.vaadin.flow.component.Component;

/** A text component of the example's own. */
public class Span extends Component {

    private String text;

    /** Creates a span showing the text. */
    public Span(String text) {
        this.text = text;
    }

    /** Sets the text shown. */
    public void setText(String text) {
        this.text = text;
    }
}
