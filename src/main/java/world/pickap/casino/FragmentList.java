/*
 * Hosts the main HTML page from the app's files directory in a web view and exposes a bridge
 * object through which that page's script asks the app to open games, sync, manage the account and
 * buy items. Bridge methods take a JSON string, usually read a "cid" field naming where to reply,
 * do their work on the calling thread, a new thread or the fragment's Handler, and answer through
 * myapp._webviewCallbackParam with that cid and a text result. Game launches go through
 * launchPlayer, which posts to the Handler, tears down the web view and shows FragmentPlayer. The
 * static launchGameId carries a pending launch across a sync so that a later onResume can start
 * it.
 */
package world.pickap.casino;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import world.pickap.casino.payment.IabHelper;
import world.pickap.casino.payment.IabResult;
import world.pickap.casino.payment.Inventory;

public class FragmentList extends Fragment {

	/**
	 * Created in onCreateView, so it is bound to the main thread; bridge methods and background
	 * threads post here to reach the web view and UI.
	 */
	protected Handler mHandler;
	protected JSHandler js;

	protected WebViewHandler webView;
	protected View view;

	/**
	 * Game id waiting to start once this fragment resumes; static so it is shared by all instances
	 * and outlives the one that set it. Set by opengame, consumed and cleared by onResume.
	 */
	protected static String launchGameId;

	/**
	 * Set by launchPlayer so that the pause caused by switching to the player also clears the
	 * webView field through doDestroyWeb.
	 */
	private boolean doDestroy = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Logger.d("List Main View, token:"+FirebaseInstanceId.getInstance().getToken());


		// Only used for the log line below; loadWebview builds the same path again.
		File mainHtml = new File(MainActivity.activity.getFilesDir(), "main/index.html");
		Logger.d("Main:"+mainHtml.exists()+":"+mainHtml);

		webView = new WebViewHandler(false, MainActivity.activity);
		// Must run before loadWebview, because init receives the inflated view.
		view = webView.setContentView(inflater,container);
		js = new JSHandler();

		loadWebview();

		// From here on, Runnables posted by the bridge run on this fragment's thread.
		mHandler = new Handler();

		return view;
	}

	private void loadWebview() {

		// Hands the bridge, the local main/index.html, the inflated view and the tag "main" to the
		// web view wrapper.
		webView.init(js, new File(MainActivity.activity.getFilesDir(), "main/index.html"), view, "main");
	}


	@Override
	public void onPause() {
		super.onPause();
		// The field can already be null after doDestroyWeb, hence the guard.
		if (webView != null) {
			webView.onPause();
			if (doDestroy)
				doDestroyWeb();
		}
	}
	
	/**
	 * Switches from the list to the player for the given game id. The switch is posted to mHandler
	 * so it runs on the main thread even when called from a bridge thread; the web view is paused
	 * and destroyed before FragmentPlayer is shown, and openGame is called on the instance
	 * showFragmentMain returns.
	 */
	public void launchPlayer(final String id) {
		mHandler.post(new Runnable() {
			public void run() {
				webView.onPause();
				webView.doDestroyWeb();

				FragmentPlayer f = (FragmentPlayer)MainActivity.showFragmentMain(FragmentPlayer.class);
				f.openGame(id);
			}
		});
		// Set at once, before the posted Runnable runs, so the onPause triggered by the fragment
		// switch sees it.
		doDestroy = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		} else {
			loadWebview();
		}
		// Pending launch left by opengame: the game starts only if a "game-<id>" setting exists;
		// otherwise the pending id is dropped and the method returns without starting anything.
		if (launchGameId != null && launchGameId.length() > 0) {
			SharedPreferences prefs = Helper.getSettings();
			String url = prefs.getString("game-"+launchGameId, null);
			if (url == null) {
				launchGameId = null;
				return ;
			}
			this.launchPlayer(launchGameId);
			// Cleared after launching so a later resume does not start the same game again.
			launchGameId = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		doDestroyWeb();
	}

	/**
	 * Destroys the wrapper's content when present and nulls the field either way, so a second call
	 * does nothing.
	 */
	public void doDestroyWeb() {
		if (webView != null) {
			webView.doDestroyWeb();
		}
		webView = null;
	}

	/**
	 * Callback handed to MainActivity.doBuyItem; the base success does nothing, and buyItem
	 * overrides it to pass guthaben back to the page.
	 */
	public static class PaymentResult {
		public String item;
		public void success(int guthaben) {}
	}

	/**
	 * Bridge object given to the web view; public methods carrying both JavascriptInterface
	 * annotations can be called from page script in the platform WebView and in Crosswalk. Most
	 * calls read a cid from their JSON argument and reply through _webviewCallbackValue(cid,
	 * text).
	 */
	public class JSHandler implements WebViewHandler.JSHandler {

		/** Helper method to call JS functions **/
		@Override
		public boolean callJS(String js) {
			// Returns false instead of throwing when the call fails, for example with a
			// NullPointerException once doDestroyWeb has set webView to null.
			try {
				webView.callJS(js);

				return true;
			} catch (Exception e) {
				Logger.e(e);
			}
			return false;
		}

		/* (non-Javadoc)
         * @see world.pickap.casino.WebViewHandler.JSHandler#_webviewCallLoaded()
         */
		@Override
		public void _webviewCallLoaded() {
			Logger.d("_webviewCallLoaded");
			try {
				// Reports OS type 2 with the versionCode and versionName read from PackageManager;
				// a failure is logged and does not stop the load-finished signal below.
				callJS("javascript:myapp._webviewSetOSType(2,"+MainActivity.activity.getPackageManager().getPackageInfo(MainActivity.activity.getPackageName(), 0).versionCode+",'"+MainActivity.activity.getPackageManager().getPackageInfo(MainActivity.activity.getPackageName(), 0).versionName+"')");
			} catch (Exception e) {
				Logger.e(e);
			}

			//inform web App, that we are done here
			try {
				// Kept in its own try so the page still learns that loading finished even if the
				// version lookup above threw.
				callJS("javascript:myapp._webviewCallLoadFinished()");
			} catch (Exception e) {
				Logger.e(e);
			}
		}

		public void _webviewCallback(final String id) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Single quotes in id are backslash-escaped so they cannot close the JS
						// string literal: it's becomes it\'s.
						callJS("javascript:myapp._webviewCallback('" + id.replace("'","\\'") + "')");
					} catch (Exception e) {
						Logger.e(e);
					}
				}
			});
		}

		/**
		 * Shared reply path for every bridge method; it posts to mHandler, so callers on any
		 * thread may use it. Null data becomes an empty string, and "//" in id collapses to "/".
		 */
		public void _webviewCallbackValue(final String id, final String data) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						String d = data;
						if (d == null) d = "";
						// Backslashes are doubled before quotes are escaped; with data a'b\c this
						// gives a\'b\\c, while the reverse order would yield a\\'b\\c and end the
						// string early.
						callJS("javascript:myapp._webviewCallbackParam('"+id.replace("\\", "\\\\").replace("'","\\'").replace( "//", "/" )+"','"+d.replace("\\", "\\\\").replace("'", "\\'")+"')");
					} catch (Exception e) {
						Logger.e(e);
					}
				}
			});
		}

		/**
		 * Returns an empty JSONObject when data fails to parse, so callers' opt* reads fall back
		 * to their defaults while getString throws and lands in the caller's catch.
		 */
		protected JSONObject parseParams(String data) {
			try {
				return new JSONObject(data);
			} catch (Exception e) {
				Logger.e(e);
			}
			return new JSONObject();
		}

		@Override
		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void close(String data) {
			try {
				MainActivity.activity.goBackFragment();
			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void opennativ(String data) {
			try {
				JSONObject params = parseParams(data);
				String url = params.getString("url");

				Intent browserIntent;
				if (url.compareTo("app") == 0) {

					browserIntent = new Intent(Intent.ACTION_VIEW);
					String share = "market://details?id=" + MainActivity.activity.getPackageName();
					browserIntent.setData(Uri.parse(share));
				} else {

					browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(url));
				}
				MainActivity.activity.startActivity(browserIntent);
			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void opengame(String data) {
			try {
				// Opening a game needs a network; offline, only a toast is shown and no reply is
				// sent.
				if (!FragmentSync.isNetworkAvailable()) {
					Helper.toast(R.string.no_network);
					return;
				}
				JSONObject params = parseParams(data);
				String id = params.getString("id");

				Logger.d("opengame:"+id);

				// A gtime-<id> of 0 or missing means the game is not installed: its download is
				// queued, the id is parked in launchGameId and the sync fragment is started, so
				// this fragment's next onResume launches it. Otherwise the game starts at once.
				if (Helper.getSettingLong("gtime-"+id, 0l) <= 0l) {
					FragmentSync.setDownloadGame(id, getActivity());
					launchGameId = id;
					FragmentSync f = (FragmentSync) MainActivity.showFragmentMain(FragmentSync.class);
					f.startSync();
					return;
				}

				launchPlayer(id);
			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void dosync(String data) {
			try {
				parseParams(data);

				// Sets FragmentSync.doCheckSync to 1 before showing and starting the sync
				// fragment; unlike downloadgame, no game id is queued.
				FragmentSync.doCheckSync = 1;

				FragmentSync f = (FragmentSync)MainActivity.showFragmentMain(FragmentSync.class);

				f.startSync();
			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void downloadgame(String data) {
			try {
				JSONObject params = parseParams(data);
				String id = params.getString("id");

				Logger.d("downloadgame:"+id);

				FragmentSync.setDownloadGame(id, getActivity());

				FragmentSync f = (FragmentSync)MainActivity.showFragmentMain(FragmentSync.class);

				f.startSync();
			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void logoffuser(String data) {
			// The dialog is built inside a Runnable posted to mHandler so it is shown on the main
			// thread. On confirmation the stored password is cleared and every game in gameIds is
			// deleted along with its gtime and game settings.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.main_dialog_logoff_titel)
							.setMessage(R.string.main_dialog_logoff_text)
							.setPositiveButton(R.string.main_dialog_logoff_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									Helper.setSetting("password","");
									Set<String> gameIds = Helper.getSettings().getStringSet("gameIds",new HashSet<String>());
									// Iterates an array snapshot, so the loop does not depend on
									// the live set returned by getStringSet, which the preferences
									// API says must not be modified.
									for (Object gameId : gameIds.toArray()) {

										// Each game is handled in its own try so one failed
										// deletion does not stop the rest.
										try {
											FragmentSync.deleteGameComplete((String) gameId, getActivity());
											Helper.getSettings().edit().remove("gtime-" + gameId).remove("game-" + gameId).commit();
										} catch (Exception e) {
											Logger.e(e);
										}
									}
									// Local data is cleared first; the server log-off then runs on
									// a new thread, which afterwards shows the login fragment.
									new Thread() {
										@Override
										public void run() {
											FragmentSync.serverLogOff();
											MainActivity.showFragmentMain(FragmentLogin.class);
										}
									}.start();
								}
							})
							.setNegativeButton(R.string.main_dialog_logoff_no, null)
							.show();
				}
			});
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void delgame(String data) {
			try {
				JSONObject params = parseParams(data);
				String id = params.getString("id");

				Logger.d("delgame:"+id);

				// Deletion is handed to the sync fragment through the static delGameId rather than
				// done here.
				FragmentSync.delGameId = id;

				FragmentSync f = (FragmentSync)MainActivity.showFragmentMain(FragmentSync.class);

				f.startSync();
			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void listgames(String data) {
			try {
				JSONObject params = parseParams(data);
				// With no cid in the request, the reply still goes out, addressed to the text
				// "null".
				String cid = params.optString("cid", "null");

				Set<String> gameIds = Helper.getSettings().getStringSet("gameIds", new HashSet<String>());
				ArrayList<String> gameIdsList = new ArrayList<String>(gameIds);
				// String order, so "10" sorts before "9". Example: b (gtime 5), a (0), c (9) sorts
				// to a, b, c and is sent as [b, c, a].
				Collections.sort(gameIdsList);
				JSONArray list = new JSONArray();

				JSONArray gamesnotinstalled = new JSONArray();

				for (String id : gameIdsList) {

					String gtitel = Helper.getSetting("gtitel-"+id, "");
					String gicon = Helper.getSetting("gicon-"+id, "");
					long gtime = Helper.getSettingLong("gtime-"+id, 0l);
					int gut = Helper.getSettingInt("ggut-"+id, -1);


					JSONObject game = new JSONObject();
					game.put("id",id);
					game.put("icon", "icons/"+gicon);
					game.put("title", gtitel);
					game.put("time", gtime);
					game.put("gut", gut);
					if (gtime > 0)
						list.put(game);
					else
						gamesnotinstalled.put(game);
				}
				for (int index = 0; index < gamesnotinstalled.length(); index++)
					list.put(gamesnotinstalled.get(index));


				Logger.d("list:" + list);
				_webviewCallbackValue(cid, list.toString());
			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void getpass(String data) {
			try {
				JSONObject params = parseParams(data);
				final String cid = params.optString("cid", "null");
				new Thread() {
					public void run() {
						try {

							Helper.getSettings();

							JSONObject res = new JSONObject();
							res.put("url", FragmentSync.baseUrl);
							res.put("pass", Helper.getSetting("password",""));

							_webviewCallbackValue(cid, res.toString());
						} catch (Exception e) {
							Logger.e(e);
						}
					}
				}.start();

			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void getGenericRequest(String data) {
			try {
				final JSONObject params = parseParams(data);
				final String cid = params.optString("cid", "null");
				new Thread() {
					public void run() {
						try {
							String action = params.getString("action");
							JSONArray keysArray = params.getJSONArray("keys");
							JSONArray valuesArray = params.getJSONArray("values");
							HashMap<String,String> map = new HashMap<String,String>();
							for (int i = 0; i < keysArray.length(); i++ ) {
								map.put(keysArray.getString(i),valuesArray.getString(i));
							}

							JSONObject status = FragmentSync.getGenericRequest(action,map);

							_webviewCallbackValue(cid, status.toString());
						} catch (Exception e) {
							Logger.e(e);
						}
					}
				}.start();

			} catch (Exception e) {
				Logger.e(e);
			}
		}


		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void getuserinfo(String data) {
			try {
				JSONObject params = parseParams(data);
				final String cid = params.optString("cid", "null");
				new Thread() {
					public void run() {
						try {
							JSONObject status = FragmentSync.getUserStatus();
							Helper.getSettings();

							JSONObject res = new JSONObject();
							res.put("username", Helper.getSetting("username","unknown"));
							res.put("email", Helper.getSetting("email","unknown"));
							res.put("guthaben", status.optInt("guthaben",-1));
							res.put("guthabengutschein", status.optInt("guthabengutschein",-1));
							res.put("userid", status.optInt("userid",-1));
							res.put("usertype", status.optString("usertype",""));
							res.put("userstatus", status.optString("userstatus",""));
							res.put("userflags", status.optString("userflags",""));
							@SuppressWarnings("unchecked")
							Iterator<String> keys = status.keys();
							// Copies every other status key as a string without overwriting the
							// fixed fields: status {guthaben:5, level:3} replies guthaben 5 as a
							// number and level "3" as text.
							while(keys.hasNext()) {
								String key = keys.next();
								if (res.has(key))
									continue;
								res.put(key,status.optString(key,""));
							}

							Logger.d(res.toString());
							_webviewCallbackValue(cid, res.toString());
						} catch (Exception e) {
							Logger.e(e);
						}
					}
				}.start();

			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void punkteSenden1(String data) {
			try {
				Logger.d("punkte senden1:" + data);
				JSONObject params = parseParams(data);
				final String cid = params.optString("cid", "null");
				final String username = params.optString("username", "null");
				final int art = params.optInt("art", 1);
				new Thread() {
					public void run() {
						try {
							JSONObject jres = FragmentSync.punkteSenden1(username, art);
							JSONObject res = new JSONObject();
							res.put("userid", jres.optInt("result",-1));
							res.put("punkte", art==2?jres.optInt("punkte"):jres.optJSONArray("punkte"));

							_webviewCallbackValue(cid, res.toString());
						} catch (Exception e) {
							Logger.e(e);
						}
					}
				}.start();

			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void punkteSenden2(String data) {
			try {
				JSONObject params = parseParams(data);
				final String cid = params.optString("cid", "null");
				final int userid = params.optInt("userid", -1);
				final double punkte = params.optDouble("punkte", -1.0);
				final int art = params.optInt("art", 1);
				new Thread() {
					public void run() {
						try {
							int tid = FragmentSync.punkteSenden2(userid, punkte, art);
							JSONObject res = new JSONObject();
							res.put("transaktionsid", tid);

							_webviewCallbackValue(cid, res.toString());
						} catch (Exception e) {
							Logger.e(e);
						}
					}
				}.start();

			} catch (Exception e) {
				Logger.e(e);
			}
		}


		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void punkteSenden3(String data) {
			try {
				JSONObject params = parseParams(data);
				final String cid = params.optString("cid", "null");
				final int transaktionsid = params.optInt("transaktionsid", -1);
				final String code = params.optString("code", "null");
				final int art = params.optInt("art", 1);
				new Thread() {
					public void run() {
						try {
							JSONObject jres = FragmentSync.punkteSenden3(code, transaktionsid, art);
							JSONObject res = new JSONObject();
							res.put("transaktionsid", jres.optInt("transaktion", -1));
							res.put("guthaben", jres.optInt("guthaben", -1));
							res.put("usertype", jres.optString("usertype", ""));
							res.put("userstatus", jres.optString("userstatus", ""));

							_webviewCallbackValue(cid, res.toString());
						} catch (Exception e) {
							Logger.e(e);
						}
					}
				}.start();

			} catch (Exception e) {
				Logger.e(e);
			}
		}


		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void gutscheinSenden2(String data) {
			try {
				JSONObject params = parseParams(data);
				final String cid = params.optString("cid", "null");
				final int userid = params.optInt("userid", -1);
				final int gutid = params.optInt("gutid", -1);
				new Thread() {
					public void run() {
						try {
							int tid = FragmentSync.gutscheinSenden2(userid, gutid);
							JSONObject res = new JSONObject();
							res.put("transaktionsid", tid);

							_webviewCallbackValue(cid, res.toString());
						} catch (Exception e) {
							Logger.e(e);
						}
					}
				}.start();

			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void listGutscheine(String data) {
			try {
				JSONObject params = parseParams(data);
				final String cid = params.optString("cid", "null");
				final int limit = params.optInt("limit", 20);
				new Thread() {
					public void run() {
						try {
							JSONArray list = FragmentSync.listGutscheine(limit);

							_webviewCallbackValue(cid, list.toString());
						} catch (Exception e) {
							Logger.e(e);
						}
					}
				}.start();

			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void networkstatus(String data) {
			try {
				JSONObject params = parseParams(data);
				final String cid = params.optString("cid", "null");

				_webviewCallbackValue(cid, FragmentSync.isNetworkAvailable()?"1":"0");
			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void dopanik(String data) {
			try {
				JSONObject params = parseParams(data);
				final String cid = params.optString("cid", "null");

				JSONObject status = FragmentSync.doPanikButton();
				Helper.getSettings();

				JSONObject res = new JSONObject();
				res.put("guthaben", status.optInt("guthaben",-1));
				res.put("userid", status.optInt("userid",-1));
				res.put("usertype", status.optString("usertype",""));
				res.put("userstatus", status.optString("userstatus",""));

				Logger.d(res.toString());
				_webviewCallbackValue(cid, res.toString());
			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void listtransaktionen(String data) {
			try {
				JSONObject params = parseParams(data);
				final String cid = params.optString("cid", "null");
				final int limit = params.optInt("limit", 20);
				new Thread() {
					public void run() {
						try {
							JSONArray list = FragmentSync.listTransaktionen(limit);

							_webviewCallbackValue(cid, list.toString());
						} catch (Exception e) {
							Logger.e(e);
						}
					}
				}.start();

			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void listpayments(final String data) {
			try {
				JSONObject params = parseParams(data);
				final String cid = params.optString("cid", "null");

				new Thread() {
					public void run() {
						try {
							final JSONArray list = FragmentSync.listPaymentOptions();
							final ArrayList<String> items = new ArrayList<String>();
							for (int i = 0; i < list.length(); i++) {
								items.add(list.getJSONObject(i).optString("id"));
							}
							Logger.d("querying product information:" + list);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									try {
										MainActivity.activity.mHelper.queryInventoryAsync(true, items, null, new IabHelper.QueryInventoryFinishedListener() {
											@Override
											public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
												try {
													if (result.isFailure()) {
														Logger.d("querying product information failed: " + result);
														_webviewCallbackValue(cid, list.toString());
													} else {
														JSONArray newlist = new JSONArray();
														// An entry whose SKU details are missing throws
														// inside its own try and is dropped: of 3 options
														// with 2 priced, only those 2 are sent, each with a
														// "preis" field.
														for (int i = 0; i < list.length(); i++) {
															try {
																JSONObject e = list.getJSONObject(i);

																Logger.d("Querying product information fore: "+e.optString("id") + ", preis:" + inventory.getSkuDetails(e.optString("id")).getPrice());
																e.put("preis", inventory.getSkuDetails(e.optString("id")).getPrice());
																newlist.put(e);
															} catch (Exception e) {
																e.printStackTrace();
															}
														}

														// When no entry got a price, the original list is
														// sent instead of an empty one.
														_webviewCallbackValue(cid, (newlist.length() > 0 ? newlist : list).toString());
													}
												} catch (Exception e) {
													Logger.e(e);
													_webviewCallbackValue(cid, list.toString());
												}

											}
										});
									} catch (Exception e) {
										Logger.e(e);
									}
								}
							});


						} catch (Exception e) {
							Logger.e(e);
						}
					}
				}.start();

			} catch (Exception e) {
				Logger.e(e);
			}
		}

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
		public void buyItem(String data) {
            try {
                JSONObject params = parseParams(data);
                final String cid = params.optString("cid", "null");
                final String item = params.optString("item", null);
                if (item == null)
                    return ;

                new Thread() {
                    public void run() {
                        try {
                            MainActivity.activity.doBuyItem(item, new PaymentResult() {
                                @Override
                                public void success(int guthaben) {
                                    _webviewCallbackValue(cid, ""+guthaben);
                                }
                            });
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }
                }.start();

            } catch (Exception e) {
                Logger.e(e);
            }
        }

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void changeMail(String data) {
			try {
				JSONObject params = parseParams(data);
				final String newmail = params.getString("mail");
				final String oldpass = params.getString("pass");
				final String cid = params.getString("cid");

                if (oldpass.compareTo(Helper.getSetting("password","  -")) != 0) {
                    Helper.toast(getString(R.string.main_changePass_oldpass_incorrect));
                    _webviewCallbackValue(cid, ""+ -99);
                    return;
                }

				new Thread() {
					public void run() {
						// The server call runs on a new thread; only a result of 0 updates the
						// stored email, and the code is posted back through mHandler.
						final int ret = FragmentSync.changeMail(newmail, oldpass);
						if (ret == 0) {
							Helper.setSetting("email", newmail);
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								_webviewCallbackValue(cid,""+ret);
							}
						});
					}
				}.start();
			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void changePass(String data) {
			try {
				JSONObject params = parseParams(data);
				final String newpass = params.getString("pass");
				final String oldpass = params.getString("oldpass");
				final String cid = params.getString("cid");


				if (oldpass.compareTo(Helper.getSetting("password","  ")) != 0) {
					Helper.toast(getString(R.string.main_changePass_oldpass_incorrect));
					_webviewCallbackValue(cid, ""+ -99);
					return;
				}

				new Thread() {
					public void run() {
						final int ret = FragmentSync.changePassword(newpass, oldpass);
						if (ret == 0) {
							Helper.setSetting("password", newpass);
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								_webviewCallbackValue(cid,""+ret);
							}
						});
					}
				}.start();
			} catch (Exception e) {
				Logger.e(e);
			}
		}
	}
	
}
