/*
 * An activity that shows web content in a WebView, loading either a bundled asset page named by
 * the launching intent, the state saved from an earlier instance, or a default URL from a string
 * resource. The inner PageClient decides which links the WebView loads itself and which go to
 * other apps, and it replaces failed main-page loads with a blank page and a retry dialog.
 * ChromeClient answers storage-quota and geolocation prompts. A geolocation prompt may wait for
 * the Android permission request, so the callback and origin are held in fields until
 * onRequestPermissionsResult answers them. The lifecycle methods pass pause and resume on to the
 * WebView, start and stop cookie syncing, and keep the resumed flag that controls whether dialogs
 * may appear.
 */
package com.mivorio.dev731714.app805204;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html160416 extends MivorioActivity {
	/**
	 * Static, so every instance shares it; here it is used only to answer isParentReachable.
	 */
	private static ActivityHelper sharedHelper = new ActivityHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityIndex only while it still holds
	 * -1, so a value set before onCreate is kept.
	 */
	int parentIndex = -1;
	private int savedIndex = -1;
	WebView webView;
	/**
	 * When true, handleUrlLoad sends non-web URIs to other apps through its external branch, and
	 * sms/smsto links go there too instead of to launchUri; it starts false here.
	 */
	private boolean openExternally = false;
	/**
	 * Last non-blank URL that began loading; refresh and the Retry button reload it, and
	 * handleLoadError compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause, so the error dialog is not shown while the activity
	 * is in the background.
	 */
	private boolean resumed;
	/**
	 * Lets onCreateOptionsMenu start the refresh animation when the menu is built after a page has
	 * already started loading.
	 */
	private boolean pageLoading = false;
	MenuItem refreshItem;
	/**
	 * While false, the WebView setting stays off and ChromeClient denies every geolocation prompt
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held across the asynchronous permission request; set in onGeolocationPermissionsShowPrompt
	 * and answered and cleared in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

	/**
	 * Finds a public no-argument WebView method by name and calls it. Lookup or call failures are
	 * swallowed so the lifecycle callback continues, and a null webView after a renderer crash is
	 * skipped.
	 */
	private void invokeWebViewMethod(String methodName) {
		if(webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch(NoSuchMethodException e) {
			} catch(IllegalAccessException e) {
			} catch(InvocationTargetException e) {
			}
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html160416_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * Reachability is decided by sharedHelper under the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (parentIndex == -1) {
			parentIndex = com.mivorio.dev731714.app805204.ActivityIndex.getIndex(this);
		}
	
		setToolbarTitle(R.string.Html160416_activity_title);
		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance().
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient()); // Show next page using this client
		webView.getSettings().setJavaScriptEnabled(true); // Enable JavaScript
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // Enable JavaScript window.open()
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, built from its package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true); // Support local storage
		// From Lollipop on, mixed HTTP/HTTPS content uses compatibility mode and this WebView
		// accepts third-party cookies.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons; pinch zoom still follows zoomEnabled through the
		// built-in controls.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to another app as ACTION_VIEW with the reported MIME type; if none
		// can take it, the bare URL goes to IntentUtils.openExternal.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch(ActivityNotFoundException e) {
					IntentUtils.openExternal(webView.getContext(), url);
				}
			}

		});

		// Load default web page for this view, or check if a page was requested
		String webPage = "";
		// A NAVIGATION_PAGE extra wins over saved state, which wins over the default URL resource.
		Intent parentIntent = getIntent();
		if (parentIntent != null) {
			webPage = parentIntent.getStringExtra("com.mivorio.dev731714.app805204.NAVIGATION_PAGE");
		}
		if ((webPage != null) && !webPage.equals("")) {
			String assetUrl = "file:///android_asset/Html160416" + webPage;
			webView.loadUrl(assetUrl);
		} else if (savedInstanceState != null) {
			// Restore the user's place on the web site
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html160416_webview_content));
		}

		// onDelayedAdLoad places the ad into the same layout again.
		AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Stored so the page callbacks can expand and collapse it to show loading.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    };

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Prefers currentUrl over reload(): after a failure the WebView shows about:blank, and
			// reload() would only reload that blank page.
			case R.id.refresh: {
				if (webView != null) {
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			}
			default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing the WebView and stopping cookie sync happen after the superclass call; resumed
		// then blocks error dialogs until onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean isgranted = true;
		// Only handles code 1 while a geolocation prompt is pending; any other result goes to the
		// superclass.
		if ((requestCode == 1) && (pendingLocationCallback != null) && (pendingLocationOrigin != null)) {
			// An empty result, as when the request is interrupted, counts as denial; so does any
			// single non-granted entry, e.g. [GRANTED, DENIED] gives false.
			if (grantResults.length > 0) {
				for (int i : grantResults) {
					if (i != PackageManager.PERMISSION_GRANTED) {
						isgranted = false;
						break;
					}
				}
			} else {
				isgranted = false;
			}
			// The third argument false means WebView does not retain the decision; clearing the
			// fields stops a later result from answering the same prompt twice.
			pendingLocationCallback.invoke(pendingLocationOrigin, isgranted, false);
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the state of the web view
		if (webView != null) {
			// The saved back/forward list is what onCreate hands to restoreState when no
			// NAVIGATION_PAGE extra is given.
			webView.saveState(savedInstanceState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The webview_main layout must contain webView1 and contentAdLayout, because onCreate and the
	 * ad calls look them up by id.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	final class PageClient extends WebViewClient {
		/**
		 * Last URL dispatched or let through by handleUrlLoad; when the WebView later asks to load
		 * about:blank, that URL is re-dispatched or reloaded instead.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Save any cookies
			CookieSyncManager.getInstance().sync();
			// clearHistory drops the whole back list, not just the blank entry, so Back then
			// leaves the activity.
			if (url.equals("about:blank")) {
				view.clearHistory(); // Remove the about:blank from the working history
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so the blank page shown after a failure does not replace
			// currentUrl, which refresh and Retry still need.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
			// Both error overloads reduce to handleLoadError with the failing URL.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Returning true tells WebView the app has dealt with the crash. Otherwise the app process
		 * is killed too. After this, webView is null; refresh, onSaveInstanceState and onKeyDown
		 * check for that.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Don't crash the app when the WebKit process dies unexpectedly.
			// Instead, dispose of the webview instance.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void handleLoadError(final WebView webView, final String url) {
			if ((currentUrl != null) && currentUrl.equals(url)) {
				// The page failed to load.
				webView.loadUrl("about:blank"); // Show an empty page instead of the default error page
				// No dialog is built while paused or finishing, since a dialog needs a live,
				// visible activity window.
				if (resumed && !isFinishing()) {
					// Keep in mind that this message may not be correct, if the failed URL
					// came from a javascript redirect.
					AlertDialog.Builder builder = new AlertDialog.Builder(Html160416.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// currentUrl is read at click time, so it reflects any page that
							// started after the error.
							if (currentUrl != null) {
								webView.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
					builder.create().show();
				}
			}
		}

		/**
		 * Returns true when the app has handled the URI and the WebView must not load it, false to
		 * let the WebView load it. Checks run in order: intent URIs, tel, sms/smsto (only when
		 * openExternally is false), mailto, geo, market, vnd.youtube, the openExternally branch,
		 * then the default branch.
		 */
		private boolean handleUrlLoad(WebView view, Uri uri) {
			boolean ret;
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			// Returns true even when the launch fails; the user gets a toast with the URI's
			// display form instead.
			if (UriUtils.isIntentUri(uri)) {
				if (!IntentUtils.launch(Html160416.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUri(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				ret = true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in, without placing the
				// call.
				String phone = UriUtils.getSchemeSpecificPart(uri);
				Uri dialUri = IntentFactory.build(phone, 5432);
				startIntentOrToast(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				ret = true;
			} else if (!openExternally && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				Uri smsUri = IntentFactory.build(uri, 5432);
				launchUri(smsUri, scheme);
				ret = true;
			} else if ("mailto".equals(scheme)) {
				Uri mailUri = IntentFactory.build(uri, 5418);
				startIntentOrToast(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				ret = true;
			} else if ("geo".equals(scheme)) {
				Uri geoUri = IntentFactory.build(uri, 5418);
				startIntentOrToast(Intent.ACTION_VIEW,geoUri, R.string.no_app_found_to_open_map_location);
				ret = true;
			} else if ("market".equals(scheme)) {
				Uri marketUri = IntentFactory.build(uri, 5432);
				startIntentOrToast(Intent.ACTION_VIEW,marketUri, R.string.no_app_found_to_open_market_link);
				ret = true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = IntentFactory.build(uri, 5383);
				startIntentOrToast(Intent.ACTION_VIEW,youtubeUri, R.string.no_app_found_to_open_url);
				ret = true;
			} else if (openExternally) {
				String externalUrl = null;
				Uri externalUri = null;
				boolean webUri = false;
				boolean proceed = false;
				try {
					if (UriUtils.isWebUri(uri)) {
						webUri = true;
					} else {
						externalUri = IntentFactory.toIntentUri(uri);
						externalUrl = externalUri.toString();
						proceed = true;
					}
				} catch (Exception e) {
					proceed = false;
				}
				if (webUri) {
					// Let the web view load it
					lastUrl = uriString;
					ret = false;
				} else {
					boolean opened = false;
					if (proceed) {
						try {
							try {
								IntentUtils.openExternal(view.getContext(), externalUrl);
							} catch (ActivityNotFoundException e) {
								// At least provide some feedback with this toast
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
							// Reached even after an ActivityNotFoundException, since the toast
							// already gave feedback, so that case counts as handled.
							opened = true;
						} catch (Exception e) {
						}
					}
					if (opened) {
						ret = true;
						lastUrl = externalUrl;
					} else {
						// Fallback toasts use the converted URI's display form when conversion
						// succeeded, otherwise the original URI's; every path returns true.
						String displayUrl;
						if (UriUtils.isWebUri(uri)) {
							displayUrl = UriUtils.quote(UriUtils.getDisplayUri(uri));
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
							ret = true;
							lastUrl = uriString;
						} else {
							if (externalUri != null) {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUri(externalUri)), Toast.LENGTH_SHORT).show();
								ret = true;
								lastUrl = externalUrl;
							} else {
								displayUrl = UriUtils.getDisplayUri(uri);
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
								ret = true;
								lastUrl = uriString;
							}
						}
					}
				}
			} else if (!"file:///android_asset/webkit/".equals(uriString)) {
				// A blank page replaces lastUrl's page: if lastUrl has one of the listed app
				// schemes it is dispatched again, e.g. "geo:0,0" reopens the map app; otherwise
				// the WebView loads lastUrl. Either way the blank load is suppressed.
				if ("about:blank".equalsIgnoreCase(uriString)) {
					Uri intentUri = Uri.parse(lastUrl);
					String intentScheme = intentUri.getScheme();
					boolean isIntentUri = ("mivorio".equals(intentScheme) || ("tel".equals(intentScheme)) || ("mailto".equals(intentScheme)) || ("geo".equals(intentScheme)) || ("market".equals(intentScheme)) || ("vnd.youtube".equals(intentScheme)) || ("sms".equals(intentScheme)) || ("smsto".equals(intentScheme)));
					if (isIntentUri) {
						handleUrlLoad(view, intentUri);
					} else {
						view.loadUrl(lastUrl);
					}
					ret = true;
				} else {
					// Any other URL is remembered and loaded by the WebView itself.
					lastUrl = uriString;
					ret = false;
				}
			} else {
				ret = false;
			}
			return ret;
		}

		/**
		 * lastUrl is recorded before the attempt, so even a failed launch is what a later
		 * about:blank request re-dispatches. Any exception from building or starting the intent
		 * ends in a generic toast and a false result.
		 */
		private boolean launchUri(Uri uri, String scheme) {
			boolean popup = false;
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				popup = true;
			} catch (Exception e) {
				Toast.makeText(Html160416.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return popup;
		}

		/**
		 * Same pattern as launchUri with an explicit action; errorMessageId 0 suppresses the toast
		 * on failure.
		 */
		private boolean startIntentOrToast(String action, Uri data, int errorMessageId) {
			boolean popup = false;
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				popup = true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return popup;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, String urlString) {
			return super.shouldInterceptRequest(view, urlString);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			final Uri requestUri = request.getUrl();
			return handleUrlLoad(view, requestUri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String popUrl) {
			boolean load;
			// A null or empty URL returns true, so the WebView loads nothing, and lastUrl takes
			// that value.
			if ((popUrl == null) || (popUrl.equals(""))) {
				lastUrl = popUrl;
				load = true;
			} else {
				Uri uri = Uri.parse(popUrl);
				load = handleUrlLoad(view, uri);
			}
			return load;
		}
	}

	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimate each time, ignoring currentQuota; e.g. an estimate of 5 MB
			// gives a 10 MB quota.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Allows at once only when both fine and coarse location are already granted.
				if ((ContextCompat.checkSelfPermission(Html160416.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html160416.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
					// If the app is already granted permission, allow immediately
					callback.invoke(origin, true, false);
				} else {
					// The app doesn't have permission, so this is a request to open the Android Location
					// permission dialog.
					pendingLocationCallback = callback;
					// The pair is stored before any dialog so the dialog handlers and
					// onRequestPermissionsResult answer the same prompt; a second prompt before
					// that overwrites it.
					pendingLocationOrigin = origin;
					// When Android asks for a rationale for either permission, a dialog explains
					// first: OK starts the system request with code 1, while Cancel or dismissing
					// it denies the origin. Otherwise the system request starts directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html160416.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html160416.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Either the app or the web page needs a reason for the permission.
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Show the Android Location permissions dialog
									ActivityCompat.requestPermissions(Html160416.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// First callback argument is the requesting origin, second is allow
									pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener yesNoCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// First callback argument is the requesting origin, second is allow
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Html160416.this);
						AlertDialog alert = builder.setMessage(message).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(yesNoCancelListener).create();
						alert.show();
					} else {
						// Show the Android Location permissions dialog
						ActivityCompat.requestPermissions(Html160416.this, locationPermissions, 1);
					}
				}
			} else {
				// Geolocation is off, so the prompt is denied and the decision is not retained.
				callback.invoke(origin, false, false);
			}
		}
	}
}
