/*
 * Gives every test a fresh server and points ServerApi.baseUrl at it through the sisrep.server
 * property. The helpers act on views by resource name and settle after each action.
 */
package doug.nasc.multas;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;

import sisrep.Console;
import sisrep.Server;

/** Starts the server stand-in for each test; the tests drive MainActivity with the start's console actions. */
public abstract class AppTest
{
	Server server;

	/** Also starts a new stand-in after a test stopped it: one with its data file's visits and notes only. */
	@Before
	public void startServer() throws Exception
	{
		server = Server.start(0);
		// Set again before each test, which undoes a test that pointed it elsewhere.
		System.setProperty("sisrep.server", server.url());
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	static void run(Activity activity, String... actions) throws InterruptedException
	{
		for (String action : actions)
		{
			Console.act(activity, action);
			Console.settle();
		}
	}

	static String text(Activity activity, String id)
	{
		return ((TextView) Console.find(activity, id)).getText().toString();
	}

	/**
	 * Types into both fields even when a value is empty, so login("rep01", "") leaves the password
	 * blank.
	 */
	static MainActivity login(String user, String password) throws InterruptedException
	{
		MainActivity activity = Console.start();
		run(activity, "type txtUsername " + user, "type txtPassword " + password, "click btnLogin");
		return activity;
	}
}
