import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Round face of the bar, going once around per bar clockwise from the top. Each entry of
 * Metronome.taskList sits where it falls in the bar (timeInBar / barDuration), and the entry that
 * is sounding is marked with a hand while the bar plays.
 */
public class Display extends JPanel {

    private volatile int current = -1; // entry that is sounding, -1 for none

    public Display() {
        setPreferredSize(new Dimension(220, 220));
    }

    /**
     * Called on the Swing thread after each rebuild of the bar; the old mark may not fit the new bar.
     */
    public void UpdateFace() {
        current = -1;
        repaint();
    }

    /**
     * Called by the player thread once per entry, so it only notes the entry and asks for a repaint.
     */
    public void UpdateDisplay() {
        current = Metronome.indexTask;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int radius = Math.min(getWidth(), getHeight()) / 2 - 12;
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        g.setColor(Color.GRAY);
        g.drawOval(cx - radius, cy - radius, 2 * radius, 2 * radius);
        for (int i = 0; i < Metronome.taskNumber; i++) {
            Metronome.task entry = Metronome.taskList[i];
            double angle = 2 * Math.PI * entry.timeInBar / Metronome.barDuration;
            int x = cx + (int) Math.round(radius * Math.sin(angle));
            int y = cy - (int) Math.round(radius * Math.cos(angle));
            // mainFlag: 1 main beat, 2 main subdivision, 4 second line, ORed where they coincide
            int size = 7;
            if ((entry.mainFlag & 4) != 0 && (entry.mainFlag & 3) != 0) {
                g.setColor(Color.MAGENTA);
                size = 9;
            } else if ((entry.mainFlag & 4) != 0) {
                g.setColor(Color.BLUE);
            } else if ((entry.mainFlag & 1) != 0) {
                g.setColor(Color.BLACK);
            } else {
                g.setColor(Color.DARK_GRAY);
                size = 4;
            }
            g.fillOval(x - size, y - size, 2 * size, 2 * size);
            if (i == current) {
                g.setColor(Color.RED);
                g.drawLine(cx, cy, x, y);
                g.drawOval(x - size - 3, y - size - 3, 2 * size + 6, 2 * size + 6);
            }
        }
    }
}
