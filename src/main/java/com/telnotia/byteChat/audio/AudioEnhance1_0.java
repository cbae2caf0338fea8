/*
 * Runs enhance on a new thread named after the class and reports the outcome to the listener from
 * that thread, so any UI work in the listener must be posted to the main thread. enhance reads the
 * whole WAV into memory, rewrites the samples after the 44-byte header in place and writes the
 * array back out with the header unchanged.
 */
package com.telnotia.byteChat.audio;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.interfaces.OnExecutionComplete;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Enhances a recorded voice note (AudioRecorder's WAV) on a background thread: removes the DC
 * offset and raises the level so that the loudest sample is at 90% of full scale. Reports
 * ("AudioEnhanceSuccess", output path) or ("AudioEnhanceFailed", input path).
 */
public class AudioEnhance1_0 {
    private static final String TAG = "AudioEnhance1_0";
    private final OnExecutionComplete listener;

    public AudioEnhance1_0(OnExecutionComplete listener) {
        this.listener = listener;
    }

    public void enhanceAudioFile(String inputPath, String outputPath) {
        new Thread(() -> {
            try {
                enhance(inputPath, outputPath);
                listener.onExecutionCompleteResult("AudioEnhanceSuccess", outputPath);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "enhance failed: " + e.getMessage());
                listener.onExecutionCompleteResult("AudioEnhanceFailed", inputPath);
            }
        }, TAG).start();
    }

    static void enhance(String inputPath, String outputPath) throws IOException {
        byte[] wav = Files.readAllBytes(Paths.get(inputPath));
        // The slice shares wav's array, so the putShort calls below change wav itself; a file
        // shorter than 44 bytes makes wrap throw, which is reported as failed.
        ByteBuffer samples = ByteBuffer.wrap(wav, 44, wav.length - 44).slice().order(ByteOrder.LITTLE_ENDIAN);
        int count = samples.remaining() / 2;
        long sum = 0;
        for (int i = 0; i < count; i++) sum += samples.getShort(i * 2);
        int mean = count == 0 ? 0 : (int) (sum / count);
        // Starting at 1 keeps the division below from being by zero when every sample equals the
        // mean.
        int peak = 1;
        for (int i = 0; i < count; i++) peak = Math.max(peak, Math.abs(samples.getShort(i * 2) - mean));
        // For example, a peak of 16384 gives a gain of about 1.8, so a sample 10000 above the mean
        // becomes about 18000.
        double gain = 0.9 * Short.MAX_VALUE / peak;
        for (int i = 0; i < count; i++) {
            long v = Math.round((samples.getShort(i * 2) - mean) * gain);
            // Values are clamped to the 16-bit range before the cast, so a short never wraps
            // around.
            samples.putShort(i * 2, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)));
        }
        try (RandomAccessFile out = new RandomAccessFile(outputPath, "rw")) {
            // Truncating first drops the tail of an older, longer file at the output path.
            out.setLength(0);
            out.write(wav);
        }
    }
}
