/*
 * Puts one interface over two action bars: the platform ActionBar when the SDK level is 11 or
 * higher and the activity has one, and otherwise a MangaActionBar view found in or inserted into
 * the layout. The constructor picks the backend and sets isInitCorrect, which most public methods
 * check before acting, while isHolo routes each call. WrapFunction holds the platform calls as
 * static helpers that read and write this object's private fields. Contextual modes split the same
 * way: a platform ActionMode is tracked in actionMode, while the phone bar tracks its own mode.
 */
package org.welvovan.common.wrap;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;

import java.util.ArrayList;

import org.welvovan.common.AppUtils;
import org.welvovan.common.view.ActionItem;
import org.welvovan.common.view.MangaActionBar;
import org.welvovan.common.view.MangaActionBar.IActionModeListener;
import org.welvovan.mangawatchman.full.R;

/**
 * Lets the API-11 calls compile without lint errors; most public methods reach them only after
 * checking isHolo.
 */
@TargetApi(11)
public class WrapActionBars {

	
	/**
	 * Starts from the SDK level but is cleared by the constructor when the activity has no
	 * platform action bar, so later checks follow the backend actually in use.
	 */
	public boolean isHolo = AppUtils.VersionSDK >= 11;
	/**
	 * Set once from the device_id integer resource; any value other than 1 counts as not a tablet.
	 */
	public final boolean isTablet;
	/**
	 * While true, the platform tab listener ignores selections; setInitHoloTabIntegrate sets it,
	 * and callers must set it back to false for tab taps to switch the TabHost.
	 */
	public boolean skipTabSelected = false;

	static class WrapFunction {

		public static void wrapSetActionBar(WrapActionBars _this, Activity mActivity) {
			_this.mActionBar = mActivity.getActionBar();
		}

		public static void setActionBarShowHide(WrapActionBars _this, boolean isVisible) {
			if (_this.mActionBar != null) {
				if (isVisible)
					_this.mActionBar.show();
				else
					_this.mActionBar.hide();
			}
		}

		public static void setDisplayHomeAsUpEnabled(WrapActionBars _this, boolean mNeedBack) {
			if (_this.mActionBar != null) {
				_this.mActionBar.setDisplayHomeAsUpEnabled(mNeedBack);
			}
		}

		public static void setActionBarTitle(WrapActionBars _this, String txt) {
			if (_this.mActionBar != null) {
				_this.mActionBar.setTitle(txt);
			}
		}

		public static void addHoloTab(WrapActionBars _this, String title, String ntag, boolean activate) {
			_this.mActionBar.addTab(_this.mActionBar.newTab().setText(title).setTag(ntag).setTabListener(_this.tabListener), activate);
		}

		public static void setTabNavigationModeAndShowTitleEnable(WrapActionBars _this, boolean isShowTitle) {
			_this.mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			_this.mActionBar.setDisplayShowTitleEnabled(isShowTitle);
		}

		/**
		 * Selects the first tab whose tag equals the given one; every tab must carry a non-null
		 * tag, and an unmatched tag leaves the selection as it is.
		 */
		public static void setHoloTabIndex(WrapActionBars _this, String tag) {
			for (int i = 0; i < _this.mActionBar.getTabCount(); i++) {
				Tab tab = _this.mActionBar.getTabAt(i);
				if (tab.getTag().equals(tag)){
					_this.mActionBar.selectTab(tab);
					break;
				}
			}
		}

		public static void setInitHoloTabIntegrate(final WrapActionBars self, final TabHost mTabHost) {
			self.tabListener = new ActionBar.TabListener() {

				@Override
				public void onTabUnselected(Tab tab, FragmentTransaction ft) {
				}

				@Override
				public void onTabSelected(Tab tab, FragmentTransaction ft) {
					// Skipped while skipTabSelected is set, so selections during setup, such as
					// addTab with activate true, do not switch the TabHost.
					if (!self.skipTabSelected) {
						String tag = (String) tab.getTag();
						// Action-bar tab tags double as TabHost tab tags, so each tab must be
						// added with the tag of a matching TabHost tab.
						mTabHost.setCurrentTabByTag(tag);						
						WrapFunction.setActionBarTitle(self, tab.getText().toString());
					}
				}

				@Override
				public void onTabReselected(Tab tab, FragmentTransaction ft) {
				}
			};
			self.skipTabSelected = true;
		}

		public static void startActionMode(final WrapActionBars self) {
			// The returned ActionMode is kept so getIsMode, setModeTitle and stopMode can see that
			// a platform mode is running.
			self.actionMode = self.mActivity.startActionMode(new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					// The listener fills this list; each item becomes a menu entry with its id,
					// string resource and icon, and returning true lets the mode start.
					ArrayList<ActionItem> menuMap = new ArrayList<ActionItem>();
					self.mActionModeListener.onBeginMode(menuMap);
					for (ActionItem item : menuMap) {
						menu.add(0, item.id.intValue(), 0, item.strRes.intValue()).setIcon(item.drawRes.intValue());
					}
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					self.mActionModeListener.onEndMode();
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// False tells the platform the menu was not changed.
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					// Any click ends the mode: the id reaches the listener first, then finish
					// leads to onDestroyActionMode and onEndMode, and clearing the field makes
					// getIsMode report false.
					self.mActionModeListener.onActionClickListener(item.getItemId());
					self.actionMode.finish();
					self.actionMode = null;
					return true;
				}
			});
		}

		/**
		 * A live platform mode takes precedence; otherwise the phone bar is asked to stop its own
		 * mode.
		 */
		public static void stopMode(WrapActionBars self) {
			if (self.actionMode != null) {
				self.actionMode.finish();
				self.actionMode = null;
			} else
				self.mActionBarPhone.stopMode();
		}

		public static boolean getIsMode(WrapActionBars self) {
			return self.isHolo ? self.actionMode != null : self.mActionBarPhone.getIsMode();
		}

		public static void setModeTitle(WrapActionBars self, String txt) {
			if (self.actionMode != null)
				self.actionMode.setTitle(txt);
			else if (self.mActionBarPhone != null)
				self.mActionBarPhone.setModeTitle(txt);
		}
	}

	private Activity mActivity;
	private boolean mNeedBack = false;
	private boolean mShowActionBar = true;

	private MangaActionBar mActionBarPhone;
	private ActionBar mActionBar;
	private boolean isInitCorrect;

	private TabListener tabListener;

	private ActionMode actionMode = null;
	private IActionModeListener mActionModeListener = null;
	public static final int DEVICE_ID_PHONE = 0;
	public static final int DEVICE_ID_TABLET = 1;

	/**
	 * On API 11 or higher with no platform action bar, the object falls back to the phone bar and
	 * isHolo stays false for its lifetime; below API 11 the phone bar is used directly.
	 */
	public WrapActionBars(Activity mActivity, boolean isNeedBack) {
		this.mActivity = mActivity;
		this.mNeedBack = isNeedBack;
		this.isTablet = this.mActivity.getResources().getInteger(R.integer.device_id) == DEVICE_ID_TABLET;
		if (isHolo) {
			WrapFunction.wrapSetActionBar(this, mActivity);
			isInitCorrect = mActionBar != null;
			if (!isInitCorrect) {
				isHolo = false;
				initPhoneActionBar();
			} else {
				WrapFunction.setDisplayHomeAsUpEnabled(this, mNeedBack);				
			}
		} else
			initPhoneActionBar();
	}

	/**
	 * Reuses a manga_action_bar view already in the layout; otherwise creates one, gives it that
	 * id and inserts it as the first child of manga_actionbar_layout at full width and content
	 * height. Only a newly created bar gets the back-button setting.
	 */
	private void initPhoneActionBar() {
		this.mActionBarPhone = (MangaActionBar) this.mActivity.findViewById(R.id.manga_action_bar);
		if (this.mActionBarPhone == null) {
			ViewGroup layout = (ViewGroup) this.mActivity.findViewById(R.id.manga_actionbar_layout);
			this.mActionBarPhone = new MangaActionBar(mActivity);
			this.mActionBarPhone.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			this.mActionBarPhone.setId(R.id.manga_action_bar);
			layout.addView(this.mActionBarPhone, 0);
			this.mActionBarPhone.setUseBackButton(mNeedBack);
		}
		this.isInitCorrect = this.mActionBarPhone != null;
	}

	public void setTitle(String txt) {
		if (this.isInitCorrect)
			if (!isHolo)
				this.mActionBarPhone.setTitle(txt);
			else
				WrapFunction.setActionBarTitle(this, txt);
	}

	/**
	 * The holo branch asks the activity for its action bar again rather than using the stored
	 * field.
	 */
	public void setBackground(int id) {
		if (isHolo) {
			this.mActivity.getActionBar().setBackgroundDrawable(this.mActivity.getResources().getDrawable(id));
		} else {
			if (this.mActionBarPhone != null) {
				this.mActionBarPhone.setBackgroundResource(id);
			}
		}
	}

	public void addHoloTab(String title, String ntag, boolean activate) {
		if (this.isInitCorrect && this.isHolo)
			WrapFunction.addHoloTab(this, title, ntag, activate);
	}

	public void addOldTabWidget(int width, int height) {
		if (this.mActionBarPhone != null)
			this.mActionBarPhone.setTabWidget(width, height);
	}

	public void setTabIndex(String tag) {
		if (this.isHolo) {
			WrapFunction.setHoloTabIndex(this, tag);
		}
	}

	/**
	 * Must run before addHoloTab, which attaches the listener stored here; the listener stays
	 * inactive until skipTabSelected is cleared.
	 */
	public void setInitHoloTabIntegrate(final TabHost mTabHost) {
		WrapFunction.setInitHoloTabIntegrate(this, mTabHost);
		this.skipTabSelected = true;
	}

	public void setTabNavigationModeAndShowTitleEnable(boolean isShowTitle) {
		if (this.isInitCorrect && this.isHolo)
			WrapFunction.setTabNavigationModeAndShowTitleEnable(this, isShowTitle);
	}

	/**
	 * Returns the new visibility when initialised and false otherwise, so false alone does not
	 * tell a hidden bar from a failed one. GONE also frees the phone bar's layout space.
	 */
	public boolean setShowHideActionBar(boolean isVisible) {
		if (this.isInitCorrect) {
			if (isHolo) {
				WrapFunction.setActionBarShowHide(this, isVisible);
			} else
				this.mActionBarPhone.setVisibility(isVisible ? View.VISIBLE : View.GONE);

			this.mShowActionBar = isVisible;
			return this.mShowActionBar;
		}

		return false;
	}

	public void addMainActionView(View btn) {
		if (this.isInitCorrect && this.mActionBarPhone != null)
			this.mActionBarPhone.addMainActionView(btn);
	}

	/**
	 * Only the phone bar takes these buttons; with the platform bar this returns null.
	 */
	public ImageButton addMainActionButton(int id, int drawRes) {
		if (this.isInitCorrect && this.mActionBarPhone != null)
			return this.mActionBarPhone.addMainActionButton(id, drawRes);
		return null;
	}

	/**
	 * The listener is stored before either backend starts, since the platform callbacks read it
	 * from this object.
	 */
	public void startMode(IActionModeListener actionModeListener) {
		if (this.isInitCorrect) {
			this.mActionModeListener = actionModeListener;
			if (isHolo)
				WrapFunction.startActionMode(this);
			else
				this.mActionBarPhone.startMode(this.mActionModeListener);
		}
	}

	public void stopMode() {
		if (this.isInitCorrect && getIsMode()) {
			WrapFunction.stopMode(this);
		}
	}

	/**
	 * Reports false without consulting either backend when initialisation failed.
	 */
	public boolean getIsMode() {
		return !this.isInitCorrect ? false : WrapFunction.getIsMode(this);
	}

	public void setModeTitle(String txt) {
		if (this.isInitCorrect && getIsMode())
			WrapFunction.setModeTitle(this, txt);
	}
}
