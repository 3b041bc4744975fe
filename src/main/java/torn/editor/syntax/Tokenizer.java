package torn.editor.syntax;

import javax.swing.text.Segment;

/**
 * Splits the paragraphs of a {@link SyntaxDocument} into tokens; handed in by
 * the library's caller.
 */
public interface Tokenizer {

    /**
     * Splits one paragraph's text, its newline included, into tokens.
     */
    TokenSet tokenize(Segment text);

    /**
     * Names the style, in the document's <code>StyleContext</code>, that shows
     * the token type.
     */
    String getStyleName(int tokenType);
}
