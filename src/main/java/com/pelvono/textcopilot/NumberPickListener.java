/*
 * The tapped index picks from pickerNumbers and is paired with the contactName that
 * showNumberChooser stored before it showed the dialog.
 */
package com.pelvono.textcopilot;

import android.content.DialogInterface;

final class NumberPickListener implements DialogInterface.OnClickListener
{
  private textcpMain main;
	
	NumberPickListener(textcpMain inMain)
	{
		main = inMain;
	}
	
	public final void onClick(DialogInterface dialog, int item) 
	{
		main.selectRecipient(main.pickerNumbers.get(item).toString(), main.contactName);

		dialog.cancel();
	}
}
