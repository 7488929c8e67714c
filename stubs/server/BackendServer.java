/*
 * Stand-in backend replacement for the app's servers: one JDK-only program that answers, by Host
 * header and path, the hosts the app calls (service.members.example, service.loungeapp.example,
 * dp-wsrv.cyneria.com.tr, www.shortlinks.example, api.foursquare.com) from its data file and the
 * request, on 127.0.0.1 port 80 (http) and 443 (https). It prints one line per request served,
 * starting with the scheme it came by.
 *
 * Run: java stubs/server/BackendServer.java <data.json> <keystore.jks> <storepass> [<request log file>]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

	static final String SOAP_NS = "http://service.ext.dp.tv.cyneria.com";
	static final String[] PLACE_KEYS = {"Id", "PlaceTypeId", "CityId", "CityText", "DistrictId", "DistrictText",
			"AreaId", "AreaText", "Title", "ShortDesc", "MobileText", "Phone", "DiscountAmount", "DiscountColor",
			"MobileSmallImageUrl", "MobileImageUrl", "MobileImageUrl2", "MobileImageUrl3", "GroupBy", "GroupByUrl",
			"Latitude", "Longitude", "FacebookId", "FoursquareId", "Distance", "Url"};
	static final String[] LATEST_KEYS = {"Id", "Title", "MobileText", "MobileImageUrl", "DiscountAmount",
			"DiscountColor", "Phone", "FacebookId", "FoursquareId", "Latitude", "Longitude"};

	static Map<String, Object> data;
	// live SOAP sessions: sessionId -> source
	static final Map<String, String> sessions = new ConcurrentHashMap<>();
	// short code -> long URL, and long URL -> short code
	static final Map<String, String> shortLinks = new LinkedHashMap<>();
	static final Map<String, String> shortCodes = new HashMap<>();
	// everything the app hands in to be kept: contact messages, logs, social-media posts, check-ins
	static final List<String> records = new ArrayList<>();
	static final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

	// the request lines are also appended here, when given, so that tests can read them
	static Path log;

	record Reply(int status, String type, byte[] body, String location) {}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: java BackendServer.java <data.json> <keystore.jks> <storepass> [<request log file>]");
			System.exit(2);
		}
		if (args.length > 3)
			log = Path.of(args[3]);
		data = map(new Json(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8)).parse());
		char[] pass = args[2].toCharArray();
		KeyStore ks = KeyStore.getInstance(new File(args[1]), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : List.of(http, https)) {
			server.createContext("/", BackendServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.err.println("BackendServer listening on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)");
	}

	// ---- dispatch ----

	static void handle(HttpExchange ex) {
		String method = ex.getRequestMethod();
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
		String path = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		Reply reply;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> q = params(query, StandardCharsets.UTF_8);
			reply = switch (host) {
				case "service.members.example" -> members(method, path, q);
				case "service.loungeapp.example" -> lounge(method, path, q, body);
				case "dp-wsrv.cyneria.com.tr" -> soap(method, path, new String(body, StandardCharsets.UTF_8));
				case "www.shortlinks.example" -> shortener(method, path, body, ex.getRequestHeaders().getFirst("Content-Type"));
				case "api.foursquare.com" -> foursquare(method, path, q);
				default -> text(404, "unknown host " + host);
			};
		} catch (Exception e) {
			e.printStackTrace();
			reply = text(500, String.valueOf(e));
		}
		String line = (ex instanceof HttpsExchange ? "https " : "http ") + method + " " + host + " " + path + (query != null ? "?" + query : "") + " " + reply.status;
		System.out.println(line);
		if (log != null) {
			try {
				Files.writeString(log, line + "\n", StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			if (reply.type != null)
				ex.getResponseHeaders().set("Content-Type", reply.type);
			if (reply.location != null)
				ex.getResponseHeaders().set("Location", reply.location);
			ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			if (reply.body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(reply.body);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	// ---- https://service.members.example ----

	static Reply members(String method, String path, Map<String, String> q) {
		if (path.startsWith("/images/") && path.endsWith(".png")) {
			String name = path.substring(8, path.length() - 4);
			String colour = (String) map(data.get("Images")).get(name);
			if (colour == null)
				return text(404, "no image " + name);
			return new Reply(200, "image/png", pngs.computeIfAbsent(name, n -> png(colour, 320, 200)), null);
		}
		if (!path.startsWith("/iphone/"))
			return text(404, "not found");
		if (!method.equals("GET"))
			return text(405, "GET only");
		switch (path.substring(8)) {
		case "GetAllMainPageArticles.ashx": {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> a : list("Articles"))
				out.add(obj("Id", s(a, "Id"), "Title", s(a, "Title"), "MobileText", s(a, "MobileText"),
						"MobileImageUrl", image(s(a, "Image")), "Type", s(a, "Type")));
			return json(200, obj("Article", out));
		}
		case "GetAllMarks.ashx": {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> m : list("Marks"))
				out.add(mark(m));
			return json(200, obj("Marks", out));
		}
		case "GetMark.ashx": {
			List<Object> out = new ArrayList<>();
			Map<String, Object> m = find(list("Marks"), "Id", q.get("MarkID"));
			if (m != null)
				out.add(mark(m));
			return json(200, obj("Mark", out));
		}
		case "GetPlace.ashx": {
			List<Object> out = new ArrayList<>();
			Map<String, Object> p = find(list("Places"), "Id", q.get("PlaceID"));
			if (p != null)
				out.add(place(p, null, PLACE_KEYS));
			return json(200, obj("Place", out));
		}
		case "SearchPlaces.ashx":
			return searchPlaces(q);
		case "GetLatestPlaces.ashx": {
			List<Map<String, Object>> places = new ArrayList<>(list("Places"));
			places.sort(Comparator.comparing((Map<String, Object> p) -> s(p, "Added")).reversed());
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> p : places.subList(0, Math.min(places.size(), num("LatestCount"))))
				out.add(place(p, null, LATEST_KEYS));
			return json(200, obj("Place", out));
		}
		case "GetPlaceTypes.ashx": {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> t : list("PlaceTypes"))
				out.add(obj("Id", s(t, "Id"), "TypeText", s(t, "TypeText"), "GroupBy", s(t, "GroupBy"), "GroupByUrl", s(t, "GroupByUrl")));
			return json(200, obj("PlaceType", out));
		}
		case "GetCities.ashx": {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> c : list("Cities"))
				out.add(obj("Id", s(c, "Id"), "CityText", s(c, "CityText")));
			return json(200, obj("City", out));
		}
		case "GetDistricts.ashx": {
			List<Object> out = new ArrayList<>();
			Map<String, Object> city = find(list("Cities"), "Id", q.get("CityID"));
			if (city != null)
				for (Object d : (List<?>) city.get("Districts"))
					out.add(obj("Id", s(map(d), "Id"), "DistrictText", s(map(d), "DistrictText")));
			return json(200, obj("District", out));
		}
		case "GetPrivilege.ashx": {
			List<Object> out = new ArrayList<>();
			String type = q.get("PrivilegeTypeID");
			for (Map<String, Object> p : list("Privileges"))
				if (s(p, "PrivilegeTypeId").equals(type))
					out.add(obj("Id", s(p, "Id"), "PrivilegeTypeId", type,
							"PrivilegeTypeText", s(map(data.get("PrivilegeTypes")), type),
							"MobileImageUrl", image(s(p, "Image")), "MobileText", s(p, "MobileText")));
			return json(200, obj("Privilege", out));
		}
		case "Contact.ashx": {
			if (blank(q.get("Email")) || blank(q.get("Message")) || q.get("Message").isBlank())
				return json(200, obj("result", "0", "message", "E-posta ve mesaj alanları zorunludur."));
			if (q.get("Message").length() > 2000)
				return text(414, "message too long");
			int no = keep("contact " + q);
			return json(200, obj("result", "1", "message", "Mesajınız alındı. Kayıt no: " + no));
		}
		case "LogMemberCardTransaction.ashx": {
			if (find(list("Members"), "Account", q.get("MemberNo")) == null
					|| (q.containsKey("PlaceID") && find(list("Places"), "Id", q.get("PlaceID")) == null)
					|| (q.containsKey("MarkID") && find(list("Marks"), "Id", q.get("MarkID")) == null))
				return json(400, obj("result", "0", "message", "Geçersiz üye, mekan veya marka."));
			int no = keep("card " + q);
			return json(200, obj("result", "1", "message", "Kayıt no: " + no));
		}
		default:
			return text(404, "not found");
		}
	}

	static Reply searchPlaces(Map<String, String> q) {
		double[] here = null;
		if (q.containsKey("Latitude") && q.containsKey("Longitude")) {
			try {
				here = new double[] {coord(q.get("Latitude")), coord(q.get("Longitude"))};
			} catch (NumberFormatException e) {
				return text(400, "bad Latitude/Longitude");
			}
		}
		String text = q.containsKey("SearchText") ? fold(q.get("SearchText")) : null;
		double radius = ((Number) data.get("SearchRadiusKm")).doubleValue();
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> p : list("Places")) {
			Map<String, Object> out = place(p, here, PLACE_KEYS);
			if (!matches(q, "GroupBy", out) || !matches(q, "PlaceTypeID", out) || !matches(q, "CityID", out)
					|| !matches(q, "DistrictID", out))
				continue;
			if (text != null && !fold(s(out, "Title")).contains(text))
				continue;
			if (here != null && Double.parseDouble(s(out, "Distance")) > radius)
				continue;
			found.add(out);
		}
		Collator collator = Collator.getInstance(Locale.forLanguageTag("tr"));
		found.sort((a, b) -> collator.compare(s(a, "Title"), s(b, "Title")));
		int limit = found.size();
		try {
			if (q.containsKey("NumberOfItemsPerPage"))
				limit = Math.min(limit, Integer.parseInt(q.get("NumberOfItemsPerPage")));
		} catch (NumberFormatException e) {
			return text(400, "bad NumberOfItemsPerPage");
		}
		return json(200, obj("Place", new ArrayList<Object>(found.subList(0, Math.max(0, limit)))));
	}

	// any case, Turkish dotted and dotless i alike
	static String fold(String s) {
		return s.toLowerCase(Locale.ROOT).replace("\u0307", "").replace('\u0131', 'i');
	}

	// a filter given in the query ("PlaceTypeID") must equal the place's key ("PlaceTypeId")
	static boolean matches(Map<String, String> q, String param, Map<String, Object> place) {
		String want = q.get(param);
		return want == null || want.equals(s(place, param.replace("ID", "Id")));
	}

	// One place as the app reads it: city, district, group and image URLs looked up from the data.
	static Map<String, Object> place(Map<String, Object> p, double[] here, String[] keys) {
		Map<String, Object> district = null, city = null, type = find(list("PlaceTypes"), "Id", s(p, "PlaceTypeId"));
		for (Map<String, Object> c : list("Cities"))
			for (Object d : (List<?>) c.get("Districts"))
				if (s(map(d), "Id").equals(s(p, "DistrictId"))) {
					district = map(d);
					city = c;
				}
		List<?> images = (List<?>) p.get("Images");
		Map<String, Object> all = new HashMap<>(p);
		all.put("CityId", s(city, "Id"));
		all.put("CityText", s(city, "CityText"));
		all.put("DistrictText", s(district, "DistrictText"));
		all.put("GroupBy", s(type, "GroupBy"));
		all.put("GroupByUrl", s(type, "GroupByUrl"));
		all.put("MobileSmallImageUrl", image((String) images.get(0)));
		for (int i = 0; i < 3; i++)
			all.put("MobileImageUrl" + (i == 0 ? "" : String.valueOf(i + 1)), image((String) images.get(i)));
		all.put("Distance", here == null ? "0" : String.format(Locale.ROOT, "%.2f",
				km(here[0], here[1], coord(s(p, "Latitude")), coord(s(p, "Longitude")))));
		Map<String, Object> out = new LinkedHashMap<>();
		for (String k : keys)
			out.put(k, s(all, k));
		return out;
	}

	static Map<String, Object> mark(Map<String, Object> m) {
		return obj("Id", s(m, "Id"), "Title", s(m, "Title"), "ShortDesc", s(m, "ShortDesc"), "MobileText", s(m, "MobileText"),
				"MobileImageUrl", image(s(m, "Image")), "MobileSmallImageUrl", image(s(m, "SmallImage")),
				"FacebookId", s(m, "FacebookId"), "Url", s(m, "Url"));
	}

	static String image(String name) {
		return data.get("ImageBase") + name + ".png";
	}

	// coordinates may be written with a decimal comma
	static double coord(String value) {
		return Double.parseDouble(value.trim().replace(',', '.'));
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---- https://service.loungeapp.example ----

	static Reply lounge(String method, String path, Map<String, String> q, byte[] body) {
		if (path.equals("/iphone/LogMobileApplicationTransaction.ashx")) {
			if (!method.equals("GET"))
				return text(405, "GET only");
			if (!"1".equals(q.get("device_type")) && !"2".equals(q.get("device_type")))
				return json(400, obj("result", "0", "message", "device_type must be 1 or 2"));
			return json(200, obj("result", "1", "message", "Kayıt no: " + keep("app " + q)));
		}
		if (path.equals("/vipclub/socialmedia")) {
			if (!method.equals("POST"))
				return text(405, "POST only");
			Object posted;
			try {
				posted = new Json(new String(body, StandardCharsets.UTF_8)).parse();
			} catch (RuntimeException e) {
				posted = null;
			}
			if (!(posted instanceof Map))
				return json(400, obj("result", "0", "message", "a JSON object is expected"));
			return json(200, obj("result", "1", "message", "Kayıt no: " + keep("socialmedia " + posted)));
		}
		return text(404, "not found");
	}

	// ---- https://dp-wsrv.cyneria.com.tr (SOAP 1.1) ----

	static final Pattern BODY = Pattern.compile(
			"<(?:[\\w.-]+:)?Body[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)[^>]*?(?:/>|>(.*?)</(?:[\\w.-]+:)?\\1\\s*>)", Pattern.DOTALL);
	static final Pattern PROP = Pattern.compile(
			"<(?:[\\w.-]+:)?([\\w.-]+)[^>]*?(?:/>|>([^<]*)</(?:[\\w.-]+:)?\\1\\s*>)", Pattern.DOTALL);

	static Reply soap(String method, String path, String xml) {
		if (!path.startsWith("/DP_WSRV/"))
			return text(404, "not found");
		if (!method.equals("POST"))
			return text(405, "POST only");
		Matcher m = BODY.matcher(xml);
		if (!m.find())
			return fault("Client", "no SOAP Body element");
		String op = m.group(1);
		Map<String, String> p = new HashMap<>();
		Matcher pm = PROP.matcher(m.group(2) == null ? "" : m.group(2));
		while (pm.find())
			p.put(pm.group(1), pm.group(2) == null ? "" : unescape(pm.group(2)));
		String service = path.substring(9);
		String sessionId = p.get("sessionId");
		boolean live = sessionId != null && sessions.containsKey(sessionId);
		switch (service + "." + op) {
		case "SessionOperations.loginWebSession": {
			String source = p.get("source");
			boolean keyOk = ("SYSADT11".equals(p.get("key")) && "ADT".equals(source))
					|| ("SYSADP11".equals(p.get("key")) && "ADP".equals(source));
			if (!keyOk)
				return soapReply(op, el(op + "Return", result("1", "Geçersiz anahtar veya kaynak.")));
			String id = UUID.randomUUID().toString().replace("-", "");
			sessions.put(id, source);
			return soapReply(op, el(op + "Return", result("0", "İşlem başarılı."), leaf("sessionId", id)));
		}
		case "SessionOperations.logout":
			if (!live)
				return soapReply(op, el(op + "Return", result("2", "Oturum bulunamadı.")));
			sessions.remove(sessionId);
			return soapReply(op, el(op + "Return", result("0", "Oturum kapatıldı."), leaf("sessionId", sessionId)));
		case "AccountOperations.controlDigiwebPassword": {
			if (!live)
				return soapReply(op, el(op + "Return", result("2", "Oturum geçersiz.")));
			Map<String, Object> member = member(p);
			if (member == null)
				return soapReply(op, el(op + "Return", result("1", "Kayıtlı üye bulunamadı.")));
			if (!s(member, "Password").equals(p.get("digiwebPassword")))
				return soapReply(op, el(op + "Return", result("1", "Şifreniz hatalı.")));
			return soapReply(op, el(op + "Return", result("0", "İşlem başarılı."), leaf("accountNumber", s(member, "Account"))));
		}
		case "AccountOperations.controlAccountProfile": {
			if (!live)
				return soapReply(op, el(op + "Return", leaf("resultType", "2"), leaf("resultMessage", "Oturum geçersiz.")));
			Map<String, Object> member = member(p);
			boolean has = member != null && ((List<?>) member.get("Profiles")).contains(p.get("accProfileCode"));
			return soapReply(op, el(op + "Return", leaf("resultType", "0"), leaf("resultMessage", has ? "Evet" : "Hayır")));
		}
		case "AccountOperations.resetDigiwebPassword": {
			Map<String, Object> member = member(p);
			if (member == null)
				return soapReply(op, el(op + "Return", leaf("resultType", "1"),
						leaf("resultMessage", "Bu telefon numarasına kayıtlı üye bulunamadı.")));
			keep("reset password of " + s(member, "Account"));
			return soapReply(op, el(op + "Return", leaf("resultType", "0"),
					leaf("resultMessage", "Yeni şifreniz SMS ile gönderildi.")));
		}
		case "QueryOperations.getCustomerShortInfo": {
			if (!live)
				return soapReply(op, el(op + "Return", result("2", "Oturum geçersiz.")));
			Map<String, Object> member = find(list("Members"), "Account", p.get("accountNumber"));
			if (member == null)
				return soapReply(op, el(op + "Return", result("1", "Kayıtlı üye bulunamadı.")));
			return soapReply(op, el(op + "Return", result("0", "İşlem başarılı."),
					el("custShortInfo", leaf("ad", s(member, "Ad")), leaf("soyad", s(member, "Soyad")))));
		}
		default:
			return fault("Client", "unknown operation " + op + " on " + service);
		}
	}

	// by account number, or (account "0" or absent) by the registered phone country+region+number
	static Map<String, Object> member(Map<String, String> p) {
		String account = p.get("accountNumber");
		for (Map<String, Object> m : list("Members")) {
			if (!blank(account) && !account.equals("0")) {
				if (account.equals(s(m, "Account")))
					return m;
			} else if (s(m, "CountryCode").equals(p.get("registeredPhoneCountryCode"))
					&& s(m, "Region").equals(p.get("registeredPhoneRegionCode"))
					&& s(m, "Number").equals(p.get("registeredPhoneNumber"))) {
				return m;
			}
		}
		return null;
	}

	static String result(String type, String message) {
		return el("result", leaf("resultType", type), leaf("resultMessage", message));
	}

	static String el(String name, String... children) {
		return "<" + name + ">" + String.join("", children) + "</" + name + ">";
	}

	static String leaf(String name, String value) {
		return el(name, value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	}

	static String unescape(String s) {
		Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|amp|lt|gt|quot|apos);").matcher(s);
		StringBuilder b = new StringBuilder();
		while (m.find()) {
			String e = m.group(1);
			String r = switch (e) {
				case "amp" -> "&";
				case "lt" -> "<";
				case "gt" -> ">";
				case "quot" -> "\"";
				case "apos" -> "'";
				default -> new String(Character.toChars(e.startsWith("#x")
						? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
			};
			m.appendReplacement(b, Matcher.quoteReplacement(r));
		}
		return m.appendTail(b).toString();
	}

	static Reply soapReply(String op, String content) {
		return envelope(200, "<" + op + "Response xmlns=\"" + SOAP_NS + "\">" + content + "</" + op + "Response>");
	}

	static Reply fault(String code, String message) {
		return envelope(500, "<soapenv:Fault>" + leaf("faultcode", "soapenv:" + code) + leaf("faultstring", message) + "</soapenv:Fault>");
	}

	static Reply envelope(int status, String body) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
		return new Reply(status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8), null);
	}

	// ---- https://www.shortlinks.example ----

	static Reply shortener(String method, String path, byte[] body, String contentType) {
		if (path.equals("/Services/UrlShorter.aspx")) {
			if (!method.equals("POST"))
				return text(405, "POST only");
			Matcher cs = Pattern.compile("charset=([\\w-]+)").matcher(String.valueOf(contentType));
			// a form without a charset is ISO-8859-1, as the app's HTTP client sends it
			Charset charset = cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.ISO_8859_1;
			Map<String, String> f = params(new String(body, StandardCharsets.ISO_8859_1), charset);
			Map<String, Object> account = map(data.get("Shortener"));
			if (!s(account, "User").equals(f.get("un")) || !s(account, "Password").equals(f.get("up")))
				return text(403, "wrong account");
			String url = f.get("u");
			if (url == null || !url.matches("https?://\\S+"))
				return text(400, "u must be an http(s) URL");
			synchronized (shortLinks) {
				String code = shortCodes.get(url);
				if (code == null) {
					code = Integer.toString(46656 + shortLinks.size() * 7919, 36);
					shortLinks.put(code, url);
					shortCodes.put(url, code);
					keep("short " + code + " " + url + " d=" + f.get("d") + " s=" + f.get("s"));
				}
				return text(200, code);
			}
		}
		String target;
		synchronized (shortLinks) {
			target = shortLinks.get(path.substring(1));
		}
		if (!method.equals("GET") || target == null)
			return text(404, "no such link");
		return new Reply(301, "text/plain; charset=utf-8", target.getBytes(StandardCharsets.UTF_8), target);
	}

	// ---- https://api.foursquare.com ----

	static Reply foursquare(String method, String path, Map<String, String> q) {
		Map<String, Object> user = find(list("FoursquareUsers"), "Token", q.get("oauth_token"));
		if (path.equals("/v2/users/self") || path.equals("/v2/checkins/add")) {
			if (user == null)
				return json(401, obj("meta", obj("code", 401, "errorType", "invalid_auth",
						"errorDetail", "OAuth token invalid or revoked.")));
		} else {
			// Only users/self and checkins/add are answered here, so any other path of the public
			// Foursquare API, such as venues/search, gets this 404 endpoint_error.
			return json(404, obj("meta", obj("code", 404, "errorType", "endpoint_error", "errorDetail", "Endpoint not found")));
		}
		if (path.equals("/v2/users/self")) {
			if (!method.equals("GET"))
				return json(405, obj("meta", obj("code", 405, "errorType", "other", "errorDetail", "GET only")));
			// The user sent back holds just id and firstName, where the public Foursquare
			// users/self reply also carries other fields such as lastName and photo.
			return json(200, obj("meta", obj("code", 200), "response",
					obj("user", obj("id", s(user, "Id"), "firstName", s(user, "FirstName")))));
		}
		if (!method.equals("POST"))
			return json(405, obj("meta", obj("code", 405, "errorType", "other", "errorDetail", "POST only")));
		Map<String, Object> venue = find(list("Places"), "FoursquareId", q.get("venueId"));
		if (venue == null)
			return json(400, obj("meta", obj("code", 400, "errorType", "param_error", "errorDetail", "Value is invalid for venue id")));
		int no = keep("checkin " + s(user, "Id") + " " + q);
		return json(200, obj("meta", obj("code", 200), "response", obj("checkin", obj("id", "c" + no,
				"shout", String.valueOf(q.get("shout")), "user", obj("id", s(user, "Id")),
				"venue", obj("id", s(venue, "FoursquareId"), "name", s(venue, "Title"))))));
	}

	// ---- helpers ----

	static int keep(String record) {
		synchronized (records) {
			records.add(record);
			return records.size();
		}
	}

	static Map<String, String> params(String raw, Charset charset) {
		Map<String, String> out = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty())
			return out;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			out.put(decode(eq < 0 ? pair : pair.substring(0, eq), charset), eq < 0 ? "" : decode(pair.substring(eq + 1), charset));
		}
		return out;
	}

	static String decode(String s, Charset charset) {
		try {
			return URLDecoder.decode(s, charset);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(String key) {
		return (List<Map<String, Object>>) data.get(key);
	}

	static int num(String key) {
		return ((Number) data.get(key)).intValue();
	}

	static String s(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		return v == null ? "" : String.valueOf(v);
	}

	static boolean blank(String s) {
		return s == null || s.isEmpty();
	}

	static Map<String, Object> find(List<Map<String, Object>> items, String key, String value) {
		for (Map<String, Object> item : items)
			if (value != null && value.equals(s(item, key)))
				return item;
		return null;
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Reply text(int status, String body) {
		return new Reply(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), null);
	}

	static Reply json(int status, Object value) {
		return new Reply(status, "application/json; charset=utf-8", write(value).getBytes(StandardCharsets.UTF_8), null);
	}

	// JSON out; every character outside printable ASCII is written as \\uXXXX, so the reader's
	// charset does not matter
	static String write(Object o) {
		if (o instanceof Map<?, ?> m) {
			List<String> parts = new ArrayList<>();
			m.forEach((k, v) -> parts.add(write(String.valueOf(k)) + ":" + write(v)));
			return "{" + String.join(",", parts) + "}";
		}
		if (o instanceof List<?> l) {
			List<String> parts = new ArrayList<>();
			l.forEach(v -> parts.add(write(v)));
			return "[" + String.join(",", parts) + "]";
		}
		if (o instanceof String str) {
			StringBuilder b = new StringBuilder("\"");
			for (char c : str.toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20 || c > 0x7e)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			return b.append('"').toString();
		}
		if (o instanceof Double d && d == Math.rint(d) && !d.isInfinite())
			return String.valueOf(d.longValue());
		return String.valueOf(o);
	}

	// JSON in: objects, arrays, strings, numbers (as Double), true, false, null
	static final class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		Object parse() {
			Object v = value();
			ws();
			if (i != s.length())
				throw new IllegalArgumentException("JSON: extra text at " + i);
			return v;
		}

		Object value() {
			ws();
			if (i >= s.length())
				throw new IllegalArgumentException("JSON: unexpected end");
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (peek('}'))
					return m;
				do {
					ws();
					String k = string();
					ws();
					expect(':');
					m.put(k, value());
					ws();
				} while (peek(','));
				expect('}');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (peek(']'))
					return l;
				do
					l.add(value());
				while (ws() && peek(','));
				expect(']');
				return l;
			}
			if (c == '"')
				return string();
			for (String w : new String[] {"true", "false", "null"})
				if (s.startsWith(w, i)) {
					i += w.length();
					return w.equals("null") ? null : Boolean.valueOf(w);
				}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			if (start == i)
				throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + i);
			return Double.valueOf(s.substring(start, i));
		}

		String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"')
					return b.toString();
				if (c == '\\') {
					c = s.charAt(i++);
					switch (c) {
					case 'n' -> b.append('\n');
					case 't' -> b.append('\t');
					case 'r' -> b.append('\r');
					case 'b' -> b.append('\b');
					case 'f' -> b.append('\f');
					case 'u' -> {
						b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
						i += 4;
					}
					default -> b.append(c);
					}
				} else {
					b.append(c);
				}
			}
		}

		boolean ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
			return true;
		}

		boolean peek(char c) {
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		void expect(char c) {
			if (!peek(c))
				throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
		}
	}

	// a solid-colour RGB PNG, colour "#rrggbb"
	static byte[] png(String colour, int width, int height) {
		try {
			int rgb = Integer.parseInt(colour.substring(1), 16);
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < height; y++) {
					z.write(0);
					for (int x = 0; x < width; x++) {
						z.write(rgb >> 16);
						z.write(rgb >> 8);
						z.write(rgb);
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
					.put((byte) 0).put((byte) 0).put((byte) 0).array());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws java.io.IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(content);
		out.write(ByteBuffer.allocate(4).putInt(content.length).array());
		out.write(t);
		out.write(content);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
