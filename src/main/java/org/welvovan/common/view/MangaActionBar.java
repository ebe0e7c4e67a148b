/*
 * Custom action bar that inflates one layout holding a main section and a contextual mode section,
 * showing only one of them at a time. Main buttons are added by id, and their clicks go to
 * onMainActionListener. startMode has a listener fill a list of ActionItem entries, turns each
 * into a mode button and hides the main section. A mode button click reports its id and then ends
 * the mode, as does the done button. Layout attributes can add a tab widget and turn on a back
 * button that sends a home selection to the hosting Activity.
 */
package org.welvovan.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.welvovan.mangawatchman.full.R;

/**
 * The action maps use HashMap with Integer keys, so the lint suggestion to use a sparse array is
 * suppressed.
 */
@SuppressLint("UseSparseArrays")
public class MangaActionBar extends LinearLayout {
	/**
	 * Used for both sections: onBeginMode gets an emptied list to fill with the mode buttons to
	 * show, onEndMode runs when the mode stops, and onActionClickListener gets the id of a clicked
	 * button.
	 */
	public interface IActionModeListener {
		public void onBeginMode(ArrayList<ActionItem> menuMap);

		public void onEndMode();

		public void onActionClickListener(int menu);
	}

	private ImageView mBackView;
	private LinearLayout mBackLayout;
	private RelativeLayout mMainLayout, mModeLayout;
	private LinearLayout mBarView, mMainActions, mModeActions;
	private TextView mMainTitle, mModeTitle;
	private LayoutInflater mInflater;
	private Button mDonesButton;

	// Tabs
	private boolean mAddWidget = false;
	/**
	 * Null keeps the tab widget's default layout size in that dimension.
	 */
	private Integer mTabWidgetWidth = null;
	private Integer mTabWidgetHeight = null;

	/**
	 * Keyed by action id, so adding an id that is already present returns the existing button
	 * instead of creating a second one.
	 */
	private HashMap<Integer, Action> mMainActionList = new HashMap<Integer, MangaActionBar.Action>();
	private HashMap<Integer, Action> mModeActionList = new HashMap<Integer, MangaActionBar.Action>();

	private TabWidget mTabWidget = null;

	private boolean mIsMode = false;
	private boolean mUseBackButton = false;

	public IActionModeListener onMainActionListener = null;
	public IActionModeListener onModeActionListener = null;

	View.OnClickListener mOnMainActionButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the Action that the Action constructor set, which is how a click is
			// mapped back to its id.
			Action action = (Action) v.getTag();
			if (onMainActionListener != null)
				onMainActionListener.onActionClickListener(action.Id);
		}
	};

	View.OnClickListener mOnModeActionButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Action action = (Action) v.getTag();
			if (onModeActionListener != null)
				onModeActionListener.onActionClickListener(action.Id);
			// The mode stops after the listener has handled the click, so onEndMode always follows
			// the click callback.
			stopMode();
		}
	};

	/**
	 * This list is reused for every mode; startMode clears it before onBeginMode, so items from an
	 * earlier mode do not come back.
	 */
	private ArrayList<ActionItem> menuMap = new ArrayList<ActionItem>();

	private Context mContext;

	/**
	 * Inflates one item view, shows the given image on its ImageButton and tags the button with
	 * this Action for the click listeners.
	 */
	public class Action {
		public ImageButton Button;
		public int Id;
		public View rootView;

		public Action(LayoutInflater inflater, Context context,
				ViewGroup viewGroup, int actionId, int actionRes) {
			Id = actionId;
			rootView = mInflater.inflate(R.layout.actionbar_item, viewGroup,
					false);
			Button = (ImageButton) rootView
					.findViewById(R.id.actionbar_item);
			Button.setImageResource(actionRes);
			Button.setTag(this);
		}
	}

	public MangaActionBar(Context context) {
		super(context);
		mContext = context;
		load(null);
		initView();
	}

	public MangaActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		load(attrs);

		initView();
	}

	/**
	 * Must run before initView, because initView reads these fields to decide whether to add tabs
	 * and show the back button.
	 */
	void load(AttributeSet attrs) {
		if (attrs != null) {
			// Indices into R.styleable.ActionBar: add widget, tabs width,
			// tabs height, up navigation
			TypedArray typedArray = mContext.obtainStyledAttributes(attrs,
					R.styleable.ActionBar);
			mAddWidget = typedArray.getBoolean(19, false);

			// Sizes are stored only when the attribute is present, so an absent one stays null.
			if (typedArray.hasValue(20))
				mTabWidgetWidth = typedArray.getDimensionPixelSize(20, 0);

			if (typedArray.hasValue(21))
				mTabWidgetHeight = typedArray.getDimensionPixelSize(21, 0);
			if (typedArray.hasValue(22))
				mUseBackButton = typedArray.getBoolean(22, false);

			typedArray.recycle();
		}
	}

	void initView() {
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBarView = (LinearLayout) mInflater.inflate(R.layout.actionbar, null);
		addView(mBarView);

		mMainLayout = (RelativeLayout) mBarView.findViewById(R.id.actionbar_main);
		mModeLayout = (RelativeLayout) mBarView.findViewById(R.id.actionbar_mode);
		mBackLayout = (LinearLayout) mBarView.findViewById(R.id.actionbar_home);
		mBackView = (ImageView) mBarView.findViewById(R.id.actionbar_back_view);
		mDonesButton = (Button) mBarView.findViewById(R.id.actionbar_mode_done);
		mMainTitle = (TextView) mBarView.findViewById(R.id.actionbar_title);
		mModeTitle = (TextView) mBarView.findViewById(R.id.actionbar_mode_title);
		mMainActions = (LinearLayout) mBarView.findViewById(R.id.actionbar_actions);
		mModeActions = (LinearLayout) mBarView.findViewById(R.id.actionbar_mode_actions);

		// The tab widget is created only when the attribute asked for it; otherwise getTabWidget
		// returns null until setTabWidget is called.
		if (mAddWidget)
			setTabWidget(mTabWidgetWidth, mTabWidgetHeight);

		setUseBackButton(mUseBackButton);

		mDonesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopMode();
			}
		});
	}

	public TabWidget getTabWidget() {
		return mTabWidget;
	}

	public void setTitle(String title) {
		mMainTitle.setText(title);
	}

	public void setTitleClickListener(OnClickListener listener) {
		mMainTitle.setOnClickListener(listener);
	}

	public void setModeTitle(String title) {
		mModeTitle.setText(title);
	}

	/**
	 * When on, tapping the home area casts the context to Activity and passes an item carrying
	 * android.R.id.home to onOptionsItemSelected, so the context must be an Activity. Turning it
	 * off only hides the arrow; a click listener and background set earlier remain.
	 */
	public void setUseBackButton(boolean value) {
		mUseBackButton = value;
		if (mUseBackButton) {
			mBackView.setVisibility(View.VISIBLE);
			mBackLayout.setBackgroundResource(R.drawable.actionbar_btn);
			mBackLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity c = (Activity) mContext;
					c.onOptionsItemSelected(new ActionMenuItem(
							android.R.id.home));
				}
			});
		} else {
			mBackView.setVisibility(View.GONE);
		}
	}
	
	public void setTabWidget(Integer width, Integer height) {
		// If a view with the tabs id already exists in this bar, the call does nothing, so
		// repeated calls add at most one widget.
		if (findViewById(android.R.id.tabs) == null) {
			// Add tabwidget to action bar
			mAddWidget = true;
			mTabWidgetWidth = width;
			mTabWidgetHeight = height;
			mTabWidget = new TabWidget(mContext);
			mTabWidget.setId(android.R.id.tabs);
			mMainActions.addView(mTabWidget);
			// Layout params exist only after addView, which is why the sizes are applied after
			// adding.
			if (width != null)
				mTabWidget.getLayoutParams().width = width;
			if (height != null)
				mTabWidget.getLayoutParams().height = height;
		}
	}

	public ImageButton addMainActionButton(int actionId, int actionRes) {
		if (mMainActionList.containsKey(actionId))
			return mMainActionList.get(actionId).Button;
		// A one-pixel separator goes before each new button.
		mMainActions.addView(getSeparator(true));
		Action act = new Action(mInflater, mContext, mMainActions, actionId,
				actionRes);
		mMainActions.addView(act.Button);
		mMainActionList.put(actionId, act);
		act.Button.setOnClickListener(mOnMainActionButtonClickListener);
		act.Button.setBackgroundResource(R.drawable.actionbar_btn);
		return act.Button;
	}
	
	public void addMainActionView(View v) {
		mMainActions.addView(v);
	}

	public ImageButton addModeActionButton(int actionId, int actionRes) {
		if (mModeActionList.containsKey(actionId))
			return mModeActionList.get(actionId).Button;
		mModeActions.addView(getSeparator(false));
		Action act = new Action(mInflater, mContext, mMainActions, actionId,
				actionRes);

		mModeActions.addView(act.rootView);
		mModeActionList.put(actionId, act);
		act.Button.setOnClickListener(mOnModeActionButtonClickListener);
		act.Button.setBackgroundResource(R.drawable.actionbar_btn);
		return act.Button;
	}

	/**
	 * The views and the id map are cleared together, so a later button with the same id is created
	 * fresh.
	 */
	private void clearModeActions() {
		mModeActions.removeAllViews();
		mModeActionList.clear();
	}

	/**
	 * Builds a divider that is 1 pixel wide and full height, with 5-pixel top and bottom margins,
	 * in the color of the main or the mode section.
	 */
	private View getSeparator(boolean isMain) {
		LinearLayout sep = new LinearLayout(mContext);
		LayoutParams lp = new LinearLayout.LayoutParams(1,
				LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 5, 0, 5);
		sep.setLayoutParams(lp);
		sep.setBackgroundResource(isMain ? R.color.actionbar_separator_main
				: R.color.actionbar_separator_mode);
		return sep;
	}

	public void startMode(IActionModeListener listener) {
		// Starting while a mode is already active ends the old mode first, so its listener gets
		// onEndMode and its buttons are removed.
		if (mIsMode)
			stopMode();
		mIsMode = true;
		onModeActionListener = listener;
		if (onModeActionListener != null) {
			menuMap.clear();
			onModeActionListener.onBeginMode(menuMap);
			// Buttons are made only after onBeginMode returns; each item gives its id and
			// drawable, and strRes is not used.
			for (ActionItem item : menuMap) {
				addModeActionButton(item.id, item.drawRes);
			}
		}
		mMainLayout.setVisibility(View.GONE);
		mModeLayout.setVisibility(View.VISIBLE);
	}

	public void stopMode() {
		// Outside a mode this does nothing, so the done button or a second call after a mode click
		// has no effect.
		if (mIsMode) {
			mIsMode = false;
			if (onModeActionListener != null) {
				onModeActionListener.onEndMode();
				// The listener is dropped so the next mode starts without it.
				onModeActionListener = null;
			}
			
			clearModeActions();

			mMainLayout.setVisibility(View.VISIBLE);
			mModeLayout.setVisibility(View.GONE);
		}
	}

	public boolean getIsMode() {
		return mIsMode;
	}
}
