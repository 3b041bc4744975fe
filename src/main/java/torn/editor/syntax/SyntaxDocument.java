package torn.editor.syntax;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.StyleContext;

import torn.editor.common.SegmentCache;

/**
 * Styled document whose paragraphs always carry a "TokenSet" attribute made by
 * its tokenizer (none: one plain token a paragraph), renewed on each paragraph
 * that an edit touches before the listeners hear of the change.
 */
public class SyntaxDocument extends DefaultStyledDocument {

    private Tokenizer tokenizer;

    public SyntaxDocument() {
        writeLock();
        try {
            tokenizeParagraphs(0, 0);
        } finally {
            writeUnlock();
        }
    }

    public StyleContext getStyleContext() {
        return (StyleContext) getAttributeContext();
    }

    public Tokenizer getTokenizer() {
        return tokenizer;
    }

    /**
     * Re-tokenizes every paragraph and fires a {@link TokenSetUpdateEvent}.
     */
    public void setTokenizer(Tokenizer tokenizer) {
        writeLock();
        try {
            this.tokenizer = tokenizer;
            tokenizeParagraphs(0, getLength());
            fireChangedUpdate(new TokenSetUpdateEvent(getLength()));
        } finally {
            writeUnlock();
        }
    }

    protected void insertUpdate(DefaultDocumentEvent chng, AttributeSet attr) {
        super.insertUpdate(chng, attr);
        tokenizeParagraphs(chng.getOffset(), chng.getOffset() + chng.getLength());
    }

    protected void postRemoveUpdate(DefaultDocumentEvent chng) {
        super.postRemoveUpdate(chng);
        tokenizeParagraphs(chng.getOffset(), chng.getOffset());
    }

    /**
     * Sets a new token set on each paragraph from p0 to p1; needs the write lock.
     */
    private void tokenizeParagraphs(int p0, int p1) {
        Element root = getDefaultRootElement();
        Segment text = SegmentCache.getSegment();
        try {
            for (int i = root.getElementIndex(p0); i <= root.getElementIndex(p1); i++) {
                AbstractElement paragraph = (AbstractElement) root.getElement(i);
                PackageUtils.getText(this, paragraph.getStartOffset(), paragraph.getEndOffset(), text);
                paragraph.addAttribute("TokenSet", tokenizer == null
                        ? new TokenSet(new int[] {0}, new int[] {text.count})
                        : tokenizer.tokenize(text));
            }
        } finally {
            SegmentCache.releaseSegment(text);
        }
    }

    /**
     * Change event over the whole text fired when the tokenizer is changed,
     * told apart from attribute changes by the views.
     */
    public class TokenSetUpdateEvent extends DefaultDocumentEvent {

        TokenSetUpdateEvent(int length) {
            super(0, length, DocumentEvent.EventType.CHANGE);
            end();
        }
    }
}
