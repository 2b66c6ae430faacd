package unnamed;

import java.util.Vector;

/**
 * Splits HTML into tokens: each tag, from '<' to '>', is one token kept as written, and each run
 * of text between tags is another, with line breaks and tabs turned into spaces. Runs of white
 * space only are dropped. A '<' with no '>' after it is plain text.
 */
public final class HtmlTokenizer {
    public static Vector tokenize(String html) {
        Vector tokens = new Vector();
        if (html == null) {
            return tokens;
        }
        int pos = 0;
        int length = html.length();
        while (pos < length) {
            int open = html.indexOf('<', pos);
            int close = open < 0 ? -1 : html.indexOf('>', open);
            int end = close < 0 ? length : open;
            String text = html.substring(pos, end).replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
            if (text.trim().length() > 0) {
                tokens.addElement(text);
            }
            if (close < 0) {
                break;
            }
            tokens.addElement(html.substring(open, close + 1));
            pos = close + 1;
        }
        return tokens;
    }
}
