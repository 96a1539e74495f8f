/*
 * Custom view: a 3x3 dot grid that records the order in which a finger passes over the dots and
 * reports it to a listener. onTouchEvent starts a new pattern on down, extends it on move through
 * addCellAt, and hands the list to onPatternDetected on up. The listener receives the view's own
 * list, which the next down clears. onDraw joins the chosen dots with lines, colours them green,
 * or red in Wrong mode, and stealth mode hides the path. A listener must be set before any touch
 * or clearPattern.
 */
package com.belnodor.applock.utills;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A 3x3 grid of dots that a finger draws a pattern through. */
public class LockPatternView extends View {
    /**
     * Changes only the colours: Wrong paints the path and every dot red.
     */
    public enum DisplayMode { Correct, Wrong }

    /**
     * Cell has no equals, so contains compares identity; this works because the same nine objects
     * from the grid are reused.
     */
    public static class Cell {
        public final int row, column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternCellAdded(List<Cell> pattern, MotionEvent event);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Indexed [row][column], filled in the constructor and never replaced.
     */
    private final Cell[][] cells = new Cell[3][3];
    /**
     * Cells in the order they were reached, each at most once.
     */
    private final ArrayList<Cell> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean tactileFeedback, stealth;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                cells[row][column] = new Cell(row, column);
            }
        }
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void setInStealthMode(boolean inStealthMode) {
        stealth = inStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /**
     * Unlike ACTION_DOWN, this reports onPatternCleared rather than onPatternStart.
     */
    public void clearPattern() {
        pattern.clear();
        listener.onPatternCleared();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch discards the previous pattern, including one already reported.
                pattern.clear();
                listener.onPatternStart();
                addCellAt(event);
                break;
            case MotionEvent.ACTION_MOVE:
                addCellAt(event);
                break;
            case MotionEvent.ACTION_UP:
                // A touch that never landed on a dot reports nothing.
                if (!pattern.isEmpty()) {
                    listener.onPatternDetected(pattern);
                }
                break;
        }
        invalidate();
        // Consumes every event so the later moves and the up keep coming to this view.
        return true;
    }

    /** Adds the cell whose dot the touch is on, once, in order. */
    private void addCellAt(MotionEvent event) {
        // Each dot owns a third of the width and height, and a touch counts only within a third of
        // that cell size from the centre. For a 300 px wide view the cells are 100 px wide: x =
        // 150 is column 1 and hits, while x = 110 is also column 1 but 40 px off centre, more than
        // 33.3, so it is ignored.
        float width = getWidth() / 3f, height = getHeight() / 3f;
        int column = (int) (event.getX() / width), row = (int) (event.getY() / height);
        if (row < 0 || row > 2 || column < 0 || column > 2
                || Math.abs(event.getX() - (column + .5f) * width) > width / 3
                || Math.abs(event.getY() - (row + .5f) * height) > height / 3
                || pattern.contains(cells[row][column])) {
            return;
        }
        pattern.add(cells[row][column]);
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        // Both listener overloads are called for each new cell, the second one with the event.
        listener.onPatternCellAdded(pattern);
        listener.onPatternCellAdded(pattern, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dot radius is a sixth of the smaller cell side and the line width is half of that; a
        // 300x300 view gives a radius of 16.67 and a stroke of 8.33.
        float width = getWidth() / 3f, height = getHeight() / 3f, radius = Math.min(width, height) / 6;
        int pathColor = displayMode == DisplayMode.Wrong ? Color.RED : Color.GREEN;
        paint.setStrokeWidth(radius / 2);
        paint.setColor(pathColor);
        // Lines run between consecutive cells, and stealth skips all of them.
        for (int i = 1; i < pattern.size() && !stealth; i++) {
            Cell from = pattern.get(i - 1), to = pattern.get(i);
            canvas.drawLine((from.column + .5f) * width, (from.row + .5f) * height,
                    (to.column + .5f) * width, (to.row + .5f) * height, paint);
        }
        for (Cell[] row : cells) {
            for (Cell cell : row) {
                // In Wrong mode every dot is lit, even in stealth; otherwise only chosen dots are
                // lit, and only outside stealth.
                boolean lit = displayMode == DisplayMode.Wrong || (!stealth && pattern.contains(cell));
                paint.setColor(lit ? pathColor : Color.WHITE);
                canvas.drawCircle((cell.column + .5f) * width, (cell.row + .5f) * height, radius, paint);
            }
        }
    }
}
