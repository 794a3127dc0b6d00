/*
 * MediaMuxer and MediaExtractor are replaced by shadows that share one byte layout, so a file
 * written through one reads back through the other. ShadowMuxer keeps each native handle's track
 * formats in a static map as tracks are added, writes them as a header to the muxer's stream on
 * start, then appends one record per sample. ShadowExtractor parses a whole file into per-track
 * sample lists sorted by time and walks the selected tracks with one cursor per track. Tracks must
 * be added before start, and setDataSource must come before the extractor serves samples, since
 * the cursors are created only when a file is read.
 */
package com.zalmeto.example;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Android's media files for the host: MediaMuxer writes, and MediaExtractor reads, one plain
 * container of the host's own (not MP4; no player reads it): the track count and each track's
 * format, then each sample's track, time (us), flags and bytes.
 */
public final class MediaFiles {

    /**
     * Only the nested shadow classes are used.
     */
    private MediaFiles() {
    }

    /** One sample as the muxer got it. */
    private static final class Sample {
        /**
         * Index into the extractor's per-track lists, in the order the header lists the formats.
         */
        final int track;
        /**
         * The sort key inside a track and the key that current() compares across tracks.
         */
        final long timeUs;
        /**
         * The MediaCodec buffer flags given to the muxer; getSampleFlags reduces them to the
         * key-frame bit.
         */
        final int flags;
        final byte[] data;

        Sample(int track, long timeUs, int flags, byte[] data) {
            this.track = track;
            this.timeUs = timeUs;
            this.flags = flags;
            this.data = data;
        }
    }

    /** Writes each added track's format when the muxer starts, then each sample as it comes. */
    @Implements(MediaMuxer.class)
    public static class ShadowMuxer extends ShadowMediaMuxer {

        /**
         * Static because the shadowed native methods are static; keyed by native muxer handle,
         * each entry holding the {keys, values} pair of one addTrack call, in call order.
         */
        private static final Map<Long, List<Object[][]>> tracks = new ConcurrentHashMap<>();

        /**
         * Robolectric's muxer shadow keeps the output stream for each handle, reached here through
         * its getStream method by reflection; every byte this class writes goes to that stream.
         */
        private static FileOutputStream stream(long handle) {
            return ReflectionHelpers.callStaticMethod(ShadowMediaMuxer.class, "getStream", ClassParameter.from(long.class, handle));
        }

        @Implementation
        protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
            // The format is recorded before delegating, so Robolectric still hands out the track
            // index; samples' track numbers must match the order formats are added here, because
            // the extractor looks tracks up by header position.
            tracks.computeIfAbsent(handle, h -> new ArrayList<>()).add(new Object[][]{keys, values});
            return ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
        }

        @Implementation
        protected static void nativeStart(long handle) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                // remove writes each handle's formats only once and drops them from the map; start
                // needs addTrack to have been called for this handle first.
                List<Object[][]> formats = tracks.remove(handle);
                // Header: an int track count, then per track an int key count and, per key, the
                // key as UTF, a one-byte type tag and the value.
                out.writeInt(formats.size());
                for (Object[][] format : formats) {
                    out.writeInt(format[0].length);
                    for (int i = 0; i < format[0].length; i++) {
                        out.writeUTF((String) format[0][i]);
                        Object v = format[1][i];
                        // Tags are 'i' int, 'l' long, 'f' float, 'b' length-prefixed bytes and 's'
                        // anything else as its string; the reader treats any tag it doesn't know
                        // as 's'.
                        if (v instanceof Integer) {
                            out.writeByte('i');
                            out.writeInt((Integer) v);
                        } else if (v instanceof Long) {
                            out.writeByte('l');
                            out.writeLong((Long) v);
                        } else if (v instanceof Float) {
                            out.writeByte('f');
                            out.writeFloat((Float) v);
                        } else if (v instanceof ByteBuffer) {
                            // duplicate leaves the caller's buffer position untouched; only the
                            // bytes from position to limit are written, e.g. position 0 and limit
                            // 2 give the int 2 and then two bytes.
                            ByteBuffer b = ((ByteBuffer) v).duplicate();
                            out.writeByte('b');
                            out.writeInt(b.remaining());
                            while (b.hasRemaining()) {
                                out.writeByte(b.get());
                            }
                        } else {
                            out.writeByte('s');
                            out.writeUTF(String.valueOf(v));
                        }
                    }
                }
                // Built in memory, then written in one call; samples can only follow start, so the
                // header always comes first in the file.
                stream(handle).write(bytes.toByteArray());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size,
                                                    long timeUs, int flags) {
            // Copies size bytes from offset through a duplicate, so the caller's buffer keeps its
            // position and limit.
            byte[] data = new byte[size];
            ByteBuffer b = buffer.duplicate();
            b.position(offset);
            b.get(data);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                // Record layout: int track, long time, int flags, int size, then the bytes, 20
                // bytes plus the data; a 371-byte frame takes 391.
                out.writeInt(track);
                out.writeLong(timeUs);
                out.writeInt(flags);
                out.writeInt(size);
                out.write(data);
                stream(handle).write(bytes.toByteArray());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Reads such a file, by path or by file descriptor, serving the selected tracks' samples in time order. */
    @Implements(MediaExtractor.class)
    public static class ShadowExtractor extends ShadowMediaExtractor {

        /**
         * formats and samples are parallel lists in header order; the TreeSet makes current()
         * visit selected tracks in ascending order; next[t] is the position of track t's next
         * unserved sample.
         */
        private final List<MediaFormat> formats = new ArrayList<>();
        private final List<List<Sample>> samples = new ArrayList<>();
        private final Set<Integer> selected = new TreeSet<>();
        private int[] next;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            try {
                // The whole file is read into memory before parsing.
                read(Files.readAllBytes(Paths.get(path)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        @Override
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            // Positional channel reads don't move the descriptor's own position; the loop stops
            // when length bytes are in or a read returns 0 or -1.
            ByteBuffer data = ByteBuffer.allocate((int) length);
            try {
                FileChannel channel = new FileInputStream(fd).getChannel(); // not closed: the caller owns fd
                while (data.hasRemaining() && channel.read(data, offset + data.position()) > 0) {
                    // reads on until length or the file's end
                }
                read(data.array());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private void read(byte[] file) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
            // Mirrors the header that ShadowMuxer.nativeStart writes.
            for (int t = in.readInt(); t > 0; t--) {
                MediaFormat format = new MediaFormat();
                for (int n = in.readInt(); n > 0; n--) {
                    String key = in.readUTF();
                    switch (in.readByte()) {
                        case 'i':
                            format.setInteger(key, in.readInt());
                            break;
                        case 'l':
                            format.setLong(key, in.readLong());
                            break;
                        case 'f':
                            format.setFloat(key, in.readFloat());
                            break;
                        case 'b':
                            byte[] b = new byte[in.readInt()];
                            in.readFully(b);
                            format.setByteBuffer(key, ByteBuffer.wrap(b));
                            break;
                        default:
                            format.setString(key, in.readUTF());
                    }
                }
                // Every header track gets a sample list, even one with no samples, so
                // samples.get(track) finds each header track.
                formats.add(format);
                samples.add(new ArrayList<>());
            }
            // On a ByteArrayInputStream, available() is exactly the unread byte count, so records
            // are read to the end; a truncated record throws EOFException, which setDataSource
            // rethrows unchecked.
            while (in.available() > 0) {
                int track = in.readInt();
                long timeUs = in.readLong();
                int flags = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                // The record's track must be a header track; otherwise samples.get throws.
                samples.get(track).add(new Sample(track, timeUs, flags, data));
            }
            for (List<Sample> list : samples) {
                // List.sort is stable, so samples with equal times keep their write order.
                list.sort(Comparator.comparingLong(s -> s.timeUs));
            }
            // All cursors start at each track's first sample.
            next = new int[formats.size()];
        }

        /** The selected tracks' next sample with the lowest time (the lower track on a tie), or null at the end. */
        private Sample current() {
            Sample best = null;
            for (int t : selected) {
                List<Sample> list = samples.get(t);
                // The strict < keeps the earlier-visited, lower track on equal times. Track 0 at 0
                // and 23219 us with track 1 at 10000 us are served as 0 (track 0), 10000 (track
                // 1), then 23219 (track 0).
                if (next[t] < list.size() && (best == null || list.get(next[t]).timeUs < best.timeUs)) {
                    best = list.get(next[t]);
                }
            }
            return best;
        }

        @Implementation
        @Override
        protected int getTrackCount() {
            return formats.size();
        }

        @Implementation
        @Override
        protected MediaFormat getTrackFormat(int index) {
            // A copy, so changes by the caller don't reach the stored format.
            return new MediaFormat(formats.get(index));
        }

        @Implementation
        @Override
        protected void selectTrack(int index) {
            // Selecting a track twice has no further effect.
            selected.add(index);
        }

        @Implementation
        @Override
        protected void unselectTrack(int index) {
            // On a Set, remove(int) boxes the index and removes that track.
            selected.remove(index);
        }

        @Implementation
        @Override
        protected boolean advance() {
            // Moves the cursor of the track whose sample is current, then reports whether any
            // selected track has a sample left; one track with two samples gives true, then false.
            Sample s = current();
            if (s == null) {
                return false;
            }
            next[s.track]++;
            return current() != null;
        }

        @Implementation
        @Override
        protected int readSampleData(ByteBuffer buffer, int offset) {
            Sample s = current();
            if (s == null) {
                return -1;
            }
            // clear sets the limit to capacity, the data goes in at offset, then limit and
            // position are set so the buffer exposes exactly the sample from offset; -1 at the
            // end, as MediaExtractor returns.
            buffer.clear();
            buffer.position(offset);
            buffer.put(s.data);
            buffer.limit(offset + s.data.length);
            buffer.position(offset);
            return s.data.length;
        }

        @Implementation
        @Override
        protected int getSampleTrackIndex() {
            Sample s = current();
            return s == null ? -1 : s.track;
        }

        @Implementation
        protected long getSampleTime() {
            Sample s = current();
            return s == null ? -1 : s.timeUs;
        }

        @Implementation
        protected int getSampleFlags() {
            Sample s = current();
            if (s == null) {
                return -1;
            }
            // Only the key-frame bit carries over, reported as SAMPLE_FLAG_SYNC; every other flag
            // reads as 0.
            return (s.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }
    }
}
