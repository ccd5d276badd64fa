/*
 * Keeps one shared instance that adds two overlay windows through the system WindowManager: a
 * small floating button and a full-width navigation panel. createTBIcon adds the button at the
 * position saved in PreferenceHelper, and createNavItemView hides the button and adds the panel at
 * the top-left corner. The views, their layout params and the screen size are shared fields, and
 * the screen size is re-read from the display before each layout is built. removeAllView destroys
 * and detaches both windows and clears their params so the next create builds them again, while
 * removeTBIcon only hides the button and removes the panel.
 */
package com.cytalor.platform.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.cytalor.platform.bean.NavInfo;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.view.NavButtonView;
import com.cytalor.platform.view.NavigationView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>功能描述：窗口管理类 主要用于创建窗口及窗口间切换</p>
 */
public class MyWindowManager {
    private static MyWindowManager instance;

    private WindowManager mWindowManager;

    private NavButtonView tbIcon;

    private NavigationView navView;

    private LayoutParams tbParams;

    private LayoutParams navViewParams;

    private WindowManager windowManager;

    public int screenWidth = 0;
    public int screenHeight = 0;
    private boolean landscape;

    /**
     * Creates the instance on the first call and returns the same object afterwards, so the views
     * and params stored in its fields outlive any single caller.
     */
    public static MyWindowManager getInstance() {
        if (instance == null) {
            instance = new MyWindowManager();
        }
        return instance;
    }

    /**
     * 获取屏幕尺寸
     */
    public void getDisplaySize() {
        // windowManager must already be set by createTBIcon, createNavItemView or removeAllView;
        // both create methods set it just before calling this.
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
    }

    /**
     * 初始化Nav按钮
     *
     * @param context
     * @param info
     */
    public void createTBIcon(Context context, NavInfo info) {
        windowManager = getWindowManager(context);
        getDisplaySize();
        // A call while the button already exists only refreshes the window manager and screen
        // size; no second window is added.
        if (tbIcon == null) {
            tbIcon = new NavButtonView(context, info);
            if (tbParams == null) {
                tbParams = new LayoutParams();
                tbParams.type = LayoutParams.TYPE_PHONE;
                tbParams.format = PixelFormat.TRANSLUCENT;
                tbParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE;
                tbParams.gravity = Gravity.LEFT | Gravity.TOP;
                tbParams.width = tbIcon.getViewWidth();
                tbParams.height = tbIcon.getViewHeight();
                // x and y come from preferences, so the button reappears where its position was
                // last stored.
                tbParams.x = PreferenceHelper.getNavX(context);
                tbParams.y = PreferenceHelper.getNavY(context);
            }
            // The view gets the same LayoutParams object that the window is added with.
            tbIcon.setParams(tbParams);
            windowManager.addView(tbIcon, tbParams);
        }
    }

    /**
     * 更新Nav按钮
     * @param isInRight
     */
    public void updateNavBtnView(boolean isInRight) {
        if (tbIcon != null) {
            getDisplaySize();
            // Fresh params are built here and tbParams is left unchanged, so a later read of
            // tbParams.x still holds the value from creation.
            LayoutParams nParams = new LayoutParams();
            nParams.type = LayoutParams.TYPE_PHONE;
            nParams.format = PixelFormat.TRANSLUCENT;
            nParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | LayoutParams.FLAG_NOT_FOCUSABLE;
            nParams.gravity = Gravity.LEFT | Gravity.TOP;
            nParams.width = tbIcon.getViewWidth();
            nParams.height = tbIcon.getViewHeight();
            // x is the right edge of the turned screen for a right-docked button, else 0; y stays
            // where the button is.
            nParams.x = isInRight ? screenWidth : 0;
            nParams.y = tbParams.y;
            windowManager.updateViewLayout(tbIcon, nParams);
        }
    }

    public NavButtonView getNavBtnView() {
        return tbIcon;
    }

    /**
     * 初始化Nav按钮
     * @param context
     */
    public void setVisibleTBIcon(Context context) {
        // An existing button is only shown again; otherwise it is rebuilt from the nav JSON cached
        // in preferences, and nothing happens when that cache is empty or fails to parse.
        if (tbIcon != null) {
            tbIcon.setVisibility(View.VISIBLE);
            tbIcon.setNavBtnViewBackground();
        } else {
            if (!TextUtils.isEmpty(PreferenceHelper.getNavJson(context))) {
                try {
                    NavInfo info = new NavInfo();
                    info.setJson(new JSONObject(PreferenceHelper.getNavJson(context)));
                    createTBIcon(context, info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除按钮和Nav
     * @param context
     */
    public void removeTBIcon(Context context) {
        if (tbIcon != null) {
            // The button window stays attached and only goes invisible, while the panel is removed
            // from the screen entirely.
            tbIcon.setVisibility(View.INVISIBLE);
        }
        removeNavView(context);
    }

    /**
     * 设置按钮不可见
     * @param context
     */
    public void setInvisibleTBIcon(Context context) {
        if (tbIcon != null) {
            tbIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 创建Nav
     * @param context
     * @param info
     */
    public void createNavItemView(Context context, NavInfo info) {
        windowManager = getWindowManager(context);
        getDisplaySize();
        // The button is hidden before the panel is added, so the two are not shown together.
        setInvisibleTBIcon(context);
        if (navView == null) {
            navView = new NavigationView(context, info);
            if (navViewParams == null) {
                navViewParams = new LayoutParams();
                navViewParams.type = LayoutParams.TYPE_PHONE;
                navViewParams.format = PixelFormat.TRANSLUCENT;
                navViewParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE;
                navViewParams.gravity = Gravity.LEFT | Gravity.TOP;
                // Landscape takes the longer side and portrait the shorter, so the panel spans the
                // full screen width.
                if (isLandscape(context)) {
                    // For a display reported as 1080 by 1920, landscape gives a width of 1920 and
                    // portrait gives 1080.
                    navViewParams.width = screenWidth > screenHeight ? screenWidth : screenHeight;
                } else {
                    navViewParams.width = screenWidth < screenHeight ? screenWidth : screenHeight;
                }
                // Only the width follows the screen; the height is whatever the panel view
                // reports.
                navViewParams.height = navView.getViewHeight();
                navViewParams.x = 0;
                navViewParams.y = 0;
            }
            windowManager.addView(navView, navViewParams);
        }
    }

    /**
     * The WindowManager is looked up from the first context passed in and reused for every later
     * call.
     */
    private WindowManager getWindowManager(Context context) {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    /**
     * 移除全部
     * @param context
     */
    public void removeAllView(Context context) {
        // The panel is handled before the button; each removeView has an empty catch, so a failure
        // on one view still lets its fields be cleared and the other view be removed.
        windowManager = getWindowManager(context);
        if (navView != null) {
            navView.ResourceDestory();
            try {
                windowManager.removeView(navView);
            } catch (Exception e) {
            }
            navView = null;
            navViewParams = null;
        }
        if (tbIcon != null) {
            tbIcon.ResourceDestory();
            try {
                windowManager.removeView(tbIcon);
            } catch (Exception e) {
            }
            tbIcon = null;
            tbParams = null;
        }

    }

    /**
     * 移除Nav
     * @param context
     */
    public void removeNavView(Context context) {
        if (navView != null) {
            navView.ResourceDestory();
            // This removeView has no catch, so an exception from it propagates before navView and
            // navViewParams are cleared.
            getWindowManager(context).removeView(navView);
            navView = null;
            navViewParams = null;
        }
    }

    public boolean isLandscape(Context context) {
        // Reads the orientation from the context's current configuration on every call.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }
}
