/*
 * Drives start-up and login against the stub server under Robolectric. It covers first and later
 * launches of the welcome screen, the version check with its update dialog, the APK download
 * service and the hand-off to the installer, the guide pager, and SMS-code login with its failure
 * toasts. Tests step the main looper by hand, and helpers such as afterDelay and nextActivity wait
 * for work that worker threads post. Settings and session live in prefs and static fields, so each
 * test seeds what it needs with ranBefore or serviceStillRunning, and the before and after hooks
 * reset the download statics.
 */
package com.dorsatro.hdtaxi.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.dorsatro.hdtaxi.AppTestBase;
import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.app.BaseApplication;
import com.dorsatro.hdtaxi.app.Constant;
import com.dorsatro.hdtaxi.server.AfterLoginService;
import com.dorsatro.hdtaxi.server.VersionService;
import com.dorsatro.hdtaxi.util.VersionUpdateUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.*;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.List;
import java.util.regex.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

public class LaunchTest extends AppTestBase {
	/**
	 * The stub sends this number a code but refuses to log it in.
	 */
	private static final String DISABLED = "13900000009";
	/**
	 * One shadow of the main looper is shared by every step, so all tests advance the same clock.
	 */
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

	@Before
	public void resetDownload() {
		// These statics outlive a test in the same process, so each test starts with no download
		// in progress.
		VersionUpdateUtil.loading_process = 0;
		VersionUpdateUtil.opCode = 0;
	}

	@After
	public void endServiceLoop() {
		// ends VersionService's handler loop
		VersionUpdateUtil.loading_process = 100;
		// Idling runs the loop's pending message, which then sees 100 and stops posting.
		looper.idle();
	}

	@Test
	public void firstRunOpensGuideAndTheNextRunOpensLogin() throws Exception {
		// An APK left from an earlier download sits at the download path; the first launch has to
		// delete it.
		File old = apkFile();
		old.getParentFile().mkdirs();
		assertTrue(old.createNewFile());
		WelcomeActivity welcome = launch();
		// Start-up moves on one second after the welcome screen appears.
		afterDelay(1000);
		assertStarts(GuideActivity.class, nextActivity());
		assertTrue(welcome.isFinishing());
		assertFalse("old APK removed", old.exists());
		// The first run reports installing version 1 to the server.
		assertEquals(1, server.lastRequest("version/isInstall").getAsJsonObject("param").get("name").getAsInt());
		assertTrue(BaseApplication.mSpf.getBoolean(Constant.UserInfo.INITIALIZED, false));
		// These two prefs are what ranBefore seeds to make later tests behave like a second
		// launch.
		assertEquals(1, BaseApplication.mSpf.getInt("before_version", -1));

		// Now the prefs are initialized and there is no saved phone, so login opens instead of the
		// guide.
		launch();
		afterDelay(1000);
		assertStarts(LoginActivity.class, nextActivity());
	}

	@Test
	public void newerVersionIsOfferedAndLaterGoesOnWithStartUp() {
		// An earlier run with no saved phone skips the guide, so only the version check remains
		// before login.
		ranBefore("");
		// The stub now offers version 2, newer than the stored 1, so the update dialog appears.
		server.setVersion(2);
		launch();
		AlertDialog dialog = updateDialog();
		looper.idleFor(Duration.ofSeconds(5));
		// Five seconds pass with nothing opened: start-up waits on the dialog and not on a timer.
		assertNull("start-up waits for the answer", shadowOf(app).getNextStartedActivity());
		Button later = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("以后再说", later.getText().toString());
		later.performClick();
		looper.idle();
		assertFalse(dialog.isShowing());
		// Once the dialog is dismissed, start-up resumes after two seconds rather than one.
		afterDelay(2000);
		assertStarts(LoginActivity.class, nextActivity());
	}

	@Test
	public void updateNowDownloadsTheApkAndStartsTheInstaller() throws Exception {
		server.setVersion(2);
		WelcomeActivity welcome = launch();
		Button now = updateDialog().getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("马上更新", now.getText().toString());
		now.performClick();
		looper.idle();
		assertTrue(welcome.isFinishing());
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(VersionService.class.getName(), start.getComponent().getClassName());
		// The download URL is the server base with the APK's path appended.
		assertEquals(server.baseUrl() + "apk/hdtaxi.apk", start.getStringExtra("downloadUrl"));
		looper.idleFor(Duration.ofSeconds(3));
		assertNull("start-up does not go on", shadowOf(app).getNextStartedActivity());

		// The service is only created here; onStart is called by hand below so the looper isn't
		// idled in between.
		VersionService service = Robolectric.buildService(VersionService.class, start).create().get();
		// on a device the app's files are private to it
		apkFile().getParentFile().mkdirs();
		// The file starts owner-only, so the OTHERS_READ check below can pass only if the service
		// widens the permissions.
		Files.createFile(apkFile().toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
		// onStart without the controller's idle, then one task at a time: the progress notification is short-lived
		service.onStart(start, 0);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		boolean notified = false;
		Intent install = null;
		long end = System.currentTimeMillis() + 15000;
		// One task runs per pass, and each pass checks the notification list, so the progress
		// notification is caught before it goes away. When the looper is idle, a short sleep lets
		// the download thread post its next task.
		while (install == null && System.currentTimeMillis() < end) {
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
			for (StatusBarNotification n : nm.getActiveNotifications()) {
				Notification shown = n.getNotification();
				// Once the flag is set it stays set: one ongoing notification with the version
				// layout is enough.
				notified |= (shown.flags & Notification.FLAG_ONGOING_EVENT) != 0
						&& shown.contentView.getLayoutId() == R.layout.notification_version;
			}
			install = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull("installer started", install);
		assertTrue("progress notification shown", notified);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apkFile()), install.getData());
		// The saved file must match the stub's APK byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/hdtaxi.apk")), Files.readAllBytes(apkFile().toPath()));
		// kept in the app's own files, where no other app can replace it; the installer may read it
		assertTrue(Files.getPosixFilePermissions(apkFile().toPath()).contains(PosixFilePermission.OTHERS_READ));
		looper.idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// After the final idle the service has stopped itself and taken its notification down.
		assertEquals("notification removed", 0, nm.getActiveNotifications().length);
	}

	@Test
	public void failedDownloadStopsWithAToastAndNoInstaller() {
		// The stub has no file at this path, so the download fails.
		Intent start = new Intent(app, VersionService.class).putExtra("downloadUrl", server.baseUrl() + "apk/missing.apk");
		VersionService service = Robolectric.buildService(VersionService.class, start).create().get();
		service.onStart(start, 0);
		waitFor("error toast", () -> ShadowToast.showedToast("更新程序下载出错"));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The failure leaves no notification behind.
		assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
	}

	@Test
	public void guidePagesMoveTheDotAndTheButtonOpensLogin() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = guide.findViewById(R.id.switchLayoutID);
		LinearLayout dots = guide.findViewById(R.id.linerLayoutID);
		// Five pages and five dots: one dot for each page.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(5, dots.getChildCount());
		assertDot(dots, 0);
		pager.setCurrentItem(2);
		// Paging straight to page 2 moves the white dot there.
		assertDot(dots, 2);
		// The first Button found in depth-first order is the guide's start button.
		Button start = findButton(guide.getWindow().getDecorView());
		assertEquals(guide.getString(R.string.but_guide), start.getText().toString());
		start.performClick();
		assertStarts(LoginActivity.class, shadowOf(guide).getNextStartedActivity());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void loginRefusesBadPhonesAndWrongCodes() {
		LoginActivity login = loginScreen();
		// Empty and malformed phones are refused by both buttons before any request is made.
		clickToast(login, "", R.id.but_validate, "", "手机号码不能为空");
		clickToast(login, "12345", R.id.but_validate, "", "手机号码格式不正确");
		clickToast(login, "", R.id.but_login, "123456", "手机号码不能为空");
		clickToast(login, "12345", R.id.but_login, "123456", "手机号码格式不正确");
		assertNull("no SMS sent", server.lastSms("12345"));
		clickToast(login, PHONE, R.id.but_login, "123456", "验证码不正确"); // no code asked for yet
		String code = requestCode(login, PHONE);
		clickToast(login, PHONE, R.id.but_login, "", "验证码不能为空");
		// Only the last of the six digits is changed, to a different digit: 123450 becomes 123451,
		// and any other final digit becomes 0.
		String wrong = code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0');
		clickToast(login, PHONE, R.id.but_login, wrong, "验证码不正确");
		looper.idle();
		// None of the refusals above reached the server's login path.
		assertNull("no login request", server.lastRequest("user/login"));
	}

	@Test
	public void smsCodeLogsInAndOpensTheMainScreen() {
		// A running service from an earlier session means login has to stop it before starting a
		// new one.
		serviceStillRunning();
		LoginActivity login = loginScreen();
		String code = requestCode(login, PHONE);
		Button resend = login.findViewById(R.id.but_validate);
		// The resend button counts down from 60 seconds and can't be clicked during the countdown.
		assertEquals("60秒后再试", resend.getText().toString());
		assertFalse(resend.isClickable());
		looper.idleFor(Duration.ofSeconds(10));
		assertEquals("50秒后再试", resend.getText().toString());
		looper.idleFor(Duration.ofSeconds(50));
		// After the full 60 seconds it reads its idle text again and can be clicked.
		assertEquals("获取验证码", resend.getText().toString());
		assertTrue(resend.isClickable());

		((EditText) login.findViewById(R.id.et_validate)).setText(code);
		login.findViewById(R.id.but_login).performClick();
		// The loading dialog is up while the login request runs on a worker thread.
		assertTrue("loading dialog", ShadowDialog.getLatestDialog().isShowing());
		Intent main = nextActivity();
		assertEquals(MainViewPagerActivity.class.getName(), main.getComponent().getClassName());
		// NEW_TASK together with CLEAR_TASK makes the main screen replace the whole back stack.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
		assertTrue(login.isFinishing());
		assertEquals(PHONE, BaseApplication.mSpf.getString(Constant.UserInfo.USERNAME, ""));
		assertLoggedInAs1();
		looper.idle();
		assertFalse("loading dialog closed", ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loginFailuresShowTheirToasts() throws Exception {
		LoginActivity login = loginScreen();
		String code = requestCode(login, DISABLED);
		clickToast(login, DISABLED, R.id.but_login, code, "登录失败");
		// The server URL keeps its trailing slash, like the stub's base URL, but its port has
		// nothing listening, so the request fails as a network error.
		BaseApplication.mSpf.edit().putString(Constant.Setting.SERVER_URL, deadUrl() + "/").commit();
		clickToast(login, DISABLED, R.id.but_login, code, "网络异常");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("", BaseApplication.mSpf.getString(Constant.UserInfo.USERNAME, ""));
		// After either failure, nothing about the user is kept and no service or screen is
		// started.
		assertNull(BaseApplication.user);
		// The SMS URL is set without a slash, as in the base setup, and a dead port there gives
		// the send-failure toast.
		BaseApplication.mSpf.edit().putString(Constant.Setting.SMS_URL, deadUrl()).commit();
		clickToast(login, PHONE, R.id.but_validate, "", "验证码下发失败");
	}

	@Test
	public void savedPhoneLogsInAutomatically() {
		ranBefore(PHONE);
		serviceStillRunning();
		WelcomeActivity welcome = launch();
		afterDelay(1000);
		assertEquals(MainViewPagerActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		// Auto-login sends the saved phone as the login name.
		assertEquals(PHONE, server.lastRequest("user/login").getAsJsonObject("param").get("name").getAsString());
		assertLoggedInAs1();
	}

	@Test
	public void launchFailuresShowTheirToasts() throws Exception {
		// A saved phone that the stub refuses falls back to the login screen with a toast, and no
		// service is started.
		ranBefore(DISABLED);
		launch();
		afterDelay(1000);
		assertStarts(LoginActivity.class, nextActivity());
		assertTrue(ShadowToast.showedToast("登录失败"));
		assertNull(BaseApplication.user);
		assertNull(shadowOf(app).getNextStartedService());

		BaseApplication.mSpf.edit().putString(Constant.Setting.SERVER_URL, deadUrl() + "/").commit();
		launch();
		// With the server unreachable, the version check fails first and shows the network toast.
		waitFor("network toast", () -> ShadowToast.showedToast("网络异常"));
		// start-up goes on: the saved phone's auto-login fails the same way and falls back to login
		afterDelay(1000);
		assertStarts(LoginActivity.class, nextActivity());
	}

	/**
	 * The download goes under the app's own files directory, the path the service writes to.
	 */
	private static File apkFile() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "hdtaxi_download/hdtaxi.apk");
	}

	/** The AfterLoginService of an earlier session still runs. */
	private void serviceStillRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, AfterLoginService.class);
		// The activity manager will report AfterLoginService as running.
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(info));
	}

	/** Prefs of an earlier run of this version, with the saved phone ("" for none). */
	private static void ranBefore(String phone) {
		// These are the values the first-run test saw written after a fresh launch.
		BaseApplication.mSpf.edit().putBoolean(Constant.UserInfo.INITIALIZED, true).putInt("before_version", 1)
				.putString(Constant.UserInfo.USERNAME, phone).commit();
	}

	private static WelcomeActivity launch() {
		// setup runs the activity through create, start and resume, as a launch would.
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	/** Waits for the delayed start-up step and runs it, checking nothing opens before ms. */
	private void afterDelay(long ms) {
		// Waits until the main looper has a task due later than now, which means the delayed step
		// has been posted.
		waitFor("delayed start-up", () -> looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
		// the clock may have moved a few frames since the post (dialog dismissal)
		long due = looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
		// The delay must fall in (ms - 100, ms]; for 1000 ms, a remaining 980 passes and 900
		// fails.
		assertTrue("start-up delay " + due, due > ms - 100 && due <= ms);
		// The clock stops 1 ms short so the check can run, then the last millisecond runs the
		// step.
		looper.idleFor(Duration.ofMillis(due - 1));
		assertNull("nothing opens before the delay", shadowOf(app).getNextStartedActivity());
		looper.idleFor(Duration.ofMillis(1));
	}

	private Intent nextActivity() {
		Intent[] started = new Intent[1];
		// The array carries the intent out of the lambda, which can only capture effectively final
		// locals.
		waitFor("a screen to open", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	private static void assertStarts(Class<?> screen, Intent intent) {
		assertNotNull("no screen opened", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	private AlertDialog updateDialog() {
		waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("新版本更新", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/** The earlier session's service was stopped and a new one started for user 1. */
	private void assertLoggedInAs1() {
		// The old session's service must have been stopped, and a new one started with user 1's id
		// and auth from the stub.
		assertEquals(AfterLoginService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AfterLoginService.class.getName(), service.getComponent().getClassName());
		assertEquals(1, service.getIntExtra("userId", -1));
		assertEquals("a1b2c3d4e5f60718", service.getStringExtra("auth"));
		assertEquals(1, BaseApplication.user.getUid());
		assertEquals(1, BaseApplication.mSpf.getInt(Constant.UserInfo.U_ID, -1));
		assertEquals("a1b2c3d4e5f60718", BaseApplication.mSpf.getString(Constant.UserInfo.AUTH, ""));
	}

	private static LoginActivity loginScreen() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Types phone and code, clicks the button and waits for the toast. */
	private static void clickToast(LoginActivity login, String phone, int button, String code, String toast) {
		((EditText) login.findViewById(R.id.et_username)).setText(phone);
		((EditText) login.findViewById(R.id.et_validate)).setText(code);
		// The wait passes once the latest toast shows the expected text.
		login.findViewById(button).performClick();
		waitFor("toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Asks for a code and reads it from the SMS, as the user would. */
	private String requestCode(LoginActivity login, String phone) {
		clickToast(login, phone, R.id.but_validate, "", "验证码已经成功下发，请注意查收");
		// The first six-digit run in the last SMS to that phone is the code.
		Matcher m = Pattern.compile("\\d{6}").matcher(server.lastSms(phone));
		assertTrue(m.find());
		return m.group();
	}

	private static String deadUrl() throws Exception {
		// The port is bound and then released when the block ends, so the URL names a port with
		// nothing listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	private static void assertDot(LinearLayout dots, int current) {
		for (int i = 0; i < dots.getChildCount(); i++) {
			// Each dot is identified by the drawable resource it was made from: white for the
			// current page, black for the rest.
			int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
			assertEquals(i == current ? R.drawable.guide_dot_white : R.drawable.guide_dot_black, res);
		}
	}

	private static Button findButton(View view) {
		Button found = view instanceof Button ? (Button) view : null;
		// The search is depth-first and stops at the first Button it finds; it returns null if
		// there is none.
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found = findButton(((ViewGroup) view).getChildAt(i));
		return found;
	}
}
