package torn.editor.autoclosing;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Segment;

import torn.editor.common.SegmentCache;

/**
 * Closing token manager performs automatically closing characters (if closing token engine is attached)
 * after typing (), "", '', [], and skip same closing characters that originaly have already exist in the
 * text to the right of the caret.
 * To check if engine is enabled use getter: getClosingTokenEngine. Default it is NO_ENGINE.
 * 
 * It is designed to react when a key is typed.
 * In this way it is installed to underlying JTextComponent.
 */
public class ClosingTokenManager {
    /**
     * KeyStroke whose bound action is wrapped to intercept typed keys.
     */
    private static final KeyStroke ANY_KEY = KeyStroke.getKeyStroke(' ');
    /**
     * KeyStroke whose bound action is wrapped to remove a pair before the component deletes.
     */
    private static final KeyStroke BACKSPACE = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
    /**
     * Component the manager is installed to.
     */
    private JTextComponent textComponent;
    /** Defines engine that handles with autoclosing text tokens like () [] "" {} '' */
    private ClosingTokenEngine closingTokenEngine;
    /**
     * Name matched case-insensitively by setClosingTokenEngineByName and reported by
     * getIndentEngineName when no engine is set.
     */
    public static final String NO_ENGINE = "NO_ENGINE";    
    
    /**
     * Installs self to provided JTextComponent.
     */
    public void install(JTextComponent component) {
        if (component == null)
            throw new IllegalArgumentException("Null component to install to");
        // A manager serves one component at a time; uninstall clears it so install can be called
        // again.
        if (this.textComponent != null)
            throw new IllegalArgumentException("Already installed to : " + textComponent);
        
        textComponent = component;

        InputMap iMap = component.getInputMap();
        ActionMap aMap = component.getActionMap();

        // Reuses whatever action key the component already binds to this keystroke, so the wrapper
        // replaces that action instead of adding a second binding.
        Object actionKey = iMap.get(ANY_KEY);
        if (actionKey == null) actionKey = "pressed any key";

        iMap.put(ANY_KEY, actionKey);
        // May be null when no action is bound under the key; the wrapper then only handles closing
        // tokens.
        Action action = aMap.get(actionKey);
        aMap.put(actionKey, new ClosingTokenAction(action, false));

        Object backspaceKey = iMap.get(BACKSPACE);
        aMap.put(backspaceKey, new ClosingTokenAction(aMap.get(backspaceKey), true));
    }
    
    /**
     * Uninstalls itself from underlying JTextComponent
     */
    public void uninstall(JTextComponent comp) {
        if (comp == null)
            throw new IllegalArgumentException("Null component to uninstall from");
        if (comp != textComponent)
            throw new IllegalArgumentException("Bad component to uninstall from");
        // Puts back the actions that install wrapped, so the component types as before.
        ActionMap aMap = comp.getActionMap();
        for (Object actionKey : new Object[] {comp.getInputMap().get(ANY_KEY), comp.getInputMap().get(BACKSPACE)})
            aMap.put(actionKey, ((ClosingTokenAction) aMap.get(actionKey)).getOverridenAction());
        textComponent = null;
    }

    /**
     * @return component where actions take place.
     */
    public JTextComponent getTextComponent() {
        return textComponent;
    }    
    
    public void setClosingTokenEngine(ClosingTokenEngine closingTokenEngine) {
        this.closingTokenEngine = closingTokenEngine;
    }    
    
    public ClosingTokenEngine getClosingTokenEngine() {
        return closingTokenEngine;
    }
    
    public void setClosingTokenEngineByName(String name) {
        if (name != null && !name.equalsIgnoreCase(NO_ENGINE)) {
            // The same class name keeps the current instance rather than creating a fresh one.
            if (closingTokenEngine != null && closingTokenEngine.getClass().getName().equals(name)) return;
            try {
                // The class needs a public no-argument constructor; any failure to load,
                // instantiate or cast leaves no engine, which turns autoclosing off.
                Class klass = Class.forName(name);
                this.closingTokenEngine = (ClosingTokenEngine)klass.newInstance();
            } catch(Exception e) {
                this.closingTokenEngine = null;
            }
        } else {
            this.closingTokenEngine = null;
        }
    } 
    
    public String getIndentEngineName() {
        return (closingTokenEngine == null ? NO_ENGINE : closingTokenEngine.getClass().getName());
    }    

    private final class ClosingTokenAction extends AbstractAction {

        private Action overridenAction;
        /** True for the wrapper of the Backspace key press, the only one that handles "\b". */
        private boolean onBackspacePress;

        ClosingTokenAction() {
            overridenAction = null;
        }

        ClosingTokenAction(Action overridenAction, boolean onBackspacePress) {
            this.overridenAction = overridenAction;
            this.onBackspacePress = onBackspacePress;
        }

        public Action getOverridenAction() {
            return overridenAction;
        }
        
        /**
         * Returns 0 when pos is outside the document.
         */
        public char getChar(Document doc, int pos, Segment buffer) {
            try {
                doc.getText(pos, 1, buffer);
                return buffer.array[buffer.offset];
            } catch (BadLocationException e) {
                return 0;
            }
        }
        /**
         * Inserts or skips closing tokens for typed characters and removes
         * both halves of an empty pair on the Backspace key press; otherwise
         * delegates to the overridden action.
         *
         * @param actionEvent event -- which action is performed
         */
         public void actionPerformed(ActionEvent actionEvent) {
            // With no engine every key goes straight to the overridden action.
            if (ClosingTokenManager.this.closingTokenEngine != null) {
                Segment buffer = SegmentCache.getSegment();
                int caretPosition = textComponent.getCaretPosition();
                String typed = actionEvent.getActionCommand();
                
                // A backspace arrives as the action command "\b", from the key press before the
                // component deletes and then typed; only the key press is handled. Every other
                // command is treated as typed text.
                if (!typed.equals("\b")) {
                    if (hasSkippedCharOrInsertedTwoChars(caretPosition, initializePrevCharacterForInsert(caretPosition),
                                                        typed, initializeNextCharacterForInsert(caretPosition))) {
                        // Returning here consumes the key, so the overridden action does not
                        // insert the typed character a second time.
                        return;
                    }
                } else if (onBackspacePress) {    // - we use backspace            
                    String prevChar  = Character.toString(getChar(textComponent.getDocument(), caretPosition - 1, buffer));
                    String nextChar = initializeNextCharacterForInsert(caretPosition);
                    
                    if (prevChar != null && nextChar != null && ClosingTokenManager.this.closingTokenEngine.hasToRemovePair(prevChar, nextChar)) {
                        try {
                            // Removes both halves of the pair and returns, so the overridden
                            // backspace action does not run for this key.
                            textComponent.getDocument().remove(caretPosition - 1, 2);
                            return;
                        } catch (BadLocationException ex) {
                        }
                    }
                }
            }
            if (overridenAction != null)
                overridenAction.actionPerformed(actionEvent);
         }        
        
        private boolean hasSkippedCharOrInsertedTwoChars(int caretPosition, String prevChar, String typed, String nextChar) {
            String result = ClosingTokenManager.this.closingTokenEngine.tryToAddText(typed, nextChar, prevChar);
            // Any result other than the two sentinels is inserted exactly as returned, at the
            // caret.
            if (!result.equals(ClosingTokenEngine.DO_NOT_INSERT_PAIR) && !result.equals(ClosingTokenEngine.SKIP_INSERT_TEXT)) {
                insertTokenWithClosingToken(caretPosition, result);
                return true;
            } else if (result.equals(ClosingTokenEngine.SKIP_INSERT_TEXT)) {
                // Steps over the character already in the text instead of inserting a duplicate.
                textComponent.setCaretPosition(caretPosition + 1);
                return true;
            }
            return false;
        }
        
        private String initializeNextCharacterForInsert(int caretPos) {
            String nextChar = null;
            try {
                if (caretPos == textComponent.getDocument().getLength()) {
                    nextChar = textComponent.getDocument().getText(caretPos + 1, 1);
                } else {
                    nextChar = textComponent.getDocument().getText(caretPos, 1);
                }
            } catch (BadLocationException ex) {
                // when nextChar in document doesn't exist -- punctuation mark at the end of JTextComponent's content.;
            }
            return nextChar;
        }
        
        private String initializePrevCharacterForInsert(int caretPos) {
            String prevChar = null;
            try {
                // At caret 0 the read starts at -1 and throws, so prevChar stays null.
                prevChar = textComponent.getDocument().getText(caretPos - 1, 1);  //znak pred pozici kurzoru
            } catch (BadLocationException ex) {
                // when prevChar in document doesn't exist -- punctuation mark at the beginning of JTextComponent's content
            }
            return prevChar;
        }        
        
        /**
         * Inserts return String as new token(s). If token is one-char only, caret
         * is not move, if token is two char, caret is move between them.
         * 
         * @param pos caretPosition defined in parent method
         * @param tokens String returnTokens defined in parent method
         */
        private void insertTokenWithClosingToken(int pos, String tokens) {
            try {
                textComponent.getDocument().insertString(pos, tokens, null);
            } catch (BadLocationException e) {}
            // Example: inserting "()" at 10 puts the caret at 11, between the tokens; a
            // one-character result does not move the caret here.
            if (tokens.length() == 2) {
                textComponent.setCaretPosition(pos + 1);
            }
        }

    }   
    
}
