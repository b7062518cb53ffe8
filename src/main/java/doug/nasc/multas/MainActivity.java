/*
 * Runs a single-activity Android app with a login dialog, a menu, a stock search screen and a
 * client visit screen. Each screen is built in an AsyncTask's onPostExecute after a short sleep.
 * Startup opens the local database through dbHelper and reads stored credentials, and login
 * contacts the server only when needed. Fields such as busy, screenState, selectedStock, offset
 * and stockTab carry state between tasks, so the tasks rely on one another's side effects rather
 * than return values. Stock download pages through the server using offset and stockTab. Client
 * sync chains ClientSyncTask, VisitSyncTask, ObservationSyncTask and RefreshTask in that order.
 */
package doug.nasc.multas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import bigtools.com.sisrep2.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	ListView productList;
	EditText searchText;
	CheckBox startOfWordCheck;
	ProgressDialog progressDialog;
	FineAdapter productAdapter;
	ArrayList<FineRecord> products;
	
	ListView clientList;
	ArrayList<Client> clients;
	ClientAdapter clientAdapter;
	Button sendButton;
	

	TextView bigUpdatedText;
	TextView mmcUpdatedText;
	
	Big2DatabaseHelper dbHelper;
	/**
	 * Set while a search, refresh or user-started send is running. afterTextChanged starts a
	 * SearchTask only when it is false, and SendTask uses it to decide whether to show the
	 * no-connection toast.
	 */
	boolean  busy = false;
	/**
	 * Time in milliseconds of the last edit in the search box, read by SearchTask to wait for
	 * typing to pause.
	 */
	long lastKeyTime=0;
	boolean pendingRefresh=false;
	
	Handler uiHandler = new Handler();
	public int pageIndex = 1;
	/**
	 * 1 while the menu shows, 2 on a content screen and 3 while the loading layout shows.
	 * onBackPressed and NavigationTask branch on it.
	 */
	public int screenState = 1;
	/**
	 * Either 1 or 2, set from the radio group. It selects which stock dbHelper.searchStock queries
	 * and which fields showProductDetails prints.
	 */
	public int selectedStock = 1;
	/**
	 * Collects exception messages and URLs from sendRequest. LoginTask shows this text instead of
	 * its generic failure message and then empties it.
	 */
	public String errorLog = "";
	String userName;
	String password;
	/**
	 * Filled by dbHelper.getCredentials at startup. showLoginDialog pre-fills its fields only when
	 * the array has exactly two entries.
	 */
	String[] credentials;
	/**
	 * Paging position sent as the offset parameter. StockUpdateTask replaces it with the value
	 * each response returns, and 0 means the current tab is finished.
	 */
	int offset = 0;
	/**
	 * Stock tab sent with each page request. It goes from 1 to 2 during an update, and 0 means
	 * stop after an empty or unparsable response.
	 */
	int stockTab = 1;
	/**
	 * Monday of the week shown on the client screen. The week buttons move it by seven days, so it
	 * stays on a Monday.
	 */
	public static Calendar calendar;

	/**
	 * Moves calendar to the Monday of its week, except that a Sunday moves forward one day.
	 * Calendar numbers SUNDAY as 1 and MONDAY as 2, so a Thursday (5) goes back 5-2=3 days, and a
	 * Monday is left unchanged.
	 */
	public void alignToMonday() {
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		if (dayOfWeek ==Calendar.SUNDAY) {
			calendar.add(Calendar.DAY_OF_MONTH, +1);
		} else if (dayOfWeek>Calendar.MONDAY) {
			calendar.add(Calendar.DAY_OF_MONTH, -(dayOfWeek-Calendar.MONDAY));
		}
	}

 	/**
 	 * Sets state 2 before the screen task builds its layout, so back behaves as on a content
 	 * screen. Target 1 opens stock search; any other value opens the client screen.
 	 */
 	public void openScreen(int target) {
		this.screenState = 2;
		if (target==1) {			
			new MainScreenTask().execute("");
		} else {
			new ClientScreenTask().execute("");
		}
	}
 	
 	/**
 	 * Saves the visit status locally, then starts a SendTask to push pending visits. The save
 	 * comes first so the upload finds the new row. A failure to start the task is ignored, so the
 	 * local change is kept for a later send.
 	 */
 	public void saveItemChange(final Client client,final String status,final int year,final int month,final int day) {
		uiHandler.post(new Runnable() {
			public void run() {				
				dbHelper.saveVisit(client,status,year,month,day);
				try {
					new SendTask().execute("");
				} catch (Exception e) {}						
			}
		}); 		 		
 	}

 	/**
 	 * Same save-then-send order as saveItemChange, applied to an observation record.
 	 */
 	public void saveVisitNote(final ObservationRecord obsRec) {
		uiHandler.post(new Runnable() {
			public void run() {				
				dbHelper.saveVisitNote(obsRec);
				try {
					new SendTask().execute("");
				} catch (Exception e) {}				
			}
		});
	}

 	/**
 	 * Shows an empty dialog first, then fills it from a posted Runnable, so the dialog is on
 	 * screen before the HTML is set. The text depends on selectedStock: stock 1 adds both status
 	 * values, two quantities and the auxiliary description, while stock 2 shows a single quantity.
 	 */
 	public void showProductDetails(final FineRecord p) { 
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom);
		 
		final TextView tv = (TextView) dialog.findViewById(R.id.html);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText("");
		dialog.show();
		uiHandler.post(new Runnable() {
			public void run() {
				 String html="";
				 html += "codigo: "+p.productCode+"<br>";
				 html += "descricao: <b>"+p.description+"</b><br>";
				 html += "classe: "+p.productClass+"<br>";
				 if (selectedStock==1) {
					 html += "statusSC: "+p.status+"<br>";
					 html += "statusPR: "+p.statusPr+"<br>";
				 }
				 html += "valor: R$ "+p.price+"<br>";
				 if (selectedStock==1) {
					 html += "estoque sc:<b> "+p.quantity+"</b><br>";
					 html += "estoque pr:<b> "+p.currentStock+"</b><br>";
					 html += "ipi: "+p.ipi+"%<br>";
					 html += "descr aux: "+p.auxDescription+"<br>";
				 } else {
					 html += "estoque mmc:<b> "+p.quantity+"</b><br>";
					 html += "ipi: "+p.ipi+"%<br>";
				 }
				 // from API 24 on use fromHtml with flags, else the deprecated form
			  	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			  		 tv.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)); 
			  	 } else {
			  		 tv.setText(Html.fromHtml(html));
				 }
			}
		});
	} 	
	
 	/**
 	 * Replaces progressDialog with a new non-cancelable dialog. Only the most recent one is
 	 * reachable by hideProgress, so every call needs a matching hideProgress.
 	 */
 	public void showProgress(String title, String msg) {
 		progressDialog = new ProgressDialog(this);
 		progressDialog.setTitle(title);
 		progressDialog.setMessage(msg);
 		progressDialog.setCancelable(false);
 		progressDialog.show();
 	}
   	
 	/**
 	 * Empties the list, then refills it from dbHelper.searchStock for the current selectedStock.
 	 * An empty filter skips the query, so clearing the search box leaves the list empty rather
 	 * than listing everything.
 	 */
 	public void filterProducts(String filter, boolean startOfWord) {
		// back nulls the list while a search may still be running
		if (products==null) return;
		products.clear();
		productAdapter.notifyDataSetChanged();
		final ArrayList<FineRecord> data = (filter.length()>0?dbHelper.searchStock(filter, selectedStock, startOfWord):null);
		if (data!=null) {
			int total= data.size();
			for (int i=0;i<total;i++) {
				products.add(data.get(i));
				productAdapter.notifyDataSetChanged();
		    }
			// Returns to the top so the first match of the new search is visible.
			productList.setSelection(0);
		}
	}
	
 	/**
 	 * Requires both fields to be non-blank before starting LoginTask, and passes showCancel on as
 	 * LoginTask's newPassword flag. When showCancel is false, as on the first login, Cancel also
 	 * ends the activity through onDestroy.
 	 */
 	public void showLoginDialog(final boolean showCancel) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.login);
		dialog.setTitle("Login SISREP");
		dialog.setCancelable(false);		
		final Button btnLogin = (Button) dialog.findViewById(R.id.btnLogin);
		final Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		final EditText txtUser = (EditText) dialog.findViewById(R.id.txtUsername);		
		final EditText txtPass = (EditText) dialog.findViewById(R.id.txtPassword);	
		if (credentials!=null) {
			if (credentials.length==2) {
				txtUser.setText(credentials[0]);
				txtPass.setText(credentials[1]);
			}
		}
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (( txtUser.getText().toString().trim().length()>0) && (txtPass.getText().toString().trim().length()>0)) {
					new LoginTask(dialog,txtUser,txtPass,showCancel).execute("");
				} else {
					Toast.makeText(MainActivity.this, "Coloque usuário e senha.", Toast.LENGTH_LONG).show();
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {      
				dialog.dismiss();
				if (!showCancel) {
					onDestroy();
				}
			}
		});
		dialog.show();
	}

 	//[CALL BLOCK]
	public String sendRequest(boolean login) {
        // Posts user, senha, offset and tab as a form-encoded body, to the login endpoint when
        // login is true and otherwise to the stock endpoint. Response lines are joined with no
        // separator. On any exception the message and URL are appended to errorLog, and whatever
        // was read so far is returned, often an empty string.
        String urlAddress = ServerApi.baseUrl() + "service_mobile2.php?";
        if (login) {
        	urlAddress = ServerApi.baseUrl() + "service_mobile_login.php?";
        }
		HttpURLConnection conn = null;
		OutputStream os;
		String data = "";
		String resp = "";

        try {        	
	        data = URLEncoder.encode("user", "UTF-8")+"="+URLEncoder.encode(this.userName, "UTF-8");
	        data += "&"+URLEncoder.encode("senha", "UTF-8")+"="+URLEncoder.encode(this.password, "UTF-8");
	        data += "&"+URLEncoder.encode("offset", "UTF-8")+"="+URLEncoder.encode("" + offset, "UTF-8");
	        data += "&"+URLEncoder.encode("tab", "UTF-8")+"="+URLEncoder.encode("" + stockTab, "UTF-8");
			conn = (HttpURLConnection) new URL(urlAddress).openConnection();
			// These timeouts, 10 s for reads and 15 s to connect, limit how long the calling
			// background task can block.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);			
			os = conn.getOutputStream();			
			BufferedWriter writer = new BufferedWriter(
			        new OutputStreamWriter(os, "UTF-8"));
			// The body has to be written and the writer closed before getInputStream, which
			// completes the request and waits for the reply.
			writer.write(data);
			writer.flush();
			writer.close();
			InputStream responseStream = conn.getInputStream();
			BufferedReader responseStreamReader =
					new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
			String line ="";
			while ((line = responseStreamReader.readLine()) != null) {
				resp+=line;
			}
			responseStreamReader.close();
			responseStream.close();
			conn.disconnect();
		} catch (Exception exception) {
			this.errorLog += exception.getMessage();
			this.errorLog += urlAddress;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return resp;
	}	
    //[CALL BLOCK]
    
 	public void showMenu() {
		// State 1 makes back end the activity. Start and Map go through NavigationTask with
		// targets 1 and 2, and the password button reopens login with showCancel true so it acts
		// as a password update.
		this.screenState = 1;
		setContentView(R.layout.menu);
		
		Button btnStart = (Button) findViewById(R.id.btStart);
		btnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new NavigationTask(1).execute("");
			}
		});		

		Button btnClose = (Button) findViewById(R.id.btFechar);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDestroy();
			}
		});	
		
		Button btnPassword = (Button) findViewById(R.id.btSobre);
		btnPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLoginDialog(true);
			}
		});
		
 		Button btnMap = (Button) findViewById(R.id.btMapa);
		btnMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new NavigationTask(2).execute("");
			}
		});		
	}	
	
 	public void showLoading() {
		// While state 3 is set, onBackPressed matches neither branch, so back presses are ignored
		// during loading.
		this.screenState = 3;
		setContentView(R.layout.loading);		
	}	

 	public void hideProgress() {
		// Does nothing when no dialog is open, so callers can run it whether or not they showed
		// progress.
		if (progressDialog!=null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

 	// [OP BLOCK]------------------------------------------------------------------------------------------------------------	
 	class StartupTask extends AsyncTask<String, Void, String> {
 		public StartupTask() {
 			// dbHelper is created here, at construction, so it already exists when doInBackground
 			// opens the database.
 			dbHelper  = new Big2DatabaseHelper(MainActivity.this);
 		}
 		
		protected void onPreExecute() {
			showProgress("","carregando...");
		}
		
 		/**
 		 * Opens the database and reads credentials off the UI thread. The half-second sleep only
 		 * lets the progress dialog appear first.
 		 */
 		protected String doInBackground(String... urls) {			
 			try {
 				Thread.sleep(500);
 			} catch (InterruptedException e) {
 				
 			}
 			dbHelper.openExternalDatabase();
 			credentials = dbHelper.getCredentials();
			return null;
		}
 		/**
 		 * The first login dialog has no cancel option, so the menu can be reached only through a
 		 * successful LoginTask.
 		 */
 		protected void onPostExecute(String str) {
 			hideProgress();
 			showLoginDialog(false);
 		}
 	}

 	class LoginTask extends AsyncTask<String, Void, String> {
 		Dialog dialog;
 		boolean newPassword =false;
		
 		/**
 		 * Stores the trimmed user and password in the activity fields, where sendRequest and the
 		 * sync and upload tasks read them later.
 		 */
 		public LoginTask(Dialog d,EditText userWidget,EditText passWidget,boolean np) {
 			dialog =d;
 			newPassword = np;
 			userName = userWidget.getText().toString().trim();
 	 		password = passWidget.getText().toString().trim();
 	 		
 		}
 		
		protected void onPreExecute() {
			showProgress("","aguarde...");		
		}
		
 		/**
 		 * Returns "0" when the local check passes and no update was requested, so no request is
 		 * sent. Returns "1" when the server replies exactly "1", and those credentials are then
 		 * stored locally. Any other reply gives "2".
 		 */
 		protected String doInBackground(String... urls) {
 			String result="0";
 			if (!(dbHelper.checkLogin(userName,password)) || (newPassword)) {
 				String res = sendRequest(true);
 				if (res != null) {
 					if (res.equals("1")) {
 						result = "1";
 						dbHelper.updateUser(userName,password);
 					} else {
 						result = "2";
 					}
 				} else {
 					result = "2"; 					
 				} 
 			}
			return result;
		}
 		/**
 		 * "0" and "1" close the dialog. A first login then shows the menu, while a password update
 		 * only shows a toast. On "2" the dialog stays open so the user can retry.
 		 */
 		protected void onPostExecute(String str) {
 			hideProgress();
 			Toast msg = null;
 			if (str.equals("0") || str.equals("1")) {
 				dialog.dismiss();
 				if (!newPassword) {
 					showMenu();
 				} else {
 					msg = Toast.makeText(MainActivity.this, "Senha atualizada com sisrep.", Toast.LENGTH_LONG);
 				}
 			} else {
 				msg = Toast.makeText(MainActivity.this, errorLog.length()>0?errorLog:"Usuário ou senha inválidos.", Toast.LENGTH_LONG);
 				errorLog = "";
 			}
 			if (msg!=null) {
 				msg.show();
 			}
 		}
 	}

 	class NavigationTask extends AsyncTask<String, Void, String> {
 		public int screenMode = 1;
 		int target=0;
 		
 		/**
 		 * Reads screenState now, before onPreExecute switches it to 3, so onPostExecute knows
 		 * where navigation started. From the menu (1) it opens the target; from any other state it
 		 * returns to the menu. onBackPressed passes target 0 only to go back.
 		 */
 		public NavigationTask(int t) {
 			this.target = t;
 			this.screenMode = screenState;
 		}
 		
		protected void onPreExecute() {
			showLoading();		
		}
		
 		/**
 		 * The 800 ms sleep only keeps the loading layout visible before the next screen replaces
 		 * it.
 		 */
 		protected String doInBackground(String... urls) {
 			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {				
			}
			return null;
		}
 		protected void onPostExecute(String str) {
 			if (screenMode == 1) {
 				openScreen(target);
 			} else {				
				showMenu();
			}
 		}
 	}
 	

 	class MainScreenTask extends AsyncTask<String, Void, String> {
 		public MainScreenTask() {}

		protected void onPreExecute() {
			
		}
		
 		protected String doInBackground(String... urls) {
 			
 			try {
 				Thread.sleep(500);
 			} catch (InterruptedException e) {
			}
 			
 			return null;
 		}
 		
 		/**
 		 * Builds the stock search screen and its listeners. The upload dates come from dbHelper
 		 * for stocks 1 and 2.
 		 */
 		protected void onPostExecute(String str) {
 			setContentView(R.layout.activity_main);
 			 			
 			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
 			radioGroup.setOnCheckedChangeListener(
					new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {							
							// Switching stock reruns the search at once, so the list always
							// matches selectedStock.
							selectedStock = (checkedId == R.id.radio_big ? 1:2);
							new SearchTask().execute("");
						}
					}
			);
 			
 			bigUpdatedText  = (TextView) findViewById(R.id.txtBig);
 			mmcUpdatedText = (TextView) findViewById(R.id.txtMMC);
 			
 			bigUpdatedText.setText("BIG atualizado em:"+dbHelper.getUploadDate(1));
 			mmcUpdatedText.setText("MMC atualizado em:"+dbHelper.getUploadDate(2));
 			
 			Button btUpdate = (Button)findViewById(R.id.btAtualizar);
 			btUpdate.setOnClickListener(new View.OnClickListener() {
 				public void onClick(View v) {
 					final AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Confirma").setMessage("Atualização levará de 3 a 5 minutos?");
 					ad.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
 						public void onClick(DialogInterface dialog, int which) {
 							// Each full update starts from offset 0 on tab 1, and clearDb true
 							// lets the first page wipe both stocks.
 							offset = 0;
 							stockTab = 1;
 							showProgress("","atualizando...aguarde.");
 							new StockUpdateTask(true).execute("");	
 						}
 					}).setNegativeButton("Cancelar", null).show();					
 				}
 			});
 			 			
 			productList = (ListView)findViewById(R.id.lv);
 			searchText = (EditText)findViewById(R.id.et);
 			startOfWordCheck = (CheckBox)findViewById(R.id.checkbox);
 			// The listener only logs. The checked state takes effect when filterProducts reads it
 			// at search time.
 			startOfWordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
 				 @Override
 	 	 	      public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
 					 String msg = "Busca em qualquer parte da palavra";
 					 if (isChecked) {
 						 msg = "Busca no inicio da palavra";
 					 }
 	 	 	          Log.d("",msg);
 	 	 	     }
 	 	     });
 			searchText.setHint("Busca");
			
            products = new ArrayList<FineRecord>();

            productAdapter = new FineAdapter(MainActivity.this, getApplicationContext(), products );
            
            productList.setAdapter(productAdapter);
            
            busy = false;
            
            // search event on type
            searchText.addTextChangedListener(new TextWatcher() {
            	// Every edit updates lastKeyTime, but a new SearchTask starts only when none is
            	// running. That task waits for typing to pause, so a burst of keys leads to one
            	// query.
            	public void afterTextChanged(Editable s) {             	
            		lastKeyTime = System.currentTimeMillis();
            		if (!busy) {
            			busy = true;
            			new SearchTask().execute("");            			
            		}
            	}
            	public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
            	public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });            
 		}
 	}

 	class ClientScreenTask extends AsyncTask<String, Void, String> {
 		public ClientScreenTask() {}

		protected void onPreExecute() {
}
 		protected String doInBackground(String... urls) {
 			try {
 				Thread.sleep(500);
 			} catch (InterruptedException e) {
 			}
 			return null;
 		}	
 		/**
 		 * Builds the client screen. The week buttons move calendar and refresh, the send button
 		 * uploads pending changes, and the update button reloads clients, visits and notes from
 		 * the server. RefreshTask then uploads what is pending and fills the list.
 		 */
 		protected void onPostExecute(String str) {
 			setContentView(R.layout.activity_cliente);
 			
 			 Button btPrevW = (Button) findViewById(R.id.btAntes);
		     Button btNextW = (Button) findViewById(R.id.btDepois);
		     
		     btPrevW.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					calendar.add(Calendar.DAY_OF_MONTH, -7);
					new RefreshTask().execute("");	
				}
			});
		     
		   	btNextW.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					calendar.add(Calendar.DAY_OF_MONTH, +7);
					new RefreshTask().execute("");	
				}
			});
		   	
		   	sendButton = (Button) findViewById(R.id.btEnviarSis);
		   	sendButton.setOnClickListener(new View.OnClickListener() {
		   		public void onClick(View v) {
		   			try {
		   				// Setting busy marks this as a user-started send, so SendTask shows the
		   				// no-connection toast if items are still pending afterwards.
		   				busy = true;	
		   				showProgress("","Enviando");
		   				new SendTask().execute("");		   				
		   			} catch (Exception e) {
		   				busy = false;	
		   				hideProgress();
		   				Toast.makeText(MainActivity.this, "Sem conexão, tente mais tarde.", Toast.LENGTH_SHORT).show();
		   			}
		   		}
		   	});
		   	Button btAtualizarCli = (Button) findViewById(R.id.btAtualizarCli);
		  	btAtualizarCli.setOnClickListener(new View.OnClickListener() {
		   		public void onClick(View v) {
		   			// The server reload clears the local visit and note tables, so it asks for
		   			// confirmation whenever unsent visits or notes exist.
		   			if ( (!(dbHelper.getVisitsToSend().size()>0)) && (!(dbHelper.getVisitNotesToSend().size()>0))) {
		   					showProgress("","atualizando mapa...aguarde.");
		   					new ClientSyncTask().execute("");
			   		} else {
			   			new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("ALERTA").setMessage("VOCÊ AINDA POSSUI ALTERAÇÕES QUE NÃO FORAM ENVIADAS AO SISREP E PERDERÁ, DESEJA CONTINUAR?").setPositiveButton("SIM", new DialogInterface.OnClickListener() {
		   						public void onClick(DialogInterface dialog, int which) {
		   							showProgress("","atualizando mapa...aguarde.");
		   							new ClientSyncTask().execute("");
		   						}
		   					}).setNegativeButton("Cancelar", null).show();
		   				}
		   			}
		   	});
 			
 			clientList = (ListView)findViewById(R.id.lvCli);
 			clients = new ArrayList<Client>();
            clientAdapter = new ClientAdapter(MainActivity.this, getApplicationContext(), clients );            
            clientList.setAdapter(clientAdapter);
            busy = false;
            new RefreshTask().execute("");	
 		}
 	}
 	
 	private class SearchTask extends AsyncTask<String, Void, String> {
 		protected String doInBackground(String... urls) {
 			busy = true;
 			// wait until no key was typed for 800 ms
 			while (System.currentTimeMillis() - lastKeyTime < 800) {
 				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {}
 			}
 			return null;
 		}
 		protected void onPostExecute(String result) {
 			// Decomposes accented letters with NFD, drops every non-ASCII character, then
 			// upper-cases, so "ação" is searched as "ACAO". busy is cleared only after the list is
 			// refilled.
 			filterProducts(Normalizer.normalize(searchText.getText().toString(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toUpperCase(),startOfWordCheck.isChecked());
 			busy = false;
 		}
 	}
 	
 	private class RefreshTask extends AsyncTask<String, Void, String> {
 		/**
 		 * When online, uploads pending visits and observations before onPostExecute reloads the
 		 * list from the database.
 		 */
 		protected String doInBackground(String... urls) {
 			busy = true;
 			if (isOnline()) {
 				MultaUploader mu = new MultaUploader();
 				mu.uploadVisits(dbHelper,userName,password);
 				mu.uploadObservations(dbHelper,userName,password);
 			}
 			return null;
 		}
 		
 		protected void onPostExecute(String result) {
 			
 			loadClients();
 			busy = false;
 			// The send button shows only while visits or notes are still pending locally.
 			sendButton.setVisibility((dbHelper.getVisitsToSend().size()>0)||(dbHelper.getVisitNotesToSend().size()>0)?View.VISIBLE:View.INVISIBLE);
 		}
 	} 	
 	
 	private class SendTask extends AsyncTask<String, Void, String> {
 		/**
 		 * Upload errors are ignored here. onPostExecute judges success only by whether anything is
 		 * still pending.
 		 */
 		protected String doInBackground(String... urls) {
 			if (isOnline()) {
	 	 			MultaUploader mu = new MultaUploader();
	 	   			try {
	 					mu.uploadVisits(dbHelper,userName,password);
	 					mu.uploadObservations(dbHelper,userName,password);
	 				} catch (Exception e) {            	  
	 				}
 			}
 			return null;
 		}

 		protected void onPostExecute(String result) {
 			hideProgress();
 			// Items that are still pending mean the upload failed or was skipped. The toast
 			// appears only when busy was set by the send button.
 			if ((dbHelper.getVisitsToSend().size()>0)||(dbHelper.getVisitNotesToSend().size()>0)) {
 				sendButton.setVisibility(View.VISIBLE);
 				if (busy) {
 					Toast.makeText(MainActivity.this, "Sem conexão, tente depois.", Toast.LENGTH_SHORT).show();
 				}
 			} else {
 				sendButton.setVisibility(View.INVISIBLE);
		    }
 			busy = false;
 		}
 	}

 	private class StockUpdateTask extends AsyncTask<String, Void, String> {
 		boolean clearDb=false;
 		public StockUpdateTask(boolean c) {
 			clearDb = c;			
 		}
 		protected String doInBackground(String... urls) {	
			// Fetches one page for the current offset and stockTab. onPostExecute decides whether
			// another page follows.
			return sendRequest(false);
 		}

 		/**
 		 * Each response carries the next offset and a page of items in resp, stored under the
 		 * current stockTab with dt_upload. A nonzero offset starts another task for the same tab.
 		 * Offset 0 on tab 1 moves to tab 2, and offset 0 on tab 2 ends the update. For example,
 		 * tab 1 might return offsets 500, 1000, then 0, after which tab 2 starts from offset 0.
 		 */
 		protected void onPostExecute(String result) {
 			offset = 0;
 			if (result!=null) {
 				if (result.length()>0) {
 					try {
 						JSONObject obj = new JSONObject(result);
 						offset = new Integer(obj.get("offset").toString());
 						// clearDb is true only for the first page, and the clear runs only after
 						// offset is parsed, so a first reply that fails to parse leaves the old
 						// stock in place.
 						if (clearDb) {
 							dbHelper.clearStock(1);
 							dbHelper.clearStock(2);
 						}
 						if (obj.has("resp")) {
 							String uploadDate = obj.get("dt_upload").toString();
 							JSONArray arr = obj.getJSONArray("resp");
 			                // One writable database serves every insert of the page and is closed
 			                // once they are done.
 			                SQLiteDatabase  db  = dbHelper.getWritableDatabase();
 			             
 			                int total = arr.length();
 			                for (int i=0; i < total; i++) {
 			                	JSONObject o = arr.getJSONObject(i);
 			                	dbHelper.insertStockItem(o,stockTab,db,uploadDate);
 			                }			                
 			                db.close();
 			            }
 					} catch (JSONException e) {
 						// A stockTab of 0 stops the update at the offset==0 check, whatever tab
 						// was being fetched.
 						offset= 0;
 						stockTab=0;
 					}
 				} else {
 					offset= 0;
 					stockTab=0;
 				}
 			} else {
 				offset= 0;
				stockTab=0;
 			}
 			if (offset==0) {
 				if (stockTab == 1) {
 					 stockTab = 2;
 					 new StockUpdateTask(false).execute();
 					 String msg = (stockTab==1?"atualizando BIG estoque (":"atualizando MMC estoque (")+offset+")";
 					 progressDialog.setMessage(msg);
 					return;
 	    	 	}
 				// Reached only when the last tab is finished or a response failed. Only here is
 				// progress hidden and the upload dates refreshed.
 				hideProgress();
 				bigUpdatedText.setText("BIG atualizado em: "+dbHelper.getUploadDate(1));
 				mmcUpdatedText.setText("MMC atualizado em: "+dbHelper.getUploadDate(2));
 			} else {
 				new StockUpdateTask(false).execute();
 				String msg = (stockTab==1?"atualizando BIG estoque (":"atualizando MMC estoque (")+offset+")";
				progressDialog.setMessage(msg);
 			}
 		}
 	}

 	
 	public void loadClients() {
		// back nulls the list while a refresh may still be running
		if (clients==null) return;
		clients.clear();
		clientAdapter.notifyDataSetChanged();
		// The adapter reads these visit and note maps when drawing rows, so they are emptied and
		// then replaced before the client rows are added.
		if (clientAdapter.visits!=null) {
			clientAdapter.visits.clear();
		}
		if (clientAdapter.observations!=null) {
			clientAdapter.observations.clear();
		}

		final ArrayList<Client> data = dbHelper.getClients();
		final Map<String,Visit> d2 = dbHelper.getUpcomingVisits();			
		final Map<String,ObservationRecord> d3 = dbHelper.getUpcomingVisitNotes();			
				
		clientAdapter.visits = d2;
		clientAdapter.observations = d3;
		
		if (data!=null) {
			int total= data.size();
			for (int i=0;i<total;i++) {
				clients.add(data.get(i));
				clientAdapter.notifyDataSetChanged();
			}
			clientList.setSelection(0);
		}
		
	}
 	
 	private class ClientSyncTask extends AsyncTask<String, Void, String> {
 		public ClientSyncTask() {}

 		protected String doInBackground(String... urls) {
 			ServerApi api = new ServerApi();
 			String response = api.requestClients(userName, password);
 			return response;
 		}
 		
 		/**
 		 * The clientes table is cleared only after the response parses as JSON, so an empty or
 		 * unparsable reply keeps the old clients. VisitSyncTask runs next either way, which keeps
 		 * the sync order fixed.
 		 */
 		protected void onPostExecute(String result) {
 			if ((result!=null)) {
 				if (result.length()>0) {
 					try {
 						JSONObject obj = new JSONObject(result);
 						dbHelper.clearTable("clientes");
 						if (obj.has("resp")) {
 							JSONArray arr = obj.getJSONArray("resp");
 			                SQLiteDatabase  db  = dbHelper.getWritableDatabase();
 			             
 			                int total = arr.length();
 			                for (int i=0; i < total; i++) {
 			                	JSONObject o = arr.getJSONObject(i);
 			                	dbHelper.insertClient(o,db);
 			                }
 			                
 			                db.close();
 			            }
 					} catch (JSONException e) {
 						e.printStackTrace();
 					}
 				}
 			}
 			new VisitSyncTask().execute("");
 		}
 	}

 	private class VisitSyncTask extends AsyncTask<String, Void, String> {
 		public VisitSyncTask() {}

 		protected String doInBackground(String... urls) {
 			ServerApi api = new ServerApi();
 			String response = api.requestVisits(userName, password);
 			return response;
 		}
 		
 		/**
 		 * Same pattern for the visitas table, followed by ObservationSyncTask.
 		 */
 		protected void onPostExecute(String result) {
 			if ((result!=null)) {
 				if (result.length()>0) {
 					try {
 						JSONObject obj = new JSONObject(result);
 						dbHelper.clearTable("visitas");
 						if (obj.has("resp")) {
 							JSONArray arr = obj.getJSONArray("resp");
 			                SQLiteDatabase  db  = dbHelper.getWritableDatabase();
 			             
 			                int total = arr.length();
 			                for (int i=0; i < total; i++) {
 			                	JSONObject o = arr.getJSONObject(i);
 			                	dbHelper.insertVisit(o,db);
 			                }
 			                
 			                db.close();
 			            }
 					} catch (JSONException e) {
 						e.printStackTrace();
 					}
 				}
 			}
			new ObservationSyncTask().execute("");
 		}
 	}

 	
 	private class ObservationSyncTask extends AsyncTask<String, Void, String> {
 		public ObservationSyncTask() {}

 		protected String doInBackground(String... urls) {
 			ServerApi api = new ServerApi();
 			String response = api.requestObservations(userName, password);
 			return response;
 		}
 		
 		/**
 		 * Same pattern for obs_visita. This is the last sync step, so it hides the progress opened
 		 * by the update button and runs RefreshTask to reload the list.
 		 */
 		protected void onPostExecute(String result) {
 			
 			if ((result!=null)) {
 				if (result.length()>0) {
 					try {
 						JSONObject obj = new JSONObject(result);
 						dbHelper.clearTable("obs_visita");
 						if (obj.has("resp")) {
 							JSONArray arr = obj.getJSONArray("resp");
 			                SQLiteDatabase  db  = dbHelper.getWritableDatabase();
 			             
 			                int total = arr.length();
 			                for (int i=0; i < total; i++) {
 			                	JSONObject o = arr.getJSONObject(i);
 			                	dbHelper.insertVisitNote(o,db,"0");
 			                }
 			                
 			                db.close();
 			            }
 					} catch (JSONException e) {
 						e.printStackTrace();
 					}
 				}
 			}
			hideProgress();
 			new RefreshTask().execute("");
 		}
 	}

 	// [CHECK ONLINE BLOCK]--------------------------------------------------
 	public final boolean isOnline() {
 	    // Checks only the reported state of the active network: one must exist and be both
 	    // available and connected. No request is made.
 	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
 	    return (( cm.getActiveNetworkInfo() != null ) && ( cm.getActiveNetworkInfo().isAvailable() ) && ( cm.getActiveNetworkInfo().isConnected() ));
 	}
 	// [/ CHECK ONLINE BLOCK]--------------------------------------------------


 	//  [ACTIVITY LYFE CYCLE] ------------------------------------------------------------------------------------------------
 	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		
 		// The title feature has to be requested before any content view is set.
 		requestWindowFeature(Window.FEATURE_NO_TITLE);
 		
 		// Stays an empty two-slot array until StartupTask replaces it with the stored values.
 		credentials = new String[2];		
 		// start at the Monday of the current week (the next one on Sundays)
 		calendar = Calendar.getInstance();  		
 		// Starts on the Monday of the current week, or of the next week when today is Sunday.
 		alignToMonday();

 	    // Every later screen follows from StartupTask, through the login dialog and LoginTask.
 	    new StartupTask().execute("");
 	}
 	
 	@Override
 	protected void onDestroy() {
 		// Besides the system, the menu close button, the first login's Cancel and back on the menu
 		// call this directly. finish then closes the activity.
 		System.gc();
 		super.onDestroy();
    	super.finish();
 	}
 	
 	@Override
	protected void onResume() {
		super.onResume();
	}

 	@Override
 	protected void onStop() {
 		super.onStop();
 	}
 	
 	@Override
 	public void onBackPressed() {
 		// On the menu, back ends the activity. On a content screen it empties and nulls the lists
 		// and adapters before NavigationTask(0) returns to the menu. A late search or refresh then
 		// finds null and returns early.
 		if (this.screenState == 1) {
 			onDestroy();
 		} else if (this.screenState == 2) {
 			
 			if (products!=null) {
 	 			products.clear();
 	 			productAdapter.notifyDataSetChanged();	
 			}
 			productAdapter = null;
 			products=null;
 			
 			if (clients!=null) {
 				clients.clear();
 	 			clientAdapter.notifyDataSetChanged();
 			}
 			clientAdapter = null;
 			clients=null;
 			
 			new NavigationTask(0).execute("");
 		}	
 	}
	// [/ACTIVITY LYFE CYCLE] ------------------------------------------------------------------------------------------------ 	
}
