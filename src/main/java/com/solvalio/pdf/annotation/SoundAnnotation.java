package com.solvalio.pdf.annotation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.swing.JComponent;

import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.SoundPlayerWidget;
import com.solvalio.annotation.widget.WidgetIcon;
import com.solvalio.pdf.parser.ChunkedByteBuffer;

/**
 * Holds raw sample bytes with their audio format, shown as a speaker icon that is not printed.
 */
public class SoundAnnotation extends Annotation {

	private byte[] soundData;
	private AudioFormat audioFormat;

	private WidgetIcon iconStyle;

	/**
	 * Create an empty sound annotation
	 */
	public SoundAnnotation() {
		// Both stay null until set, and the getters return null until then.
		audioFormat = null;
		soundData = null;

		setColor(Color.white);
		setNoZoom(true);

		iconStyle = WidgetIcon.speakerIcon;

	}

	/**
	 * Create a new Sound annotation
	 * @param audioFormat format of the sound data
	 * @param soundData sample sound data
	 */
	public SoundAnnotation(AudioFormat audioFormat, byte[] soundData) {
		this.audioFormat = audioFormat;
		this.soundData = soundData;

		setColor(Color.white);
		setNoZoom(true);

		iconStyle = WidgetIcon.speakerIcon;
	}

	/**
	 * Create a new Sound annotation from an audio input stream
	 * @param ais AudioInputStream to generate a sound annotation from.
	 * @throws IOException if reading the stream fails
	 */
	public SoundAnnotation(AudioInputStream ais) throws IOException {
		audioFormat = ais.getFormat();

		setColor(Color.white);
		setNoZoom(true);

		iconStyle = WidgetIcon.speakerIcon;

		ChunkedByteBuffer temp_soundData = new ChunkedByteBuffer();

		//  Read in the audio data
		byte[] b = new byte[audioFormat.getFrameSize()];
		
		while (ais.read(b) == audioFormat.getFrameSize()) {
			temp_soundData.writeBytes(b);
		}

		soundData = temp_soundData.toByteArray();
	}
	
	/**
	 * Replaces both format and data the same way the stream constructor does, leaving colour and
	 * icon as they are.
	 */
	public void readStream (AudioInputStream ais) throws IOException {
		audioFormat = ais.getFormat();
		ChunkedByteBuffer temp_soundData = new ChunkedByteBuffer();

		//  Read in the audio data
		byte[] b = new byte[audioFormat.getFrameSize()];
		
		while (ais.read(b) == audioFormat.getFrameSize()) {
			temp_soundData.writeBytes(b);
		}

		soundData = temp_soundData.toByteArray();
	}

	/**
	 * Return the sample sound data
	 * @return byte[] with the sample sound data
	 */
	public byte[] getSoundData() {
		// The stored array itself is returned, so changes made by the caller alter this
		// annotation's data.
		return soundData;
	}

	/**
	 * Return the audio format
	 * @return AudioFormat with the format of the audio
	 */
	public AudioFormat getAudioFormat() {
		return audioFormat;
	}

	@Override
	public String getSubtype() {
		return "Sound";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent createView(ActionVisitor vistor) {
		return new SoundPlayerWidget(this, vistor);
	}

	/**
	 * Paint content of the sound icon
	 * @param g graphics for painting the content
	 * @param hover true if the mouse is over the annotation
	 */
	public void paintContent(Graphics g, boolean hover) {
		iconStyle.paintIcon(g, 0, 0, color, Color.black, hover);
	}

	/**
	 * Update icon shape.
	 */
	@Override
	public void updateShape() {
	}

	/**
	 * Obtain bounding rectangle of icon annotation.
	 * @return bounding rectangle of the annotation
	 */
	@Override
	public Rectangle2D getBounds() {
		// Only the position comes from the stored bounds. The size is the speaker icon plus 2 in
		// each direction.
		return new Rectangle2D.Double(bounds.getX(), bounds.getY(), iconStyle.getWidth2() + 2, iconStyle.getHeight2() + 2);
	}

	@Override
	public boolean isPrintable() {
		return false;
	}

	/**
	 * The array is stored as given, with no check that it matches the audio format.
	 */
	public void setSoundData(byte[] soundData) {
		this.soundData = soundData;
	}

	public void setAudioFormat(AudioFormat audioFormat) {
		this.audioFormat = audioFormat;
		
	}
}
