/*
 * Streams audio produced by the native flight_sdk library to a 44100 Hz stereo 16-bit PCM
 * AudioTrack on a background thread, while native setters for the LEDs, mode and four channel
 * values are called from outside. powerOn sets powerStatus and starts a PlayThread, which creates
 * and starts the track, pulls byte arrays from getAudioData in a loop, inverts them if
 * shouldInvertAudio is set, and writes them. powerOff clears the flag and joins the thread, which
 * releases the track on its way out. powerStatus and shouldInvertAudio are shared between the
 * caller's thread and the play thread.
 */
package com.caltalio.flightsdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class FlightDataUtils {

    static {
        // Runs once when the class is initialized, so the native methods are bound before any of
        // them can be called.
        System.loadLibrary("flight_sdk");
    }

    public static final int SAMPLE_RATE = 44100;
    public static final byte AS_MODE_NOMAL = 0;
    public static final byte AS_MODE_REVERT = 1;
    public static final byte AL_MODE_A = (byte) 0x00;
    public static final byte AL_MODE_B = (byte) 0x04;
    public static final byte AL_MODE_C = (byte) 0x08;

    private static FlightDataUtils instance;
    private AudioTrack audioTrack;
    private boolean shouldInvertAudio = false;
    /**
     * Minimum buffer size in bytes for this rate and format, used as the track's buffer size.
     */
    public int bufsize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * Volatile so the play loop sees the false written by powerOff and leaves.
     */
    private volatile boolean powerStatus = false;
    private Thread thread = null;

    //创建
    private void createAudioTrack() {
        // Built on the play thread itself, so the thread that writes to the track is the one that
        // creates and releases it.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufsize,
                AudioTrack.MODE_STREAM);
        audioTrack.play();
    }


    private void releaseAudioTrack() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
        }
        // Cleared even when no track existed, so the field is null once no track is open.
        audioTrack = null;
    }

    /**
     * Created on the first call and the same object returned after that.
     */
    public static FlightDataUtils getInstance() {
        if (instance == null) {
            instance = new FlightDataUtils();
        }
        return instance;
    }

    public void powerOn() {
        // A second powerOn while already on does nothing, so a running play thread is not joined
        // by another.
        if (powerStatus) return;
        powerStatus = true;
        thread = new PlayThread();
        thread.start();
    }

    public void powerOff() {
        // The loop tests the flag only at the top of each pass, so the current write and sleep
        // finish before the thread exits.
        powerStatus = false;
        if (thread != null) {
            try {
                thread.join(); // the play thread releases its track before a powerOn makes the next one
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setShouldInvertAudio(boolean shouldInvert) {
        this.shouldInvertAudio = shouldInvert;
    }

    /**
     * 灯开，灯关
     */
    public native void ledOn();

    public native void ledOff();

    public native void drOn();

    public native void drOff();

    public native void demoOn();

    public native void demoOff();

    public native void adjustLeft();

    public native void adjustRight();

    /**
     * 设置机身模式
     */
    public native void setMode(byte mode);

    public native void setAudioStatus(byte status);

    private native byte[] getAudioData();

    public native void setCh1(byte val);

    public native void setCh2(byte val);

    public native void setCh3(byte val);

    public native void setCh4(byte val);


    class PlayThread extends Thread {
        @Override
        public void run() {
            createAudioTrack();
            while (powerStatus) {
                byte[] bytes = getAudioData();
                if (shouldInvertAudio) {
                    final int audioDataLength = bytes.length;
                    for (int i = 0; i < audioDataLength; i++) {
                        // Flips every bit of a byte: 0x12 widens to 0xFFFFFFED and the mask keeps
                        // 0xED. With both bytes of a 16-bit sample flipped, a sample s becomes
                        // -s-1, so 1000 becomes -1001.
                        int b = ~bytes[i] & 0xFF;
                        bytes[i] = (byte) b;
                    }
                }
                // Empty arrays from the native side are skipped rather than written.
                if (bytes.length > 0) {
                    audioTrack.write(bytes, 0, bytes.length);
                }
                try {
                    // A 1 ms pause between reads of native data.
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            releaseAudioTrack();
        }

    }
}
