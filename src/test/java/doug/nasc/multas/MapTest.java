/*
 * Each map test starts from synced(), which logs in, opens the map and syncs with the server's
 * data file. Rows are read as the "id=text" strings that Console.rowText builds, and client and
 * header rebuild those strings for comparison. The week is the static MainActivity.calendar, so
 * expected headers are computed from it rather than fixed. The last test works on
 * Big2DatabaseHelper directly.
 */
package doug.nasc.multas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sisrep.Console;

/** Jobs 7 to 11: the visit map, visit marks, month notes, send and sync; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTest
{
	MainActivity synced() throws Exception
	{
		MainActivity activity = login("rep01", "1234");
		run(activity, "click btMapa", "click btAtualizarCli");
		return activity;
	}

	static String row(MainActivity activity, int n)
	{
		return Console.rowText((ListView) Console.find(activity, "lvCli"), n);
	}

	/** A client's row: name, address, visit status of each of the five days and the note. */
	static String client(String name, String city, String d1, String d2, String d3, String d4, String d5, String note)
	{
		// Field order follows the row's text views: nome, endereco, dia1 to dia5, obs.
		return "nome=" + name + " | endereco=" + city + " | dia1=" + d1 + " | dia2=" + d2 + " | dia3=" + d3 + " | dia4=" + d4 + " | dia5=" + d5 + " | obs=" + note;
	}

	/** The header row of the week that starts days after the given Monday. */
	static String header(Calendar monday, int days)
	{
		Calendar c = (Calendar) monday.clone();
		c.add(Calendar.DATE, days);
		// Month and year come from the week's first day: a week from the 30th of November gives
		// "11/2026" and days 30, 1, 2, 3, 4, though its notes are December's.
		String header = "nome=" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR) + " | endereco=";
		for (int d = 1; d <= 5; d++)
		{
			header += " | dia" + d + "=" + c.get(Calendar.DATE);
			c.add(Calendar.DATE, 1);
		}
		return header + " | obs=";
	}

	boolean sendShown(MainActivity activity)
	{
		return Console.find(activity, "btEnviarSis").getVisibility() == View.VISIBLE;
	}

	@Test
	public void mapListsTheClientsWithThisWeeksVisitsAndNotes() throws Exception
	{
		MainActivity activity = synced();
		// Five rows: the header, three clients and the end row.
		assertEquals(5, ((ListView) Console.find(activity, "lvCli")).getAdapter().getCount());
		assertEquals(header(MainActivity.calendar, 0), row(activity, 0));
		assertEquals(client("COMERCIAL SILVA LTDA", "CURITIBA", "X", "", "", "", "", "Levar catalogo novo"), row(activity, 1));
		assertEquals(client("FERRAGENS PONTO CERTO", "JOINVILLE", "", "", "X", "", "", ""), row(activity, 2));
		assertEquals(client("HIDRAULICA CENTRAL", "LONDRINA", "", "", "", "", "", ""), row(activity, 3));
		assertEquals(client("", "", "", "", "", "", "", ""), row(activity, 4));
	}

	@Test
	public void syncAnsweredWithoutJsonKeepsTheMap() throws Exception
	{
		MainActivity activity = synced();
		// Under this path the server answers without JSON; the sync must leave the shown rows as
		// they were.
		System.setProperty("sisrep.server", server.url() + "fora/");
		run(activity, "click btAtualizarCli");
		assertEquals(client("COMERCIAL SILVA LTDA", "CURITIBA", "X", "", "", "", "", "Levar catalogo novo"), row(activity, 1));
	}

	@Test
	public void weekButtonsMoveTheDays() throws Exception
	{
		MainActivity activity = synced();
		Calendar monday = (Calendar) MainActivity.calendar.clone();
		// btDepois moves the week on by 7 days; HIDRAULICA's visit on the next Tuesday then shows.
		run(activity, "click btDepois");
		assertEquals(header(monday, 7), row(activity, 0));
		assertEquals(client("HIDRAULICA CENTRAL", "LONDRINA", "", "X", "", "", "", ""), row(activity, 3));
		run(activity, "click btAntes", "click btAntes");
		assertEquals(header(monday, -7), row(activity, 0));
		// Acted without settling, so back is pressed before the week move has been let run.
		Console.act(activity, "click btDepois");
		run(activity, "back");
		assertEquals("Mapa de visitas", text(activity, "btMapa"));
	}

	@Test
	public void dayTapRecordsAndSendsAVisitThatTheNextSyncReturns() throws Exception
	{
		MainActivity activity = synced();
		// Zero pending afterwards shows that the tap sent the mark at once while the server was
		// up.
		run(activity, "row lvCli 3 dia4");
		assertEquals(client("HIDRAULICA CENTRAL", "LONDRINA", "", "", "", "X", "", ""), row(activity, 3));
		assertEquals(0, activity.dbHelper.getVisitsToSend().size());
		// A tap on an existing X clears it.
		run(activity, "row lvCli 1 dia1");
		assertEquals(client("COMERCIAL SILVA LTDA", "CURITIBA", "", "", "", "", "", "Levar catalogo novo"), row(activity, 1));
		assertFalse(sendShown(activity));

		// The server returns both changes, so they were stored there and not only on the phone.
		run(activity, "click btAtualizarCli");
		assertEquals(client("COMERCIAL SILVA LTDA", "CURITIBA", "", "", "", "", "", "Levar catalogo novo"), row(activity, 1));
		assertEquals(client("HIDRAULICA CENTRAL", "LONDRINA", "", "", "", "X", "", ""), row(activity, 3));
	}

	@Test
	public void noteIsSavedSentAndReturnedByTheNextSync() throws Exception
	{
		MainActivity activity = synced();
		run(activity, "row lvCli 2 obs", "type edit Ligar antes", "positive");
		assertEquals(client("FERRAGENS PONTO CERTO", "JOINVILLE", "", "", "X", "", "", "Ligar antes"), row(activity, 2));
		assertEquals(0, activity.dbHelper.getVisitNotesToSend().size());
		run(activity, "click btAtualizarCli");
		assertEquals(client("FERRAGENS PONTO CERTO", "JOINVILLE", "", "", "X", "", "", "Ligar antes"), row(activity, 2));
	}

	@Test
	public void sendWithTheServerDownKeepsTheButtonAndSaysSo() throws Exception
	{
		MainActivity activity = synced();
		// The server is stopped before the tap, so the save fails and the mark stays pending.
		server.stop();
		run(activity, "row lvCli 2 dia5");
		assertTrue(sendShown(activity));
		run(activity, "click btEnviarSis");
		assertEquals("Sem conexão, tente depois.", ShadowToast.getTextOfLatestToast());
		assertTrue(sendShown(activity));
		// The failed send keeps both the one pending visit and the button.
		assertEquals(1, activity.dbHelper.getVisitsToSend().size());

		// With a fresh server, the retried send now succeeds and hides the button.
		startServer();
		run(activity, "click btEnviarSis");
		assertFalse(sendShown(activity));
	}

	@Test
	public void syncWarnsOfUnsentChangesThenReplacesThemWithTheServers() throws Exception
	{
		MainActivity activity = synced();
		server.stop();
		run(activity, "row lvCli 2 dia5");
		startServer();
		// A sync with a change still pending first shows a warning; until it is confirmed, the
		// local X stays.
		run(activity, "click btAtualizarCli");
		assertEquals(client("FERRAGENS PONTO CERTO", "JOINVILLE", "", "", "X", "", "X", ""), row(activity, 2));
		// Confirming replaces the map with the server's, which never got the day-5 mark, and drops
		// the pending row.
		run(activity, "positive");
		assertEquals(client("FERRAGENS PONTO CERTO", "JOINVILLE", "", "", "X", "", "", ""), row(activity, 2));
		assertEquals(0, activity.dbHelper.getVisitsToSend().size());
	}

	@Test
	public void visitRowsPendingFlagsAndTheWeekAcrossAMonthsEnd() throws Exception
	{
		Big2DatabaseHelper helper = new Big2DatabaseHelper(RuntimeEnvironment.getApplication());
		helper.openExternalDatabase();
		MainActivity.calendar = Calendar.getInstance();
		MainActivity.calendar.set(2026, Calendar.NOVEMBER, 29);
		// The 29th is a Sunday; alignToMonday moves it forward to Monday the 30th, so the week
		// runs into December.
		new MainActivity().alignToMonday();
		assertEquals(30, MainActivity.calendar.get(Calendar.DATE));

		Client client = new Client();
		client.clientCode = "501";
		client.salesRepCode = "R01";
		helper.saveVisit(client, "X", 2026, 12, 4);
		// The same client and day again overwrites the row with "" instead of adding one, so two
		// visits are pending: days 4 and 7.
		helper.saveVisit(client, "", 2026, 12, 4);
		helper.saveVisit(client, "X", 2026, 12, 7);
		assertEquals(2, helper.getVisitsToSend().size());
		Map<String, Visit> visits = helper.getUpcomingVisits();
		// Only day 4 comes back from this calendar; the test expects day 7 to be left out.
		assertEquals(1, visits.size());
		// A cleared visit stays as a row with status "", keyed 501, 2026, 12, 4.
		assertEquals("", visits.get("5012026124").status);
		helper.markVisitSent("501", "2026", "12", "4");
		assertEquals(1, helper.getVisitsToSend().size());

		android.database.sqlite.SQLiteDatabase db = helper.getWritableDatabase();
		// The last argument "0" stores the notes as already synced, so none of them is pending.
		helper.insertVisitNote(new JSONObject("{cod_cliente:'501',ano:'2026',mes:'11',cod_repres:'R01',obs:'novembro'}"), db, "0");
		helper.insertVisitNote(new JSONObject("{cod_cliente:'501',ano:'2026',mes:'12',cod_repres:'R01',obs:'dezembro'}"), db, "0");
		db.close();
		assertEquals(0, helper.getVisitNotesToSend().size());
		// Only December's note comes back, the month of the week's third day, which ClientAdapter
		// shows.
		assertEquals("dezembro", helper.getUpcomingVisitNotes().get("501202612").obs);
		assertEquals(1, helper.getUpcomingVisitNotes().size());

		ObservationRecord note = helper.getUpcomingVisitNotes().get("501202612");
		note.obs = "novo";
		// Saving an edited note makes it pending again until markVisitNoteSent.
		helper.saveVisitNote(note);
		assertEquals(1, helper.getVisitNotesToSend().size());
		helper.markVisitNoteSent("501", "2026", "12");
		assertEquals(0, helper.getVisitNotesToSend().size());
	}
}
