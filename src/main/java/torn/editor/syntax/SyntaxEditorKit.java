package torn.editor.syntax;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Editor kit for a <code>JEditorPane</code>: makes a {@link SyntaxDocument} and
 * shows each paragraph in a {@link BasicTokenizedParagraphView}, stacked in a
 * vertical box.
 */
public class SyntaxEditorKit extends StyledEditorKit implements ViewFactory {

    public Document createDefaultDocument() {
        return new SyntaxDocument();
    }

    public ViewFactory getViewFactory() {
        return this;
    }

    public View create(Element elem) {
        if (AbstractDocument.ParagraphElementName.equals(elem.getName()))
            return new BasicTokenizedParagraphView(elem);
        return new BoxView(elem, View.Y_AXIS);
    }
}
