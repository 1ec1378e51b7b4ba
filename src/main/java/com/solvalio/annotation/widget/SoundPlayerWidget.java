/*
 * Popup-style widget for a sound annotation. Instead of showing a popup, it plays the annotation's
 * embedded audio through a Java Sound source line. The annotation's shape is refreshed once at
 * construction, and the widget registers itself as its own mouse listener.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.annotation.SoundAnnotation;

import java.awt.Cursor;
import java.awt.event.FocusListener;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class SoundPlayerWidget extends PopupWidget implements FocusListener {
	
	public SoundPlayerWidget(SoundAnnotation annotation, ActionVisitor actListener) {
    	super(annotation, actListener);
    	refreshAppearance();
    	setCursor(Cursor.getDefaultCursor());
        addMouseListener(this);
	}

	protected void refreshAppearance() {
		model.updateShape();
	}
	
	public void showPopup(int x, int y) {
		playSound();
	}

	public void playSound() {
		try {
			SoundAnnotation sa = (SoundAnnotation) model;
			byte[] audioData = sa.getSoundData();
			if (audioData == null || audioData.length == 0)
				return;
			
			// The SourceDataLine class object is looked up once and kept in the static field. A
			// missing class surfaces as NoClassDefFoundError, which the outer catch prints like
			// any other failure.
			Class cls = sourceDataLineClass;
			if (cls == null) {
				try {
					sourceDataLineClass = cls = Class.forName("javax.sound.sampled.SourceDataLine");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			DataLine.Info info = new DataLine.Info(cls, sa.getAudioFormat());
			if (AudioSystem.isLineSupported(info)) {
				SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
				line.open(sa.getAudioFormat());
				line.start();
				line.write(audioData, 0, audioData.length);
				// drain blocks until all written audio has played, so the calling thread waits for
				// the whole clip. If no line supports the format, nothing plays and nothing is
				// reported.
				line.drain();
				line.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	static Class sourceDataLineClass;
	
}
