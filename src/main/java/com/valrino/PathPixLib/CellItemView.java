package com.valrino.PathPixLib;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrino.kplib.TextFitter;

/**
 * One list row, built from a colored band, a count label, a square preview image, and either a
 * title or a size label. The layout sizes are static and shared by all rows, so computeSizes must
 * run before any row is bound.
 */
final class CellItemView extends RelativeLayout
{
  private TextView countView;
  private TextView sizeView;
  private TextView titleView;

  private ImageView imageView;

  private View bandView;
  private BitmapDrawable cachedDrawable;
  private boolean selected;
  private int index;

  /**
   * Ids are handed to child views so RelativeLayout rules can refer to them. The counter starts at
   * 1 in the constructor and only grows, so each child added to this row gets a distinct id.
   */
  private int nextId;

  private void setSizeText(int count, int level)
  {
    // define size and tag text
    String sizeText = count + " x " + level;

    sizeView.setText(sizeText);
  }

  /**
   * View.setBackground exists only from API 16 (Jelly Bean); older releases need the deprecated
   * call.
   */
  private void setBackgroundCompat(View view, Drawable bkDraw)
  {
    // only use new method on Jelly Bean and above
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    {
      view.setBackground(bkDraw);
    }
    else
    {
      //noinspection deprecation
      view.setBackgroundDrawable(bkDraw);
    }
  }

  /**
   * The label is created once and then reused. Later calls change only its text and add it again
   * with fresh layout params. countView must already exist, because the label is placed to the
   * right of it.
   */
  private void addSizeLabel(PuzzleListActivity.RowStyle style, int count, int level)
  {
    // create size label if needed
    if (sizeView == null)
    {
      sizeView = new TextView(getContext());
      sizeView.setTypeface(Typeface.DEFAULT_BOLD);

      // textSize is static and shared. The first label created after computeSizes fixes it at
      // gapSize, which is cellSize / 6, for every row.
      if (textSize == 0)
        textSize = gapSize;

      sizeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

      sizeView.setGravity(Gravity.CENTER_VERTICAL);
      sizeView.setTextColor(style.sectionColor);

      sizeView.setId(nextId++);
    }

    // set the label text
    setSizeText(count, level);

    // place label at right
    LayoutParams layParams
      = new LayoutParams(columnWidth, LayoutParams.WRAP_CONTENT);

    layParams.addRule(RelativeLayout.CENTER_VERTICAL);
    layParams.addRule(RelativeLayout.RIGHT_OF, countView.getId());

    sizeView.setPadding(0, iconPad, 0, 0);
    sizeView.setGravity(Gravity.CENTER_HORIZONTAL);

    // add to layout
    addView(sizeView, layParams);
  }

  private void setCountText(PuzzleListActivity.RowStyle style, int count, boolean select)
  {
    // set count text
    countView.setText(Integer.toString(count));

    int countColor = (select) ? style.selectedCountColor : style.countColor;

    // On wide layouts a selected count switches to the shadow color, but only when one is set;
    // zero means no shadow color.
    if (select && wideLayout && (style.shadowColor != 0))
      countColor = style.shadowColor;

    // update text color as required
    countView.setTextColor(countColor);
  }

  /**
   * Children are created in bind, not here, so bind must run before update or applyStyle.
   */
  CellItemView(PuzzleListActivity activity)
  {
    super(activity);

    // first view id
    nextId = 1;

    // clear views
    countView = null;
    sizeView = null;
    titleView = null;

    imageView = null;
    cachedDrawable = null;
    selected = false;
    index = 0;
  }

  /**
   * The previous bitmap is recycled before it is replaced, so the old drawable must not be shown
   * anywhere after this call. A null dw falls back to the style preview drawable with the side
   * shadow. A selected row always uses the top shadow.
   */
  private void setImage(PuzzleListActivity.RowStyle style, BitmapDrawable dw, boolean select)
  {
    // recycle old bitmap
    if (cachedDrawable != null)
    {
      Bitmap bm = cachedDrawable.getBitmap();

      if (bm != null)
        bm.recycle();
    }

    // store new bitmap
    cachedDrawable = dw;

    // choose solution background
    PuzzleListActivity.Shadow shd;

    if (select)
    {
      shd = style.topShadow;
    }
    else if (cachedDrawable == null)
    {
      shd = style.sideShadow;
      dw = style.previewDrawable;
    }
    else
    {
      shd = style.bottomShadow;
    }

    // update shadow
    setBackgroundCompat(imageView, shd.shadowDrawable);

    // The shadow size is a fraction of the cell size, e.g. 0.05 × 240 gives 6 px of padding on
    // each side.
    int padSize = Math.round(shd.shadowSize * cellSize);
    imageView.setPadding(padSize, padSize, padSize, padSize);

    // use either a version of the cached or preview image
    imageView.setImageDrawable(dw);
  }

  /**
   * Must run before rows are bound and again whenever display geometry changes. It also clears the
   * cached text sizes so the next rows recompute them.
   */
  static void computeSizes(PuzzleListActivity ps)
  {
    // minimum text size in pixels
    minTextSize = ps.display.dipToPixels(10.0f);

    // pick row size to just fit screen
    cellSize = Math.max(104, // minimum row height
      Math.min(Math.round(ps.display.getShortSide() / 3.0f), Math.round(ps.display.getLongSide() / 5.0f)));

    // size of cell divided by two
    halfCell = Math.round(cellSize / 2.0f);

    // derive small gap
    gapSize = Math.round(cellSize / 6.0f);

    // set base size of outer border as proportion of row size
    if (ps.display.isTablet())
    {
      if (ps.display.isLandscape())
      {
        // use wide edge width
        maxTitleSize = Math.round(cellSize * 0.125f);
      }
      else
      {
        // use narrow edge width
        maxTitleSize = Math.round(0.111f * cellSize);
      }
    }
    else
    {
      if (ps.display.isLandscape())
      {
        // use wide edge width
        maxTitleSize = Math.round(cellSize * 0.125f);
      }
      else
      {
        // use narrow edge width
        maxTitleSize = Math.round(0.12f * cellSize);
      }
    }

    // work out maximum number of text lines
    TextPaint pnt = new TextPaint();
    pnt.setTypeface(Typeface.DEFAULT);

    // get screen width in pixels
    int screenWidth = ps.display.getWidth();

    // This is the width left after the count cell and the image cell.
    columnWidth = screenWidth - (2 * cellSize);

    // wide screens put the title beside the count
    wideLayout = screenWidth >= (int) (cellSize * 5.0f);
    textWidth = wideLayout
      ? screenWidth - (2 * cellSize)
      : screenWidth - cellSize;

    // text padding
    leftPad = ps.display.dpToPx(5);
    rightPad = ps.display.dpToPx(5);

    vertPad = ps.display.dpToPx(0);

    TextFitter tb = new TextFitter(pnt, (textWidth - leftPad - rightPad), Layout.Alignment.ALIGN_NORMAL);

    // The most lines of minimum-size text that fit in the cell height; titles are cut to this many
    // lines.
    maxLines = tb.maxLines(minTextSize, cellSize - (2 * vertPad));

    // set inner cell align and size limits as proportion of row size
    iconPad = Math.min(10, Math.round(cellSize / 10.0f));
    halfIconPad = Math.round(0.5f * iconPad);

    // ensure that text sizes are reset
    countTextSize = 0;
    textSize = 0;
  }

  /**
   * Replaces any existing title. On wide layouts countView must exist, because the title is
   * anchored to its right.
   */
  private void addTitle(PuzzleListActivity ps, String txt)
  {
    // remove any current title
    if (titleView != null)
    {
      removeView(titleView);
      titleView = null;
    }

    // get screen styling
    PuzzleListActivity.RowStyle criteria = ps.views.style;

    // create and initialise the title view in alternate form
    titleView = new TextView(getContext());

    titleView.setGravity(Gravity.CENTER_VERTICAL);
    titleView.setTypeface(criteria.typeface);
    titleView.setTextColor(criteria.titleColor);

    // create text shadow for this view if required
    if (criteria.titleShadowColor != 0)
    {
      ps.setShadow(titleView, criteria.titleSize, criteria.titleSpacing, criteria.titleAlpha, criteria.titleShadowColor);
    }

    titleView.setPadding(leftPad, vertPad, rightPad, vertPad);

    titleView.setId(nextId++);

    TextFitter tb = new TextFitter(titleView.getPaint(), (textWidth - leftPad - rightPad), Layout.Alignment.ALIGN_NORMAL);

    // reset text size for title according to required width
    float textSize = tb.findFittingSize(txt, maxTitleSize, cellSize - (2 * vertPad));
    // The size is floored at minTextSize, and fitText then limits the text to maxLines.
    if (textSize < minTextSize)
      textSize = minTextSize;

    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

    // set title into text box view and set
    titleView.setText(tb.fitText(txt, textSize, maxLines));

    LayoutParams layParams
      = new LayoutParams(textWidth, cellSize);

    layParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

    if (wideLayout)
    {
      layParams.addRule(RelativeLayout.RIGHT_OF, countView.getId());
    }
    else
    {
      layParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    }

    // add to layout
    addView(titleView, layParams);
  }

  /**
   * Builds every child fresh, so it is meant for an empty row. Order matters: countView must exist
   * before the title or size label that anchor to it, and imageView before setImage, which sets
   * its background and padding.
   */
  void bind(int ofs, PuzzleListActivity ps, BitmapDrawable dw, boolean select)
  {
    // save position
    index = ofs;

    // get screen styling
    PuzzleListActivity.RowStyle criteria = ps.views.style;

    // create the background view
    bandView = new View(this.getContext());
    setBackgroundCompat(bandView, (select) ? criteria.solvedDrawable : criteria.lockedDrawable);

    bandView.setId(nextId++);

    LayoutParams layParams = new LayoutParams(LayoutParams.MATCH_PARENT, cellSize);
    layParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

    addView(bandView, layParams);

    // create the solution count view
    countView = new TextView(this.getContext());
    countView.setTypeface(Typeface.DEFAULT_BOLD);

    // The count font size is computed once per computeSizes, so all rows share it. The two- or
    // three-digit sample follows whether the puzzle count reaches 100.
    if (countTextSize == 0)
    {
      String sample = (PuzzleInfo.count() < 100) ? "33" : "333";

      TextFitter tb = new TextFitter(countView.getPaint(), (cellSize - iconPad - halfIconPad), Layout.Alignment.ALIGN_NORMAL);

      countTextSize = Math.round(tb.findFittingSize(sample, halfCell, Math.round(cellSize * 0.75f)));
    }

    countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, countTextSize);

    // centre text vertically
    countView.setGravity(Gravity.CENTER_VERTICAL);

    // set the counter text
    setCountText(criteria, ofs, select);

    // apply counter padding
    countView.setPadding(iconPad, 0, 0, 0);

    countView.setId(nextId++);

    LayoutParams layParamsC
      = new LayoutParams(cellSize - halfIconPad, cellSize);
    layParamsC.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    layParamsC.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    layParamsC.setMargins(halfIconPad, 0, 0, 0);

    addView(countView, layParamsC);

    // create the solution image view
    imageView = new ImageView(this.getContext());

    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    setImage(criteria, dw, select);

    imageView.setId(nextId++);

    // Margins derived from shadowRadius keep the image square inside the cell, e.g. 0.05 × 240
    // gives 12 px margins and a 216 px image.
    int padSize = Math.round(criteria.shadowRadius * cellSize);
    int areaSize = cellSize - (2 * padSize);

    LayoutParams layParamsS
      = new LayoutParams(areaSize, areaSize);
    layParamsS.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    layParamsS.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    layParamsS.setMargins(padSize, padSize, padSize, padSize);

    addView(imageView, layParamsS);

    // add title or size label
    if (select)
    {
      // add the row title
      addTitle(ps, ps.getPuzzleTitle(ofs));
    }
    else
    {
      // update size label
      PuzzleInfo infoRec = PuzzleInfo.getPuzzle(ofs);

      // Rows are passed first and columns second, so the label reads "rows x cols".
      addSizeLabel(criteria, infoRec.rows, infoRec.cols);
    }

    // save selection state
    selected = select;
  }

  /**
   * A zero textColor leaves the existing colors. Selected rows take currentDrawable and other rows
   * take selectedDrawable, each only when it is set.
   */
  void applyStyle(PuzzleListActivity.RowStyle criteria)
  {
    // restyle the row contents
    if (criteria.textColor != 0)
    {
      countView.setTextColor(criteria.textColor);

      if (sizeView != null)
        sizeView.setTextColor(criteria.textColor);
      if (titleView != null)
        titleView.setTextColor(criteria.textColor);
    }

    // apply active highlighting
    if (selected && (criteria.currentDrawable != null))
      setBackgroundCompat(bandView, criteria.currentDrawable);

    // apply passive highlighting
    if (!selected && (criteria.selectedDrawable != null))
      setBackgroundCompat(bandView, criteria.selectedDrawable);
  }

  /**
   * Reuses the existing children instead of rebuilding them. It relies on the state left by bind:
   * a selected row has a title and no size label, and an unselected row the reverse. The branches
   * below keep that rule.
   */
  void update(int ofs, PuzzleListActivity ps, BitmapDrawable dw, boolean select)
  {
    // get screen styling
    PuzzleListActivity.RowStyle criteria = ps.views.style;

    // check for background
    if (select != selected)
    {
      setBackgroundCompat(bandView, (select) ? criteria.solvedDrawable : criteria.lockedDrawable);
    }

    // update count text style
    setCountText(criteria, ofs, select);

    // determine what changes
    PuzzleInfo infoRec = PuzzleInfo.getPuzzle(ofs);

    if (selected && !select)
    {
      // dispose current puzzle title
      removeView(titleView);
      titleView = null;

      addSizeLabel(criteria, infoRec.rows, infoRec.cols);
    }
    else if (!selected && select)
    {
      // dispose old size label
      removeView(sizeView);
      sizeView = null;

      addTitle(ps, ps.getPuzzleTitle(ofs));
    }
    else if (selected) // switching selection
    {
      // The row stays selected but now shows a different puzzle, so the title is rebuilt.
      if (ofs != index)
      {
        addTitle(ps, ps.getPuzzleTitle(ofs));
      }
      else // toggling color
      {
        titleView.setTextColor(criteria.titleColor);
      }
    }
    else if (ofs != index) // scrolling list
    {
      // update text only
      setSizeText(infoRec.rows, infoRec.cols);
    }
    else // same row, refresh colour
    {
      sizeView.setTextColor(criteria.sectionColor);
    }

    // save new state
    selected = select;
    index = ofs;

    // update image only if different
    if (dw != cachedDrawable)
      setImage(criteria, dw, select);
  }

  /**
   * These statics are shared by every row and written only by computeSizes and the lazy text-size
   * setup.
   */
  private static float minTextSize;

  private static int cellSize, halfCell;

  private static int textSize;
  private static int countTextSize;

  private static int gapSize;
  private static int maxTitleSize;

  private static int textWidth;
  private static int columnWidth;

  private static int leftPad;
  private static int rightPad;

  private static int vertPad;

  private static int maxLines;
  private static boolean wideLayout;

  private static int iconPad;
  private static int halfIconPad;

}
