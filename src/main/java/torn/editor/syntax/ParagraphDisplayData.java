/*
 * Computes and caches layout data for one paragraph element of a syntax document: its token set
 * (read from the paragraph's "TokenSet" attribute), one TokenDisplayData per token with the style
 * its tokenizer names, and the paragraph's width, height and the document offset under an x
 * position. The token set and token data are built lazily by getTokenSet and getTokenDisplayData,
 * and the width and height are computed on first request. updateCachedDataAfterUpdate must be
 * called after each document event; it clears the sizes but remembers the old ones so
 * preferenceMightChange can tell the view whether its span may differ. Measuring methods walk
 * tokens left to right, passing the running x so tab stops are resolved at the right place.
 */
package torn.editor.syntax;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.Utilities;
import javax.swing.text.View;

import torn.editor.common.SegmentCache;

/**
 * Stores text model data of the view's element plus per-paragraph information such as
 * default attributes of the paragraph, <code>TokenSet</code> or paragraph's
 * native size (assuming no wrapping and default tokens behaviour).
 */

final class ParagraphDisplayData {


    // --------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------

    private static final int UNKNOWN = -1;

    // --------------------------------------------------------------------------
    // Members
    // --------------------------------------------------------------------------

    final BasicTokenizedParagraphView view;
    /**
     * The paragraph element whose start and end offsets anchor every token position; token offsets
     * from the TokenSet are relative to its start.
     */
    final Element element;
    /**
     * Shared with the document, so reads are fine but any change would leak into every other user
     * of the element.
     */
    final AttributeSet paragraphAttributes;    // Never modify the attributes!
    final StyleContext styleContext;

    // Cached tokens stored together with its textual contents
    private TokenSet cached_tokenSet;
    /**
     * Kept in step with cached_tokenSet: index i describes token i, and the array length equals
     * that set's token count once built.
     */
    private TokenDisplayData[] cached_tokenData;

    /**
     * Width and height hold UNKNOWN (-1) when not yet computed; the BeforeInvalidate copies keep
     * the value seen just before the last update for preferenceMightChange.
     */
    private int widthBeforeInvalidate        = UNKNOWN;
    private int cached_totalWidth            = UNKNOWN;

    private int heightBeforeInvalidate  = UNKNOWN;
    private int cached_height           = UNKNOWN;

    // Cached para attributes that have high likely frequency of use
    private boolean cachedParagraphAttributeValid;
    private Object  cachedParagraphAttribute_TextConversion;
    private Object  cachedParagraphAttribute_Bold;
    private Object  cachedParagraphAttribute_Italic;
    private Object  cachedParagraphAttribute_FontSize;
    private Object  cachedParagraphAttribute_FontFamily;




    // --------------------------------------------------------------------------
    // DisplayData API
    // --------------------------------------------------------------------------

    public ParagraphDisplayData(BasicTokenizedParagraphView view) {
        this.view = view;
        element = view.getElement();
        paragraphAttributes = element.getAttributes();
        // The cast means the element must belong to a SyntaxDocument, otherwise construction fails
        // with ClassCastException.
        styleContext = ((SyntaxDocument)element.getDocument()).getStyleContext();
    }


    /**
     * Invalidates cached sizes, paragraph attributes and token data after
     * a document update.
     */
    public void updateCachedDataAfterUpdate(DocumentEvent evt) {
        // Store the previous values so that the decision about the vertical span
        // change can be done by the tokenized paragraph view
        widthBeforeInvalidate = cached_totalWidth;
        cached_totalWidth     = UNKNOWN;

        heightBeforeInvalidate  = cached_height;
        cached_height           = UNKNOWN;

        // Only CHANGE events that are not token-set updates count as a text change; they also
        // force fresh attributes on every token below.
        boolean textChanged = (evt.getType() == DocumentEvent.EventType.CHANGE)
                && !(evt instanceof SyntaxDocument.TokenSetUpdateEvent);

        if (textChanged) {
            // Invalidate the cached document based paragraph-local attributes
            cachedParagraphAttributeValid = false;
        }

        // If the token-set is null at this point the token data will be recreated later
        // for efficiency reasons not now.
        if (cached_tokenSet != null) {
            // With a token set cached but no token data built yet, the set is simply dropped so
            // both are re-read together on next use.
            if (cached_tokenData != null) {
                TokenSet oldTokenSet = cached_tokenSet;
                cached_tokenSet = resolveTokenSet();

                // Compares the old and freshly read token counts to choose between reapplying
                // attributes in place, only clearing sizes, or resizing the array.
                int oldTokenCount = oldTokenSet.getTokenCount();
                int newTokenCount = cached_tokenSet.getTokenCount();

                // If the token count has not changed we can just update
                // the cached data. Otherwise expand or shrink the token data.

                if (oldTokenCount == newTokenCount) {
                    // Attributes are resolved again only when text changed or the layout differs;
                    // an identical layout keeps attributes and just drops cached sizes.
                    if (textChanged || !PackageUtils.isTokenLayoutIdentical(oldTokenSet, cached_tokenSet, newTokenCount)) {
                        invalidateTokenData(cached_tokenSet);
                    } else { // Token sets equal
                        invalidateCachedSizeValues();
                    }

                } else {
                    // Resizes the token data array, reusing existing entries where possible.
                    invalidateAndExpandCachedTokenData(cached_tokenSet, oldTokenCount, newTokenCount);
                }

            } else { // paragraph custom cache not created yet
                cached_tokenSet = null;
            }
        }
    }

    /**
     * Clears the size data on every token entry while keeping their attributes; requires the token
     * data array to exist.
     */
    private void invalidateCachedSizeValues() {
        assert (cached_tokenData != null);

        for(int i = 0; i < cached_tokenData.length; i++) {
            cached_tokenData[i].invalidateSizeData();
        }
    }


    /**
     * Builds one entry per token; without a tokenizer every token gets empty attributes, so it
     * still renders with paragraph defaults.
     */
    private TokenDisplayData[] createTokenData(TokenSet tokenSet) {
        TokenDisplayData[] tokenData = new TokenDisplayData[tokenSet.getTokenCount()];
        Tokenizer tokenizer = getTokenizer();

        if (tokenizer == null) {
            for (int i = 0; i < tokenData.length; i++) {
                tokenData[i] = new TokenDisplayData(SimpleAttributeSet.EMPTY);
            }
        } else {
            for (int i = 0; i < tokenData.length; i++) {
                tokenData[i] = new TokenDisplayData(resolveTokenAttributes(tokenizer, tokenSet.getTokenType(i)));
            }
        }

        return tokenData;
    }

    /**
     * Reapplies attributes in place on existing entries; the array length must already match
     * tokenSet's count.
     */
    private void invalidateTokenData(TokenSet tokenSet) {
        assert (cached_tokenData != null);

        Tokenizer tokenizer = getTokenizer();

        if (tokenizer == null) {
            for (int i = 0; i < cached_tokenData.length; i++) {
                cached_tokenData[i].changeTokenAttributes(SimpleAttributeSet.EMPTY);
            } 
        } else {
            for (int i = 0; i < cached_tokenData.length; i++) {
                cached_tokenData[i].changeTokenAttributes(resolveTokenAttributes(tokenizer, tokenSet.getTokenType(i)));
            }
        }
    }




    /**
     * Reuses the first min(old, new) entries and creates the rest. Example: old 3 tokens, new 5,
     * copies entries 0..2 with refreshed attributes and creates entries 3 and 4; old 5, new 3,
     * keeps only entries 0..2.
     */
    private void invalidateAndExpandCachedTokenData(TokenSet newTokenSet, int oldTokenCount, int newTokenCount) {
        assert (cached_tokenData != null);
        Tokenizer tokenizer = getTokenizer();
        TokenDisplayData[] oldTokenData = cached_tokenData;
        TokenDisplayData[] newTokenData = new TokenDisplayData[newTokenCount];
        int unchangedTokenCount = Math.min(newTokenCount, oldTokenCount);
        // Copy over old tokens to the new array
        System.arraycopy(oldTokenData, 0, newTokenData, 0, unchangedTokenCount);
        if (tokenizer == null) {
            for (int i = 0; i < unchangedTokenCount; i++) {
                newTokenData[i].changeTokenAttributes(SimpleAttributeSet.EMPTY);
            }
            for (int i = unchangedTokenCount; i < newTokenData.length; i++) {
                newTokenData[i] = new TokenDisplayData(SimpleAttributeSet.EMPTY);
            }
        } else {
            for (int i = 0; i < unchangedTokenCount; i++) {
                newTokenData[i].changeTokenAttributes(resolveTokenAttributes(tokenizer, newTokenSet.getTokenType(i)));
            }
            for (int i = unchangedTokenCount; i < newTokenData.length; i++) {
                newTokenData[i] = new TokenDisplayData(resolveTokenAttributes(tokenizer, newTokenSet.getTokenType(i)));
            }
        }
        cached_tokenData = newTokenData;
    }

    /**
     * Builds token data from getTokenSet on first use, so the array always matches the set cached
     * at that moment.
     */
    public TokenDisplayData[] getTokenDisplayData() {
        if (cached_tokenData == null) 
            cached_tokenData = createTokenData(getTokenSet());
        return cached_tokenData;
    }

    public TokenSet getTokenSet() {
        if (cached_tokenSet == null)
            cached_tokenSet = resolveTokenSet();
        return cached_tokenSet;
    }

    /**
     * Returns the document offset whose glyph lies at x1 when the paragraph is drawn starting at
     * x0. Tokens are skipped while their right edge stays left of x1; the first token reaching x1
     * is measured in detail. If x1 lies beyond every token, the paragraph end offset is returned.
     */
    public int getOffset(int x0, int x1) {
        Segment seg = SegmentCache.getSegment();
        try {
            int tok_p0 = element.getStartOffset();
            int tok_p1 = tok_p0;

            TokenSet tokenSet = getTokenSet();
            TokenDisplayData[] tokenData = getTokenDisplayData();

            for (int tdi = 0; tdi < tokenData.length; tdi++) {
                TokenDisplayData td = tokenData[tdi];

                tok_p0 = tok_p1; // initially tok_p1 == element.getStartOffset()
                // Token end offsets are paragraph-relative, so they are shifted by the element
                // start; the previous token's end becomes this token's start.
                tok_p1 = element.getStartOffset() + tokenSet.getTokenEndOffset(tdi);

                int w = td.getWidth_uninitializedText(this, x0, tok_p0, tok_p1, seg);

                // Example: x0 = 10, tokens 20 and 30 wide, x1 = 45; the first token ends at 30 <
                // 45 so x0 becomes 30, the second ends at 60 >= 45 and is searched.
                if (x0 + w >= x1) { // token contains the mouse pos
                    // Get the metrics of the token's font
                    Font f = td.getFont(this);
                    FontMetrics fm = null;
                    // fm stays null when the token has no font, and is passed on like that.
                    if (f != null) {
                        fm = styleContext.getFontMetrics(f);
                    }
                    // Use Utilities.getTabbedTextOffset() for finding the offset
                    PackageUtils.getText(element.getDocument(), tok_p0, tok_p1, seg);
                    // Possibly apply a custom-entity-conversion
                    td.applyTextConversion(this, seg);

                    // The offset search runs over the converted text, so it matches what
                    // getWidth_uninitializedText measured.
                    try{
                        return tok_p0 + Utilities.getTabbedTextOffset(seg, fm, x0, x1, view, tok_p0);
                    } catch(ArrayIndexOutOfBoundsException e) {
                        System.err.println("");
                        e.printStackTrace();
                        // Rethrows a new exception whose message carries the segment, metrics,
                        // coordinates, view and token start for diagnosis.
                        throw new ArrayIndexOutOfBoundsException("Dodatkowe informacje: "
                                + "text" + seg + ", fm:" + fm +
                                ", x0:" + x0 + ", x1:" + x1 + ", view:" +
                                view + ", tok_p0:" + tok_p0 + e.getMessage() + e.getStackTrace().toString());   
                    }
                } else {
                    x0 += w;
                }
            }

            return element.getEndOffset();
        } finally {
            SegmentCache.releaseSegment(seg);
        }
    }
    
    /**
     * Cached whole-paragraph width, measured from the view's tabBase rather than any
     * caller-supplied x.
     */
    public int getWidth() {
        if (cached_totalWidth == UNKNOWN)
            cached_totalWidth = calculateWidth(
                    view.tabBase,
                    element.getStartOffset(),
                    element.getEndOffset());

        return cached_totalWidth;
    }

    /**
     * Only the exact full range is served from the cache, and then x is ignored; any sub-range is
     * measured again on each call.
     */
    public int getWidth(int x, int p0, int p1) {
        // try to use cached width
        if (p0 == element.getStartOffset() && p1 == element.getEndOffset())
            return getWidth();

        // otherwise try to calculate without caching
        return calculateFragmentWidth(x, p0, p1);
    }

    /**
     * Sums token widths from p0, with each token starting where the previous one ended. Example:
     * p0 = 100 and end offsets 3, 7 give tokens 100..103 and 103..107.
     */
    private int calculateWidth(int x0, int p0, int p1) {
        TokenSet tokenSet = getTokenSet();
        
        // Check the token set's identity in order to prevent
        // attempting to create the layout with invalid tokens
        if (tokenSet != paragraphAttributes.getAttribute("TokenSet"))
            return 0;
            
        Segment text = SegmentCache.getSegment();
        try {
            int tok_p1 = p0;
            int width = 0;

            TokenDisplayData[] tokenData = getTokenDisplayData();
            for (int i = 0; i < tokenData.length; i++) {
                TokenDisplayData td = tokenData[i];

                int tok_p0 = tok_p1; // start at current offset
                tok_p1 = p0 + tokenSet.getTokenEndOffset(i);
                width += td.getWidth_uninitializedText(
                        this, x0 + width, tok_p0, tok_p1, text);
            }

            return width;
        } finally {
            SegmentCache.releaseSegment(text);
        }
    }

    /**
     * Measures only the range p0..p1 across the tokens it touches; it has the same stale token set
     * check as calculateWidth.
     */
    private int calculateFragmentWidth(int x, int p0, int p1) {
        TokenSet tokenSet = getTokenSet();
        
        // Check the token set's identity in order to prevent
        // attempting to create the layout with invalid tokens
        if (tokenSet != paragraphAttributes.getAttribute("TokenSet"))
            return 0;
            
        Segment text = SegmentCache.getSegment();
        try {
            int pos = element.getStartOffset();
            int end = element.getEndOffset();

            // Positions are converted to paragraph-relative before looking up the first and last
            // tokens covering the range.
            int i1 = tokenSet.getTokenIndexAtPosition(p0 - pos);
            int i2 = tokenSet.getTokenIndexAtPosition(p1 - pos);
            
            int width = 0;
            int tok_p1 = pos + tokenSet.getTokenStartOffset(i1);

            TokenDisplayData[] tokenData = getTokenDisplayData();

            for (int i = i1; i <= i2; i++) {
                TokenDisplayData td = tokenData[i];

                int tok_p0 = tok_p1; // start at current offset
                tok_p1 = pos + tokenSet.getTokenEndOffset(i);

                // Example: paragraph at 100, tokens 100..103 and 103..107, range 102..105: token 0
                // is clipped to 102..103 and token 1 to 103..105, both measured as fragments.
                if (tok_p0 >= p0 && tok_p1 <= p1) {
                    // token is fully contained fragment
                    width += td.getWidth_uninitializedText(this, x + width,
                            tok_p0, tok_p1, text);

                }else{
                    // fragment is shorter than token so calculate fragment
                    width += td.getFragmentWidth_uninitializedText(this, x + width,
                            Math.max(p0, tok_p0), Math.min(p1, tok_p1), text);
                }
            }

            return width;
        } finally {
            SegmentCache.releaseSegment(text);
        }
    }

    /**
     * Line height is the tallest font height among all tokens; zero tokens give 0.
     */
    public int getHeight() {
        if (cached_height == UNKNOWN) {
            int height = 0;
            Font prevFont = null;

            TokenDisplayData[] tokenData = getTokenDisplayData();
            for (int i = 0; i < tokenData.length; i++) {
                TokenDisplayData td = tokenData[i];

                Font f = td.getFont(this);
                // Only consecutive tokens sharing the same Font object skip the metrics lookup;
                // repeated fonts further apart are measured again but cannot change the maximum.
                if (f != prevFont) { // compute new linespan only for different font
                    height = Math.max(height, styleContext.getFontMetrics(f).getHeight());
                    prevFont = f;
                }
            }

            cached_height = height;
        }

        return cached_height;
    }

    /**
     * Same maximum as getHeight but limited to the tokens covering p0..p1, and never cached.
     */
    public int getHeight(int p0, int p1) {
        TokenSet tokenSet = getTokenSet();
        int offset = element.getStartOffset();

        int i1 = tokenSet.getTokenIndexAtPosition(p0 - offset);
        int i2 = tokenSet.getTokenIndexAtPosition(p1 - offset);

        int height = 0;
        Font prevFont = null;

        TokenDisplayData[] tokenData = getTokenDisplayData();
        for (int i = i1; i <= i2; i++) {
            TokenDisplayData td = tokenData[i];

            Font f = td.getFont(this);
            if (f != prevFont) { // compute new linespan only for different font
                height = Math.max(height, styleContext.getFontMetrics(f).getHeight());
                prevFont = f;
            }
        }

        return height;
    }

    private Tokenizer getTokenizer() {
        return ((SyntaxDocument)element.getDocument()).getTokenizer();
    }

    /**
     * A style name with no matching style yields empty attributes rather than null.
     */
    private AttributeSet resolveTokenAttributes(Tokenizer tokenizer, int tokenType) {
        Style s = styleContext.getStyle(tokenizer.getStyleName(tokenType));
        
        return s != null ? s : SimpleAttributeSet.EMPTY;
    }

    /**
     * Keys are compared by reference, so only the identical "TextConversion" string or the
     * StyleConstants key objects hit the cache; any other key is read from the paragraph each
     * time.
     */
    public Object getParagraphAttribute(Object attr) {
        if (!cachedParagraphAttributeValid) {
            cachedParagraphAttribute_TextConversion = paragraphAttributes.getAttribute(
                "TextConversion");

            cachedParagraphAttribute_Italic = paragraphAttributes.getAttribute(StyleConstants.Italic);
            cachedParagraphAttribute_Bold = paragraphAttributes.getAttribute(StyleConstants.Bold);
            cachedParagraphAttribute_FontSize = paragraphAttributes.getAttribute(StyleConstants.FontSize);
            cachedParagraphAttribute_FontFamily = paragraphAttributes.getAttribute(StyleConstants.FontFamily);

            cachedParagraphAttributeValid = true;
        }

        if (attr == "TextConversion")
            return cachedParagraphAttribute_TextConversion;

        else if (attr == StyleConstants.Italic)
            return cachedParagraphAttribute_Italic;

        else if (attr == StyleConstants.Bold)
            return cachedParagraphAttribute_Bold;

        else if (attr == StyleConstants.FontSize)
            return cachedParagraphAttribute_FontSize;

        else if (attr == StyleConstants.FontFamily)
            return cachedParagraphAttribute_FontFamily;

        else
            return paragraphAttributes.getAttribute(attr);
    }



    /**
     * Along X this reports a possible change whenever a width had been cached before the last
     * update, without comparing values. Along Y it recomputes the height and compares it with the
     * remembered one. Before any update both remembered values are UNKNOWN, so it returns false.
     */
    public boolean preferenceMightChange(int axis) {
        if (axis == View.X_AXIS)
            return (widthBeforeInvalidate != UNKNOWN);

        else { // along Y_AXIS
            if (heightBeforeInvalidate == UNKNOWN) // cannot check height change when cache already invalidated
                return false;
            else
                return (getHeight() != heightBeforeInvalidate);
        }
    }

    /**
     * Every paragraph is required to carry a TokenSet attribute; its absence is reported as an
     * IllegalStateException rather than returning null.
     */
    private TokenSet resolveTokenSet() {
        TokenSet tokenSet = (TokenSet)paragraphAttributes.getAttribute(
            "TokenSet");

        if (tokenSet == null)
            throw new IllegalStateException("Paragraph should define 'TokenSet' attribute");

        return tokenSet;
    }

}
