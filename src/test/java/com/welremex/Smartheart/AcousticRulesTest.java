/*
 * Tests AcousticDataProcessor's detection, silence, buffering, SNR and filter rules, and
 * ShortCircularQueue's bounds, by feeding Tone packets straight into addSamples. Each processor is
 * built on a fresh Activity, with a listener that logs events. When the data is validated, the
 * listener stores in validAt the index of the last packet fed, so tests can match callbacks to
 * positions in fed. AcousticEcgTest also uses Tone as its microphone source.
 */
package com.welremex.Smartheart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welremex.Smartheart.AcousticDataProcessor.AcousticDataGender;
import com.welremex.Smartheart.AcousticDataProcessor.AcousticDevice;
import com.welremex.Smartheart.AcousticDataProcessor.AcousticPacketDetectionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AcousticRulesTest {

    /**
     * A Cardio-B tone as AcousticDataProcessor takes it, in 1024-sample packets at 44100 Hz: a quiet
     * 2100 Hz hum for 50 packets (it sets the peak-to-peak floor), then the loud 12-lead marker
     * (packets alternating 1540 and 1830 Hz, a 290 Hz spread) or the rhythm carrier (1764 Hz, runs
     * of 28 packets between runs of its marker 270 Hz lower), and the hum again from packet quietFrom.
     */
    static class Tone implements ShadowAudioRecord.AudioRecordSource {
        final boolean marker;
        final int quietFrom;
        /**
         * Counts samples produced so far; n / 1024 is the current packet index.
         */
        long n;
        /**
         * The phase keeps accumulating across frequency changes, so the waveform doesn't jump when
         * the frequency switches.
         */
        double phase;

        Tone(boolean marker, int quietFrom) {
            this.marker = marker;
            this.quietFrom = quietFrom;
        }

        short next() {
            long p = n++ / 1024;
            boolean loud = p >= 50 && p < quietFrom;
            // In the rhythm case, (p - 50) / 28 is 0 for packets 50 to 77, giving 1494 Hz, then 1
            // for packets 78 to 105, giving 1764 Hz, and so on.
            double f = !loud ? 2100 : marker ? (p % 2 == 0 ? 1540 : 1830) : ((p - 50) / 28 % 2 == 0 ? 1494 : 1764);
            // Each sample advances the phase by 2πf/44100; at 1540 Hz that is about 0.219 rad.
            phase += 2 * Math.PI * f / 44100;
            // Loud packets swing 20000 peak to peak and quiet ones 1000.
            return (short) ((loud ? 10000 : 500) * Math.sin(phase));
        }

        short[] packet() {
            short[] s = new short[1024];
            readInShortArray(s, 0, s.length, true);
            return s;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++)
                data[offset + i] = next();
            // Never blocks and always fills the whole request.
            return size;
        }
    }

    private final List<String> events = new ArrayList<>();
    private final List<short[]> fed = new ArrayList<>();
    /**
     * Stays -1 until the processor validates the data.
     */
    private int validAt = -1;

    private AcousticDataProcessor processor(int rate, int serverPacketSize) {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // The packet size follows the rate as in WavRecorder: 1024 at 44100 Hz and 512 otherwise.
        return new AcousticDataProcessor(AcousticDevice.CARDIO_B, new StorageHelper(act), rate, rate == 44100 ? 1024 : 512, serverPacketSize, 0, null, act,
                new AcousticDataProcessor.IAcousticDataProcessorListener() {
            public void onDataValidated(AcousticDevice device, AcousticPacketDetectionType type) {
                validAt = fed.size() - 1;
                events.add(type.toString());
            }
            public void onEndOfData(boolean silence, AcousticPacketDetectionType type, AcousticDataGender gender, int total, int q1, int q2) {
                events.add("end " + silence + " at " + (fed.size() - 1));
            }
            public void onValidDataRead(short[] data, int packetSize) {}
            public void onValidDataReadFinished(int read) {}
            public void onBufferOverflow(short[] samples) {}
        });
    }

    private void feed(AcousticDataProcessor p, Tone tone, int packets) {
        for (int i = 0; i < packets; i++) {
            fed.add(tone.packet());
            p.addSamples(fed.get(fed.size() - 1));
        }
    }

    @Test
    public void markerToneIsTwelveLeadAndCarrierToneIsRhythm() {
        AcousticDataProcessor p = processor(44100, 8192);
        feed(p, new Tone(true, Integer.MAX_VALUE), 300);
        AcousticDataProcessor q = processor(44100, 8192);
        feed(q, new Tone(false, Integer.MAX_VALUE), 300);

        // 43 marker packets (1 s), then 3 s that must not fall silent
        assertEquals(Arrays.asList("VALID_MARKER", "VALID_CARIER"), events);
        assertEquals(AcousticPacketDetectionType.VALID_MARKER, p.getDetectedEcgDataType());
        assertEquals(AcousticPacketDetectionType.VALID_CARIER, q.getDetectedEcgDataType());
    }

    @Test
    public void silenceAfterDetectionEndsTheData() {
        AcousticDataProcessor p = processor(44100, 8192);
        feed(p, new Tone(true, 400), 530);

        // 3 s of silent packets, 44100 * 3 / 1024 = 129, from 401 (400 still filters the tone's tail)
        assertEquals(Arrays.asList("VALID_MARKER", "end true at 529"), events);
        assertEquals(129 * 1024 / 44100.0, p.getSilentSeconds(), 0.1);
    }

    @Test
    public void readDataGivesFiveBuffersOfPreRollThenTheValidData() {
        AcousticDataProcessor p = processor(44100, 8192);
        Holder<short[]> buffer = new Holder<>(new short[1024]);
        Tone tone = new Tone(true, Integer.MAX_VALUE);
        feed(p, tone, 100);
        assertEquals(-1, p.readData(buffer));
        feed(p, tone, 200);

        // Reading starts five packets before validAt; each read must return 1024 and exactly the
        // samples fed, and a read after the last fed packet returns 0.
        for (int i = validAt - 5; i < fed.size(); i++) {
            assertEquals(1024, p.readData(buffer));
            assertArrayEquals("packet " + i, fed.get(i), buffer.getInternal());
        }
        assertEquals(0, p.readData(buffer));
    }

    @Test
    public void oneSnrValuePerServerPacketOfValidData() {
        AcousticDataProcessor p = processor(44100, 8192);
        // quietFrom is 332, so of the next 64 packets the first 32 are loud and the rest quiet.
        // Every 8 packets of 1024 make one 8192-sample server packet, giving four loud SNR values
        // and then four quiet ones.
        Tone tone = new Tone(true, 300 + 8 * 4);
        feed(p, tone, 300);
        int first = p.getSnrValues().size();
        feed(p, tone, 8 * 8);

        // each 8192 samples add the packet's peak-to-peak over the quiet floor: the tone, then the hum
        List<Integer> added = p.getSnrValues().subList(first, p.getSnrValues().size());
        assertEquals(8, added.size());
        assertTrue(added.toString(), added.subList(0, 4).stream().allMatch(v -> v >= 20) && added.subList(4, 8).stream().allMatch(v -> v <= 1));
    }

    @Test
    public void boundedQueueDropsTheOldestWhenFull() {
        ShortCircularQueue bounded = new ShortCircularQueue(3);
        ShortCircularQueue unbounded = new ShortCircularQueue();
        // With capacity 3, pushing five values keeps only the last three; the queue without a
        // capacity keeps all five.
        bounded.push(new short[] { 1, 2, 3, 4, 5 });
        unbounded.push(new short[] { 1, 2, 3, 4, 5 });

        assertArrayEquals(new short[] { 3, 4, 5 }, bounded.poll(5));
        assertArrayEquals(new short[] { 1, 2, 3, 4, 5 }, unbounded.poll(5));
    }

    @Test
    public void filterGivesOneOutputPerSampleBeyondItsLengthAndAWholePacketPerPacket() {
        for (int rate : new int[] { 44100, 22050 }) {
            AcousticDataProcessor p = processor(rate, 8192);
            int taps = p.getFilter(rate).size();
            int packet = rate == 44100 ? 1024 : 512;
            assertTrue(taps > 1 && taps <= packet);
            // A whole packet gives packet - taps outputs, and fewer samples than the filter has
            // taps give null.
            assertEquals(packet - taps, p.applyFilter(new short[packet]).length);
            assertNull(p.applyFilter(new short[taps - 1]));
            // The first call returns null and only primes getFilteredData; a second packet then
            // comes back whole.
            assertNull(p.getFilteredData(new short[packet]));
            assertEquals(packet, p.getFilteredData(new short[packet]).length);
        }
    }
}
