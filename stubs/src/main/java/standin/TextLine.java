// Stand-in host glue: a line of text handed out by Font.split (a FormattedCharSequence).
package standin;

import net.minecraft.util.FormattedCharSequence;

/** One wrapped line of plain text. */
public final class TextLine implements FormattedCharSequence {
    private final String text;

    public TextLine(String text) {
        this.text = text;
    }

    /** The plain text of any sequence the stand-in hands out (other sequences read as ""). */
    public static String of(FormattedCharSequence sequence) {
        return sequence instanceof TextLine line ? line.text : "";
    }

    @Override
    public String toString() {
        return text;
    }
}
