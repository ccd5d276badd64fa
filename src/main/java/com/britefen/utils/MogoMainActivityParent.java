/*
 * Base class for the Unity game activity. Unity code calls its public methods, and login results
 * go back to a Unity GameObject through UnitySendMessage. onCreate caches the context and
 * vibrator, then calls the subclass's sdkInit and then activityOpenLog. init sets the target
 * GameObject and InitWXSdk creates the WeChat sharing helper; both must run before the callbacks
 * or shareToTimeLine that use them. Lifecycle overrides log each step, and they pass local
 * notification work to MogoNotificationManager, stopping notifications on resume and setting them
 * up on pause.
 */
package com.britefen.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.britefen.notification.MogoNotificationManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public abstract class MogoMainActivityParent extends UnityPlayerActivity implements ILoginCallback
{
	public static final String						DEBUG_TAB					= "MainActivity";
	/**
	 * Evaluated once, when the class loads.
	 */
	private static final String						SDCARD_ROOT					= Environment.getExternalStorageDirectory().getAbsolutePath(); 
	private boolean 								mIsWxSharing 				= false;

	protected Context 								mContext;
	/**
	 * Name of the Unity GameObject that receives OnComplete, OnCancel and onError; null until init
	 * is called.
	 */
	protected String								mGameobject;
	protected String								mGoUpdateCallBack;
	protected Vibrator 								mVibrator;

	protected UnitiyWxListener 						mWxListener;
	protected MogoUpdateCallback	 				mUpdateCallback;
	
	private WXSdkManager 							mWXSdkManager;
	/**
	 * Static and empty by default; getWxAppId returns it, and nothing in this class assigns it.
	 */
	public static String							Wx_ID						= "";

	public abstract void activityBeforeLoginLog();

	public abstract void activityOpenLog();

	/**
	 * 介入支付 显示窗口
	 */
	public abstract void charge(String productId,int count,String serverId,String productName);

	public abstract void charge(String productId,int count, String gameServerId,
			String price, String exchange, String description,String productName);

	public abstract void clean();

	/**
	 * 记录创建角色日志
	 */
	public abstract void createRoleLog(String roleName, String serverId,String userName, String uid);

	/**
	 * 记录进入日志
	 */
	public abstract void enterGameLog(String serverId, String roleName,
			String roleLevel, String uid);

	protected abstract void sdkInit(Bundle savedInstanceState);

	public abstract void exitSdk();

	public abstract void loginForm();

	public abstract void gotoGameCenter();

	public abstract boolean isLoginned();

	public abstract void login();

	public void openWeb(String url) {}

	/**
	 * The three login callbacks differ only in the Unity method they target: OnCancel, onError or
	 * OnComplete, each receiving the string argument unchanged.
	 */
	public void onLoginCancel(String errMsg)
	{
		Log.d(DEBUG_TAB, "onLogincancel");

		UnityPlayer.UnitySendMessage(mGameobject, "OnCancel", errMsg);
	}

	public void onLoginFail(String errorMsg)
	{
		Log.d(DEBUG_TAB, "onLoginFail");
		UnityPlayer.UnitySendMessage(mGameobject, "onError", errorMsg);

	}

	public void onLoginDone(String userName)
	{
		Log.d(DEBUG_TAB, "onLoginDone");
		UnityPlayer.UnitySendMessage(mGameobject, "OnComplete", userName);
	}

	public abstract void roleLevelLog(String roleLevel, String roleName,
			String roleId, String gameServerId);

	public abstract void sendLoginLog(String serverParam);

	public abstract void updateVersion();

	public abstract void showAssistant(String serverCookie);

	public abstract void smallActivate();

	public abstract void switchAccount();

	// facebook
	public void facebookShare(String url, String title, String text, String imagePath, String caption){}

	/**
	 * Only path is used, and the image at path is always sent to the timeline scene; mWXSdkManager
	 * must already exist from InitWXSdk.
	 */
	public void shareToTimeLine(String path, String title, String text, String androidMkt,
											String androidExe, String iosMkt, String iosExe,
											int width, int height)
	{
		Log.d(DEBUG_TAB, "share path:" + path + ",text:" + text);
		mWXSdkManager.shareToFriends(path, true);
	}

	public void callGM() {}
	

	public String getWxAppId()
	{
		return Wx_ID;
	}

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // sdkInit runs after super.onCreate and after mContext and mVibrator are set, so subclass
        // setup can use both.
        super.onCreate(savedInstanceState);
        
        mContext = this;
        mVibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);

       	Log.d(DEBUG_TAB, "start init");
      	
       	sdkInit(savedInstanceState);
      	
      	Log.d(DEBUG_TAB, "init done");

		activityOpenLog();
    }

   	public void InitWXSdk(String WxAppId)
    {
    	Log.d(DEBUG_TAB, "InitWXSdk:" + WxAppId);

    	mWXSdkManager = new WXSdkManager(this, WxAppId);
    }

    public void init(String gameobjectName)
    {
    	Log.d(DEBUG_TAB, "init");

        mGameobject = gameobjectName;
        
        // Also creates mWxListener, bound to the same GameObject name.
        mWxListener = new UnitiyWxListener(gameobjectName);
	}
	
    public void setUpdateCallBack(String goUpdateCallBack)
    {
    	Log.d(DEBUG_TAB, "init");

    	mUpdateCallback = new MogoUpdateCallback(goUpdateCallBack);
    }
    
    public void Shake(long milliseconds)
    {
    	// Vibrates for the given number of milliseconds, for example 200 for a short buzz;
    	// StopShake cancels it.
    	mVibrator.vibrate(milliseconds);
    }
    
    public void StopShake()
    {
    	mVibrator.cancel();
    }
	
	public void gotoNetworkSetting()
	{
		Log.d(DEBUG_TAB, "gotoNetworkSetting");
		if (Build.VERSION.SDK_INT > 10)
		{
			//跳到Android 3。0以上系统的设置界面
			startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
		}
		else
		{
			//跳到Android 3。0以下系统的设置界面
			startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
		}
	}
    
	public void restartGame()
	{
		Log.d(DEBUG_TAB, "restartGame");
	   	// For package a.b the target class is a.b.MainActivity. FLAG_CANCEL_CURRENT replaces any
	   	// earlier pending relaunch with request code 0, and the alarm fires 2000 ms from now.
	   	// exitSdk then runs before the activity finishes.
	   	String packName=getBaseContext().getPackageName();
	   	Intent mStartActivity = new Intent();
	   	mStartActivity.setClassName(packName, packName+".MainActivity");
	   	mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	   	PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(),0, mStartActivity,PendingIntent.FLAG_CANCEL_CURRENT);  
	   	AlarmManager mgr=(AlarmManager)getSystemService(Context.ALARM_SERVICE);   
	   	// RTC does not wake the device.
	   	mgr.set(AlarmManager.RTC, System.currentTimeMillis()+2000, mPendingIntent);

	   	exitSdk();
	   	finish();
	}
	
	
    public void showLog(String message)
    {
    	Log.d(DEBUG_TAB, message);
    }       
	
	public void InstallApk(final String fileName)
     {
	   	// Restarts this activity class with CLEAR_TOP and an EXIT extra, and finishes the current
	   	// instance. It then starts the package installer for fileName from a new thread.
	   	Intent i = new Intent(this, getClass());
	   	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   	i.putExtra("EXIT", true);
	    startActivity(i);  
	    finish();
	    
    	Runnable runnable = new Runnable(){  
            @ Override  
            public void run() {  

                  // Looper.loop runs what startActivity queued on this thread, then returns because
                  // the looper is asked to quit first.
                  Looper.prepare();  

                  Intent intent = new Intent(Intent.ACTION_VIEW);
          	      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          	      intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
          	      startActivity(intent);
                  Looper.myLooper().quitSafely();
                  Looper.loop();  
            }  
          };
          
          Thread t = new Thread(runnable);  
          t.start(); 

     }
	
    protected void onStart() 
    {
        Log.d(DEBUG_TAB, "onStart");
        super.onStart();
    }
  
    protected void onRestart() 
    {
        Log.d(DEBUG_TAB, "onRestart");
        super.onRestart();
    }
  
    protected void onPause() 
    {
        Log.d(DEBUG_TAB, "onPause");
       
		// Runs notification setup with an empty reserved string each time the activity pauses.
		MogoNotificationManager.onSetupDone(this,"");

        super.onPause();
    }
    
    public void setupDailyNotification(String time,String time_type,String head,String title,String banner,String msg)
    { 	
    	Log.d(DEBUG_TAB, "setupDailyNotification:" + time);
    	// Arguments are passed through unchanged; MogoNotificationManager interprets their format.
    	MogoNotificationManager.setupDailyNotification(this, time,time_type, head, title, banner,msg);
    }
    
    public void addNotification(long tick_count)
    {
    	
    	MogoNotificationManager.addEnergyFullNotification(this, tick_count);
    }
    
    public void onSetupNotificationDone(String reserved)
    {
    	MogoNotificationManager.onSetupDone(this, reserved);
    }    
  
    protected void onStop()
    {
        Log.d(DEBUG_TAB, "onStop");
        super.onStop();
    }
    
    protected void onResume()
    {
        Log.d(DEBUG_TAB, "onResume");
        
		MogoNotificationManager.stopNotification(this);
		
        super.onResume();
    }

    protected void onDestroy()
    {
        Log.d(DEBUG_TAB, "onDestroy");
        
        super.onDestroy();
    }
    
    public void cancelRecord(int id)
    {
		// cancelRecord and addRecord write the config entry for the same id, with 1 and 0
		// respectively.
		MogoNotificationManager.updateConfig(this,id,1);
    }	
    
    public void addRecord(int id)
    {
		MogoNotificationManager.updateConfig(this,id,0);
    }
  
    private static native boolean nativeScreenShot(String filePath, int x, int y, int ex, int ey);

    @Override
    public String getPackageName()
    {
    	// Every package-name lookup through this activity is logged; the value comes from
    	// getApplicationInfo().
    	Log.d(DEBUG_TAB, "getPackageName:" + getApplicationInfo().packageName);

    	return getApplicationInfo().packageName;
	}
}
