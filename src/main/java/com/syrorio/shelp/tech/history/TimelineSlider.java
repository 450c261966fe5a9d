/*
 * Shows a time range as a horizontal track with two draggable balls, with the start and end dates
 * of a TimelineModel as labels on each side and the selected range drawn as text under the track.
 * setModel must run before the panel is painted or receives mouse events, because painting and
 * drag handling read the model without a null check. A press sets which part is being dragged
 * (left ball, right ball or the span between them), and later drag or move events snap the pointer
 * to a month index and write it back to the model. A release clears the drag state.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.common.Language;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextLayout;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SHUI;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class TimelineSlider
{

    private JPanel rootComponent;
    private TimeSliderPanel sliderPanel;
    private JLabel rightLabel;
    private JLabel leftLabel;
    /**
     * Smallest gap, in month indices, that possibleDrag keeps between the left and right index.
     */
    private int minDurationInMonths = 1;
    private TimelineModel model;

    public JPanel getRootComponent()
    {
        return rootComponent;
    }

    private static final int BALL_HEIGHT = QuaneVikLookAndFeel.scale(16);
    private static final int BALL_WIDTH = QuaneVikLookAndFeel.scale(16);
    private static final int TRACK_HEIGHT = QuaneVikLookAndFeel.scale(3);
    /**
     * "MMM yyyy" gives a month and a year separated by one space, which modelChanged turns into a
     * line break.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");

    /**
     * Builds the components first, because setModel calls modelChanged, which writes to the
     * labels.
     */
    public TimelineSlider(TimelineModel model)
    {
        initUI();
        setModel(model);
    }

    /**
     * Leaves model null, so setModel has to be called before the slider is shown.
     */
    public TimelineSlider()
    {
        initUI();
    }

    public void setModel(TimelineModel model)
    {
        this.model = model;
        modelChanged();
    }

    public void setEnabled(boolean enabled)
    {
        rootComponent.setEnabled(enabled);
        leftLabel.setEnabled(enabled);
        rightLabel.setEnabled(enabled);
        sliderPanel.setEnabled(enabled);
    }

    /**
     * With periods present, each side label shows the month above the year, because the space is
     * replaced by an HTML break; with none, both sides show the translated ALLTIME text and the
     * whole slider is disabled.
     */
    private void modelChanged()
    {
        // show start and ends as labels
        if (!model.hasNoTimePeriods()) {
            String left = sdf.format(model.getStartTime()).replace(" ", "<BR>");
            String right = sdf.format(model.getEndTime()).replace(" ", "<BR>");
            leftLabel.setText("<html><center>" + left);
            rightLabel.setText("<html><center>" + right);
            setEnabled(true);
        } else {
            String label = Language.get("ALLTIME");
            leftLabel.setText("<html><center>" + label.replace(" ", "<BR>"));
            rightLabel.setText("<html><center>" + label.replace(" ", "<BR>"));
            setEnabled(false);
        }

    }

    /**
     * Sets a minimum so the dragger slides can't hit each other
     * 
     * @param minDurationInMonths
     */
    public void setMinDurationInMonths(int minDurationInMonths)
    {
        this.minDurationInMonths = minDurationInMonths;
    }

    private void initUI()
    {
        rootComponent = new JPanel(new BorderLayout());
        sliderPanel = new TimeSliderPanel();
        leftLabel = new JLabel();
        rightLabel = new JLabel();

        leftLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, QuaneVikLookAndFeel.scale(3)));
        rightLabel.setBorder(SHBorderFactory.createEmptyBorder(0, QuaneVikLookAndFeel.scale(3), 0, 0));

        leftLabel.setFont(SHStyle.smallerFont);
        rightLabel.setFont(SHStyle.smallerFont);

        rootComponent.add(leftLabel, BorderLayout.WEST);
        rootComponent.add(rightLabel, BorderLayout.EAST);
        rootComponent.add(sliderPanel, BorderLayout.CENTER);
    }

    /**
     * Draws the track, balls and range text, and turns mouse input into index changes on the
     * enclosing slider's model. The three drag flags live from mousePressed until mouseReleased.
     */
    class TimeSliderPanel extends JComponent implements MouseMotionListener, MouseListener
    {

        private boolean draggingLeft = false;
        private boolean draggingRight = false;
        private boolean draggingMiddle = false;
        /**
         * Pointer x where the current middle drag is measured from; it moves forward by whole
         * steps as the range shifts.
         */
        private int middleDragStartX;

        public TimeSliderPanel()
        {
            addMouseMotionListener(this);
            addMouseListener(this);
        }

        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            int leftBallX = getXForBallAtIndex(model.getLeftIndex());
            int rightBallX = getXForBallAtIndex(model.getRightIndex());
            // Centres the track line vertically and moves it down one pixel.
            float yTrack = (getHeight() - TRACK_HEIGHT) / 2.0f + 1.0f;
            float yBall = (getHeight() - TimelineSlider.BALL_HEIGHT) / 2.0f;

            // Track in either gray or contained in a blue track
            g2d.setPaint(SHUI.BUTTON_NORMAL.getDisabledBorder());
            Stroke oldStroke = g2d.getStroke();
            g2d.setStroke(new BasicStroke(1f));
            // Track not selected, draw parts
            g2d.draw(new Line2D.Float(0f, yTrack, leftBallX + BALL_WIDTH / 2, yTrack));
            g2d.draw(new Line2D.Float(rightBallX + BALL_WIDTH / 2, yTrack, getWidth(), yTrack));
            // Selected track
            g2d.setColor(new Color(128, 168, 200));
            g2d.draw(new Line2D.Float(leftBallX + BALL_WIDTH / 2, yTrack, rightBallX + BALL_WIDTH / 2, yTrack));
            g2d.setStroke(oldStroke);

            // Balls
            Shape leftBall = new Arc2D.Float(leftBallX, yBall, BALL_WIDTH - 1, BALL_HEIGHT - 1, 0, 360,
                    Arc2D.OPEN);
            Shape rightBall = new Arc2D.Float(rightBallX, yBall, BALL_WIDTH - 1, BALL_HEIGHT - 1, 0, 360,
                    Arc2D.OPEN);

            g2d.setPaint(SHUI.BUTTON_BLUE.getGradient(isEnabled(), BALL_HEIGHT, false));
            g2d.fill(leftBall);
            g2d.fill(rightBall);
            g2d.setPaint(SHUI.BUTTON_BLUE.border);
            g2d.draw(leftBall);
            g2d.draw(rightBall);

            // Duration label centering
            int middleX = leftBallX + (rightBallX - leftBallX) / 2;

            // Labels
            if (!model.hasNoTimePeriods()) {
                long leftDate = model.getDateFor(model.getLeftIndex());
                long rightDate = model.getDateFor(model.getRightIndex());
                String dateString = sdf.format(leftDate) + " - " + sdf.format(rightDate);
                if (isEnabled()) {
                    g2d.setColor(leftLabel.getForeground());
                } else {
                    g2d.setColor(UIManager.getColor("Label.disabledShadow"));
                }
                TextLayout tl = new TextLayout(dateString, SHStyle.smallerFont, g2d.getFontRenderContext());
                // Places the baseline six pixels below the track, plus the track height and the
                // text ascent.
                int textY = (int) (yTrack + (float) TRACK_HEIGHT + tl.getAscent()) + 6;
                float textX = (float) (middleX - (tl.getBounds().getWidth() / 2.0));
                // Clamps the centred text to the component, so near either end it stays in view
                // and stops being centred.
                textX = Math.max(0f, textX);
                textX = (float) Math.min(getWidth() - tl.getBounds().getWidth() - 1.0, textX);
                tl.draw(g2d, textX, textY);
            }

        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            possibleDrag(e.getPoint());
        }

        /**
         * Spreads the month indices across the width minus one ball width, so the last index puts
         * the ball flush with the right edge. With a width of 116, a ball width of 16 and 8
         * months, each step is 12.5 px, and index 3 maps to (int) 37.5 = 37.
         */
        private int getXForBallAtIndex(int index)
        {
            int componentWidth = getWidth() - BALL_WIDTH;
            int totalSteps = model.getDurationInMonths();
            float stepWidth = (float) componentWidth / totalSteps;
            return (int) ((float) index * stepWidth);
        }

        /**
         * Only acts while a drag flag is set, and only when the panel is enabled.
         */
        private void possibleDrag(Point point)
        {
            if (!isEnabled()) {
                return;
            }

            if (draggingLeft || draggingRight) {
                int componentWidth = getWidth() - BALL_WIDTH;
                // limit the point to the width
                int x = Math.min(componentWidth, Math.max(0, point.x));
                int totalSteps = model.getDurationInMonths();
                float stepWidth = (float) componentWidth / totalSteps;
                // Snaps to the nearer of the step below the pointer and the one above it. With a
                // step of 12.5, a ball width of 16 and x = 30: leftStep = 2 and rightStep = 3,
                // with leftX = 25 + 8 = 33 and rightX = 37 + 8 = 45. Since 30 - 33 < 45 - 30, the
                // target is 2.
                int leftStep = (int) (((float) x) / stepWidth);
                int rightStep = Math.min(leftStep + 1, totalSteps);
                int leftX = (int) ((float) leftStep * stepWidth) + BALL_WIDTH / 2;
                int rightX = (int) ((float) rightStep * stepWidth) + BALL_WIDTH / 2;
                int targetIndex = leftStep;
                if (x - leftX < rightX - x) {
                    targetIndex = leftStep;
                } else {
                    targetIndex = rightStep;
                }

                if (draggingLeft) {
                    // A move that would bring the balls closer than minDurationInMonths is
                    // dropped, so the ball stays at its last valid index.
                    if (targetIndex + minDurationInMonths <= model.getRightIndex()) {
                        model.setLeftIndex(targetIndex);
                    }
                } else {
                    if (targetIndex >= model.getLeftIndex() + minDurationInMonths) {
                        model.setRightIndex(targetIndex);
                    }
                }
                repaint();

            } else if (draggingMiddle) {
                // drag both sliders
                int componentWidth = getWidth() - BALL_WIDTH;
                // limit the point to the width
                int x = Math.min(componentWidth, Math.max(0, point.x));
                int totalSteps = model.getDurationInMonths();
                float stepWidth = (float) componentWidth / totalSteps;
                int diffX = x - middleDragStartX;

                // Truncates toward zero, so the range shifts only after the pointer has moved at
                // least one whole step in either direction.
                int steps = (int) (((float) diffX) / stepWidth);

                // Grab current idx
                int proposedLeftIndex = model.getLeftIndex() + steps;
                int proposedRightIndex = model.getRightIndex() + steps;
                // Avoid overruns

                if (proposedLeftIndex < 0) {
                    // Very left
                    steps = 0 - model.getLeftIndex();
                } else if (proposedRightIndex > model.getDurationInMonths()) {
                    // Very right
                    steps = model.getDurationInMonths() - model.getRightIndex();
                }

                proposedLeftIndex = model.getLeftIndex() + steps;
                proposedRightIndex = model.getRightIndex() + steps;

                if (steps != 0) {
                    // Only adjust if it'll matter.
                    middleDragStartX += steps * stepWidth;
                    model.setLeftIndex(proposedLeftIndex);
                    model.setRightIndex(proposedRightIndex);
                }
                repaint();
            }
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {

            // Moves with a button held still reach possibleDrag, but they only change the model
            // while a flag set by mousePressed is still set.
            possibleDrag(e.getPoint());
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            // Checks the left ball first, so where the two balls overlap a press grabs the left
            // one. The span is tested only when the right ball was not hit.
            draggingLeft = ballIsClicked(e.getPoint(), true);
            if (!draggingLeft) {
                draggingRight = ballIsClicked(e.getPoint(), false);
            }
            if (!draggingRight) {
                draggingMiddle = middleIsClicked(e.getPoint());
                if (draggingMiddle) {
                    middleDragStartX = e.getPoint().x;
                }
            }
        }

        private boolean ballIsClicked(Point clickLocation, boolean left)
        {
            int ballY = getHeight() / 2;
            if (left) {
                // Hit box is the ball's bounding square, centred vertically on the panel.
                return new Rectangle(getXForBallAtIndex(model.getLeftIndex()), ballY - TimelineSlider.BALL_HEIGHT / 2,
                        TimelineSlider.BALL_WIDTH, TimelineSlider.BALL_HEIGHT).contains(clickLocation);
            } else {
                return new Rectangle(getXForBallAtIndex(model.getRightIndex()), ballY - TimelineSlider.BALL_HEIGHT / 2,
                        TimelineSlider.BALL_WIDTH, TimelineSlider.BALL_HEIGHT).contains(clickLocation);
            }
        }

        private boolean middleIsClicked(Point clickLocation)
        {
            int ballY = getHeight() / 2;
            // The middle region runs from the centre of the left ball to half a ball before the
            // right ball. When the balls are close, the width goes negative and the Rectangle
            // contains no point.
            int leftX = getXForBallAtIndex(model.getLeftIndex()) + TimelineSlider.BALL_HEIGHT / 2;
            int rightX = getXForBallAtIndex(model.getRightIndex()) - TimelineSlider.BALL_HEIGHT / 2;

            return new Rectangle(leftX, ballY - TimelineSlider.BALL_HEIGHT / 2, rightX - leftX,
                    TimelineSlider.BALL_HEIGHT).contains(clickLocation);

        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            // Clearing all flags ends any drag, so later mouseMoved calls do nothing.
            draggingMiddle = false;
            draggingRight = false;
            draggingLeft = false;
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
        }
    }

    public static void main(String[] args)
            throws IOException
    {
        Language.loadTranslations();
        QuaneVikFrame testFrame = QuaneVikFrame.getTestFrame();
        // Demo window with a model covering the 240 days up to now.
        TimelineModel model = new TimelineModel(System.currentTimeMillis() - (1000l * 60 * 60 * 24 * 240), System.currentTimeMillis());
        TimelineSlider slider = new TimelineSlider(model);
        testFrame.getContentPane().add(slider.getRootComponent());
        testFrame.setVisible(true);

    }

    public TimelineModel getModel()
    {
        return model;
    }

}
