/*
 * Swing panel that plays a two-layer polyrhythm click on MIDI channel 10 and lets the user pick
 * the tempo, the beat patterns and the click sounds. Each control change copies its value into a
 * field and calls prepareMetronome. That method builds a main list from the chosen beat pattern
 * and a second list of evenly spaced notes, merges them by time into the static taskList, and
 * derives how long each entry lasts. A separate thread runs the loop in runnable, playing the
 * taskList entries in order, sleeping for each duration with drift correction, and wrapping at
 * taskNumber. Rebuilding stops that thread first through keepPlaying and join, and restarts it
 * afterwards if it was playing.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Metronome extends JPanel {

    /**
     * Most recently started playback thread; stop interrupts it and prepareMetronome joins it, so
     * it must stay the one that is running.
     */
    private Thread thread;

    /**
     * These setters only store a value. The click schedule changes only when prepareMetronome runs
     * next, except for mute, which the playback loop reads on every entry.
     */
    public void setNoteMain(int note) {
        noteMain = note;
    }

    public void setNote2nd(int note) {
        note2nd = note;
    }

    public void setBpbMain(BPB bpb) {
        bpbMain = bpb;
    }

    public void setBpb2nd(BPB bpb) {
        bpb2nd = bpb;
    }

    public void setBpm(int bpm) {
        Bpm = bpm;
    }

    public void setMute(boolean mute_) {
        mute = mute_;
    }

    /**
     * MIDI velocities (0 to 127): the first beat of the bar is loudest, later beats are quieter,
     * and subdivisions are quietest.
     */
    private final int velocityForMajorBeat = 127;
    private final int velocityForMinorBeat = 80;
    private final int velocityForSubdivision = 30;
    /**
     * Playback loop: it plays one taskList entry per pass and keeps running until keepPlaying is
     * cleared. It reads taskList, taskNumber and indexTask as they were left by the last
     * prepareMetronome.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            long wokeLateOrEarlyBy = 0; //how many mills late OR early (-ve value) thread was woken up last time

            // Restart at the first entry of the bar, whatever index a previous run stopped on.
            indexTask = 0;
            while (keepPlaying) { //Keep going until playback is stopped

                int noteForThisBeat = taskList[indexTask].note;
                // Muting only zeroes the local note, so timing and display updates go on as before
                // and unmuting takes effect on the next entry without a rebuild.
                if (mute) {
                    noteForThisBeat = 0;
                }
                if (noteForThisBeat > 0) {
                    // Single MIDI notes stay below 4096; a larger value is a merged entry that
                    // holds both notes.
                    if (noteForThisBeat < 4096) {
                        //Stuff to do at start of loop
                        channel.noteOn(noteForThisBeat, taskList[indexTask].velocity);
                    } else {
                        // two notes packed as 4096 * main + 2nd
                        channel.noteOn(noteForThisBeat / 4096, taskList[indexTask].velocity / 4096);
                        // Decoding example: main note 75 and second note 56 pack to 75*4096+56 =
                        // 307256, and /4096 gives 75 while %4096 gives 56; velocities 127 and 127
                        // pack to 520319 and split the same way.
                        channel.noteOn(noteForThisBeat % 4096, taskList[indexTask].velocity % 4096);
                    }
                }

                // Called once per entry, before sleeping, so the display changes at the moment the
                // click sounds.
                display.UpdateDisplay();

                //Recalculate how long to wait for next row. If we woke up late or early last time
                //take it into account this time
                long currentTimeBeforeSleep = System.currentTimeMillis(); //get start time

                // Drift correction: with a 750 ms entry and a wake-up 3 ms late last time, this
                // sleeps 747 ms; a wake-up 2 ms early gives 752 ms.
                long sleepTime = taskList[indexTask].duration - wokeLateOrEarlyBy;
                if (sleepTime < 0) {
                    sleepTime = 0; //In case we can't catch up - should never happen
                }
                long expectedWakeTime = currentTimeBeforeSleep + sleepTime;

                //Go to sleep for the correct amount of time

                try {
                    // An interrupt from stop ends the sleep early and is swallowed; the note below
                    // is still switched off before the loop sees keepPlaying is false.
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                }

                // Positive when the thread woke late, negative when early; the next sleep is
                // shortened or lengthened by this amount.
                wokeLateOrEarlyBy = System.currentTimeMillis() - expectedWakeTime;

                // Uses the same decoding as noteOn, so both halves of a merged entry are released.
                if (noteForThisBeat > 0) {
                    if (noteForThisBeat < 4096) {
                        channel.noteOff(noteForThisBeat);
                    } else {
                        channel.noteOff(noteForThisBeat / 4096);
                        channel.noteOff(noteForThisBeat % 4096);
                    }
                }


                // Wrap to the start of the bar after the last built entry; entries past taskNumber
                // hold stale data and must never be played.
                indexTask++;
                if (indexTask == taskNumber) {
                    indexTask = 0;
                }

            } //End of loop

        }
    };
    /**
     * Stays null when no synthesizer can be opened; startThread then never starts playback.
     */
    private MidiChannel channel = null;                // midi channel we're playing on
    /**
     * Written on the Swing thread and read by the playback thread, so volatile makes a cleared
     * flag visible to the loop.
     */
    private volatile boolean keepPlaying;
    private int noteMain;
    private int note2nd;
    private BPB bpbMain;
    private BPB bpb2nd;
    private int Bpm;  //Beats per Minute
    private boolean mute;
    /**
     * Merged schedule for one bar, in time order. Its 32 slots match the largest case: 16 main
     * entries ("4 x 4") plus 16 second entries ("16") with none of them merged.
     */
    public static task taskList[] = new task[32];
    /**
     * Count of valid entries in taskList; the loop wraps here and prepareMetronome fills entries 0
     * to taskNumber-1.
     */
    public static int taskNumber = 0;
    /**
     * Per-layer lists built before merging. The largest choices fill each one's 16 slots exactly.
     */
    private task taskListMain[] = new task[16];
    private int taskNumberMain = 0;
    private task taskList2nd[] = new task[16];
    private int taskNumber2nd = 0;
    /**
     * Length of one bar in milliseconds, the sum of all main slots; the last taskList entry lasts
     * until this point.
     */
    public static double barDuration;
    /**
     * Index of the entry being played; it is static like taskList, so it is shared by every
     * Metronome instance.
     */
    public static int indexTask = 0;
    private JToggleButton metronomeButton;
    private JComboBox soundChooserMain;
    private JSlider tempoChooser;
    private JLabel labelTempo;
    private JLabel labelBPM;
    private JLabel labelClickSoundMain;
    private JLabel labelBpbMain;
    private JComboBox bpbChooserMain;
    private JComboBox bpbChooser2nd;
    private JSeparator separator;
    private JLabel labelBpb2nd;
    private JLabel labelClickSound2nd;
    private JComboBox soundChooser2nd;
    private JLabel labelVersionCopyright;
    private Display display;
    private JCheckBox checkboxMute;

    /**
     * Order matters here: the controls must exist before the FromChoice calls read their
     * selections, initTaskList must allocate the task objects that prepareMetronome writes into,
     * and Bpm and both BPB fields must be set before prepareMetronome, whose integer division by
     * Bpm would throw ArithmeticException while it is still 0.
     */
    public Metronome() {
        // get midi synth and a channel
        try {
            Synthesizer synthesizer = MidiSystem.getSynthesizer();
            synthesizer.open();
            // Index 9 is General MIDI channel 10, the percussion channel, where a note number
            // selects a drum sound.
            channel = synthesizer.getChannels()[9]; // use 10th channel because it's drums
        } catch (MidiUnavailableException e) {
            // if there's an error depend on channel being null to play nothing
        }

        initComponents();
        initTaskList();
        setBpmFromChoice();
        setNoteMainFromChoice();
        setNote2ndFromChoice();
        setBpbMainFromChoice();
        setBpb2ndFromChoice();
        // Builds the initial schedule; keepPlaying is still false, so no thread is joined or
        // started.
        prepareMetronome();
        metronomeButton.requestFocus();

    } //End  constructor

    /**
     * Clearing the flag ends the loop after the current entry, and the interrupt cuts its sleep
     * short so playback stops at once instead of after up to one entry's duration.
     */
    public void stop() {
        keepPlaying = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void setMetronomeBpmDisplay(int beatsPerMinute) {
        labelBPM.setText(Integer.toString(beatsPerMinute));
    }

    /**
     * Does nothing without a MIDI channel. Each call creates a fresh thread, because a finished
     * Thread cannot be restarted.
     */
    private void startThread() {
        if (channel != null) {

            // the runnable loops over the task list until keepPlaying is cleared
            keepPlaying = true;
            thread = new Thread(runnable, "Metronome");
            // Highest priority helps the thread wake close to its target time between clicks.
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

/**
 * Lays the controls out in a GridBagLayout and routes each control's events to its handler. Column
 * 0 carries all extra width through its weight of 1.0.
 */
private void initComponents() {

        setBorder(BorderFactory.createTitledBorder("Metronome"));
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{0, 29, 0, 0, 0};
        gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 24, 0, 0, 0, 0, 0};
        gridBagLayout.columnWeights = new double[]{1.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        this.setLayout(gridBagLayout);
        display = new Display();
        GridBagConstraints gbc_display = new GridBagConstraints();
        gbc_display.gridwidth = 5;
        gbc_display.insets = new Insets(0, 0, 5, 0);
        gbc_display.gridx = 0;
        gbc_display.gridy = 0;
        add(display, gbc_display);


        tempoChooser = new JSlider();
        tempoChooser.setToolTipText("Select Beats per Minute");
        tempoChooser.setMaximum(240);
        tempoChooser.setMinimum(40);
        // Tempo range 40 to 240 BPM; the default of 80 matches the initial text of labelBPM.
        tempoChooser.setValue(80);
        tempoChooser.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent evt) {
                tempoChooserStateChanged(evt);
            }
        });

        labelTempo = new JLabel("Tempo");
        GridBagConstraints gbc_labelTempo = new GridBagConstraints();
        gbc_labelTempo.insets = new Insets(0, 0, 5, 5);
        gbc_labelTempo.anchor = GridBagConstraints.WEST;
        gbc_labelTempo.gridx = 0;
        gbc_labelTempo.gridy = 1;
        add(labelTempo, gbc_labelTempo);
        GridBagConstraints gbc_tempoChooser = new GridBagConstraints();
        gbc_tempoChooser.fill = GridBagConstraints.HORIZONTAL;
        gbc_tempoChooser.insets = new Insets(0, 0, 5, 5);
        gbc_tempoChooser.gridwidth = 2;
        gbc_tempoChooser.gridx = 0;
        gbc_tempoChooser.gridy = 2;
        add(tempoChooser, gbc_tempoChooser);

        labelBPM = new JLabel("80");
        GridBagConstraints gbc_labelBPM = new GridBagConstraints();
        gbc_labelBPM.anchor = GridBagConstraints.WEST;
        gbc_labelBPM.insets = new Insets(0, 0, 5, 5);
        gbc_labelBPM.gridx = 2;
        gbc_labelBPM.gridy = 2;
        add(labelBPM, gbc_labelBPM);

        metronomeButton = new JToggleButton();
        metronomeButton.setFont(new Font("Tahoma", Font.BOLD, 14));
        metronomeButton.setText("Start");
        metronomeButton.setToolTipText("Start and stop the metronome");
        metronomeButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                metronomeButtonActionPerformed(evt);
            }
        });

        checkboxMute = new JCheckBox("Mute");
        checkboxMute.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                checkboxMute(evt);
            }
        });
        checkboxMute.setToolTipText("Mute the metronome");
        GridBagConstraints gbc_checkboxMute = new GridBagConstraints();
        gbc_checkboxMute.anchor = GridBagConstraints.EAST;
        gbc_checkboxMute.insets = new Insets(0, 0, 5, 5);
        gbc_checkboxMute.gridx = 3;
        gbc_checkboxMute.gridy = 2;
        add(checkboxMute, gbc_checkboxMute);
        GridBagConstraints gbc_metronomeButton = new GridBagConstraints();
        gbc_metronomeButton.fill = GridBagConstraints.BOTH;
        gbc_metronomeButton.insets = new Insets(0, 0, 5, 0);
        gbc_metronomeButton.gridx = 4;
        gbc_metronomeButton.gridy = 2;
        add(metronomeButton, gbc_metronomeButton);

        separator = new JSeparator();
        separator.setToolTipText("Sep");
        separator.setForeground(Color.BLACK);
        GridBagConstraints gbc_separator = new GridBagConstraints();
        gbc_separator.fill = GridBagConstraints.BOTH;
        gbc_separator.gridwidth = 5;
        gbc_separator.insets = new Insets(0, 0, 5, 0);
        gbc_separator.gridx = 0;
        gbc_separator.gridy = 3;
        add(separator, gbc_separator);

        labelBpbMain = new JLabel("Beats per Bar (Main)");
        GridBagConstraints gbc_labelBpbMain = new GridBagConstraints();
        gbc_labelBpbMain.gridwidth = 2;
        gbc_labelBpbMain.anchor = GridBagConstraints.WEST;
        gbc_labelBpbMain.insets = new Insets(0, 0, 5, 5);
        gbc_labelBpbMain.gridx = 0;
        gbc_labelBpbMain.gridy = 4;
        this.add(labelBpbMain, gbc_labelBpbMain);

        labelBpb2nd = new JLabel("Beats per Bar(2nd)");
        labelBpb2nd.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        GridBagConstraints gbc_labelBpb2nd = new GridBagConstraints();
        gbc_labelBpb2nd.anchor = GridBagConstraints.WEST;
        gbc_labelBpb2nd.gridwidth = 3;
        gbc_labelBpb2nd.insets = new Insets(0, 0, 5, 0);
        gbc_labelBpb2nd.gridx = 2;
        gbc_labelBpb2nd.gridy = 4;
        add(labelBpb2nd, gbc_labelBpb2nd);


        bpbChooserMain = new JComboBox<>();
        // A DefaultComboBoxModel built from an array selects its first item, so the main pattern
        // starts as "1", the second layer as "0" (off) and both sounds as "Claves".
        bpbChooserMain.setModel(new DefaultComboBoxModel<>(getBpbMain()));
        bpbChooserMain.setToolTipText("Select Beats per Bar");
        bpbChooserMain.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                bpbChooserMainActionPerformed(evt);
            }
        });
        GridBagConstraints gbc_bpbChooserMain = new GridBagConstraints();
        gbc_bpbChooserMain.fill = GridBagConstraints.HORIZONTAL;
        gbc_bpbChooserMain.gridwidth = 2;
        gbc_bpbChooserMain.insets = new Insets(0, 0, 5, 5);
        gbc_bpbChooserMain.gridx = 0;
        gbc_bpbChooserMain.gridy = 5;
        this.add(bpbChooserMain, gbc_bpbChooserMain);

        bpbChooser2nd = new JComboBox<>();
        bpbChooser2nd.setModel(new DefaultComboBoxModel<>(getBpb2nd()));
        bpbChooser2nd.setToolTipText("Select Beats per Bar");
        bpbChooser2nd.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                bpbChooser2ndActionPerformed(evt);
            }
        });
        GridBagConstraints gbc_bpbChooser2nd = new GridBagConstraints();
        gbc_bpbChooser2nd.fill = GridBagConstraints.HORIZONTAL;
        gbc_bpbChooser2nd.gridwidth = 3;
        gbc_bpbChooser2nd.insets = new Insets(0, 0, 5, 0);
        gbc_bpbChooser2nd.gridx = 2;
        gbc_bpbChooser2nd.gridy = 5;
        add(bpbChooser2nd, gbc_bpbChooser2nd);

        labelClickSoundMain = new JLabel("Click Sound (Main)");
        GridBagConstraints gbc_labelClickSoundMain = new GridBagConstraints();
        gbc_labelClickSoundMain.gridwidth = 2;
        gbc_labelClickSoundMain.anchor = GridBagConstraints.WEST;
        gbc_labelClickSoundMain.insets = new Insets(0, 0, 5, 5);
        gbc_labelClickSoundMain.gridx = 0;
        gbc_labelClickSoundMain.gridy = 6;
        this.add(labelClickSoundMain, gbc_labelClickSoundMain);


        soundChooserMain = new JComboBox<>();
        soundChooserMain.setModel(new DefaultComboBoxModel<>(getSounds()));
        soundChooserMain.setToolTipText("Select the sound to use");
        soundChooserMain.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                soundChooserMainActionPerformed(evt);
            }
        });

        labelClickSound2nd = new JLabel("Click Sound (2nd)");
        GridBagConstraints gbc_labelClickSound2nd = new GridBagConstraints();
        gbc_labelClickSound2nd.anchor = GridBagConstraints.WEST;
        gbc_labelClickSound2nd.insets = new Insets(0, 0, 5, 5);
        gbc_labelClickSound2nd.gridx = 2;
        gbc_labelClickSound2nd.gridy = 6;
        add(labelClickSound2nd, gbc_labelClickSound2nd);
        GridBagConstraints gbc_soundChooserMain = new GridBagConstraints();
        gbc_soundChooserMain.fill = GridBagConstraints.HORIZONTAL;
        gbc_soundChooserMain.gridwidth = 2;
        gbc_soundChooserMain.insets = new Insets(0, 0, 5, 5);
        gbc_soundChooserMain.gridx = 0;
        gbc_soundChooserMain.gridy = 7;
        this.add(soundChooserMain, gbc_soundChooserMain);
        soundChooser2nd = new JComboBox<>();
        soundChooser2nd.setModel(new DefaultComboBoxModel<>(getSounds()));
        soundChooser2nd.setToolTipText("Select the sound to use");
        soundChooser2nd.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                soundChooser2ndActionPerformed(evt);
            }
        });
        GridBagConstraints gbc_soundChooser2nd = new GridBagConstraints();
        gbc_soundChooser2nd.insets = new Insets(0, 0, 5, 0);
        gbc_soundChooser2nd.gridwidth = 3;
        gbc_soundChooser2nd.fill = GridBagConstraints.HORIZONTAL;
        gbc_soundChooser2nd.gridx = 2;
        gbc_soundChooser2nd.gridy = 7;
        add(soundChooser2nd, gbc_soundChooser2nd);

        labelVersionCopyright = new JLabel("Version 2.1 - Copyright \u00a9 2012 Sam Example");
        labelVersionCopyright.setForeground(Color.GRAY);
        labelVersionCopyright.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        GridBagConstraints gbc_labelVersionCopyright = new GridBagConstraints();
        gbc_labelVersionCopyright.gridwidth = 4;
        gbc_labelVersionCopyright.anchor = GridBagConstraints.SOUTHWEST;
        gbc_labelVersionCopyright.insets = new Insets(0, 0, 0, 5);
        gbc_labelVersionCopyright.gridx = 0;
        gbc_labelVersionCopyright.gridy = 8;
        this.add(labelVersionCopyright, gbc_labelVersionCopyright);
    }

    /**
     * The toggle's selected state decides the action: selecting it starts playback and deselecting
     * it stops playback.
     */
    private void metronomeButtonActionPerformed(ActionEvent evt) {
        if (metronomeButton.isSelected()) {
            metronomeButton.setText("Stop");
            startThread();
        } else {
            metronomeButton.setText("Start");
            stop();
        }
    }

    /**
     * The combo boxes hold PercussionSound and BPB objects, so these casts match the models set in
     * initComponents.
     */
    void setNoteMainFromChoice() {
        setNoteMain(((PercussionSound) soundChooserMain.getSelectedItem()).getMidiNote());
    }

    void setNote2ndFromChoice() {
        setNote2nd(((PercussionSound) soundChooser2nd.getSelectedItem()).getMidiNote());
    }

    void setBpbMainFromChoice() {
        setBpbMain((BPB) bpbChooserMain.getSelectedItem());
    }

    void setBpb2ndFromChoice() {
        setBpb2nd((BPB) bpbChooser2nd.getSelectedItem());
    }

    void setBpmFromChoice() {
        setBpm(tempoChooser.getValue());
    }

    void setMuteFromChoice() {
        setMute(checkboxMute.isSelected());
    }

    /**
     * While the slider is dragged only the label changes. The schedule is rebuilt once on release,
     * which avoids stopping and joining the playback thread on every drag step.
     */
    private void tempoChooserStateChanged(ChangeEvent evt) {
        int tempo = tempoChooser.getValue();
        if (((JSlider) evt.getSource()).getValueIsAdjusting()) {
            setMetronomeBpmDisplay(tempo);
 
        } else {
            setMetronomeBpmDisplay(tempo);
            setBpm(tempo);
            prepareMetronome();
        }
    }

    private void soundChooserMainActionPerformed(ActionEvent evt) {
        setNoteMainFromChoice();
        prepareMetronome();
    }

    private void soundChooser2ndActionPerformed(ActionEvent evt) {
        setNote2ndFromChoice();
        prepareMetronome();
    }

    private void bpbChooserMainActionPerformed(ActionEvent evt) {
        setBpbMainFromChoice();
        prepareMetronome();
    }

    private void bpbChooser2ndActionPerformed(ActionEvent evt) {
        setBpb2ndFromChoice();
        prepareMetronome();
    }


    /**
     * Rebuilds the whole bar schedule from Bpm, bpbMain, bpb2nd, noteMain and note2nd. It stops
     * any running playback thread first, because that thread reads taskList, then restarts
     * playback if it was running.
     */
    private void prepareMetronome() {
        indexTask = 0;
        taskNumber = 0;
        taskNumberMain = 0;
        taskNumber2nd = 0;
        // The old playing state is remembered before the flag is cleared, so playback can resume
        // at the end.
        boolean isPlaying = keepPlaying;
        if (keepPlaying) {
            keepPlaying = false;
            // Without an interrupt, join can block the caller until the current entry's sleep
            // ends, which may be up to one full entry.
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }

// Set taskListMain
        int bitMask = 1;
        int velocity;
        int flag;
        // The right-hand side is int arithmetic, so it truncates before being stored: at 80 BPM
        // with 3 subdivisions it is 60000/80 = 750, then 750/3 = 250 ms; at 70 BPM it is 857/3 =
        // 285 ms.
        double duration = 60000 / Bpm / bpbMain.subdivisions;
        double timeInBar = 0;
        // Walks every subdivision slot of the bar, advancing timeInBar by one slot each step
        // whether or not that slot sounds.
        for (int i = 0; i < bpbMain.notesPerBar; i++) {
            bitMask = 1;
            for (int j = 0; j < bpbMain.subdivisions; j++) {
                // Bit j of mask decides whether subdivision j clicks. "4 (swing)" has mask 5
                // (binary 101) and 3 subdivisions, so at 80 BPM it clicks at 0 and 500 ms, then
                // 750 and 1250 ms, and so on.
                if ((bitMask & bpbMain.mask) != 0) {
                    // Subdivision 0 is the beat itself (flag 1), loudest on the first beat; any
                    // other sounding subdivision gets flag 2 and the soft velocity.
                    if (j == 0) {
                        if (i == 0) {
                            velocity = velocityForMajorBeat;
                            flag = 1;
                        } else {
                            velocity = velocityForMinorBeat;
                            flag = 1;
                        }
                    } else {
                        velocity = velocityForSubdivision;
                        flag = 2;
                    }
                    taskListMain[taskNumberMain].velocity = velocity;
                    taskListMain[taskNumberMain].mainFlag = flag;
                    taskListMain[taskNumberMain].timeInBar = timeInBar;
                    taskNumberMain++;
                }
                bitMask *= 2;
                timeInBar += duration;
            }
        }
        // Sum of all slots; for "4 x 4" at 80 BPM that is 16 slots of 187 ms, or 2992 ms.
        barDuration = timeInBar;
// Set taskList2nd
        duration = barDuration / bpb2nd.notesPerBar;
        if (bpb2nd.notesPerBar > 0) {
            for (int i = 0; i < bpb2nd.notesPerBar; i++) {
                if (i == 0) {
                    velocity = velocityForMajorBeat;
                } else {
                    velocity = velocityForMinorBeat;
                }
                taskList2nd[taskNumber2nd].velocity = velocity;
                // Flag 4 marks second-layer entries, so it can be ORed with main flags 1 or 2
                // without overlap.
                taskList2nd[taskNumber2nd].mainFlag = 4;
                taskList2nd[taskNumber2nd].timeInBar = duration * taskNumber2nd;
                taskNumber2nd++;
            }
        }

        // merge both lists by time; notes within 5 ms of each other are played together
        int i = 0;
        int j = 0;
        // The do-while runs at least once; this holds because every getBpbMain choice has
        // notesPerBar of at least 1 and an odd mask, so taskListMain always has an entry.
        if (taskNumber2nd == 0) {
            do {
                taskList[taskNumber].note = noteMain;
                taskList[taskNumber].velocity = taskListMain[i].velocity;
                taskList[taskNumber].timeInBar = taskListMain[i].timeInBar;
                taskList[taskNumber].mainFlag = taskListMain[i].mainFlag;
                i++;
                taskNumber++;
            } while (i < taskNumberMain);
        } else {
            do {
                if (i < taskNumberMain && j < taskNumber2nd) {
                    // Entries within 5 ms of each other, including those drifting apart from
                    // truncated slot lengths, become one packed entry instead of two clicks a few
                    // milliseconds apart.
                    if (Math.abs(taskListMain[i].timeInBar - taskList2nd[j].timeInBar) <= 5) {
                        taskList[taskNumber].note = 4096 * noteMain + note2nd;
                        taskList[taskNumber].velocity = 4096 * taskListMain[i].velocity + taskList2nd[j].velocity;
                        // The merged entry sits midway between the two source times, and its flag
                        // is the OR of both, for example 1|4 = 5.
                        taskList[taskNumber].timeInBar = 0.5 * (taskListMain[i].timeInBar + taskList2nd[j].timeInBar);
                        taskList[taskNumber].mainFlag = taskListMain[i].mainFlag | taskList2nd[j].mainFlag;
                        i++;
                        j++;
                        taskNumber++;
                    } else if (taskListMain[i].timeInBar < taskList2nd[j].timeInBar) {
                        taskList[taskNumber].note = noteMain;
                        taskList[taskNumber].velocity = taskListMain[i].velocity;
                        taskList[taskNumber].timeInBar = taskListMain[i].timeInBar;
                        taskList[taskNumber].mainFlag = taskListMain[i].mainFlag;
                        i++;
                        taskNumber++;
                    } else {
                        taskList[taskNumber].note = note2nd;
                        taskList[taskNumber].velocity = taskList2nd[j].velocity;
                        taskList[taskNumber].timeInBar = taskList2nd[j].timeInBar;
                        taskList[taskNumber].mainFlag = taskList2nd[j].mainFlag;
                        j++;
                        taskNumber++;
                    }
                } else if (i < taskNumberMain) {
                    taskList[taskNumber].note = noteMain;
                    taskList[taskNumber].velocity = taskListMain[i].velocity;
                    taskList[taskNumber].timeInBar = taskListMain[i].timeInBar;
                    taskList[taskNumber].mainFlag = taskListMain[i].mainFlag;
                    i++;
                    taskNumber++;
                } else {
                    taskList[taskNumber].note = note2nd;
                    taskList[taskNumber].velocity = taskList2nd[j].velocity;
                    taskList[taskNumber].timeInBar = taskList2nd[j].timeInBar;
                    taskList[taskNumber].mainFlag = taskList2nd[j].mainFlag;
                    j++;
                    taskNumber++;
                }
            } while (i < taskNumberMain || j < taskNumber2nd);
        }
// Set duration
        for (i = 0; i < taskNumber - 1; i++) {
            taskList[i].duration = (long) (taskList[i + 1].timeInBar - taskList[i].timeInBar);
        }
        // The last entry lasts until the end of the bar, 3000 - 2250 = 750 ms in the example, so
        // the loop's wrap back to index 0 lands on the next bar.
        taskList[taskNumber - 1].duration = (long) (barDuration - taskList[taskNumber - 1].timeInBar);

        // Called after taskList is complete and before any restart.
        display.UpdateFace();
        if (isPlaying) {
            startThread();
        }
    }

    /**
     * Pre-allocates every task slot once; prepareMetronome only overwrites fields, so it relies on
     * these objects existing.
     */
    private void initTaskList() {
        for (int i = 0; i < taskList.length; i++) {
            taskList[i] = new task(0, 0, 0, 0, 0);
        }
        for (int i = 0; i < taskListMain.length; i++) {
            taskListMain[i] = new task(0, 0, 0, 0, 0);
        }
        for (int i = 0; i < taskList2nd.length; i++) {
            taskList2nd[i] = new task(0, 0, 0, 0, 0);
        }
    }

    /**
     * Combo box item pairing a display name, returned by toString, with a MIDI percussion note
     * number.
     */
    private static class PercussionSound {

        private final String name;
        private final int midiNote;

        public PercussionSound(String name, int midiNote) {
            this.name = name;
            this.midiNote = midiNote;
        }

        public int getMidiNote() {
            return midiNote;
        }

        public String toString() {
            return name;
        }
    }

    private PercussionSound[] getSounds() {
        // General MIDI percussion note numbers
        return new PercussionSound[]{new PercussionSound("Claves", 75), new PercussionSound("Cow Bell", 56),
                    new PercussionSound("High Conga", 62), new PercussionSound("Low Conga", 64),
                    new PercussionSound("High Bongo", 60), new PercussionSound("Low Bongo", 61),
                    new PercussionSound("High Wood Block", 76), new PercussionSound("Low Wood Block", 77),
                    new PercussionSound("Hand Clap", 39), new PercussionSound("Snare Drum", 38),
                    new PercussionSound("High Hat", 42), new PercussionSound("Triangle", 80),
                    new PercussionSound("Bass Drum", 35)
                };
    }

    /**
     * Beat pattern: notesPerBar beats, each split into subdivisions slots, and bit j of mask set
     * when slot j sounds. prepareMetronome reads only notesPerBar from the second-layer choice.
     */
    private static class BPB {

        private final String name;
        private final int notesPerBar;
        private final int subdivisions;
        private final int mask;

        public BPB(String name, int notesPerBar, int subdivisions, int mask) {
            this.name = name;
            this.notesPerBar = notesPerBar;
            this.subdivisions = subdivisions;
            this.mask = mask;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * One scheduled click. note and velocity may hold two packed values (4096 * main + second),
     * timeInBar and duration are in milliseconds, and mainFlag ORs 1 (beat), 2 (subdivision) and 4
     * (second layer).
     */
    public static class task {

        public int note;
        public double timeInBar;
        public long duration;
        public int velocity;
        public int mainFlag;

        public task(int note, double time, long duration, int velocity, int flag) {
            this.note = note;
            timeInBar = time;
            this.duration = duration;
            this.velocity = velocity;
            mainFlag = flag;
        }
    }

    /**
     * Masks used here: 1 is the beat only, 3 (11) is two even halves, 7 (111) is three triplets, 5
     * (101) is the first and third triplet, 15 (1111) is four quarters, and 9 (1001) is the first
     * and fourth quarter.
     */
    private BPB[] getBpbMain() {
        return new BPB[]{new BPB("1", 1, 1, 1), new BPB("2", 2, 1, 1), new BPB("2 x 2", 2, 2, 3),
                    new BPB("2 x 3", 2, 3, 7), new BPB("2 (swing)", 2, 3, 5), new BPB("2 x 4", 2, 4, 15),
                    new BPB("2 (dotted)", 2, 4, 9), new BPB("3", 3, 1, 1), new BPB("3 x 2", 3, 2, 3),
                    new BPB("3 x 3", 3, 3, 7), new BPB("3 (swing)", 3, 3, 5), new BPB("3 x 4", 3, 4, 15),
                    new BPB("3 (dotted)", 3, 4, 9), new BPB("4", 4, 1, 1), new BPB("4 x 2", 4, 2, 3),
                    new BPB("4 x 3", 4, 3, 7), new BPB("4 (swing)", 4, 3, 5), new BPB("4 x 4", 4, 4, 15),
                    new BPB("4 (dotted)", 4, 4, 9), new BPB("5", 5, 1, 1), new BPB("6", 6, 1, 1), new BPB("7", 7, 1, 1)
                };
    }

    /**
     * The "0" choice makes taskNumber2nd 0, so prepareMetronome plays only the main layer.
     */
    private BPB[] getBpb2nd() {
        return new BPB[]{new BPB("0", 0, 1, 1), new BPB("1", 1, 1, 1), new BPB("2", 2, 1, 1),
                    new BPB("3", 3, 1, 1), new BPB("4", 4, 1, 1), new BPB("5", 5, 1, 1), new BPB("6", 6, 1, 1),
                    new BPB("7", 7, 1, 1), new BPB("8", 8, 1, 1), new BPB("9", 9, 1, 1), new BPB("10", 10, 1, 1),
                    new BPB("12", 12, 1, 1), new BPB("14", 14, 1, 1), new BPB("16", 16, 1, 1)
                };
    }

    /**
     * Main entry point
     *
     * @param args Not used.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("Metronome for Poly-Rhythm");
        JPanel met = new Metronome();
        // Replaces the titled border that initComponents set with a plain 10-pixel margin.
        met.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        frame.getContentPane().add(met, BorderLayout.CENTER);

        // finish up
        frame.pack();
        // Closing the window exits the JVM, which also ends the playback thread.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Copies the checkbox state into mute; no rebuild is needed, because the playback loop checks
     * mute on every entry.
     */
    private void checkboxMute(ActionEvent evt) {
          setMuteFromChoice();
            }

} // END: public class
