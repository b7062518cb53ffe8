/*
 * Binds each map row from the visits and observations maps, which are keyed by concatenated
 * strings. The activity must set both maps before a client row is drawn, since getView reads them
 * with no null check. The days come from the static MainActivity.calendar, so moving it and
 * refreshing the list changes every row. A tap updates the map and the cell first, then hands the
 * change to saveItemChange or saveVisitNote. Rows are recycled, so each bind sets or clears every
 * text and listener.
 */
package doug.nasc.multas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import bigtools.com.sisrep2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * The visit map: the header row (clientCode "0") shows the month/year and the days of the shown
 * week, each client row its visits on those days and its note of the month, the end row
 * (clientCode "-1") nothing. A tap on a client's day cell marks or clears a visit, a tap on its
 * note cell edits the note.
 */
public class ClientAdapter extends ArrayAdapter<Client>
{
	/**
	 * Day cell d shows the date d days after MainActivity.calendar.
	 */
	static final int[] DAY_CELLS = {R.id.dia1, R.id.dia2, R.id.dia3, R.id.dia4, R.id.dia5};

	/** key: cod_cliente + ano + mes + dia, as getUpcomingVisits builds it */
	public Map<String, Visit> visits;
	/** key: cod_cliente + ano + mes, as getUpcomingVisitNotes builds it */
	public Map<String, ObservationRecord> observations;
	MainActivity activity;

	public ClientAdapter(MainActivity activity, Context context, ArrayList<Client> clients)
	{
		super(context, R.layout.row_cliente, clients);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if (view == null)
		{
			view = LayoutInflater.from(getContext()).inflate(R.layout.row_cliente, parent, false);
		}
		final Client client = getItem(position);
		final boolean header = client.clientCode.equals("0");
		final boolean end = client.clientCode.equals("-1");
		((TextView) view.findViewById(R.id.nome)).setText(client.clientName);
		((TextView) view.findViewById(R.id.endereco)).setText(client.address);

		// the shown week starts at MainActivity.calendar; the note is that of the third day's month
		Calendar c = (Calendar) MainActivity.calendar.clone();
		String noteYear = "";
		String noteMonth = "";
		for (int d = 0; d < 5; d++)
		{
			final int ano = c.get(Calendar.YEAR);
			final int mes = c.get(Calendar.MONTH) + 1;
			final int dia = c.get(Calendar.DATE);
			// Example: a week from Monday the 30th of November shows 30, 1, 2, 3, 4; the third day
			// is the 2nd of December, so December's notes are shown.
			if (d == 2)
			{
				noteYear = "" + ano;
				noteMonth = "" + mes;
			}
			final TextView cell = (TextView) view.findViewById(DAY_CELLS[d]);
			// Cleared first so that a recycled client row's listener cannot stay on a header or
			// end cell.
			cell.setOnClickListener(null);
			if (header)
			{
				cell.setText("" + dia);
			}
			else if (end)
			{
				cell.setText("");
			}
			else
			{
				// The parts are not padded; for example client 501, year 2026, month 12, day 4
				// gives "5012026124".
				final String key = client.clientCode + ano + mes + dia;
				Visit visit = visits.get(key);
				cell.setText(visit == null ? "" : visit.status);
				cell.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Toggles on the cell's text: "X" becomes "", and any other text, empty or
						// not, becomes "X".
						String status = cell.getText().toString().equals("X") ? "" : "X";
						Visit changed = new Visit();
						changed.clientCode = client.clientCode;
						changed.salesRepCode = client.salesRepCode;
						changed.year = "" + ano;
						changed.month = "" + mes;
						changed.day = "" + dia;
						changed.status = status;
						// Writing the map keeps the mark when this row is rebound after scrolling,
						// before any reload.
						visits.put(key, changed);
						cell.setText(status);
						activity.saveItemChange(client, status, ano, mes, dia);
					}
				});
			}
			c.add(Calendar.DATE, 1);
		}

		final TextView noteCell = (TextView) view.findViewById(R.id.obs);
		noteCell.setOnClickListener(null);
		// Header and end rows keep this empty note cell with no listener.
		noteCell.setText("");
		if (!header && !end)
		{
			final String ano = noteYear;
			final String mes = noteMonth;
			final String key = client.clientCode + ano + mes;
			ObservationRecord note = observations.get(key);
			noteCell.setText(note == null ? "" : note.obs);
			noteCell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// This id is how the tests' "type edit" action finds the box.
					final EditText input = new EditText(activity);
					input.setId(android.R.id.edit);
					input.setText(noteCell.getText());
					new AlertDialog.Builder(activity).setTitle("Observação " + mes + "/" + ano).setView(input).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ObservationRecord changed = new ObservationRecord();
							changed.codCliente = client.clientCode;
							changed.codRepres = client.salesRepCode;
							changed.ano = ano;
							changed.mes = mes;
							changed.obs = input.getText().toString();
							// Every OK sets status "1", even when the text is unchanged.
							changed.status = "1";
							observations.put(key, changed);
							noteCell.setText(changed.obs);
							activity.saveVisitNote(changed);
						}
					}).setNegativeButton("Cancelar", null).show();
				}
			});
		}
		return view;
	}
}
