/*
 * Shows the puzzles in a scrolling list, optionally broken up by section header rows, with a
 * sticky header naming the section at the top. buildRows flattens puzzles and sections into a Row
 * array, and the adapter indexes that array directly. Each puzzle row takes its preview and solved
 * flag from UserDataStore and cached image files, and a missing solved picture is rebuilt. Tapping
 * a puzzle starts the play screen for a result; the views are then released on stop and rebuilt on
 * start, while topPosition and pendingTop carry the scroll position across. On resume the list
 * refreshes and may show a completion or purchase dialog.
 */
package com.valrino.PathPixLib;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrino.PixLib.DialogHelper;
import com.valrino.logging.Log2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class PuzzleListActivity extends BaseGameActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
	/**
	 * One entry of the flattened list. position is its index in rows. For a section row,
	 * puzzleNumber is the first puzzle after it. section is -1 when the list has no sections.
	 */
	static class Row
	{
		final RowType type;
		final int position;
		final int puzzleNumber;
		final int section;

		Row(RowType type, int position, int puzzleNumber, int section)
		{
			this.type = type;
			this.position = position;
			this.puzzleNumber = puzzleNumber;
			this.section = section;
		}

		boolean isPuzzleRow()
		{
			return (type == RowType.SELECTROW);
		}

		boolean isSectionRow()
		{
			return (type == RowType.SECTIONROW);
		}

		@Override
		public String toString()
		{
			return "{ " + type + ", " + position + ", " + puzzleNumber + ", " + section + " }";
		}
	}

	static enum RowType
	{
		SELECTROW,
		SECTIONROW
	}

	public static class PuzzleListViews
	{
		public RowStyle style;
		public PuzzleSection[] sections;
		public ImageButton helpButton;
		public ImageButton optionsButton;
		public ImageButton backButton;
		public RelativeLayout headerContainer;
	}

	/**
	 * buildRows compares lastRow against puzzle numbers, so it holds the last puzzle number of the
	 * section. The array must list sections in puzzle order, because buildRows walks them in
	 * sequence.
	 */
	public static class PuzzleSection
	{
		final String title;
		final int firstRow;
		final int lastRow;
		final int sectionIndex;

		public PuzzleSection(final String title, final int firstRow, final int lastRow, final int sectionIndex)
		{
			this.title = title;
			this.firstRow = firstRow;
			this.lastRow = lastRow;
			this.sectionIndex = sectionIndex;
		}

		@Override
		public String toString()
		{
			return "PuzzleSection: '" + title + "'; first: " + firstRow + "; last: " + lastRow + "; " + "section = "
				+ sectionIndex;
		}
	}

	public static class RowStyle
	{
		public int titleColor;
		public int titleShadowColor;
		public int textColor = 0;
		public float titleSize;
		public float titleSpacing;
		public float titleAlpha;
		public Drawable selectedDrawable = null;
		public Drawable currentDrawable = null;
		public Drawable solvedDrawable;
		public Drawable lockedDrawable;
		public Typeface typeface = Typeface.DEFAULT;
		public BitmapDrawable previewDrawable;
		public int shadowColor = 0;
		public float shadowRadius = 0;
		public Shadow topShadow = new Shadow();
		public Shadow bottomShadow = new Shadow();
		public Shadow sideShadow = new Shadow();

		public int sectionTextColor;
		public int sectionBackground;
		public int sectionColor;
		public int sectionShadowColor;
		public int dividerColor;
		public int dividerHeight;
		public int sectionRowBackground;
		public int countColor;
		public int selectedCountColor;
	}

	public static class Shadow
	{
		final float shadowSize;
		final Drawable shadowDrawable;

		public Shadow()
		{
			this(null, 0);
		}

		public Shadow(final Drawable d, final float size)
		{
			shadowDrawable = d;
			shadowSize = size;
		}
	}

	/**
	 * Null between releaseViews and the next setUpViews; rows survive that cycle and are built
	 * only once.
	 */
	PuzzleListViews views;
	private PuzzleListAdapter adapter;
	private ListView listView;
	private Row[] rows;
	private int puzzleNumber = 1;
	/**
	 * Row index the list scrolls to on resume: one row above the target puzzle, clamped at 0.
	 */
	private int topPosition = 0;
	/**
	 * Scroll position chosen when a puzzle is opened; -1 means none. When set, onSaveInstanceState
	 * prefers it over the list's own position, because the list may already be released.
	 */
	private int pendingTop = -1;
	private boolean didWin = false;
	private int resultCode = 0;
	private RelativeLayout container = null;
	/**
	 * Set when a puzzle is launched so that onStop releases the views; onStart clears it.
	 */
	private boolean launching = false;
	private TextView sectionHeader = null;

	/**
	 * Decides whether the buy dialog appears after returning from play; the base version never
	 * allows it.
	 */
	protected boolean allowsPlay(final UserDataStore.PlayerState state, final int result)
	{
		return false;
	}

	protected abstract PuzzleListViews createViews();

	/**
	 * Returns null for a null or missing file. A file that exists but does not decode is deleted,
	 * so the SOLVED case can regenerate it on a later pass.
	 */
	private BitmapDrawable loadBitmap(final File file)
	{
		if(file != null && file.exists())
		{
			final BitmapDrawable drawable = new BitmapDrawable(getResources(), file.getPath());
			if(drawable.getBitmap() == null)
				file.delete();
			else
				return drawable;
		}
		return null;
	}

	private TextView bindSectionText(final TextView tv, final int position)
	{
		tv.setText(views.sections[position].title);
		return tv;
	}

	private void openPuzzle(final View v, final int position)
	{
		interactive = false;
		launching = true;
		((CellItemView) v).applyStyle(views.style);
		puzzleNumber = rows[position].puzzleNumber;
		// Keeps the row above the tapped one at the top, matching the offset onCreate uses;
		// tapping row 12 stores 11.
		pendingTop = Math.max(position - 1, 0);
		UserDataStore.setLastSeen(puzzleNumber);

		final Intent intent = new Intent(PuzzleListActivity.this, Screen.Play.getActivityClass());
		final Bundle bundle = new Bundle();
		bundle.putInt("puzznum", puzzleNumber);
		intent.putExtras(bundle);
		startActivityForResult(intent, Screen.Play.requestCode);
	}

	private boolean saveBitmap(final File file, final Bitmap bmp)
	{
		boolean success = true;
		try
		{
			final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			// PNG is lossless, so the quality argument is ignored; failures are logged and
			// reported as false.
			bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
			out.close();
		}
		catch(final FileNotFoundException e)
		{
			Log2.error("FileNotFoundException: '" + file + "'");
			success = false;
		}
		catch(final IOException e)
		{
			Log2.error("IOException: '" + file + "'");
			success = false;
		}
		return success;
	}

	/**
	 * Builds a 30dp label for a section index. It serves both as the sticky header and as section
	 * rows inside the list, which differ only in background.
	 */
	private TextView createSectionHeader(final int position, final int background)
	{
		final TextView answer = new TextView(this);
		answer.setTextColor(views.style.sectionTextColor);
		answer.setTypeface(Typeface.DEFAULT);
		if(views.style.sectionShadowColor != 0)
			setShadow(answer, 1.0F, 1.0F, 1.0F, views.style.sectionShadowColor);
		answer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		answer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		answer.setBackgroundColor(background);
		answer.setHeight(display.dpToPx(30));
		answer.setText(views.sections[position].title);
		return answer;
	}

	@SuppressWarnings("null")
	private void setUpViews()
	{
		if(container == null)
		{
			views = createViews();

			views.helpButton.setOnClickListener(onHelpClick);
			views.optionsButton.setOnClickListener(onOptionsClick);
			views.backButton.setOnClickListener(backListener);

			if(rows == null)
				rows = buildRows();
			container = views.headerContainer;
			adapter = new PuzzleListAdapter();
			listView = new ListView(this);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setOnScrollListener(this);
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			listView.setDivider(new ColorDrawable(views.style.dividerColor));
			listView.setDividerHeight(display.dpToPx(views.style.dividerHeight));

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// The list fills the container; the sticky header is added afterwards so it draws over
			// the list's top edge.
			container.addView(listView, params);

			if(hasSections())
			{
				sectionHeader = createSectionHeader(getSectionForRow(topPosition), views.style.sectionBackground);
				params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				container.addView(sectionHeader, params);
			}
		}
	}

	public String getPuzzleTitle(final int pznum)
	{
		return PuzzleInfo.getPuzzle(pznum).title;
	}

	private int findRowIndex(final int pznum)
	{
		// Section rows only push puzzles further down, so puzzle pznum sits at index pznum-1 or
		// later. The scan skips section rows and earlier puzzles. With sections ending at puzzles
		// 10 and 20, pznum 11 starts at index 10 and stops at 12. Returns rows.length if the
		// puzzle is absent.
		int firstRow = pznum - 1;
		while((firstRow < rows.length) && (rows[firstRow].isSectionRow() || rows[firstRow].puzzleNumber < pznum))
			++firstRow;
		return firstRow;
	}

	private void releaseViews()
	{
		if(container != null)
		{
			container.removeAllViews();
			container = null;
			listView = null;
			// The detached list is told its data is gone before the adapter is dropped, and a
			// blank content view replaces the released layout.
			adapter.notifyDataSetInvalidated();
			adapter = null;
			sectionHeader = null;
			views = null;
			setContentView(new View(this));
		}
	}

	private int getSectionForRow(final int row)
	{
		// Returns -1 when there are no sections, matching the section value buildRows gives every
		// row in that case.
		return hasSections() ? rows[row].section : -1;
	}

	private final View.OnClickListener backListener = new View.OnClickListener()
	{

		@Override
		public void onClick(final View v)
		{
			onBackPressed();
		}
	};

	/**
	 * Both the back button and the system back key lead here.
	 */
	private void returnToToc()
	{
		startScreen(Screen.TOC);
		finish();
	}

	private int sectionCount()
	{
		return views.sections.length;
	}

	private boolean hasSections()
	{
		return sectionCount() > 0;
	}

	private class PuzzleListAdapter extends BaseAdapter
	{
		private final int viewTypeCount = 2;

		@Override
		public int getCount()
		{
			return rows.length;
		}

		CellItemView createRow(final int pznum, final BitmapDrawable preview, final boolean solved)
		{
			final CellItemView row = new CellItemView(PuzzleListActivity.this);
			row.bind(pznum, PuzzleListActivity.this, preview, solved);
			return row;
		}

		@Override
		public Object getItem(final int position)
		{
			return null;
		}

		@Override
		public long getItemId(final int position)
		{
			return 0;
		}

		@Override
		public int getItemViewType(final int position)
		{
			// Returns the RowType ordinal, so ListView only hands a recycled view to a row of the
			// same type, which the casts in getView rely on. viewTypeCount must equal the number
			// of RowType values.
			return rows[position].type.ordinal();
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			final Row row = rows[position];
			View ret = null;
			switch(row.type)
			{
				case SELECTROW:
				{
					final int pznum = row.puzzleNumber;
					final UserDataStore.PlayerState state = UserDataStore.getPlayerState(pznum);
					boolean solved = false;
					BitmapDrawable preview = null;
					switch(state.getStatus())
					{
						case SAVED:
						{
							File newPreview = null;
							// A saved status without its save file is reset and the save removed,
							// so the row shows without a preview.
							if(!saveFile(pznum).exists())
							{
								state.reset();
								deleteSave(pznum);
							}
							else
							{
								newPreview = thumbFile(pznum);
								preview = loadBitmap(newPreview);
							}
							break;
						}
						case SOLVED:
						{
							// Solved rows show the finished picture. When the cached file is
							// missing or unreadable, it is rebuilt from the bundled puzzle data.
							File previewFile = currentPicFile(pznum);
							preview = loadBitmap(currentPicFile(pznum));
							if(preview == null)
							{
								DataFileReader data = PuzzleActivity.loadBundledPuzzle(pznum);
								if(data == null)
								{
									Log2.fatal("can't open puzzle ib");
									return ret;
								}

								PuzzleInfo defn = PuzzleInfo.getPuzzle(pznum);
								PixelGrid board = new PixelGrid(PuzzleListActivity.this, data, defn.rows, defn.cols);
								data.reset();

								Bitmap bmp = board.render(4);
								if(bmp != null)
								{
									// Writes the render to the current picture file, deletes the
									// version-0 file when currentVersion is above zero, and
									// reloads from disk so the result passes the same decode
									// check.
									saveBitmap(previewFile, bmp);
									if(currentVersion > 0)
										picFile(pznum, 0).delete();
									preview = loadBitmap(currentPicFile(pznum));
								}
								// fall back to an empty drawable so the row still shows as solved
								if(preview == null)
									preview = new BitmapDrawable(getResources(), (Bitmap) null);
							}
							solved = true;
							break;
						}
						default:
							break;
					}
					if(convertView == null)
						ret = createRow(pznum, preview, solved);
					else
					{
						ret = convertView;
						((CellItemView) ret).update(pznum, PuzzleListActivity.this, preview, solved);
					}
					break;
				}
				case SECTIONROW:
					if(convertView == null)
						ret = createSectionHeader(row.section, views.style.sectionRowBackground);
					else
						ret = bindSectionText((TextView) convertView, row.section);
					break;
				default:
					break;
			}
			return ret;
		}

		@Override
		public int getViewTypeCount()
		{
			return viewTypeCount;
		}
	}

	/**
	 * Runs before onResume on return from play. didWin is read only for a successful play result,
	 * but resultCode is kept for any request so onResume can pass it to allowsPlay.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == Screen.Play.requestCode && resultCode == RESULT_OK)
		{
			final Bundle bundle = data.getExtras();
			if(bundle != null)
				didWin = bundle.getBoolean("didWin");
		}
		this.resultCode = resultCode;
	}

	/**
	 * Builds PUZCOUNT + SECCOUNT rows. With sections, nextBreak starts at -1, so puzzle 1 is
	 * preceded by section 0. A new section row goes in each time a puzzle number passes the
	 * current section's lastRow. Without sections, 9999 stops breaks for lists up to that size.
	 * Example: 20 puzzles with sections ending at 10 and 20 give section 0, puzzles 1 to 10,
	 * section 1, puzzles 11 to 20, which is 22 rows.
	 */
	private Row[] buildRows()
	{
		final int PUZCOUNT = PuzzleInfo.count();
		int section = -1;
		final int SECCOUNT = sectionCount();
		final Row[] rows = new Row[PUZCOUNT + SECCOUNT];
		int rowno = 0;
		int nextBreak = hasSections() ? -1 : 9999;
		for(int i = 1; i <= PUZCOUNT; ++i, ++rowno)
		{
			if(i > nextBreak)
			{
				rows[rowno] = new Row(RowType.SECTIONROW, rowno, i, ++section);
				++rowno;
				nextBreak = views.sections[section].lastRow;
			}
			rows[rowno] = new Row(RowType.SELECTROW, rowno, i, section);
		}
		return rows;
	}

	@Override
	public void onBackPressed()
	{
		returnToToc();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CellItemView.computeSizes(this);

		setUpViews();
		if(savedInstanceState == null)
		{
			final Bundle bundle = getIntent().getExtras();
			if(bundle != null)
			{
				// A puzzle number from the launching screen places the list one row above that
				// puzzle, clamped at 0.
				puzzleNumber = bundle.getInt("puzznum", 1);
				topPosition = findRowIndex(puzzleNumber);
				topPosition = Math.max(topPosition - 1, 0);
			}
			else
			{
				puzzleNumber = 1;
				topPosition = 0;
			}
		}
		else
		{
			// The saved top position is already final, so no row lookup is needed.
			puzzleNumber = savedInstanceState.getInt("puzznum", 1);
			topPosition = savedInstanceState.getInt("topPosition", 0);
		}
		resultCode = 0;
	}

	@Override
	public void onItemClick(final AdapterView<?> adapter, final View v, final int position, final long id)
	{
		// Ignores taps while not interactive, such as after a launch has begun, and taps on
		// section rows.
		if(!interactive || !rows[position].isPuzzleRow())
			return;
		switch(rows[position].type)
		{
			case SELECTROW:
				openPuzzle(v, position);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		setUpViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// see if any data has changed (on or off of list view)
		pendingTop = -1;
		adapter.notifyDataSetChanged();
		// Returns to the row saved before play or restored from instance state; pendingTop was
		// cleared so later saves read the live list position.
		listView.setSelectionFromTop(topPosition, 0);

		// The completion dialog needs a win on this return, every puzzle solved and no earlier
		// press. Otherwise the buy dialog may show for an in-range puzzleNumber when allowsPlay
		// agrees.
		if(didWin && HelpDialogManager.DialogType.WOW.isEnabled() && UserDataStore.isAllSolved()
			&& UserDataStore.getCount(HelpDialogManager.DialogType.WOW) < 1)
			dialogs.showDialog(this, HelpDialogManager.DialogType.WOW, wowDialogListener);
		else if(HelpDialogManager.DialogType.BUYNAG.isEnabled() && puzzleNumber >= 1 && puzzleNumber <= PuzzleInfo.count())
		{
			final UserDataStore.PlayerState state = UserDataStore.getPlayerState(puzzleNumber);
			if(allowsPlay(state, resultCode))
				dialogs.showDialog(this, HelpDialogManager.DialogType.BUYNAG, buyDialogListener);
		}

		// Reset so the dialogs are considered only once per return from play.
		didWin = false;
		resultCode = 0;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("puzznum", puzzleNumber);
		if(pendingTop >= 0)
			topPosition = pendingTop;
		else if(listView != null)
			topPosition = listView.getFirstVisiblePosition();
		outState.putInt("topPosition", topPosition);
	}

	private final DialogInterface.OnClickListener wowDialogListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(final DialogInterface dialog, final int which)
		{
			if(!interactive)
				return;
			// Records the press against the dialog's type; onResume shows WOW only while that
			// count is below 1.
			UserDataStore.incrementCount(dialogs.getType());
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				final DialogHelper helper = getConfig().createDialogHelper(PuzzleListActivity.this);
				if(helper.hasWowAction())
					helper.doWowAction(PuzzleListActivity.this);
			}
		}
	};

	private final DialogInterface.OnClickListener buyDialogListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(final DialogInterface dialog, final int which)
		{
			if(!interactive)
				return;
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				final DialogHelper helper = getConfig().createDialogHelper(PuzzleListActivity.this);
				if(helper.hasBuyAction())
					helper.doBuyAction(PuzzleListActivity.this, null);
			}
		}
	};

	@Override
	public void onScroll(final AbsListView listView, final int firstVisibleItem, final int visibleItemCount,
			final int totalItemCount)
	{
		// Keeps the sticky header on the section of the first visible row; skipped while not
		// interactive.
		if(interactive && sectionHeader != null && hasSections())
		{
			final int position = getSectionForRow(firstVisibleItem);
			bindSectionText(sectionHeader, position);
		}
	}

	@Override
	public void onScrollStateChanged(final AbsListView listView, final int state)
	{
	}

	@Override
	protected void onStart()
	{
		// Rebuilds views released in onStop and clears launching, so a later stop without a launch
		// keeps the views.
		super.onStart();
		setUpViews();
		launching = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if(launching)
			releaseViews();
	}
}
