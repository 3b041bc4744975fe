package torn.editor.syntax;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

/**
 * Helpers shared by the classes of this package.
 */
final class PackageUtils {

    private PackageUtils() {
    }

    /**
     * Returns true when the first count tokens of both sets have the same type
     * and end offset.
     */
    static boolean isTokenLayoutIdentical(TokenSet a, TokenSet b, int count) {
        for (int i = 0; i < count; i++) {
            if (a.getTokenType(i) != b.getTokenType(i) || a.getTokenEndOffset(i) != b.getTokenEndOffset(i))
                return false;
        }
        return true;
    }

    /**
     * Fills the segment with the text p0..p1; the callers pass offsets of their
     * own element, so a bad location is a state error.
     */
    static void getText(Document doc, int p0, int p1, Segment seg) {
        try {
            doc.getText(p0, p1 - p0, seg);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }
}
