/*
 * ApiStub: a stand-in for the sports centre's server, for tests and tries on this machine. The
 * centre's real server cannot be had here; this small HTTPS server (JDK only) answers the
 * addresses the app calls from data it holds in memory and changes as the app books, buys and
 * pays. It is not the centre's server and holds no real data. The card payment gateway is a
 * billing service and is not rebuilt: purchases answer unpaid unless /stub/paid?value=true.
 *
 * Run from the project root:  java stubs/server/ApiStub.java
 * (HTTPS on 127.0.0.1:8443, key store stubs/stub.p12, password stubpass; -Dstub.port, -Dstub.keystore)
 * Control addresses for tests (plain GET): /stub/reset, /stub/paid?value=true|false, /stub/log (requests seen),
 * /stub/centre?id=..&key=value (centre flags), /stub/member?id=..[&credit=..&quota=..&password=..] (member state).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiStub {
	static final String APP_KEY = "app-key-ifitness";
	/** The portal, under a path that carries its host name so that the app's portal address checks match. */
	static final String PORTAL = "/centro.portal.example/";
	static String host = "localhost:8443";
	static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	// ---------------------------------------------------------------- data
	static class Centre {
		int id, chain, tpvMode, version = 5, assetsVersion = 5, forceCode;
		String name, province, chainName, secret, primary, secondary, pkg = "com.psapp_ifitness", apiUrl;
		boolean active = true, service = true, buy = true, gatewayWeb, multi, centerFilter, passport;
		long textVer = 1;
		Set<Integer> failImages = new HashSet<>();
		String bookAct = "P\u00e1del"; int bookActId = 220;
	}
	static class Member { int id, centre, type, quota; String name, email, nif, nick, pass; double credit; }
	static class BonoP { int id, bono, person, act; String name; double total, left; LocalDateTime exp; }
	static class Sale { int centre, idBono, idImporte, act, days; String name, desc; double sessions, price; }
	static class Tpl {
		int id, centre, zone, cap, rows, cols, color; String name, group, zoneName; LocalTime time; Set<DayOfWeek> days;
		Integer article, bono; double price1, price2;
		int act() { return id; }
	}
	static class Booking { int person, seat = -1, bonoP; double credit; }
	static class Court { int centre, zone, person, minutes; String zoneName, act, desc; LocalDateTime start; }
	static class Note { int id, person; String desc; double amount; boolean paid; }
	static class Op { int id; double amount; Runnable grant; boolean done; }
	static class Zone { int id; String name; Zone(int i, String n) { id = i; name = n; } }

	static Map<Integer, Centre> centres;
	static List<Member> members;
	static List<BonoP> bonos;
	static List<Sale> sales;
	static List<Tpl> tpls;
	static Map<Integer, List<Booking>> bookings;
	static List<Court> courts;
	static List<Note> notes;
	static Map<Integer, Op> ops;
	static Map<String, Member> sessions;
	static Map<Integer, List<Zone>> zones;
	static boolean paid;
	static int seq;
	static final Deque<String> log = new ArrayDeque<>();

	static Centre centre(int id, String name, String prov, int chain, String chainName, String p, String s) {
		Centre c = new Centre();
		c.id = id; c.name = name; c.province = prov; c.chain = chain; c.chainName = chainName;
		c.secret = "secreto-" + id; c.primary = p; c.secondary = s;
		centres.put(id, c);
		return c;
	}

	static Member member(int id, int centre, String name, String email, String nif, String pass, int type, double credit, int quota) {
		Member m = new Member();
		m.id = id; m.centre = centre; m.name = name; m.email = email; m.nif = nif; m.nick = email.substring(0, email.indexOf('@'));
		m.pass = pass; m.type = type; m.credit = credit; m.quota = quota;
		members.add(m);
		return m;
	}

	static Tpl tpl(int id, int centre, String name, String group, int zone, String zoneName, String time, int cap, int color, DayOfWeek... d) {
		Tpl t = new Tpl();
		t.id = id; t.centre = centre; t.name = name; t.group = group; t.zone = zone; t.zoneName = zoneName;
		t.time = LocalTime.parse(time); t.cap = cap; t.color = color; t.days = EnumSet.copyOf(Arrays.asList(d));
		tpls.add(t);
		return t;
	}

	static void sale(int centre, int idBono, int idImporte, int act, String name, double sessions, int days, double price) {
		Sale s = new Sale();
		s.centre = centre; s.idBono = idBono; s.idImporte = idImporte; s.act = act; s.name = name;
		s.desc = name + ", " + (int) sessions + " sesiones, " + days + " d\u00edas"; s.sessions = sessions; s.days = days; s.price = price;
		sales.add(s);
	}

	static BonoP bonoP(int person, Sale s, double left, LocalDateTime exp) {
		BonoP b = new BonoP();
		b.id = ++seq; b.person = person; b.bono = s.idBono; b.act = s.act; b.name = s.name; b.total = s.sessions; b.left = left; b.exp = exp;
		bonos.add(b);
		return b;
	}

	static Sale saleOf(int centre, int idBono) {
		for (Sale s : sales) if (s.centre == centre && s.idBono == idBono) return s;
		return null;
	}

	static synchronized void reset() {
		centres = new LinkedHashMap<>(); members = new ArrayList<>(); bonos = new ArrayList<>(); sales = new ArrayList<>();
		tpls = new ArrayList<>(); bookings = new HashMap<>(); courts = new ArrayList<>(); notes = new ArrayList<>();
		ops = new HashMap<>(); sessions = new HashMap<>(); zones = new HashMap<>(); paid = false; seq = 8000; log.clear();
		final DayOfWeek MO = DayOfWeek.MONDAY, TU = DayOfWeek.TUESDAY, WE = DayOfWeek.WEDNESDAY, TH = DayOfWeek.THURSDAY,
				FR = DayOfWeek.FRIDAY, SA = DayOfWeek.SATURDAY;
		centre(101, "Centro Deportivo Norte", "Madrid", 10, "Grupo Activa", "#1E88E5", "#FFFFFF");
		centre(102, "Club Sur", "Sevilla", 10, "Grupo Activa", "#43A047", "#FFFFFF");
		centre(103, "Gimnasio Levante", "Valencia", 20, "Mar Sport", "#FB8C00", "#000000");
		centre(104, "Centro Cerrado", "Madrid", 10, "Grupo Activa", "#757575", "#FFFFFF").active = false;
		centre(105, "Piscina Municipal Sin Servicio", "Sevilla", 0, null, "#00897B", "#FFFFFF").service = false;
		Centre r = centre(2024, "Polideportivo Oeste", "Barcelona", 0, null, "#8E24AA", "#FFFFFF");
		r.tpvMode = -1;
		centres.get(103).buy = false;

		member(5001, 101, "Ana Garc\u00eda", "ana@example.com", "12345678Z", "ana123", 1, 25.0, 4);
		member(5002, 101, "Luis P\u00e9rez", "luis@example.com", "87654321X", "luis123", 2, 3.0, 0);
		member(6001, 102, "Marta Ruiz", "marta@example.com", "11111111H", "marta123", 1, 10.0, 0);
		member(6501, 103, "Rosa Vidal", "rosa@example.com", "22222222J", "rosa123", 1, 0.0, 0);
		member(7001, 2024, "Pablo G\u00f3mez", "pablo@example.com", "33333333P", "pablo123", 1, 0.0, 0);

		sale(101, 301, 3011, 3, "Bono Pilates 10", 10, 60, 45.0);
		sale(101, 302, 3021, 2, "Bono Spinning 5", 5, 30, 20.0);
		sale(101, 303, 3031, 1, "Bono Bienvenida", 1, 15, 0.0);
		sale(101, 304, 3041, 220, "Bono P\u00e1del 4", 4, 90, 30.0);
		sale(2024, 311, 3111, 8, "Bono Gimnasio 8", 8, 30, 25.0);
		LocalDateTime now = LocalDateTime.now().withNano(0);
		bonoP(5001, saleOf(101, 301), 6, now.plusDays(60));
		bonoP(5001, saleOf(101, 302), 2, now.minusDays(10));
		bonoP(5001, saleOf(101, 304), 3, now.plusDays(90));

		tpl(1, 101, "Yoga", "Cuerpo y mente", 1, "Sala 1", "09:00", 10, 0xFF43A047, MO, WE, FR);
		Tpl sp = tpl(2, 101, "Spinning", "Ciclo", 2, "Sala Ciclo", "18:00", 6, 0xFFE53935, TU, TH, SA);
		sp.rows = 2; sp.cols = 3;
		tpl(3, 101, "Pilates", "Cuerpo y mente", 1, "Sala 1", "19:00", 8, 0xFF8E24AA, MO, TU, WE, TH, FR).bono = 301;
		Tpl bx = tpl(4, 101, "Boxeo", "Combate", 3, "Tatami", "20:00", 12, 0xFF6D4C41, TU, TH);
		bx.article = 401; bx.price1 = 8.5; bx.price2 = 10.0;
		tpl(5, 101, "Zumba", "Baile", 1, "Sala 1", "11:00", 1, 0xFFFDD835, SA);
		tpl(6, 102, "Aquagym", "Agua", 21, "Piscina", "10:00", 15, 0xFF039BE5, MO, WE);
		tpl(7, 102, "Yoga", "Cuerpo y mente", 22, "Sala Azul", "17:00", 10, 0xFF43A047, TU, TH);
		tpl(8, 103, "Crossfit", "Fuerza", 31, "Box", "07:30", 12, 0xFF546E7A, MO, TU, WE, TH, FR, SA);

		LocalDate today = LocalDate.now();
		boolean anaYoga = false;
		for (int i = 0; i < 35; i++) {
			LocalDate day = today.plusDays(i);
			for (Tpl t : tpls) {
				if (!t.days.contains(day.getDayOfWeek())) continue;
				int cid = classId(day, t);
				if (t.id == 2) book(cid, 5002, 2, 0, 0);
				if (t.id == 5) book(cid, 5002, -1, 0, 0);
				if (t.id == 1 && !anaYoga && day.atTime(t.time).isAfter(now)) { book(cid, 5001, -1, 0, 0); anaYoga = true; }
			}
		}
		zones.put(101, List.of(new Zone(11, "Pista 1"), new Zone(12, "Pista 2"), new Zone(13, "Pista 3")));
		zones.put(2024, List.of(new Zone(41, "Pista Central")));
		centres.get(2024).bookActId = 221;
		Court c = new Court();
		c.centre = 101; c.zone = 11; c.zoneName = "Pista 1"; c.person = 5002; c.minutes = 90; c.act = "P\u00e1del";
		c.start = today.plusDays(1).atTime(10, 0); c.desc = "Reserva de Luis";
		courts.add(c);
		note(5001, "Cuota mensual", 30.0);
		note(5001, "Matr\u00edcula", 15.0);
		note(7001, "Cuota mensual", 28.0);
	}

	static void note(int person, String desc, double amount) {
		Note n = new Note();
		n.id = 9001 + notes.size(); n.person = person; n.desc = desc; n.amount = amount;
		notes.add(n);
	}

	static int classId(LocalDate d, Tpl t) { return (int) d.toEpochDay() * 100 + t.id; }

	static void book(int cid, int person, int seat, int bonoP, double credit) {
		Booking b = new Booking();
		b.person = person; b.seat = seat; b.bonoP = bonoP; b.credit = credit;
		bookings.computeIfAbsent(cid, k -> new ArrayList<>()).add(b);
	}

	static Tpl tplOf(int cid) {
		for (Tpl t : tpls) if (t.id == cid % 100 && t.days.contains(LocalDate.ofEpochDay(cid / 100).getDayOfWeek())) return t;
		return null;
	}

	static LocalDateTime startOf(int cid) { return LocalDate.ofEpochDay(cid / 100).atTime(tplOf(cid).time); }

	static List<Booking> booked(int cid) { return bookings.getOrDefault(cid, new ArrayList<>()); }

	static Booking bookingOf(int cid, int person) {
		for (Booking b : booked(cid)) if (b.person == person) return b;
		return null;
	}

	static Member memberById(int id) {
		for (Member m : members) if (m.id == id) return m;
		return null;
	}

	// ---------------------------------------------------------------- JSON
	static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String js(Object v) {
		StringBuilder sb = new StringBuilder();
		js(sb, v);
		return sb.toString();
	}

	static void js(StringBuilder sb, Object v) {
		if (v == null) sb.append("null");
		else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				js(sb, e.getKey().toString());
				sb.append(':');
				js(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object x : (Collection<?>) v) {
				if (!first) sb.append(',');
				first = false;
				js(sb, x);
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) sb.append(v);
		else {
			sb.append('"');
			for (char ch : v.toString().toCharArray()) {
				if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
				else if (ch == '\n') sb.append("\\n");
				else if (ch < 0x20 || ch > 0x7e) sb.append(String.format("\\u%04x", (int) ch));
				else sb.append(ch);
			}
			sb.append('"');
		}
	}

	/** A plain JSON-quoted answer; the app strips the quotes and does not decode escapes. */
	static String quoted(String s) { return "\"" + s + "\""; }

	static String money(double d) { return String.format(Locale.ROOT, "%.2f", d); }

	// ---------------------------------------------------------------- crypto
	static byte[] hmacRaw(String secret, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hmac(String secret, String data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : hmacRaw(secret, data)) hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	/** secretKey: the General or EspecificaCentro signature, fixed or over ":" + idInstalacion. */
	static boolean signed(Map<String, String> q) {
		String k = q.get("secretkey"), id = q.get("idinstalacion");
		if (k == null) return false;
		for (String t : new String[]{"General", "EspecificaCentro"}) {
			if (k.equals(hmac(APP_KEY, t))) return true;
			if (id != null && k.equals(hmac(APP_KEY, t + ":" + id.trim()))) return true;
		}
		return false;
	}

	static String b64url(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

	static String jwt(Member m, Centre c) {
		String h = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
		String p = b64url(js(o("sub", m.id, "inst", c.id, "exp", System.currentTimeMillis() / 1000 + 3600)).getBytes(StandardCharsets.UTF_8));
		return h + "." + p + "." + b64url(hmacRaw(c.secret, h + "." + p));
	}

	/** The member a valid, unexpired Bearer token names, or null. */
	static Member bearer(HttpExchange ex) {
		String a = ex.getRequestHeaders().getFirst("Authorization");
		if (a == null || !a.startsWith("Bearer ")) return null;
		String[] p = a.substring(7).trim().split("\\.");
		if (p.length != 3) return null;
		try {
			String body = new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8);
			int sub = Integer.parseInt(body.replaceAll(".*\"sub\":(\\d+).*", "$1"));
			int inst = Integer.parseInt(body.replaceAll(".*\"inst\":(\\d+).*", "$1"));
			long exp = Long.parseLong(body.replaceAll(".*\"exp\":(\\d+).*", "$1"));
			Centre c = centres.get(inst);
			if (c == null || exp < System.currentTimeMillis() / 1000) return null;
			if (!p[2].equals(b64url(hmacRaw(c.secret, p[0] + "." + p[1])))) return null;
			return memberById(sub);
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- images and texts
	static String png(Centre c, int imageId) {
		// Images are drawn here rather than stored: a square in the centre's primary colour with a
		// smaller square inside, 24 pixels wide for ids from 100 up and 48 below, so the centre's
		// own pictures never come back.
		int size = imageId >= 100 ? 24 : 48;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		Color base = Color.decode(c.primary);
		g.setColor(base);
		g.fillRect(0, 0, size, size);
		g.setColor(new Color((imageId * 37 + 53) % 256, 255 - base.getGreen(), (imageId * 11) % 256));
		g.fillRect(size / 4, size / 4, size / 2, size / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** The texts file. The app re-reads each text's ISO-8859-1 bytes as UTF-8, so accents go in doubly encoded. */
	static String texts(Centre c) {
		String[][] es = {
			{"02000000", "Entrar"}, {"02000001", "Actividades\nColectivas"}, {"02000002", "Cambiar de centro"},
			{"02001000", "Email o NIF"}, {"02001001", "Contrase\u00f1a"}, {"02001002", "Recordar usuario"},
			{"02001003", "\u00bfOlvidaste tu contrase\u00f1a?"}, {"02001004", "Acceder"}, {"02001005", "Alta en " + c.name},
			{"02001008", "Login err\u00f3neo"}, {"02001009", "Usuario o contrase\u00f1a incorrectos"},
			{"02002000", "Mi Cuenta"}, {"02002001", "Noticias"}, {"02002002", "Accesos"}, {"02002003", "Clases Colectivas"},
			{"02002004", "Reservas"}, {"02002005", "Pagos"}, {"02002006", "Servicios"}, {"02002007", "Cr\u00e9dito"},
			{"02002008", "Bonos"}, {"02002009", "Partidos"}, {"02002010", "Aviso Importante"}, {"02002011", "Rutinas"},
			{"02002012", "Perfil Partidos"}, {"01000000", c.name + " (textos v" + c.textVer + ")"}};
		Map<String, Object> m = new LinkedHashMap<>();
		for (String[] e : es) m.put(e[0], new String(e[1].getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
		return js(o("es", m));
	}

	static List<String> versions(int n, long v) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < n; i++) l.add(Long.toString(v));
		return l;
	}

	static Map<String, Object> urls(Centre c) {
		return o("URL_DarDeAlta", "https://" + host + PORTAL + "alta?idInstalacion=" + c.id,
				"URL_RecordarCotnrase\u00f1a", "https://" + host + PORTAL + "?recordarcontrasenia=1&idInstalacion=" + c.id);
	}

	static Map<String, Object> config(Centre c) {
		Map<String, Object> m = o("VersionConfiguracion", Integer.toString(c.version), "IDInstalacion", c.id, "IDCadena", c.chain,
				"IDInstalacionPorDefecto", c.id, "NombreInstalacion", c.name, "NombreCadena", c.chainName == null ? c.name : c.chainName,
				"NombreApp", c.name, "UrlApi", c.apiUrl == null ? host : c.apiUrl, "ApiSecret", c.secret);
		m.putAll(urls(c));
		m.putAll(o("ColorPrimario", c.primary, "ColorSecundario", c.secondary, "ColorNavegacion", c.primary,
				"ColorTextoNavegacion", c.secondary, "ColorAcento", "#FFC107", "ColorFondo", "#FAFAFA", "ColorTexto", "#212121",
				"ColorFondoTitulo", c.primary, "ColorFondoFiltro", "#EEEEEE", "EsPasaporte", c.passport, "EsCadena", c.chain > 0,
				"EsMulticentro", c.multi, "FiltroCentros", c.centerFilter, "ModoFiltro", 1, "DiasACargar", 7,
				"ModoTPV", c.tpvMode, "Imagenes", versions(21, 1), "Idiomas", versions(1, c.textVer),
				"Patrocinadores", versions(2, 1), "Iconos", versions(29, 1),
				"Configuracion", o("AppPropiaAndroid", c.pkg)));
		return m;
	}

	/** Update code: the centre's state and the version the app holds select it. */
	static int configCode(Centre c, String have) {
		if (!c.active) return 202;
		if (!c.service) return 403;
		if (c.forceCode != 0) return c.forceCode;
		if (!c.pkg.equals("com.psapp_ifitness")) return 308;
		long v;
		try { v = Long.parseLong(have.trim()); } catch (Exception e) { v = 0; }
		if (v == c.version) return 200;
		if (v <= 0 || v < c.assetsVersion || v > c.version) return 201;
		return 199;
	}

	// ---------------------------------------------------------------- members and login
	static Member findLogin(String user, String pass, Centre c, String chain) {
		List<Member> pool = new ArrayList<>();
		for (Member m : members) if (m.centre == c.id) pool.add(m);
		int ch = chain == null ? 0 : toInt(chain, 0);
		if (ch > 0) for (Member m : members) { Centre mc = centres.get(m.centre); if (mc.chain == ch && m.centre != c.id) pool.add(m); }
		for (Member m : pool)
			if (user != null && pass != null && m.pass.equals(pass.trim())
					&& (m.email.equalsIgnoreCase(user.trim()) || m.nif.equalsIgnoreCase(user.trim()) || m.nick.equalsIgnoreCase(user.trim())))
				return m;
		return null;
	}

	static Map<String, Object> person(Member m) {
		Centre c = centres.get(m.centre);
		return o("IDPersona", m.id, "Email", m.email, "NIF", m.nif, "Nick", m.nick, "Login", m.email,
				"IDInstalacion", m.centre, "TipoCliente", o("IDTipoCliente", m.type),
				"InfoCadena", c.chain > 0 ? urls(c) : null);
	}

	// ---------------------------------------------------------------- group classes
	static Map<String, Object> classJson(int cid, Tpl t, int person) {
		List<Booking> bs = booked(cid);
		Booking mine = person > 0 ? bookingOf(cid, person) : null;
		LocalDateTime start = startOf(cid);
		String reason = null;
		if (mine == null) {
			if (!start.isAfter(LocalDateTime.now())) reason = "La clase ya ha comenzado";
			else if (bs.size() >= t.cap) reason = "No quedan plazas libres";
		}
		return o("Id", cid, "IDArticulo", t.article, "IDBono", t.bono, "Nombre", t.name, "HoraInicio", start.format(DT),
				"color", t.color, "plazas", t.rows * t.cols, "Zona", t.zone, "nombreZona", t.zoneName, "idImagen", t.act(),
				"FechaModificacionImagen", "2024-01-01T00:00:00", "EstaReservadaPorLaPersona", mine != null, "razonReserva", reason,
				"nombrePlaza", mine != null && mine.seat > 0 ? "Bici " + mine.seat : "", "Capacidad", t.cap, "ReservasHechas", bs.size(),
				"NombreAgrupacion", t.group, "TieneImagen", false, "NombreTrabajador", "Monitor " + t.name, "ColorIcono", t.color);
	}

	static LocalDate startDate(String s) {
		if (s == null) return LocalDate.now();
		String[] p = s.trim().split("-");
		try {
			return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[2]), Integer.parseInt(p[1]));
		} catch (Exception e) {
			try { return LocalDate.parse(s.trim()); } catch (Exception e2) { return LocalDate.now(); }
		}
	}

	static String schedule(Map<String, String> q) {
		int inst = toInt(q.get("idinstalacion"), 0), person = toInt(q.get("idpersona"), 0), n = toInt(q.get("dias"), 7);
		List<Tpl> mine = new ArrayList<>();
		for (Tpl t : tpls) if (t.centre == inst) mine.add(t);
		if (mine.isEmpty()) return "[]";
		LocalDate from = startDate(q.get("fechaaempezar"));
		List<Object> days = new ArrayList<>();
		for (int i = 0; i < Math.max(1, Math.min(n, 60)); i++) {
			LocalDate d = from.plusDays(i);
			List<Object> cl = new ArrayList<>();
			List<Tpl> today = new ArrayList<>();
			for (Tpl t : mine) if (t.days.contains(d.getDayOfWeek())) today.add(t);
			today.sort(Comparator.comparing(t -> t.time));
			for (Tpl t : today) cl.add(classJson(classId(d, t), t, person));
			days.add(o("fecha", d.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), "clases", cl));
		}
		return js(days);
	}

	/** Common checks of a class booking; null when it may go on, else the "KO|..." answer. */
	static String canBook(int cid, Tpl t, Member m, int seat) {
		if (t == null) return "KO|La clase no existe";
		if (m == null) return "KO|Persona no encontrada";
		if (bookingOf(cid, m.id) != null) return "KO|Ya tienes reservada esta clase";
		if (!startOf(cid).isAfter(LocalDateTime.now())) return "KO|La clase ya ha comenzado";
		if (booked(cid).size() >= t.cap) return "KO|No quedan plazas libres";
		if (t.rows * t.cols > 0) {
			if (seat < 1 || seat > t.rows * t.cols) return "KO|Debes elegir una plaza";
			for (Booking b : booked(cid)) if (b.seat == seat) return "KO|La plaza ya est\u00e1 reservada";
		}
		return null;
	}

	static String reserveClass(String kind, Map<String, String> q) {
		int cid = toInt(q.get("idclasecolectiva"), 0), seat = toInt(q.get("idplaza"), -1);
		Tpl t = tplOf(cid);
		Member m = memberById(toInt(q.get("idpersona"), 0));
		String ko = canBook(cid, t, m, seat);
		if (ko != null) return quoted(ko);
		if (kind.equals("conbono")) {
			if (t.bono == null) return quoted("KO|Esta clase no se reserva con bono");
			int bp = toInt(q.get("idbonopersona"), 0);
			BonoP b = null;
			for (BonoP x : bonos) if (x.id == bp && x.person == m.id && x.bono == t.bono) b = x;
			if (b == null || b.exp.isBefore(LocalDateTime.now())) return quoted("KO|Bono no v\u00e1lido");
			if (b.left < 1) return quoted("KO|No te quedan sesiones en el bono");
			b.left -= 1;
			book(cid, m.id, seat, b.id, 0);
			return quoted("OK|Reserva realizada con tu bono. Te quedan " + (int) b.left + " sesiones");
		}
		if (kind.equals("concredito")) {
			if (t.article == null) return quoted("KO|Esta clase no se paga con cr\u00e9dito");
			double price = m.type == 1 ? t.price1 : t.price2;
			if (m.credit < price) return quoted("KO|No tienes cr\u00e9dito suficiente");
			m.credit -= price;
			book(cid, m.id, seat, 0, price);
			return quoted("OK|Reserva realizada. Cr\u00e9dito restante: " + money(m.credit) + " \u20ac");
		}
		if (t.bono != null) return quoted("KO|Esta clase se reserva con bono");
		if (t.article != null) return quoted("KO|Esta clase es de pago");
		book(cid, m.id, seat, 0, 0);
		return quoted("OK|Reserva realizada correctamente");
	}

	static String cancelClass(Map<String, String> q) {
		int cid = toInt(q.get("idclasecolectiva"), 0);
		Tpl t = tplOf(cid);
		Booking b = t == null ? null : bookingOf(cid, toInt(q.get("idpersona"), 0));
		if (b == null) return quoted("KO|No tienes reserva en esta clase");
		if (!startOf(cid).isAfter(LocalDateTime.now())) return quoted("KO|La clase ya ha comenzado");
		booked(cid).remove(b);
		for (BonoP x : bonos) if (x.id == b.bonoP) x.left += 1;
		if (b.credit > 0) memberById(b.person).credit += b.credit;
		return quoted("OK|Reserva anulada");
	}

	static String seats(Map<String, String> q) {
		int cid = toInt(q.get("idclasecolectiva"), 0);
		Tpl t = tplOf(cid);
		if (t == null || t.rows * t.cols == 0 || t.centre != toInt(q.get("idinstalacion"), 0)) return "null";
		List<Object> l = new ArrayList<>();
		for (int n = 1; n <= t.rows * t.cols; n++) {
			boolean taken = false;
			for (Booking b : booked(cid)) taken |= b.seat == n;
			l.add(o("fila", (n - 1) / t.cols, "columna", (n - 1) % t.cols, "reservada", taken, "idPlaza", n, "nombrePlaza", "Bici " + n));
		}
		return js(o("filas", t.rows, "columnas", t.cols, "listaPlazas", l));
	}

	// ---------------------------------------------------------------- bonos
	static Map<String, Object> bonoJson(BonoP b) {
		return o("IDBono", b.bono, "IDBonoPersona", b.id, "Actividad", b.act, "Nombre", b.name, "Descripcion", b.name,
				"FechaCaducidad", b.exp.format(DT), "SesionesTotales", b.total, "SesionesDisponibles", b.left,
				"IDPersonaFamiliar", null, "NombreFamiliar", null);
	}

	static Map<String, Object> saleJson(Sale s) {
		return o("IDBono", s.idBono, "IDBonoImporte", s.idImporte, "Actividad", s.act, "Nombre", s.name, "Descripcion", s.desc,
				"DiasCaducidad", s.days, "SesionesTotales", s.sessions, "Importe", s.price);
	}

	static void grantBono(Member m, Sale s) { bonoP(m.id, s, s.sessions, LocalDateTime.now().withNano(0).plusDays(s.days)); }

	static String buyBono(Map<String, String> q) {
		Centre c = centres.get(toInt(q.get("idinstalacion"), 0));
		Member m = memberById(toInt(q.get("idpersona"), 0));
		int act = toInt(q.get("idtipodeactividad"), 0), id = toInt(q.get("idbono"), 0), pay = toInt(q.get("tipodepago"), -1);
		Sale s = null;
		for (Sale x : sales) if (c != null && x.centre == c.id && (act == 220 ? x.idImporte == id : x.idBono == id)) s = x;
		if (c == null || m == null || s == null || !c.buy) return "KO";
		final Sale sale = s;
		if (pay == 2) {
			if (m.credit < s.price)
				return js(o("compraBonoRealizada", false, "mensaje", "No tienes cr\u00e9dito suficiente para comprar " + s.name));
			m.credit -= s.price;
			grantBono(m, s);
			return js(o("compraBonoRealizada", true, "mensaje", "Has comprado " + s.name + ". Cr\u00e9dito restante: " + money(m.credit) + " \u20ac"));
		}
		if (pay == 0) return payment(c, s.price, () -> grantBono(m, sale));
		return js(o("compraBonoRealizada", false, "mensaje", "Forma de pago no disponible"));
	}

	// ---------------------------------------------------------------- payments (billing stand-in)
	/** Payment data as the centre's TPV mode reads it; settled now only when free or the paid switch is on. */
	static String payment(Centre c, double amount, Runnable grant) {
		Op op = new Op();
		op.id = ++seq; op.amount = amount; op.grant = grant;
		boolean settle = amount == 0 || paid;
		if (c.tpvMode <= -1) {
			if (settle) { grant.run(); op.done = true; }
			ops.put(op.id, op);
			String mp = Base64.getEncoder().encodeToString(js(o("DS_MERCHANT_URLOK", "https://" + host + "/Movil/URL_OK.aspx?op=" + op.id))
					.getBytes(StandardCharsets.UTF_8));
			return js(o("Ds_MerchantParameters", mp, "Ds_Signature", Base64.getEncoder().encodeToString(hmacRaw(c.secret, mp)),
					"Ds_SignatureVersion", "HMAC_SHA256_V1"));
		}
		if (c.gatewayWeb && amount > 0) {
			ops.put(op.id, op);
			return js(o("CodigoResultado", 0, "Url", "https://" + host + "/tpv/pasarela", "DatosPost", "op=" + op.id));
		}
		if (settle) {
			grant.run();
			return js(o("CodigoResultado", 1, "Url", null, "DatosPost", null));
		}
		return js(o("CodigoResultado", -1, "Url", null, "DatosPost", null));
	}

	static boolean settle(int opId) {
		Op op = ops.get(opId);
		if (op == null || !(paid || op.amount == 0)) return false;
		if (!op.done) { op.grant.run(); op.done = true; }
		return true;
	}

	static String payNotes(Map<String, String> q) {
		Centre c = centres.get(toInt(q.get("idinstalacion"), 0));
		Member m = memberById(toInt(q.get("idpersona"), 0));
		if (c == null || m == null) return "null";
		List<Note> l = new ArrayList<>();
		double sum = 0;
		for (String s : String.valueOf(q.get("notasdecargo")).split("[|,;]"))
			for (Note n : notes) if (n.person == m.id && !n.paid && Integer.toString(n.id).equals(s.trim())) { l.add(n); sum += n.amount; }
		if (l.isEmpty()) return "null";
		return payment(c, sum, () -> l.forEach(n -> n.paid = true));
	}

	// ---------------------------------------------------------------- courts
	static boolean courtFree(int centre, int zone, LocalDateTime start, int minutes) {
		LocalDateTime end = start.plusMinutes(minutes);
		for (Court c : courts)
			if (c.centre == centre && c.zone == zone && c.start.isBefore(end) && start.isBefore(c.start.plusMinutes(c.minutes))) return false;
		return true;
	}

	static String courtDates(Centre c) {
		List<Object> out = new ArrayList<>();
		LocalDateTime now = LocalDateTime.now();
		for (int d = 0; d < 5; d++)
			for (int h = 9; h <= 21; h++) {
				LocalDateTime t = LocalDate.now().plusDays(d).atTime(h, 0);
				if (!t.isAfter(now)) continue;
				List<Object> free = new ArrayList<>();
				for (Zone z : zones.getOrDefault(c.id, List.of())) if (courtFree(c.id, z.id, t, 60)) free.add(o("IDZona", z.id, "Zona", z.name));
				if (!free.isEmpty()) out.add(o("Fecha", t.format(DT), "Huecos", free));
			}
		return js(o("IDActividad", c.bookActId, "NombreActividad", c.bookAct, "Fechas", out));
	}

	static Zone zoneOf(Centre c, int id) {
		for (Zone z : zones.getOrDefault(c.id, List.of())) if (z.id == id) return z;
		return null;
	}

	static LocalDateTime parseDt(String s) {
		try { return LocalDateTime.parse(s.trim().replace(' ', 'T')); } catch (Exception e) { return null; }
	}

	static double bonoSessions(Member m, int act) {
		double s = 0;
		for (BonoP b : bonos) if (b.person == m.id && b.act == act && b.exp.isAfter(LocalDateTime.now())) s += b.left;
		return s;
	}

	/** The durations that fit the slot: price, sessions and articles (light is mandatory from 19:00). */
	static List<Map<String, Object>> durations(Centre c, int zone, LocalDateTime t) {
		List<Map<String, Object>> l = new ArrayList<>();
		if (t.getHour() < 12 && courtFree(c.id, zone, t, 30))
			l.add(o("Minutos", 30, "Precio", 0.0, "SesionesCuota", null, "SesionesBono", null, "Articulos", List.of()));
		int[][] d = {{60, 1200, 1}, {90, 1800, 2}, {120, 2400, 2}};
		for (int[] x : d) {
			if (!courtFree(c.id, zone, t, x[0]) || t.plusMinutes(x[0]).isAfter(t.toLocalDate().atTime(23, 0))) continue;
			List<Object> arts = new ArrayList<>();
			if (t.getHour() >= 19) arts.add(o("IDArticulo", 501, "Nombre", "Luz", "Precio", 2.0, "Obligatorio", true));
			arts.add(o("IDArticulo", 502, "Nombre", "Alquiler de palas", "Precio", 3.0, "Obligatorio", false));
			l.add(o("Minutos", x[0], "Precio", x[1] / 100.0, "SesionesCuota", x[2], "SesionesBono", x[2], "Articulos", arts));
		}
		return l;
	}

	static String courtDetail(Centre c, Map<String, String> q) {
		Member m = memberById(toInt(q.get("idpersona"), 0));
		Zone z = zoneOf(c, toInt(q.get("idzona"), 0));
		LocalDateTime t = parseDt(String.valueOf(q.get("fechahora")));
		if (m == null || z == null || t == null) return "null";
		return js(o("SesionesCuota", m.quota, "SesionesBono", (int) bonoSessions(m, c.bookActId), "Credito", m.credit,
				"PagoTarjeta", true, "PagoPaypal", false, "PagoRecepcion", true, "Duraciones", durations(c, z.id, t)));
	}

	static Map<String, Object> courtJson(Court k) {
		return o("FechaInicio", k.start.format(DT), "FechaFin", k.start.plusMinutes(k.minutes).format(DT),
				"Zona", k.zoneName, "Actividad", k.act, "Descripcion", k.desc);
	}

	static String courtResult(boolean ok, String msg, Court k) {
		return js(o("reservaRealizada", ok, "mensaje", msg, "Reserva", k == null ? null : courtJson(k)));
	}

	static String reserveCourt(Centre c, Map<String, String> q) {
		Member m = memberById(toInt(q.get("idpersona"), 0));
		Zone z = zoneOf(c, toInt(q.get("idzona"), 0));
		LocalDateTime t = parseDt(String.valueOf(q.get("fechahoradeseada")));
		int minutes = toInt(q.get("duracion"), 0), pay = toInt(q.get("tipodepago"), -1);
		if (m == null || z == null || t == null) return courtResult(false, "Datos de reserva incompletos", null);
		if (!t.isAfter(LocalDateTime.now())) return courtResult(false, "Esa hora ya ha pasado", null);
		Map<String, Object> dur = null;
		for (Map<String, Object> d : durations(c, z.id, t)) if ((int) d.get("Minutos") == minutes) dur = d;
		if (dur == null) return courtResult(false, "La pista ya no est\u00e1 libre para esa duraci\u00f3n", null);
		Set<String> chosen = new HashSet<>(Arrays.asList(String.valueOf(q.get("idarticulos")).split("\\|")));
		double total = (double) dur.get("Precio");
		List<String> extras = new ArrayList<>();
		for (Object a : (List<?>) dur.get("Articulos")) {
			Map<?, ?> art = (Map<?, ?>) a;
			if ((boolean) art.get("Obligatorio") || chosen.contains(art.get("IDArticulo").toString())) {
				total += (double) art.get("Precio");
				extras.add((String) art.get("Nombre"));
			}
		}
		boolean withArts = chosen.stream().anyMatch(s -> !s.isBlank());
		Court k = new Court();
		k.centre = c.id; k.zone = z.id; k.zoneName = z.name; k.person = m.id; k.minutes = minutes; k.act = c.bookAct; k.start = t;
		String base = c.bookAct + " en " + z.name + ", " + minutes + " min" + (extras.isEmpty() ? "" : " con " + String.join(", ", extras)) + ". ";
		switch (pay) {
			case 0: case 5:
				if (pay == 5 && total > 0) return courtResult(false, "La reserva no es gratuita", null);
				k.desc = base + (total == 0 ? "Sin coste." : "Pagado con tarjeta: " + money(total) + " \u20ac.");
				return payment(c, total, () -> { if (courtFree(c.id, z.id, t, minutes)) courts.add(k); });
			case 2:
				if (m.credit < total) return courtResult(false, "No tienes cr\u00e9dito suficiente", null);
				m.credit -= total;
				k.desc = base + "Pagado con cr\u00e9dito: " + money(total) + " \u20ac.";
				break;
			case 3: case 6: {
				int need = (int) dur.get(pay == 3 ? "SesionesBono" : "SesionesCuota");
				if (withArts) return courtResult(false, "No se pueden pagar art\u00edculos con sesiones", null);
				if (pay == 6) {
					if (m.quota < need) return courtResult(false, "No tienes sesiones suficientes", null);
					m.quota -= need;
				} else {
					if (bonoSessions(m, c.bookActId) < need) return courtResult(false, "No tienes sesiones suficientes", null);
					double left = need;
					List<BonoP> l = new ArrayList<>(bonos);
					l.sort(Comparator.comparing(b -> b.exp));
					for (BonoP b : l)
						if (left > 0 && b.person == m.id && b.act == c.bookActId && b.exp.isAfter(LocalDateTime.now())) {
							double take = Math.min(left, b.left);
							b.left -= take;
							left -= take;
						}
				}
				k.desc = base + "Pagado con " + need + " sesiones de " + (pay == 3 ? "bono." : "cuota.");
				break;
			}
			case 4:
				k.desc = base + "Pendiente de pago en recepci\u00f3n: " + money(total) + " \u20ac.";
				break;
			default:
				return courtResult(false, "Forma de pago no disponible", null);
		}
		courts.add(k);
		return courtResult(true, "Reserva realizada correctamente", k);
	}

	// ---------------------------------------------------------------- HTTP
	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = Integer.getInteger("stub.port", 8443);
		host = "localhost:" + port;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/stub.p12"))) {
			ks.load(in, "stubpass".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "stubpass".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ApiStub::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		reset();
		server.start();
		System.out.println("ApiStub (stand-in for the centre's server) on https://" + host + "/");
	}

	static int toInt(String s, int def) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
	}

	static void params(String raw, Map<String, String> q) {
		if (raw == null || raw.isEmpty()) return;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			try {
				k = URLDecoder.decode(k, "UTF-8");
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception ignored) {
			}
			q.putIfAbsent(k.toLowerCase(Locale.ROOT), v);
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		int[] status = {200};
		String[] type = {"application/json; charset=utf-8"};
		byte[] out;
		try {
			Map<String, String> q = new HashMap<>();
			params(ex.getRequestURI().getRawQuery(), q);
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.contains("x-www-form-urlencoded")) params(body, q);
			String text;
			synchronized (ApiStub.class) {
				String line = ex.getRequestMethod() + " " + ex.getRequestURI();
				if (!ex.getRequestURI().getPath().startsWith("/stub/log")) {
					log.addLast(line);
					while (log.size() > 300) log.removeFirst();
				}
				text = route(ex, q, status, type);
			}
			out = text.getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			status[0] = 500;
			out = "null".getBytes(StandardCharsets.UTF_8);
		}
		if (type[0].startsWith("redirect:")) {
			ex.getResponseHeaders().set("Location", type[0].substring(9));
			type[0] = "text/html; charset=utf-8";
		}
		ex.getResponseHeaders().set("Content-Type", type[0]);
		ex.sendResponseHeaders(status[0], out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static String html(String[] type, String title, String body) {
		type[0] = "text/html; charset=utf-8";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	static String route(HttpExchange ex, Map<String, String> q, int[] status, String[] type) {
		String path = ex.getRequestURI().getPath(), p = path.toLowerCase(Locale.ROOT), method = ex.getRequestMethod();
		if (p.startsWith("/stub/")) return control(p.substring(6), q, type);
		String pre = "/api/app/";
		if (p.startsWith(pre)) {
			if (!signed(q)) {
				status[0] = 401;
				type[0] = "text/plain; charset=utf-8";
				return "ko";
			}
			return app(p.substring(pre.length()), method, q, status);
		}
		if (p.matches("/personalizaciones/\\d+/idiomas/strings\\.json")) {
			Centre c = centres.get(toInt(p.split("/")[2], 0));
			if (c == null) { status[0] = 404; return ""; }
			return texts(c);
		}
		if (p.equals("/api/login/") || p.equals("/api/login")) return jwtLogin(ex, q, status, type);
		if (p.equals("/api/installations/bychain")) {
			List<Object> l = new ArrayList<>();
			int ch = toInt(q.get("chainid"), -1);
			// the name leads with its region: the app lists regions by cutting names at the comma
			for (Centre c : centres.values())
				if (c.chain > 0 && c.chain == ch) l.add(o("idInstalacion", c.id, "nomInstalacion", c.province + ", " + c.name, "region", c.province));
			return js(l);
		}
		if (p.endsWith("/micuenta/getarchivo")) {
			Member m = bearer(ex);
			if (m == null) m = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).replaceAll(".*ASP.NET_SessionId=([^;]*).*", "$1"));
			String f = String.valueOf(q.get("filename"));
			if (m == null) { status[0] = 401; return ""; }
			if (!f.matches("[A-Za-z0-9._-]+")) { status[0] = 404; return ""; }
			type[0] = f.endsWith(".pdf") ? "application/pdf" : "text/plain; charset=utf-8";
			// A PDF request gets a document whose page tree has zero pages, and any other name
			// gets one line of text, so no real account file is ever served.
			return f.endsWith(".pdf")
					? "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
					: "Documento " + f + " de " + m.name + " (" + centres.get(m.centre).name + ")\n";
		}
		if (p.equals("/tpv/pasarela")) {
			int op = toInt(q.get("op"), 0);
			type[0] = "redirect:https://" + host + (settle(op) ? "/Movil/URL_OK.aspx?op=" : "/Movil/URL_KO.aspx?op=") + op;
			status[0] = 302;
			return "";
		}
		if (p.equals("/movil/url_ok.aspx"))
			return html(type, settle(toInt(q.get("op"), 0)) ? "Pago realizado" : "Pago pendiente", "");
		if (p.equals("/movil/url_ko.aspx")) return html(type, "Pago no realizado", "");
		if (p.startsWith(PORTAL)) {
			Centre c = centres.get(toInt(q.get("idinstalacion"), 0));
			Member m = bearer(ex);
			if (m == null && c != null && (m = findLogin(q.get("email"), q.get("contrasenia"), c, null)) != null) {
				// the portal's login session, as a browser keeps it
				String id = UUID.randomUUID().toString();
				sessions.put(id, m);
				ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + id + "; Path=/");
			}
			if (m != null) return html(type, "Mi cuenta", "<p>" + m.name + " - " + centres.get(m.centre).name + "</p>"
					+ "<a href=\"" + PORTAL + "micuenta/getarchivo?filename=recibo.pdf\">recibo.pdf</a>");
			return html(type, "Portal" + (c == null ? "" : " de " + c.name), "<p>Inicia sesi&oacute;n</p>");
		}
		status[0] = 404;
		return "null";
	}

	static String jwtLogin(HttpExchange ex, Map<String, String> q, int[] status, String[] type) {
		type[0] = "application/json; charset=utf-8";
		String ts = ex.getRequestHeaders().getFirst("Timestamp"), auth = ex.getRequestHeaders().getFirst("Authentication");
		status[0] = 401;
		if (ts == null || auth == null || !ex.getRequestMethod().equals("POST")) return "";
		try {
			long skew = Math.abs(LocalDateTime.parse(ts.trim()).toEpochSecond(ZoneOffset.UTC) - System.currentTimeMillis() / 1000);
			if (skew > 300) return "";
		} catch (Exception e) {
			return "";
		}
		String[] a = auth.split(":");
		if (a.length != 3 || !a[1].equals(APP_KEY)) return "";
		Centre c = centres.get(toInt(a[0], 0));
		if (c == null || !a[2].equals(hmac(c.secret, "POST" + ts.trim() + "/api/login/"))) return "";
		Centre target = centres.get(toInt(q.get("idinstallation"), c.id));
		if (target == null) target = c;
		Member m = findLogin(q.get("nifnickemail"), q.get("password"), target, Integer.toString(target.chain));
		// a refused login answers its status with a message, as an API's error does
		if (m == null) return js(o("Message", "Usuario o contrase\u00f1a incorrectos"));
		status[0] = 200;
		return quoted(jwt(m, centres.get(m.centre)));
	}

	static String app(String a, String method, Map<String, String> q, int[] status) {
		Centre c = centres.get(toInt(q.get("idinstalacion"), 0));
		switch (a) {
			case "instalacionesapp/getcomprobarinstalacionapp":
				return js(o("Code", c == null ? 110 : !c.active ? 202 : !c.service ? 403 : 100));
			case "instalacionesapp/getinstalacionesapp": {
				List<Object> l = new ArrayList<>();
				int chain = toInt(q.get("codigocadena"), 0);
				for (Centre x : centres.values()) {
					if (chain > 0 && x.chain != chain) continue;
					boolean classes = false;
					for (Tpl t : tpls) classes |= t.centre == x.id;
					l.add(o("IDInstalacion", x.id, "NombreInstalacion", x.name, "Activo", x.active && x.service, "Provincia", x.province,
							"TieneClasesColectivas", classes));
				}
				return js(l);
			}
			case "instalacionesapp/getconfiguracioninstalacionapp": {
				if (c == null) return js(o("Code", 110));
				int code = configCode(c, String.valueOf(q.get("versionconfiguracion")));
				return js(o("Code", code, "Configuracion", code == 202 || code == 403 ? null : config(c)));
			}
			case "recuperarimagenespersonalizacion/getimagenpersonalizada": {
				int id = toInt(q.get("imagen"), -1);
				if (c == null || id < 0 || id > 149 || c.failImages.contains(id)) return "KO";
				return png(c, id);
			}
			case "login/getpersonaxemailpassword": {
				if (c == null) return "null";
				if (!c.active || !c.service) return js(o("AccesoPermitido", false, "Mensaje", "El centro no est\u00e1 disponible", "Persona", null));
				Member m = findLogin(q.get("email"), q.get("password"), c, q.get("idcadena"));
				if (m == null) return js(o("AccesoPermitido", false, "Mensaje", "Usuario o contrase\u00f1a incorrectos", "Persona", null));
				return js(o("AccesoPermitido", true, "Mensaje", "", "Persona", person(m)));
			}
			case "actividadescolectivas/getclasescolectivasparareservar":
				return schedule(q);
			case "actividadescolectivas/getplazasclasecolectiva":
				return seats(q);
			case "actividadescolectivas/putintentarreservarclasecolectiva":
				return reserveClass("", q);
			case "actividadescolectivas/putintentarreservarclasecolectivaconbono":
				return reserveClass("conbono", q);
			case "actividadescolectivas/putintentarreservarclasecolectivaconcredito":
				return reserveClass("concredito", q);
			case "actividadescolectivas/postanularclasecolectiva":
				return cancelClass(q);
			case "actividadescolectivas/getimportexidarticulo": {
				int act = toInt(q.get("idactividadcolectiva"), 0), type = toInt(q.get("idtipodecliente"), 0);
				for (Tpl t : tpls)
					if (c != null && t.centre == c.id && t.act() == act && t.article != null) return money(type == 1 ? t.price1 : t.price2);
				return "null";
			}
			case "creditos/getcreditoxpersona": {
				Member m = memberById(toInt(q.get("idpersona"), 0));
				return m == null ? "null" : money(m.credit);
			}
			case "bonos/getsesionesdisponiblesxidbonoxidpersona": {
				BonoP best = null;
				int id = toInt(q.get("idbono"), 0), person = toInt(q.get("idpersona"), 0);
				for (BonoP b : bonos)
					if (b.person == person && b.bono == id && b.left >= 1 && b.exp.isAfter(LocalDateTime.now()) && (best == null || b.exp.isBefore(best.exp)))
						best = b;
				return best == null ? "null" : js(bonoJson(best));
			}
			case "bonos/getbonosdisponiblespersona": {
				List<Object> l = new ArrayList<>();
				for (BonoP b : bonos) if (b.person == toInt(q.get("idpersona"), 0)) l.add(bonoJson(b));
				return js(l);
			}
			case "bonos/getbonosparacomprar": {
				Member m = memberById(toInt(q.get("idpersona"), 0));
				if (c == null || m == null) return "null";
				List<Object> l = new ArrayList<>();
				for (Sale s : sales) if (s.centre == c.id) l.add(saleJson(s));
				return js(o("PermitirComprar", c.buy, "PermitirPagarTPV", true, "PermitirPagarPaypal", false,
						"PermitirPagarCredito", true, "PermitirPagosPendientes", false, "Credito", m.credit,
						"Mensaje", l.isEmpty() ? "No hay bonos a la venta en este momento" : "", "ListaBonos", l));
			}
			case "bonos/postcomprarbono":
				if (!method.equals("POST")) { status[0] = 405; return "null"; }
				return buyBono(q);
			case "pagos/getdatospasarelapago":
				return payNotes(q);
			case "reservas/getcuadrante":
				return c == null ? "null" : courtDates(c);
			case "reservas/getdetallereserva":
				return c == null ? "null" : courtDetail(c, q);
			case "reservas/postreservarpista":
				return c == null ? courtResult(false, "Centro no encontrado", null) : reserveCourt(c, q);
			default:
				status[0] = 404;
				return "null";
		}
	}

	// ---------------------------------------------------------------- controls for tests
	static String control(String what, Map<String, String> q, String[] type) {
		switch (what) {
			case "reset":
				reset();
				return js(o("reset", true));
			case "paid":
				paid = Boolean.parseBoolean(q.get("value"));
				return js(o("paid", paid));
			case "log":
				type[0] = "text/plain; charset=utf-8";
				return String.join("\n", log) + "\n";
			case "centre": {
				Centre c = centres.get(toInt(q.get("id"), 0));
				if (c == null) return "null";
				for (Map.Entry<String, String> e : q.entrySet()) {
					String v = e.getValue();
					boolean b = Boolean.parseBoolean(v);
					switch (e.getKey()) {
						case "active": c.active = b; break;
						case "service": c.service = b; break;
						case "updatecode": c.forceCode = toInt(v, 0); break;
						case "package": c.pkg = v; break;
						case "apiurl": c.apiUrl = v.isEmpty() ? null : v; break;
						case "gatewayweb": c.gatewayWeb = b; break;
						case "multi": c.multi = b; break;
						case "centerfilter": c.centerFilter = b; break;
						case "passport": c.passport = b; break;
						case "failimages":
							c.failImages.clear();
							for (String s : v.split(",")) if (!s.isBlank()) c.failImages.add(toInt(s, -1));
							break;
						case "touch":
							c.version++;
							if (v.equals("texts")) { c.textVer++; c.assetsVersion = c.version; }
							break;
						default:
					}
				}
				return js(o("id", c.id, "nextCode", configCode(c, "0")));
			}
			case "member": {
				Member m = memberById(toInt(q.get("id"), 0));
				if (m == null) return "null";
				if (q.containsKey("credit")) m.credit = Double.parseDouble(q.get("credit"));
				if (q.containsKey("quota")) m.quota = toInt(q.get("quota"), 0);
				if (q.containsKey("password")) m.pass = q.get("password");
				List<Object> cl = new ArrayList<>(), ks = new ArrayList<>(), ns = new ArrayList<>();
				for (Map.Entry<Integer, List<Booking>> e : bookings.entrySet())
					for (Booking b : e.getValue()) if (b.person == m.id) cl.add(o("Id", e.getKey(), "Nombre", tplOf(e.getKey()).name,
							"HoraInicio", startOf(e.getKey()).format(DT), "idPlaza", b.seat));
				for (Court k : courts) if (k.person == m.id) ks.add(courtJson(k));
				for (Note n : notes) if (n.person == m.id) ns.add(o("IDNotaCargo", n.id, "Concepto", n.desc, "Importe", n.amount, "Pagada", n.paid));
				return js(o("Credito", m.credit, "Clases", cl, "Pistas", ks, "NotasDeCargo", ns));
			}
			default:
				return "null";
		}
	}
}
