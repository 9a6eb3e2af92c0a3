/*
 * Models one puzzle cell and the static colour tables every cell shares. setPalette derives
 * contrast, text and faded colours from the puzzle palette, and loadSettings copies theme colours
 * from the activity; both must run before drawing or the colour lookups. readCell unpacks three
 * bytes of file data into packed side-in, side-out and group flags. propagateGroup then walks the
 * encoded path to store its length and group id on both end cells. Each setter that changes what a
 * cell shows calls notifyChange, which stamps a new version and tells TileCache which cached entry
 * to update.
 */
package com.valrino.PathPixLib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.valrino.PathPixLib.grid.TileCache;
import com.valrino.PixLib.ColorUtil;

/**
 * Individual puzzle cell.
 * Implementers will add data for the content of the grid, colouring etc.
 */
public abstract class Cell {

    /**
     * Theme colours shared by all cells, filled by loadSettings from the activity's views.
     */
    static int cellColor;
    static int highlightColor;
    static int completeColor;
    static int borderColor;
    static int completeBorderColor;
    static int bevelColor;

    enum CellState {EMPTY, SINGLETON, THIN, HIGHLIGHTED, COMPLETE, FLASH, MOSAIC, PICTURE, THUMB}

    /**
     * Parallel tables indexed by palette entry, all built together by setPalette; the lookups
     * below read them, so setPalette has to run first.
     */
    private static int[] colorValues;
    private static int[] contrastColors;
    private static int[] textColors;
    private static int[] fadedColors;
    static final GridDirection<?> noSide = Geometry.getNoDirection();
    static final int sideCount = Geometry.getSides();
    /**
     * Bounds for state: setState keeps it in 0..palette.length-1, and any value above 0 shows the
     * cell as FLASH.
     */
    static final int[] palette = new int[] {
            Color.TRANSPARENT,
            Color.MAGENTA,
            Color.GREEN
    };
    static int paletteSize() { return palette.length; }
    /**
     * Out-of-range indexes fall back to the border colour rather than a palette entry.
     */
    static int fadedColorAt(int i) {
        return (i < 0 || i >= colorValues.length ? borderColor : fadedColors[i]);
    }

    /**
     * Read the group id of a cell and skip the rest of its data
     * @param rawBuffer File data
     * @return Group Id
     */
    static int readGroupIndex(DataFileReader rawBuffer) {
        // Each cell record is three bytes, and the group index is bits 3-7 of the first one. For
        // example, 0x2A gives (0x2A >> 3) & 0x1F = 5. The two skipped bytes keep the reader
        // aligned with the same three-byte layout that readCell consumes.
        int colorBits = rawBuffer.readByte() & 0xFF;
        rawBuffer.skipBytes(2);
        return (colorBits >> 3) & 0x1F;
    }


    // Assigned in constructor
    public final int row;

    public final int column;
    /** Length of the path this cell is connected to **/
    short connections = 0;
    /** Group ID **/
    short groupId = -1;
    /** Bits 0-3: side in, bits 4-7: side out, bits 8 and up: group flags **/
    private short encodedFlags = 0;
    /** Bit mask of the sides of this cell **/
    protected short sideFlags = 0;

    /**
     * Flash counter: any positive value makes getDisplayState return FLASH.
     */
    int state = 0;

    /**
     * Stamp from BaseGameActivity.nextId, replaced on every notifyChange.
     */
    private long version = 0L;

    private PuzzlePath group; // Default to no group
    /**
     * Live path links set during play. These are separate from the file-loaded links that
     * decodeSideIn and decodeSideOut unpack from encodedFlags.
     */
    private GridDirection sideIn = noSide, sideOut = noSide;
    private static boolean mosaicMode = false;
    private static UserDataStore.RingType fadeMode = UserDataStore.RingType.FADED;
    /**
     * Fixed opaque colours, looked up by palette index in highlightAt.
     */
    private static final int[] highlightColors = new int[] {
        ColorUtil.fromFloats(0,1,0,1),
        ColorUtil.fromFloats(.8f,0,0,1),
        ColorUtil.fromFloats(0,.7f,0,1),
        ColorUtil.fromFloats(1,.4f,0,1),
        ColorUtil.fromFloats(1,1,.2f,1),
        ColorUtil.fromFloats(.2f,1,1,1),
        ColorUtil.fromFloats(.3f,.3f,1,1),
        ColorUtil.fromFloats(.5f,1,.5f,1),
        ColorUtil.fromFloats(1,.56078434f,.6901961f,1),
        ColorUtil.fromFloats(.52156866f,0,.73333335f,1),
        ColorUtil.fromFloats(.8f,.4f,1,1),
        ColorUtil.fromFloats(0,.5f,.5f,1),
        ColorUtil.fromFloats(.5f,.5f,0,1),
        ColorUtil.fromFloats(.45f,0,0,1),
        ColorUtil.fromFloats(0,0,0,1),
        ColorUtil.fromFloats(1,1,1,1),
        ColorUtil.fromFloats(.5f,.5f,.5f,1)
    };

    Cell(int startRow, int startColumn) {
        row = startRow;
        column = startColumn;
        group = null;
    }

    /**
     * Copies the theme colours from the activity's views into the statics above, so it must run
     * before cells draw.
     */
    static void loadSettings(PuzzleActivity activity) {
        cellColor = activity.views.cellColor;
        highlightColor = activity.views.highlightColor;
        completeColor = activity.views.completeColor;
        borderColor = activity.views.borderColor;
        completeBorderColor = activity.views.completeBorderColor;
        bevelColor = activity.views.bevelColor;
    }

    static void setFadeMode(UserDataStore.RingType newMode) {
        fadeMode = newMode;
    }

    static void setMosaicMode(boolean newState) {
        mosaicMode = newState;
    }

    private void setVersion(long newVersion) {
        version = newVersion;
    }

    /**
     * Rebuilds every colour table sized to the new palette. Each entry gets a contrast colour, a
     * text colour pushed away from the base, and a faded copy.
     */
    static void setPalette(int[] colors) {
        colorValues = new int[colors.length];
        contrastColors = new int[colors.length];
        textColors = new int[colors.length];
        fadedColors = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            colorValues[i] = colors[i];
            boolean darkMode, dimMode;
            int colorValue = colors[i];
            float r = Color.red(colorValue), g = Color.green(colorValue), b = Color.blue(colorValue);
            // dimMode compares a weighted brightness (30/59/11 percent) with 140. darkMode
            // compares the plain channel sum with 110.
            dimMode = ((r * 30.0) + (g * 59.0) + (b * 11.0)) / 100.0 < 140;
            darkMode = (r + g + b) < 110f;
            float fr = (r / 255f), fg = (g / 255f), fb = (b / 255f);
            if (darkMode) {
                contrastColors[i] = Color.WHITE;  // Push lighter
                fr = Math.min(fr * 2, 1);
                fg = Math.min(fg * 2, 1);
                fb = Math.min(fb * 2, 1);

                // A dark colour is doubled and then raised to a component total of at least .4,
                // while pure black becomes .15 grey. For example, (40,30,20) doubles to about
                // (.31,.24,.16), which totals .71, so no scaling happens.
                float total = fr + fg + fb;
                if (total < .4f && total > 0) {
                    float q = .4f / total;
                    fr = fr * q;
                    fg = fg * q;
                    fb = fb * q;
                } else if (total == 0) {
                    fr = fg = fb = .15f;
                }
            } else if (dimMode) {
                contrastColors[i] = Color.WHITE;  // Push lighter
                fr = Math.min(fr * 1.6f, 1);
                fg = Math.min(fg * 1.6f, 1);
                fb = Math.min(fb * 1.6f, 1);
            } else {
                contrastColors[i] = Color.BLACK;  // Push darker
                fr = fr * .8f;
                fg = fg * .8f;
                fb = fb * .8f;
            }
            // Colours already light in all three channels are nudged brighter, capped at 1.
            if (fr > .77f && fg > .77f && fb > .77) {
                fr = Math.min(fr * 1.1f, 1);
                fg = Math.min(fg * 1.1f, 1);
                fb = Math.min(fb * 1.1f, 1);
            }
            textColors[i] = ColorUtil.fromFloats(fr, fg, fb, 1);

            // Same RGB at alpha 204 of 255.
            fadedColors[i] = ColorUtil.argb(204, Color.red(colorValue), Color.green(colorValue), Color.blue(colorValue));
        }
    }

    static int mutedColorAt(int i) {
        // Out-of-range indexes give white here, black in contrastColorAt, and the border colour in
        // fadedColorAt.
        return i < 0 || i >= colorValues.length ? Color.WHITE : textColors[i];
    }

    static int highlightAt(int i) {
        return i < 0 || i >= colorValues.length  ? Color.WHITE : highlightColors[i];
    }

    public static int baseColorAt(int i) {
        return i < 0 || i >= colorValues.length ? Color.WHITE : colorValues[i];
    }

    static int contrastColorAt(int i) {
        return i < 0 || i >= contrastColors.length ? Color.BLACK : contrastColors[i];
    }

    static boolean isMosaicMode() {
        return mosaicMode;
    }

    static public UserDataStore.RingType getFadeMode() {
        return fadeMode;
    }

    abstract GridDirection<?> linkedSide(Cell neighbour);

    /**
     * Draw a number using the required foreground colour
     * @param centerX center x to draw
     * @param centerY center y to draw
     * @param number Number to draw
     * @param textSize Expected text Size
     * @param foreColor Color to use for drawing
     * @param canvas Canvas to draw on
     */
    void drawNumber(float centerX, float centerY, int number, float textSize, int foreColor, Canvas canvas) {
        // The Paint comes from a pool and is returned after drawing, so it must not be kept.
        // centerY is passed to drawText as the text baseline.
        Paint paint = GraphicsPool.obtainPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0.0f);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(foreColor);
        paint.setTextSize(textSize);
        canvas.drawText(String.valueOf(number), centerX, centerY, paint);
        GraphicsPool.releasePaint(paint);
    }

    public void draw(Canvas canvas, Rect newLocation) {
        this.drawState(canvas, newLocation,null);
    }

    abstract void drawState(Canvas canvas, Rect location, CellState customState);

    /**
     * Clearing the group also clears both live sides through reset, which itself notifies;
     * notifyChange then runs again.
     */
    void setGroup(PuzzlePath newGroup) {
        group = newGroup;
        if (newGroup == null) {
            reset();
        }
        notifyChange();
    }

    void setSideIn(GridDirection newSide) {
        sideIn = newSide;
        notifyChange();
    }

    abstract void drawOverlay(Canvas canvas, Rect puzzlePath, CellState state);

    void readCell(DataFileReader rawBuffer) {
        // The first byte's low three bits become the side-out nibble (bits 4-7) and its high five
        // bits become the group flags (bit 8 up). The second byte's low three bits are the side
        // in, and the third byte is the side mask. For example, 0x2A stores side-out 2 and group
        // flags 5.
        int fillFlags = rawBuffer.readByte() & 0xFF;
        encodedFlags = (short) ((fillFlags & 0x07) << 4);
        encodedFlags |= (((fillFlags >> 3) & 0x1F) << 8);
        encodedFlags |= rawBuffer.readByte() & 0xFF & 0x07;

        sideFlags = (short) (rawBuffer.readByte() & 0xFF);
    }

    void setSideOut(GridDirection newSide) {
        sideOut = newSide;
        notifyChange();
    }

    private boolean isLinkedNeighbour() {
        return !isConnected() && getGroupSize() > 1 && isPathTail();
    }

    /**
     * @return true if the cell has been connected to a path
     */
    boolean isConnected() {
        return connections > 0;
    }

    boolean isMultiple() {
        return connections > 1;
    }

    /**
     * @return group flags stored in the high bits of the encoded flags
     */
    private short getGroupFlags() {
        return (short) (this.encodedFlags >> 8);
    }

    boolean hasSide(GridDirection<?> side) {
        // A null side, or NoDirection whose isValid is false, always returns false; otherwise the
        // side's bit is tested in sideFlags.
        return !(side == null || !side.isValid()) && (sideFlags & side.getBitmask()) != 0;
    }

    int getGroupSize() {
        return group == null ? 0 : group.getLength();
    }

    abstract Cell neighbourAt(GridDirection side);

    boolean isPathTail() {
        return group != null && group.isTail(this);
    }

    /**
     * The version is bumped before the value changes. Negative values clamp to 0, and values of
     * palette.length or more become 1; for example, setState(5) gives 1.
     */
    void setState(int newStateValue) {
        notifyChange();
        state = newStateValue;
        if (state < 0) {
            state = 0;
        } else if (state >= palette.length) {
            state = 1;
        }
    }

    boolean isFullyFilled() {
        return (group != null ? group.isComplete() : false);
    }

    void notifyChange() {
        long oldVersion = version;
        setVersion(BaseGameActivity.nextId());

        // Flag cell cache entry for update
        TileCache.getInstance().dispatchEntry(this, oldVersion);
    }

    /**
     * Connected or linked to a complete group
     * @return true if this cell helps other cells connect
     */
    boolean isActive() {
        // True for an unconnected tail of a group longer than one cell. It is also true for a
        // connected cell whose group targets more than one cell and is either a single cell so far
        // or complete.
        return isLinkedNeighbour() || (isConnected() && group != null && group.getTargetLength() > 1 && (getGroupSize() == 1 || group.isComplete()));
    }

    boolean isInactive() {
        return !isActive();
    }

    int getGroupId() {
        return groupId;
    }

    int getConnections() { return connections; }

    int getGroupColor() {
        return group == null ? 0 : group.getHeadColor();
    }

    GridDirection getSideIn() {
        return sideIn;
    }

    GridDirection getSideOut() {
        return sideOut;
    }

    void reset() {
        sideIn = noSide;
        sideOut = noSide;
        notifyChange();
    }

    PuzzlePath getGroup() {
        return group;
    }

    /**
     * Runs on file-loaded links, and only for unconnected cells. Interior cells with both sides
     * set are skipped. An end cell with only a side in walks outward through that side.
     */
    void propagateGroup() {
        if (isConnected()) return;
        GridDirection<?> sideIn = decodeSideIn(), sideOut = decodeSideOut();
        if (sideIn != noSide) {
            if (sideOut != noSide) {
                return; // Cell is fully linked
            } else {
                sideOut = sideIn;
            }
        }
        boolean filling = getGroupFlags() != 0;
        // Only cells with nonzero group flags start a walk, so ungrouped end cells keep zero
        // connections.
        if (filling) {
            // Follow the path to its other end, counting the cells
            short count = 1;
            Cell scout = this;
            // At each step, scout moves across sideOut and then leaves by whichever of its own
            // sides did not lead back. If its side in is the opposite of the arriving side, it
            // leaves by its side out, otherwise by its side in. The walk stops at the far end,
            // whose other side is noSide.
            while (sideOut != noSide) {
                count++;
                scout = scout.neighbourAt(sideOut);
                GridDirection<?> sideIn2 = scout.decodeSideIn();
                if (sideIn2 == sideOut.opposite()) {
                    sideOut = scout.decodeSideOut();
                } else {
                    sideOut = sideIn2;
                }
            }
            // Only the two end cells get the group id and the path length. For a three-cell path
            // the count goes 1, 2, 3, so both ends store 3, and a lone flagged cell stores 1.
            groupId = getGroupFlags();
            scout.groupId = scout.getGroupFlags();
            connections = count;
            scout.connections = count;
        }
    }

    CellState getDisplayState() {
        // Flashing overrides the group's state, and a cell with no group shows EMPTY.
        return (state > 0 ? CellState.FLASH : (group == null ? CellState.EMPTY : group.getState()));
    }

    GridDirection decodeSideIn() {
        int stateValue = (encodedFlags & 0x0F);
        // Nibble 0 means no side, and 1..sideCount maps to Geometry.directionAt(value - 1). Values
        // above sideCount are also treated as no side.
        return (stateValue < 1 || stateValue > sideCount ? noSide : Geometry.directionAt(stateValue - 1));
    }

    GridDirection decodeSideOut() {
        int stateValue = (encodedFlags >> 4) & 0x0F;
        return (stateValue < 1 || stateValue > sideCount ? noSide : Geometry.directionAt(stateValue - 1));
    }

    @Override
    public String toString() {
        return "(" + row + "," + column + ")";
    }

    Cell getSideInNeighbour() {
        return neighbourAt(getSideIn());
    }

    Cell getSideOutNeighbour() {
        return neighbourAt(getSideOut());
    }


}
