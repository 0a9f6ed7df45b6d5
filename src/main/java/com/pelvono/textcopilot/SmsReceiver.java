/*
 * Listens for incoming SMS broadcasts while textcpMain is alive and keeps only the parts sent by
 * the current recipient. Each PDU in the "pdus" extra is decoded, its sender is compared with
 * strippedNumber, and matching bodies are joined in order. A matched message is spoken aloud,
 * appended to textcpMain.messages, and the list is scrolled to its newest row.
 */
package com.pelvono.textcopilot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

final class SmsReceiver extends BroadcastReceiver 
{
  private textcpMain main;
	
	SmsReceiver(textcpMain inMain)
	{
		main = inMain;
	}
	
	public final void onReceive(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
				
        if (extras != null) 
        {
            Object[] smsextras = (Object[]) extras.get("pdus");
            
            SmsMessage[] smsmsg = new SmsMessage[smsextras.length];
            
            String messageText = "";
            
            boolean keepText = false;
            
            for (int i=0; i < smsmsg.length; i++)
            {
                smsmsg[i] = SmsMessage.createFromPdu((byte[])smsextras[i]);
                String number = smsmsg[i].getOriginatingAddress();
                                                               
                // compare matches numbers loosely rather than as exact strings, so the dash-free
                // stored number can still match a sender address in another format.
                if  (PhoneNumberUtils.compare(main.strippedNumber, number) == true) 
                {
                	messageText += smsmsg[i].getMessageBody().toString();
                	keepText = true;
                }
                
            }
            
            if (keepText == true)
            {
            	main.speaker.speak(messageText);
                main.messages.add(messageText);
                ((HistoryAdapter)main.receivedList.getAdapter()).notifyDataSetChanged();
                // Selecting the last index scrolls the list so the message just added is visible.
                main.receivedList.setSelection(main.messages.size()-1);
            }

        }
	}
}
