package com.prirovio.muhammadalarifistories;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content through the {@link #setContentView()} hook,
 * sets the action bar's title and up arrow, and hands the theme's toolbar colours to
 * {@link #onToolbarSwatchReady(int, int)} once the subclass has finished its onCreate.
 */
public abstract class AndromoActivity extends FragmentActivity {

  private static final String THEME_FAMILY = "material";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getActionBar();
    if (null != actionBar) {
      if (isToolbarEnabled()) {
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      } else {
        actionBar.hide();
      }
    }
  }

  /**
   * Runs after the subclass's onCreate, so views it inflated there (e.g. from a ViewStub) exist
   * when {@link #onToolbarSwatchReady(int, int)} is called.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    int toolbarColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
    int darkColor = -1;
    int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (0 != toolbarTheme) {
      darkColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainThemeColors(this, toolbarTheme));
    }
    if (getHandleCustomWindowColor() && -1 != toolbarColor
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(toolbarColor);
    }
    onToolbarSwatchReady(toolbarColor, darkColor);
  }

  /**
   * Lays out the screen; called by onCreate right after the framework's onCreate.
   */
  protected void setContentView() {
  }

  /**
   * Called once per creation with the theme's primary colour (-1 when it has none) and the
   * foreground colour of the toolbar theme (-1 when there is none).
   */
  protected void onToolbarSwatchReady(int toolbarColor, int darkColor) {
  }

  /**
   * Sets the screen's title, on the action bar too when there is one.
   */
  public void setToolbarTitle(int titleResId) {
    setTitle(titleResId);
    ActionBar actionBar = getActionBar();
    if (null != actionBar) {
      actionBar.setTitle(titleResId);
    }
  }

  /**
   * Finishes a menu that the subclass has inflated with {@code inflater}; the base adds no items
   * of its own. Returns whether the menu is to be shown: the framework's answer, and false for a
   * menu with no visible item unless {@code showWhenEmpty} is true.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
    boolean show = super.onCreateOptionsMenu(menu);
    return show && (showWhenEmpty || menu.hasVisibleItems());
  }

  /**
   * Called when a late ad load is due. There is no ad service here (see {@link AdManager}), so
   * the base has nothing to do.
   */
  public void onDelayedAdLoad() {
  }

  /**
   * Whether the up arrow is shown: true when the screen has a parent screen to go up to.
   */
  protected boolean isParentReachable() {
    return new ParentChecker().isReachable(this, THEME_FAMILY);
  }

  protected String getActivityTitleForAnalytics() {
    CharSequence title = getTitle();
    return null != title ? title.toString() : "";
  }

  protected String getActivityTypeForAnalytics() {
    return getClass().getSimpleName();
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Class names of the screens this one may go up to: simple names are taken as in the app's
   * package. The base has none.
   */
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  /**
   * Whether onPostCreate colours the status bar with the toolbar colour.
   */
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Decides whether an activity has a parent screen to go up to.
   */
  public static class ParentChecker {

    public ParentChecker() {
    }

    /**
     * True when the activity declares a parent activity in the manifest other than itself, or,
     * when it is not the root of its task, when its parent class names (see
     * {@link AndromoActivity#getParentClassNamesArray()}) name a screen other than itself. The
     * app's screens all share one theme family, so {@code themeFamily} does not change the answer.
     */
    public boolean isReachable(Activity activity, String themeFamily) {
      if (null == activity) {
        return false;
      }
      String self = activity.getClass().getName();
      String packageName = activity.getPackageName();
      String declared = qualify(packageName, getDeclaredParentName(activity));
      if (null != declared && !declared.equals(self)) {
        return true;
      }
      if (activity.isTaskRoot() || !(activity instanceof AndromoActivity)) {
        return false;
      }
      String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
      if (null != names) {
        for (String name : names) {
          String parent = qualify(packageName, name);
          if (null != parent && !parent.equals(self)) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * The parent named in the manifest (android:parentActivityName or the support library's
     * meta-data), or null.
     */
    private static String getDeclaredParentName(Activity activity) {
      try {
        ActivityInfo info = activity.getPackageManager().getActivityInfo(
            activity.getComponentName(), PackageManager.GET_META_DATA);
        if (null == info) {
          return null;
        }
        if (null != info.parentActivityName) {
          return info.parentActivityName;
        }
        if (null != info.metaData) {
          return info.metaData.getString("android.support.PARENT_ACTIVITY");
        }
      } catch (PackageManager.NameNotFoundException e) {
        // Not in the manifest: no declared parent.
      }
      return null;
    }

    private static String qualify(String packageName, String name) {
      if (null == name || 0 == name.trim().length()) {
        return null;
      }
      name = name.trim();
      if (name.startsWith(".")) {
        return packageName + name;
      }
      if (-1 == name.indexOf('.')) {
        return packageName + '.' + name;
      }
      return name;
    }
  }
}
