/*
 * Login screen built on the CAS login activity. On successful login it saves the current login
 * info as JSON in app settings. On success, or on the back bar outside embedded mode, it opens the
 * activity class the application reports as last, then finishes itself 500 ms later. Each of these
 * steps runs inside a StartupTask that is given an action label first.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginCASActivity;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.mode.ModeHolder;

public class AutoLoginActivity extends LoginCASActivity
{
	private void finishDelayed()
	{
		// Finishing is posted on the decor view to run 500 ms later, after startMainActivity has
		// already sent its intent.
		getWindow().getDecorView().postDelayed(new ContextTask(this)
		{
			@Override
			public void run_try(Context context) throws Exception
			{
				AutoLoginActivity.this.finish();
			}
		}, 500);
	}

	private void startMainActivity()
	{
		Class<?> lastActivityClass = ((MapzoneApplication)getApplication()).getLastActivityClass();
		// A null class means none was registered; the message asks for setMainActivityClass to be
		// called in Application.onCreate.
		if (lastActivityClass == null)
		{
			throw new NullPointerException("请在 Application.onCreate()方法中调用setMainActivityClass(项目MainActivity.class)");
		}
		startActivity((new Intent(this, lastActivityClass)));
	}

	@Override
	public void barBack(View v)
	{
		new StartupTask(AutoLoginActivity.this)
		{
			@Override
			public void run_try(Context context) throws Exception
			{
				setActionInfo("返回登录");
				// In embedded mode this activity stays open and only a background notification for
				// its own class is shown.
				if (ModeHolder.getInstance().isEmbeddedMode())
				{
					((MapzoneApplication)AutoLoginActivity.this.getApplication()).showBackgroundNotification(AutoLoginActivity.this.getClass());
				} else
				{
					startMainActivity();
					finishDelayed();
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	protected void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// peekDecorView can return null when the window has no decor yet, so hiding is then
		// skipped.
		View view = getWindow().peekDecorView();
		if (view != null)
		{
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	protected void login(String cardNo, String pwd)
	{
		hideKeyboard();
		super.login(cardNo, pwd);
	}

	@Override
	protected void loginSuccessful()
	{
		new StartupTask(AutoLoginActivity.this)
		{
			@Override
			public void run_try(Context context) throws Exception
			{
				setActionInfo("登录成功");

				Toast.makeText(AutoLoginActivity.this.getApplicationContext(), "登录成功", Toast.LENGTH_LONG).show();
				// Saved before navigating, so the stored login info is written before the next
				// activity is launched.
				AppSettings.getInstance().setString(LoginCAS.LOGININFO, LoginSet.userLogin.getLoginInfo().toJsonString());
				startMainActivity();
				finishDelayed();
			}
		};

	}
}
