/*
 * Rotates an OpenVPN connection through a queue of proxy-wrapped configs when connection attempts
 * stall. Proxy lists are fetched from the main servers, and each proxy is appended to the stored
 * config header and queued in pendingProfiles, newest last. LogSystem state callbacks trigger a
 * RotationTask on a handler thread. That task pops the newest config, restarts the VPN service
 * with it and reposts itself until the state reaches AUTH or CONNECTED. When the queue runs low,
 * or a list download fails, a fresh download is run or scheduled on a separate download thread.
 * vpnService must be set before a RotationTask can restart anything.
 */
package com.bridario.core;

import app.core.CipherUtils;
import app.core.DownloadCallback;
import app.core.DownloadFailureListener;
import app.core.FileDownloader;
import app.core.FlagConfig;
import app.core.MainServerManager;
import app.core.ProxyServer;
import app.core.StringResources;
import app.core.SysInfo;

import app.profile.VpnProfile;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.bridario.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProxyRotator implements LogSystem.StateListener {
	
	public String getProfileTag() {
		return profileTag;
	}
	
	interface RotationRequest {}
	
	private static ProxyRotator instance = null;
	
	/**
	 * Set for the length of RotationTask.run on the service thread and read by
	 * scheduleTryNextProfile from other threads, hence volatile; while it is set, new rotation
	 * requests are dropped.
	 */
	private volatile boolean busy;
	
	private OpenVPNService vpnService;
	/**
	 * Configs ready to run: new ones are appended and RotationTask takes the last, so the newest
	 * proxy is tried first; additions and removals lock on this object.
	 */
	private ArrayList<String> pendingProfiles = new ArrayList<>();
	/**
	 * serviceHandler runs RotationTasks and downloadHandler runs delayed ProxyListUpdaters, each
	 * on its own HandlerThread.
	 */
	private Handler serviceHandler, downloadHandler;
	private HandlerThread serviceThread, downloadThread;
	
	private boolean rotateProxies;
	/**
	 * When set, a failed PINGCHECK also triggers a rotation, not only a CONNECTRETRY.
	 */
	private boolean waitForPingResult;
	private int retryDelayMs;
	private String configHeader; // ovpn config header without proxy details
	private String profileTag;
	
	private ProxyRotator() {
		
		LogSystem.addStateListener(this);
		
		busy = false;
		rotateProxies = false;
		// Remote config gives seconds, so a value of 30 becomes 30000 ms between rotation
		// attempts.
		retryDelayMs = (int) FirebaseRemoteConfig.getInstance().getLong("proxy_connect_retry_secs") * 1000;
		waitForPingResult = FlagConfig.getInstance().getFlag("wait_for_ping_result", false, SysInfo.getUserCountryCode(null));
		profileTag = "un";
	}
	
	/**
	 * Lazily creates the single instance, which registers itself as a LogSystem state listener on
	 * construction.
	 */
	public static ProxyRotator getInstance() {
		if (instance == null)
			instance = new ProxyRotator();
		return instance;
	}
	
	public static String proxifyProfile (String profileData, ProxyServer proxy) {
		String host = proxy.getHost();
		String port = proxy.getPort();
		String type = proxy.getType();
		String username = proxy.getUsername();
		String password = proxy.getPassword();
		return proxifyOvpnConfig(profileData, host, port, type, username, password);
	}
	
	/**
	 * Appends an inline http-proxy-user-pass block, with the user and then the password each on
	 * its own line, using the separator already found in the config so the block matches its line
	 * endings.
	 */
	private static String addProxyCredentials (String proxiedConfig, String username, String pass) {
		Log.d("PrxMgr", "addHttpProxyUserPass: user: " + username);
		String config = proxiedConfig;
		String lineSeparator = CipherUtils.detectLineSeparator(proxiedConfig);
		config += "<http-proxy-user-pass>" + lineSeparator;
		config += username + lineSeparator;
		config += pass + lineSeparator;
		config += "</http-proxy-user-pass>" + lineSeparator;
		return config;
	}
	
	/**
	 * Appends a "<type>-proxy host port" directive; for example, an empty type with port 8080
	 * gives "http-proxy host 8080". A credentials block is added only when type is exactly
	 * lower-case "http" and both username and password are non-empty.
	 */
	public static String proxifyOvpnConfig (String openVpnConfig, String host, String port, String type, String username, String password) {
		String lineSeparator = CipherUtils.detectLineSeparator(openVpnConfig);
		if (type.isEmpty()) { type = "http"; }
		openVpnConfig += type.toLowerCase() + "-proxy " + host + " " + port + lineSeparator;
		if (type.equals("http") && !username.isEmpty() && !password.isEmpty())
			openVpnConfig = addProxyCredentials(openVpnConfig, username, password);
		Log.d("PrxMgr", "proxifyOvpnConfig: " + type.toLowerCase() + "-proxy " + host + " " + port);
		// Every literal "proto udp" becomes "proto tcp" whatever the proxy type; OpenVPN's
		// http-proxy only carries TCP tunnels.
		return openVpnConfig.replaceAll(Pattern.quote("proto udp"), "proto tcp");
	}
	
	/**
	 * Each listed proxy's config is built from the stored header, so the header should be set
	 * before lists arrive.
	 */
	private synchronized void addProxiedProfile (String host, String port, String type, String username, String password) {
		addNextProfile(proxifyOvpnConfig(configHeader, host, port, type, username, password));
	}
	
	public synchronized void addNextProfile (String profile) {
		Log.d("PrxMgr", "addNextProfile called ");
		// Caps the queue: once it holds 11 entries, the oldest (index 0) is dropped before adding,
		// so its size never exceeds 11.
		if (pendingProfiles.size() > 10) {
			Log.d("PrxMgr", "addNextProfile: too many profiles, remove zero index");
			pendingProfiles.remove(0);
		}
		pendingProfiles.add(profile);
	}
	
	/**
	 * Does nothing while a RotationTask is running. Otherwise, pending tasks on a live service
	 * thread are cancelled before the new one is posted, or a new thread is started if none is
	 * alive, for example after AUTH, CONNECTED or stopRotation quit it; a delay of 0 posts at
	 * once.
	 */
	void scheduleTryNextProfile(RotationRequest rotationRequest, int delay) {
		
		if (!busy) {
			// If thread is already running, just clear current calls and just use the same thread...
			if (serviceThread != null && serviceThread.isAlive()) {
				serviceHandler.removeCallbacksAndMessages(null);
			} else {
				serviceThread = new HandlerThread("ServiceHandlerThread");
				serviceThread.start();
				serviceHandler = new Handler(serviceThread.getLooper());
			}

			if (delay != 0) {
				serviceHandler.postDelayed(new RotationTask(rotationRequest), delay);
			} else {
				serviceHandler.post(new RotationTask(rotationRequest));
			}
		}
	}
	
	/**
	 * Each run makes one rotation attempt and, unless the service or queue is missing, reposts
	 * itself every retryDelayMs until the handler is cleared or quit; the request argument is not
	 * kept.
	 */
	private class RotationTask implements Runnable {
		/** Retrieve the next profile from the local queue and start it in a new VPN service... **/
		
		RotationTask(RotationRequest request) {
			// constructor has no logic!
		}
		
		@Override
		public void run() {
			/*
				This is the core routine for the rotation. It retrieves the next profile from the list,
				instructs the VPN service to stop and then replaces the vpn service with a
				new one (runs the profile)...
			 */
			
			// Set busy flag...
			busy = true;
			// Stays true when parsing or restarting throws, so a bad config is skipped and the
			// next one is tried after the delay.
			boolean scheduleNext = true; // assume success, we'll re-schedule self for next rotation
			Log.d("PrxMgr", "tryNextProfile called");
			if (vpnService == null) {
				Log.e("PrxMgr", "tryNextProfile: error, service is null! ");
				scheduleNext = false;
			} else {
				if (pendingProfiles == null || pendingProfiles.isEmpty()){
					Log.e("PrxMgr", "tryNextProfile: error, nextProfile is null or empty!");
					scheduleNext = false;
				} else {
					// proceed to update the configuration to try with next proxy
					ConfigParser cp = new ConfigParser();
					try {
						String newData;
						// Takes the newest entry under the same lock as addNextProfile, so a list
						// download on another thread can't interleave with the removal.
						synchronized (ProxyRotator.this) { newData = pendingProfiles.remove(pendingProfiles.size()-1); }
						cp.parseConfig(new StringReader(newData));
						VpnProfile vp = cp.convertProfile();
						vp.name = "Unseen Online VPN";
						// A validation error is turned into an exception, so the catch below skips
						// this profile before the old VPN is stopped.
						if (vp.checkError(vpnService.getApplicationContext()) != R.string.no_error_found){
							throw new RemoteException(vpnService.getString(vp.checkError(vpnService.getApplicationContext())));
						}
						vp.profileCreator = "com.bridario";
						
						// close the existing VPN connection...
						vpnService.stopVpn();
						vpnService.clearVpnState();
						vpnService.stopSelf();
						
						// queue list download if no proxies left to try (or nearly none left)...
						if (pendingProfiles.size() <= 1) {
							
							// stop other download jobs...
							if (downloadHandler != null)
								downloadHandler.removeCallbacksAndMessages(null);
							
							// run the list download directly on this thread...
							Log.d("PrxMgr", "tryNextProfile: initiate list download for more proxies");
							// The updater's constructor requests server URLs at once; run()
							// downloads only if every URL callback has already arrived and built
							// the downloader, otherwise it just logs.
							new ProxyListUpdater(ProxyRotator.this).run();
						} else {
							try {
								// Pauses one second between stopping the old service and starting
								// the new one; when the queue is nearly empty, the list download
								// above takes the place of this pause.
								Thread.sleep(1000);
							} catch (Exception ex) { ex.printStackTrace(); }
						}
						
						VpnStarter.start(vpnService, vp);
						
						ProfileSaver.save(vp, vpnService.getBaseContext(), "proxy-rotation");
						
						Log.d("PrxMgr", "tryNextProfile: VPN service restarted");
					} catch (Exception e) {
						Log.e("PrxMgr", "tryNextProfile: error parsing config or restarting service!");
						e.printStackTrace();
					}
				}
			}
			// Only re-schedule if there is a serviceHandler available (read once: updateState may clear it)...
			Handler handler = serviceHandler;
			// A null handler (after AUTH or CONNECTED), a missing service or an empty queue ends
			// the cycle; otherwise the next attempt follows retryDelayMs later.
			if (handler != null && scheduleNext) {
				handler.postDelayed(this, retryDelayMs);
				Log.d("PrxMgr", "tryNextProfile: scheduled next run");
			} else {
				Log.d("PrxMgr", "tryNextProfile: not scheduling next run");
			}
			
			busy = false;
		}
	}
	
	/**
	 * The constructor asks MainServerManager for every main server URL and, once all have
	 * answered, builds a FileDownloader over them. run() performs the download, and the callback
	 * queues one profile per proxy. Download failures and parse errors schedule another attempt
	 * three minutes later.
	 */
	static class ProxyListUpdater implements DownloadFailureListener, Runnable {
		/*
			This class fetches a list of proxy servers and adds them to the local profile queue.
		 */
		
		private ProxyUpdateCallback downloadCallback;
		private FileDownloader download;
		private ProxyRotator owner;
		/**
		 * Index of the first main server queried; result indexes are shifted down by it before
		 * being stored.
		 */
		int downloadOffset = 0;
		
		
		ProxyListUpdater(ProxyRotator owner) {
			this.owner = owner;
			requestProxyLists();
		}
		
		private void requestProxyLists() {
			List<String> servers = new ArrayList<>();
			// One slot per queried server, pre-filled with empty strings so results can be set by
			// index in any order. For example, 4 servers and offset 1 give 3 slots, and server 2
			// lands in slot 1. An empty URL leaves its slot empty, and with no servers no callback
			// fires and no download starts.
			int serverCount = MainServerManager.getInstance().getServerCount() - downloadOffset;
			for (int i = 0; i < serverCount; i++) { servers.add(""); }
			final boolean useProxyForDownload = FlagConfig.getInstance().getFlag("use_proxy_for_downloads", false, SysInfo.getCachedCountryCode());
			// Registered proxies are handed to the downloader only when this flag is on for the
			// cached country.
			final List<ProxyServer> proxyList = useProxyForDownload
					? FileDownloader.ProxyRegistry.getInstance().getProxies()
					: new ArrayList<>();
			
			MainServerManager.ServerCallback callback = new MainServerManager.ServerCallback() {
				private int remaining = serverCount;
				@Override
				public void onResult(String url, int index) {
					int left;
					// Results may arrive on other threads, so the countdown and the slot write
					// lock on the list; only the last result starts the download.
					synchronized (servers) {
						left = --remaining;
						if (!url.isEmpty()) {
							index -= downloadOffset;
							servers.set(index, url + FirebaseRemoteConfig.getInstance().getString("url_path_proxy_v3"));
						}
					}
					if (left == 0) {
						startDownload(servers, proxyList);
					}
				}
			};
			for (int i = downloadOffset; i < MainServerManager.getInstance().getServerCount(); i++) {
				MainServerManager.getInstance().getMainServerUrl(i, callback);
			}
		}
		
		private void startDownload(List<String> servers, List<ProxyServer> proxies) {
			// The downloader is only built here; the transfer happens when run() is called, and
			// failures come back through onFailure.
			download = new FileDownloader(servers,this);
			downloadCallback = new ProxyUpdateCallback(download, this);
			download.setCallback(downloadCallback, null);
			download.addProxies(proxies);
		}
		
		class ProxyUpdateCallback extends DownloadCallback {
			
			ProxyListUpdater updater;
			
			ProxyUpdateCallback (FileDownloader download, ProxyListUpdater updater) {
				super(download);
				this.updater = updater;
			}
			
			@Override
			public void run() {
				try {
					Log.d("PrxMgr", "ProxyUpdateDownloadCallback.run() ");
					// The payload is plain or encrypted JSON depending on a boolean resource;
					// either way it must be an object with a "proxies" array.
					byte[] servers = downloader.getData();
					String serversDecrypt =
							(!StringResources.getInstance().getBoolean("json_encryption_v3")) ?
									(new String(servers)) :
									(CipherUtils.decrypt("YOUR_JSON_DECRYPTION_KEY", servers));
					JSONArray proxies = new JSONObject(serversDecrypt).getJSONArray("proxies");
					for (int i = 0; i < proxies.length(); i++) {
						ProxyServer proxy = ProxyServer.fromJson(proxies.getJSONObject(i));
						// Entries that fail to parse are skipped. Each valid proxy goes into the
						// shared registry, which later list downloads may route through, and is
						// queued as a config, with credentials passed only for http proxies.
						if (proxy != null) {
							FileDownloader.ProxyRegistry.getInstance().addProxy(proxy);
							if (proxy.getType().equals("http")) {
								updater.owner.addProxiedProfile(proxy.getHost(), proxy.getPort(), proxy.getType(), proxy.getUsername(), proxy.getPassword());
							} else {
								updater.owner.addProxiedProfile(proxy.getHost(), proxy.getPort(), proxy.getType(), "", "");
							}
						}
					}
				} catch (Exception e) {
					Log.d("PrxMgr", "ProxyUpdateDownloadCallback.run() - EXCEPTION! (JSON or Decryption");
					e.printStackTrace();
					// Any parse or decryption error, even after some proxies were queued,
					// schedules a fresh list fetch.
					updater.owner.scheduleNextUpdate();
				}
			}
		}
		
		@Override
		public void onFailure(String url, String cause) {
			Log.e("PrxMgr", "onDownloadFailed: " + cause + "URL: " + url);
			owner.scheduleNextUpdate();
		}
		
		@Override
		public void run() {
			// download stays null until all server URL callbacks have arrived, so an early run
			// only logs.
			if (download != null) {
				download.run();
			} else {
				Log.e("PrxMgr", "run: mDownload is Null!");
			}
		}
	}
	
	/**
	 * Reuses a live download thread or starts one, drops queued updaters and posts a new one three
	 * minutes ahead. The new updater's constructor still requests server URLs at once; only its
	 * run() waits.
	 */
	void scheduleNextUpdate() {
		Log.d("PrxMgr", "scheduleNextUpdate called");
		
		// If thread is already running, just use the same thread...
		if (downloadThread == null || !downloadThread.isAlive()) {
			downloadThread = new HandlerThread("ProxyDownloadThread");
			downloadThread.start();
			downloadHandler = new Handler(downloadThread.getLooper());
		}
		// Clear any tasks added in the last run (just in case) then schedule the list updater...
		downloadHandler.removeCallbacksAndMessages(null);
		downloadHandler.postDelayed(new ProxyListUpdater(this), 3 * DateUtils.MINUTE_IN_MILLIS);
	}
	
	public synchronized void setConfigHeader(String configHeader) {
		this.configHeader = configHeader;
	}
	
	public void setRotateProxies(boolean rotateProxies) {
		this.rotateProxies = rotateProxies;
	}
	
	public void setVpnService(OpenVPNService vpnService) {
		this.vpnService = vpnService;
	}
	
	public void setProfileTag(String profileTag) {
		this.profileTag = profileTag;
	}
	
	@Override
	public void setConnectedVPN(String uuid) {
		// No tracking of the connected VPN is needed here
	}
	
	@Override
	public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
		// A CONNECTRETRY whose message contains "407", the HTTP status for proxy authentication
		// required, doesn't rotate. A failed PINGCHECK rotates regardless of level, but only when
		// waitForPingResult is set.
		if ((level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET && (state.equals("CONNECTRETRY") && !logmessage.contains("407"))) || (state.equals("PINGCHECK") && logmessage.startsWith("FAILED") && waitForPingResult)) {
			if (rotateProxies) {
				Log.d("PrxMgr", "updateState: CONNECTRETRY, trying next profile...");
				rotateProfile(null);
			} else {
				Log.d("PrxMgr", "updateState: CONNECTRETRY, but rotateProxies is disabled!");
			}
		} else if (state.equals("AUTH") || state.equals("CONNECTED")) {
			// Once authentication starts or the tunnel is up, pending rotations are cancelled, the
			// thread quits and serviceHandler is nulled so a running task won't repost itself.
			if (serviceThread != null && serviceThread.isAlive()) {
				if (serviceHandler != null) serviceHandler.removeCallbacksAndMessages(null);
				serviceThread.quit();
				serviceHandler = null;
			}
		}
	}
	
	/**
	 * Starts an attempt at once; the request is passed through but RotationTask doesn't use it.
	 */
	public synchronized void rotateProfile(RotationRequest request) {
		scheduleTryNextProfile(request, 0);
	}
	
	/**
	 * Unlike updateState, this leaves serviceHandler set; a later scheduleTryNextProfile sees the
	 * dead thread and starts a new one.
	 */
	public void stopRotation() {
		setRotateProxies(false);
		if (serviceThread != null && serviceThread.isAlive()) {
			if (serviceHandler != null) { serviceHandler.removeCallbacksAndMessages(null); }
			serviceThread.quit();
		}
	}
	
	/**
	 * Returns the result of quitting the download thread, or false if none is alive.
	 */
	synchronized boolean stopUpdates() {
		if (downloadThread != null && downloadThread.isAlive()) {
			downloadHandler.removeCallbacksAndMessages(null);
			return downloadThread.quit();
		} else {
			return false;
		}
	}
	
}
