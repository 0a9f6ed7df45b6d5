/*
 * Feeds the main list from textcpMain's lists in one of two modes. Once a recipient number is set,
 * it shows received messages; otherwise it shows recent contacts as "name : number". Rows are
 * plain TextViews, reused when the list passes one back. selectRecipient and SmsReceiver call
 * notifyDataSetChanged after changing the lists.
 */
package com.pelvono.textcopilot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public final class HistoryAdapter extends BaseAdapter
{
  private Context context;
	private textcpMain main;
	
	public HistoryAdapter(textcpMain inMain, Context c)
	{
		context = c;
		main = inMain;
	}
	
	public final int getCount()
	{
		if (main.phoneNumber.length() > 0)
			return main.messages.size();
		else
			return main.contactNames.size();
	}
	
	public final Object getItem(int pos)
	{
		return null;
	}
	
	public final long getItemId(int pos)
	{		
		return 0;
	}
	
	public final View getView(int pos, View convert, ViewGroup parent)
	{
		TextView text;
		
		if (convert == null)
		{
			text = new TextView(context);
		}
		else
		{
			text = (TextView)convert;
		}
		
		if (main.phoneNumber.length() > 0)
		{
			text.setText(main.messages.get(pos).toString());
		}
		else
		{
			String nameNum = main.contactNames.get(pos).toString() + " : " + main.contactNumbers.get(pos).toString();
			text.setText(nameNum);
		}
		
		text.setTextSize(25);
		
		
		return text;
	}
}
