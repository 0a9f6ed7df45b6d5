/*
 * Long-pressing opens the system contact picker with request code 1, which
 * textcpMain.onActivityResult handles the same way as the picker opened by beginSend. Returning
 * true consumes the press.
 */
package com.pelvono.textcopilot;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

final class ContactLongClickListener implements View.OnLongClickListener
{
  private textcpMain main;	
	
	ContactLongClickListener(textcpMain inMain)
	{
		main = inMain;
	}
	
	public final boolean onLongClick(View v) 
	{
		Intent intent =
      	     new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
         	 main.startActivityForResult(intent, 1);

         	return true;
	}
}
