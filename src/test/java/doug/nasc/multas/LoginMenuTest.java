/*
 * Drives MainActivity through Console actions against the test's server and checks what the screen
 * shows. The presence of btStart marks the menu, and toasts carry the errors.
 */
package doug.nasc.multas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bigtools.com.sisrep2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sisrep.Console;

/** Jobs 1 to 3: the start, the login and the menu. */
@RunWith(RobolectricTestRunner.class)
public class LoginMenuTest extends AppTest
{
	@Test
	public void startShowsEmptyLoginThenTheSavedUserWhoLogsInWithoutTheServer() throws Exception
	{
		MainActivity first = Console.start();
		assertEquals("", text(first, "txtUsername"));
		assertEquals("", text(first, "txtPassword"));
		run(first, "type txtUsername rep01", "type txtPassword 1234", "click btnLogin");
		assertNotNull(first.findViewById(R.id.btStart));

		// A second start fills the fields from the earlier successful login.
		MainActivity second = Console.start();
		assertEquals("rep01", text(second, "txtUsername"));
		assertEquals("1234", text(second, "txtPassword"));
		// With the server stopped, the saved pair still reaches the menu.
		server.stop();
		run(second, "click btnLogin");
		assertNotNull(second.findViewById(R.id.btStart));
	}

	@Test
	public void emptyFieldAsksForUserAndPassword() throws Exception
	{
		// An empty password alone is enough for the refusal toast.
		MainActivity activity = login("rep01", "");
		assertEquals("Coloque usuário e senha.", ShadowToast.getTextOfLatestToast());
		assertNull(activity.findViewById(R.id.btStart));
	}

	@Test
	public void refusedPairShowsToastAndNoMenu() throws Exception
	{
		MainActivity activity = login("rep01", "errada");
		// Exactly one toast is shown; the typed password stays in its field for another try.
		assertEquals(1, ShadowToast.shownToastCount());
		assertNull(activity.findViewById(R.id.btStart));
		assertEquals("errada", text(activity, "txtPassword"));
	}

	@Test
	public void cancelOnFirstLoginClosesTheApp() throws Exception
	{
		MainActivity activity = Console.start();
		run(activity, "click btnCancel");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuOpensScreensBackReturnsAndSobreTakesNewPassword() throws Exception
	{
		MainActivity activity = login("rep01", "1234");
		run(activity, "click btStart");
		assertNotNull(activity.findViewById(R.id.lv));
		run(activity, "back");
		assertNotNull(activity.findViewById(R.id.btStart));
		run(activity, "click btMapa");
		assertNotNull(activity.findViewById(R.id.lvCli));
		// Sobre reopens the login screen; logging in there shows the password toast and stays in
		// the app.
		run(activity, "back", "click btSobre", "type txtUsername rep01", "type txtPassword 1234", "click btnLogin");
		assertEquals("Senha atualizada com sisrep.", ShadowToast.getTextOfLatestToast());
		// Cancel from Sobre returns to the menu instead of closing, unlike at the start; back from
		// the menu then finishes.
		run(activity, "click btSobre", "click btnCancel");
		assertFalse(activity.isFinishing());
		run(activity, "back");
		assertTrue(activity.isFinishing());

		// A fresh login, so that btFechar is tried on a running activity.
		MainActivity second = login("rep01", "1234");
		run(second, "click btFechar");
		assertTrue(second.isFinishing());
	}
}
