/*
 * Tests drive a Metronome panel through its own Swing controls, reach its private fields by
 * reflection, and check the bar it builds, the MIDI calls it makes and what the Display paints. A
 * proxy MidiChannel that records noteOn and noteOff stands in for the panel's channel, so playback
 * is checked without sound. The bar itself lives in static Metronome fields (taskList, taskNumber,
 * barDuration, indexTask), which the tests read straight after moving a control. Timing checks
 * poll with waitFor rather than sleeping a fixed time.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiChannel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * One test per job of the program, through the panel that main builds, driving its own controls.
 */
class MetronomeTest {

    /**
     * JUnit's default per-method lifecycle gives each test its own Metronome, though the static
     * bar fields it writes are shared by all of them.
     */
    private final Metronome metronome = new Metronome();

    @AfterEach
    void stopPlaying() {
        // Halting here keeps one test's player thread from sending notes or moving indexTask while
        // the next test runs.
        metronome.stop();
    }

    @Test
    void startBuildsThePanelAndTheDefaultBar() throws Exception {
        assertEquals(16, metronome.getComponentCount());
        assertTrue(metronome.getComponent(0) instanceof Display);
        assertEquals("80", ((JLabel) field("labelBPM")).getText());
        assertEquals("Start", toggle().getText());
        // At 80 BPM the default bar is one entry at time 0 lasting 60000 / 80 = 750 ms, with
        // velocity 127 and note 75.
        assertEquals("0:750:127:75", bar());
    }

    @Test
    void startLoopsOverTheBarAndStopHaltsAtOnce() throws Exception {
        List<String> calls = recordChannel();
        slide(40);
        choose("bpbChooser2nd", "2");
        choose("soundChooser2nd", "High Hat");
        toggle().doClick();
        assertEquals("Stop", toggle().getText());
        // One bar makes six calls: two noteOns and two noteOffs for the packed first entry, then
        // one pair for the second. Eight calls therefore mean the second bar has begun, so the bar
        // loops, and Stop lands while its first 750 ms entry is sleeping.
        waitFor(() -> calls.size() >= 8);
        toggle().doClick();
        assertEquals("Start", toggle().getText());
        Thread player = (Thread) field("thread");
        player.join(300); // the 750 ms entry that is sleeping must not be waited out
        assertFalse(player.isAlive());
        // The last two noteOffs come after the Stop click, so the notes sounding at Stop are still
        // released.
        assertEquals(Arrays.asList("on 75 127", "on 42 127", "off 75", "off 42", "on 42 80", "off 42",
                "on 75 127", "on 42 127", "off 75", "off 42"), calls);
    }

    @Test
    void tempoLabelFollowsTheDragAndReleaseRebuildsAndRestarts() throws Exception {
        recordChannel();
        toggle().doClick();
        Thread before = (Thread) field("thread");
        JSlider slider = (JSlider) field("tempoChooser");
        // While the slider is adjusting, only the label follows. On release the bar is rebuilt at
        // 60000 / 120 = 500 ms and a new player thread replaces the old one.
        slider.setValueIsAdjusting(true);
        slider.setValue(120);
        assertEquals("120", ((JLabel) field("labelBPM")).getText());
        assertEquals(750, Metronome.barDuration);
        slider.setValueIsAdjusting(false);
        assertEquals(500, Metronome.barDuration);
        assertFalse(before.isAlive());
        assertTrue(((Thread) field("thread")).isAlive());
    }

    @Test
    void mainPatternsSoundTheirMaskedSlotsWithTheFirstBeatLoudest() throws Exception {
        choose("bpbChooserMain", "2 (swing)");
        // Swing at 80 BPM: each 750 ms beat is split 500 / 250. The first beat gets 127, the
        // second 80, and the off-beat slots 30.
        assertEquals("0:500:127:75 500:250:30:75 750:500:80:75 1250:250:30:75", bar());
        choose("bpbChooserMain", "2 (dotted)");
        // Each beat is cut into 187 ms quarters (750 / 4 rounded down), so a dotted slot is 3 ×
        // 187 = 561 and the entries end at 1496, not 1500.
        assertEquals("0:561:127:75 561:187:30:75 748:561:80:75 1309:187:30:75", bar());
        choose("bpbChooserMain", "7");
        assertEquals(7, Metronome.taskNumber);
    }

    @Test
    void secondLineIsMergedInTimeAndCoincidingEntriesArePacked() throws Exception {
        choose("bpbChooserMain", "4");
        choose("bpbChooser2nd", "3");
        // Over 3000 ms the second line falls at 0, 1000 and 2000. Only 0 meets a main beat, so
        // that entry packs both lines as 4096 × main + second: velocity 127 × 4096 + 127 = 520319,
        // note 75 × 4096 + 75 = 307275.
        assertEquals("0:750:520319:307275 750:250:80:75 1000:500:80:75 1500:500:80:75 2000:250:80:75 "
                + "2250:750:80:75", bar());
        // 5 is 1 | 4, a main beat that is also on the second line.
        assertEquals(5, Metronome.taskList[0].mainFlag);
    }

    @Test
    void entriesMoreThanFiveMsApartStaySeparate() throws Exception {
        // 240 BPM, "2 x 4" has slots every 62 ms and "9" spaces 496 / 9 = 55.1 ms: 6.9 ms apart at first
        slide(240);
        choose("bpbChooserMain", "2 x 4");
        choose("bpbChooser2nd", "9");
        // All 8 + 8 entries stay separate, since no pair is within 5 ms.
        assertEquals(16, Metronome.taskNumber);
        choose("bpbChooser2nd", "0");
        assertEquals(8, Metronome.taskNumber);
    }

    @Test
    void clickSoundsAreChosenPerLine() throws Exception {
        assertEquals(13, ((JComboBox<?>) field("soundChooserMain")).getItemCount());
        choose("bpbChooser2nd", "2");
        choose("soundChooserMain", "Bass Drum");
        choose("soundChooser2nd", "Triangle");
        // The packed first entry holds the main sound (Bass Drum, 35) above 4096 and the second
        // line's Triangle (80) below it. Entry 1 is second line only, so it has just 80.
        assertEquals(4096 * 35 + 80, Metronome.taskList[0].note);
        assertEquals(80, Metronome.taskList[1].note);
    }

    @Test
    void muteSilencesNotesButTimingGoesOn() throws Exception {
        List<String> calls = recordChannel();
        slide(240);
        choose("bpbChooser2nd", "2");
        ((JCheckBox) field("checkboxMute")).doClick();
        toggle().doClick();
        // Seeing index 1 and then 0 again means a whole bar passed while muted with no call made.
        waitFor(() -> Metronome.indexTask == 1);
        waitFor(() -> Metronome.indexTask == 0);
        assertTrue(calls.isEmpty());
        ((JCheckBox) field("checkboxMute")).doClick();
        // Unmuting takes effect on the running player without a restart.
        waitFor(() -> !calls.isEmpty());
        assertTrue(calls.get(0).startsWith("on "));
    }

    @Test
    void displayRedrawsTheFaceAndMarksTheSoundingEntry() throws Exception {
        Display display = (Display) metronome.getComponent(0);
        display.setSize(display.getPreferredSize());
        // This is the face with the default single entry and no hand.
        int[] oneBeat = painted(display);
        Metronome.indexTask = 0;
        display.UpdateDisplay();
        // Marking entry 0 adds the red hand and ring.
        assertFalse(Arrays.equals(oneBeat, painted(display)));
        slide(120); // a rebuild with the same one entry drops the old mark
        assertArrayEquals(oneBeat, painted(display));
        choose("bpbChooserMain", "4");
        // Four entries put more dots on the face.
        assertFalse(Arrays.equals(oneBeat, painted(display)));
    }

    @Test
    void withoutSynthesizerNothingPlaysButTheToggleChanges() throws Exception {
        set("channel", null);
        toggle().doClick();
        assertEquals("Stop", toggle().getText());
        assertNull(field("thread"));
        toggle().doClick();
        assertEquals("Start", toggle().getText());
    }

    /** The bar as time:duration:velocity:note per entry. */
    private static String bar() {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < Metronome.taskNumber; i++) {
            Metronome.task t = Metronome.taskList[i];
            entries.add((long) t.timeInBar + ":" + t.duration + ":" + t.velocity + ":" + t.note);
        }
        return String.join(" ", entries);
    }

    /** Stands a MIDI channel that records noteOn and noteOff in for the synthesizer's. */
    private List<String> recordChannel() throws Exception {
        // Synchronized, because the player thread appends while the test thread reads.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        set("channel", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MidiChannel.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("noteOn")) {
                        calls.add("on " + args[0] + " " + args[1]);
                    } else if (method.getName().equals("noteOff") && args.length == 1) {
                        calls.add("off " + args[0]);
                    }
                    return null;
                }));
        return calls;
    }

    private JToggleButton toggle() throws Exception {
        return (JToggleButton) field("metronomeButton");
    }

    private void slide(int bpm) throws Exception {
        ((JSlider) field("tempoChooser")).setValue(bpm);
    }

    private void choose(String chooser, String item) throws Exception {
        JComboBox<?> box = (JComboBox<?>) field(chooser);
        for (int i = 0; i < box.getItemCount(); i++) {
            // Items are matched by their toString text. setSelectedIndex runs the combo box's
            // listeners as a user's pick would.
            if (box.getItemAt(i).toString().equals(item)) {
                box.setSelectedIndex(i);
                return;
            }
        }
        // A missing item fails the test here rather than leaving the previous selection in place.
        throw new AssertionError(item + " is not in " + chooser);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 2 ms and fails after 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(2);
        }
    }

    private static int[] painted(Display display) {
        BufferedImage image = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Painting into an offscreen image lets two states of the face be compared pixel by pixel
        // as int arrays.
        display.paint(image.getGraphics());
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private Object field(String name) throws Exception {
        return accessible(name).get(metronome);
    }

    private void set(String name, Object value) throws Exception {
        accessible(name).set(metronome, value);
    }

    private static Field accessible(String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared in Metronome itself, private ones included,
        // not inherited ones.
        Field f = Metronome.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
