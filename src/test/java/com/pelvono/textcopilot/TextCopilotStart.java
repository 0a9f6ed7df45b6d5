package com.pelvono.textcopilot;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches textcpMain under Robolectric as the phone's launcher does, plays the
 * phone's part (media known, speech engine ready) and prints what the main screen shows.
 * Not part of the test run: mvn -B -q test -Dtest=TextCopilotStart
 */
@RunWith(RobolectricTestRunner.class)
public class TextCopilotStart
{
	@Test
	public void start()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		textcpMain main = Robolectric.buildActivity(textcpMain.class, launch).setup().get();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

		ListView list = main.receivedList;
		System.out.println("title:  " + main.getTitle());
		System.out.println("button: " + main.sendButton.getText());
		System.out.println("rows:   " + list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("  " + ((android.widget.TextView) list.getAdapter().getView(i, null, list)).getText());
	}
}
