/*
 * Wraps Android text-to-speech. The engine starts initializing in the constructor and reports
 * through onInit, and speak is ignored until that report is SUCCESS. QUEUE_FLUSH makes new text
 * interrupt anything still being spoken.
 */
package com.pelvono.textcopilot;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public final class TextSpeaker implements TextToSpeech.OnInitListener
{
	private Context context = null; 
    private TextToSpeech tts = null;  
    private boolean speaking = false;
    private boolean ready = false;
	
	TextSpeaker(Context inContext)
	{
		context = inContext;
	    tts = new TextToSpeech(context, this);
	    ready = false;		
	}
	
	public final void speak(String sayThis)
	{
		if (ready == true)
		{
		  speaking = true;
		  
		  tts.speak(sayThis, TextToSpeech.QUEUE_FLUSH,  null);
		}
    }
	
	final void shutdown()
	{
		tts.shutdown();
	}
	
    public final  void onInit(int status)
    {
        if (status == TextToSpeech.SUCCESS) 
        {        	
          ready = true;        	
        }
    }
}
