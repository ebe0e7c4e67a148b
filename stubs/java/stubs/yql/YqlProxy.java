// Stand-in for the YQL proxy (the outside query service at ParserClass.yqlUri, by default
// query.yahooapis.com/v1/public/yql), which can't be had: for "select * from htmlstring where url='<url>'"
// it fetches the page at <url> from the stand-in site it is part of and answers {"query":{"results":{"result":"<the page>"}}}, results null
// when the page can't be had. It is registered in the stand-in manga site (MangaSite.MARKUPS) and answers
// the path /v1/public/yql on any host.
package stubs.yql;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

import stubs.site.MangaSite;
import stubs.site.Markup;

public class YqlProxy implements Markup {
	static final Pattern URL_IN_QUERY = Pattern.compile("url\\s*=\\s*'([^']*)'");
	static final Pattern CHARSET = Pattern.compile("charset=([\\w-]+)");

	@Override
	public boolean answers(String host, String path) {
		return path.equals("/v1/public/yql");
	}

	@Override
	@SuppressWarnings("unchecked")
	public MangaSite.Answer answer(MangaSite site, String host, String path, String query) {
		String q = null;
		for (String param : query == null ? new String[0] : query.split("&"))
			if (param.startsWith("q="))
				q = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8);
		Matcher m = URL_IN_QUERY.matcher(q == null ? "" : q);
		JSONObject results = null;
		if (m.find()) {
			String page = fetch(site, m.group(1));
			if (page != null) {
				results = new JSONObject();
				results.put("result", page);
			}
		}
		JSONObject inner = new JSONObject();
		inner.put("results", results);
		JSONObject answer = new JSONObject();
		answer.put("query", inner);
		return new MangaSite.Answer(200, "application/json; charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	/** The page at url as the site holds it, or null when it has none (not 200 OK). */
	static String fetch(MangaSite site, String url) {
		try {
			URI uri = new URI(url);
			MangaSite.Answer a = site.answer(String.valueOf(uri.getHost()).toLowerCase(), uri.getRawPath(), uri.getRawQuery());
			if (a.status != 200)
				return null;
			Matcher cs = CHARSET.matcher(a.type);
			return new String(a.body, cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8);
		} catch (URISyntaxException | RuntimeException e) {
			return null;
		}
	}
}
