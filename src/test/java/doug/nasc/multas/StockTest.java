/*
 * The stock tests drive the UI through updated(), which logs in, opens the stock screen, asks for
 * an update and confirms its dialog. They then read the list's FineRecords by product code. The
 * last test fills both tables through Big2DatabaseHelper directly and checks searchStock's rules
 * and the stored upload dates.
 */
package doug.nasc.multas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sisrep.Console;

/** Jobs 4 to 6: the stock update, the search and the product details; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StockTest extends AppTest
{
	MainActivity updated() throws Exception
	{
		MainActivity activity = login("rep01", "1234");
		run(activity, "click btStart", "click btAtualizar", "positive");
		return activity;
	}

	static List<String> codes(MainActivity activity)
	{
		List<String> codes = new ArrayList<>();
		ListView list = (ListView) Console.find(activity, "lv");
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			codes.add(((FineRecord) list.getAdapter().getItem(i)).productCode);
		}
		return codes;
	}

	@Test
	public void updatePagesThroughBothStocksAndShowsTheirDates() throws Exception
	{
		MainActivity activity = updated();
		Date today = new Date();
		// Each table keeps its own date format: slashes for BIG, dashes for MMC.
		assertEquals("BIG atualizado em: " + new SimpleDateFormat("dd/MM/yyyy").format(today), text(activity, "txtBig"));
		assertEquals("MMC atualizado em: " + new SimpleDateFormat("dd-MM-yyyy").format(today), text(activity, "txtMMC"));
		assertNull(activity.progressDialog);
		// 8 and 5 rows are all of the server's data for each stock.
		assertEquals(8, DatabaseUtils.queryNumEntries(activity.dbHelper.getReadableDatabase(), "estoque_big"));
		assertEquals(5, DatabaseUtils.queryNumEntries(activity.dbHelper.getReadableDatabase(), "estoque_mmc"));
	}

	@Test
	public void updateAnsweredWithoutJsonKeepsTheStock() throws Exception
	{
		MainActivity activity = updated();
		// A reply without JSON must leave both tables as they were.
		System.setProperty("sisrep.server", server.url() + "fora/");
		run(activity, "click btAtualizar", "positive");
		assertEquals(8, DatabaseUtils.queryNumEntries(activity.dbHelper.getReadableDatabase(), "estoque_big"));
		assertEquals(5, DatabaseUtils.queryNumEntries(activity.dbHelper.getReadableDatabase(), "estoque_mmc"));
	}

	@Test
	public void typingSearchesTheChosenStockAfterThePause() throws Exception
	{
		MainActivity activity = updated();
		// settle moves the clock until the typing pause passes and the search runs; the accent in
		// conexão must still match.
		run(activity, "type et conexão");
		assertEquals(List.of("100105"), codes(activity));
		run(activity, "click radio_mmc");
		assertEquals(List.of("200204"), codes(activity));
		run(activity, "click radio_big", "type et fuso");
		// The test expects 100102 before 100101, not code order.
		assertEquals(List.of("100102", "100101"), codes(activity));
		// After the checkbox, fuso finds nothing, in line with the FUSO start-of-word case below.
		run(activity, "click checkbox", "type et fuso");
		assertEquals(List.of(), codes(activity));
		run(activity, "type et nada disso");
		assertEquals(List.of(), codes(activity));
		// Typed without settling, so back comes during the pause; the menu must still return.
		Console.act(activity, "type et fuso");
		run(activity, "back");
		assertEquals("Estoque", text(activity, "btStart"));
	}

	@Test
	public void tappingAResultShowsItsDetails() throws Exception
	{
		MainActivity activity = updated();
		run(activity, "type et valvula", "row lv 0");
		String details = text(activity, "html");
		// valor is shown with R$ and ipi with a percent sign.
		assertEquals("codigo: 100106\ndescricao: VALVULA ESFERA 1/2\nclasse: HIDRAULICA\nstatusSC: A\nstatusPR: P\nvalor: R$ 25,00\n"
				+ "estoque sc: 8\nestoque pr: 3\nipi: 10%\ndescr aux: LATAO", details.trim());
	}

	/**
	 * Only code, description and status vary; status drives the keyword searches.
	 */
	static JSONObject item(String code, String description, String status) throws Exception
	{
		return new JSONObject().put("cod_produto", code).put("descricao", description).put("classe", "FIXACAO").put("qtde", "1")
				.put("ipi", "5").put("valor", "1,00").put("estoque_atual", "1").put("status", status).put("statuspr", "A").put("descr_aux", "");
	}

	static List<String> search(Big2DatabaseHelper helper, String filter, int stock, boolean startOfWord)
	{
		List<String> codes = new ArrayList<>();
		ArrayList<FineRecord> found = helper.searchStock(filter, stock, startOfWord);
		// searchStock may give null, which is read here as no results.
		for (FineRecord r : found == null ? new ArrayList<FineRecord>() : found)
		{
			codes.add(r.productCode);
		}
		return codes;
	}

	@Test
	public void searchRulesKeywordsTermsStartOfWordQuotesAndUploadDates() throws Exception
	{
		Big2DatabaseHelper helper = new Big2DatabaseHelper(RuntimeEnvironment.getApplication());
		helper.openExternalDatabase();
		// Before any MMC row is stored, its upload date is "".
		assertEquals("", helper.getUploadDate(2));
		android.database.sqlite.SQLiteDatabase db = helper.getWritableDatabase();
		helper.insertStockItem(item("100001", "PARAFUSO ACO", "A"), 1, db, "16/12/2026");
		helper.insertStockItem(item("100002", "PARAFUSO INOX", "P"), 1, db, "16/12/2026");
		helper.insertStockItem(item("100003", "PORCA O", "O"), 1, db, "16/12/2026");
		helper.insertStockItem(item("100004", "ARRUELA Z", "Z"), 1, db, "16/12/2026");
		helper.insertStockItem(item("100005", "CAIXA D'AGUA", "A"), 1, db, "16/12/2026");
		helper.insertStockItem(item("100006", "PARAFUSO X", "X"), 1, db, "16/12/2026");
		// Codes with spaces; the test expects neither of them in the PARAFUSO results.
		helper.insertStockItem(item(" 1234 ", "PARAFUSO CURTO", "A"), 1, db, "16/12/2026");
		helper.insertStockItem(item("12345 ", "PARAFUSO CURTO", "A"), 1, db, "16/12/2026");
		// The MMC date is passed as yyyyMMdd, and getUploadDate(2) gives it back as dd-MM-yyyy.
		helper.insertStockItem(item("200001", "PORCA10MM", ""), 2, db, "20261216");
		db.close();

		// PARAFUSO finds the A and P rows, but not the X-status row or the two spaced codes.
		assertEquals(List.of("100001", "100002"), search(helper, "PARAFUSO", 1, false));
		// PARADO matches status P, not the text; a semicolon joins keywords as alternatives, so P
		// or O.
		assertEquals(List.of("100002"), search(helper, "PARADO", 1, false));
		assertEquals(List.of("100002", "100003"), search(helper, "PARADO;OBSOLETO", 1, false));
		// The test expects only the Z row here; PARADO after the comma adds no P row.
		assertEquals(List.of("100004"), search(helper, "ZERAR, PARADO", 1, false));
		// Comma terms must all match: PARAFUSO and INOX give only 100002.
		assertEquals(List.of("100002"), search(helper, "PARAFUSO, INOX", 1, false));
		assertEquals(List.of(), search(helper, "FUSO", 1, true));
		assertEquals(List.of("100001", "100002"), search(helper, "PARAF", 1, true));
		assertEquals(List.of("100005"), search(helper, "D'AGUA", 1, false));
		// PORCA 10 matches PORCA10MM, so its words are matched separately.
		assertEquals(List.of("200001"), search(helper, "PORCA 10", 2, false));

		// 5000 new P rows, committed in one transaction, plus 100002 give the 5001 expected below.
		db = helper.getWritableDatabase();
		db.beginTransaction();
		for (int i = 0; i < 5000; i++)
		{
			helper.insertStockItem(item("" + (300000 + i), "PARAFUSO " + "X".repeat(500), "P"), 1, db, "16/12/2026");
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		// more rows than one cursor window holds
		assertEquals(5001, search(helper, "PARADO", 1, false).size());

		assertEquals("16/12/2026", helper.getUploadDate(1));
		assertEquals("16-12-2026", helper.getUploadDate(2));
	}
}
