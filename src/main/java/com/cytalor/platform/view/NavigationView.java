/*
 * A top panel that slides down holding one equal-width row of NavigationItemView tiles, built from
 * NavInfo with a background and item images read from the tb_nav folder. After SHOW_TIME, or when
 * a tile reports a change, setLayoutGone slides the panel up over 400 ms, hides it and asks
 * MyWindowManager to remove it. If the chosen position was 0, PlatformUtil then shows the
 * navigation bar. The type field gates the timed hide: removeRun sends type as the message code,
 * and the handler hides only on 1.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cytalor.platform.bean.NavInfo;
import com.cytalor.platform.comm.PlatformUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.manager.MyWindowManager;

import java.io.File;

public class NavigationView extends RelativeLayout implements OnTouchListener, NavigationItemView.ItemChangeListener {

	/**
	 * Background file name, stripped of spaces and lowercased in ControlInit.
	 */
	private String back_layout_name = "";

	private String parent_path = "";

	private Context context;

	/**
	 * Milliseconds before the panel hides itself when no tile is tapped.
	 */
	private final static int SHOW_TIME = 5000;

	/**
	 * These values double as message codes. Only ANIM_TYPE_INVISIBLE (1) makes the handler hide
	 * the panel.
	 */
	private static final int ANIM_TYPE_VISIBLE = -1;

	private static final int ANIM_TYPE_INVISIBLE = 1;

	private LinearLayout layout;

	/**
	 * Static, so every new panel overwrites them. They come from the inner container's layout
	 * params, not from a measurement.
	 */
	public static int viewWidth;
	public static int viewHeight;

	private Animation visible;

	private Animation invisible;
	private NavInfo info;

	private ImageView[] imgs;

	private Drawable[] imgbgs;

	private Drawable layout_bg;

	/**
	 * Starts at 1 so the first timed message hides the panel. change sets it to 2.
	 */
	private int type = ANIM_TYPE_INVISIBLE;
	/**
	 * Position of the last tapped tile, read when the slide-up ends.
	 */
	private int position;
	
	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Inflated without nav data: the default names still point at the downloaded background.
		this.info = new NavInfo();
		initView();
	}

	public NavigationView(Context context, NavInfo info) {
		super(context);
		this.context = context;
		this.info = info;
		initView();
	}

	private void initView() {
		ControlInit();
		ResourceInit();
		// Starts the auto-hide countdown once the row is built.
		myHandler.postDelayed(this.removeRun, SHOW_TIME);
	}


	private void ControlInit() {

		parent_path = context.getFilesDir().getParent() + File.separator + "tb_nav" + File.separator;
		
		// Only the background name is normalised. Item picture names are used as given in
		// addImageView.
		back_layout_name = this.info.getBgName().replaceAll(" ", "").toLowerCase();

		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		this.layout = new LinearLayout(context);
		this.layout.setLayoutParams(rl);
		this.visible = animVisible(ANIM_TYPE_VISIBLE);
		this.layout.startAnimation(this.visible);

		RelativeLayout view_parent = new RelativeLayout(this.context);
		view_parent.addView(this.layout);

		addView(view_parent);

		viewWidth = view_parent.getLayoutParams().width;
		viewHeight = view_parent.getLayoutParams().height;

	}

	/**
	 * VISIBLE slides down from one own height above into place; any other type slides up by one
	 * height. Both take 400 ms.
	 */
	private Animation animVisible(int type) {
		TranslateAnimation animation = null;

		if (type == ANIM_TYPE_VISIBLE) {
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					-1, Animation.RELATIVE_TO_SELF, 0);
		} else {
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, -1);
		}

		animation.setDuration(400);
		return animation;
	}

	/**
	 * Order matters: addImageView fills imgbgs before newLinearLayout hands each drawable to its
	 * tile, and showImg sizes imgs for onTouch.
	 */
	private void ResourceInit() {
		addImageView();
		this.layout.setBackgroundDrawable(this.layout_bg);
		this.layout.setOrientation(LinearLayout.HORIZONTAL);
		showImg();
		newLinearLayout();
	}

	private void addImageView() {

		int size = this.info.getData().size();

		// One slot per data entry. ResourceDestory skips null entries.
		this.imgbgs = new Drawable[size];
		this.layout_bg = getDrawable(parent_path+back_layout_name);

		for (int i = 0; i < size; i++) {

			String item_path = parent_path
					+ this.info.getData().get(i).getPicName();

			this.imgbgs[i] = getDrawable(item_path);
		}
	}

	private Drawable getDrawable(String path) {
		return Tools.readSDIMG(context, path);
	}

	/**
	 * Cancels the pending auto-hide and detaches drawable callbacks. Any exception ends the
	 * cleanup silently.
	 */
	public void ResourceDestory() {

		try {
			this.myHandler.removeCallbacks(this.removeRun);
			this.layout_bg.setCallback(null);
			int size = this.imgbgs.length;
			for (int i = 0; i < size; i++) {
				if (this.imgbgs[i] != null) {
					this.imgbgs[i].setCallback(null);
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Weight 1 on every item gives each an equal share of the row.
	 */
	private void newLinearLayout() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);

		lp.gravity = Gravity.CENTER_HORIZONTAL;

		int size = this.info.getData().size();

		for (int i = 0; i < size; i++) {
			NavigationItemView view = new NavigationItemView(this.context,
					this.imgbgs[i], info.getData().get(i),info.getFontColor(),this);
			view.setLayoutParams(lp);
			this.layout.addView(view);
		}
	}

	private void showImg() {

		int size = this.info.getData().size();

		this.imgs = new ImageView[size];

		for (int i = 0; i < size; i++) {
			this.imgs[i] = new ImageView(context);
		}
	}

	public int getViewHeight() {
		return this.layout.getLayoutParams().height;
	}

	/**
	 * Finds entries whose name equals the view's tag and, on ACTION_UP, gives the matching
	 * ImageView its drawable. Returning false leaves the event unconsumed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		String id = String.valueOf(v.getTag());
		int size = this.imgs.length;
		for (int i = 0; i < size; i++) {
			if (id.equals(this.info.getData().get(i).getName())) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					this.imgs[i].setImageDrawable(this.imgbgs[i]);
				}
			}
		}
		return false;
	}


	/**
	 * Sends the current type. After change sets it to 2, the message is ignored.
	 */
	Runnable removeRun = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = NavigationView.this.type;
			NavigationView.this.myHandler.sendMessage(msg);
		}
	};

	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == NavigationView.ANIM_TYPE_INVISIBLE)
				setLayoutGone();
		}
	};

	private void setLayoutGone() {
		try {
			// Cancelling first keeps a queued timer from starting the slide-up again.
			this.myHandler.removeCallbacks(this.removeRun);
		} catch (Exception e) {
		}
		this.invisible = animVisible(ANIM_TYPE_INVISIBLE);
		this.layout.startAnimation(this.invisible);
		// The listener is attached right after start; the end callback comes on a later frame,
		// after the 400 ms slide.
		this.invisible.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				NavigationView.this.layout.setVisibility(View.GONE);
				MyWindowManager.getInstance().removeNavView(context);
				
				// Position 0 brings the navigation bar back. Other positions have already opened
				// TabActivity.
				if(position == 0){
					PlatformUtil.getInstance().showNavigationbar(context);
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
			// On any configuration change the navigation bar is removed and shown again, whether
			// or not the panel is still visible.
			PlatformUtil.getInstance().removeNavigationbar(context);
			PlatformUtil.getInstance().showNavigationbar(context);
		

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void change(int position) {
		this.position = position;
		// Any removeRun that still fires then sends 2, which handleMessage ignores, so the panel
		// hides once through this call.
		type = 2;
		setLayoutGone();
	}

}
