/*
 * Callback for getPrice carrying the parsed SkuDetails list and a success flag; the list is null
 * whenever the flag is false.
 */
package com.cytalor.billing;

import com.cytalor.android.trivialdrivesample.util.SkuDetails;

import java.util.ArrayList;

public interface GetSkuListener {
	
	/**
	 * 获取商品详情列表
	 * 
	 * */
	public void getSkuDetail(ArrayList<SkuDetails> skuList,boolean isSucceed);
	
}
