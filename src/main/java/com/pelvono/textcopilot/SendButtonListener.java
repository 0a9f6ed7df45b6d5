/*
 * Send button click handler; beginSend then picks a contact, starts speech input or cancels a
 * pending send.
 */
package com.pelvono.textcopilot;

import android.view.View;

final class SendButtonListener implements View.OnClickListener
{
  private textcpMain main;
	
	SendButtonListener(textcpMain inMain)
	{
		main = inMain;
	}
	
	public final void onClick(View v) 
	{
		main.beginSend();   
	}
}
