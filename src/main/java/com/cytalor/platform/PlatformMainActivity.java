/*
 * Entry screen: it loads the main web page URL built by Tools.Paramet and forces portrait on every
 * resume. Back closes the screen, first broadcasting LOGINCANCEL if no user is logged in.
 */
package com.cytalor.platform;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.Locale;

public class PlatformMainActivity extends BaseActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(Tools.Paramet(UrlManager.getWebMain(), this));
    }
    
    /**
     * Builds a language-country tag from the default locale; language en with country US gives
     * en-US, and an empty country leaves a trailing hyphen, as in en-.
     */
    private String getLanguage(){
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        String language = locale.getLanguage()+"-"+country.toUpperCase();
        return language;
    }

	@Override
	protected void onResume() {
		// The orientation is requested only when it is not already portrait.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Back always closes the screen instead of walking the web history, and it returns
        	// false after finish.
        	if (!LoginUtil.getInstance().isLogin()) {
        		Tools.sendStatusBroadcast(this, Constants.LOGINCANCEL);
			}
        	finish();
            bRet = false;
            break;
        default:
            bRet = super.onKeyDown(keyCode, event);
            break;
        }
        return bRet;
    }
}
