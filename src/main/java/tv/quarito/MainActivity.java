/*
 * Signs a user in to, or registers them with, a web site whose root comes from a string resource,
 * then hands the session to a WebView screen. Tap handlers show login or sign-up dialogs that
 * check input and start a background thread. That thread posts forms through an HTTP client and
 * judges success by a redirect or a literal "[]" body; anything else is read as a JSON error body
 * and shown in a dialog. On success, cookies from the HTTP client are saved to preferences, copied
 * into the WebView cookie manager by assignCookies, and WebActivity is started. Saved credentials
 * make onResume log in again automatically, so onCreate must set BASE_URL before any of this runs.
 */
package tv.quarito;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Root URL from resources, set in onCreate; static so the static assignCookies and the worker
	 * threads can build paths such as BASE_URL + "site/ajaxLogin".
	 */
	protected static String BASE_URL;
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	/**
	 * Body the server returns when a form passes; postLogin and postRegister also return it
	 * themselves when they see a redirect, so callers compare against this one value, ignoring
	 * case.
	 */
	private static final String SUCCESS_STRING = "[]";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Must run before onResume's auto-login, which reads BASE_URL.
		BASE_URL = getString(R.string.baseURL);
		
		CookieSyncManager.createInstance( getApplicationContext() );
		// WebView cookies are accepted so the session cookies copied in later by assignCookies are
		// kept.
		CookieManager.getInstance().setAcceptCookie(true);

	}


	@Override
	protected void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this); 
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this); 
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Credentials here are written only by saveCredentials after a successful server exchange;
		// an empty email means none is stored, and the user stays on this screen.
		SharedPreferences prefs = getSharedPreferences("quarito", MODE_PRIVATE);
		String email = prefs.getString(EMAIL, "");
		String password = prefs.getString(PASSWORD, "");
		if (email.length() > 0) {
			performLogin(email, password);
		}
	}

	/**
	 * Shows the login dialog; it is a view tap handler, so it stays public and takes a View.
	 */
	public void onLoginTap(View view) {
		// Get the Login Dialog layout
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View loginView = inflater.inflate(R.layout.dialog_login, null);
		final TextView loginText = (TextView) loginView.findViewById(R.id.loginText);
		final TextView passwordText = (TextView) loginView.findViewById(R.id.passwordText);
		// Prefills the last login name typed, kept in a different preferences file than the
		// auto-login credentials.
		loginText.setText(getSharedPreferences("login_quarito", MODE_PRIVATE).getString("login", ""));
		
		// Prepare to set the content
		builder.setView(loginView).setTitle(R.string.login)
				.setMessage(R.string.login_message)
				.setPositiveButton(getString(R.string.ok_str), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String login = loginText.getText().toString();
						String password = passwordText.getText().toString();
						// Both fields are required; e.g. a login name with an empty password only
						// shows a toast, the dialog closes and no request is sent.
						if (login.length() == 0 || password.length() == 0) {
							Toast.makeText(getApplicationContext(), R.string.fill_both, Toast.LENGTH_LONG).show();
						} else {
							// The name is saved before the request, so it is prefilled next time
							// even if the login fails.
							SharedPreferences.Editor prefs = getSharedPreferences("login_quarito", MODE_PRIVATE).edit();
							prefs.putString("login", login);
							prefs.commit();
							
							performLogin(login, password);
						}
					}
				}).setNegativeButton(getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		
		AlertDialog dialog = builder.create();
		// Opens the soft keyboard for the login field as the dialog appears, so the user can type
		// at once.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(loginText, InputMethodManager.SHOW_IMPLICIT);
		    }
		});
		dialog.show();					
	}

	/**
	 * Callable from any thread: the dialog is built inside runOnUiThread, which the worker threads
	 * in performLogin and performRegister rely on.
	 */
	private void showError(final String errorString) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(getString(R.string.error_str))
				.setMessage(errorString)
				.setPositiveButton(getString(R.string.ok_str), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
			}
		});
	}

	/**
	 * Runs the login on a new thread because postLogin blocks on network I/O. On "[]" it stores
	 * the login name, copies the saved cookies into the WebView and opens WebActivity; any other
	 * body is read as a JSON object whose values are error messages.
	 */
	protected void performLogin(final String login, final String password) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = "";
				try {
					// Any exception leaves result as "", which fails the check below and then
					// makes new JSONObject throw, so network failures end in the site_error
					// dialog.
					result = postLogin(BASE_URL+"site/ajaxLogin", login, password);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (SUCCESS_STRING.equalsIgnoreCase(result)) {
					// set cookies
					SharedPreferences.Editor prefs = getSharedPreferences("login_quarito", MODE_PRIVATE).edit();
					prefs.putString("login", login);
					prefs.commit();

					// assignCookies reads the "cookies" preferences that storeCookies wrote inside
					// postLogin just before it returned.
					assignCookies(MainActivity.this);
					Intent i = new Intent(MainActivity.this, WebActivity.class);
					startActivity(i);
				} else {
					try {
						JSONObject json = new JSONObject(result);
						Iterator<String> jsonKeys = json.keys();
						StringBuilder errorString = new StringBuilder();
						// Messages from every key are joined with no separator after
						// XML-unescaping, e.g. {"password":"Wrong &amp; again"} shows "Wrong &
						// again".
						while (jsonKeys.hasNext()) {
							String key = jsonKeys.next();
							String jsonVal = json.getString(key);
							errorString.append(StringEscapeUtils.unescapeXml(jsonVal));
						}
						showError(errorString.toString());
					} catch (JSONException e) {
						e.printStackTrace();
						showError(getString(R.string.site_error));
					}
				}
			}
		}).start();
	}

	/**
	 * Returns false for null instead of throwing; otherwise the whole text must match Android's
	 * email pattern, not just a part of it.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/**
	 * Shows the sign-up dialog, prefilled with the draft saved in "reg_quarito" by the last
	 * attempt.
	 */
	public void onRegisterTap(View view) {
		// Get the Sign Up Dialog layout
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View registerView = inflater.inflate(R.layout.dialog_register, null);
		final TextView nameText    = (TextView) registerView.findViewById(R.id.nameText);
		final TextView loginText   = (TextView) registerView.findViewById(R.id.loginText);
		final TextView passwordText= (TextView) registerView.findViewById(R.id.passwordText);
		final TextView ageText     = (TextView) registerView.findViewById(R.id.ageText);
		
		SharedPreferences prefs = getSharedPreferences("reg_quarito", MODE_PRIVATE);
		
		nameText.setText(prefs.getString("name", ""));
		loginText.setText(prefs.getString("login", ""));
		passwordText.setText(prefs.getString("password", ""));
		ageText.setText(prefs.getString("age", ""));
		
		builder.setView(registerView).setTitle(R.string.sign_up)
				.setMessage(R.string.signup_message)
				.setPositiveButton(getString(R.string.ok_str), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String name = nameText.getText().toString();
						String login = loginText.getText().toString();
						String password = passwordText.getText().toString();
						String age = ageText.getText().toString();
						// The password needs at least 6 characters, so "abc12" gets the same
						// fill_all toast as an empty field.
						if (login.length() == 0 || password.length() < 6 || name.length() == 0 || age.length() == 0) {
							Toast.makeText(getApplicationContext(), R.string.fill_all, Toast.LENGTH_LONG).show();
						} else {
							// The email format is checked only once every field is filled.
							if (!isValidEmail(login)) {
								Toast.makeText(getApplicationContext(), R.string.bad_email, Toast.LENGTH_LONG).show();
							} else {
								// The draft, password included, is saved before sending so a
								// failed attempt can be retried without retyping; performRegister
								// clears it on success.
								SharedPreferences.Editor prefs = getSharedPreferences("reg_quarito", MODE_PRIVATE).edit();
								prefs.putString("name", name);
								prefs.putString("login", login);
								prefs.putString("password", password);
								prefs.putString("age", age);
								prefs.commit();
								
								performRegister(login, password, name, age);
							}
						}
					}
				}).setNegativeButton(getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(nameText, InputMethodManager.SHOW_IMPLICIT);
		    }
		});
		dialog.show();					

	}

	/**
	 * Registers on a background thread; on success it reuses performLogin to sign in with the same
	 * credentials and clears the draft.
	 */
	private void performRegister(final String login, final String password, final String name, final String age) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = "";
				try {
					result = postRegister(BASE_URL+"site/ajaxRegister", name, login, password, age);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (SUCCESS_STRING.equalsIgnoreCase(result)) {
					// performLogin starts its own thread, so the draft is cleared here without
					// waiting for the login result.
					performLogin(login, password);
					SharedPreferences.Editor prefs = getSharedPreferences("reg_quarito", MODE_PRIVATE).edit();
					prefs.clear();
					prefs.commit();
				} else {
					try {
						JSONObject json = new JSONObject(result);
						Iterator<String> jsonKeys = json.keys();
						StringBuilder errorString = new StringBuilder();
						while (jsonKeys.hasNext()) {
							String key = jsonKeys.next();
							// A key may map to an array of messages, e.g. {"email":["Taken"]}
							// yields "Taken"; array elements are appended without XML-unescaping,
							// unlike scalar values.
							JSONArray jsonVal=json.optJSONArray(key); 
							if (jsonVal==null) { 
		                        //Means the value is not of type json array, could be json objector something scalar like string, int 
		                        String strJsonVal=json.getString(key);  
								errorString.append(StringEscapeUtils.unescapeXml(strJsonVal));
		                    } 
		                    else { 
		                        for(int i=0;i<jsonVal.length();i++){  
		                            String arrayElement=jsonVal.getString(i); 
		                            errorString.append(arrayElement);
		                        }
		                    } 
						}
						showError(errorString.toString());
					} catch (JSONException e) {
						e.printStackTrace();
						showError(getString(R.string.site_error));
					}
				}
			}
		}).start();
	}

	/**
	 * Posts the login form and returns "[]" when the server answers with a redirect, otherwise the
	 * response body as one string with line breaks dropped.
	 */
	public String postLogin(String url, String email, String password)
			throws Exception {
		// Create a new HttpClient and Post Header
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams params = new BasicHttpParams();
		params.setParameter("http.protocol.handle-redirects", false);
		params.setParameter("http.protocol.expect-continue", false);

		HttpGet httpget = new HttpGet(url);
		// A GET to the same URL comes first; its body is discarded, but cookies it sets stay in
		// this client's cookie store and go out with the POST.
		HttpResponse getResponse = httpclient.execute(httpget);
		Log.d("login", getResponse.getStatusLine().toString());
		// Consuming the entity releases the connection so the same client can run the POST.
		getResponse.getEntity().consumeContent();

		HttpPost httppost = new HttpPost(url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		// Redirect following is switched off only on the POSTs, so a redirect comes back with its
		// Location header instead of being followed.
		httppost.setParams(params);
		httppost.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		nameValuePairs.add(new BasicNameValuePair("LoginForm[username]", email));
		nameValuePairs.add(new BasicNameValuePair("LoginForm[password]", password));
		// rememberMe is always sent as "1".
		nameValuePairs.add(new BasicNameValuePair("LoginForm[rememberMe]", "1"));

		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = httpclient.execute(httppost);
		// a redirect means the login succeeded
		if (response.getFirstHeader("location") != null) {
			List<Cookie> cookies = httpclient.getCookieStore().getCookies();
			// Cookies and credentials are saved before returning, since the client and its cookie
			// store are dropped when this method ends.
			storeCookies(cookies);
			saveCredentials(email, password);
			httpclient.getConnectionManager().shutdown();
			return SUCCESS_STRING;
		}
		
		// read result
		StringBuilder result = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		String line = "";
		// readLine strips line endings, so a multi-line JSON body is joined into one line, which
		// JSON parsing still accepts.
		while ((line = rd.readLine()) != null) {
			result.append(line);
		}
		rd.close();
		httpclient.getConnectionManager().shutdown();
		return result.toString();
	}

	/**
	 * Replaces rather than merges: clear() first drops cookies from an earlier login. Null cookies
	 * are skipped, only name and value are kept, and a later cookie with the same name overwrites
	 * an earlier one.
	 */
	private void storeCookies(List<Cookie> cookies) { // Store Cookies in preferences object
		SharedPreferences.Editor prefs = getSharedPreferences("cookies", MODE_PRIVATE).edit();
		prefs.clear();
		for (int i = 0; i < cookies.size(); i++) {
			Cookie cookie = cookies.get(i);
			if (cookie != null)
				prefs.putString(cookie.getName(), cookie.getValue());
		}
		prefs.commit();
	}

	/**
	 * These are the keys onResume reads, so storing them turns on auto-login at every later
	 * resume.
	 */
	private void saveCredentials(String email, String password) {
		SharedPreferences.Editor prefs = getSharedPreferences("quarito", MODE_PRIVATE).edit();
		prefs.putString(EMAIL, email);
		prefs.putString(PASSWORD, password);
		prefs.commit();
	}
	
	/**
	 * Registers in two POSTs with one client: an ajax validation post, then, only if that returns
	 * "[]", the real form post. Returns "[]" if the real post redirects, otherwise the body of
	 * whichever post answered last.
	 */
	public String postRegister(String url, String name, String email,
			String password, String age) throws Exception {
		// Create a new HttpClient and Post Header
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams params = new BasicHttpParams();
		params.setParameter("http.protocol.handle-redirects", false);
		params.setParameter("http.protocol.expect-continue", false);

		HttpGet httpget = new HttpGet(url);
		HttpResponse getResponse = httpclient.execute(httpget);
		getResponse.getEntity().consumeContent();

		HttpPost httppost = new HttpPost(url);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		httppost.setParams(params);
		// ajax validation request
		httppost.setHeader("X-Requested-With", "XMLHttpRequest");
		
		httppost.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		nameValuePairs.add(new BasicNameValuePair("User[name]", name));
		nameValuePairs.add(new BasicNameValuePair("User[email]", email));
		nameValuePairs.add(new BasicNameValuePair("User[password]", password));
		nameValuePairs.add(new BasicNameValuePair("User[age]", age));
		
		nameValuePairs.add(new BasicNameValuePair("User[country_id]", getString(R.string.country)));
		nameValuePairs.add(new BasicNameValuePair("User[lang_id]", getString(R.string.lang)));
		nameValuePairs.add(new BasicNameValuePair("ajax", "register-form"));

		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = httpclient.execute(httppost);
		
		// read result
		StringBuilder result = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		String line = "";
		while ((line = rd.readLine()) != null) {
			result.append(line);
		}
		rd.close();
		String resultString = result.toString();
		// A validation failure skips this block and its JSON body goes straight back to
		// performRegister.
		if (SUCCESS_STRING.equalsIgnoreCase(resultString)) {
			// validation passed, submit the actual registration
			httppost = new HttpPost(url);

			nameValuePairs = new ArrayList<NameValuePair>(3);
			httppost.setParams(params);
			
			httppost.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
			nameValuePairs.add(new BasicNameValuePair("User[name]", name));
			nameValuePairs.add(new BasicNameValuePair("User[email]", email));
			nameValuePairs.add(new BasicNameValuePair("User[password]", password));
			nameValuePairs.add(new BasicNameValuePair("User[age]", age));
			
			nameValuePairs.add(new BasicNameValuePair("User[country_id]", getString(R.string.country)));
			nameValuePairs.add(new BasicNameValuePair("User[lang_id]", getString(R.string.lang)));
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse secondResponse = httpclient.execute(httppost);
			Header locationHeader = secondResponse.getFirstHeader("location");
			if (locationHeader!=null) {
				// Cookies are not stored here; performLogin logs in afresh and stores them.
				saveCredentials(email, password);
				httpclient.getConnectionManager().shutdown();
				return SUCCESS_STRING;
			}
			// the registration failed: the real post's answer is the result
			resultString = EntityUtils.toString(secondResponse.getEntity());
		}
		httpclient.getConnectionManager().shutdown();
		return resultString;
	}

	/**
	 * Static so any activity can restore the session into its WebView: it reads what storeCookies
	 * saved, wipes all WebView cookies and sets each saved string value for the host of BASE_URL.
	 * Blocks at least 500 ms plus 500 ms per cookie copied, e.g. two cookies take about 1.5 s.
	 */
	public static void assignCookies(Activity context) {
		// check if cookies exist
		SharedPreferences prefs = context.getSharedPreferences("cookies", MODE_PRIVATE);
		Map<String, ?> allVals = prefs.getAll();
		if (allVals != null) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			// Removing everything first drops a session from an earlier account before the saved
			// cookies are set.
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			// Fallback host, kept only if BASE_URL can't be parsed as a URI.
			String domain = "service.example";
			try {
				URI uri = new URI (BASE_URL);
				domain = uri.getHost();
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
			String cookieDomain = domain;
			if (domain.startsWith("www.")) {
				// strip the www. prefix
				cookieDomain = domain.substring(4);
			}
			Set<? extends Map.Entry<String, ?>> valueSet = allVals.entrySet();
			for(Map.Entry<String, ?> entry : valueSet) {
				String key = entry.getKey();
				// The session cookie name is matched ignoring case; its value is cast without a
				// type check, since storeCookies writes only strings.
				if (key.equalsIgnoreCase("PHPSESSID")) {
					String sessionCookie = (String)entry.getValue();
					// Each cookie is set twice, for the bare domain and with a leading dot; the
					// dotted form also covers subdomains.
					String cookieString = "PHPSESSID="+sessionCookie+"; domain="+cookieDomain;
					cookieManager.setCookie(cookieDomain, cookieString);
					Log.d("startActivity", "setting cookie: PHPSESSID; domain=" + cookieDomain);
					cookieString = "PHPSESSID="+sessionCookie+"; domain=."+cookieDomain;
					cookieManager.setCookie(cookieDomain, cookieString);
					Log.d("startActivity", "setting cookie: PHPSESSID; domain=." + cookieDomain);
					// Each sync is followed by a 500 ms pause; the log line then only reports
					// whether any cookie is present for BASE_URL + "appIndex".
					CookieSyncManager.getInstance().sync();
					SystemClock.sleep(500);
					Log.d("assignCookies", "using cookie: "+(cookieManager.getCookie(BASE_URL+"appIndex") != null));
				} else {
					// Non-string values are skipped rather than cast.
					if (entry.getValue() instanceof String) {
						String rememberCookie = (String)entry.getValue();
						String rememberCookieVal = key+"="+rememberCookie+"; domain="+cookieDomain;
						cookieManager.setCookie(cookieDomain, rememberCookieVal);
						rememberCookieVal = key+"="+rememberCookie+"; domain=."+cookieDomain;
						cookieManager.setCookie(cookieDomain, rememberCookieVal);
						Log.d("startActivity", "setting remember cookie: "+ key);
						CookieSyncManager.getInstance().sync();
						SystemClock.sleep(500);
						Log.d("assignCookies", "using cookie: "+(cookieManager.getCookie(BASE_URL+"appIndex") != null));
					}
				}
			}
			// The final sync and pause run even when no cookie was saved.
			CookieSyncManager.getInstance().sync();
			SystemClock.sleep(500);
		}
	}

	public void onForgot(View v) {
		// Opens the restore page in whichever app handles the view intent, not in this app's
		// WebView.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(BASE_URL+"restore"));
		startActivity(browserIntent);
	}
	
}
