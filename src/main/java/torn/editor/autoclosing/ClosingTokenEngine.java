package torn.editor.autoclosing;

/**
 * Installs to {@link ClosingTokenManager} (method setClosingTokenEngine)
 * and handles with closing tokens (add them or skip).
 */
public abstract class ClosingTokenEngine {
    /**
     * Sentinel compared with equals, so an engine cannot ask for the literal text SKIP to be
     * inserted; the manager only moves the caret one position forward.
     */
    protected static final String SKIP_INSERT_TEXT = "SKIP";    // returned String text when we have to only skip char
    /**
     * An empty result means the manager does nothing itself and the key goes on to the original
     * action.
     */
    protected static final String DO_NOT_INSERT_PAIR = "";      // returned String text when we dont have to add closingToken
    
    
    /**
     * Method which implementations should have to return different pair of chars 
     * @param typedText typed text on keyboard (one character)
     * @param nextChar next character after caretPosition
     * @param prevChar previous character before caretPosition
     * @return return typedText + corresponding token, where the need for inserting a token is determined by our own algorithm
     * - "SKIP" if we just need to move caret and return character already there
     * - "" if we just insert typed text and not needful to add a pair of chars
     */
    public abstract String tryToAddText(String typedText, String nextChar, String prevChar);
    
    /**
     * Returns if we have to remove a pair or not (because uses 'backspace').
     * 
     * @param prevChar - character before caret position
     * @param nextChar - character after caret position
     * @return true if we have a pair (we have to remove after caret position), otherwise false.
     */
    public abstract boolean hasToRemovePair(String prevChar, String nextChar);
    
    /**
     * Same as {@link #returnPair(String)} for a single character.
     * @param c typed character
     * @return - returned token (one, sometimes two)
     */
    protected String returnPair(Character c) {
        // Throws NullPointerException for a null character.
        return returnPair(c.toString());
    }    
    
   /**
     * Correct if <code>insertString</code> is invoked when one pair exists or
     * one pair is typed and has to return two... pair like : (), [], {}, '', ""
     * 
     * @param typedText
     * @return String containing () or [] or...
     */
    protected String returnPair(String typedText) {
        // Only these five single-character openers produce a pair; closers, other characters and
        // longer text all give DO_NOT_INSERT_PAIR.
        if (typedText.equals("(")) {
            return "()";
        } else if (typedText.equals("[")) {
            return "[]";
        } else if (typedText.equals("\"")) {
            return "\"\"";
        } else if (typedText.equals("'")) {
            return "''";
        } else if (typedText.equals("{")) {
            return "{}";
        } else {
            return DO_NOT_INSERT_PAIR;
        }
    }    
    
    
}
