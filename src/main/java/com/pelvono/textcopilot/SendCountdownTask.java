/*
 * Runs the countdown between recognizing speech and sending it by SMS, on textcpMain's handler.
 * Runs 1 to 5 beep, blink the button text and reschedule 2 s later, and run 6 sends spokenText to
 * phoneNumber. The first post comes after 100 ms, so the send happens about 10.1 s after
 * recognition.
 */
package com.pelvono.textcopilot;

import android.graphics.Color;
import android.os.SystemClock;
import android.telephony.SmsManager;

final class SendCountdownTask implements Runnable 
{
  private textcpMain main;
	
	SendCountdownTask(textcpMain inMain)
	{
		main = inMain;
	}
	
	public final void run() 
	{
		// A cancel does not reschedule, so the chain stops here; onActivityResult resets
		// blinkCount when the next countdown starts.
		if (main.cancelRequested)
		{
			main.cancelRequested = false;
			main.sending = false;
			main.sendButton.setText("Send Text");
			main.sendButton.setBackgroundResource(R.drawable.sendtext_full);
			main.sendButton.setTextColor(Color.WHITE);
		}
		else
		{
			main.blinkCount = main.blinkCount + 1;
			
			if (main.blinkCount > 5) //send text message
			{        
				SmsManager sm = SmsManager.getDefault();
						
				// divideMessage splits long text into SMS-sized parts so the multipart call can
				// send it; no sent or delivery intents are passed.
				sm.sendMultipartTextMessage(main.phoneNumber, null, sm.divideMessage(main.spokenText), null, null);
	         
	          main.resultText.setTextColor(0xFF00C000);
	          main.sending = false;
	          main.sendButton.setText("Send Text");
	          main.sendButton.setBackgroundResource(R.drawable.sendtext_full);
	          main.sendButton.setTextColor(Color.WHITE);
	          main.sounds[2].start();
	          main.blinkCount = 0;
			}
			else
			{
				main.handler.postAtTime(this, SystemClock.uptimeMillis() + 2000);
				main.sounds[1].start();
	
	
				// Odd counts turn the text red and even counts turn it white, so it blinks on each
				// 2 s beat.
				if ((main.blinkCount & 1) == 0)
		    	{
					main.sendButton.setTextColor(Color.WHITE);
		    	}
				else
				{
					main.sendButton.setTextColor(Color.RED);
				}
			}
		}
	}
}
