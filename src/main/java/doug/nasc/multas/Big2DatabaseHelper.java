/*
 * Keeps the app's local SQLite file big2.db and wraps each table the app reads or writes: two
 * stock tables (estoque_big and estoque_mmc), clients, visits, visit notes and a login table.
 * onCreate and onUpgrade are empty, so the tables come from the bundled asset that
 * copyDatabaseFromAssets writes into the databases folder; openExternalDatabase triggers that copy
 * when the file is missing. The bulk loaders insertStockItem, insertClient, insertVisit and
 * insertVisitNote write into a SQLiteDatabase the caller passes in and leave it open, while the
 * query and save methods open the helper's own database and close it after their work. Visits and
 * notes carry an enviar flag: saving sets it to '1', the ...ToSend methods return those rows and
 * the mark...Sent methods set it back to '0'. The static context is set by the constructor and
 * read by the file and asset methods, so an instance must be built before they run.
 */
package doug.nasc.multas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Big2DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Shared by all instances and overwritten by each constructor call; getDatabaseFilePath,
	 * copyDatabaseFromAssets and openExternalDatabase read it.
	 */
	static Context context;
	
	public Big2DatabaseHelper(Context context) 
	{
		// Opens big2.db at version 1 with no cursor factory.
		super(context, "big2.db", null, 1);
		
		this.context = context;
	}
/**
 * Empty, so no table is created here; every query in this class relies on tables already present
 * in the file, such as those copied from the asset.
 */
@Override
	public void onCreate(SQLiteDatabase db) 
	{
		
	}
/**
 * Empty, so raising the version number would leave the existing tables untouched.
 */
@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	
	}
    /**
     * Builds the path from dataDir plus /databases/big2.db, the folder that copyDatabaseFromAssets
     * creates when it is missing.
     */
    private static String getDatabaseFilePath() 
    {
        return context.getApplicationInfo().dataDir + "/databases/big2.db";
    }
    /**
     * stock 2 reads estoque_mmc, any other value reads estoque_big. Returns "" when the table
     * has no rows.
     */
    public String getUploadDate(int stock)
    {
   	String query = "";
   	
   	if (stock==2) query = "SELECT dt_upload as count FROM estoque_mmc limit 1;";
   	else query = "SELECT dt_upload as count FROM estoque_big limit 1;";
   	
   	SQLiteDatabase db = this.getWritableDatabase();
	Cursor c = db.rawQuery(query, null);
	c.moveToFirst();
	String date = "";

	if (c.getCount() > 0)
	{
		// The query has limit 1, so the loop runs at most once; the alias count holds a date
		// string, not a number.
		do 
		{
			date = c.getString(c.getColumnIndex("count"));
			
			// the mmc table stores the date as yyyyMMdd
			if (stock==2)
			{
				// Needs at least eight characters, otherwise substring throws; a value of the form
				// yyyyMMdd becomes dd-MM-yyyy, while the estoque_big value is returned as stored.
				String year = date.substring(0, 4);
				String month = date.substring(4, 6);
				String day = date.substring(6, 8);
				
				date = day + "-" + month + "-" + year;
			}
			
		}while (c.moveToNext());
	}

	c.close();
	db.close();
	
	return date;
    }
	
	/**
	 * Splits the filter into pieces; pieces holding PARADO, OBSOLETO or ZERAR only set flags and
	 * the rest become terms. For stock 1 the first term goes into the SQL against estoque_big; any
	 * other value queries estoque_mmc with the first piece plus a space-stripped copy of the whole
	 * filter. Terms after the first are then checked in Java against each row of either table.
	 * Returns null rather than an empty list when nothing is kept.
	 */
	public ArrayList<FineRecord> searchStock(String filter, int stock, boolean startOfWord)
	{
		// Commas count as separators too, so "A, B;C" splits into "A", " B" and "C".
		filter = filter.replaceAll(",", ";");
		
		String[] filters = filter.split(";");
		ArrayList<String> terms = new ArrayList<String>();
		int show_stop = 0;
		int show_obsolete = 0;
		int show_to_zero = 0;
		
		// status keywords become flags, every other term is a search term
		for (int f=0; f<filters.length; f++)
		{
			// The keyword test is case-sensitive, and a piece holding a keyword is never used as a
			// term, so "PARAFUSO PARADO" only sets show_stop.
			if (filters[f].contains("PARADO")||filters[f].contains("OBSOLETO")||filters[f].contains("ZERAR"))
			{
				if (filters[f].contains("PARADO")) show_stop = 1;
				if (filters[f].contains("OBSOLETO")) show_obsolete = 1;
				if (filters[f].contains("ZERAR")) show_to_zero = 1;
			}
			else
			{
				// The trimmed piece is written back into filters, which matters for filters[0] in
				// the estoque_mmc branch; an empty piece, as from "A;;B", still becomes the term
				// "", and '%%' matches every row.
				filters[f] = filters[f].trim();
				terms.add(filters[f].trim());
			}
		}
   	
		String query = "";
		
		if (stock==1)	
		{
			String stop_status = "";
			
			// Both flags together give a four-way or; with only one flag set, its own clause is
			// used.
			if (show_stop==1 && show_obsolete==1)
			{
				stop_status = " and ( status = 'P' or status = 'O' or statuspr = 'P' or statuspr = 'O' ) ";
			}
			else
			{
				if (show_stop==1) stop_status = " and ( status = 'P'or statuspr = 'P' ) ";
				if (show_obsolete==1) stop_status = " and ( status = 'O' or statuspr = 'O' ) ";
			}
			
			// ZERAR replaces whatever clause was picked above, so PARADO together with ZERAR
			// filters only on Z.
			if (show_to_zero==1) stop_status = " and ( status = 'Z' or statuspr = 'Z' ) ";
			
			if (terms.size()==0)
			{
				query = "select * from estoque_big " +
	   	 		" where ( status != 'X' and status != 'S' and status != 'I') " + stop_status +
	   	 		" and " +
	   			"  upper(descr_aux) != 'kkk123' " +
	   		 	" 	order by " +
	   		 	"descricao ;";
			}
			else 
			{
				// quotes are doubled so the term stays inside the SQL literal
				String term = terms.get(0).replace("'", "''");

				// The first term is matched as a substring of any of the four columns, results
				// capped at 1000.
				query = "select * from estoque_big " +
		 		" where ( status != 'X' and status != 'S' and status != 'I') " + stop_status +
		 		" and " +
		
				"  (upper(cod_produto) like " +  "'%" + term + "%' or " +
				"  upper(classe) like " +  		"'%" + term + "%' or " +
				"  upper(descricao) like " +    "'%" + term + "%' or " +
				"  upper(descr_aux) like " +    "'%" + term + "%' )" +
		 	 	" 	order by " +
		 	 	"descricao  limit 1000 ;";
				
				// startOfWord turns the match into a prefix match, term + '%', on the same four
				// columns.
				if (startOfWord)
				{
					query = "select * from estoque_big " +
			 		" where ( status != 'X' and status != 'S' and status != 'I') " + stop_status +
			 		" and " +
			
					"  (upper(cod_produto) like " +  "'" + term + "%' or " +
					"  upper(classe) like " +  		"'" + term + "%' or " +
					"  upper(descricao) like " +    "'" + term + "%' or " +
					"  upper(descr_aux) like " +    "'" + term + "%' )" +
			 	 	" 	order by " +
			 	 	"descricao  limit 1000 ;";
				}
			}
		}
		else
		{
			// Joins the whitespace-separated words of the whole filter, separators and keywords
			// included, so "PORCA 10 MM" gives "PORCA10MM" to match descriptions written without
			// spaces.
			String narrow_description = "";
			String[] words = filter.split("\\s+");
			if (words!=null)
			{
				if (words.length>0) 
				{
					for (String word : words)
					{
						narrow_description += word;
					}
				}
			}

			// quotes are doubled so the terms stay inside the SQL literals
			String firstFilter = filters[0].replace("'", "''");
			narrow_description = narrow_description.replace("'", "''");
			
			// filters[0] is the trimmed piece unless it held a status keyword, in which case that
			// raw piece is searched; status flags are not applied to estoque_mmc and at most 200
			// rows come back.
			query = "select * from estoque_mmc " +
					" where " +
			
					"  (upper(cod_produto) like " +  "'%" + firstFilter + "%' or " +
					"  upper(classe) like " +  		"'%" + firstFilter + "%' or " +
					"  upper(descricao) like " +    "'%" + firstFilter + "%' ";
		
		    // also match the description with the spaces removed
		    if (narrow_description.length()>0)
		    {
		    	 query +=   " or upper(descricao) like " +  "'%" + narrow_description + "%' ";
		    }
		    
		    query +=     " )" +	
		 	 	"	order by " +
		 	 	"descricao  limit 200 ;";
		}

		SQLiteDatabase db = this.getWritableDatabase();
    	Cursor c = db.rawQuery(query, null);
    	c.moveToFirst();

    	ArrayList<FineRecord> al = new ArrayList<FineRecord>();

    	if (c.getCount() > 0)
    	{
    		do 
    		{
    			FineRecord item = new FineRecord();
    			// stock is copied onto each record; the four extra columns are read only for stock
    			// 1 because the estoque_mmc branch never selects them.
    			item.stock = stock;
    			item.productCode = c.getString(c.getColumnIndex("cod_produto"));
    			item.description = c.getString(c.getColumnIndex("descricao"));
    			item.quantity = c.getString(c.getColumnIndex("qtde"));
    			item.productClass = c.getString(c.getColumnIndex("classe"));
    			item.price = c.getString(c.getColumnIndex("valor"));
    			item.ipi = c.getString(c.getColumnIndex("ipi"));

    			if (stock==1)
    			{
    				item.currentStock = c.getString(c.getColumnIndex("estoque_atual"));
    				item.status = c.getString(c.getColumnIndex("status"));
    				item.statusPr = c.getString(c.getColumnIndex("statuspr"));
    				item.auxDescription = c.getString(c.getColumnIndex("descr_aux"));
    			}

    			// every further term must appear in the description or the class
    			if (terms.size()>1)
    			{
    				boolean foundAll = true;
					for (int f=1; f<terms.size(); f++)
					{
						// Applies to both tables and uses case-sensitive String.contains, unlike
						// the SQL LIKE; with terms "PARAFUSO" and "ACO", a row is kept only if ACO
						// occurs in its description or class.
						if (!(item.description.contains(terms.get(f))) && !(item.productClass.contains(terms.get(f))))
						{
							foundAll = false;	
							break;
						}
					}
					if (!foundAll)
					{
						// continue in a do-while jumps to the while test, so moveToNext still runs
						// and only this row is skipped.
						continue;
					}
    			}
    			
    			al.add(item);
    			
    		}while (c.moveToNext());
    	}

    	c.close();
    	db.close();

        // Callers must test for null, since an empty result is never returned as a list.
        if (al.size()==0) al = null;
        
		return al;
	}
	
    /**
     * Replaces databases/big2.db with the bundled asset in 1 KB chunks, so any local data in that
     * file is overwritten; mkdir creates only the databases folder itself.
     */
    public void copyDatabaseFromAssets() throws IOException 
    {
        InputStream inputStream = context.getAssets().open("big2.db");
        String outputDbPath = getDatabaseFilePath(); 

        File databasesDir = new File(context.getApplicationInfo().dataDir + "/databases/");
        if (!databasesDir.exists()) 
        {
            databasesDir.mkdir();
        }

        OutputStream outputStream = new FileOutputStream(outputDbPath);
        byte[] buffer = new byte[1024];
        int length;
        try
        {
            // read returns -1 at end of stream, and the > 0 test ends the copy on that value as
            // well as on a zero-length read.
            while ((length = inputStream.read(buffer)) > 0) 
            {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
        }
        finally
        {
            outputStream.close();
            inputStream.close();
        }
    }

	/**
	 * The table name is joined into the SQL as given, so it must name an existing table; every row
	 * in it is deleted.
	 */
	public void clearTable(String table) 
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "delete from " + table + ";";
		db.execSQL(query);
		db.close();
	}

	/**
	 * The update has no where clause, so it rewrites usuario and senha on every row, and stores
	 * nothing if the table is empty.
	 */
	public void updateUser(String username, String password) 
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "update usuario set usuario=? , senha=?;";
		db.execSQL(query, new Object[]{String.valueOf(username), String.valueOf(password)});
		db.close();
	}

	/**
	 * Inserts one JSON stock item into the caller's open db and leaves it open, so a bulk load can
	 * reuse one connection; date goes into dt_upload, which getUploadDate reads back. Codes of
	 * five characters or fewer after trimming are skipped, a missing key throws inside the try and
	 * is only printed, and stock 1 adds the four columns that exist only in estoque_big.
	 */
	public void insertStockItem(JSONObject estoque, int stock, SQLiteDatabase db, String date)
	{
		ContentValues values;

		try
		{
			values = new ContentValues();

			String codigo = estoque.get("cod_produto").toString().trim();

			if (codigo!=null && codigo.length()>5)
			{
				values.put("cod_produto", estoque.get("cod_produto").toString());
				values.put("descricao", estoque.get("descricao").toString());
				values.put("classe", estoque.get("classe").toString());
				values.put("qtde", estoque.get("qtde").toString());
				values.put("dt_upload", date);
				values.put("ipi", estoque.get("ipi").toString());
				values.put("valor", estoque.get("valor").toString());

				String table = "";

				if (stock==1)
				{
					values.put("estoque_atual", estoque.get("estoque_atual").toString());
					values.put("status", estoque.get("status").toString());
					values.put("statuspr", estoque.get("statuspr").toString());
					values.put("descr_aux", estoque.get("descr_aux").toString());
					table = "estoque_big";
				}
				else 
				{
					table = "estoque_mmc";
				}

				db.insert(table, null, values);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deletes any row for that client and day before inserting, so each client keeps one visit per
	 * date, flagged enviar '1' for upload; returns false if any step throws.
	 */
	public boolean saveVisit(Client c, String status, int ano, int mes, int dia) 
	{
		try 
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			String deleteq = 	"delete from visitas "+
								"where cod_cliente = ? " +
								" and " +
								"ano = ? " +
								" and " +
								"mes = ? " +
								" and " +
								"dia = ? ";
			
			db.execSQL(deleteq, new Object[]{String.valueOf(c.clientCode), String.valueOf(ano), String.valueOf(mes), String.valueOf(dia)});
			
			ContentValues values = new ContentValues();
			values.put("cod_cliente", c.clientCode);
			values.put("cod_repres", c.salesRepCode);
			values.put("status", status);
			values.put("ano", ano);
			values.put("mes", mes);
			values.put("dia", dia);
			values.put("enviar", "1");

			db.insert("visitas", null, values);
			db.close();
			return true;
		} 
		catch (Exception e) 
		{
			
		}
				
		return false;
	}

	/**
	 * Same delete-then-insert as saveVisit but keyed by client, year and month, so each client
	 * holds at most one note per month.
	 */
	public boolean saveVisitNote(ObservationRecord n)
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();

			String deleteq = 	"delete from obs_visita "+
					"where cod_cliente = ? " +
					" and " +
					"ano = ? " +
					" and " +
					"mes = ? ";

			db.execSQL(deleteq, new Object[]{String.valueOf(n.codCliente), String.valueOf(n.ano), String.valueOf(n.mes)});

			ContentValues values = new ContentValues();
			values.put("cod_cliente", n.codCliente);
			values.put("cod_repres", n.codRepres);
			values.put("obs", n.obs);
			values.put("ano", n.ano);
			values.put("mes", n.mes);
			values.put("enviar", "1");

			db.insert("obs_visita", null, values);
			db.close();
			return true;
		}
		catch (Exception e)
		{
		}

		return false;
	}

	/**
	 * Sets enviar to '0' on the client's note for that month so getVisitNotesToSend skips it; true
	 * only means no exception, even if no row matched.
	 */
	public boolean markVisitNoteSent(String codigo_cliente, String ano, String mes)
	{
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();

			String updateq = 	"update obs_visita set enviar=" + "'0' " +
					"where cod_cliente = ? " +
					" and " +
					"ano = ? " +
					" and " +
					"mes = ? ";

			db.execSQL(updateq, new Object[]{String.valueOf(codigo_cliente), String.valueOf(ano), String.valueOf(mes)});

			db.close();
			return true;
		}
		catch (Exception e)
		{
		}

		return false;
	}

	/**
	 * Sets enviar to '0' on the client's visit for that date so getVisitsToSend skips it; true
	 * only means no exception, even if no row matched.
	 */
	public boolean markVisitSent(String codigo_cliente, String ano, String mes, String dia) 
	{
		try 
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			String updateq = 	"update visitas set enviar=" + "'0' " +
								"where cod_cliente = ? " +
								" and " +
								"ano = ? " +
								" and " +
								"mes = ? " +
								" and " +
								"dia = ? ";
			
			db.execSQL(updateq, new Object[]{String.valueOf(codigo_cliente), String.valueOf(ano), String.valueOf(mes), String.valueOf(dia)});
			
			db.close();
			return true;
		} 
		catch (Exception e) 
		{
			
		}
				
		return false;
	}

	/**
	 * Writes into the caller's db and leaves it open; a blank cod_cliente or a missing JSON key
	 * returns false, and true only means insert was called, since its result is not checked.
	 */
	public boolean insertClient(JSONObject cliente, SQLiteDatabase db) 
	{
		ContentValues values;
		
		try 
		{
			values = new ContentValues();
			
			String codigo = cliente.get("cod_cliente").toString().trim();
			
			if (codigo!=null && codigo.length()>0)
			{
				values.put("cod_cliente", cliente.get("cod_cliente").toString());
				values.put("razao", cliente.get("razao").toString());
				values.put("cidade", cliente.get("cidade").toString());
				values.put("cod_repres", cliente.get("cod_repres").toString());

				db.insert("clientes", null, values);
				
				return true;
			}
		} 
		catch (Exception e) 
		{
			
		}
		
		return false;
	}

	/**
	 * Like insertClient for obs_visita, except the caller supplies enviar, which decides whether
	 * getVisitNotesToSend will return the row.
	 */
	public boolean insertVisitNote(JSONObject observacao, SQLiteDatabase db, String enviar)
	{
		ContentValues values;

		try
		{
			values = new ContentValues();

			String codigo = observacao.get("cod_cliente").toString().trim();

			if (codigo!=null && codigo.length()>0)
			{
				values.put("cod_cliente", observacao.get("cod_cliente").toString());
				values.put("ano", observacao.get("ano").toString());
				values.put("mes", observacao.get("mes").toString());
				values.put("enviar", enviar);
				values.put("cod_repres", observacao.get("cod_repres").toString());
				values.put("obs", observacao.get("obs").toString());

				db.insert("obs_visita", null, values);

				return true;
			}
		}
		catch (Exception e)
		{

		}

		return false;
	}

	/**
	 * Copies the asset only when the file is missing, ignoring copy failures, then opens the file
	 * directly rather than through the helper; CREATE_IF_NECESSARY gives an empty database if no
	 * copy was made. The caller owns the returned handle and must close it.
	 */
	public SQLiteDatabase openExternalDatabase()
	{
		File dbFile = context.getDatabasePath("big2.db");

		if (!dbFile.exists()) 
		{
			try 
			{
				copyDatabaseFromAssets();
			} 
			catch (Exception e) 
			{

			}
		}

		return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY);
	}

	/**
	 * 1 empties estoque_big and any other value estoque_mmc, the same mapping as searchStock;
	 * getUploadDate tests for 2 instead, so only 1 and 2 select the same table in all three
	 * methods.
	 */
	public void clearStock(int select_table) 
	{
		SQLiteDatabase db = this.getWritableDatabase();

		String query = "";

		if (select_table==1)
		{
			query = "delete from estoque_big;";
		}
		else
		{
			query = "delete from estoque_mmc;";
		}

		db.execSQL(query);
		db.close();
	}

	/**
	 * True when at least one usuario row matches both values; the loop only sets the flag.
	 */
	public boolean checkLogin(String username, String password)
	{
		boolean valid = false;
		String query = "SELECT * from usuario where usuario=? and senha = ? ;";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery(query, new String[]{String.valueOf(username), String.valueOf(password)});
		c.moveToFirst();

		if (c.getCount() > 0)
		{
			do 
			{
				valid = true;

			}while (c.moveToNext());
		}

		c.close();
		db.close();

		return valid;
	}

	public boolean insertVisit(JSONObject visita, SQLiteDatabase db) 
	{
		ContentValues values;
		
		try 
		{
			values = new ContentValues();
			
			String codigo = visita.get("cod_cliente").toString().trim();
			
			if (codigo!=null && codigo.length()>0)
			{
				values.put("cod_cliente", visita.get("cod_cliente").toString());
				values.put("ano", visita.get("ano").toString());
				values.put("mes", visita.get("mes").toString());
				values.put("dia", visita.get("dia").toString());
				values.put("cod_repres", visita.get("cod_repres").toString());
				values.put("status", visita.get("status").toString());

				db.insert("visitas", null, values);
				
				return true;
			}
		} 
		catch (Exception e) 
		{
			
		}
		
		return false;
	}

	/**
	 * Reads only the first row and returns null when its user name has fewer than three
	 * characters, which includes an empty table.
	 */
	public String[] getCredentials() 
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "SELECT usuario,senha from usuario;";
		Cursor c = db.rawQuery(query, null);
		c.moveToFirst();

		String user = "";
		String pass = "";

		if (c.getCount() > 0)
		{
			user = c.getString(c.getColumnIndex("usuario"));
			pass = c.getString(c.getColumnIndex("senha"));
		}

		c.close();

		db.close();

		String[] cred = {user, pass};

		if (user.length()<3) cred = null;
		
		return cred;
	}

	/**
	 * Clones MainActivity.calendar so the shared calendar is not moved, then queries five
	 * consecutive days. Months are stored 1-based and unpadded, so March is queried as mes='3'.
	 * The map key joins client code, year, month and day with no separator, so a later row with
	 * the same key replaces an earlier one.
	 */
	public Map<String, Visit> getUpcomingVisits()
	{
		Map<String, Visit> visits = new HashMap<String, Visit>();

		SQLiteDatabase db = this.getReadableDatabase();

		Calendar c = (Calendar) MainActivity.calendar.clone();

		// visits of the next five days, starting at the current date
		for (int d=0; d<5; d++)
		{
			int ano = c.get(Calendar.YEAR);
			int mes = c.get(Calendar.MONTH)+1;
			int dia = c.get(Calendar.DATE);

			String query = "select * from visitas where ano='" + ano + "' and " +
					"mes='" + mes + "' and " +
					"dia='" + dia + "'  ";

			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();

			{
				if (cursor.getCount() > 0)
				{
					do
					{
						Visit visit = new Visit();

						visit.clientCode = cursor.getString(cursor.getColumnIndex("cod_cliente"));
						visit.salesRepCode = cursor.getString(cursor.getColumnIndex("cod_repres"));
						visit.year = cursor.getString(cursor.getColumnIndex("ano"));
						visit.month = cursor.getString(cursor.getColumnIndex("mes"));
						visit.day = cursor.getString(cursor.getColumnIndex("dia"));
						visit.status = cursor.getString(cursor.getColumnIndex("status"));

						String visitKey = visit.clientCode + visit.year + visit.month + visit.day;

						visits.put(visitKey, visit);

					}while (cursor.moveToNext());
				}
			}

			cursor.close();

			// Calendar.add carries over month and year ends, so the five days may span two months.
			c.add(Calendar.DATE, 1);
		}

		db.close();

		return visits;
	}

	/**
	 * Loads, keyed by client code, year and month, the notes of the month holding the day two days
	 * after the current date; the other passes only advance the calendar, and status carries the
	 * enviar flag.
	 */
	public Map<String, ObservationRecord> getUpcomingVisitNotes()
	{
		Map<String, ObservationRecord> notes = new HashMap<String, ObservationRecord>();

		SQLiteDatabase db = this.getReadableDatabase();

		Calendar c = (Calendar) MainActivity.calendar.clone();

		for (int d=0; d<5; d++)
		{
			int ano = c.get(Calendar.YEAR);
			int mes = c.get(Calendar.MONTH)+1;

			// only the month of the third day is queried
			if (d==2)
			{
				String query = "select * from obs_visita where ano='" + ano + "' and " +
						"mes='" + mes +  "'";

				Cursor cursor = db.rawQuery(query, null);
				cursor.moveToFirst();

				if (cursor.getCount() > 0)
				{
					do
					{
						ObservationRecord note = new ObservationRecord();

						note.codCliente = cursor.getString(cursor.getColumnIndex("cod_cliente"));
						note.codRepres = cursor.getString(cursor.getColumnIndex("cod_repres"));
						note.ano = cursor.getString(cursor.getColumnIndex("ano"));
						note.mes = cursor.getString(cursor.getColumnIndex("mes"));
						note.obs = cursor.getString(cursor.getColumnIndex("obs"));
						note.status = cursor.getString(cursor.getColumnIndex("enviar"));

						String visitKey = note.codCliente + note.ano + note.mes;

						notes.put(visitKey, note);

					} while (cursor.moveToNext());
				}

				cursor.close();
			}

			c.add(Calendar.DATE, 1);
		}

		db.close();

		return notes;
	}


	public ArrayList<Client> getClients()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from clientes order by razao;";

		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();

		ArrayList<Client> clients = new ArrayList<Client>();

		if (cursor.getCount() > 0)
		{
			int counter = 0;

			do 
			{
				// header entry showing the current month/year
				if (counter==0)
				{
					Client c0 = new Client();
					c0.clientCode = "0";
					c0.salesRepCode = "0";
					// MONTH + 1 is summed as ints before the string join, so month index 2 shows
					// as "3/" followed by the year.
					c0.clientName = MainActivity.calendar.get(Calendar.MONTH) + 1 + "/" + MainActivity.calendar.get(Calendar.YEAR);

					c0.address = "";
					clients.add(c0);	
				}
				Client c = new Client();

				c.clientCode = cursor.getString(cursor.getColumnIndex("cod_cliente"));
				c.salesRepCode = cursor.getString(cursor.getColumnIndex("cod_repres"));
				c.clientName = cursor.getString(cursor.getColumnIndex("razao"));
				c.address = cursor.getString(cursor.getColumnIndex("cidade"));

				clients.add(c);
				
				counter++;

			}while (cursor.moveToNext());	

			// closing entry marking the end of the list
			Client c2 = new Client();
			c2.clientCode = "-1";
			c2.salesRepCode = "";
			c2.clientName = "";
			c2.address = "";
			clients.add(c2);
		}

		cursor.close();

		db.close();

		// The header and end entries are added only when a client exists, so an empty table
		// returns null.
		if (clients.size()==0) clients = null;

		return clients;
	}

	public ArrayList<Visit> getVisitsToSend() 
	{
		ArrayList<Visit> visits = new ArrayList<Visit>();
		
		SQLiteDatabase db = this.getReadableDatabase();

		// Picks the rows saveVisit flagged with '1'; an empty list, not null, means nothing is
		// waiting.
		String query = "select * from visitas where enviar='1';";

		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();

		if (cursor.getCount() > 0)
		{
			do 
			{
				Visit visit = new Visit();
				
				visit.clientCode = cursor.getString(cursor.getColumnIndex("cod_cliente"));
				visit.salesRepCode = cursor.getString(cursor.getColumnIndex("cod_repres"));
				visit.year = cursor.getString(cursor.getColumnIndex("ano"));
				visit.month = cursor.getString(cursor.getColumnIndex("mes"));
				visit.day = cursor.getString(cursor.getColumnIndex("dia"));
				visit.status = cursor.getString(cursor.getColumnIndex("status"));
				
				visits.add(visit);

			}while (cursor.moveToNext());
		}

		cursor.close();

		db.close();
		
		return visits;
	}

	public ArrayList<ObservationRecord> getVisitNotesToSend()
	{
		ArrayList<ObservationRecord> notes = new ArrayList<>();

		SQLiteDatabase db = this.getReadableDatabase();

		// Picks the rows saveVisitNote flagged with '1', so status is '1' on each record; an empty
		// list means nothing is waiting.
		String query = "select * from obs_visita where enviar='1'";

		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();

		if (cursor.getCount() > 0)
		{
			do
			{
				ObservationRecord note = new ObservationRecord();

				note.codCliente = cursor.getString(cursor.getColumnIndex("cod_cliente"));
				note.codRepres = cursor.getString(cursor.getColumnIndex("cod_repres"));
				note.ano = cursor.getString(cursor.getColumnIndex("ano"));
				note.mes = cursor.getString(cursor.getColumnIndex("mes"));
				note.obs = cursor.getString(cursor.getColumnIndex("obs"));
				note.status = cursor.getString(cursor.getColumnIndex("enviar"));

				notes.add(note);

			}while (cursor.moveToNext());
		}

		cursor.close();

		db.close();

		return notes;
	}
}
