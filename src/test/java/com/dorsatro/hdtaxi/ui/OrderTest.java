/*
 * Drives the taxi order-list screen under Robolectric against the base class's test server. Each
 * test logs in, builds the list activity and waits for its adapter, then taps rows and dialogs. It
 * checks both the parameters of the outgoing request and the order the server stored. The helpers
 * share the activity and list fields, so open must run before row, click on a row, or greyed.
 * Requests answer asynchronously, and a new toast is the only sign that an answer came.
 */
package com.dorsatro.hdtaxi.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorsatro.hdtaxi.AppTestBase;
import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.app.Constant;
import com.dorsatro.hdtaxi.app.HttpServerApi;
import com.dorsatro.hdtaxi.model.HistoryOrder;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12-14: order history, appraisals and complaints. */
public class OrderTest extends AppTestBase {
	/**
	 * Set by open; row reads the list, and greyed resolves drawables through the activity.
	 */
	private TaxiOrderListActivity activity;
	private ListView list;

	/** Logs in as the phone and opens the order list; waits until it is loaded. */
	private void open(String phone) {
		login(phone);
		activity = Robolectric.buildActivity(TaxiOrderListActivity.class).setup().get();
		list = activity.findViewById(R.id.list_view);
		// The adapter is only set once the history request answers, so reading rows earlier would
		// find no adapter at all.
		waitFor("order list", () -> list.getAdapter() != null);
	}

	private View row(int i) {
		// Passing no recycled view builds a fresh row each time, so it reflects the adapter's data
		// at call time, for instance after an appraisal has marked the order.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static Dialog click(View root, int id) {
		root.findViewById(id).performClick();
		// Returns the most recent dialog whether or not this click opened one. If the result is
		// the same as a dialog taken earlier, no new dialog appeared.
		return ShadowDialog.getLatestDialog();
	}

	/** Taps OK and waits for the request's answer (a toast). */
	private static void ok(Dialog dialog) {
		// Counted before the tap, because success and refusal both end in a toast, and a rising
		// count is how the answer is detected.
		int toasts = ShadowToast.shownToastCount();
		dialog.findViewById(R.id.dialog_button_ok).performClick();
		waitFor("answer", () -> ShadowToast.shownToastCount() > toasts);
	}

	private JsonObject param(String path) {
		// Tests use this only after a request was sent; when none came, lastRequest gives null, as
		// the assertNull checks show.
		return server.lastRequest(path).getAsJsonObject("param");
	}

	/** The button has the grey background (bindView's setClickable(false) is undone by its setOnClickListener). */
	private boolean greyed(View button) {
		// Compares constant states, because each getDrawable call returns a new Drawable object
		// and identity would never match.
		return button.getBackground().getConstantState()
				.equals(activity.getDrawable(R.drawable.dialog_ok_no).getConstantState());
	}

	@Test
	public void historyListsOrdersLocatesFirstTaxiAndDialsDriver() {
		open(PHONE);
		// The seeded account has two orders, and the first row is the newer one.
		assertEquals(2, list.getAdapter().getCount());
		View first = row(0), second = row(1);
		assertEquals("京B10004", text(first, R.id.tv_vl_registrationNO));
		assertEquals("13611110004", text(first, R.id.tv_vl_phone));
		assertEquals("北京市东城区王府井大街", text(first, R.id.tv_vl_address));
		assertEquals("2026-11-30 09:10:00", text(first, R.id.tv_vl_time));
		assertEquals("京B10001", text(second, R.id.tv_vl_registrationNO));
		// Only the first row offers locating; the second row hides the button.
		assertEquals(View.VISIBLE, first.findViewById(R.id.but_location).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.but_location).getVisibility());

		click(first, R.id.but_location);
		Intent locate = shadowOf(activity).getNextStartedActivity();
		assertEquals(TaxiLocationActivity.class.getName(), locate.getComponent().getClassName());
		// The row's whole HistoryOrder travels as a Serializable extra, so the locate screen gets
		// the vehicle id from it.
		assertEquals("4", ((HistoryOrder) locate.getSerializableExtra("taxi_location")).getVehicleID());

		// Tapping the number opens a confirm dialog that names it, rather than dialling at once.
		Dialog dial = click(second, R.id.tv_vl_phone);
		assertTrue(dial.isShowing());
		assertTrue(text(dial.getWindow().getDecorView(), R.id.dialog_content).contains("13611110001"));
		dial.findViewById(R.id.dialog_button_ok).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		// ACTION_DIAL only opens the dialer with the number filled in and places no call.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:13611110001", call.getDataString());
		assertFalse(dial.isShowing());
	}

	@Test
	public void noOrdersShowsNoDataAndTapReloadsNewOrder() {
		// A phone with no orders yet, so the history comes back empty.
		String phone = "13800000002";
		open(phone);
		TextView noData = activity.findViewById(R.id.tv_no_data);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, noData.getVisibility());

		// Places an order straight through the API, behind the open screen's back, so only a
		// reload can show it.
		assertNotNull(HttpServerApi.callCarOne(LNG, LAT, 2, phone, "天安门", 1000));
		// Kept to detect the reload, because the reload sets a new adapter object rather than
		// changing the old one.
		Object before = list.getAdapter();
		noData.performClick();
		// The no-data view hides as soon as it is tapped, before the reload answers.
		assertEquals(View.GONE, noData.getVisibility());
		waitFor("reload", () -> list.getAdapter() != before);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("京B10002", text(row(0), R.id.tv_vl_registrationNO));
		assertEquals("天安门", text(row(0), R.id.tv_vl_address));
		assertEquals(View.GONE, noData.getVisibility());
	}

	@Test
	public void historyLoadFailureShowsNetworkError() {
		login(PHONE);
		// The server URL is changed after login to a local port that refuses connections, so the
		// history request fails.
		BaseApplication.mSpf.edit().putString(Constant.Setting.SERVER_URL, "http://127.0.0.1:1/").commit();
		activity = Robolectric.buildActivity(TaxiOrderListActivity.class).setup().get();
		waitFor("toast", () -> ShadowToast.shownToastCount() > 0);
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
		// On failure neither the adapter nor the no-data view is set, unlike the empty-history
		// case.
		assertNull(((ListView) activity.findViewById(R.id.list_view)).getAdapter());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_no_data).getVisibility());
	}

	@Test
	public void appraiseThirdStarWithTextIsRecordedAndOnlyOnce() {
		open(PHONE);
		// Order 1002 is not appraised yet, so its button starts with the normal background.
		assertFalse(greyed(row(0).findViewById(R.id.but_appraise)));
		Dialog dialog = click(row(0), R.id.but_appraise);
		assertTrue(dialog.isShowing());
		// Tapping the third star makes 3 the evaluation sent.
		dialog.findViewById(R.id.iv_service_3).performClick();
		((EditText) dialog.findViewById(R.id.appraise_content)).setText("司机很热情");
		ok(dialog);

		JsonObject p = param("order/appraiseDriver");
		// The request carries the row's order and driver ids (1002, D004), not only what the row
		// displays.
		assertEquals("1002", p.get("taskId").getAsString());
		assertEquals(3, p.get("evaluation").getAsInt());
		assertEquals("司机很热情", p.get("content").getAsString());
		assertEquals("D004", p.get("driverID").getAsString());
		JsonObject order = server.order("1002");
		assertEquals(3, order.get("evaluation").getAsInt());
		assertEquals("司机很热情", order.get("appraiseContent").getAsString());
		assertFalse(dialog.isShowing());
		View first = row(0);
		// The rebuilt row greys appraise but keeps complain open, because the two are tracked
		// apart.
		assertTrue(greyed(first.findViewById(R.id.but_appraise)));
		assertFalse(greyed(first.findViewById(R.id.but_complain)));

		// A second appraisal, and the seed's appraised order 1001, are refused without a dialog.
		Dialog latest = ShadowDialog.getLatestDialog();
		// The same latest dialog means none was opened; the refusal shows only as a toast.
		assertSame(latest, click(first, R.id.but_appraise));
		assertEquals("您已评价过该订单", ShadowToast.getTextOfLatestToast());
		// Reset so that the next toast check can only pass on a toast raised by the second click.
		ShadowToast.reset();
		assertSame(latest, click(row(1), R.id.but_appraise));
		assertEquals("您已评价过该订单", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appraiseStarsCancelResetAndServerRefusal() {
		open(PHONE);
		Dialog dialog = click(row(0), R.id.but_appraise);
		dialog.findViewById(R.id.iv_service_2).performClick();
		// After star 2 is tapped, star 2 uses the highlighted icon and star 3 the default one.
		View hl = dialog.findViewById(R.id.iv_service_2), def = dialog.findViewById(R.id.iv_service_3);
		assertEquals(activity.getDrawable(R.drawable.icon_evaluate_hl).getConstantState(), hl.getBackground().getConstantState());
		assertEquals(activity.getDrawable(R.drawable.icon_evaluate_def).getConstantState(), def.getBackground().getConstantState());
		dialog.findViewById(R.id.dialog_button_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertNull(server.lastRequest("order/appraiseDriver"));

		// Reopened, the dialog starts at five stars again.
		dialog = click(row(0), R.id.but_appraise);
		// No star is tapped on the reopened dialog, so its default of five is sent.
		ok(dialog);
		assertEquals(5, param("order/appraiseDriver").get("evaluation").getAsInt());
		assertEquals(5, server.order("1002").get("evaluation").getAsInt());

		// Appraised elsewhere after the list loaded: the server refuses, the row stays open.
		assertNotNull(HttpServerApi.callCarOne(LNG, LAT, 1, PHONE, "天安门", 1000));
		open(PHONE);
		// Appraised directly with 4, so the reopened list's copy of 1003 is stale.
		assertNotNull(HttpServerApi.setAppraiseDriver("1003", 4, "D001", ""));
		dialog = click(row(0), R.id.but_appraise);
		ok(dialog);
		assertEquals("评价失败", ShadowToast.getTextOfLatestToast());
		assertEquals(4, server.order("1003").get("evaluation").getAsInt());
		// After the refusal the dialog stays open and the row is not greyed.
		assertTrue(dialog.isShowing());
		assertFalse(greyed(row(0).findViewById(R.id.but_appraise)));
	}

	@Test
	public void complaintNeedsReasonThenIsRecordedAndOnlyOnce() {
		open(PHONE);
		Dialog dialog = click(row(0), R.id.but_complain);
		((EditText) dialog.findViewById(R.id.complain_content)).setText("绕路");
		// OK is tapped directly rather than through ok, because no request is sent and no answer
		// is awaited. Idling the main looper then lets the validation toast show.
		dialog.findViewById(R.id.dialog_button_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请选择投诉类型", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastRequest("order/complainDriver"));
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.reason_refuse).performClick();
		ok(dialog);
		JsonObject p = param("order/complainDriver");
		assertEquals("1002", p.get("taskId").getAsString());
		// reason_refuse is sent as code 1.
		assertEquals(1, p.get("reason").getAsInt());
		assertEquals("绕路", p.get("content").getAsString());
		assertEquals("D004", p.get("driverID").getAsString());
		assertEquals(1, server.order("1002").get("reason").getAsInt());
		assertEquals("绕路", server.order("1002").get("complainContent").getAsString());
		assertFalse(dialog.isShowing());
		assertTrue(greyed(row(0).findViewById(R.id.but_complain)));

		Dialog latest = ShadowDialog.getLatestDialog();
		assertSame(latest, click(row(0), R.id.but_complain));
		assertEquals("您已投诉过该订单", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void complaintReasonsMapToCodesAndRefusalShowsFailure() {
		open(PHONE);
		// Complained elsewhere after the list loaded: every try is refused, so the dialog stays open.
		assertNotNull(HttpServerApi.setComplainDriver("1002", 2, "", "D004"));
		Dialog dialog = click(row(0), R.id.but_complain);
		// Ordered by code: the button at index i sends reason code i, from 0 to 3.
		int[] ids = { R.id.reason_other, R.id.reason_refuse, R.id.reason_service, R.id.reason_sanitation };
		for (int code = 0; code < ids.length; code++) {
			dialog.findViewById(ids[code]).performClick();
			// The radio buttons sit in nested rows, so this checks that only the tapped one stays
			// checked.
			for (int id : ids) // one reason at a time across the nested rows
				assertEquals(id == ids[code], ((RadioButton) dialog.findViewById(id)).isChecked());
			ok(dialog);
			// Each refused try still sends a request, so the last request holds the code just
			// chosen.
			assertEquals(code, param("order/complainDriver").get("reason").getAsInt());
			assertEquals("投诉失败", ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		assertEquals(2, server.order("1002").get("reason").getAsInt());
		assertFalse(greyed(row(0).findViewById(R.id.but_complain)));
	}
}
