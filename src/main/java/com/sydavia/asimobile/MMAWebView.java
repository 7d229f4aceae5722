/*
 * A web view that shows the site, injects the page-processing script and builds the native menu
 * from the page list. Setup registers JsHandler and the clients, rebuilds any cached menu and
 * requests audio focus. On every progress update the chrome client runs the menu-removal script,
 * injects Config.script until the page reports it done, and asks for the menu until one is loaded.
 * The menu JSON arrives through JsHandler or WebService and is applied on the UI thread by
 * onMenuRetrieved. A page's new window opens in a second instance inside popupContainer. The
 * context is cast to MainActivity throughout.
 */
package com.sydavia.asimobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MMAWebView extends WebView implements JsHandler.Listener, WebService.Listener, AudioManager.OnAudioFocusChangeListener  {
	private static final String TAG = "MMAWebView";
	private JsHandler mJsHandler;
	/**
	 * Set when a menu was restored from the "menu" preference during setup.
	 */
	public boolean hasMenuCache;
	/**
	 * Once true, getMenu and the progress callback stop requesting the menu.
	 */
	public volatile boolean isMenuLoaded;
	/**
	 * Reset by every non-javascript load and set by onHtmlProcessed, which the page calls after
	 * the script ran.
	 */
	private volatile boolean mScriptInjected;
	private volatile boolean mShouldPause;
	private ProgressBar mProgressBar;
	private MMAWebView mWebViewPopUp;
	/**
	 * Set when audio focus is lost, taken to mean the page is playing audio, so that onPause posts
	 * the ongoing notification.
	 */
	private boolean isPlayingAudio;
	/**
	 * When true, the next menu load shows a toast and clears the flag.
	 */
	public volatile boolean impatientUser;
	private CountDownTimer mCountDownTimer;


	public MMAWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupWebView();
	}

	public MMAWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupWebView();
	}

	public MMAWebView(Context context) {
		super(context);
		setupWebView();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWebViewPopUp != null)
			mWebViewPopUp.onPause();
		if (isPlayingAudio)
			showNotification();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWebViewPopUp != null)
			mWebViewPopUp.onResume();
		NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0 is the one showNotification posts.
		notificationManager.cancel(0);
	}

	public boolean isShowingPopup() {
		return mWebViewPopUp != null && mWebViewPopUp.isShown();
	}

	public void dismissPopUp() {
		if (mWebViewPopUp != null) {
			((ViewGroup)mWebViewPopUp.getParent()).removeView(mWebViewPopUp);
			mWebViewPopUp.destroy();
			mWebViewPopUp = null;
		}
	}

	@Override
	public void loadUrl(String url) {
		if (!url.contains("javascript")) {
			if (!url.contains("http")) {
				url = "http://www." + url;
			}
			mScriptInjected = false;
		}

		super.loadUrl(url);
	}

	public void loadUrl(String url, boolean isDirty) {
		Log.d(TAG, "Loading " + url);
		stopLoading();
		mScriptInjected = !isDirty;
		((MainActivity)getContext()).showLoading();
		loadUrl("javascript:window.cleansed=false;");
		loadUrl(url);
	}

	@Override
	public void goBack() {
		((MainActivity)getContext()).showLoading();
		loadUrl("javascript:window.cleansed=false;");
		super.goBack();
	}

	private void setupWebView() {

		mJsHandler = new JsHandler(this);
		addJavascriptInterface(mJsHandler, "JsHandler");
		
		WebSettings settings = getSettings();
		settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		setWebViewClient(new MMAWebViewClient());
		setWebChromeClient(new MMAChromeClient());

		// API 19 and up use hardware layering; older versions use software layering with high
		// render priority.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // API 19
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		try {
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getContext());
			String json = shared.getString("menu", "");

			if (!json.isEmpty()) {
				hasMenuCache = true;
				// onMenuRetrieved posts its work, so the menu views are looked up later on the UI
				// thread.
				onMenuRetrieved(json);
			}

		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		setupAudioManager();
	}

	public void setProgressbar(ProgressBar progressbar) {
		mProgressBar = progressbar;
	}

	private void setupAudioManager() {
		AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

		// Transient focus is requested, and later focus changes are delivered to
		// onAudioFocusChange.
		am.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				notificationManager.cancel(0);
				isPlayingAudio = false;
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				isPlayingAudio = true;
				break;
			default:
		}
	}

	private void showNotification() {
		NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(getContext(), MainActivity.class);

		// Tapping the notification reopens MainActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(getContext())
						.setSmallIcon(android.R.drawable.ic_media_play)
						.setContentTitle("Playing audio...")
						.setContentText("Touch to get back to the app")
						.setContentIntent(pendingIntent)
						.setOngoing(true);
		notificationManager.notify(0, builder.build());
	}


	private void showGooglePlayDialog(final String keyword) {
		new AlertDialog.Builder(getContext())
				.setTitle(getResources().getString(R.string.error_bad_intent_title))
				.setMessage(getResources().getString(R.string.error_bad_intent_message))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("market://search?q=" + keyword +  "&c=apps"));
						getContext().startActivity(goToMarket);
					}})
				.setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * Fetches the menu from the server by application id; the response returns through onData into
	 * onMenuRetrieved.
	 */
	public void getMenuViaApi() {

		WebService webService = new WebService(getContext(),
				getResources().getString(R.string.sydavia_json_get_menu),
				this,
				WebService.HttpMethod.JSON,
				WebService.RequestCode.None);
		webService.execute(new BasicNameValuePair("applicationId", Config.appId));
	}

	@Override
	public void onHtmlProcessed() {
		Log.v(TAG, "Script injected");
		mScriptInjected = true;
	}

	@Override
	public void onMenuRetrieved(final String json) {
		// Posted because JsHandler callbacks do not arrive on the UI thread, and menu views may
		// only be changed there.
		post(new Runnable() {
			@Override
			public void run() {
				try {
					Log.v(TAG, "Sites json retrieved...");
					isMenuLoaded = true;
					JSONArray jsonArray = new JSONArray(json);
					ActionMenuView actionMenuView = (ActionMenuView) getRootView().findViewById(R.id.actionMenuView);
					MenuItem mainMenuItem = actionMenuView.getMenu().findItem(R.id.action_main_menu);

					// prevent possible redundancy
					mainMenuItem.getSubMenu().clear();
					mJsHandler.jsonObjects.clear();

					// Ids start at 0 after both lists were cleared, so every item id equals its
					// index in jsonObjects, which getPageJson relies on.
					mJsHandler.parseJson(mainMenuItem, jsonArray, 0);

					// hide the 3-dots if there are no menus
					Log.v(TAG, "Sites total: " + mainMenuItem.getSubMenu().size());
					if (mainMenuItem.getSubMenu().size() == 0) {
						mainMenuItem.setVisible(false);

						// and hide the whole actionMenuView if there's no other menu items
						if (actionMenuView.getChildCount() == 0)
							actionMenuView.setVisibility(GONE);
					}

					if (impatientUser) {
						Toast.makeText(getContext(), getResources().getString(R.string.info_menu_loaded), Toast.LENGTH_SHORT).show();
						impatientUser = false;
					}

					SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getContext());
					// The JSON is cached for the next setup, and "first_time" is cleared.
					shared.edit().putBoolean("first_time", false).putString("menu", json).commit();

				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
				}
			}
		});
	}

	/**
	 * The resource is passed to loadUrl, where it keeps the injection flag when it is a
	 * javascript: url.
	 */
	public void getMenu() {
		if (!isMenuLoaded)
			loadUrl(getResources().getString(R.string.script_getMenu));
	}

	public int getPageCount() {
		return mJsHandler.jsonObjects.size();
	}
	/**
	 * id is a menu item id assigned by parseJson; an id outside the list throws.
	 */
	public JSONObject getPageJson(int id) {
		return mJsHandler.jsonObjects.get(id);
	}

	@Override
	public void onData(String json, WebService.RequestCode requestCode) {
		onMenuRetrieved(json);
	}

	private class MMAWebViewClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView webview, String url) {
			if (url.contains("youtube.com"))
				mShouldPause = true;
			super.onLoadResource(webview, url);
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				// Other schemes go to an app through an intent, while http and https stay in this
				// view. Returning true means the web view never loads the url itself.
				if (!url.startsWith("http://") && !url.startsWith("https://")){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					PackageManager packageManager = getContext().getPackageManager();
					if (intent.resolveActivity(packageManager) != null) {
						getContext().startActivity(intent);
					}
					else {
						// No activity can handle the url, offer to search the market
						Log.d(TAG, "No Intent available to handle action");
                        showGooglePlayDialog(url.substring(0, url.indexOf(":")));
					}
				} else {
					view.loadUrl(url);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
                // If starting an activity fails, this opens a market search for the scheme
                // directly, without a dialog.
                int index = url.indexOf(':');
                if (index != -1) {
                    String keyword = url.substring(0, index);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://search?q="+keyword));
                    getContext().startActivity(goToMarket);
                }
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setVisibility(VISIBLE);
			// The error view is hidden at each page start and shown again only by the older error
			// callback below; the newer one only hides loading.
			getRootView().findViewById(R.id.error_webpage).setVisibility(GONE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			((MainActivity) getContext()).hideLoading();
			getRootView().findViewById(R.id.error_webpage).setVisibility(VISIBLE);

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
			((MainActivity) getContext()).hideLoading();
			super.onReceivedError(view, request, errorResponse);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			((MainActivity) getContext()).hideLoading();

			setVisibility(VISIBLE);
			// setProgressbar must have been called before a page finishes.
			mProgressBar.setVisibility(View.INVISIBLE);

			super.onPageFinished(view, url);
		}
	}

	class MMAChromeClient extends WebChromeClient {

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// A single popup is kept and reused by later window requests. It is marked as having
			// its menu loaded, so it never requests one, and it cannot open windows of its own.
			if (mWebViewPopUp == null) {
				mWebViewPopUp = new MMAWebView(getContext());
				mWebViewPopUp.isMenuLoaded = true;
				mWebViewPopUp.getSettings().setJavaScriptEnabled(true);
				mWebViewPopUp.getSettings().setSupportMultipleWindows(false);
				mWebViewPopUp.setWebViewClient(new MMAWebViewClient());
				// This client is shared, so progress in the popup also runs the calls in
				// onProgressChanged, which act on the view that created this client.
				mWebViewPopUp.setWebChromeClient(this);
				// The view's parent must be a FrameLayout that contains popupContainer.
				FrameLayout layout = (FrameLayout) view.getParent();
				FrameLayout popupLayout = (FrameLayout) layout.findViewById(R.id.popupContainer);
				mWebViewPopUp.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				popupLayout.addView(mWebViewPopUp);
			}

			// Handing the popup over through the transport and sending the message completes the
			// page's window request.
			WebViewTransport transport = (WebViewTransport) resultMsg.obj;
			transport.setWebView(mWebViewPopUp);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setProgress(newProgress);

				// The timer restarts on every update below 100, so if progress stalls, for example
				// at 80, the bar and loading view hide 5 seconds after the last update.
				if (mCountDownTimer != null)
					mCountDownTimer.cancel();

				if (newProgress == 100) {
					mProgressBar.setVisibility(INVISIBLE);
					((MainActivity) getContext()).hideLoading();
				}
				else {
					mCountDownTimer = new CountDownTimer(5000, 1000) {
						public void onTick(long millisUntilFinished) {}
						public void onFinish() {
							mProgressBar.setVisibility(INVISIBLE);
							((MainActivity) getContext()).hideLoading();
						}
					}.start();
				}
			}

			// Runs on every progress update, so the removal script may run several times per page.
			loadUrl(getResources().getString(R.string.script_removeHtmlMenu));

			// A cancelled app or an absent script gives an empty menu, which hides the menu item.
			// Otherwise the script is loaded on each update until onHtmlProcessed sets the flag.
			if (Config.app_cancelled || Config.script == null || Config.script.isEmpty())
				onMenuRetrieved("[]");
			else if (!mScriptInjected)
				loadUrl(Config.script);


			if (!isMenuLoaded)
				getMenu();
		}

		@Override
		public void onCloseWindow(WebView window) {
			Log.i("onCloseWindow", "called");
			// The popup is removed and destroyed, so the next window request builds a new one.
			dismissPopUp();
			super.onCloseWindow(window);
		}
	}

}
