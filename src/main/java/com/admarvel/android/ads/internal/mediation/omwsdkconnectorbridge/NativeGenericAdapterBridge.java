/*
 * Bridges a native ad request to a custom adapter class named in the ad's own XML, loading that
 * class and calling its methods by reflection. parseAdapterData must run first: it decrypts the
 * embedded payload and stores the adapter class name and network data that requestAd then uses to
 * create the adapter and invoke its request method with this object as listener. The adapter
 * answers through the OMWCustomNativeListener callbacks, which are forwarded to the
 * AdMarvelAdapterListener. A ten-second timer and the shared requestPending flag turn a silent
 * adapter into a failure report.
 */
package com.admarvel.android.ads.internal.mediation.omwsdkconnectorbridge;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.admarvel.android.ads.internal.AdMarvelXMLElement;
import com.admarvel.android.ads.internal.AdMarvelXMLReader;
import com.admarvel.android.ads.internal.ErrorCodes;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.internal.util.EncryptDecrypt;
import com.admarvel.android.ads.internal.util.Logging;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeAd;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class NativeGenericAdapterBridge extends NativeAdapterBase implements OMWCustomNativeListener {

	AdMarvelNativeAd nativeAd = null;
	Context context = null;
	AdMarvelAdapterListener adapterListener = null;
	String customAdapterClassName = null;
	String customAdapterNetworkData = null;
	/**
	 * Set by requestAd, and cleared after a failure or timeout, so later registerView and
	 * handleClick calls do nothing.
	 */
	Object customAdapter = null;

	final String requestMethodName = "requestNativeAd";
	final String destroyMethodName = "onDestroy";
	final String pauseMethodName = "onPause";
	final String resumeMethodName = "onResume";
	final String registerViewMethodName = "registerView";
	final String deregisterViewMethodName = "deregisterView";
	final String handleClickMethodName = "handleClick";
	final String handleImpressionMethodName = "handleImpression";

	/**
	 * Shared by requestAd, both result callbacks and the timer; whichever clears it first decides
	 * the outcome, so a timeout is reported only while no answer has come.
	 */
	boolean requestPending = false;

	private OMWCustomNativeListener customListener;
	/**
	 * Cache of the adapter class; requestAd fills it, and registerView and handleClick load it
	 * themselves if it is still null.
	 */
	Class<?> customAdapterClass = null;

	public NativeGenericAdapterBridge(Context context, AdMarvelNativeAd ad, AdMarvelAdapterListener adapterListener) {
		this.context = context;
		this.nativeAd = ad;
		this.adapterListener = adapterListener;
	}

	@Override
	protected Object createCustomAdapter() {
		Object customAdapter = null;
		if(customAdapterClassName!=null){
		    try {
				// Loads without running static initializers, then rejects any class lacking a
				// requestNativeAd(Context, OMWCustomNativeListener, Map, Map) declared on the
				// class itself, before instantiating it through its no-argument constructor; any
				// such failure is swallowed and yields null.
				Class<?> adapterClass = Class.forName(customAdapterClassName, false, NativeGenericAdapterBridge.class.getClassLoader());
				adapterClass.getDeclaredMethod(requestMethodName, Context.class, OMWCustomNativeListener.class, Map.class, Map.class);
				customAdapter = adapterClass.newInstance();
			} catch (InstantiationException | IllegalAccessException
					| ClassNotFoundException | NoSuchMethodException e) {
			}
		}
		return customAdapter;
	}

	public void registerView(View tracker) {
		Logging.log("AdMarvelNativeGenericAdapterBridge : registerView");
		try {
			if(customAdapter!=null){
				if(customAdapterClass==null)
					customAdapterClass = Class.forName(customAdapterClassName);
				Object[] params = new Object[1];
				params[0] = tracker;
				Class<?>[] typeParams = new Class[] { View.class };
				Method method = customAdapterClass.getDeclaredMethod(registerViewMethodName, typeParams);
				method.invoke(customAdapter, params);
			}
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			Logging.log("AdMarvelNativeGenericAdapterBridge : registerView failed: " + e);
		}
	}

	public boolean parseAdapterData() {
		boolean canParse = false;
		if (nativeAd != null) {
			try {
				AdMarvelXMLReader xmlReader = new AdMarvelXMLReader();
				// Two passes: the outer ad XML carries an xhtml element whose text, once
				// decrypted, is itself XML whose root holds the className and adnetworkData
				// attributes.
				xmlReader.parseXMLString(nativeAd.getXml());
				AdMarvelXMLElement document = xmlReader.getParsedXMLData();
				if (document == null) {
					return false;
				}
				if (document.getChildren().containsKey("xhtml")) {
					AdMarvelXMLElement element = document.getChildren().get("xhtml").get(0);
					if (element != null) {
						String responseString = element.getData();
						EncryptDecrypt encryptDecrypt = new EncryptDecrypt();
						String responseData = encryptDecrypt.decrypt(responseString);
						xmlReader.parseXMLString(responseData);
						AdMarvelXMLElement adElement = xmlReader.getParsedXMLData();
						customAdapterClassName = adElement.getAttributes().get("className");
						customAdapterNetworkData = adElement.getAttributes().get("adnetworkData");
						// Both attributes must be present and non-empty; otherwise requestAd would
						// find no adapter to create.
						if (customAdapterClassName == null || "".equals(customAdapterClassName) || customAdapterNetworkData == null || "".equals(customAdapterNetworkData)) {
							return false;
						}
						canParse = true;
					}
				}
			} catch (SAXException e) {
				return false;
			} catch (IOException e) {
				return false;
			} catch (ParserConfigurationException e) {
				return false;
			} catch (NullPointerException npe) {
				return false;
			}
		}
		// Stays false when there is no native ad or no xhtml child.
		return canParse;
	}

	public void requestAd() {
		try {
			customAdapter = createCustomAdapter();
			// Without a prior successful parseAdapterData the class name is null,
			// createCustomAdapter returns null and the request fails at once.
			if (customAdapter != null && this.context != null && customAdapterNetworkData != null) {
				Map<String, Object> targetParams = new HashMap<String, Object>();
				if (nativeAd != null && nativeAd.getTargetParams() != null) {
					targetParams = nativeAd.getTargetParams();
				}
				Map<String, String> requestParams = parseNetworkParams(customAdapterNetworkData);
				customListener = this;
				Object[] params = new Object[4];
				params[0] = context;
				params[1] = customListener;
				params[2] = requestParams;
				params[3] = targetParams;
				Class<?>[] typeParams = new Class[4];
				// Maps each argument to the declared parameter type: context to Context, this
				// bridge to OMWCustomNativeListener, and both maps to Map, giving the same
				// four-type signature that createCustomAdapter checked.
				for (int i = 0; i < params.length; i++) {
					if (params[i] instanceof Context) {
						typeParams[i] = Context.class;
					} else if (params[i] instanceof OMWCustomNativeListener) {
						typeParams[i] = OMWCustomNativeListener.class;
					} else if (params[i] instanceof Map) {
						typeParams[i] = Map.class;
					}
				}
				customAdapterClass = Class.forName(customAdapterClassName);
				Method method = customAdapterClass.getDeclaredMethod(requestMethodName, typeParams);
				// Pending before the call, so an adapter that answers at once is not timed out.
				requestPending = true;
				method.invoke(customAdapter, params);
				// The timer starts only after invoke returns, so its ten seconds count from the
				// end of the adapter's synchronous request work.
				startRequestTimer();
			} else {
				Logging.log("requestGenericAdapterAd CustomAdapterClassName: " + customAdapterClassName + "  CustomAdapterNetworkData:" + customAdapterNetworkData);
				// The 304 is not passed on; onNativeAdFailedToReceived always reports 205.
				onNativeAdFailedToReceived(304);
			}
		} catch (Throwable thrown) {
			// Any throwable from reflection or from the adapter, checked ones included, reaches
			// the caller unchanged.
			throw sneakyThrow(thrown);
		}
	}

	public void handleClick() {
		Logging.log("AdMarvelNativeGenericAdapterBridge : handleClick");
		try {
			if(customAdapter!=null){
				if(customAdapterClass==null)
					customAdapterClass = Class.forName(customAdapterClassName);
				// handleClick takes no arguments, so both arrays are empty.
				Object[] params = new Object[0];
				Class<?>[] typeParams = new Class[0];
				Method method = customAdapterClass.getDeclaredMethod(handleClickMethodName, typeParams);
				method.invoke(customAdapter, params);
			}
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			Logging.log("AdMarvelNativeGenericAdapterBridge : handleClick failed: " + e);
		}
	}

	void startRequestTimer() {
		Logging.log("AdMarvelNativeGenericAdapterBridge : checkIsRequestTimerExpired");
		// The no-argument Handler binds to the calling thread's Looper, so requestAd must run on a
		// thread that has one.
		final Handler handler = new Handler();
		final Runnable run = new Runnable() {
			public void run() {
				if(requestPending==true){
					requestPending = false;
					if (adapterListener != null) {
						Logging.log("AdMarvelNativeGenericAdapterBridge : Request Time Expired");
						// Dropping the listener and adapter here means a late answer from the
						// adapter only logs, and later view or click calls do nothing.
						adapterListener.onFailedToReceiveAd(205, ErrorCodes.getMessage(205));
						adapterListener = null;
					    customAdapter = null;
					} else {
						Logging.log("AdMarvelNativeGenericAdapterBridge : Request Time Expired - No listener found");
					}
				}
				handler.removeCallbacks(this);
			}
		};
		handler.postDelayed(run, 10000);
	}

	@Override
	public void onNativeAdClicked() {
		if (adapterListener != null) {
			Logging.log("AdMarvelNativeGenericAdapterBridge : onNativeAdClicked");
			// Forwarded with an empty string; the open pixel below fires even when no listener
			// remains.
			adapterListener.onClickAd("");
		} else {
			Logging.log("AdMarvelNativeGenericAdapterBridge : onNativeAdClicked - No listener found");
		}
		if (nativeAd != null && context != null) {
			nativeAd.firePixelOfCustomAdEvents("open", this.context, null);
		}
	}

	@Override
	public void onNativeAdFailedToReceived(int code) {
		// Clearing the flag first stops the pending timer from reporting a second failure.
		requestPending = false;
		if (adapterListener != null) {
			Logging.log("AdMarvelNativeGenericAdapterBridge : onNativeAdFailedToReceived");
			adapterListener.onFailedToReceiveAd(205, ErrorCodes.getMessage(205));
			// Only the first failure reaches the listener; repeats, or a later timeout, find it
			// null and only log.
			this.adapterListener = null;
		    this.customAdapter = null;
		} else {
			Logging.log("AdMarvelNativeGenericAdapterBridge : onNativeAdFailedToReceived - No listener found");
		}
	}

	@Override
	public void onNativeAdReceived(OMWCustomNativeAd nativeAd) {
		requestPending = false;
		if (adapterListener != null) {
			Logging.log("AdMarvelNativeGenericAdapterBridge : onNativeAdReceived");
			// The listener is kept, unlike on failure, so clicks on the delivered ad still reach
			// it.
			adapterListener.onReceiveNativeAd(nativeAd);
		} else {
			Logging.log("AdMarvelNativeGenericAdapterBridge : onNativeAdReceived - No listener found");
		}
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException, and the erased cast performs no
		// check, so the original throwable is thrown as is; the return type only lets callers
		// write throw.
		throw (T) thrown;
	}

}
