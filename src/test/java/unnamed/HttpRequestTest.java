package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** What a page's form sends (hidden fields here; the other fields need a laid-out page): GET in the query, POST as the body. */
public class HttpRequestTest {

	static HttpRequest form(String method, String... pairs) {
		HttpRequest form = new HttpRequest(method, "http://gw/page/settings");
		for (int i = 0; i < pairs.length; i += 2) {
			form.params.addElement(new StringPair(pairs[i], pairs[i + 1]));
		}
		return form;
	}

	@Test
	public void getPutsTheFieldsIntoTheQuery() {
		assertArrayEquals(new String[] {"1", "http://gw/page/settings?u=alice&status=Off%20to%20the%20beach", null},
				form("get", "u", "alice", "empty", "", "status", "Off to the beach").buildRequest());
		assertArrayEquals(new String[] {"1", "http://gw/page/settings?", null}, form("get").buildRequest());
	}

	@Test
	public void postSendsTheFieldsAsTheBodyWithOnlySpacesEscaped() {
		assertArrayEquals(new String[] {"1", "http://gw/page/settings", "u=alice&about=sun%20+%20sea"},
				form("post", "u", "alice", "none", null, "about", "sun + sea").buildRequest());
	}
}
