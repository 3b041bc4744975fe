package torn.editor.syntax;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import torn.editor.common.SegmentCache;

/**
 * View of one paragraph of a {@link SyntaxDocument}, each token painted in its
 * style's font and colour on one unwrapped line; sizes and positions come from
 * its {@link ParagraphDisplayData}.
 */
public class BasicTokenizedParagraphView extends View implements TabExpander {

    /** The x where the tab stops start, taken from the allocation. */
    int tabBase;

    private final ParagraphDisplayData displayData;

    public BasicTokenizedParagraphView(Element elem) {
        super(elem);
        displayData = new ParagraphDisplayData(this);
    }

    public float getPreferredSpan(int axis) {
        return axis == X_AXIS ? displayData.getWidth() : displayData.getHeight();
    }

    /** The line starts at the left edge of its parent box. */
    public float getAlignment(int axis) {
        return 0;
    }

    public void paint(Graphics g, Shape a) {
        Rectangle alloc = a.getBounds();
        tabBase = alloc.x;
        JTextComponent host = (JTextComponent) getContainer();
        if (host.getHighlighter() instanceof LayeredHighlighter)
            ((LayeredHighlighter) host.getHighlighter()).paintLayeredHighlights(g, getStartOffset(), getEndOffset(), a, host, this);
        int x = alloc.x;
        int p1 = getStartOffset();
        TokenSet tokenSet = displayData.getTokenSet();
        TokenDisplayData[] tokenData = displayData.getTokenDisplayData();
        Segment text = SegmentCache.getSegment();
        try {
            for (int i = 0; i < tokenData.length; i++) {
                int p0 = p1;
                p1 = getStartOffset() + tokenSet.getTokenEndOffset(i);
                PackageUtils.getText(getDocument(), p0, p1, text);
                tokenData[i].applyTextConversion(displayData, text);
                g.setFont(tokenData[i].getFont(displayData));
                g.setColor(tokenData[i].getForeground());
                int bottom = alloc.y + alloc.height - g.getFontMetrics().getDescent();
                x = Utilities.drawTabbedText(text, x, bottom, g, this, p0);
            }
        } finally {
            SegmentCache.releaseSegment(text);
        }
    }

    public Shape modelToView(int pos, Shape a, Position.Bias b) {
        Rectangle alloc = a.getBounds();
        tabBase = alloc.x;
        int height = displayData.getHeight(pos, pos);
        return new Rectangle(alloc.x + displayData.getWidth(alloc.x, getStartOffset(), pos),
                alloc.y + alloc.height - height, 1, height);
    }

    /** A point right of the line's end gives the offset before its newline. */
    public int viewToModel(float x, float y, Shape a, Position.Bias[] biasReturn) {
        Rectangle alloc = a.getBounds();
        tabBase = alloc.x;
        biasReturn[0] = Position.Bias.Forward;
        return Math.min(displayData.getOffset(alloc.x, (int) x), getEndOffset() - 1);
    }

    public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
        update(e, a);
    }

    public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
        update(e, a);
    }

    public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
        update(e, a);
    }

    private void update(DocumentEvent e, Shape a) {
        displayData.updateCachedDataAfterUpdate(e);
        preferenceChanged(this, displayData.preferenceMightChange(X_AXIS), displayData.preferenceMightChange(Y_AXIS));
        Component c = getContainer();
        if (c != null && a != null) {
            // The line may now be wider than its old allocation
            Rectangle alloc = a.getBounds();
            c.repaint(alloc.x, alloc.y, c.getWidth(), alloc.height);
        }
    }

    /**
     * Tab stops are every "tabSize" document property (default 8) widths of
     * 'm' in the paragraph's font, counted from tabBase.
     */
    public float nextTabStop(float x, int tabOffset) {
        Integer tabSize = (Integer) getDocument().getProperty(PlainDocument.tabSizeAttribute);
        int tabWidth = (tabSize != null ? tabSize.intValue() : 8) * displayData.styleContext.getFontMetrics(
                displayData.styleContext.getFont(getAttributes())).charWidth('m');
        if (tabWidth == 0)
            return x;
        return tabBase + (((int) x - tabBase) / tabWidth + 1) * tabWidth;
    }
}
