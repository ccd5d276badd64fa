/*
 * A floating icon button shown through the WindowManager. It loads its icon from a tb_nav folder
 * beside the app's files directory, and run fades the icon 5 s after the last touch or reset by
 * posting message 1 to handler. Touches on the inner image drag the window, dock it to the left or
 * right edge on release, and save its x and y in preferences. A release within 10 px of the press
 * opens the navigation item view through MyWindowManager, or broadcasts a download request when
 * Tools.checkFile fails. setParams must supply the window's layout params before the first drag or
 * release.
 */
package com.cytalor.platform.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cytalor.platform.bean.NavInfo;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.service.NavService;

import java.io.File;
import java.lang.reflect.Field;

@SuppressLint("NewApi")
public class NavButtonView extends RelativeLayout implements OnClickListener, OnTouchListener {

	/**
	 * Icon read from path by ResourceInit. When it is null, the fade is skipped and initView
	 * restarts NavService instead.
	 */
	private Drawable btn_bg;

	/**
	 * xInView/yInView hold the touch offset inside the view, *DownInScreen the press point and
	 * *InScreen the latest point. All screen y values have the status bar height subtracted.
	 */
	private float xInView;
	private float yInView;
	private float xDownInScreen;
	private float yDownInScreen;
	private float xInScreen;
	private float yInScreen;
	private NavInfo info;

	private RelativeLayout view_parent;

	private WindowManager windowManager;
	
	private ImageView btn_show; 

	private Context context;

	private int screenWidth;

	private int screenHeight;

	/**
	 * Window params shared with MyWindowManager's window. Every position update writes x and y
	 * here and then calls updateViewLayout.
	 */
	private WindowManager.LayoutParams mParams;
	private String path;


	/**
	 * Message 1 dims the loaded icon to alpha 120 and reapplies it as the background; run posts
	 * this message 5000 ms after the last touch or reset.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			if (message.what == 1 && btn_bg != null) {

				btn_bg.setAlpha(120);
				btn_show.setBackgroundDrawable(btn_bg);

			}
		}
	};

	public NavButtonView(Context context, NavInfo info) {
		super(context);
		this.context = context;
		this.info = info;
		this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		initView();
	}

	public NavButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Inflated without nav data: the default names still point at the downloaded icon.
		this.info = new NavInfo();
		initView();
	}

	private void initView() {
		
		// Parent of the files directory plus "tb_nav", so the folder sits beside files/ in the
		// app's data directory.
		String dirPath = context.getFilesDir().getParent() + File.separator + "tb_nav" + File.separator;
	
		// The icon file name drops spaces and is lowercased.
		path = dirPath+info.getIconName().replaceAll(" ", "").toLowerCase();

		ControlInit();
		ResourceInit();

		// A readable icon starts the first fade timer. Otherwise the stored version code is
		// cleared and NavService is stopped and started again, so the service begins with an empty
		// version code.
		if (btn_bg != null) {
			handler.postDelayed(run, 5000);
		} else {
			PreferenceHelper.setVersionCode(context, "");
			context.stopService(new Intent(context, NavService.class));
			context.startService(new Intent(context, NavService.class));
		}
	
	}

	private void ControlInit() {
		btn_show = new ImageView(context);
		// At density 1.5, 40 * 1.5 + 0.5 = 60.5, which truncates to 60 px per side.
		float scale = context.getResources().getDisplayMetrics().density;
		// A 40 dp square in pixels, rounded.
		LayoutParams l = new LayoutParams((int) (40 * scale + 0.5f), (int) (40 * scale + 0.5f));
		btn_show.setLayoutParams(l);
		// onClick compares this tag with info's icon name before opening the item view.
		btn_show.setTag(info.getIconName());
		btn_show.setOnTouchListener(this);
		view_parent = new RelativeLayout(context);
		view_parent.addView(btn_show);
		addView(view_parent);
	}

	private void ResourceInit() {
		btn_bg = getImageView(path);
		setButtonBackground();
	}

	private Drawable getImageView(String path) {
		return Tools.readSDIMG(context, path);
	}

	public void setButtonBackground() {
		btn_show.setBackgroundDrawable(btn_bg);
	}

	public void ControlDestory() {
		this.removeAllViews();
	}

	/**
	 * Cancels any pending fade and detaches the drawable callback. Exceptions from the detach are
	 * ignored.
	 */
	public void ResourceDestory() {

		this.handler.removeCallbacks(this.run);

		if (this.btn_bg != null) {
			try {
				btn_bg.setCallback(null);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Restores full opacity and starts a fresh 5 s countdown to the next fade. Does nothing
	 * without an icon.
	 */
	public void setNavBtnViewBackground() {
		if (btn_bg != null) {
			try {
				this.btn_bg.setAlpha(255);
				setButtonBackground();
				this.handler.postDelayed(this.run, 5000);
			} catch (Exception e) {
			}
		}
		return;
	}

	public int getViewWidth() {
		return this.view_parent.getLayoutParams().width;
	}

	public int getViewHeight() {
		return this.view_parent.getLayoutParams().height;
	}

	public void setParams(WindowManager.LayoutParams mParams) {
		this.mParams = mParams;
	}

	/**
	 * Opens the item view only when the tag matches the icon name and the files check passes.
	 * Otherwise it sends the package-prefixed NAVSERVICE_ACTION broadcast with download=true.
	 */
	public void onClick(View v) {

		String icon_name = String.valueOf(v.getTag());

		if (icon_name.equals(this.info.getIconName()) && Tools.checkFile(this.context, info)) {
			MyWindowManager.getInstance().createNavItemView(context, info);
		} else {

			LogHelp.i("downloadNavigationItemPic");
			Intent intent = new Intent();
			intent.setAction(context.getPackageName() + Constants.NAVSERVICE_ACTION);
			intent.putExtra("download", true);
			context.sendBroadcast(intent);

		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Any touch restores full opacity when an icon was loaded; the fade is rescheduled on
		// ACTION_UP.
		if (btn_bg != null) {
			btn_bg.setAlpha(255);
		}
		setButtonBackground();
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			xInView = event.getX();
			yInView = event.getY();
			xDownInScreen = event.getRawX();
			// The status bar height is taken off every raw y, here and on MOVE, so press and
			// current points share one origin.
			yDownInScreen = event.getRawY() - getStatusBarHeight(context);
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight(context);
			break;
		case MotionEvent.ACTION_MOVE:
			LogHelp.i("tbIcon", "width = " + this.btn_show.getWidth() + "  height = " + this.btn_show.getHeight());
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight(context);
			// Dragging starts once either axis moves more than 10 px. Pressing at (100, 200) and
			// moving to (105, 212) gives dy = 12, so the window follows.
			if ((Math.abs(xDownInScreen - xInScreen) > 10.0F) || (Math.abs(yDownInScreen - yInScreen) > 10.0F))
				updateViewPosition();
			break;
		// xInScreen and yInScreen here are the last values recorded on DOWN or MOVE; the UP
		// event's own coordinates are not read.
		case MotionEvent.ACTION_UP:
			// 手指离开屏幕时，若按下与抬起位置在两个方向上都相差不到10像素，则视为触发了单击事件。
			if (xInScreen > MyWindowManager.getInstance().screenWidth / 2) {
				// Releasing past half the width docks the button on the right, else on the left.
				screenHeight = MyWindowManager.getInstance().screenHeight;
				screenWidth = MyWindowManager.getInstance().screenWidth;

				// In landscape, the larger of the two stored dimensions is used as the
				// right edge.
				if (MyWindowManager.getInstance().isLandscape(context)) {
					// Landscape with a stored width of 1080 and height of 1920 docks at x = 1920.
					if (screenHeight > screenWidth) {
						updateViewToRight(screenHeight);
					} else {
						updateViewToRight(screenWidth);
					}

				} else {
					updateViewToRight(screenWidth);

				}
			} else {
				updateViewToLeft(0);
			}

			// Both deltas must be strictly under 10. A move of exactly 10 px is neither a drag
			// (which needs more than 10) nor a tap.
			if ((Math.abs(xDownInScreen - xInScreen) < 10.0F) && (Math.abs(yDownInScreen - yInScreen) < 10.0F)) {

				if (Tools.checkFile(this.context, info)) {
					MyWindowManager.getInstance().createNavItemView(this.context, this.info);
				} else {
					LogHelp.i("downloadNavigationItemPic");
					Intent intent = new Intent();
					intent.setAction(context.getPackageName() + Constants.NAVSERVICE_ACTION);
					intent.putExtra("download", true);
					context.sendBroadcast(intent);

				}
			}
			// Removing before reposting leaves one pending fade, due 5 s after this release.
			this.handler.removeCallbacks(this.run);
			this.handler.postDelayed(this.run, 5000);
			break;
		}
		return true;
	}

	/**
	 * Side of the last dock, read by onConfigurationChanged.
	 */
	private boolean isInRight;

	/**
	 * 手指移动，需要更新悬浮窗的位置。
	 */
	private void updateViewPosition() {

		if (MyWindowManager.getInstance().getNavBtnView() != null) {

			// Subtracting the touch offset keeps the view from jumping under the finger.
			mParams.x = (int) (xInScreen - xInView);
			mParams.y = (int) (yInScreen - yInView);

			windowManager.updateViewLayout(this, mParams);
		}
	}

	/**
	 * 手指抬起时，回到停靠在左边
	 */
	private void updateViewToLeft(int x) {

		if (MyWindowManager.getInstance().getNavBtnView() != null) {

			mParams.x = x;
			mParams.y = (int) (yInScreen - yInView);
			windowManager.updateViewLayout(this, mParams);

			isInRight = false;
			
			// The docked position is persisted so the button can be placed there again.
			PreferenceHelper.setNavX(context, mParams.x);
			PreferenceHelper.setNavY(context, mParams.y);
		}

	}

	/**
	 * 手指抬起时，回到停靠在右边
	 */
	private void updateViewToRight(int x) {

		if (MyWindowManager.getInstance().getNavBtnView() != null) {

			mParams.x = x;
			mParams.y = (int) (yInScreen - yInView);
			windowManager.updateViewLayout(this, mParams);

			isInRight = true;
			
			PreferenceHelper.setNavX(context, mParams.x);
			PreferenceHelper.setNavY(context, mParams.y);
		}

	}

	/**
	 * Reads the internal status_bar_height dimen by reflection and returns 0 if any step throws.
	 * statusBarHeight is a local, so the lookup repeats on every call, up to twice per touch
	 * event.
	 */
	public int getStatusBarHeight(Context context) {
		int statusBarHeight = 0;
		if (statusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(o);
				statusBarHeight = context.getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only a right-docked button asks MyWindowManager to reposition. A left dock at x = 0
		// holds on any screen size.
		if (isInRight) {
			MyWindowManager.getInstance().updateNavBtnView(isInRight);
		}
		super.onConfigurationChanged(newConfig);
	}

	 /**
	  * Sends message 1 so the handler applies the alpha 120 fade on its thread.
	  */
	 Runnable run = new Runnable() {
		public void run() {
			handler.sendEmptyMessage(1);
		}
	};

}
