// Stand-in for the Google AJAX Language API translation server, which is gone and can't be
// reached here. It listens on 127.0.0.1 only; the emulator's JVM reaches it as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the editor's request keeps its address.
// It answers GET /ajax/services/language/translate?v=1.0&q=TEXT&langpair=FROM|TO in the server's
// reply layout, translating word for word with a small glossary for each pair the editor offers;
// a word it doesn't know stays as it is.
// Run: java stubs/TranslateServer.java [port]   (port 8089 when none is given)

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TranslateServer {

	static final String EN_ZH = "hello 你好 world 世界 good 好 morning 早上 day 天 night 晚上 "
			+ "thanks 谢谢 you 你 i 我 love 爱 friend 朋友 book 书 water 水 cat 猫 dog 狗";
	static final String RU_EN = "привет hello мир world добрый good утро morning день day "
			+ "ночь night спасибо thanks ты you я I люблю love друг friend книга book "
			+ "вода water кот cat собака dog";

	static final Map<String, Map<String, String>> GLOSSARIES = new HashMap<>();

	static {
		GLOSSARIES.put("en|zh-CN", glossary(EN_ZH, false));
		GLOSSARIES.put("zh-CN|en", glossary(EN_ZH, true));
		GLOSSARIES.put("ru|en", glossary(RU_EN, false));
	}

	static Map<String, String> glossary(String pairs, boolean reversed) {
		String[] words = pairs.split(" ");
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < words.length; i += 2) {
			map.put(words[i + (reversed ? 1 : 0)], words[i + (reversed ? 0 : 1)]);
		}
		return map;
	}

	/**
	 * Word for word: words are split on spaces, and Chinese, which has none, by the longest
	 * glossary word at each place.
	 */
	static String translate(String text, String langpair) {
		Map<String, String> glossary = GLOSSARIES.getOrDefault(langpair, new HashMap<>());
		StringBuilder out = new StringBuilder();
		if (langpair.startsWith("zh-CN")) {
			for (int i = 0; i < text.length();) {
				int end = text.length();
				while (end > i + 1 && !glossary.containsKey(text.substring(i, end))) {
					end--;
				}
				String word = text.substring(i, end);
				out.append(glossary.containsKey(word) ? " " + glossary.get(word) + " " : word);
				i = end;
			}
			return out.toString().trim().replaceAll(" +", " ");
		}
		for (String word : text.split(" ")) {
			out.append(out.length() == 0 ? "" : " ")
					.append(glossary.getOrDefault(word.toLowerCase(), word));
		}
		return out.toString();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ajax/services/language/translate", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String param : (raw == null ? "" : raw).split("&")) {
				int eq = param.indexOf('=');
				if (eq > 0) {
					query.put(param.substring(0, eq),
							URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			String text = translate(query.getOrDefault("q", ""),
					query.getOrDefault("langpair", ""));
			byte[] reply = ("{\"responseData\": {\"translatedText\":\"" + text
					+ "\"}, \"responseDetails\": null, \"responseStatus\": 200}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=utf-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		System.out.println("Translation stand-in on 127.0.0.1:" + port);
	}
}
