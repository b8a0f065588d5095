/*
 * Tests the invite screen. It lists device contacts, marks those already registered on the back
 * end and lets the user send them friend requests. Contacts are shown sorted by name and contacts
 * with short numbers are left out. Tapping a contact that is not registered shows an invite
 * message, while tapping one that is registered asks to send a request. The search box filters the
 * list. A request still pending when the screen is destroyed must close its progress dialog and
 * show nothing once it finishes.
 */
package daniel.avila.localizator;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import api.rest.gson.volley.GsonRequestQueue;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class InviteTest extends AppTestBase {

	InviteActivity a;
	ListView list;

	/**
	 * Joins the name text of every adapter row. Each name view ends in a space, so the expected
	 * strings read "Ana bob Zoe ".
	 */
	String names() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewName)).getText());
		return s.toString();
	}

	/**
	 * Taps a row and returns the message of the alert dialog that the tap opened.
	 */
	String click(int position) {
		list.performItemClick(null, position, 0);
		return message();
	}

	static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test // check_contacts marks users, sorted list without short numbers, search, request; one still pending when the screen goes is dropped
	public void inviteContacts() throws Exception {
		db.setPreference("telephone", ME);
		phoneAt(ME, 40, -3);
		// Registers two of the contacts on the back end, so only Ana and Zoe count as users. "bob"
		// is not registered.
		post("register_gcm", "telephone", "+34600000002", "gcm_code", "g");
		post("register_gcm", "telephone", "+34600000005", "gcm_code", "g");
		addContact("Zoe", "600 000-005");
		addContact("bob", "600000003");
		addContact("Ana", "600000002");
		// The number "12 34.56" has six digits, so it is expected to be left out of the list.
		addContact("Tiny", "12 34.56");
		ActivityController<InviteActivity> c = Robolectric.buildActivity(InviteActivity.class).setup();
		a = c.get();
		list = (ListView) a.findViewById(R.id.listViewContacts);
		waitFor(() -> list.getAdapter() != null);
		// The sort ignores case, so "bob" falls between "Ana" and "Zoe".
		assertEquals("Ana bob Zoe ", names());
		assertEquals("bob " + a.getString(R.string.VCL_1), click(1));
		// Zoe is registered, so the prompt names her with her number in plain digits.
		assertEquals(a.getString(R.string.VCL_2) + ": Zoe (600000005)?", click(2));
		((SearchView) optionsMenu(a).getItem(0).getActionView()).setQuery("B", false);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("bob ", names());
		((SearchView) optionsMenu(a).getItem(0).getActionView()).setQuery("", false);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(a.getString(R.string.VCL_2) + ": Ana (600000002)?", click(0));
		press(BUTTON_NEGATIVE);
		// A request sent to Ana succeeds, and the test waits for the dialog that confirms it.
		waitFor(() -> a.getString(R.string.VCL_7).equals(message()));
		// Once Ana has accepted, a second request to her should produce the "already friends"
		// style message VCL_8.
		post("accept_friendship_request", "telephone", "+34600000002", "telephones", "[\"" + ME + "\"]");
		click(0);
		press(BUTTON_NEGATIVE);
		waitFor(() -> a.getString(R.string.VCL_8).equals(message()));
		server.stop();
		CountDownLatch answer = new CountDownLatch(1), finished = new CountDownLatch(1);
		HttpServer held = HttpServer.create(new InetSocketAddress(8088), 0);
		held.createContext("/", ex -> {
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		held.start();
		// The listener tells the test when Volley has finished the held request, whatever its
		// result.
		RequestQueue.RequestFinishedListener<Object> done = r -> finished.countDown();
		GsonRequestQueue.getRequestQueue(a).addRequestFinishedListener(done);
		click(0);
		press(BUTTON_NEGATIVE);
		Dialog progress = ShadowDialog.getLatestDialog();
		c.destroy();
		assertFalse(progress.isShowing());
		answer.countDown();
		waitFor(() -> finished.getCount() == 0);
		// After the request finishes no new dialog should appear, so the latest dialog is still
		// the closed progress dialog.
		assertSame(progress, ShadowDialog.getLatestDialog());
		// The listener is removed because the queue comes from getRequestQueue and may outlive
		// this test.
		GsonRequestQueue.getRequestQueue(a).removeRequestFinishedListener(done);
		held.stop(0);
	}
}
