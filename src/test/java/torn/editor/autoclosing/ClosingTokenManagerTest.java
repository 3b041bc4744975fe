/*
 * Checks the auto-closing of a ClosingTokenManager on a JTextArea: each test sets the text with
 * given, where '|' marks the caret, sends keys through key or type, and compares text(), which
 * puts '|' back at the caret. setUp installs a fresh manager with a SimpleClosingTokenEngine on a
 * fresh area before each test.
 */
package torn.editor.autoclosing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The auto-closing jobs, with keys delivered to a JTextArea as Swing delivers them.
 */
class ClosingTokenManagerTest {

    JTextArea area;
    ClosingTokenManager manager;

    @BeforeEach
    void setUp() {
        area = new JTextArea();
        manager = new ClosingTokenManager();
        manager.install(area);
        manager.setClosingTokenEngine(new SimpleClosingTokenEngine());
    }

    /** Delivers the key on the event thread, where the caret follows the edits. */
    void key(int keyCode, char c) throws Exception {
        // invokeAndWait returns only after the event thread has handled all three events, so the
        // assertions see the state after the edit; redispatchEvent hands the events straight to
        // the area, so no window or focus is needed.
        SwingUtilities.invokeAndWait(() -> {
            long when = System.currentTimeMillis();
            KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.redispatchEvent(area, new KeyEvent(area, KeyEvent.KEY_PRESSED, when, 0, keyCode, c));
            kfm.redispatchEvent(area, new KeyEvent(area, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c));
            kfm.redispatchEvent(area, new KeyEvent(area, KeyEvent.KEY_RELEASED, when, 0, keyCode, c));
        });
    }

    void type(String text) throws Exception {
        for (char c : text.toCharArray())
            key(KeyEvent.getExtendedKeyCodeForChar(c), c);
    }

    /** Sets the text with the caret at '|'. */
    void given(String text) {
        area.setText(text.replace("|", ""));
        // The caret offset equals the index of '|' in the marked text, since only the characters
        // before the marker count: "a(|)b" gives "a()b" with the caret at 2.
        area.setCaretPosition(text.indexOf('|'));
    }

    String text() {
        return new StringBuilder(area.getText()).insert(area.getCaretPosition(), '|').toString();
    }

    @Test
    void typingAnOpenerInsertsThePair() throws Exception {
        for (String pair : new String[] {"()", "[]", "{}", "\"\"", "''"}) {
            given("a|b");
            type(pair.substring(0, 1));
            assertEquals("a" + pair.charAt(0) + "|" + pair.charAt(1) + "b", text());
        }
    }

    @Test
    void typingTheNextCharacterStepsOverIt() throws Exception {
        given("(a|)");
        type(")");
        assertEquals("(a)|", text());

        // An ordinary letter equal to the next character is inserted, not stepped over: "book"
        // with the caret at 2 becomes "boook" with the caret at 3.
        given("bo|ok");
        type("o");
        assertEquals("boo|ok", text());
    }

    @Test
    void afterABackslashNothingIsPairedOrSteppedOver() throws Exception {
        // The Java string holds one backslash; after it "(" gets no partner and ")" is inserted in
        // front of the existing ")".
        given("\\|)");
        type("(");
        assertEquals("\\(|)", text());
        given("\\|)");
        type(")");
        assertEquals("\\)|)", text());
    }

    @Test
    void backspaceRemovesAnEmptyPairElseOneCharacter() throws Exception {
        given("a(|)b");
        key(KeyEvent.VK_BACK_SPACE, '\b');
        assertEquals("a|b", text());

        // Only the pair around the caret goes, and a quote with text between it and its partner
        // loses just the one character.
        given("((|))");
        key(KeyEvent.VK_BACK_SPACE, '\b');
        assertEquals("(|)", text());

        given("\"ab|\"");
        key(KeyEvent.VK_BACK_SPACE, '\b');
        assertEquals("\"a|\"", text());
    }

    @Test
    void engineIsChosenByClassName() throws Exception {
        manager.setClosingTokenEngineByName(SimpleClosingTokenEngine.class.getName());
        assertEquals(SimpleClosingTokenEngine.class.getName(), manager.getIndentEngineName());
        type("(");
        assertEquals("(|)", text());

        // The NO_ENGINE name and an unknown class name both leave the manager with no engine, so
        // "(" comes alone.
        for (String name : new String[] {ClosingTokenManager.NO_ENGINE, "no.such.Engine"}) {
            manager.setClosingTokenEngineByName(name);
            assertEquals(ClosingTokenManager.NO_ENGINE, manager.getIndentEngineName());
            given("|");
            type("(");
            assertEquals("(|", text());
        }
    }

    @Test
    void uninstallRestoresPlainTyping() throws Exception {
        // A manager installed on area refuses a second component.
        assertThrows(IllegalArgumentException.class, () -> manager.install(new JTextArea()));
        manager.uninstall(area);
        type("(");
        key(KeyEvent.VK_BACK_SPACE, '\b');
        type("[");
        assertEquals("[|", text());

        // The engine set in setUp applies again after installing, without being set anew.
        manager.install(area);
        type("(");
        assertEquals("[(|)", text());
    }
}
