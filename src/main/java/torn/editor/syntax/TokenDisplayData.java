package torn.editor.syntax;

import java.awt.Color;
import java.awt.Font;

import javax.swing.text.AttributeSet;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.text.Utilities;

/**
 * Display data of one token: its style attributes, with the font and the width
 * of the whole token cached until they are invalidated.
 */
final class TokenDisplayData {

    private static final int UNKNOWN = -1;

    private AttributeSet tokenAttributes;

    private Font cached_font;
    private int  cached_width = UNKNOWN;

    TokenDisplayData(AttributeSet tokenAttributes) {
        this.tokenAttributes = tokenAttributes;
    }

    void changeTokenAttributes(AttributeSet tokenAttributes) {
        this.tokenAttributes = tokenAttributes;
        cached_font = null;
        cached_width = UNKNOWN;
    }

    void invalidateSizeData() {
        cached_width = UNKNOWN;
    }

    Color getForeground() {
        return StyleConstants.getForeground(tokenAttributes);
    }

    /**
     * Family, size, bold and italic come from the token's attributes, else from
     * the paragraph's, else from StyleConstants' defaults.
     */
    Font getFont(ParagraphDisplayData pdd) {
        if (cached_font == null) {
            String family = (String) getAttribute(pdd, StyleConstants.FontFamily, "Monospaced");
            int size = ((Integer) getAttribute(pdd, StyleConstants.FontSize, 12)).intValue();
            int style = (Boolean.TRUE.equals(getAttribute(pdd, StyleConstants.Bold, null)) ? Font.BOLD : Font.PLAIN)
                    | (Boolean.TRUE.equals(getAttribute(pdd, StyleConstants.Italic, null)) ? Font.ITALIC : Font.PLAIN);
            cached_font = pdd.styleContext.getFont(family, style, size);
        }
        return cached_font;
    }

    private Object getAttribute(ParagraphDisplayData pdd, Object key, Object defaultValue) {
        Object value = tokenAttributes.getAttribute(key);
        if (value == null)
            value = pdd.getParagraphAttribute(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Points the segment at a converted copy of its text when the paragraph has
     * a TextConversion; the segment's own array is never written.
     */
    void applyTextConversion(ParagraphDisplayData pdd, Segment seg) {
        Object conversion = pdd.getParagraphAttribute("TextConversion");
        if (conversion instanceof TextConversion) {
            char[] converted = new char[seg.count];
            for (int i = 0; i < converted.length; i++)
                converted[i] = ((TextConversion) conversion).convert(seg.array[seg.offset + i]);
            seg.array = converted;
            seg.offset = 0;
        }
    }

    /**
     * Width of the whole token p0..p1 starting at x, kept until invalidated.
     */
    int getWidth_uninitializedText(ParagraphDisplayData pdd, int x, int p0, int p1, Segment seg) {
        if (cached_width == UNKNOWN)
            cached_width = getFragmentWidth_uninitializedText(pdd, x, p0, p1, seg);
        return cached_width;
    }

    /**
     * Width of the text p0..p1 of this token starting at x, not kept.
     */
    int getFragmentWidth_uninitializedText(ParagraphDisplayData pdd, int x, int p0, int p1, Segment seg) {
        PackageUtils.getText(pdd.element.getDocument(), p0, p1, seg);
        applyTextConversion(pdd, seg);
        return Utilities.getTabbedTextWidth(seg, pdd.styleContext.getFontMetrics(getFont(pdd)), x, pdd.view, p0);
    }
}
