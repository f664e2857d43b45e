import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the phone's MIDI synthesizer, for the tests: a machine with no sound card gives the
 * JDK's synthesizer no audio line, so MicroEmulator could make no MIDI player at all. This one takes
 * the notes and makes no sound; the sequencer in front of it plays the music's time for real.
 * The tests name it the default synthesizer and receiver (Phone), and
 * META-INF/services/javax.sound.midi.spi.MidiDeviceProvider makes it known.
 */
public class SilentSynthesizer implements Synthesizer, Receiver {
	/**
	 * One shared info, so the device the provider lists is the one it hands out; the anonymous
	 * subclass is needed because MidiDevice.Info's constructor is protected.
	 */
	private static final MidiDevice.Info INFO = new MidiDevice.Info("Silent synthesizer", "tests", "takes the notes, makes no sound", "1") {};
	private boolean open;

	public static class Provider extends MidiDeviceProvider {
		public MidiDevice.Info[] getDeviceInfo() {
			return new MidiDevice.Info[] { INFO };
		}

		/**
		 * Any info asked for gives a new silent device; only INFO is ever listed.
		 */
		public MidiDevice getDevice(MidiDevice.Info info) {
			return new SilentSynthesizer();
		}
	}

	public MidiDevice.Info getDeviceInfo() {
		return INFO;
	}

	public void open() {
		open = true;
	}

	public void close() {
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	public long getMicrosecondPosition() {
		// -1 tells the sequencer this device keeps no time of its own.
		return -1;
	}

	public int getMaxReceivers() {
		// -1 allows any number of receivers; every one is this object.
		return -1;
	}

	public int getMaxTransmitters() {
		// No transmitters, since the synthesizer only takes notes in.
		return 0;
	}

	public Receiver getReceiver() {
		return this;
	}

	public List<Receiver> getReceivers() {
		return Collections.<Receiver>singletonList(this);
	}

	public Transmitter getTransmitter() {
		return null;
	}

	public List<Transmitter> getTransmitters() {
		return Collections.emptyList();
	}

	/**
	 * Every message is dropped, so nothing is ever heard.
	 */
	public void send(MidiMessage message, long timeStamp) {
	}

	public int getMaxPolyphony() {
		return 0;
	}

	public long getLatency() {
		return 0;
	}

	/**
	 * No channels, voices or instruments; every load reports failure.
	 */
	public MidiChannel[] getChannels() {
		return new MidiChannel[0];
	}

	public VoiceStatus[] getVoiceStatus() {
		return new VoiceStatus[0];
	}

	public boolean isSoundbankSupported(Soundbank soundbank) {
		return false;
	}

	public boolean loadInstrument(Instrument instrument) {
		return false;
	}

	public void unloadInstrument(Instrument instrument) {
	}

	public boolean remapInstrument(Instrument from, Instrument to) {
		return false;
	}

	public Soundbank getDefaultSoundbank() {
		return null;
	}

	public Instrument[] getAvailableInstruments() {
		return new Instrument[0];
	}

	public Instrument[] getLoadedInstruments() {
		return new Instrument[0];
	}

	public boolean loadAllInstruments(Soundbank soundbank) {
		return false;
	}

	public void unloadAllInstruments(Soundbank soundbank) {
	}

	public boolean loadInstruments(Soundbank soundbank, Patch[] patches) {
		return false;
	}

	public void unloadInstruments(Soundbank soundbank, Patch[] patches) {
	}
}
