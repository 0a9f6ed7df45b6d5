/*
 * Main screen of a hands-free texting flow: the user picks a contact, speaks a message that is
 * recognized, read back and sent by SMS after a cancellable countdown, and incoming texts from
 * that contact are spoken and listed. phoneNumber sets the mode. When it is empty, beginSend opens
 * the contact picker and the list shows recent recipients; otherwise beginSend records speech and
 * the list shows messages. The listener, adapter, receiver and countdown classes share this
 * activity's package-visible fields. Recent recipients persist in shared preferences as two
 * comma-joined strings, and the ringer is set to vibrate while the activity is in front.
 */
package com.pelvono.textcopilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class textcpMain extends Activity implements SensorListener
{
	private Intent speechIntent = null;
	TextView resultText = null;
	private BroadcastReceiver smsReceiver = null;
	TextSpeaker speaker = null;
	/**
	 * Only indices 0 to 3 are loaded: 0 plays when speech input starts, 1 on each countdown beat,
	 * 2 after sending and 3 when a send is cancelled.
	 */
	MediaPlayer[] sounds = new MediaPlayer[12];	
	String phoneNumber = "";
	/**
	 * Message bodies received from the current recipient, appended by SmsReceiver in arrival
	 * order.
	 */
	ArrayList messages = new ArrayList();	
	Handler handler = new Handler();
	private long lastSpeechTime = 0;
	/**
	 * Countdown beats completed by SendCountdownTask; it sends once the count passes 5.
	 */
	int blinkCount = 0;
	String spokenText = "";
	/**
	 * sending is true from recognition until the text is sent or cancelled; cancelRequested tells
	 * the next countdown beat to stop instead of continuing.
	 */
	boolean sending = false;
	boolean cancelRequested = false;
	ListView receivedList;
	/**
	 * phoneNumber with its dashes removed; SmsReceiver matches senders against it.
	 */
	String strippedNumber = "";	
	private AudioManager audioManager = null;
	private int savedRingerMode = 0;
	/**
	 * Recent recipients, newest first and at most 10; names and numbers are parallel lists paired
	 * by index.
	 */
	ArrayList contactNames = new ArrayList();
	ArrayList contactNumbers = new ArrayList();
	Button sendButton;
	String contactName;
	/**
	 * Every phone number of the contact just picked; the chooser dialog lists them when there is
	 * more than one.
	 */
	ArrayList pickerNumbers = new ArrayList();
	private ArrayList allNumbers = new ArrayList();
	private SensorManager sensorManager;
	private float accelX;
	private float accelY;
	private float accelZ;
	private float prevAccelX;
	private float prevAccelY;
	private float prevAccelZ;
	/**
	 * Starts at -1 so the first accelerometer reading always passes the 3 s gap check.
	 */
	private long lastShakeTime = -1;	
		
	
	
	/**
	 * One shared countdown instance, so removeCallbacks can drop a pending beat before a new
	 * countdown is posted.
	 */
	private Runnable blinkRunnable = new SendCountdownTask(this);
		
	/**
	 * contactName is stored before the dialog opens because NumberPickListener reads it when a
	 * number is tapped; -1 means no item starts checked.
	 */
	private void showNumberChooser(String name)
	{
	    String[] items = new String[pickerNumbers.size()];
	    contactName = name;
	    
	    for (int i = 0; i < pickerNumbers.size(); i++)
	    	items[i] = pickerNumbers.get(i).toString();   
	    
	    //builds list for the dialog:
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    builder.setTitle("Pick a Number");
	    builder.setSingleChoiceItems(items, -1, new NumberPickListener(this));
		
	    builder.show();		
	}
	
	/**
	 * Rebuilds both buffers from the parallel lists and escapes each entry so it survives
	 * splitting on commas: % becomes %25 first, then a comma becomes %2C. For example "Lee, Ann"
	 * is stored as "Lee%2C Ann". Escaping % first keeps a literal "%2C" in a name from being read
	 * back as an escaped comma.
	 */
	private void joinLists(StringBuffer fullNames, StringBuffer fullNums)
	{		
		fullNames.setLength(0);
		fullNums.setLength(0);
		
		
		for (int i=0; i < contactNames.size(); i++)
		{
			fullNames.append(contactNames.get(i).toString().replace("%", "%25").replace(",", "%2C"));
			if (i != contactNames.size()-1)
				fullNames.append(",");
		}
		
		//now append numbers onto string to be saved:
		
		for (int i=0; i < contactNumbers.size(); i++)
		{
			fullNums.append(contactNumbers.get(i).toString().replace("%", "%25").replace(",", "%2C"));
			if (i != contactNumbers.size()-1)
				fullNums.append(",");
		}
	}
		
	/**
	 * Copies every character except '-', so "555-123-4567" becomes "5551234567"; spaces and
	 * parentheses stay.
	 */
	private static String stripDashes(String numString)
	{
		StringBuffer number = new StringBuffer(numString);
		StringBuffer newNum = new StringBuffer("");
		
		
		for (int i=0; i < number.length(); i++)
		{
			if (number.charAt(i) == '-')
			{
				//don't copy that char...!
			}
			else
			{
				newNum.append(number.charAt(i));
			}
		}
		return newNum.toString();
	}

	/**
	 * Writes both escaped strings to the private preference file under the keys that onCreate
	 * reads back; commit writes synchronously.
	 */
	private void saveRecipients()
	{
		StringBuffer fullNames = new StringBuffer("");
		StringBuffer fullNums  = new StringBuffer("");
		
		joinLists(fullNames, fullNums);
		  
		String newStr =  fullNames.toString();
		String numStr = fullNums.toString();

		SharedPreferences settings = getSharedPreferences("FocustrateSettings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Contacts", newStr);
        editor.putString("Numbers", numStr);
        editor.commit();               
	}
	
	/**
	 * Reverses joinLists: it splits each string on commas and unescapes %2C before %25, the
	 * opposite order of encoding. An empty stored string yields no elements, so a first launch
	 * leaves both lists empty.
	 */
	private void loadRecipients(String fullNames, String fullNums)
	{
	    //load into arrays:
		
		contactNames.clear();
		
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
		
        splitter.setString(fullNames);

        for (String element: splitter)
        {
        	contactNames.add(element.replace("%2C", ",").replace("%25", "%"));
        }
        
        contactNumbers.clear();
        
        splitter.setString(fullNums);
                
        for (String element: splitter)
        {
        	contactNumbers.add(element.replace("%2C", ",").replace("%25", "%"));
        }
	}
	
	/**
	 * Moves the given recipient to the front of the recent list, drops matching older entries,
	 * trims both lists to 10 and saves them.
	 */
	private void rememberRecipient(String name, String number)
	{
		//don't want to remember blank entries...
		if ((name.length() == 0) || (number.length() == 0))
			return;
		
		//fix numbers in array if they are off...
		if (contactNames.size() != contactNumbers.size())
		{
			contactNames.clear();
			contactNumbers.clear();
			saveRecipients();
			return;
		}
		
		//remove item if it's already recent:
		//if user re-selects recipient, will shift it to the top of array - the top is then the top of the displayed name list.
		for (int i=0; i < contactNames.size(); i++)
		{
			if ((contactNames.get(i).toString().contentEquals(name))  && 
			    (contactNumbers.get(i).toString().contentEquals(number)))	
			{
				contactNames.remove(i);
				contactNumbers.remove(i);				
			}
		}
		
		contactNames.add(0, name);
		contactNumbers.add(0, number);
		
		// Adding at index 0 and dropping the last entry keeps the newest 10; an 11th distinct
		// contact pushes out the oldest.
		if (contactNames.size() > 10)
			contactNames.remove(contactNames.size()-1);
		
		if (contactNumbers.size() > 10)
			contactNumbers.remove(contactNumbers.size()-1);
		
		saveRecipients();
		//now, at program start, we can load this back into our array:
	}
	
	/**
	 * Single action behind the send button, the result label and the message rows, chosen by
	 * state. With no recipient it opens the contact picker (request 1). If a countdown is pending
	 * it cancels it. Otherwise it starts speech recognition (request 0).
	 */
	final void beginSend()
	{
      if (phoneNumber.length() == 0)
      {
      	Intent intent =
      	     new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
         	 this.startActivityForResult(intent, 1);
      }
      else
      {
      	if (sending == true)
      	{
      		// This only sets the flag; the countdown task sees it on its next beat, up to 2 s
      		// later, and then restores the button.
      		cancelRequested = true;
        	sounds[3].start();
      	}
      	else
      	{	
	        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	        
	        sounds[0].start();
	        
	        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
	                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	        speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Yo - be safe dude");
	        speechIntent.putExtra(
	                RecognizerIntent.EXTRA_MAX_RESULTS, 1);
	        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH);
	    	// Catching any Exception here means a device with no recognizer shows the toast
	    	// instead of crashing.
	    	try {
	    	    startActivityForResult(speechIntent, 0);
	    	  } catch (Exception e) {
	    	    Toast.makeText(this, "Voice Reccognition is not installed. Contact Phone Provider.", Toast.LENGTH_LONG).show();
	    	  }
    	  
      	}
      }

	}
	
	/**
	 * Makes number the current recipient. It updates the title and button, clears old recognized
	 * text, records the recipient in the recent list and refreshes the list, which switches to
	 * message mode because phoneNumber is now non-empty.
	 */
	final void selectRecipient(String number, String name)
	{
		phoneNumber = number;
		
	    setTitle(name + " : " + phoneNumber);
	    // SmsReceiver compares senders against this stripped copy, so it has to change together
	    // with phoneNumber.
	    strippedNumber = stripDashes(phoneNumber);
	    sendButton.setText("Send Text");
	    sendButton.setBackgroundResource(R.drawable.sendtext_full);
	    resultText.setText("");		
	    rememberRecipient(name, phoneNumber);
	    ((HistoryAdapter)receivedList.getAdapter()).notifyDataSetChanged();
	}
	
	public void onAccuracyChanged(int sensor, int accuracy) 
	{
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		  // Request 1 is the contact picker. The returned contact URI is queried, and for each
		  // contact row all its phone numbers are fetched by CONTACT_ID into pickerNumbers.
		  if (requestCode == 1) 
		  {
			  if (resultCode == Activity.RESULT_OK) 
			  {
				  Cursor cursor = managedQuery(data.getData(), null, null, null, null);
				  
				  pickerNumbers.clear();
				  
				  while (cursor.moveToNext()) 
				  {
					  String contactId =  cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					  String nameContact = cursor.getString( cursor.getColumnIndexOrThrow(  ContactsContract.Contacts.DISPLAY_NAME));
				      Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
				      while (phones.moveToNext()) 
				      {
				    	 //add stuff to pickerList
				    	 String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));				    	 
				    	 pickerNumbers.add(number);  // One of them will be picked...				    	 				    	 

				    	 allNumbers.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				    }

				      phones.close();
				   
				      // Several numbers open the chooser dialog and a single number is selected
				      // directly; a contact with no numbers leaves the recipient unchanged.
				      if (pickerNumbers.size() > 1)
					  {
				    	showNumberChooser(nameContact);
					  }
				      else
				      if (pickerNumbers.size() == 1)
				      {
				 
				    	  selectRecipient(pickerNumbers.get(0).toString(), nameContact);
				      }
					  
				}
				   cursor.close();				
			  }
		  } 
		  else if (requestCode == 0) 
		  {
		    if (resultCode == RESULT_OK) 
		    {
		      // Request 0 is speech recognition. The result list's toString wraps the text in
		      // brackets, e.g. [call you later], so the first and last characters are removed to
		      // get the words.
		      ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(
		          RecognizerIntent.EXTRA_RESULTS);
		    		     
		      StringBuilder txt =  new StringBuilder( thingsYouSaid.toString() );
		      
		      txt =  txt.deleteCharAt(0);	//remove the [
		      txt =  txt.deleteCharAt(txt.length() - 1);	//remove the ]
		      
		      spokenText = txt.toString();
		      
		      resultText.setText(txt.toString());
			  resultText.setTextColor(Color.WHITE);
			  
			  // The text is read back so the user hears what will be sent before the countdown
			  // ends.
			  speaker.speak(txt.toString());
			  
			  lastSpeechTime = System.currentTimeMillis();
			  			  
			  // Removing any pending beat first keeps two countdown chains from running at once.
			  // The first beat comes after 100 ms, and sending and blinkCount are set before it
			  // can run because both happen on this thread.
			  handler.removeCallbacks(blinkRunnable);
              handler.postDelayed(blinkRunnable, 100);
              sendButton.setText("Cancel Sending");
              sendButton.setBackgroundResource(R.drawable.dont_send_full);
              
              
              sending = true;
              blinkCount = 0;
			  

		    }
		  }
		  super.onActivityResult(requestCode, resultCode, data);
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		speaker = new TextSpeaker(this);
		
		sendButton = (Button) findViewById(R.id.cmdSendText);
		resultText = (TextView)findViewById(R.id.lblTextResult);
		receivedList = (ListView)findViewById(R.id.lviewReceived);
		
	    // The adapter reads phoneNumber and the lists straight from this activity, so their
	    // current values decide what each redraw shows.
	    receivedList.setAdapter(new HistoryAdapter(this, this) );		  	  		  		  
				
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
      sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
      
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
      // Game rate delivers frequent readings, and onSensorChanged then uses at most one every 3 s.
      sensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
      
      
  	  SharedPreferences settings = getSharedPreferences("FocustrateSettings", MODE_PRIVATE);
	  
	  // Restores the recent recipients written by saveRecipients; the empty-string defaults give
	  // empty lists.
	  loadRecipients(settings.getString("Contacts", ""), settings.getString("Numbers", ""));
	  
      //onClick event listener for the big send button:
	  sendButton.setOnClickListener(new SendButtonListener(this));
	  
	  resultText.setOnClickListener(new ResultClickListener(this));
	  
	  receivedList.setOnItemClickListener(new ListItemClickListener(this));
	  
	  resultText.setOnLongClickListener(new ContactLongClickListener(this));
	  
	  IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
	  
	  smsReceiver = new SmsReceiver(this);
	  
      // Registered here and unregistered in onDestroy, so incoming texts are handled only while
      // this activity exists.
      this.registerReceiver(smsReceiver, filter);
      
      if (sounds[0] == null)
      {
    	  sounds[0] = MediaPlayer.create(this, R.raw.dingling);
    	  sounds[1] = MediaPlayer.create(this, R.raw.bleep);
    	  sounds[2] = MediaPlayer.create(this, R.raw.yes);
    	  sounds[3] = MediaPlayer.create(this, R.raw.buzz02);
      }
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, 0, Menu.NONE, "Contact").setIcon(android.R.drawable.ic_menu_edit);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.quit).setIcon(android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, 5, Menu.NONE, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, 6, Menu.NONE, R.string.help).setIcon(android.R.drawable.ic_menu_help);
				
		return true;		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		// Contact: this cancels any pending send and clears phoneNumber, so beginSend opens the
		// contact picker instead of recording.
		case 0:
			cancelRequested = sending;
			phoneNumber = "";		
			beginSend();			
			return true;
		case 1:
			finish();
			return true;
		case 2:
			return true;
		case 5:
			startActivity(new Intent(this, CicsspyMiniAbout.class));
			return true;
		case 6:
		{
            Uri uri = Uri.parse("http://vendor.example/support/documentation/focustrate/Welcome.htm");
            startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
			return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onDestroy()
	{
		// Undoes onCreate's registrations: the SMS receiver, the accelerometer listener and the
		// speech engine.
		unregisterReceiver(smsReceiver);
		sensorManager.unregisterListener(this);
		speaker.shutdown();
		super.onDestroy();
	}
	@Override
	protected void onPause() 
	{
		audioManager.setRingerMode(savedRingerMode);  
		super.onPause();
	}
	@Override
	protected void onResume() 	
	{
		// The current ringer mode is saved before switching to vibrate, and onPause restores it,
		// so vibrate lasts only while this screen is in front.
		savedRingerMode = audioManager.getRingerMode();
		audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);  		
		super.onResume();
	}	
	public void onSensorChanged(int sensor, float[] values)
	{
      
        
        // Samples the accelerometer at most once every 3 s and compares the sum of the three axes
        // with the previous sample.
        if (sensor != SensorManager.SENSOR_ACCELEROMETER) 
        {
            return;
        }
        
        
        long now = System.currentTimeMillis();

        if ((now - lastShakeTime) > 3000) 
        {
            long diffTime = (now - lastShakeTime);
            lastShakeTime = now;
                        
          accelX = values[SensorManager.DATA_X];
          accelY = values[SensorManager.DATA_Y];
          accelZ = values[SensorManager.DATA_Z];
          
          // speed is the change in summed acceleration per millisecond, times 10000. With a gap of
          // 3001 ms it exceeds 1800 only when that change exceeds about 540. The first sample
          // compares against previous values of 0.
          float speed = Math.abs(accelX+accelY+accelZ - prevAccelX - prevAccelY - prevAccelZ) / diffTime * 10000;
          
          if (speed > 1800)
          {
        	  Toast.makeText(this, "shake detected w/ speed: " + speed,
                    Toast.LENGTH_SHORT).show();
          }
          prevAccelX = accelX; 
          prevAccelY = accelY;
          prevAccelZ = accelZ;
              
      }
	}	
}
