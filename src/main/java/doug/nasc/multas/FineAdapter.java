/*
 * Fills recycled row_produto views from FineRecord fields and sends a row tap to
 * MainActivity.showProductDetails with that row's record.
 */
package doug.nasc.multas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import bigtools.com.sisrep2.R;

import java.util.ArrayList;

/**
 * The stock list: one row per FineRecord (code, description, stock); a tap on a row shows its details.
 */
public class FineAdapter extends ArrayAdapter<FineRecord>
{
	MainActivity activity;

	public FineAdapter(MainActivity activity, Context context, ArrayList<FineRecord> products)
	{
		super(context, R.layout.row_produto, products);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if (view == null)
		{
			view = LayoutInflater.from(getContext()).inflate(R.layout.row_produto, parent, false);
		}
		// quantity is a String, so setText shows it as text; an int there would be taken as a
		// resource id.
		final FineRecord p = getItem(position);
		((TextView) view.findViewById(R.id.codigo)).setText(p.productCode);
		((TextView) view.findViewById(R.id.descricao)).setText(p.description);
		((TextView) view.findViewById(R.id.estoque)).setText(p.quantity);
		// A new listener replaces the old one on each bind, so a recycled row always opens the
		// record it now shows.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.showProductDetails(p);
			}
		});
		return view;
	}
}
