/*
 * Opens a Swing window that edits one text file with syntax colouring and automatic closing of
 * brackets and quotes. main reads the file, then on the event thread builds a JEditorPane on
 * SyntaxEditorKit, defines the styles named in STYLES, sets CLikeTokenizer on the document before
 * loading the text, and installs a ClosingTokenManager. The tokenizer's type numbers are indexes
 * into STYLES, so the styles defined in main must keep those names.
 */
import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Segment;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import torn.editor.autoclosing.ClosingTokenManager;
import torn.editor.autoclosing.SimpleClosingTokenEngine;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.SyntaxEditorKit;
import torn.editor.syntax.TokenSet;
import torn.editor.syntax.Tokenizer;

/**
 * Example host of the library: a window with a JEditorPane on SyntaxEditorKit, a small tokenizer
 * of its own for a C-like language, and a ClosingTokenManager. Opens the file named by its first
 * argument.
 */
public class SyntaxEditorExample {

    /**
     * Indexed by token type: CLikeTokenizer emits 0 to 4 in this order.
     */
    static final String[] STYLES = {"plain", "keyword", "number", "string", "comment"};
    static final List<String> KEYWORDS = Arrays.asList("if", "else", "for", "while", "do", "return",
            "break", "continue", "int", "char", "void", "class", "new", "public", "static");

    /** Keywords, numbers, string literals and // comments; the rest is plain. */
    static class CLikeTokenizer implements Tokenizer {
        public TokenSet tokenize(Segment text) {
            String s = text.toString();
            // Each token takes at least one character, so a paragraph never has more tokens than
            // characters and these arrays are large enough; both are trimmed to count at the end.
            int[] types = new int[s.length()], ends = new int[s.length()];
            int count = 0;
            for (int i = 0; i < s.length(); count++) {
                char c = s.charAt(i);
                int end = i + 1, type = 0;
                // A comment runs to the end of the paragraph, its newline included; for "if (a) //
                // c\n" the tokens end at 2, 3, 4, 5, 6, 7 and 12, the keyword first and the
                // comment last.
                if (s.startsWith("//", i)) {
                    end = s.length();
                    type = 4;
                } else if (c == '"') {
                    // indexOf gives -1 when no closing quote follows, so end becomes 0 and the
                    // next line stretches the string to the paragraph's end.
                    end = s.indexOf('"', i + 1) + 1;
                    end = end == 0 ? s.length() : end;
                    type = 3;
                } else if (Character.isDigit(c)) {
                    while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
                    type = 2;
                } else if (Character.isJavaIdentifierStart(c)) {
                    while (end < s.length() && Character.isJavaIdentifierPart(s.charAt(end))) end++;
                    // Only a whole identifier is looked up, so "format" stays plain although it
                    // starts with "for".
                    type = KEYWORDS.contains(s.substring(i, end)) ? 1 : 0;
                }
                types[count] = type;
                ends[count] = i = end;
            }
            return new TokenSet(Arrays.copyOf(types, count), Arrays.copyOf(ends, count));
        }

        public String getStyleName(int tokenType) {
            return STYLES[tokenType];
        }
    }

    public static void main(String[] args) throws Exception {
        // Read before the event thread is used, with the platform's default charset; with no
        // argument the editor starts empty.
        String text = args.length > 0 ? new String(Files.readAllBytes(Paths.get(args[0]))) : "";
        SwingUtilities.invokeLater(() -> {
            JEditorPane pane = new JEditorPane();
            pane.setEditorKit(new SyntaxEditorKit());
            // setEditorKit replaced the pane's document with the kit's SyntaxDocument, which is
            // why this cast holds.
            SyntaxDocument doc = (SyntaxDocument) pane.getDocument();
            StyleContext styles = doc.getStyleContext();
            StyleConstants.setBold(styles.addStyle("keyword", null), true);
            StyleConstants.setForeground(styles.addStyle("number", null), Color.MAGENTA.darker());
            StyleConstants.setForeground(styles.addStyle("string", null), new Color(0, 128, 0));
            Style comment = styles.addStyle("comment", null);
            StyleConstants.setItalic(comment, true);
            StyleConstants.setForeground(comment, Color.GRAY);
            // Set before setText, so the loaded text is split by CLikeTokenizer as it is inserted.
            doc.setTokenizer(new CLikeTokenizer());
            pane.setText(text);
            pane.setCaretPosition(0);

            ClosingTokenManager closing = new ClosingTokenManager();
            closing.install(pane);
            closing.setClosingTokenEngineByName(SimpleClosingTokenEngine.class.getName());

            JFrame frame = new JFrame(args.length > 0 ? args[0] : "SyntaxEditorExample");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(new JScrollPane(pane));
            frame.setSize(640, 480);
            frame.setVisible(true);
        });
    }
}
