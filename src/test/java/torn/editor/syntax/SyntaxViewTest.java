/*
 * Checks the syntax view through a JEditorPane on SyntaxEditorKit, comparing the views' spans with
 * the metrics of the fonts each token should get. setUp defines a "bold" style (Serif, bold, red)
 * and a "large" one (size 24), loads "ab 12\n\tx" and sets a RunTokenizer mapping letters to
 * "bold", digits to "large" and the rest to "plain", whose tokens are measured with width(), the
 * Monospaced plain 12 of TokenDisplayData's defaults. The last two tests use TokenSet and a
 * SyntaxDocument without tokenizer directly.
 */
package torn.editor.syntax;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.View;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The syntax view's jobs through a JEditorPane on SyntaxEditorKit.
 */
class SyntaxViewTest {

    /** Runs of letters (type 1), digits (type 2) and anything else (type 0). */
    static class RunTokenizer implements Tokenizer {
        final String[] styles;

        RunTokenizer(String... styles) {
            this.styles = styles;
        }

        public TokenSet tokenize(Segment text) {
            List<int[]> tokens = new ArrayList<int[]>();
            for (int i = 0; i < text.count; i++) {
                char c = text.array[text.offset + i];
                int type = Character.isLetter(c) ? 1 : Character.isDigit(c) ? 2 : 0;
                // A new token starts whenever the type changes, so "ab 12\n" gives types 1, 0, 2,
                // 0 ending at 2, 3, 5 and 6.
                if (tokens.isEmpty() || tokens.get(tokens.size() - 1)[0] != type)
                    tokens.add(new int[] {type, 0});
                tokens.get(tokens.size() - 1)[1] = i + 1;
            }
            int[] types = new int[tokens.size()], ends = new int[tokens.size()];
            for (int i = 0; i < types.length; i++) {
                types[i] = tokens.get(i)[0];
                ends[i] = tokens.get(i)[1];
            }
            return new TokenSet(types, ends);
        }

        public String getStyleName(int tokenType) {
            return styles[tokenType];
        }
    }

    JEditorPane pane;
    SyntaxDocument doc;
    StyleContext styles;

    @BeforeEach
    void setUp() throws Exception {
        pane = new JEditorPane();
        pane.setEditorKit(new SyntaxEditorKit());
        doc = (SyntaxDocument) pane.getDocument();
        styles = doc.getStyleContext();
        Style bold = styles.addStyle("bold", null);
        StyleConstants.setFontFamily(bold, "Serif");
        StyleConstants.setBold(bold, true);
        StyleConstants.setForeground(bold, Color.RED);
        StyleConstants.setFontSize(styles.addStyle("large", null), 24);
        // Inserted before the tokenizer is set, so it is setTokenizer's re-tokenizing of every
        // paragraph that styles this text.
        doc.insertString(0, "ab 12\n\tx", null);
        doc.setTokenizer(new RunTokenizer("plain", "bold", "large"));
        pane.setSize(400, 200);
    }

    FontMetrics metrics(String family, int style, int size) {
        return styles.getFontMetrics(styles.getFont(family, style, size));
    }

    int width(String text) {
        return metrics("Monospaced", Font.PLAIN, 12).stringWidth(text);
    }

    int boldWidth(String text) {
        return metrics("Serif", Font.BOLD, 12).stringWidth(text);
    }

    int largeWidth(String text) {
        return metrics("Monospaced", Font.PLAIN, 24).stringWidth(text);
    }

    View line(int index) {
        // Below the root view is the box for the document's root element, whose children are the
        // paragraph views, one per line.
        return pane.getUI().getRootView(pane).getView(0).getView(index);
    }

    int lineWidth(int index) {
        return (int) line(index).getPreferredSpan(View.X_AXIS);
    }

    int lineHeight(int index) {
        return (int) line(index).getPreferredSpan(View.Y_AXIS);
    }

    @Test
    void paintsTokensInTheirStyleColourAndTheSelection() {
        // Offsets 3 to 5 are "12"; setSelectionVisible makes the selection paint although the pane
        // is not focused.
        pane.select(3, 5);
        pane.getCaret().setSelectionVisible(true);
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        pane.paint(g);
        g.dispose();
        int red = 0, selected = 0;
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 200; y++) {
                // Exact colour matches: red comes from the "bold" tokens "ab", the selection
                // colour from the highlight under "12".
                red += image.getRGB(x, y) == Color.RED.getRGB() ? 1 : 0;
                selected += image.getRGB(x, y) == pane.getSelectionColor().getRGB() ? 1 : 0;
            }
        }
        assertTrue(red > 0);
        assertTrue(selected > 0);
    }

    @Test
    void measuresTokensInTheirFontsAndTabsToTabStops() {
        // Guards the next check: bold Serif must differ from plain Serif for the sum to show that
        // the bold font was used.
        assertTrue(boldWidth("ab") > metrics("Serif", Font.PLAIN, 12).stringWidth("ab"));
        // The trailing newline token adds nothing to the line width.
        assertEquals(boldWidth("ab") + width(" ") + largeWidth("12"), lineWidth(0));
        // The line is as tall as its tallest font, the size 24 of "12".
        assertEquals(metrics("Monospaced", Font.PLAIN, 24).getHeight(), lineHeight(0));
        // The tab moves from x 0 to the first tab stop, 8 widths of 'm' in the paragraph's
        // Monospaced 12 font, and "x" follows in the bold style.
        assertEquals(8 * width("m") + boldWidth("x"), lineWidth(1));
    }

    @Test
    void mapsClicksAndOffsetsBothWays() throws Exception {
        assertEquals(pane.getInsets().left, pane.modelToView(0).x);
        int previousX = -1;
        for (int pos = 0; pos <= 5; pos++) {
            Rectangle r = pane.modelToView(pos);
            assertTrue(r.x > previousX);
            previousX = r.x;
            assertEquals(pos, pane.viewToModel(new Point(r.x, r.y + r.height / 2)));
        }
        assertEquals(5, pane.viewToModel(new Point(390, pane.modelToView(0).y + 2)));
    }

    @Test
    void editingRetokenizesAndSplitsAndJoinsLines() throws Exception {
        // Inserting "cd" inside "ab" makes one letter run "acdb", measured as one bold token.
        doc.insertString(1, "cd", null);
        assertEquals(boldWidth("acdb") + width(" ") + largeWidth("12"), lineWidth(0));

        // Splitting at 4 gives "acdb\n", " 12\n" and "\tx"; each paragraph's last token ends at
        // its length, newline included, here 5 and 4.
        doc.insertString(4, "\n", null);
        Element root = doc.getDefaultRootElement();
        assertEquals(3, root.getElementCount());
        TokenSet first = (TokenSet) root.getElement(0).getAttributes().getAttribute("TokenSet");
        TokenSet second = (TokenSet) root.getElement(1).getAttributes().getAttribute("TokenSet");
        assertEquals(5, first.getTokenEndOffset(first.getTokenCount() - 1));
        assertEquals(4, second.getTokenEndOffset(second.getTokenCount() - 1));
        assertEquals(boldWidth("acdb"), lineWidth(0));
        assertEquals(width(" ") + largeWidth("12"), lineWidth(1));

        // Removing that newline joins the first two lines again, and the width returns to the sum
        // of all three tokens.
        doc.remove(4, 1);
        assertEquals(2, root.getElementCount());
        assertEquals(boldWidth("acdb") + width(" ") + largeWidth("12"), lineWidth(0));
    }

    @Test
    void changingTheTokenizerRestylesTheShownText() {
        assertEquals(boldWidth("ab") + width(" ") + largeWidth("12"), lineWidth(0));
        doc.setTokenizer(new Tokenizer() {
            public TokenSet tokenize(Segment text) {
                return new TokenSet(new int[] {0}, new int[] {text.count});
            }

            public String getStyleName(int tokenType) {
                return "large";
            }
        });
        // The single token covers the whole paragraph, so all of "ab 12" is measured in the large
        // font.
        assertEquals(largeWidth("ab 12"), lineWidth(0));
    }

    @Test
    void paragraphAttributesShapeOpenTokens() {
        SimpleAttributeSet size = new SimpleAttributeSet();
        StyleConstants.setFontSize(size, 20);
        doc.setParagraphAttributes(7, 1, size, false);
        assertEquals(metrics("Monospaced", Font.PLAIN, 20).getHeight(), lineHeight(1));

        SimpleAttributeSet conversion = new SimpleAttributeSet();
        conversion.addAttribute("TextConversion", (TextConversion) c -> c == '\t' ? ' ' : c);
        // Passing false keeps the size 20; the conversion turns the tab into a space before
        // measuring, so no tab stop applies and the width is a space plus a bold "x", both at size
        // 20.
        doc.setParagraphAttributes(7, 1, conversion, false);
        assertEquals(metrics("Monospaced", Font.PLAIN, 20).stringWidth(" ")
                + metrics("Serif", Font.BOLD, 20).stringWidth("x"), lineWidth(1));
    }

    @Test
    void tokenSetFindsTheTokenAtAPositionAndAtTheEnd() {
        TokenSet tokens = new TokenSet(new int[] {1, 0, 2}, new int[] {2, 3, 5});
        // Positions 0 and 1 fall in the token ending at 2, position 2 in the one ending at 3, and
        // 3 to 6 in the last, 5 and 6 being at or past the end.
        int[] expected = {0, 0, 1, 2, 2, 2, 2};
        for (int pos = 0; pos < expected.length; pos++)
            assertEquals(expected[pos], tokens.getTokenIndexAtPosition(pos));
        assertEquals(3, tokens.getTokenStartOffset(2));
    }

    @Test
    void withoutTokenizerEachParagraphIsOnePlainToken() throws Exception {
        SyntaxDocument plain = new SyntaxDocument();
        plain.insertString(0, "ab\ncd", null);
        TokenSet tokens = (TokenSet) plain.getDefaultRootElement().getElement(0).getAttributes().getAttribute("TokenSet");
        assertEquals(1, tokens.getTokenCount());
        assertEquals(0, tokens.getTokenType(0));
        // The single type 0 token spans "ab\n", newline included, so it ends at 3.
        assertEquals(3, tokens.getTokenEndOffset(0));
    }
}
