/*
 * Bridges a web page and the Android host: each method marked @JavascriptInterface can be called
 * from page script, and the other methods are helpers. The class reads and writes static state
 * held in Interface, Configuracao and DetectInOutCall. callProtocol routes a protocol name and its
 * data to a call, map, browser, mail or social-app intent. For "tel", it stores the carrier in
 * Configuracao.Operadora, and makeCall saves the number list in Telefones before getPhoneToCall
 * reads it by index. logCall then records the call in DetectInOutCall and posts it to the
 * statistics service.
 */
package com.fenvoza.library.fonito;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
	
	  Context mContext;
	  /**
	   * Holds the numbers from the latest makeCall and is null until then; getPhoneToCall reads it
	   * by index, so it must be set first.
	   */
	  String[] Telefones;
	  	  
	  WebAppInterface(Context c) {
	        mContext = c;
	    }
	  
	  // Numbers like "(XX) NNNN-NNNN": codes from 192 up are dialed as-is, others get the carrier prefix
	  private String getPhoneToCall(int Indice){
		  // find() matches anywhere in the entry, and an entry that does not match is dialed
		  // unchanged; for example, "(11) 3456-7890" with Operadora 21 becomes "0211134567890".
		  Pattern p = Pattern.compile("\\((\\d+)\\)\\s*(\\d+)-(\\d+)");
		  Matcher matcher = p.matcher(Telefones[Indice]);
		  if(matcher.find()){
			  if(Integer.parseInt(matcher.group(1)) >= 192){
				  return String.format(Locale.getDefault(),"%s%s%s", matcher.group(1),matcher.group(2),matcher.group(3));
			  } else{				  
				  return String.format(Locale.getDefault(),"0%d%s%s%s",Configuracao.Operadora, matcher.group(1),matcher.group(2),matcher.group(3));
			  }
		  } else {
			  return Telefones[Indice];
		  }
	  }
	  
	  @JavascriptInterface
	  public String getNotification(){
		 return Interface.Processo.PushNotification;
	  }
	  
	  @JavascriptInterface
	  public void reconnect(){
		  Interface.connectToServer();
	  }
	  
	  @JavascriptInterface
	  public String getLatLng(){
		  // A latitude of exactly 0 counts as no position yet, so Interface.getGPS is called
		  // before the coordinates are read.
		  if (Configuracao.Latitude == 0)
			  Interface.getGPS();
		  JSONObject Pos = new JSONObject();
		  try {
			Pos.put("lat", Configuracao.Latitude);
			Pos.put("lng", Configuracao.Longitude);
		} catch (JSONException e) {
		}
		  return Pos.toString();
	  }
	  
	  @JavascriptInterface
	  public void showDialogMessage(String Info){
		  // The dialog is built on the shared activity rather than mContext, because an
		  // AlertDialog needs an activity window.
		  new AlertDialog.Builder(Interface.Processo.Activity)
		     .setTitle(Interface.Processo.Activity.getResources().getString(R.string.msg_alert))
			 .setMessage(Info)
			 .setPositiveButton(android.R.string.ok, null)
			 .setIcon(android.R.drawable.ic_dialog_alert).show();		  
	  }
	  
	  @JavascriptInterface
	  public Boolean isWifi(){
		  return Connectivity.isConnectedWifi(mContext);
	  }
	  
	  @JavascriptInterface
	  public Boolean isFastConnection(){
		  return Connectivity.isConnectedFast(mContext);
	  }
    
	    @JavascriptInterface
	    public void callProtocol(String Protocol, String Data) {
	    	// Protocols that match no branch do nothing, and a null Protocol throws
	    	// NullPointerException.
	    	if (Protocol.equals("tel")){
		    	try {
					// Data looks like {"o":21,"p":"(11) 3456-7890,(11) 9999-0000","id":5}; a
					// missing "id" becomes 0, and any JSON error is only printed.
					JSONObject jObject = new JSONObject(Data);
					Configuracao.Operadora = jObject.getInt("o");
					makeCall(jObject.getString("p").split(","),(jObject.has("id") ? jObject.getInt("id") : 0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	} else if (Protocol.equals("http")){
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	if(Data.startsWith("http"))
		    		sendIntent.setData(Uri.parse(Data));
		    	else
		    		sendIntent.setData(Uri.parse("http://" + Data));
		    	mContext.startActivity(sendIntent);
	    	} else if (Protocol.equals("mail")){
	    		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
	    		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		sendIntent.setData(Uri.parse("mailto:" + Data));
	    		mContext.startActivity(sendIntent);
	    	} else if (Protocol.equals("map")){
	    		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	    		// Above API 13, Data is read as JSON with lat, lng and dsc; if parsing fails, or
	    		// on older versions, the raw text becomes a free-text map search.
	    		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){    	    		
		    		try {
		    			JSONObject MapInfo = new JSONObject(Data);
		    			String Geo_Lat = String.valueOf(MapInfo.getDouble("lat")).replace(",",".");
		    			String Geo_Lng = String.valueOf(MapInfo.getDouble("lng")).replace(",",".");
		    			// For lat -23.5, lng -46.6 and dsc "Loja", this yields
		    			// geo:-23.5,-46.6?q=-23.5,-46.6(Loja)&z=16.
		    			sendIntent.setData(Uri.parse(String.format(Locale.getDefault(),"geo:%s,%s?q=%s,%s(%s)&z=16", Geo_Lat, Geo_Lng, Geo_Lat, Geo_Lng, Uri.encode(MapInfo.getString("dsc")))));
		    		} catch (JSONException e) {
		    			sendIntent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(Data)));
		    		}
		    	} else
		    		sendIntent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(Data)));
	    		
		    	// The check prevents an ActivityNotFoundException when no app handles geo: URIs;
		    	// the other branches start their intents without it.
		    	if (sendIntent.resolveActivity(Interface.Processo.Activity.getPackageManager()) != null) {
		    		Interface.Processo.Activity.startActivity(sendIntent);
		    	}
	    	} else if (Protocol.equals("face")){
	    		// Messenger links need the Messenger app; without it, a warning is shown and
	    		// nothing is launched.
	    		if (Data.contains("fb-messenger")){
	    			if(!Interface.Processo.appInstalled("com.facebook.orca")){
						showDialogMessage("Aplicativo MESSENGER parece não estar instalado.");
	    				return;
	    			}
	    		}
	    		
	    		Uri faceLink = Uri.parse(Data);
    			if(!Data.contains("fb-messenger") && !Interface.Processo.appInstalled("com.facebook.katana")){
    				faceLink = Uri.parse(Data.replace("fb://profile/", "https://m.facebook.com/profile.php?id="));
    			}
	    		Intent sendIntent = new Intent(Intent.ACTION_VIEW, faceLink);
	    		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		mContext.startActivity(sendIntent);
	    	} else if (Protocol.equals("whats")){
	    		// Data must be "number#name"; without a '#', reading index 1 throws
	    		// ArrayIndexOutOfBoundsException.
	    		final String[] DadosAnuncio = Data.split("#");
	    		// The number and name travel to callWhatsApp through Interface's static fields, so
	    		// they must be set before it runs.
	    		Interface.PhoneNumber = DadosAnuncio[0];
	    		Interface.PhoneName = DadosAnuncio[1];
	    		Interface.Processo.callWhatsApp();
	    	} else if (Protocol.equals("shareApp")){
	    		Interface.Processo.shareApp(Data);
	    	} else if (Protocol.equals("instagram")){
	    		// Opens the Instagram app by username when installed, otherwise the web profile.
	    		Uri instagramLink = Uri.parse(String.format(Locale.getDefault(), "instagram://user?username=%s", Data));
	    		if(!Interface.Processo.appInstalled("com.instagram.android")){
	    			instagramLink = Uri.parse(String.format(Locale.getDefault(), "http://www.instagram.com/%s", Data));
	    		}
	    		Intent sendIntent = new Intent(Intent.ACTION_VIEW, instagramLink);
	    		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		mContext.startActivity(sendIntent);    		
	    	} else if (Protocol.equals("youtube")){
	    		Uri youtubeLink = Uri.parse(String.format(Locale.getDefault(), "vnd.youtube://watch?v=%s", Data));
	    		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	    		// These extras are set in both cases, but setPackage pins the YouTube app only
	    		// when it is installed, so the web fallback opens in any handler.
	    		sendIntent.putExtra("fullscreen", true);
	    		sendIntent.putExtra("finishOnEnd", true);
	    		if(!Interface.Processo.appInstalled("com.google.android.youtube")){
	    			youtubeLink = Uri.parse(String.format(Locale.getDefault(), "http://m.youtube.com.br/watch?v=%s&rel=0&autoplay=1", Data));
	    		}else{
	    			sendIntent.setPackage("com.google.android.youtube");
	    		}
	    		sendIntent.setData(youtubeLink);
	    		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(sendIntent);
	    	}
	    }
	    
	  @JavascriptInterface
	  public String getLicenceKey(){
		  return DetectInOutCall.LicenceKey;
	  }
	    
	  @JavascriptInterface
	  public int getPartnerID(){
		  return Interface.AppConfig.IDPartner;
	  }
	  
	  @JavascriptInterface
	  public String getAppInfo(){
		  // A Locale.US format keeps the decimal point a dot so the JSON stays valid; for example,
		  // version 1.5 and build 12 give {"Version":1.5,"Build":12}.
		  DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		  return String.format(Locale.US, "{\"Version\":%s,\"Build\":%d}", df.format(Interface.AppVersion), Interface.AppBuildVersion);
	  }
	    
    public void logCall(String Fone, int idAd){
		// Numbers shorter than 7 characters are neither recorded nor sent.
		if (Fone.length() < 7) return;
		DetectInOutCall.CallNumber = Fone;
		DetectInOutCall.IDAnuncio = idAd;
		DetectInOutCall.registerAnswer = true;
		// JSONObject.quote escapes the number; for example, partner 7 and ad 5 give
		// {"makecall":{"pi":7,"f":"0211134567890","a":5}}.
		new DownloadJson().execute(Configuracao.StatisticService, String.format(Locale.getDefault(),"{\"makecall\":{\"pi\":%d,\"f\":%s,\"a\":%d}}",Interface.AppConfig.IDPartner,JSONObject.quote(Fone),idAd));
	}
    
    public void makeCall(String[] Fones, int idAd){
    	// Without call permission, only a message is shown and Telefones is left unchanged.
    	if(Interface.Processo.canMakeCall()){
			Telefones = Fones;
			final Intent intent = new Intent(Intent.ACTION_CALL);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	
        	// With more than one number, a chooser list is shown, and the tapped position indexes
        	// Telefones; here the call is logged before dialing.
        	if (Telefones.length > 1) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(Interface.Processo.Activity);
    			builder.setTitle("Telefones");
    			builder.setItems(Fones, new DialogInterface.OnClickListener() {
    			    public void onClick(DialogInterface dialog, int Indice) {
    			    	intent.setData(Uri.parse("tel:" + getPhoneToCall(Indice)));
    			    	logCall(getPhoneToCall(Indice), idAd);
    			    	mContext.startActivity(intent);
    			    }
    			});
    			builder.show();
    		} else {    	
            	// With a single number, it is dialed first and then logged.
            	intent.setData(Uri.parse("tel:" + getPhoneToCall(0)));        	
            	mContext.startActivity(intent);
            	logCall(getPhoneToCall(0), idAd);
            }        	
		}else{
			Interface.Processo.showMessage("Você não deu permissão para que o Aplicativo realize chamadas.",null,0);
		}
    }
}
