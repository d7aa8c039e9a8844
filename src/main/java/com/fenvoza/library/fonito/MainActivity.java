/*
 * Runs the app's single screen as a WebView kept in static Interface fields, so other classes
 * reach the same page and context. onCreate wires the WebView, builds the shared
 * Interface.Processo once and points its DownloadFile back here, records whether a push
 * notification launched the activity, and then calls Interface.connectToServer. Lifecycle,
 * back-key and menu events are turned into JavaScript calls on the loaded page. processFinish
 * receives the DownloadFile result and loads either the local main page or the bundled error page.
 */
package com.fenvoza.library.fonito;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

@SuppressWarnings("deprecation")
public abstract class MainActivity extends Activity implements AsyncResponse {

	/**
	 * Any non-null intent on the local "notification" action shows the pending notification. It is
	 * registered in onCreate and unregistered in onDestroy.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent msg) {
			if (msg != null){
				Interface.loadNotification();
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.P)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// LocalBroadcastManager delivers only broadcasts sent inside this app's process. This
		// registration must be paired with the unregister in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("notification"));
		FirebaseMessaging.getInstance().subscribeToTopic("news");

		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The versionName is read as a number, so "2.5" becomes 2.5. If the package lookup
			// fails, AppVersion stays as it was, and SystemInfo.getDeviceInfo retries when it is
			// still 0.
			Interface.AppVersion = Double.parseDouble(pinfo.versionName);
			Interface.AppBuildVersion = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Interface.Context holds the application context, which outlives this activity. The
		// WebView itself is built on the activity.
		Interface.Context = getApplicationContext();
		Interface.mWebView = new WebView(this);
		Interface.mWebView.setWebViewClient(new WebViewClient() {
			// Any load error replaces the page with the bundled error asset.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Interface.mWebView.loadUrl("file:///android_asset/error.htm");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// This fires only when the main local page has finished loading and the launch
				// intent carried a notification, so the page exists before it is asked to show it.
				if (Interface.showNotification && url.contains(Configuracao.MainLocalPage)){
					Interface.loadNotification();
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (!url.startsWith("file://")) {
					WebAppInterface wa = new WebAppInterface(Interface.Context);
					wa.callProtocol("http", url);
					return true;
				}

				return false;
			}

		});
		Interface.mWebView.getSettings().setJavaScriptEnabled(true);
		// Page JavaScript reaches WebAppInterface methods through the global name "IFonito".
		Interface.mWebView.addJavascriptInterface(new WebAppInterface(Interface.Context), "IFonito");
		Interface.mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		Interface.mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		Interface.mWebView.getSettings().setSupportZoom(false);
		Interface.mWebView.getSettings().setDomStorageEnabled(true);
		Interface.mWebView.getSettings().setDatabaseEnabled(true);
		// LOAD_CACHE_ELSE_NETWORK serves cached copies even when they are stale. For that reason
		// the cache is cleared below the first time Processo is built.
		Interface.mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		checkDebugging();
		
		// Processo is static, so it is created once per process. Later creations, for example
		// after a rotation, keep the existing Processo and its DownloadFile settings and only
		// update Processo.Activity below.
		if (Interface.Processo == null) {  
			Interface.Processo = new Processo();
			Interface.Processo.DownloadFile._act = this;
			Interface.Processo.DownloadFile.Message = "Atualizando informações do Aplicativo, Aguarde...";
			Interface.Processo.DownloadFile.delegate = this;
			Interface.mWebView.clearCache(true);
		}
		// This is refreshed on every creation so that dialogs and intents started by Processo use
		// the current activity.
		Interface.Processo.Activity = this;

		setDatabasePath();
		// The WebView must be the content view before its saved back/forward state is restored.
		setContentView(Interface.mWebView);
		if (savedInstanceState != null){
			Interface.mWebView.restoreState(savedInstanceState);
		}

		// The flag is reset on each creation. It becomes true only when the launch intent has a
		// "json" extra, whose text is kept in Processo.PushNotification.
		Interface.showNotification = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String json = extras.getString("json");
			if (json != null){
				Interface.showNotification = true;
				Interface.Processo.PushNotification = json;
			}
		}

		// This runs last because the server response handling uses the WebView, Processo and
		// notification state set above.
		Interface.connectToServer();

	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void setDatabasePath() {
		// The database path is set only on API 18 and below, under the files directory's
		// "databases/" folder.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Interface.mWebView.getSettings()
					.setDatabasePath(Interface.Context.getFilesDir().getPath() + "/databases/");
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void checkDebugging() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Allows remote debugging of the WebView content on API 19 and above.
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        Interface.mWebView.saveState(outState);

		String s = (Interface.mWebView != null? Interface.mWebView.getUrl() : "");
		// When the main local page is showing, the page is told through changeAppActivity(false)
		// that the activity is going to the background.
		if (s != null && s.contains(Configuracao.MainLocalPage)){
			Interface.mWebView.loadUrl("javascript:changeAppActivity(false)");
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        String s = (Interface.mWebView != null? Interface.mWebView.getUrl() : "");
		// The same page is told it is active again, and a pending notification is shown.
		if (s != null && s.contains(Configuracao.MainLocalPage)){
			Interface.mWebView.loadUrl("javascript:changeAppActivity(true)");
			if (Interface.showNotification){
				Interface.loadNotification();
			}
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the contact screen started with RESULT_ADD_CONTACT always goes on to the
		// WhatsApp chat, whatever the resultCode.
		if (requestCode == Processo.RESULT_ADD_CONTACT){
			Interface.Processo.callWhatsApp();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			String url = (Interface.mWebView != null? Interface.mWebView.getUrl() : "");
			// getUrl can be null before any page loads. It is turned into "" so the contains
			// checks below cannot throw.
			if (url == null) {
				url = "";
			}
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK: {
					// Inside the local app, a "#pg…" hash is mapped to the page's own back action.
					// For example, "…#pgRating" runs goToPage('pgDetails'). With no hash, the user
					// is sent to the home screen instead of the activity finishing.
					if (url.contains("file://")) {
						if (url.contains("#pg")) {
							if (url.contains("#pgRating") || Interface.mWebView.getUrl().contains("#pgReport")) {
								Interface.mWebView.loadUrl("javascript:goToPage('pgDetails')");
							} else if (url.contains("#pgOpenNow")) {
								Interface.mWebView.loadUrl("javascript:$('#btnBackAA')[0].click()");
							} else if (url.contains("#pgDetails")) {
								Interface.mWebView.loadUrl("javascript:$(\"#pgDetails a[data-icon='back']\")[0].click();");
							} else if (url.contains("#pgFolder")) {
								Interface.mWebView.loadUrl("javascript:$(\"#pgFolder a[data-icon='back']\")[0].click();");
							} else if (url.contains("#pgAbout") ||
									Interface.mWebView.getUrl().contains("#pgConfig") ||
									Interface.mWebView.getUrl().contains("#pgCities") ||
									Interface.mWebView.getUrl().contains("#pgListFolders") ||
									Interface.mWebView.getUrl().contains("#pgResult") ||
									Interface.mWebView.getUrl().contains("#pgNotification") ||
									Interface.mWebView.getUrl().contains("#pgAboutCity")
									) {
								// These top-level pages all go back to pgMain. The "#pgAbout" test
								// also matches "#pgAboutCity", and both lead to the same place.
								Interface.mWebView.loadUrl("javascript:goToPage('pgMain', true)");
							}
							else {
								Interface.mWebView.goBack();
							}
						} else {
							Intent startMain = new Intent(Intent.ACTION_MAIN);
							startMain.addCategory(Intent.CATEGORY_HOME);
							startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(startMain);
						}
						return true;
					} else {
						String s = String.format(Locale.getDefault(),"file://%s/%s", Interface.Context.getFilesDir().getPath(), Configuracao.MainLocalPage);
						Interface.mWebView.loadUrl(s);
						return true;
					}
				}
			}
		}
		// Non-back keys and non-down actions get the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Interface.Processo.Activity.getMenuInflater().inflate(R.menu.main, menu);
		Interface.Menu = menu;
		// The permission request is made each time the options menu is created.
		Interface.Processo.checkAppPermissions();

		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_exit) {
        	// The exit item ends the process, so none of the code below runs for it.
        	moveTaskToBack(true);
            finish();
            System.exit(0);
        }

		// While LicenceKey is the empty literal, every other item only retries the server
		// connection and is consumed.
		if (DetectInOutCall.LicenceKey == ""){
			Interface.connectToServer();
			return true;
		}

        if (item.getItemId() == R.id.action_bina) {
        	Intent intent =
        	       new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 
        	       Uri.parse("package:"+Interface.Context.getPackageName()));
        	// Opens this package's overlay permission settings. onActivityResult ignores request
        	// code 1234.
        	startActivityForResult(intent, 1234);
        }

		if (item.getItemId() == R.id.action_settings || item.getItemId() == R.id.action_changed || item.getItemId() == R.id.action_changed1) {
			// Config and city navigation first return to pgMain when the current URL is not the
			// index page.
			if (!Interface.mWebView.getUrl().contains(Interface.AppConfig.IndexPage)){
				Interface.mWebView.loadUrl("javascript:goToPage('pgMain')");
			}
		}
		
        if (item.getItemId() == R.id.action_settings) {
        	Interface.mWebView.loadUrl("javascript:goToPage('pgConfig')");
        } else if (item.getItemId() == R.id.action_about) {
			Interface.mWebView.loadUrl("javascript:goToPage('pgAbout')");
		} else if (item.getItemId() == R.id.action_changed || item.getItemId() == R.id.action_changed1) {
			Interface.mWebView.loadUrl("javascript:goToPage('pgCities')");
		} else if (item.getItemId() == R.id.action_menu) {
			Interface.mWebView.loadUrl("javascript:$('#nav-panel').panel('open')");
		}
    	
    	// The superclass result is returned even for items handled above.
    	return super.onOptionsItemSelected(item);
    }

	@Override
	public void processFinish(Object output) {
		// This is the AsyncResponse callback from DownloadFile. On success, Ambiente.saveVersion
		// runs before the freshly downloaded main page is loaded.
		if (Interface.Processo.DownloadFile.success()) {
			Ambiente.saveVersion();
			String s = String.format(Locale.getDefault(),"file://%s/%s", Interface.Context.getFilesDir().getPath(), Configuracao.MainLocalPage);
			Interface.mWebView.loadUrl(s);
		} else {
			Interface.mWebView.loadUrl("file:///android_asset/error.htm");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
		int pos = -1;
		// If location appears more than once, the last index wins. An empty array, as on a
		// cancelled request, leaves pos at -1, and only a location grant triggers GPS.
		for (int i = 0; i < permissions.length; i++){
			if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)){
				pos = i;
			}
		}
		if (pos > -1){
			if (grantResults[pos] == PackageManager.PERMISSION_GRANTED) {
				Interface.getGPS();
			}
		}
	}

}
