package torn.editor.syntax;

/**
 * Type of the "TextConversion" paragraph attribute, handed in by the caller:
 * maps each character to the one displayed, one for one, so that offsets stay
 * valid.
 */
public interface TextConversion {

    char convert(char c);
}
