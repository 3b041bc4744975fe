package torn.editor.syntax;

/**
 * The tokens of one paragraph, each a type and an end offset relative to the
 * paragraph's start. The last token ends at the paragraph's length, its newline
 * included.
 */
public class TokenSet {

    private final int[] tokenTypes;
    private final int[] tokenEndOffsets;

    public TokenSet(int[] tokenTypes, int[] tokenEndOffsets) {
        this.tokenTypes = tokenTypes;
        this.tokenEndOffsets = tokenEndOffsets;
    }

    public int getTokenCount() {
        return tokenTypes.length;
    }

    public int getTokenType(int index) {
        return tokenTypes[index];
    }

    public int getTokenStartOffset(int index) {
        return index == 0 ? 0 : tokenEndOffsets[index - 1];
    }

    public int getTokenEndOffset(int index) {
        return tokenEndOffsets[index];
    }

    /**
     * Returns the index of the token holding the paragraph-relative position;
     * a position at or past the end gives the last token.
     */
    public int getTokenIndexAtPosition(int pos) {
        int last = tokenEndOffsets.length - 1;
        for (int i = 0; i < last; i++) {
            if (pos < tokenEndOffsets[i])
                return i;
        }
        return last;
    }
}
