/*
 * Stand-in for the platform's MediaMuxer (android.media.MediaMuxer) under Robolectric, whose own shadow
 * writes the bare samples one after the other: this one writes a real MPEG-4 file, with isoparser, as the
 * platform does. It takes one AAC track (what mbccommon/audio/AudioEncoder muxes): each sample gets an
 * ADTS header and isoparser's AACTrackImpl makes the track of them on stop(). Registered for all tests in
 * src/test/resources/robolectric.properties.
 */
package standin.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@Implements(MediaMuxer.class)
public class ShadowMp4MediaMuxer {
    /** ADTS sampling frequency indexes. */
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private String path;
    private int rateIndex = 4;
    private int channels = 1;
    private final ByteArrayOutputStream adts = new ByteArrayOutputStream();

    @Implementation
    protected void __constructor__(String path, int format) {
        this.path = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            for (int i = 0; i < RATES.length; i++) if (RATES[i] == rate) rateIndex = i;
        }
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        return 0;
    }

    @Implementation
    protected void start() {
    }

    /** One AAC-LC frame behind a 7-byte ADTS header (no CRC). */
    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        int length = info.size + 7;
        adts.write(0xFF);
        adts.write(0xF1);
        adts.write((1 << 6) | (rateIndex << 2) | (channels >> 2));
        adts.write(((channels & 3) << 6) | (length >> 11));
        adts.write((length >> 3) & 0xFF);
        adts.write(((length & 7) << 5) | 0x1F);
        adts.write(0xFC);
        byte[] sample = new byte[info.size];
        ByteBuffer view = data.duplicate();
        view.position(info.offset);
        view.get(sample);
        adts.write(sample, 0, sample.length);
    }

    @Implementation
    protected void stop() throws IOException {
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        try (FileOutputStream out = new FileOutputStream(path)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    @Implementation
    protected void release() {
    }
}
