package torn.editor.autoclosing;

public class SimpleClosingTokenEngine extends ClosingTokenEngine {
    
    /**
     * Correct if <code>insertString</code> is invoked when one character like '(' or '"' etc. is typed to JTextComponent
     * Otherwise "SKIP" if we skip text or "" if we only insert one char without its pair.
     * 
     * @param typedText
     * @param nextChar
     * @param prevChar
     * @return String containing () or [] or...
     */
    @Override
    public String tryToAddText(String typedText, String nextChar, String prevChar) {
        // After a backslash the typed character is left to the overridden action: no pair and no
        // skip.
        if (prevChar != null && prevChar.equals("\\")) {
            return DO_NOT_INSERT_PAIR;
        }        
        if (nextChar == null) {
            return super.returnPair(typedText);
        } else if (!typedText.equals(nextChar) || ")]}\"'".indexOf(typedText) < 0) {
            // Only a closer or quote steps over the same character; anything else is typed in.
            return returnPair(typedText);
        } else if (typedText.equals(nextChar)) {
            return SKIP_INSERT_TEXT;
        }
        return DO_NOT_INSERT_PAIR;
    }  
    
    @Override
    public boolean hasToRemovePair(String prevChar, String nextChar) {
        // Both arguments must be non-null; the manager checks this before calling.
        return ((((prevChar.equals("(") && nextChar.equals(")")) || (prevChar.equals("[") && nextChar.equals("]")) || (prevChar.equals("\"") && nextChar.equals("\"")))
            || (prevChar.equals("'") && nextChar.equals("'")) || (prevChar.equals("{") && nextChar.equals("}"))));
    }
    
}
