/*
 * Tapping the recognized-text label calls beginSend, so it acts like the send button.
 */
package com.pelvono.textcopilot;

import android.view.View;

final class ResultClickListener implements View.OnClickListener
{
  private textcpMain main;
	
	ResultClickListener(textcpMain inMain)
	{
		main = inMain;
	}
	
	public final void onClick(View v) 
	{
		main.beginSend();
		
	}
}
