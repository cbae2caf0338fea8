/*
 * Records with AudioRecord on a dedicated thread that streams raw samples into the file behind a
 * 44-byte placeholder, then seeks back to write the real header once recording ends. Calls must
 * come in the order initMediaRecorder, startRecording, stopRecording, because the first sets
 * filePath, which the writer thread opens. The isRecording flag is the only signal between the
 * caller and the writer thread.
 */
package com.telnotia.byteChat.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.telnotia.byteChat.Log.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file (16 kHz, mono, 16-bit PCM): initMediaRecorder names the
 * file, startRecording starts, stopRecording ends it and returns its path.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    public static final String fileExtension = "wav";
    static final int SAMPLE_RATE = 16000;

    private String filePath = "";
    private AudioRecord audioRecord;
    private Thread recordingThread;
    /**
     * It is volatile so that the writer thread sees the false set by stopRecording and leaves its
     * loop.
     */
    private volatile boolean isRecording = false;

    public void initMediaRecorder(String fileName, String dirPath) {
        new File(dirPath).mkdirs();
        filePath = dirPath + "/" + fileName + "." + fileExtension;
    }

    @SuppressLint("MissingPermission")
    public void startRecording() {
        // getMinBufferSize returns a negative code when it fails; the floor of 4096 bytes keeps
        // the size usable either way.
        int bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            // On failure audioRecord is null and no thread starts, so stopRecording later returns
            // "".
            Log.e(TAG, "microphone not available: " + e.getMessage());
            audioRecord = null;
            return;
        }
        isRecording = true;
        recordingThread = new Thread(() -> writeWav(bufferSize), "AudioRecorder");
        recordingThread.start();
    }

    /** Ends the recording; the WAV file's path, or "" when nothing was recorded. */
    public String stopRecording() {
        if (audioRecord == null) return "";
        isRecording = false;
        try {
            // Waiting for the writer makes sure the header is written and no read is still running
            // before the recorder is stopped and released.
            recordingThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        return new File(filePath).exists() ? filePath : "";
    }

    private void writeWav(int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        try (RandomAccessFile out = new RandomAccessFile(filePath, "rw")) {
            out.setLength(0);
            // Forty-four zero bytes reserve the header's space, since its sizes are known only
            // when the loop ends.
            out.write(new byte[44]);
            long dataSize = 0;
            while (isRecording) {
                int n = audioRecord.read(buffer, 0, buffer.length);
                if (n > 0) {
                    out.write(buffer, 0, n);
                    dataSize += n;
                }
            }
            out.seek(0);
            out.write(wavHeader(dataSize));
        } catch (IOException e) {
            Log.e(TAG, "could not write " + filePath + ": " + e.getMessage());
        }
    }

    /** The 44-byte header of a 16 kHz mono 16-bit PCM WAV file with dataSize bytes of samples. */
    static byte[] wavHeader(long dataSize) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: for one second, dataSize is 32000
        // and this field is 32036.
        b.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt((int) dataSize);
        return b.array();
    }
}
