/*
 * Runs a VK sign-in inside a WebView and stores the token and user id it gets back. On start it
 * checks connectivity, loads the OAuth page and, unless already accepted, shows a responsibility
 * dialog in the saved language. When a loaded page URL carries an access token, the URL fragment
 * is parsed into a map, the values go to the "VK Promo" preferences and MainActivity opens. A
 * failed main-frame load swaps the WebView for an error view whose button reloads the authorize
 * page, and back presses use a two-second double-press exit counter shared with a Timer.
 */
package com.dranotec.vkpromo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends AppCompatActivity {
	
	/**
	 * Holds the delayed resets of the back-press counter; it is cancelled in onDestroy so that no
	 * reset runs after the activity is gone.
	 */
	private Timer _timer = new Timer();
	
	private Toolbar _toolbar;
	
	/**
	 * Back presses counted since the last reset: 1 shows the hint toast and 2 ends the process.
	 */
	private double exit = 0;
	/**
	 * Filled from the redirect URL in onPageFinished and read for "access_token" and "user_id".
	 */
	private HashMap<String, Object> pfmap = new HashMap<>();
	/**
	 * Reused for the jump to MainActivity after a token is found.
	 */
	private Intent intent = new Intent();
	
	private LinearLayout linear1;
	private WebView webview1;
	private SharedPreferences shared_preferences;
	private AlertDialog.Builder dialog;
	private RequestNetwork testconnectvk;
	private RequestNetwork.RequestListener _testconnectvk_request_listener;
	private TimerTask timer;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.login);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		_toolbar = findViewById(R.id._toolbar);
		setSupportActionBar(_toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The up arrow goes through onBackPressed, so it also counts toward the double-press exit.
		_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		
		linear1 = findViewById(R.id.linear1);
		webview1 = findViewById(R.id.webview1);
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setSupportZoom(true);
		// Preferences shared by name with the rest of the app and read here for "language",
		// "license" and "theme".
		shared_preferences = getSharedPreferences("VK Promo", Activity.MODE_PRIVATE);
		dialog = new AlertDialog.Builder(this);
		testconnectvk = new RequestNetwork(this);
		
		webview1.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView _view, String _url, Bitmap _favicon) {
					// Whenever a page starts loading, the container is reset to hold only the
					// WebView, which removes the error view after a retry.
					linear1.removeAllViews();
					linear1.addView(webview1);
					super.onPageStarted(_view, _url, _favicon);
				}
				
				@Override
				public void onPageFinished(WebView _view, final String _url) {
					// The redirect URL fragment is rewritten into a JSON object holding the token and user id
					if (webview1.getUrl().contains("access_token=")) {
						pfmap = new Gson().fromJson(_url.concat("endmark-vk").replace("https://oauth.vk.com/blank.html#access_token=", "{\"access_token\":\"").replace("&expires_in=0&user_id=", "\",\"user_id\"=\"").replace("endmark-vk", "\"}"), new TypeToken<HashMap<String,Object>>(){}.getType());
						webview1.setVisibility(View.INVISIBLE);
						// Each value is committed on its own, and "Logout" is cleared so that a
						// stored login counts as active.
						shared_preferences.edit().putString("token", pfmap.get("access_token").toString()).commit();
						shared_preferences.edit().putString("userid", pfmap.get("user_id").toString()).commit();
						shared_preferences.edit().putString("Logout", "").commit();
						intent.setClass(getApplicationContext(), MainActivity.class);
						startActivity(intent);
						// Passing 0 for both animations makes the switch to MainActivity happen
						// without a transition.
						overridePendingTransition(0, 0);
					}
				}
				
				@Override
				public void onReceivedError(WebView _view, WebResourceRequest _request, WebResourceError _error) {
					// Only a failed page, not one of its images or scripts, brings up the error view.
					if (!_request.isForMainFrame()) return;
					final View v = getLayoutInflater().inflate(R.layout.error_view, null);
					Button b = v.findViewById(R.id.button1);
					GradientDrawable gd = new GradientDrawable();
					gd.setColor(Color.parseColor("#64B5F6")); // Цвет фона внутри
					gd.setCornerRadius(25); // Радиус закругления
					gd.setStroke(6, Color.parseColor("#90CAF9")); // Граница
					b.setBackground(gd);
					b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View _view) {
								// The retry loads the authorize URL again with revoke=1, and
								// onPageStarted then puts the WebView back in place of this error
								// view.
								webview1.loadUrl("https://oauth.vk.com/authorize?client_id=YOUR_VK_RETRY_APP_ID&display=mobile&redirect_uri=https://oauth.vk.com/blank.html&scope=offline,friends&response_type=token&v=5.103&revoke=1");
							}
						});
					// The error view replaces the WebView, since both share linear1 as their only
					// container.
					linear1.removeAllViews();
					linear1.addView(v);
					super.onPageFinished(_view, null);
				}
			});
		
		_testconnectvk_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response) {
				
			}
			
			@Override
			public void onErrorResponse(String _tag, String _message) {
				// The language check here and in the other branches works the same way: "eng"
				// gives English, "ukr" gives Ukrainian, and any other value, including the empty
				// default, gives Russian.
				if (shared_preferences.getString("language", "").equals("eng")) {
					SketchwareUtil.showMessage(getApplicationContext(), "Error connecting to internet");
				}
				else {
					if (shared_preferences.getString("language", "").equals("ukr")) {
						SketchwareUtil.showMessage(getApplicationContext(), "Помилка з підключенням до інтернету");
					}
					else {
						SketchwareUtil.showMessage(getApplicationContext(), "Ошибка с подключением к интернету");
					}
				}
			}
		};
	}
	
	private void initializeLogic() {
		getActionBar();
		setTitle("Вход");
		// The GET to vk.com only tests the connection; its result never affects the login page
		// loaded next.
		testconnectvk.startRequestNetwork("GET", "https://vk.com", "", _testconnectvk_request_listener);
		webview1.loadUrl("https://oauth.vk.com/authorize?client_id="+"YOUR_VK_APP_ID"+"&display=mobile&redirect_uri=https://oauth.vk.com/blank.html&scope=offline,friends&response_type=token&v=5.103&revoke=1");
		exit = 0;
		// "responsy" is reset to an empty JSON array each time the login screen opens.
		shared_preferences.edit().putString("responsy", "[]").commit();
		// The dialog shows until "license" is saved as "yes", so it comes back on every visit
		// until the user accepts.
		if (!shared_preferences.getString("license", "").equals("yes")) {
			if (shared_preferences.getString("language", "").equals("eng")) {
				// With cancelling turned off, the accept button is the only way to close the
				// dialog.
				dialog.setCancelable(false);
				dialog.setTitle("Attention!");
				dialog.setMessage("By clicking the \"I accept\" button you understand and agree that all responsibility for storing and changing VKontakte data lies with you.");
				dialog.setPositiveButton("I accept", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {
							shared_preferences.edit().putString("license", "yes").commit();
						}
					});
				dialog.create().show();
			}
			else {
				if (shared_preferences.getString("language", "").equals("ukr")) {
					dialog.setCancelable(false);
					dialog.setTitle("Увага!");
					dialog.setMessage("Натискаючи кнопку \"Приймаю\" ви розумієте, і погоджуєтеся з тим, що вся відповідальність за зберігання і зміна даних ВКонтакте лежить на вас.");
					dialog.setPositiveButton("Приймаю", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface _dialog, int _which) {
								shared_preferences.edit().putString("license", "yes").commit();
							}
						});
					dialog.create().show();
				}
				else {
					dialog.setCancelable(false);
					dialog.setTitle("Внимание!");
					dialog.setMessage("Нажимая кнопку \"Принимаю\" вы понимаете, и соглашаетесь с тем, что вся ответственность за хранение и изменение данных ВКонтакте лежит на вас.");
					dialog.setPositiveButton("Принимаю", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface _dialog, int _which) {
								shared_preferences.edit().putString("license", "yes").commit();
							}
						});
					dialog.create().show();
				}
			}
		}
		if (shared_preferences.getString("theme", "").equals("black")) {
			// The builder is swapped only after the license dialog has been built from the old
			// one, so the dark theme does not apply to that dialog.
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		}
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
	}
	
	@Override
	protected void onDestroy() {
		_timer.cancel();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Example: a press at 0 s sets exit to 1 and shows the hint, and a second press at 1 s
		// makes it 2 and exits. If the second press comes after 2 s, the reset has already set it
		// back to 0, so that press counts as 1 again.
		exit++;
		if (exit == 1) {
			if (shared_preferences.getString("language", "").equals("eng")) {
				SketchwareUtil.showMessage(getApplicationContext(), "Click again to exit");
			}
			else {
				if (shared_preferences.getString("language", "").equals("ukr")) {
					SketchwareUtil.showMessage(getApplicationContext(), "Натисніть ще раз, щоб вийти");
				}
				else {
					SketchwareUtil.showMessage(getApplicationContext(), "Нажмите ещё раз, чтобы выйти");
				}
			}
		}
		if (exit == 2) {
			// The activity moves to the background and its own process is killed, so the
			// System.exit call after it may never run.
			moveTaskToBack(true);android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
		// Resets the double-press counter after two seconds
		timer = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
						@Override
						public void run() {
							exit = 0;
						}
					});
			}
		};
		_timer.schedule(timer, 2000);
	}
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		// Both coordinates are relative to the window, not to the screen or the view's parent.
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Both ends are included: for min 1 and max 6, nextInt(6) gives 0 to 5, and adding 1 gives
		// 1 to 6.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		// The array can hold unchecked entries set to false, so only positions whose value is true
		// are kept, and they are returned as doubles.
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input) {
		// Converts a dp value to pixels using the density of the current display.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels() {
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels() {
		return getResources().getDisplayMetrics().heightPixels;
	}
}
