/*
 * Builds the body from user, senha and name, value pairs, posts it, and joins the reply lines with
 * no separator. Any exception, including a refused connection or a timeout, yields "", which
 * MultaUploader treats as failure.
 */
package doug.nasc.multas;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls to the company server: each a form-encoded POST with user and senha, as sendRequest makes.
 */
public class ServerApi
{
	/**
	 * The server's base address, for every call: the system property sisrep.server when it is
	 * set (the start and the tests point it at the stand-in in stubs/), else the company's.
	 */
	public static String baseUrl()
	{
		return System.getProperty("sisrep.server", "https://service-host.example/");
	}

	public String requestClients(String user, String password)
	{
		return post("service_mobile_clientes.php", user, password);
	}

	public String requestVisits(String user, String password)
	{
		return post("service_mobile_visitas.php", user, password);
	}

	public String requestObservations(String user, String password)
	{
		return post("service_mobile_obs.php", user, password);
	}

	/**
	 * Posts user, senha and the name, value pairs of fields to the call. Returns the answer, ""
	 * when the call fails.
	 */
	public String post(String call, String user, String password, String... fields)
	{
		String resp = "";
		HttpURLConnection conn = null;
		try
		{
			String data = "user=" + URLEncoder.encode(user, "UTF-8") + "&senha=" + URLEncoder.encode(password, "UTF-8");
			// Pairs are read two at a time, so an odd last name with no value is dropped; for
			// example fields {a, 1, b} sends only a=1.
			for (int i = 0; i + 1 < fields.length; i += 2)
			{
				data += "&" + fields[i] + "=" + URLEncoder.encode(fields[i + 1], "UTF-8");
			}
			conn = (HttpURLConnection) new URL(baseUrl() + call).openConnection();
			// Reading waits up to 10 s and connecting up to 15 s before the call ends with "".
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(data.getBytes("UTF-8"));
			os.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				resp += line;
			}
			reader.close();
		}
		catch (Exception e)
		{
			// Any part of the reply already read is dropped as well.
			resp = "";
		}
		finally
		{
			// conn is still null when building the body or the URL failed, so only an opened
			// connection is disconnected.
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return resp;
	}
}
