/*
 * Loads tab-separated rows into column-named maps, then seeds the visit and note stores from them
 * with dates counted from this week's Monday. Every request path goes to one handler, which
 * form-decodes the body and passes the path, without its leading slash, to answer. answer is
 * synchronized, so calls into it share data, visits and notes one at a time. It first matches user
 * and senha against the user rows to find the cod_repres, then picks a reply by path. Client,
 * visit and note lists go through json, which drops other representatives' rows, while stock pages
 * skip that filter and report offset 0 once the last page is sent.
 */
package sisrep;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the company server (not the real one): a JDK HttpServer on a loopback port that
 * answers the app's calls from stubs/server-data.tsv, checking user and senha on every call, and
 * keeps in memory the visits (one per client and day) and notes (one per client and month) that it
 * is sent, so that the next sync returns them.
 */
public class Server
{
	/** items of a stock page, few so that the app pages through each stock */
	static final int PAGE = 3;
	static final Map<String, String[]> COLUMNS = new HashMap<>();
	static
	{
		COLUMNS.put("user", new String[]{"usuario", "senha", "cod_repres"});
		COLUMNS.put("big", new String[]{"cod_produto", "descricao", "classe", "qtde", "ipi", "valor", "estoque_atual", "status", "statuspr", "descr_aux"});
		COLUMNS.put("mmc", new String[]{"cod_produto", "descricao", "classe", "qtde", "ipi", "valor"});
		COLUMNS.put("cliente", new String[]{"cod_cliente", "razao", "cidade", "cod_repres"});
		COLUMNS.put("visita", new String[]{"cod_cliente", "cod_repres", "days", "status"});
		COLUMNS.put("obs", new String[]{"cod_cliente", "cod_repres", "obs"});
	}

	final Map<String, List<Map<String, String>>> data = new HashMap<>();
	final Map<String, Map<String, String>> visits = new LinkedHashMap<>();
	final Map<String, Map<String, String>> notes = new LinkedHashMap<>();
	final LocalDate today = LocalDate.now();
	HttpServer http;

	/** Loads stubs/server-data.tsv and serves it on 127.0.0.1 at port (0: any free port). */
	public static Server start(int port) throws IOException
	{
		Server server = new Server();
		for (String line : Files.readAllLines(Paths.get("stubs/server-data.tsv"), StandardCharsets.UTF_8))
		{
			String[] f = line.split("\t");
			String[] names = COLUMNS.get(f[0]);
			if (names == null)
			{
				continue;
			}
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < names.length; i++)
			{
				row.put(names[i], f[i + 1]);
			}
			server.data.computeIfAbsent(f[0], k -> new ArrayList<>()).add(row);
		}
		// visits fall in the weeks around today, notes in the month of this week's Wednesday, as the map shows them
		LocalDate monday = server.today.getDayOfWeek() == DayOfWeek.SUNDAY ? server.today.plusDays(1) : server.today.with(DayOfWeek.MONDAY);
		for (Map<String, String> v : server.data.get("visita"))
		{
			LocalDate day = monday.plusDays(Long.parseLong(v.get("days")));
			server.keepVisit(v.get("cod_cliente"), v.get("cod_repres"), "" + day.getYear(), "" + day.getMonthValue(), "" + day.getDayOfMonth(), v.get("status"));
		}
		LocalDate wednesday = monday.plusDays(2);
		for (Map<String, String> n : server.data.get("obs"))
		{
			server.keepNote(n.get("cod_cliente"), n.get("cod_repres"), "" + wednesday.getYear(), "" + wednesday.getMonthValue(), n.get("obs"));
		}
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.http.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			{
				String[] nv = pair.split("=", 2);
				form.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length < 2 ? "" : URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
			}
			byte[] body = server.answer(exchange.getRequestURI().getPath().substring(1), form).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.http.start();
		return server;
	}

	public String url()
	{
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop()
	{
		http.stop(0);
	}

	/** The answer to a call; "0" to an unknown user or password, or to an unknown call. */
	synchronized String answer(String call, Map<String, String> form)
	{
		String rep = null;
		for (Map<String, String> user : data.get("user"))
		{
			if (user.get("usuario").equals(form.get("user")) && user.get("senha").equals(form.get("senha")))
			{
				rep = user.get("cod_repres");
			}
		}
		if (rep == null)
		{
			return "0";
		}
		switch (call)
		{
			case "service_mobile_login.php":
				return "1";
			case "service_mobile2.php":
				boolean mmc = "2".equals(form.get("tab"));
				List<Map<String, String>> stock = data.get(mmc ? "mmc" : "big");
				int from = Math.min(Integer.parseInt(form.getOrDefault("offset", "0")), stock.size());
				int to = Math.min(from + PAGE, stock.size());
				String date = today.format(mmc ? DateTimeFormatter.BASIC_ISO_DATE : DateTimeFormatter.ofPattern("dd/MM/yyyy"));
				return "{\"offset\":" + (to < stock.size() ? to : 0) + ",\"dt_upload\":\"" + date + "\",\"resp\":" + json(stock.subList(from, to), null) + "}";
			case "service_mobile_clientes.php":
				return "{\"resp\":" + json(data.get("cliente"), rep) + "}";
			case "service_mobile_visitas.php":
				return "{\"resp\":" + json(visits.values(), rep) + "}";
			case "service_mobile_obs.php":
				return "{\"resp\":" + json(notes.values(), rep) + "}";
			case "service_mobile_envia_visita.php":
				System.err.println("stand-in: stored visit " + keepVisit(form.get("cod_cliente"), form.get("cod_repres"), form.get("ano"), form.get("mes"), form.get("dia"), form.get("status")));
				return "1";
			case "service_mobile_envia_obs.php":
				System.err.println("stand-in: stored note " + keepNote(form.get("cod_cliente"), form.get("cod_repres"), form.get("ano"), form.get("mes"), form.get("obs")));
				return "1";
			default:
				return "0";
		}
	}

	/** Keeps a visit, in place of the client's visit of that day; returns it. */
	Map<String, String> keepVisit(String client, String rep, String ano, String mes, String dia, String status)
	{
		Map<String, String> row = row("cod_cliente", client, "ano", ano, "mes", mes, "dia", dia, "cod_repres", rep, "status", status);
		visits.put(client + "/" + ano + "/" + mes + "/" + dia, row);
		return row;
	}

	/** Keeps a note, in place of the client's note of that month; returns it. */
	Map<String, String> keepNote(String client, String rep, String ano, String mes, String obs)
	{
		Map<String, String> row = row("cod_cliente", client, "ano", ano, "mes", mes, "cod_repres", rep, "obs", obs);
		notes.put(client + "/" + ano + "/" + mes, row);
		return row;
	}

	static Map<String, String> row(String... namesAndValues)
	{
		Map<String, String> row = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			row.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return row;
	}

	/** The rows as a JSON array of objects of strings; only those of cod_repres rep, unless rep is null. */
	static String json(Iterable<Map<String, String>> rows, String rep)
	{
		StringBuilder out = new StringBuilder("[");
		for (Map<String, String> row : rows)
		{
			if (rep != null && !rep.equals(row.get("cod_repres")))
			{
				continue;
			}
			out.append(out.length() > 1 ? ",{" : "{");
			String sep = "";
			for (Map.Entry<String, String> e : row.entrySet())
			{
				String value = e.getValue() == null ? "" : e.getValue();
				out.append(sep).append('"').append(e.getKey()).append("\":\"").append(value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
				sep = ",";
			}
			out.append('}');
		}
		return out.append(']').toString();
	}
}
