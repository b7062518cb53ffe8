/*
 * Drives MainActivity with text actions instead of touches. Every action goes through
 * performClick, setText or onBackPressed on a view found by resource name, so touch events, focus
 * and the keyboard never occur. Time on the main looper moves only when settle advances it. The
 * tests use start, act, settle, find and rowText directly, while main and run read actions from
 * standard input.
 */
package sisrep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import doug.nasc.multas.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start's console, a stand-in for the Android host: starts the server stand-in, then
 * MainActivity under Robolectric, and reads one action a line from standard input:
 * type ID TEXT, click ID, positive, negative, row LISTID N [ID], back, show. After each one it
 * lets the background tasks and the main looper run until nothing is pending and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Console
{
	static final AtomicInteger running = new AtomicInteger();
	static final ExecutorService background = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "AsyncTask");
		thread.setDaemon(true);
		return thread;
	});
	static int toasts;

	public static void main(String[] args) throws Exception
	{
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Server server = Server.start(0);
		System.setProperty("sisrep.server", server.url());
		System.out.println("stand-in server at " + server.url());
		Result result = new JUnitCore().run(Console.class);
		for (Failure failure : result.getFailures())
		{
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		MainActivity activity = start();
		print(activity);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while (!activity.isFinishing() && (line = in.readLine()) != null)
		{
			if (line.trim().isEmpty())
			{
				continue;
			}
			System.out.println("> " + line.trim());
			try
			{
				act(activity, line.trim());
			}
			catch (RuntimeException e)
			{
				System.out.println("! " + e.getMessage());
			}
			settle();
			print(activity);
		}
	}

	/** Starts MainActivity as the launcher does and lets it settle. */
	public static MainActivity start() throws InterruptedException
	{
		// AsyncTasks run one at a time, as with AsyncTask's own executor, and are counted for settle
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			background.execute(() -> {
				try
				{
					task.run();
				}
				finally
				{
					running.decrementAndGet();
				}
			});
		});
		toasts = 0;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Runs the main looper, moving the clock, until no background task runs and nothing is due. */
	public static void settle() throws InterruptedException
	{
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		do
		{
			// Each round moves the main looper's clock by 50 ms, unlike a device where time moves
			// by itself, so a delayed post such as the search pause runs only after enough rounds.
			main.idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		while (running.get() > 0 || !main.isIdle());
	}

	public static void act(Activity activity, String line)
	{
		String[] w = line.split(" ", 3);
		switch (w[0])
		{
			case "type":
				((TextView) find(activity, w[1])).setText(w.length > 2 ? w[2] : "");
				break;
			case "click":
				find(activity, w[1]).performClick();
				break;
			case "positive":
			case "negative":
				alert().getButton(w[0].equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
				break;
			case "row":
				w = line.split(" ");
				ListView list = (ListView) find(activity, w[1]);
				int n = Integer.parseInt(w[2]);
				View row = row(list, n);
				if (w.length > 3)
				{
					row.findViewById(id(activity, w[3])).performClick();
				}
				else if (row.hasOnClickListeners())
				{
					row.performClick();
				}
				else
				{
					list.performItemClick(row, n, list.getAdapter().getItemId(n));
				}
				break;
			case "back":
				List<Dialog> dialogs = showing();
				if (dialogs.isEmpty())
				{
					activity.onBackPressed();
				}
				else
				{
					dialogs.get(dialogs.size() - 1).onBackPressed();
				}
				break;
			case "show":
				break;
			default:
				throw new IllegalArgumentException("unknown action " + w[0]);
		}
	}

	public static void print(Activity activity)
	{
		System.out.println("== screen");
		dump(activity.getWindow().getDecorView());
		for (Dialog dialog : showing())
		{
			System.out.println("== dialog");
			dump(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.shownToastCount() > toasts)
		{
			toasts = ShadowToast.shownToastCount();
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (activity.isFinishing())
		{
			System.out.println("== the activity has finished");
		}
	}

	static void dump(View v)
	{
		if (v.getVisibility() != View.VISIBLE)
		{
			return;
		}
		String name = name(v);
		if (v instanceof ListView)
		{
			ListView list = (ListView) v;
			int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
			System.out.println("  " + name + ": " + count + " rows");
			for (int i = 0; i < count; i++)
			{
				System.out.println("    [" + i + "] " + rowText(list, i));
			}
		}
		else if (v instanceof CompoundButton)
		{
			System.out.println("  " + name + " [" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] " + ((CompoundButton) v).getText());
		}
		else if (v instanceof TextView)
		{
			CharSequence text = ((TextView) v).getText();
			if (text.length() > 0 || (v.getId() != View.NO_ID && !name.startsWith("android:")))
			{
				System.out.println("  " + name + ": " + text.toString().trim().replace("\n", "\n    "));
			}
		}
		else if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				dump(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	static void texts(View v, List<String> out)
	{
		if (v instanceof TextView)
		{
			out.add(name(v) + "=" + ((TextView) v).getText());
		}
		else if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The id=text pairs of the text views of row n of the list. */
	public static String rowText(ListView list, int n)
	{
		List<String> cells = new ArrayList<>();
		texts(row(list, n), cells);
		return String.join(" | ", cells);
	}

	/** Row n of the list: its view on the screen, else the one its adapter makes. */
	static View row(ListView list, int n)
	{
		int child = n - list.getFirstVisiblePosition();
		return child >= 0 && child < list.getChildCount() ? list.getChildAt(child) : list.getAdapter().getView(n, null, list);
	}

	static String name(View v)
	{
		if (v.getId() == View.NO_ID)
		{
			return "-";
		}
		try
		{
			String pkg = v.getResources().getResourcePackageName(v.getId());
			return (pkg.equals("android") ? "android:" : "") + v.getResources().getResourceEntryName(v.getId());
		}
		catch (RuntimeException e)
		{
			return "#" + v.getId();
		}
	}

	static int id(Activity activity, String name)
	{
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		if (id == 0)
		{
			id = activity.getResources().getIdentifier(name, "id", "android");
		}
		if (id == 0)
		{
			throw new IllegalArgumentException("no id " + name);
		}
		return id;
	}

	/** The view with that id in the newest showing dialog that has it, else in the activity. */
	public static View find(Activity activity, String name)
	{
		int id = id(activity, name);
		List<Dialog> dialogs = showing();
		for (int i = dialogs.size() - 1; i >= 0; i--)
		{
			View v = dialogs.get(i).findViewById(id);
			if (v != null)
			{
				return v;
			}
		}
		View v = activity.findViewById(id);
		if (v == null)
		{
			throw new IllegalArgumentException("no view " + name + " on the screen");
		}
		return v;
	}

	static List<Dialog> showing()
	{
		List<Dialog> dialogs = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (dialog.isShowing() && !dialogs.contains(dialog))
			{
				dialogs.add(dialog);
			}
		}
		return dialogs;
	}

	static AlertDialog alert()
	{
		List<Dialog> dialogs = showing();
		for (int i = dialogs.size() - 1; i >= 0; i--)
		{
			if (dialogs.get(i) instanceof AlertDialog)
			{
				return (AlertDialog) dialogs.get(i);
			}
		}
		throw new IllegalArgumentException("no alert dialog");
	}
}
