/*
 * One tile of the navigation panel: a 44 dp icon above an 11 sp label, stacked vertically. A click
 * reports the item's position to the listener, and for any position other than 0 it also opens
 * TabActivity with the item's web URL.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytalor.platform.TabActivity;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.comm.Tools;

public class NavigationItemView extends LinearLayout implements OnClickListener {

	private Context context;
	private int position;
	/**
	 * Told the position of the tapped tile. NavigationView implements it to close its panel.
	 */
	public interface ItemChangeListener {
		public void change(int position);
	}
	private ItemChangeListener change;
	private String url;
	private String text;
	/**
	 * Sets no fields and adds no children, so a tile built this way has no icon, label or click
	 * handling.
	 */
	public NavigationItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NavigationItemView(Context context, Drawable img_bg, NavItemInfo info,String color,ItemChangeListener change) {
		super(context);
		this.context = context;
		this.url = info.getWebUrl();
		this.text = info.getName();
		this.position = info.getPosition();
		this.change = change;
		TextView textName = new TextView(context);
		ImageView img = new ImageView(context);
		this.setOrientation(LinearLayout.VERTICAL);

		LayoutParams lp_child = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams lp_child_img = new LayoutParams(Tools.dip2px(context, 44.0F), Tools.dip2px(context, 44.0F));
		lp_child_img.gravity = Gravity.CENTER_HORIZONTAL;

		lp_child.gravity = Gravity.CENTER_HORIZONTAL;
		lp_child.bottomMargin = Tools.dip2px(context, 10.0F);
		// A raw -12 px, not scaled by density, which pulls the label up toward the icon.
		lp_child.topMargin = -12;
		textName.setLayoutParams(lp_child);
		textName.setTextColor(Color.WHITE);
		textName.setText(text);
		textName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		img.setImageDrawable(img_bg);

		this.setWeightSum(1.0F);
		img.setLayoutParams(lp_child_img);

		this.addView(img);
		textName.setGravity(Gravity.CENTER);

		// parseColor throws on an unrecognised string. The catch leaves the label white.
		if (!TextUtils.isEmpty(color)) {
			try {
				textName.setTextColor(Color.parseColor(color));
			} catch (Exception e) {
			}
		}
		this.addView(textName);
		this.setWeightSum(1.0F);

		setOnClickListener(this);

	}

	public void onClick(View v) {
		this.change.change(this.position);
		// Position 0 only notifies the listener and starts no activity.
		if (this.position != 0) {
			Intent intent = new Intent();
			intent.putExtra("url", this.url);
			intent.setClass(context, TabActivity.class);
			// NEW_TASK is required when the context is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.context.startActivity(intent);
		}
	}

}
