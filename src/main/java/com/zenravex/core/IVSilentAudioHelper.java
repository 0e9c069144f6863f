/*
 * Encodes one AAC-LC frame of mono 16-bit silence at 44.1 kHz with a short-lived MediaCodec
 * encoder, and works out how many such frames cover a span of time. GenerateEncodedSilentFrame
 * feeds one zeroed PCM frame, signals end of stream, then drains output until the first real data
 * buffer arrives. It copies that buffer out before the codec is released. GetFrameDurationUs gives
 * the length of one frame, and CalculateSilentAudioFrameCount divides a timestamp by it, rounding
 * up.
 */
package com.zenravex.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

class IVSilentAudioHelper {
    public static final int SAMPLE_RATE = 44100;
    public static final int CHANNEL_COUNT = 1;
    public static final int BYTES_PER_SAMPLE = 2; // 16-bit PCM
    public static final int BITRATE = 64000; // AAC bitrate
    public static final int SAMPLES_PER_FRAME = 1024; // AAC frame size
    
    /**
     * Holds a heap copy of the encoded bytes. From the generator, offset is 0 and the buffer is
     * already flipped, with position 0 and limit size. outputFormat stays null if no format change
     * came before the data.
     */
    public static class EncodedSilentFrame {
        public final ByteBuffer buffer;
        public final int size;
        public final int offset;
        public final int flags;
        public final MediaFormat outputFormat;
        
        public EncodedSilentFrame(ByteBuffer buffer, int offset, int size, int flags, MediaFormat outputFormat) {
            this.buffer = buffer;
            this.size = size;
            this.offset = offset;
            this.flags = flags;
            this.outputFormat = outputFormat;
        }
    }

    public static EncodedSilentFrame GenerateEncodedSilentFrame() throws Exception {
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                SAMPLE_RATE, CHANNEL_COUNT);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 16384 leaves room for the 2048-byte PCM frame queued below, since 1024 samples × 1
        // channel × 2 bytes = 2048.
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        try {
            encoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        
            // Generate zero PCM data for one AAC frame
            int inputSamples = SAMPLES_PER_FRAME * CHANNEL_COUNT;
            byte[] pcmData = new byte[inputSamples * BYTES_PER_SAMPLE];
            // pcmData is initialized to all zeros (silence)
        
            // Feed PCM data to encoder
            int inputBufferIndex = encoder.dequeueInputBuffer(10000);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = encoder.getInputBuffer(inputBufferIndex);
                inputBuffer.clear();
                inputBuffer.put(pcmData);
                encoder.queueInputBuffer(inputBufferIndex, 0, pcmData.length, 0, 0);
            }
        
            // Send end of stream
            int eosIndex = encoder.dequeueInputBuffer(10000);
            if (eosIndex >= 0) {
                encoder.getInputBuffer(eosIndex);
                encoder.queueInputBuffer(eosIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                throw new IllegalStateException("The audio encoder took no end of stream, so its output would never end.");
            }
        
            // Dequeue encoded output - loop until we get the data buffer
            EncodedSilentFrame encodedFrame = null;
            MediaFormat outputFormat = null;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        
            // INFO_TRY_AGAIN_LATER and other negative codes fall through and loop again. The loop
            // ends only through the break or a thrown exception.
            while (true) {
                int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000);
                Log.i(IVUtility.LogTag, "Dequeued output, size=" + bufferInfo.size + ", flags=" + bufferInfo.flags);
                // The format reported here is captured so it can be attached to the data buffer
                // that follows it.
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = encoder.getOutputFormat();
                    Log.i(IVUtility.LogTag, "Successfully returned output format");
                    continue;
                } else if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferIndex);
            
                    // Check if we got actual audio data (not just config)
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 2) {
                        // Extract the encoded data
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        // The codec owns outputBuffer and reclaims it on release, and the encoder
                        // itself is released in finally. Copying into a new buffer keeps the data
                        // valid for the caller.
                        ByteBuffer dataBuffer = ByteBuffer.allocate(bufferInfo.size);
                        dataBuffer.put(outputBuffer);
                        dataBuffer.flip();
                
                        // Wrap the encoded data for the caller
                        encodedFrame = new EncodedSilentFrame(dataBuffer, 0, bufferInfo.size,
                                                            bufferInfo.flags, outputFormat);
                    
                        // Release the output buffer before breaking
                        encoder.releaseOutputBuffer(outputBufferIndex, false);
                        break;
                    } else {
                        // No data yet, release and continue looping
                        encoder.releaseOutputBuffer(outputBufferIndex, false);
                        // End of stream with no accepted data means no frame will ever come, so
                        // the loop stops instead of spinning.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            throw new IllegalStateException("The audio encoder ended with no encoded silent frame.");
                    }
                }
            }
        
            encoder.stop();
            return encodedFrame;
        } finally {
            // Runs on success and on any exception, so the codec is freed even when configure,
            // start or the drain loop throws.
            encoder.release();
        }
    }

    /**
     * Ceiling division, so any partial frame counts as a whole one. For 50000 µs: (50000 + 23218)
     * / 23219 = 3, and 3 frames span 69657 µs ≥ 50000. A timestamp of 0 gives 0.
     */
    public static int CalculateSilentAudioFrameCount(long videoTimestampUs) {
        long frameDurationUs = GetFrameDurationUs();
        return (int) ((videoTimestampUs + frameDurationUs - 1) / frameDurationUs);
    }

    public static long GetFrameDurationUs() {
        // 1024 / 44100 × 1,000,000 ≈ 23219.95, and the cast truncates it to 23219 µs.
        return (long) ((double)SAMPLES_PER_FRAME / SAMPLE_RATE * 1000000);
    }
}
