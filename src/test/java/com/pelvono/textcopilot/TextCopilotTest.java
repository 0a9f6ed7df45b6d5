/*
 * Drives the text-copilot activity through Robolectric the way a phone and its user would. The
 * tests cover recent recipients, contact picking, dictation with a delayed send, incoming texts,
 * the options menu, the about screen, ringer mode and shake detection. Before each test, phone()
 * fakes the platform services. start() then stores the recents and launches the activity. After
 * that, helpers act for the user and the system: pickContact and dictate answer the intents the
 * activity started, receiveText broadcasts raw SMS PDUs, menu selects options and shake feeds
 * accelerometer readings. Timed behaviour is checked by idling the main looper for set spans.
 */
package com.pelvono.textcopilot;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextCopilotTest
{
	/**
	 * The recipient's number in the dashed form kept in recents and returned by the Contacts
	 * provider; incoming PDUs carry only its digits.
	 */
	static final String ANN = "555-123-4567";

	/** The phone's contacts: contact 1 is Ann with one number, contact 2 is Bob with two. */
	public static class Contacts extends ContentProvider
	{
		/**
		 * Answers both lookups the activity makes. With no selection args it returns one contact
		 * row whose id is the URI's last segment, named Ann for id 1 and Bob for any other id.
		 * With args it treats args[0] as the contact id and returns that contact's numbers: one
		 * for id 1 and two otherwise.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			if (args == null)
			{
				MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
				contact.addRow(new Object[] { uri.getLastPathSegment(), uri.getLastPathSegment().equals("1") ? "Ann" : "Bob" });
				return contact;
			}
			MatrixCursor phones = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
			// Bob's two numbers come back in this order, so item 1 of the number dialog is the
			// second one.
			for (String number : args[0].equals("1") ? new String[] { ANN } : new String[] { "555-222-0001", "555-222-0002" })
				phones.addRow(new Object[] { number });
			return phones;
		}
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The application the activity runs in, so the preferences and registered receivers seen
	 * through it are the activity's own.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * Set by start(); tests drive pause and destroy through it.
	 */
	private ActivityController<textcpMain> controller;
	private textcpMain main;

	/**
	 * Runs before every test. The SMS-service proxy answers any call with 0, false, a fresh Binder
	 * or null, chosen by the method's return type.
	 */
	@Before
	public void phone()
	{
		// Every media source gets empty media info, so loading the activity's sounds succeeds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// Content queries on the contacts authority go to the Contacts class above.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// The activity is expected to register exactly one listener on this sensor.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Tests read the last sent multipart message, so it starts empty and a null proves nothing
		// was sent.
		sms().clearLastSentMultipartTextMessageParams();
		// the phone's SMS service, which SmsManager asks for the subscription when it divides a text
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false
						: method.getReturnType() == IBinder.class ? new Binder() : null));
	}

	/**
	 * Writes the recent names and numbers as comma-joined strings before launch, so the activity
	 * loads them as it is created. It then reports the speech engine ready, because texts are
	 * checked through what the engine speaks.
	 */
	private void start(String names, String numbers)
	{
		prefs().edit().putString("Contacts", names).putString("Numbers", numbers).commit();
		controller = Robolectric.buildActivity(textcpMain.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		main = controller.get();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	/**
	 * The store where the activity keeps its recents under the keys Contacts and Numbers.
	 */
	private SharedPreferences prefs()
	{
		return app.getSharedPreferences("FocustrateSettings", Context.MODE_PRIVATE);
	}

	/**
	 * Builds the row view at pos from the adapter and returns its text, which is either a recent
	 * or a conversation message depending on what the list shows.
	 */
	private String row(int pos)
	{
		return ((TextView) main.receivedList.getAdapter().getView(pos, null, main.receivedList)).getText().toString();
	}

	/**
	 * Takes the oldest activity start not yet consumed, so calls must follow the order of starts,
	 * and fails unless the action matches.
	 */
	private Intent nextStarted(String action)
	{
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		return intent;
	}

	/**
	 * Answers the pending pick with a URI ending in id, which the Contacts provider reads back as
	 * the contact id.
	 */
	private void pickContact(String id)
	{
		Intent pick = nextStarted(Intent.ACTION_PICK);
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
	}

	/**
	 * With a recipient chosen, a click on send is expected to start free-form recognition for one
	 * result; the reply hands back text as that single result.
	 */
	private void dictate(String text)
	{
		main.sendButton.performClick();
		Intent speech = nextStarted(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertEquals(1, speech.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		shadowOf(main).receiveResult(speech, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(text))));
	}

	private ShadowSmsManager sms()
	{
		return shadowOf(android.telephony.SmsManager.getDefault());
	}

	/**
	 * The last text the newest speech engine was asked to speak, or null if none.
	 */
	private String spoken()
	{
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	/** One GSM SMS-DELIVER PDU a part: no SMSC, the sender's digits as swapped BCD, UCS-2 text. */
	private void receiveText(String from, String... parts) throws Exception
	{
		// One PDU per part, all carried in one broadcast, as a multipart text arrives.
		Object[] pdus = new Object[parts.length];
		for (int p = 0; p < parts.length; p++)
		{
			ByteArrayOutputStream pdu = new ByteArrayOutputStream();
			// The byte holding from.length() counts digits, not bytes, so from must be digits
			// only.
			pdu.write(new byte[] { 0x00, 0x04, (byte) from.length(), (byte) 0x81 });
			// Packs two digits per byte with the second digit in the high nibble. For 5551234567
			// the bytes are 0x55, 0x15, 0x32, 0x54, 0x76, and an odd count fills the last high
			// nibble with 0xF.
			for (int i = 0; i < from.length(); i += 2)
				pdu.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | (from.charAt(i) - '0'));
			// Two bytes per character, so "see you soon" becomes 24 bytes.
			byte[] body = parts[p].getBytes("UTF-16BE");
			// The last byte of this header is the body length, so a part's bytes must fit in one
			// byte.
			pdu.write(new byte[] { 0x00, 0x08, 0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00, (byte) body.length });
			pdu.write(body);
			pdus[p] = pdu.toByteArray();
		}
		// The broadcast is queued; idling the main looper lets the activity's receiver handle it
		// before the caller checks.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", (Serializable) pdus));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Fills a fresh menu the way the activity builds it and selects item id, failing unless the
	 * activity reports the item handled.
	 */
	private void menu(int id)
	{
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertTrue(main.onOptionsItemSelected(menu.findItem(id)));
	}

	/**
	 * Sends one accelerometer reading, with each on all three axes, to every registered listener.
	 */
	private void shake(float each)
	{
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { each, each, each }).setTimestamp(1).build());
	}

	@Test
	public void mainScreenShowsRecentsAndRegistersItsParts()
	{
		// Two recents show as name : number rows, in stored order.
		start("Ann,Bob", ANN + ",555-222-0001");
		assertEquals("Send Text", main.sendButton.getText().toString());
		assertSame(main.resultText, main.findViewById(R.id.lblTextResult));
		assertEquals(2, main.receivedList.getCount());
		assertEquals("Ann : 555-123-4567", row(0));
		assertEquals("Bob : 555-222-0001", row(1));
		assertTrue(shadowOf((android.app.Application) app).hasReceiverForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")));
		for (int i = 0; i < 4; i++)
			assertNotNull(main.sounds[i]);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		// Destroying the activity must unregister both the SMS receiver and the sensor listener
		// that creation set up.
		controller.destroy();
		assertFalse(shadowOf((android.app.Application) app).hasReceiverForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")));
		assertEquals(0, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void contactWithOneNumberIsChosenAtOnce()
	{
		// With no recents, the send click is expected to ask for a contact first.
		start("", "");
		main.sendButton.performClick();
		pickContact("1");
		// A contact with a single number is taken at once, with no dialog, and saved as the only
		// recent.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Ann : 555-123-4567", main.getTitle().toString());
		assertEquals("Send Text", main.sendButton.getText().toString());
		assertEquals("Ann", prefs().getString("Contacts", null));
		assertEquals(ANN, prefs().getString("Numbers", null));
	}

	@Test
	public void contactWithSeveralNumbersAsksWhichOne_longPressPicksAtAnyTime()
	{
		start("Ann", ANN);
		main.receivedList.performItemClick(null, 0, 0);
		long down = SystemClock.uptimeMillis();
		// A down held for one looper second before the up makes a long press on the result text,
		// which must start a new pick even with Ann already chosen.
		main.resultText.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		main.resultText.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		pickContact("2");
		// Bob has two numbers, so a dialog asks which one instead of starting another activity;
		// item 1 is 555-222-0002.
		assertNull(shadowOf(main).getNextStartedActivity());
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Pick a Number", dialog.getTitle().toString());
		dialog.clickOnItem(1);
		assertEquals("Bob : 555-222-0002", main.getTitle().toString());
		assertEquals("Bob,Ann", prefs().getString("Contacts", null));
	}

	@Test
	public void recentRowIsChosenMovedToTopAndListShowsConversation()
	{
		start("Ann,Bob", ANN + ",555-222-0001");
		// Row 1 is Bob. Choosing him moves him to the front of both stored lists, and the list
		// switches to his conversation, which has no messages yet.
		main.receivedList.performItemClick(null, 1, 0);
		assertEquals("Bob : 555-222-0001", main.getTitle().toString());
		assertEquals("Bob,Ann", prefs().getString("Contacts", null));
		assertEquals("555-222-0001," + ANN, prefs().getString("Numbers", null));
		assertEquals(0, main.receivedList.getCount());
	}

	@Test
	public void recentsSkipBlanksKeepTenWithoutRepeatsAndReload()
	{
		start("", "");
		// A blank number or a blank name is not recorded.
		main.selectRecipient("", "Nobody");
		main.selectRecipient("555-000-0000", "");
		assertEquals(0, main.contactNames.size());
		// Twelve recipients, P10 to P21, overflow the ten kept, so P10 and P11 drop out. Choosing
		// P15 again moves it to the front instead of repeating it.
		for (int i = 10; i < 22; i++)
			main.selectRecipient("555-000-00" + i, "P" + i);
		main.selectRecipient("555-000-0015", "P15");
		assertEquals(Arrays.asList("P15", "P21", "P20", "P19", "P18", "P17", "P16", "P14", "P13", "P12"), main.contactNames);
		assertEquals("555-000-0015", main.contactNumbers.get(0));
		// Commas in a number or name must not shift the stored lists: a fresh activity must read
		// back exactly the same names and numbers.
		main.selectRecipient("555-000-0001,2", "Doe, Jo");

		controller = Robolectric.buildActivity(textcpMain.class).setup();
		assertEquals(main.contactNames, controller.get().contactNames);
		assertEquals(main.contactNumbers, controller.get().contactNumbers);

		// Names now outnumber numbers; selecting with the lists out of step must leave both empty
		// and store an empty name list.
		main.contactNames.add("Ghost");
		main.selectRecipient(ANN, "Ann");
		assertEquals(0, main.contactNames.size() + main.contactNumbers.size());
		assertEquals("", prefs().getString("Contacts", null));
	}

	@Test
	public void dictatedTextIsReadBackAndSentOnTheSixthTick()
	{
		start("Ann", ANN);
		main.receivedList.performItemClick(null, 0, 0);
		dictate("on my way");
		assertEquals("on my way", main.resultText.getText().toString());
		assertEquals("on my way", spoken());
		assertEquals("Cancel Sending", main.sendButton.getText().toString());
		// Nothing is sent at 10 seconds, but by 12 the message has gone to Ann, the text colour
		// has changed and the button reads Send Text again.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertNull(sms().getLastSentMultipartTextMessageParams());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(ANN, sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(Arrays.asList("on my way"), sms().getLastSentMultipartTextMessageParams().getParts());
		assertEquals(0xFF00C000, main.resultText.getCurrentTextColor());
		assertEquals("Send Text", main.sendButton.getText().toString());

		// Two hundred digits are more than one SMS holds, so the manager divides them into two
		// parts that join back to the text.
		String longText = "0123456789".repeat(20);
		dictate(longText);
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		assertEquals(2, sms().getLastSentMultipartTextMessageParams().getParts().size());
		assertEquals(longText, String.join("", sms().getLastSentMultipartTextMessageParams().getParts()));
	}

	@Test
	public void noRecogniserGivesTheToast()
	{
		start("Ann", ANN);
		main.receivedList.performItemClick(null, 0, 0);
		// Starting an intent that no installed activity resolves now fails, so tapping the result
		// text to dictate meets the missing recogniser.
		shadowOf((android.app.Application) app).checkActivities(true);
		main.resultText.performClick();
		assertEquals("Voice Reccognition is not installed. Contact Phone Provider.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelStopsTheCountdownAndSendsNothing()
	{
		start("Ann", ANN);
		main.receivedList.performItemClick(null, 0, 0);
		dictate("never mind");
		// Clicking during the countdown cancels it and plays the fourth sound; 30 more seconds
		// pass without a send.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		main.sendButton.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(main.sounds[3]).getState());
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertNull(sms().getLastSentMultipartTextMessageParams());
		assertEquals("Send Text", main.sendButton.getText().toString());
	}

	@Test
	public void textFromTheRecipientIsReadAndListed() throws Exception
	{
		start("Ann", ANN);
		main.receivedList.performItemClick(null, 0, 0);
		// The sender's digits match Ann's dashed number, so the text is spoken and listed.
		receiveText("5551234567", "see you soon");
		assertEquals("see you soon", spoken());
		assertEquals(1, main.receivedList.getCount());
		assertEquals("see you soon", row(0));
		// Two PDUs in one broadcast are joined into one message.
		receiveText("5551234567", "first part, ", "last part");
		assertEquals("first part, last part", spoken());
		assertEquals("first part, last part", row(1));
	}

	@Test
	public void textsMatchANumberWithoutDashesAndIgnoreOthers() throws Exception
	{
		// Here the stored number has no dashes, and incoming digits must still match it.
		start("Bob", "5552220001");
		main.receivedList.performItemClick(null, 0, 0);
		receiveText("5559990000", "wrong number");
		assertNull(spoken());
		assertEquals(0, main.messages.size());
		receiveText("5552220001", "hello");
		assertEquals(Arrays.asList("hello"), main.messages);
	}

	@Test
	public void optionsMenuForgetsTheContactAndOpensAboutHelpAndQuit()
	{
		start("Ann", ANN);
		main.receivedList.performItemClick(null, 0, 0);
		dictate("wrong person");
		// Item 0 clears the recipient and starts a new pick; the countdown begun by the dictation
		// must not send afterwards.
		menu(0);
		assertEquals("", main.phoneNumber);
		nextStarted(Intent.ACTION_PICK);
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		assertNull(sms().getLastSentMultipartTextMessageParams());
		// Item 5 opens the about screen, item 6 views the help page and item 1 finishes the
		// activity.
		menu(5);
		assertEquals(CicsspyMiniAbout.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		menu(6);
		assertEquals("http://vendor.example/support/documentation/focustrate/Welcome.htm", nextStarted(Intent.ACTION_VIEW).getDataString());
		menu(1);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aboutScreenShowsVersionAndLinks()
	{
		start("", "");
		menu(5);
		// Launches the about screen with the same intent the menu started.
		Activity about = Robolectric.buildActivity(CicsspyMiniAbout.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("com.pelvono.textcopilot  version 1.0", ((TextView) about.findViewById(R.id.txtAboutVersionInfo)).getText().toString());
		assertEquals("http://vendor.example/", link(about, R.id.txtAboutWebLink));
		assertEquals("market://details?id=com.pelvono.textcopilot", link(about, R.id.lblAndroidMarket));
	}

	/**
	 * Returns the target of the first URLSpan in the view's text, so the text must be Spanned with
	 * at least one link.
	 */
	private static String link(Activity about, int id)
	{
		Spanned text = (Spanned) ((TextView) about.findViewById(id)).getText();
		return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
	}

	@Test
	public void ringerVibratesWhileInFront()
	{
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Normal is set first so that both the switch to vibrate on start and the return on pause
		// can be seen.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		start("", "");
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		controller.pause();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	@Config(instrumentedPackages = "com.pelvono.textcopilot")
	public void fastChangeOverThreeSecondsIsAShake()
	{
		start("", "");
		// After four idle seconds, a reading of 0 followed 3.5 seconds later by 300 on each axis
		// must count as a shake and toast its speed.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		shake(0);
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		shake(300);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("shake detected w/ speed: "));
	}

	@Test
	@Config(instrumentedPackages = "com.pelvono.textcopilot")
	public void shakeIgnoresReadingsUnderThreeSecondsApartAndSlowChanges()
	{
		start("", "");
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		shake(0);
		// The 300 reading comes only one second after the 0 and must not count, and the 100
		// reading 3.5 seconds later must not either, so no toast appears.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		shake(300);
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		shake(100);
		assertNull(ShadowToast.getLatestToast());
	}
}
