/*
 * Holds the shared per-process state for the current activity, its DownloadFile task and the last
 * server reply, and performs the activity-bound actions: contacts, WhatsApp, sharing, dialogs,
 * permission checks and the incoming-call overlay. processJSONResult reads the static JSONResult
 * and branches on its first matching key in the fixed order "error", "http", "callid",
 * "device_key". Failed replies switch once to ServerAddress2 before showing the error page. A
 * "device_key" reply compares the server's asset versions with the saved ones and either starts a
 * download, whose result reaches MainActivity.processFinish, or loads the local main page.
 */
package com.fenvoza.library.fonito;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Processo {
	
	/**
	 * This is the reply text read by processJSONResult. It is assigned outside this class.
	 */
	public static String JSONResult = "";
	public static short RESULT_ASSINANTES = 1;
	public static short RESULT_BINA = 2;
	public static short RESULT_CITIES = 3;
	public static short RESULT_ADD_CONTACT = 4;
	/**
	 * RESULT_ADDRESS has no initializer, so it is 0.
	 */
	public static short RESULT_ADDRESS;
	public DownloadFile DownloadFile = new DownloadFile();
	public ListView lvResult;
	/**
	 * A value of -1 means no result. showResults acts only for RESULT_BINA.
	 */
	public short ResultType = -1;
	public String PushNotification = null;
	/**
	 * This must be set before any instance method that uses it is called. MainActivity sets it on
	 * every onCreate.
	 */
	public Activity Activity;

	public boolean appInstalled(String packageName)
	{
		PackageManager pm = Activity.getPackageManager();
		boolean app_installed = false;
		try
		{
			// getPackageInfo throws NameNotFoundException for a package that is not installed, and
			// that exception is the "false" path.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed;
	}

	public Processo(){}
	
	public void showResults(){
		if(ResultType == RESULT_BINA){
			showBina();
		}
	}

	public void createContact(){

		Intent addList = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
				Uri.parse("tel:" + Interface.PhoneNumber));

		addList.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
		addList.putExtra(ContactsContract.Intents.Insert.NAME, Interface.PhoneName);
		addList.putExtra(ContactsContract.Intents.Insert.PHONE, Interface.PhoneNumber);
		// The result comes back to MainActivity.onActivityResult under RESULT_ADD_CONTACT, which
		// then calls callWhatsApp.
		Activity.startActivityForResult(addList,Processo.RESULT_ADD_CONTACT);

	}

	public void callWhatsApp(){
		if (!appInstalled("com.whatsapp") && !appInstalled("com.whatsapp.w4b")) {
			// With neither package present, the dialog uses request code 1 and no intent, so
			// pressing OK only closes it.
			this.showMessage("WhatsApp parece não estar instalado.", null,1);
		} else {
			Intent sendIntent = new Intent("android.intent.action.MAIN");
			sendIntent.setAction(Intent.ACTION_VIEW);
			sendIntent.setPackage("com.whatsapp");

			String appName = "";
			try{
				ApplicationInfo applicationInfo = Interface.Context.getApplicationInfo();
				int stringId = applicationInfo.labelRes;
				// Any failure while reading the app label, such as labelRes being 0, leaves
				// appName empty.
				appName = Interface.Context.getString(stringId);
			} catch (Exception e){
			}

			// "55" is prefixed and separators are stripped, so PhoneNumber "(11) 9876-5432"
			// becomes "551198765432".
			Uri uri = Uri.parse("https://api.whatsapp.com/send?phone=" +
					PhoneNumberUtils.stripSeparators("55" + Interface.PhoneNumber) +
					"&text=Olá, te encontrei no " + appName);

			sendIntent.setData(uri);

			try {
				Activity.startActivity(sendIntent);
			} catch (Exception e){
				// If the intent cannot start, the failure is only logged.
				Log.d("Fonito", e.getMessage());
			}
		}
	}

	public void shareApp(String msg){
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
		sharingIntent.setType("text/plain");
		Activity.startActivity(Intent.createChooser(sharingIntent, "Compartilhar"));
	}

	public void showMessage(String s, Intent I, int requestCode) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.Activity);
		builder.setTitle(this.Activity.getResources().getString(R.string.msg_alert)); 
		builder.setMessage(s);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// The OK button's action depends on the arguments. With no intent and -1, it
				// finishes the activity. With an intent and 0, it calls startActivity. With an
				// intent and any other code, it calls startActivityForResult. With no intent and
				// any other code, it only closes the dialog.
				if (I == null && requestCode == -1) {
					Interface.Processo.Activity.finish();	
				}
				
				if (I != null){
					if (requestCode == 0){
						Activity.startActivity(I);
					} else {
						Activity.startActivityForResult(I, requestCode);
					}
				}
			}
		});
		
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.create().show();
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	public Boolean canShowBINA() {
    	// Overlay drawing needs a runtime check only from API 23. Older versions always report
    	// true.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		return Settings.canDrawOverlays(Activity.getBaseContext());
    	}
    	else {
    		return true;
    	} 
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	public Boolean canMakeCall() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			   // Before API 23, permissions were granted at install time, so true is returned.
			   if (ContextCompat.checkSelfPermission(Interface.Processo.Activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			       return false;
			   } else {
				   return true;
			   }
			} 
		else {
			   return true;
			}
	}
	        
	@TargetApi(Build.VERSION_CODES.O)
	public Boolean canAccessContacts() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			   // Same check as canMakeCall, but for reading contacts.
			   if (ContextCompat.checkSelfPermission(Interface.Processo.Activity, Manifest.permission.READ_CONTACTS)
					   != PackageManager.PERMISSION_GRANTED) {
			       return false;
			   } else {
				   return true;
			   }
			} 
		else {
			   return true;
			}
	}
	   
	@TargetApi(Build.VERSION_CODES.O)
	public void checkAppPermissions() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.CALL_PHONE,
					Manifest.permission.READ_CONTACTS
			};

			int hasCallPermission = Activity
					.checkSelfPermission(Manifest.permission.CALL_PHONE);
			int hasContactsPermission = Activity
					.checkSelfPermission(Manifest.permission.READ_CONTACTS);
			int hasLocationPermission = Activity
					.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

			// If any one of the three permissions is missing, all three are requested together
			// with code 1. The result arrives in MainActivity.onRequestPermissionsResult, which
			// acts only on location.
			if (hasCallPermission != PackageManager.PERMISSION_GRANTED
					|| hasContactsPermission != PackageManager.PERMISSION_GRANTED
					|| hasLocationPermission != PackageManager.PERMISSION_GRANTED) {

				Activity.requestPermissions(
						permissions, 1);

			}
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void showBina() {
		if (DetectInOutCall.Assinante != null){
			// The overlay is built only while no dialog exists, the caller data has "nm", and
			// overlay drawing is allowed. This keeps a second reply from stacking another window.
			if (DetectInOutCall.Dialog == null ) {
				if (DetectInOutCall.Assinante.has("nm")) {
					if (!canShowBINA()) return;

					DetectInOutCall.Dialog = new Dialog(Interface.Context);
					DetectInOutCall.Dialog.setContentView(R.layout.layout_incoming_call);
					DetectInOutCall.Dialog.setTitle(Interface.Context.getResources().getString(R.string.app_name));
					// API 26 and above require TYPE_APPLICATION_OVERLAY. Older versions use
					// TYPE_SYSTEM_OVERLAY.
					DetectInOutCall.Dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);

					try {
						TextView incomingcall_info = DetectInOutCall.Dialog.findViewById(R.id.incomingcall_info);
						incomingcall_info.setText(DetectInOutCall.Assinante.getString("nm") + "\r\n\r\n" +
								DetectInOutCall.Assinante.getString("c") + "/" + DetectInOutCall.Assinante.getString("u"));
						DetectInOutCall.Dialog.show();
					} catch (JSONException e) {
						e.printStackTrace();
						// A missing "nm", "c" or "u" skips setText, so the dialog shows the
						// layout's default text.
						DetectInOutCall.Dialog.show();
					}

				}
			}
		}
	}

	public static void processJSONResult() {

		// The progress dialog is shown here but not dismissed.
		if (Interface.ProgressDialog != null) {
			Interface.ProgressDialog.setMessage("Processando Resultados, aguarde...");
			Interface.ProgressDialog.show();
		}

		// An empty reply shows the error page only while LicenceKey is the empty literal.
		if (JSONResult == null || JSONResult.length() == 0){
			if (DetectInOutCall.LicenceKey == "") {
				Interface.mWebView.loadUrl("file:///android_asset/error.htm");
			}
			return;
		}

		JSONObject json;
		try {
			json = new JSONObject(JSONResult);
		} catch (JSONException e) {
			if (DetectInOutCall.LicenceKey == ""){
				// Unparseable text gets one retry on ServerAddress2. If that is already the active
				// server, the error page is shown.
				if (Configuracao.ActiveServer != Configuracao.ServerAddress2){
					Interface.getServer(Configuracao.ServerAddress2);
					return;
				} else {
					Interface.mWebView.loadUrl("file:///android_asset/error.htm");
				}
			}
			return;
		}


		try {
			// An "error" reply ends processing. The message is shown only once ServerAddress2 has
			// also failed.
			if (json.has("error")) {
				if (DetectInOutCall.LicenceKey == ""){
					if (Configuracao.ActiveServer != Configuracao.ServerAddress2){
						Interface.getServer(Configuracao.ServerAddress2);
						return;
					} else {
						Interface.mWebView.loadUrl("file:///android_asset/error.htm");
						Interface.Processo.showMessage(json.getString("error"), null,1);
					}
				}
				return;
			}
		} catch (JSONException e) {
		}

		if (json.has("http")) {
			try {
				// An "http" value of "OK" starts a new connection attempt. Any other value follows
				// the same fallback as a parse failure.
				if (json.getString("http").equals("OK")) {
					Interface.connectToServer();
					return;
				}
				else {
					if (Configuracao.ActiveServer != Configuracao.ServerAddress2){
						Interface.getServer(Configuracao.ServerAddress2);
						return;
					} else {
						Interface.mWebView.loadUrl("file:///android_asset/error.htm");
					}
				}
			} catch (JSONException e) {
				// If reading "http" fails, the server choice and key are reset to their starting
				// values.
				Configuracao.ActiveServer = Configuracao.ServerAddress1;
				Interface.setServer = false;
				DetectInOutCall.LicenceKey = "";
			}

			return;
		}

		if (json.has("callid")) {
			try {
				// The caller data for the overlay is kept as-is. Any failure clears it, so
				// showBina does nothing.
				DetectInOutCall.Assinante = json.getJSONObject("callid");
			} catch (JSONException e) {
				DetectInOutCall.Assinante = null;
			} catch (Exception ex) {
				DetectInOutCall.Assinante = null;
			}

			return;
		}

		if (json.has("device_key")) {
			try {
				DetectInOutCall.LicenceKey = json.getString("device_key");
			} catch (JSONException e) {
				DetectInOutCall.LicenceKey = "";
			}

			// Request code -1 makes the OK button finish the activity.
			if (DetectInOutCall.LicenceKey == "") {
				Interface.Processo.showMessage("Não foi possível autenticar seu dispositivo" +
						" no sistema. Tente novamente.", null, -1);
			} else {
				try {
					JSONObject version = json.getJSONObject("version");
					Ambiente.loadVersion();
					// A download happens when there is no saved version, the app files are
					// missing, or any of the four fields differs. For example, a saved html of 1.2
					// against a server html of 1.3 triggers it.
					if (Ambiente.jVersion == null || !Ambiente.existAppFiles() ||
						Ambiente.jVersion.getDouble("html") != version.getDouble("html") ||
						Ambiente.jVersion.getDouble("js") != version.getDouble("js") ||
						Ambiente.jVersion.getDouble("cssMain") != version.getDouble("cssMain") ||
						Ambiente.jVersion.getDouble("cssSkin") != version.getDouble("cssSkin")) {
						if (Interface.Processo.DownloadFile.getStatus() == AsyncTask.Status.FINISHED) {
							// uma tarefa roda uma só vez: um novo download (após um que falhou) usa uma nova
							DownloadFile used = Interface.Processo.DownloadFile;
							// The new task copies _act, Message and delegate so its result still
							// reaches MainActivity.processFinish.
							Interface.Processo.DownloadFile = new DownloadFile();
							Interface.Processo.DownloadFile._act = used._act;
							Interface.Processo.DownloadFile.Message = used.Message;
							Interface.Processo.DownloadFile.delegate = used.delegate;
						}
						Interface.Processo.DownloadFile.execute("get", Interface.AppConfig.IndexPage);
						// jVersion takes the server's version before the download finishes.
						// processFinish saves it through Ambiente.saveVersion only on success.
						Ambiente.jVersion = version;
					} else{
						String s = String.format(Locale.getDefault(),"file://%s/%s", Interface.Context.getFilesDir().getPath(), Configuracao.MainLocalPage);
						Interface.mWebView.loadUrl(s);
					}
				} catch (JSONException e) {
					// A missing "version" object or field is only printed, and no page is loaded.
					e.printStackTrace();
				}
			}
			return;
		}
	}
	
}
