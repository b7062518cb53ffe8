/*
 * Walks each pending list from the helper in order, one POST per row. Only a reply of exactly "1"
 * marks a row sent, so a failure, which ServerApi.post returns as "", leaves the row for the next
 * call.
 */
package doug.nasc.multas;

/**
 * Sends the pending visits and notes to the server and marks each one that it stored ("1") as sent.
 */
public class MultaUploader
{
	ServerApi api = new ServerApi();

	public void uploadVisits(Big2DatabaseHelper dbHelper, String user, String password)
	{
		for (Visit v : dbHelper.getVisitsToSend())
		{
			String resp = api.post("service_mobile_envia_visita.php", user, password, "cod_cliente", v.clientCode,
					"cod_repres", v.salesRepCode, "ano", v.year, "mes", v.month, "dia", v.day, "status", v.status);
			// The row is marked by client, year, month and day, not by status.
			if (resp.equals("1"))
			{
				dbHelper.markVisitSent(v.clientCode, v.year, v.month, v.day);
			}
		}
	}

	public void uploadObservations(Big2DatabaseHelper dbHelper, String user, String password)
	{
		for (ObservationRecord n : dbHelper.getVisitNotesToSend())
		{
			String resp = api.post("service_mobile_envia_obs.php", user, password, "cod_cliente", n.codCliente,
					"cod_repres", n.codRepres, "ano", n.ano, "mes", n.mes, "obs", n.obs);
			if (resp.equals("1"))
			{
				dbHelper.markVisitNoteSent(n.codCliente, n.ano, n.mes);
			}
		}
	}
}
