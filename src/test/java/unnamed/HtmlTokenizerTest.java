package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Pages and news texts reach the browser (HtmlView) and the news tab (Player2) as tokens: a tag each, or a run of text. */
public class HtmlTokenizerTest {

	static List<?> tokens(String html) {
		Vector<?> tokens = HtmlTokenizer.tokenize(html);
		return Arrays.asList(tokens.toArray());
	}

	@Test
	public void tagsStandAloneAsWrittenAndTextRunsBetweenThem() {
		assertEquals(Arrays.asList("<p>", "Hello ", "<b>", "you", "</b>", "<a href=\"http://x/a b?u=1&v=2\">", "link", "</a>", "</p>"),
				tokens("<p>Hello <b>you</b><a href=\"http://x/a b?u=1&v=2\">link</a></p>"));
	}

	@Test
	public void lineBreaksInTextBecomeSpacesAndBlankRunsAreDropped() {
		assertEquals(Arrays.asList("<html>", "<title>", "two  lines  ", "</title>", "<br>", " &amp; more"),
				tokens("<html>\n  <title>two\n\tlines\r\n</title>\n\t<br>\n&amp; more"));
	}

	@Test
	public void anOpenBracketWithoutCloseIsText() {
		assertEquals(Arrays.asList("<b>", "a < b"), tokens("<b>a < b"));
		assertEquals(Arrays.asList(), tokens(null));
	}
}
