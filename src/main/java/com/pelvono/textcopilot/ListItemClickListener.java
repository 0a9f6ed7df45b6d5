/*
 * Handles taps on the main list using HistoryAdapter's two modes. With a recipient set, any row
 * calls beginSend and the position is ignored; otherwise the tapped row's saved contact becomes
 * the recipient.
 */
package com.pelvono.textcopilot;

import android.view.View;
import android.widget.AdapterView;

final class ListItemClickListener implements AdapterView.OnItemClickListener 
{
  private textcpMain main;
	
	ListItemClickListener(textcpMain inMain)
	{
		main = inMain;
	}
	
	public final void onItemClick(AdapterView parent, View v, int position, long id) 	    
	{
		if (main.phoneNumber.length() > 0)
			main.beginSend();
		else 
			main.selectRecipient(main.contactNumbers.get(position).toString(), main.contactNames.get(position).toString());
		
	}
}
