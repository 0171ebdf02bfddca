/*
 * Shows the stored VPN profiles and drives connecting, disconnecting, retrying and switching
 * between regular and VIP servers from one connect button. Server lists are preference strings
 * split into whitespace-separated tokens, seven per server, held in the static apiServerList,
 * which refreshServers rebuilds and ProfileLoadTask compares against the stored profile count. A
 * connection runs connectRandomServer, then connectProfile, then startVpnConnection, and ends in
 * ConnectTask, which saves the profile and starts LaunchVPN with its UUID. Status callbacks count
 * reconnects, and on the third in a row checkConnection stops the tunnel and either offers a retry
 * dialog or clears the cached list and reloads it through loadProtocolConfig off the UI thread.
 * Most state is static and shared with MainActivity and SplashActivity, so MainActivity.instance
 * and its static views must exist before these methods run.
 */
package app.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.zalvedor.Ads.SplashActivity;
import com.zalvedor.LaunchVPN;
import com.zalvedor.R;
import com.zalvedor.activities.ConfigConverter;
import com.zalvedor.activities.FileSelect;
import com.zalvedor.activities.MainActivity;
import com.zalvedor.activities.VPNPreferences;
import com.zalvedor.core.ConnectionInfo;
import com.zalvedor.core.ICSOpenVPNApplication;
import com.zalvedor.core.IVpnService;
import com.zalvedor.core.OpenVPNService;
import com.zalvedor.core.ProfileManager;
import com.zalvedor.core.VpnStatus;

import app.ads.AdManager;
import resources.VpnProfile;

import java.net.URL;
import java.util.Collection;
import java.util.Comparator;
import java.util.Random;
import java.util.TreeSet;

import preferences.AppPreferences;

/**
 * Registers itself with VpnStatus in onCreate and unregisters in onDestroy, so onStatusChanged
 * sees every state change in between. The static instance field points at the most recently
 * created fragment.
 */
public class ProfileListFragment extends ListFragment implements VpnStatus.StatusListener {
   /**
    * Cleared by ConnectTask before it starts LaunchVPN.
    */
   public static String shortcutProfile = "";
   /**
    * Adapter position of the last randomly chosen profile, -1 before the first pick.
    * connectRandomServer avoids drawing it again when more than one profile exists.
    */
   public static int selectedIndex = -1;
   /**
    * Reset to -1 whenever a connection is started or stopped here.
    */
   public static int pendingIndex = -1;
   /**
    * Flat token array of the server config. Each server takes seven tokens, so 21 tokens means 3
    * servers. It stays null until a nonempty config has been split.
    */
   public static String[] apiServerList;
   /**
    * Tokens of the stored server list for the current server type, rebuilt on each call to
    * startVpnConnection.
    */
   public static String[] serverIpList;
   /**
    * Set false by refreshServers and true once ProfileLoadTask has loaded profiles or found no
    * config. onResume auto-connects only when it is true.
    */
   public static boolean configFetched;
   /**
    * True selects the regular list keys (serverIPUDP), false selects the VIP keys
    * (serverIPUDPVIP). Only toggleServerType flips it.
    */
   public static boolean regularServer = true;
   public static boolean configLoaded;
   public static boolean refreshNeeded;
   public static boolean showProfiles = true;
   /**
    * When set, a stop through connectProfile(profile, false) is followed at once by a new
    * connection to the same profile.
    */
   public static boolean reconnectPending;
   /**
    * Set by ConnectTask and cleared in the stop path of connectProfile.
    */
   public static boolean connectInProgress;
   public static boolean vpnRunning;
   /**
    * Makes ProfileLoadTask clear every profile before it runs and lets it rebuild apiServerList.
    */
   public static boolean needsReload;
   /**
    * True from startVpnConnection until the stop path of connectProfile clears it.
    */
   public static boolean connecting;
   /**
    * Set when the server list is refreshed while the status message reads Connected.
    */
   public static boolean serverChanged;
   public static ProfileListFragment instance;
   /**
    * Binder proxy to the VPN service. It is null until onServiceConnected and again after
    * onServiceDisconnected, so every stop call checks it first.
    */
   public static IVpnService vpnService;
   static boolean autoConnect;
   static boolean disconnecting;
   /**
    * Once set, a later VIP retry needs only one prior attempt instead of two to pass the gate in
    * retryConnect.
    */
   static boolean vipFailed;
   /**
    * Passes the failover flag from fetchVipConfig to ConfigFetchTask, which takes no parameters of
    * its own.
    */
   static boolean useVipFallback;
   /**
    * The ad dialog from showAdDialog, kept so retryConnect can dismiss it.
    */
   AlertDialog dialog;
   /**
    * Created in onCreate on the creating thread's looper. retryConnect uses it to re-enable the
    * connect button after a delay.
    */
   Handler handler = null;
   public ImageButton connectButton = null;
   String pendingServer = "";
   /**
    * Attempt counter for the VIP gate in retryConnect. It is reset to 0 whenever a retry goes
    * through.
    */
   public int retryCount = 0;
   /**
    * Third token of the other server type's list, passed to resolveServer. It keeps its old value
    * when that list has fewer than three tokens.
    */
   String serverIp = "";
   AppPreferences manager = AppPreferences.getInstance();
   boolean busy = false;
   /**
    * Blocks checkConnection from re-entering while a config reload runs. The UI callback at the
    * end of loadProtocolConfig clears it.
    */
   boolean checkingConnection = false;
   boolean serverTypeChanged = false;
   /**
    * Consecutive RECONNECTING states. Reaching 2 makes the next one call checkConnection.
    */
   int reconnectCount = 0;
   /**
    * 0 means the next failed check shows the retry dialog, and 1 means it reloads the config
    * instead.
    */
   int failCount = 0;
   /**
    * The profile last opened in the editor. It is removed from the adapter when the editor returns
    * resultCode 1.
    */
   protected VpnProfile selectedProfile = null;
   private ArrayAdapter<VpnProfile> profileAdapter;
   /**
    * Bound in onResume and in the stop path of connectProfile, and unbound in onPause. The proxy
    * arrives asynchronously in onServiceConnected, not during bindService.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
         ProfileListFragment.vpnService = IVpnService.Stub.asInterface(service);
      }

      public void onServiceDisconnected(ComponentName arg0) {
         ProfileListFragment.vpnService = null;
      }
   };

   /**
    * Persists the new profile through the manager first, then appends it to the adapter.
    * ArrayAdapter.add places it at the end, not in sorted position, until the next loadProfiles.
    */
   private void addProfile(VpnProfile profile) {
      this.getProfileManager().addProfile(profile);
      this.getProfileManager().saveProfileList(MainActivity.instance);
      this.getProfileManager().saveProfile(MainActivity.instance, profile);
      this.profileAdapter.add(profile);
   }

   /**
    * Keeps the profile in selectedProfile so a removal result can find it. The extra name is built
    * from the package name, and the result comes back to onActivityResult as request 92.
    */
   private void editProfile(VpnProfile profile) {
      this.selectedProfile = profile;
      Intent startLW = new Intent(MainActivity.instance, VPNPreferences.class);
      String startTag = MainActivity.instance.getPackageName() + ".profileUUID";
      startLW.putExtra(startTag, profile.getUuid().toString());
      this.startActivityForResult(startLW, 92);
      // Passing 0 for both animations switches off the activity transition.
      MainActivity.instance.overridePendingTransition(0, 0);
   }

   /**
    * A null profile asks for a name for a new blank profile. A non-null profile asks for the name
    * of a duplicate and prefills the copy-of name. The dialog is skipped when
    * MainActivity.instance is null.
    */
   private void showAddProfileDialog(VpnProfile profile) {
      Context context = MainActivity.instance;
      if (context != null) {
         final EditText entry = new EditText(context);
         entry.setSingleLine();
         AlertDialog.Builder builder = new AlertDialog.Builder(context);
         if (profile == null) {
            builder.setTitle(R.string.menu_add_profile);
         } else {
            builder.setTitle(context.getString(R.string.duplicate_profile_title, profile.name));
            entry.setText(this.getString(R.string.copy_of_profile, profile.name));
         }

         builder.setMessage(R.string.add_profile_name_prompt);
         builder.setView(entry);
         // The neutral button abandons the name entry and goes to file import instead.
         builder.setNeutralButton(R.string.menu_import_short, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               ProfileListFragment.this.tryImport();
            }
         });
         // A separately named final reference lets the OK listener reach the argument while the
         // listener declares its own local named profile.
         final VpnProfile originalProfile = profile;
         builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               String name = entry.getText().toString();
               // Names must be unique. A taken name only shows a toast, and the dialog closes
               // without adding anything.
               if (ProfileListFragment.this.getProfileManager().getProfileByName(name) == null) {
                  VpnProfile profile;
                  if (originalProfile != null) {
                     profile = originalProfile.copy(name);
                  } else {
                     profile = new VpnProfile(name);
                  }

                  ProfileListFragment.this.addProfile(profile);
                  // The new profile is saved before the editor opens, so the editor can look it up
                  // by UUID.
                  ProfileListFragment.this.editProfile(profile);
               } else {
                  Toast.makeText(MainActivity.instance, R.string.duplicate_profile_name, Toast.LENGTH_LONG).show();
               }

            }
         });
         builder.setNegativeButton(android.R.string.cancel, null);
         builder.create().show();
      }

   }

   /**
    * Stops the tunnel if the service is bound, clears MainActivity's ready and running flags,
    * finishes the task and ends the process.
    */
   public static void restartApp() {
      if (vpnService != null) {
         try {
            vpnService.stopVPN(false);
            // The cause is recorded only after stopVPN returns. If it throws, the cause is left
            // unchanged.
            MainActivity.disconnectCause = "restartApp";
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }

      MainActivity.configReady = false;
      MainActivity.isRunning = false;
      MainActivity.instance.finish();
      MainActivity.instance.finishAndRemoveTask();
      System.exit(0);
      android.os.Process.killProcess(android.os.Process.myPid());
   }

   /**
    * Writes fixed credentials to MainActivity.prefs with a synchronous commit, then copies them
    * into each listed profile. The loop is bounded by the manager's profile count but reads the
    * adapter by position, so the adapter must hold at least that many items.
    */
   public void applyCredentials() {
      SharedPreferences.Editor editor = MainActivity.prefs.edit();
      editor.putString("user", "test");
      editor.putString("pass", "PASSWORD_PLACEHOLDER");
      editor.commit();
      Collection<VpnProfile> vpnList = this.getProfileManager().getProfiles();

      for(int i = 0; i < vpnList.size(); ++i) {
         VpnProfile profile = (VpnProfile)this.getListAdapter().getItem(i);
         profile.username = MainActivity.prefs.getString("user", "");
         profile.password = MainActivity.prefs.getString("pass", "");
         // Each call starts the preferences screen as request 92 for that profile.
         this.editProfile(profile);
      }

   }

   /**
    * Picks a random adapter position, different from the previous pick unless only one profile
    * exists, and connects to it. With no active network it only sets a status message and a toast.
    * With an empty adapter nextInt(0) throws IllegalArgumentException, and the inner catch
    * disables the button and refreshes with randomIfDisconnected true, so another attempt runs two
    * seconds later. The outer catch swallows any other failure.
    */
   public void connectRandomServer() {
      try {
         // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
         ConnectivityManager connectivityManager = (ConnectivityManager)this.getActivity().getSystemService("connectivity");
         NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
         if (activeNetInfo == null) {
            MainActivity.statusMessage = "No internet connection!";
            Toast.makeText(MainActivity.instance, "No internet connection!", Toast.LENGTH_SHORT).show();
            return;
         }

         activeNetInfo.getType();
         // The button switches to the disconnect image before the tunnel exists.
         this.connectButton.setBackground(MainActivity.instance.getResources().getDrawable(R.drawable.disconnect));

         try {
            int randomInt;
            // Example: with 3 profiles and selectedIndex 1, draws repeat until 0 or 2 comes up.
            // With 1 profile the loop exits on the first draw even if it matches.
            do {
               randomInt = (new Random()).nextInt(this.getListAdapter().getCount()) % this.getListAdapter().getCount();
            } while(randomInt == selectedIndex && this.getListAdapter().getCount() != 1);

            selectedIndex = randomInt;
            pendingIndex = -1;
            this.connectProfile((VpnProfile)this.getListAdapter().getItem(selectedIndex), true);
         } catch (Exception e) {
            this.connectButton.setClickable(false);
            this.refreshServers(false, true);
            MainActivity.statusView.setText("Please wait...");
         }
      } catch (Exception e) {
      }

   }

   /**
    * With connect true it hands off to startVpnConnection. With connect false it binds the
    * service, marks the profile manager disconnected, and stops the tunnel if a proxy is already
    * bound. It then starts a new connection if reconnectPending is set.
    */
   private void connectProfile(VpnProfile profile, boolean connect) throws RemoteException {
      if (connect) {
         this.startVpnConnection(profile, connect);
      } else {
         MainActivity.statusMessage = "Not connected";
         Intent serviceIntent = new Intent(MainActivity.instance, OpenVPNService.class);
         serviceIntent.setAction("com.zalvedor.START_SERVICE");
         MainActivity.instance.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
         ProfileManager.markDisconnected(MainActivity.instance);
         if (vpnService != null) {
            connectInProgress = false;
            pendingIndex = -1;
            vpnService.stopVPN(false);
            MainActivity.disconnectCause = "startVPN";
            connecting = false;
         }

         // The flag is cleared before the recursive call, so the reconnect happens once.
         if (reconnectPending) {
            reconnectPending = false;
            this.connectProfile(profile, true);
         }

      }
   }

   /**
    * First checks the requested location. If it differs from the saved one, it stops and refreshes
    * the list without connecting, because refreshServers is called with randomIfDisconnected
    * false. Otherwise it reloads the server tokens, applies credentials, shows the wait status and
    * starts ConnectTask. Any failure in the location step sets "Not connected" and returns.
    */
   private void startVpnConnection(VpnProfile profile, boolean connect) {
      try {
         String savedLocation = MainActivity.prefs.getString("locationParams", "");
         SharedPreferences.Editor editor = MainActivity.prefs.edit();
         // The new location is stored before the comparison, but it is compared against
         // savedLocation read earlier. Example: saved "" and new "x" stop and refresh. On the next
         // call the saved value is "x", so the connection proceeds.
         if (connect && MainActivity.locationParams.length() > 0) {
            editor.putString("locationParams", MainActivity.locationParams);
            editor.commit();
            // A changed location needs a fresh server list before connecting
            if (savedLocation.length() == 0 || !MainActivity.locationParams.equals(savedLocation)) {
               this.connectProfile(profile, false);
               this.refreshServers(false, false);
               return;
            }
         }
      } catch (Exception e) {
         MainActivity.statusMessage = "Not connected";
         return;
      }

      try {
         if (regularServer) {
            // Splits on runs of whitespace, so newlines and repeated spaces between tokens do not
            // produce empty entries.
            serverIpList = ICSOpenVPNApplication.preferences.getString("serverIPUDP", "").split("\\s+");
         } else {
            serverIpList = ICSOpenVPNApplication.preferences.getString("serverIPUDPVIP", "").split("\\s+");
         }

         this.applyCredentials();
         MainActivity.statusView.setText("Please wait...");
         MainActivity.statusMessage = "Please wait...";
         // Stays true until the stop path of connectProfile clears it.
         connecting = true;
         (new ProfileListFragment.ConnectTask(profile, MainActivity.instance)).execute();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The OK button starts a rewarded ad with the primary unit but does not close the dialog. The
    * dialog is kept in the field so retryConnect can dismiss it.
    */
   private void showAdDialog() {
      ViewGroup root = this.getActivity().findViewById(android.R.id.content);
      // Passing the content root with attachToRoot false resolves the layout parameters without
      // attaching the view.
      View adLayout = LayoutInflater.from(this.getActivity()).inflate(R.layout.ad_dialog, root, false);
      adLayout.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            ICSOpenVPNApplication.adManager.showRewardedAd(MainActivity.instance, AdManager.primaryRewardedUnit, 0);
         }
      });
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setView(adLayout);
      this.dialog = builder.create();
      this.dialog.show();
   }

   /**
    * Removes adapter item 0 each time and rebuilds the adapter so that position 0 refers to a
    * remaining profile. The loop ends only when the manager reports no profiles, so every
    * removeProfile call must shrink that collection.
    */
   public void clearProfiles() {
      while(this.getProfileManager().getProfiles().size() > 0) {
         VpnProfile profile = (VpnProfile)this.getListAdapter().getItem(0);
         this.getProfileManager().removeProfile(MainActivity.instance, profile);
         this.loadProfiles();
      }

   }

   /**
    * MainActivity.disconnectCause records who asked for the disconnect. disconnecting is true only
    * while stopVPN runs.
    */
   public void disconnect(String from) {
      MainActivity.disconnectCause = from;
      disconnecting = true;
      if (vpnService != null) {
         try {
            vpnService.stopVPN(false);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }

      disconnecting = false;
      // Clears autoConnect and vpnRunning and restores the connect image whether or not the
      // service was bound.
      autoConnect = false;
      vpnRunning = false;
      this.connectButton.setBackground(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
   }

   /**
    * Stores the flag in a static field and runs ConfigFetchTask, which reloads the config in the
    * background and may reconnect in onPostExecute.
    */
   public void fetchVipConfig(final boolean failover) {
      useVipFallback = failover;
      (new ConfigFetchTask()).execute();
   }

   /**
    * P3 always yields one entry of seven tokens pointing at the loopback address and
    * MainActivity.freePort, which counts as exactly one server entry. Other protocols use the
    * stored list for the current server type.
    */
   public String getServerConfig(int num) {
      String serverConfig = "";
      // The protocol is read from MainActivity.prefs. When no list is stored for the current type,
      // the result is empty, and callers treat that as no servers.
      if (!MainActivity.prefs.getString("currentProto", "").equals("P3")) {
         serverConfig = regularServer ? MainActivity.prefs.getString("serverIPUDP", "") : MainActivity.prefs.getString("serverIPUDPVIP", "");
      } else {
         serverConfig = "01-GER-234 GE 127.0.0.1 tcp " + MainActivity.freePort + " 0.0.0.0 0\n";
      }

      return serverConfig;
   }

   /**
    * Looked up through MainActivity.instance on every call, so it needs that activity to exist.
    */
   private ProfileManager getProfileManager() {
      return ProfileManager.getInstance(MainActivity.instance);
   }

   /**
    * Runs on the third consecutive reconnect and stops the tunnel first. The first failure
    * (failCount 0) sets failCount to 1 and shows a retry dialog. The next failure resets both
    * counters, then either reloads the server config when ping succeeds or only shows a toast when
    * it fails. Example: failCount 0 leads to the dialog and failCount 1. The following call leads
    * to the reload and failCount 0.
    */
   void checkConnection() {
      if (!this.checkingConnection) {
         // Records the state at failure time for SplashActivity.
         SplashActivity.lastVpnState = VpnStatus.currentState;
         // The editor is created up front but committed only in the reload branches.
         SharedPreferences.Editor editor = MainActivity.prefs.edit();
         if (vpnService != null) {
            try {
               vpnService.stopVPN(false);
               MainActivity.disconnectCause = "statusChecker";
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }

         if (this.failCount <= 0) {
            this.failCount++;
            this.reconnectCount = 0;
            // Dialogs and toasts are posted to the UI thread whatever thread delivered the status.
            MainActivity.instance.runOnUiThread(new Runnable() {
               public void run() {
                  Toast.makeText(MainActivity.instance, "Something went wrong, please try again...", Toast.LENGTH_LONG).show();
                  View dialogLayout = LayoutInflater.from(MainActivity.instance).inflate(R.layout.custom_dialog, null);
                  AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
                  builder.setView(dialogLayout);
                  ImageView dialogIcon = dialogLayout.findViewById(R.id.icon);
                  LinearLayout dialogBackground = dialogLayout.findViewById(R.id.dialog_background);
                  dialogIcon.setBackground(MainActivity.instance.getDrawable(android.R.drawable.ic_dialog_alert));
                  dialogBackground.setBackground(MainActivity.instance.getDrawable(R.drawable.dilog_bg));
                  ImageView cancelBtn = dialogLayout.findViewById(R.id.cancel_button);
                  Button tryAgainButton = dialogLayout.findViewById(R.id.buttonOk);
                  tryAgainButton.setBackground(MainActivity.instance.getDrawable(R.drawable.button_background));
                  TextView title = dialogLayout.findViewById(R.id.hourText);
                  TextView msg = dialogLayout.findViewById(R.id.hour_message);
                  final AlertDialog dialog = builder.create();
                  // It cannot be dismissed by back or outside taps, only by its cancel icon or Try
                  // Again.
                  dialog.setCancelable(false);
                  dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                  title.setText("Connection Failed!");
                  title.setTextColor(Color.WHITE);
                  msg.setText("");
                  tryAgainButton.setText("Try Again");
                  dialog.show();
                  // When free-time mode is on, a failed connection also hides the free-time panel
                  // and stops its timer.
                  if (ICSOpenVPNApplication.preferences.getString("freetimeEnable", "false").equals("true")) {
                     MainActivity.freeTimeLayout.setVisibility(View.INVISIBLE);
                     MainActivity.freeTimeCounter.stopTimer();
                  }

                  cancelBtn.setOnClickListener(new View.OnClickListener() {
                     public void onClick(View v) {
                        dialog.dismiss();
                     }
                  });
                  tryAgainButton.setOnClickListener(new View.OnClickListener() {
                     public void onClick(View v) {
                        ProfileListFragment.this.retryConnect();
                        dialog.dismiss();
                     }
                  });
               }
            });
         } else {
            this.reconnectCount = 0;
            this.failCount = 0;
            if (this.isPingOk()) {
               // Stays set until loadProtocolConfig's UI callback clears it. In the meantime
               // further checks return immediately.
               this.checkingConnection = true;
               if (!ICSOpenVPNApplication.preferences.getString("currentProto", "").equals("P3")) {
                  // Emptying the cached data and the current list makes loadProtocolConfig fetch a
                  // fresh list, because its branches refetch when the list lacks the protocol.
                  editor.putString("apiData", "");
                  if (regularServer) {
                     editor.putString("serverIPUDP", "");
                  } else {
                     editor.putString("serverIPUDPVIP", "");
                  }

                  editor.commit();
                  MainActivity.instance.runOnUiThread(new Runnable() {
                     public void run() {
                        MainActivity.statusView.setText("Updating config...");
                     }
                  });
                  // The failover flag is false, so loadProtocolConfig reuses the stored protocol
                  // when one is set. ConfigFetchTask reads regularServer when it runs.
                  this.fetchVipConfig(false);
               } else {
                  // For P3 the SSH-related keys are emptied and the app restarts, so no background
                  // reload is started.
                  editor.putString("serverIPSW", "");
                  editor.putString("serverPortSW", "");
                  editor.putString("serverIPSSH", "");
                  editor.commit();
                  restartApp();
               }
            } else {
               MainActivity.instance.runOnUiThread(new Runnable() {
                  public void run() {
                     Toast.makeText(MainActivity.instance, "Something went wrong, please check your internet connection and try again.", Toast.LENGTH_LONG).show();
                  }
               });
            }
         }
      }
   }

   /**
    * Regular servers pass retryConnect's gate at once. VIP servers go through the ad dialog first.
    */
   void connectOrRetry() {
      if (regularServer) {
         this.retryConnect();
      } else {
         this.showAdDialog();
      }

   }

   /**
    * Runs off the UI thread, from ConfigFetchTask or AsyncTask.execute, and stores resolved server
    * strings in preferences by protocol: P1 in serverIPSS, P3 in serverIPSSH, and the others in
    * serverIPUDP or serverIPUDPVIP. With proto_request on, it reuses the stored protocol or, in
    * failover mode, asks for one. With it off, it uses the default protocol code. Both paths set
    * configReady and post a list refresh.
    */
   public void loadProtocolConfig(boolean isRegular, final boolean failover) {
      SharedPreferences appPrefs = ICSOpenVPNApplication.preferences;
      String protoCode = "";
      // The comma lists are indexed by protocol: 0 for P3, 1 for P5, 2 for P7, 3 for P8 and 4 for
      // P1. A list with too few entries throws on the missing index.
      SplashActivity.gitFilenames = appPrefs.getString("all_proto_git_filename_list", "").split(",");
      SplashActivity.protoRequest = ICSOpenVPNApplication.preferences.getBoolean("proto_request", true);
      SplashActivity.gitFilenames = ICSOpenVPNApplication.preferences.getString("all_proto_git_filename_list", "").split(",");
      SplashActivity.failoverIps = ICSOpenVPNApplication.preferences.getString("all_proto_failover_IP_list", "").split(",");
      SplashActivity.gitLink = ICSOpenVPNApplication.preferences.getString("all_proto_failover_git_link", "");
      // The address comes from the other type's list. A regular load reads the VIP list, and a VIP
      // load reads the regular list. Example: "a b c d" gives serverIp "c".
      if (isRegular) {
         String[] serverParts = ICSOpenVPNApplication.preferences.getString("serverIPUDPVIP", "").replaceAll("\\n", "").split("\\s+");
         if (serverParts.length > 2) {
            this.serverIp = serverParts[2];
         }
      } else {
         String[] serverParts = ICSOpenVPNApplication.preferences.getString("serverIPUDP", "").replaceAll("\\n", "").split("\\s+");
         if (serverParts.length > 2) {
            this.serverIp = serverParts[2];
         }
      }

      if (SplashActivity.protoRequest) {
         String githubFileName = ICSOpenVPNApplication.preferences.getString("defult_failover_git_filename", "");
         String failoverIp = ICSOpenVPNApplication.preferences.getString("deffult_failover_IP", "");
         // The stored protocol is reused only when one is set and failover was not requested.
         // Otherwise the else branch asks for a protocol.
         if (ICSOpenVPNApplication.preferences.getString("currentProto", "").length() != 0 && !failover) {
            SplashActivity.currentProto = ICSOpenVPNApplication.preferences.getString("currentProto", "");
            if (SplashActivity.currentProto.equals("P1")) {
               String gitFilename = SplashActivity.gitFilenames[4];
               String ip = SplashActivity.failoverIps[4];
               // The P1 entry is fetched only while its key is empty, but udpMode is set to false
               // either way.
               if (ICSOpenVPNApplication.preferences.getString("serverIPSS", "").length() == 0) {
                  String serverConfig = SplashActivity.resolveServer("1", SplashActivity.gitLink + gitFilename, ip, this.serverIp);
                  MainActivity.prefsEditor.putString("serverIPSS", serverConfig);
               }

               MainActivity.prefsEditor.putString("udpMode", "false");
               MainActivity.prefsEditor.commit();
            } else if (SplashActivity.currentProto.equals("P3")) {
               // P3 writes its entry and udpMode only while serverIPSSH is empty. An existing
               // entry leaves every key untouched.
               if (ICSOpenVPNApplication.preferences.getString("serverIPSSH", "").length() == 0) {
                  String gitFilename = SplashActivity.gitFilenames[0];
                  String ip = SplashActivity.failoverIps[0];
                  if (ICSOpenVPNApplication.preferences.getString("serverIPSSH", "").length() == 0) {
                     String serverConfig = SplashActivity.resolveServer("3", SplashActivity.gitLink + gitFilename, ip, this.serverIp);
                     MainActivity.prefsEditor.putString("serverIPSSH", serverConfig);
                  }

                  MainActivity.prefsEditor.putString("udpMode", "false");
                  MainActivity.prefsEditor.commit();
               }
            } else if (!ICSOpenVPNApplication.preferences.getString("serverIPUDP", "").contains(SplashActivity.currentProto) && isRegular || !ICSOpenVPNApplication.preferences.getString("serverIPUDPVIP", "").contains(SplashActivity.currentProto) && !isRegular) {
               // An unrecognised protocol keeps protoCode empty and the default file name and
               // failover address read above.
               if (SplashActivity.currentProto.equals("P5")) {
                  githubFileName = SplashActivity.gitFilenames[1];
                  failoverIp = SplashActivity.failoverIps[1];
                  protoCode = "5";
               } else if (SplashActivity.currentProto.equals("P7")) {
                  githubFileName = SplashActivity.gitFilenames[2];
                  failoverIp = SplashActivity.failoverIps[2];
                  protoCode = "7";
               } else if (SplashActivity.currentProto.equals("P8")) {
                  githubFileName = SplashActivity.gitFilenames[3];
                  failoverIp = SplashActivity.failoverIps[3];
                  protoCode = "8";
               }

               String serverConfig = SplashActivity.resolveServer(protoCode, SplashActivity.gitLink + githubFileName, failoverIp, this.serverIp);
               if (isRegular) {
                  MainActivity.prefsEditor.putString("serverIPUDP", serverConfig);
               } else {
                  MainActivity.prefsEditor.putString("serverIPUDPVIP", serverConfig);
               }

               MainActivity.prefsEditor.putString("udpMode", "true");
               MainActivity.prefsEditor.commit();
            }
         } else {
            // The reply's first token names the protocol. A reply of more than two space-separated
            // tokens is stored as a list under that protocol. Anything shorter is stored as the P1
            // entry. Example: "P5 x y z" goes to the current type's UDP key with currentProto P5,
            // and "a b" goes to serverIPSS with currentProto P1.
            String serverConfig = SplashActivity.resolveServer(SplashActivity.apiProtos[6], SplashActivity.gitLink + githubFileName, failoverIp, this.serverIp);
            String[] replyTokens = serverConfig.split(" ");
            if (replyTokens.length > 2) {
               if (replyTokens[0].equals("P3")) {
                  MainActivity.prefsEditor.putString("serverIPSSH", serverConfig);
                  MainActivity.prefsEditor.putString("udpMode", "false");
               } else {
                  if (isRegular) {
                     MainActivity.prefsEditor.putString("serverIPUDP", serverConfig);
                  } else {
                     MainActivity.prefsEditor.putString("serverIPUDPVIP", serverConfig);
                  }

                  MainActivity.prefsEditor.putString("udpMode", "true");
               }

               MainActivity.prefsEditor.putString("currentProto", replyTokens[0]);
               MainActivity.prefsEditor.commit();
            } else {
               MainActivity.prefsEditor.putString("serverIPSS", serverConfig);
               MainActivity.prefsEditor.putString("udpMode", "false");
               MainActivity.prefsEditor.putString("currentProto", "P1");
               MainActivity.prefsEditor.commit();
            }

            // Re-read after the commit, so both branches leave SplashActivity with the stored
            // value.
            SplashActivity.currentProto = ICSOpenVPNApplication.preferences.getString("currentProto", "");
         }

         MainActivity.configReady = true;
         // When the fragment is detached, no refresh is posted and checkingConnection stays set.
         if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
               public void run() {
                  ProfileListFragment.this.checkingConnection = false;
                  ProfileListFragment.this.reconnectCount = 0;
                  ProfileListFragment.this.failCount = 0;
                  ProfileListFragment.this.refreshServers(false, false);
               }
            });
         }
      } else {
         String defaultProto = ICSOpenVPNApplication.preferences.getString("defultProtocol", "");
         // An empty default code yields currentProto "P", which matches none of the branches
         // below.
         SplashActivity.currentProto = "P" + defaultProto;
         if (defaultProto.equals("1")) {
            String gitFilename = SplashActivity.gitFilenames[4];
            String ip = SplashActivity.failoverIps[4];
            if (ICSOpenVPNApplication.preferences.getString("serverIPSS", "").length() == 0) {
               String serverConfig = SplashActivity.resolveServer(defaultProto, SplashActivity.gitLink + gitFilename, ip, this.serverIp);
               MainActivity.prefsEditor.putString("serverIPSS", serverConfig);
            }

            MainActivity.prefsEditor.putString("currentProto", "P1");
            MainActivity.prefsEditor.putString("udpMode", "false");
            MainActivity.prefsEditor.commit();
         } else if (defaultProto.equals("3")) {
            if (ICSOpenVPNApplication.preferences.getString("serverIPSSH", "").length() == 0) {
               String githubFileName = SplashActivity.gitFilenames[0];
               String failoverIp = SplashActivity.failoverIps[0];
               if (ICSOpenVPNApplication.preferences.getString("serverIPSSH", "").length() == 0) {
                  String serverConfig = SplashActivity.resolveServer(defaultProto, SplashActivity.gitLink + githubFileName, failoverIp, this.serverIp);
                  MainActivity.prefsEditor.putString("serverIPSSH", serverConfig);
               }

               MainActivity.prefsEditor.putString("currentProto", "P3");
               MainActivity.prefsEditor.putString("udpMode", "false");
               MainActivity.prefsEditor.commit();
            }
         } else if (!ICSOpenVPNApplication.preferences.getString("serverIPUDP", "").contains("P" + defaultProto) && isRegular || !ICSOpenVPNApplication.preferences.getString("serverIPUDPVIP", "").contains("P" + defaultProto) && !isRegular) {
            String gitFilename = "";
            String failoverIp;
            if (defaultProto.equals("5")) {
               gitFilename = SplashActivity.gitFilenames[1];
               failoverIp = SplashActivity.failoverIps[1];
            } else if (defaultProto.equals("7")) {
               gitFilename = SplashActivity.gitFilenames[2];
               failoverIp = SplashActivity.failoverIps[2];
            } else if (defaultProto.equals("8")) {
               gitFilename = SplashActivity.gitFilenames[3];
               failoverIp = SplashActivity.failoverIps[3];
            } else {
               failoverIp = "";
            }

            String config = SplashActivity.resolveServer(defaultProto, SplashActivity.gitLink + gitFilename, failoverIp, this.serverIp);
            MainActivity.prefsEditor.putString("currentProto", "P" + defaultProto);
            if (isRegular) {
               MainActivity.prefsEditor.putString("serverIPUDP", config);
            } else {
               MainActivity.prefsEditor.putString("serverIPUDPVIP", config);
            }

            MainActivity.prefsEditor.putString("udpMode", "true");
            MainActivity.prefsEditor.commit();
         }

         MainActivity.configReady = true;
         if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
               public void run() {
                  ProfileListFragment.this.refreshServers(false, false);
                  ProfileListFragment.this.checkingConnection = false;
                  ProfileListFragment.this.reconnectCount = 0;
                  ProfileListFragment.this.failCount = 0;
               }
            });
         }
      }

   }

   /**
    * Runs a single ping to the configured host and blocks until it exits. No configured host
    * counts as success. A nonzero exit code or any exception, such as a missing ping binary,
    * counts as failure.
    */
   boolean isPingOk() {
      String pingURL = ICSOpenVPNApplication.preferences.getString("pingURL", "");
      if (pingURL.length() > 0) {
         String[] command = new String[]{"ping", "-c", "1", pingURL};

         try {
            Process processStart = Runtime.getRuntime().exec(command);
            int exitCode = processStart.waitFor();
            if (exitCode != 0) {
               return false;
            }
         } catch (Exception e) {
            return false;
         }
      }

      return true;
   }

   /**
    * The converter's result returns as request 231, which appends the imported profile to the
    * adapter.
    */
   private void importConfig(Uri data) {
      Intent prefsIntent = new Intent(MainActivity.instance, ConfigConverter.class);
      prefsIntent.setAction(ConfigConverter.ACTION_IMPORT);
      prefsIntent.setData(data);
      this.startActivityForResult(prefsIntent, 231);
   }

   /**
    * Builds a new adapter every time from the manager's profiles, sorted through a TreeSet.
    * Profiles that compare equal, meaning the same name, collapse into one entry.
    */
   private void loadProfiles() {
      this.profileAdapter = new ProfileListFragment.ProfileAdapter(MainActivity.instance, R.layout.vpn_list_item, R.id.vpn_item_title);
      Collection<VpnProfile> vpnlist = this.getProfileManager().getProfiles();
      TreeSet<VpnProfile> sortedlist = new TreeSet<>(new ProfileComparator());
      sortedlist.addAll(vpnlist);
      this.profileAdapter.addAll(sortedlist);
      this.setListAdapter(this.profileAdapter);
   }

   /**
    * The result returns as request 43 with the chosen path in RESULT_PATH.
    */
   private void openFileSelect() {
      Intent startFileDialog = new Intent(MainActivity.instance, FileSelect.class);
      startFileDialog.putExtra("com.zalvedor.NO_INLINE_SELECTION", true);
      startFileDialog.putExtra("Notepad", R.string.import_configuration_file);
      this.startActivityForResult(startFileDialog, 43);
   }

   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // The adapter is built only once the hosting activity exists, since it uses
      // MainActivity.instance as its context.
      this.loadProfiles();
   }

   /**
    * A resultCode of 1 removes selectedProfile, and 2 opens the duplicate dialog for the returned
    * UUID. RESULT_OK routes by request code: 92 for edit, 43 for file
    * selection, 231 for import and 392 for a picked document.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // The 1 and 2 result codes are checked independently of the request code and before
      // RESULT_OK (-1) is handled.
      if (resultCode == 1 && this.profileAdapter != null && this.selectedProfile != null) {
         this.profileAdapter.remove(this.selectedProfile);
      } else if (resultCode == 2 && data != null) {
         String profileUUID = data.getStringExtra("com.zalvedor.profileUUID");
         VpnProfile profile = ProfileManager.getProfileByUuid(MainActivity.instance, profileUUID);
         if (profile != null) {
            this.showAddProfileDialog(profile);
         }
      }

      if (resultCode == Activity.RESULT_OK) {
         if (requestCode == 92) {
            // For request 92, data is read without a null check.
            String profileUUID = data.getStringExtra("com.zalvedor.profileUUID");
            VpnProfile profile = ProfileManager.getProfileByUuid(MainActivity.instance, profileUUID);
            if (profile != null) {
               this.getProfileManager().saveProfile(MainActivity.instance, profile);
               this.loadProfiles();
            }
         } else {
            String path;
            if (requestCode == 43) {
               path = data.getStringExtra("RESULT_PATH");
               if (path != null) {
                  // The chosen path becomes a file-scheme URI that goes through the converter. The
                  // method then returns.
                  this.importConfig((new Uri.Builder()).path(path).scheme("file").build());
               }
               return;
            }

            if (requestCode == 231) {
               // The converter returns the new profile's UUID under this extra.
               path = data.getStringExtra("com.zalvedor.profileUUID");
               if (this.profileAdapter != null) {
                  this.profileAdapter.add(ProfileManager.getProfileByUuid(MainActivity.instance, path));
               }
               return;
            }

            // Any other request code, or 392 without data, is ignored.
            if (requestCode != 392 || data == null) {
               return;
            }

            this.importConfig(data.getData());
         }
      }
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setHasOptionsMenu(true);
      // Later fragments replace this static reference, and it is not cleared in onDestroy.
      instance = this;
      // Relaxes StrictMode for this thread so disk or network calls made on it are not flagged.
      StrictMode.setThreadPolicy((new StrictMode.ThreadPolicy.Builder()).permitAll().build());
      VpnStatus.addListener(this);
      // Bound to the looper of the thread running onCreate.
      this.handler = new Handler();
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.vpn_profile_list, container, false);
      this.connectButton = v.findViewById(R.id.connectButton);
      // The label shows the current type, and the switch button shows the image of the type a tap
      // moves to.
      if (regularServer) {
         MainActivity.serverTypeView.setText("Server Type : Regular");
         MainActivity.serverTypeView.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.regularMode));
         MainActivity.serverSelectionButton.setBackground(this.getActivity().getResources().getDrawable(R.drawable.vip_server));
      } else {
         MainActivity.serverTypeView.setText("Server Type : VIP");
         MainActivity.serverTypeView.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.vipMode));
         MainActivity.serverSelectionButton.setBackground(this.getActivity().getResources().getDrawable(R.drawable.regular_server));
      }

      // On Regular servers the way to VIP is the rewarded ad of the ad dialog.
      MainActivity.serverSelectionButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            if (ProfileListFragment.regularServer) {
               ProfileListFragment.this.showAdDialog();
            } else {
               ProfileListFragment.this.toggleServerType(true);
            }
         }
      });

      // Connected state is judged by the status text and a bound service, not by a state flag.
      if (vpnService != null && MainActivity.statusView.getText().toString().equals("Connected")) {
         this.connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.disconnect));
      } else {
         this.connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
      }

      this.connectButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View arg0) {
            // While MainActivity reports a connection in progress, taps only show a toast.
            // Otherwise a connected status disconnects, a running disconnect shows a toast, and
            // any other state starts a connection.
            if (!MainActivity.connecting) {
               if (MainActivity.statusView.getText().toString().equals(ProfileListFragment.this.getString(R.string.connected_state))) {
                  ProfileListFragment.this.disconnect("disconnectButton");
               } else if (ProfileListFragment.disconnecting) {
                  Toast.makeText(ProfileListFragment.this.getActivity(), "Please wait, VPN Disconnecting...", Toast.LENGTH_SHORT).show();
               } else {
                  ProfileListFragment.this.connectOrRetry();
               }
            } else {
               Toast.makeText(ProfileListFragment.this.getActivity(), "Please wait, VPN connecting...", Toast.LENGTH_SHORT).show();
            }

         }
      });
      return v;
   }

   public void onDestroy() {
      super.onDestroy();
      // Paired with addListener in onCreate so the destroyed fragment stops receiving status
      // callbacks.
      VpnStatus.removeListener(this);
      MainActivity.instance.overridePendingTransition(0, 0);
      vpnRunning = false;
   }

   /**
    * Log-style messages from VpnStatus are ignored.
    */
   public void onMessage(String message) {
   }

   public void onPause() {
      super.onPause();
      // Unbinds the connection bound in onResume.
      MainActivity.instance.unbindService(this.serviceConnection);
      MainActivity.instance.overridePendingTransition(0, 0);
   }

   public void onResume() {
      super.onResume();
      Intent vpnIntent = new Intent(MainActivity.instance, OpenVPNService.class);
      vpnIntent.setAction("com.zalvedor.START_SERVICE");
      // Binding here lets vpnService become available while the screen is visible.
      MainActivity.instance.bindService(vpnIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      MainActivity.instance.overridePendingTransition(0, 0);
      Collection<VpnProfile> vpnList = this.getProfileManager().getProfiles();
      // A missing list while MainActivity.instance exists takes the delayed-load branch below.
      if (apiServerList != null || MainActivity.instance == null) {
         // Each server entry in the list takes seven whitespace-separated fields
         if (vpnList.size() >= apiServerList.length / 7 && configFetched) {
            if (MainActivity.autoConnectServer.length() > 0 && ICSOpenVPNApplication.autoConnectOnStart) {
               // The flag is cleared before the click, so only one automatic connect happens.
               ICSOpenVPNApplication.autoConnectOnStart = false;
               this.connectButton.performClick();
            }
         } else if (this.getListAdapter() != null) {
            (new ProfileListFragment.ProfileLoadTask(MainActivity.instance)).execute();
         }

      } else {
         Handler handler = new Handler();
         // Retries the load after one second, and only if an adapter has been set by then.
         handler.postDelayed(new Runnable() {
            public void run() {
               if (ProfileListFragment.this.getListAdapter() != null) {
                  (new ProfileLoadTask(MainActivity.instance)).execute();
               }

            }
         }, 1000L);
      }
   }

   /**
    * Resets the load flags, stores the current server config as apiData and splits it into
    * apiServerList. With randomIfDisconnected set, it connects a random server two seconds later.
    * Without an active network it only sets the status message.
    */
   public void refreshServers(boolean loadNewProfiles, final boolean randomIfDisconnected) {
      ConnectivityManager connectivityManager = (ConnectivityManager)this.getActivity().getSystemService("connectivity");
      NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
      if (activeNetInfo == null) {
         MainActivity.statusMessage = "No internet connection!";
      } else {
         configFetched = false;
         configLoaded = true;
         showProfiles = true;
         refreshNeeded = true;
         // Clears FileSelect's remembered selection to -1.
         FileSelect.selectedPosition = -1;
         this.pendingServer = "";
         String apidata = this.getServerConfig(0);
         SharedPreferences.Editor editor = MainActivity.prefs.edit();
         editor.putString("apiData", apidata);
         editor.commit();
         // An empty config leaves the previous apiServerList in place.
         if (apidata.length() > 0) {
            // Tabs, newlines and returns become spaces before splitting. Example: "a b\nc" gives
            // ["a", "b", "c"].
            apiServerList = apidata.replaceAll("[\\t\\n\\r]", " ").split("\\s+");
            if (!MainActivity.statusMessage.equals("Connected")) {
               this.getActivity();
            } else {
               serverChanged = true;
            }
         }

         // Runs on the UI thread so the Handler created inside binds to the main looper.
         MainActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
               if (randomIfDisconnected) {
                  ICSOpenVPNApplication.autoConnectOnStart = false;
                  Handler handler = new Handler();
                  handler.postDelayed(new Runnable() {
                     public void run() {
                        ProfileListFragment.this.connectRandomServer();
                        // The button, disabled by the empty-list path of connectRandomServer, is
                        // re-enabled after the new attempt.
                        ProfileListFragment.this.connectButton.setClickable(true);
                     }
                  }, 2000L);
               }

            }
         });
      }
   }

   /**
    * Proceeds when retryCount is at least 2, when on a regular server, or when VIP already failed
    * and retryCount is at least 1. Example: VIP with vipFailed false and retryCount 1 does
    * nothing. A second increment lets it through, sets vipFailed and resets the count. The button
    * then stays disabled for three seconds while a random server is connected.
    */
   public void retryConnect() {
      if (this.retryCount >= 2 || regularServer || vipFailed && this.retryCount >= 1) {
         this.retryCount = 0;
         if (!regularServer) {
            vipFailed = true;
         }

         if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
         }

         this.connectButton.setClickable(false);
         this.handler.postDelayed(new Runnable() {
            public void run() {
               ProfileListFragment.this.connectButton.setClickable(true);
            }
         }, 3000L);
         this.connectRandomServer();
         autoConnect = true;
      }

   }

   /**
    * Flips the static server type whatever the argument is. The argument is kept in
    * serverTypeChanged, which ConfigFetchTask checks to decide whether to reconnect.
    */
   public void toggleServerType(boolean serverTypeChanged) {
      // The flip happens first, so the branches below handle the new type.
      regularServer = !regularServer;
      this.serverTypeChanged = serverTypeChanged;
      if (regularServer) {
         MainActivity.serverTypeView.setText("Server Type : Regular");
         MainActivity.serverTypeView.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.regularMode));
         MainActivity.serverSelectionButton.setBackground(this.getActivity().getResources().getDrawable(R.drawable.vip_server));
         // An empty stored list triggers a config load first, off the UI thread. Otherwise the
         // existing list is re-read.
         if (ICSOpenVPNApplication.preferences.getString("serverIPUDP", "").equals("")) {
            AsyncTask.execute(new Runnable() {
               public void run() {
                  ProfileListFragment.this.loadProtocolConfig(regularServer, false);
               }
            });
         } else {
            this.refreshServers(false, false);
         }
      } else {
         // A VIP list that is still empty is fetched in failover mode, which ignores the stored
         // protocol. Otherwise retryCount is incremented toward the gate and the list is
         // refreshed.
         MainActivity.serverTypeView.setText("Server Type : VIP");
         MainActivity.serverSelectionButton.setBackground(this.getActivity().getResources().getDrawable(R.drawable.regular_server));
         MainActivity.serverTypeView.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.vipMode));
         if (ICSOpenVPNApplication.preferences.getString("serverIPUDPVIP", "").equals("")) {
            this.fetchVipConfig(true);
         } else {
            ++this.retryCount;
            this.refreshServers(false, false);
         }
      }

   }

   /**
    * Left empty, so the options menu enabled in onCreate gets no items.
    */
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
   }

   /**
    * Ignores NOPROCESS, unknown states and any status while MainActivity.ignoreStatus is set.
    * Example: RECONNECTING raises reconnectCount 0 to 1 to 2, and the third calls checkConnection,
    * which resets the count unless a reload is already running. CONNECTED resets both counters.
    */
   public void onStatusChanged(String status, String detail, int logLevel, ConnectionInfo conn, Intent intent) {
      if (!status.equals("NOPROCESS") && !MainActivity.ignoreStatus) {
         if (VpnStatus.getStateResId(status) == R.string.unknown_state) {
            return;
         }

         if (status.equals("RECONNECTING")) {
            if (this.reconnectCount == 2) {
               this.checkConnection();
            } else {
               ++this.reconnectCount;
            }
         } else if (status.equals("CONNECTED")) {
            this.reconnectCount = 0;
            this.failCount = 0;
         }
      }

   }

   /**
    * Opens FileSelect only when the helper does not prefer the old chooser and can build a picker
    * for configuration files. It returns true in every case.
    */
   private boolean tryImport() {
      if (!ProfileHelper.prefersOldFileChooser(this.getActivity())) {
         if (ProfileHelper.getFilePicker(this.getActivity(), ProfileHelper.ConfigSource.OVPN_CONFIG) != null) {
            this.openFileSelect();
         }
      }

      return true;
   }

   public void onStop() {
      super.onStop();
      // Turns off the transition animation when the fragment stops.
      MainActivity.instance.overridePendingTransition(0, 0);
   }

   /**
    * Null profiles sort first, then profiles with a null name, and the rest by case-sensitive
    * String.compareTo, so "B" comes before "a". A result of 0 makes the TreeSet in loadProfiles
    * keep only one of two profiles with the same name.
    */
   static class ProfileComparator implements Comparator<VpnProfile> {
      public int compare(VpnProfile vpnProfile, VpnProfile vpnProfile2) {
         if (vpnProfile == vpnProfile2) {
            return 0;
         } else if (vpnProfile == null) {
            return -1;
         } else if (vpnProfile2 == null) {
            return 1;
         } else if (vpnProfile.name == null) {
            return -1;
         } else {
            return vpnProfile2.name == null ? 1 : vpnProfile.name.compareTo(vpnProfile2.name);
         }
      }
   }

   /**
    * Giving each position its own view type stops the list from reusing a row at a different
    * position.
    */
   class ProfileAdapter extends ArrayAdapter<VpnProfile> {
      public ProfileAdapter(Context context, int resource, int textViewResourceId) {
         super(context, resource, textViewResourceId);
      }

      public int getItemViewType(int position) {
         return position;
      }

      public int getViewTypeCount() {
         // The framework requires at least one view type, hence 1 for an empty adapter. Three
         // items give three types.
         return this.getCount() < 1 ? 1 : this.getCount();
      }
   }

   /**
    * onPreExecute clears the profiles on the UI thread when needsReload is set. doInBackground
    * builds apiServerList if it is still missing, then posts the comparison of profile and server
    * counts to the UI thread. onPostExecute records that profiles were handled.
    */
   public class ProfileLoadTask extends AsyncTask<Void, Void, Void> {
      private Activity activity;

      public ProfileLoadTask(Activity activity) {
         this.activity = activity;
      }

      protected Void doInBackground(Void... params) {
         try {
            final Collection<VpnProfile> profiles = ProfileListFragment.this.getProfileManager().getProfiles();
            // Since apiServerList must be null, the middle clause reduces to an empty profile
            // collection or needsReload. Example: configFetched false, list null and no profiles
            // start a load.
            if (!configFetched && (profiles.isEmpty() || apiServerList != null || needsReload) && apiServerList == null) {
               needsReload = false;
               refreshNeeded = true;
               String apiDataLocal = "";
               // Cached apiData is preferred, and getServerConfig is used only when the cache is
               // empty.
               if (MainActivity.prefs.getString("apiData", "").length() == 0) {
                  apiDataLocal = ProfileListFragment.this.getServerConfig(0);
               } else {
                  apiDataLocal = MainActivity.prefs.getString("apiData", "");
               }

               // No config marks loading as done and skips the UI step, but onPostExecute still
               // runs.
               if (apiDataLocal.length() <= 0) {
                  configFetched = true;
                  configLoaded = true;
                  configFetched = true;
                  return null;
               }

               apiServerList = apiDataLocal.replaceAll("[\\t\\n\\r]", " ").split("\\s+");
            }

            if (ProfileListFragment.this.getActivity() != null) {
               ProfileListFragment.this.getActivity().runOnUiThread(new Runnable() {
                  public void run() {
                     // The list can still be null here when the load condition above was false.
                     if (apiServerList == null) {
                        return;
                     }

                     // Each server entry in the list takes seven whitespace-separated fields
                     if (profiles.size() < apiServerList.length / 7) {
                        // Fewer profiles than server entries leads to the import flow, and
                        // showProfiles is set false instead of loading.
                        ProfileListFragment.this.tryImport();
                        ProfileListFragment.showProfiles = false;
                        return;
                     }

                     // The adapter is loaded only when counts match exactly, nothing was loaded
                     // before and no username is stored yet.
                     if (apiServerList != null && !configFetched && !configLoaded && profiles.size() == apiServerList.length / 7 && MainActivity.prefs.getString("user", "").equals("")) {
                        configLoaded = true;
                        ProfileListFragment.this.loadProfiles();
                        configFetched = true;
                     }

                     // Cleared before clicking, so auto-connect on start fires once.
                     if (MainActivity.autoConnectServer.length() > 0 && ICSOpenVPNApplication.autoConnectOnStart) {
                        ICSOpenVPNApplication.autoConnectOnStart = false;
                        ProfileListFragment.this.connectButton.performClick();
                     }

                  }
               });
            }
         } catch (Exception e) {
            // Any exception is printed and the task still completes normally.
            System.out.println(e);
         }

         return null;
      }

      protected void onPostExecute(Void result) {
         // Marks in MainActivity's preferences that a profile load has run.
         MainActivity.prefsEditor.putBoolean("profile", true);
         MainActivity.prefsEditor.commit();
      }

      protected void onPreExecute() {
         if (ProfileListFragment.needsReload) {
            // Runs on the UI thread before the background step, so the adapter can be rebuilt
            // there.
            ProfileListFragment.this.clearProfiles();
         }

      }
   }

   /**
    * The URL parameters are unused. The task reads the static regularServer and useVipFallback
    * when it runs, not when it was created.
    */
   private class ConfigFetchTask extends AsyncTask<URL, Integer, Long> {
      protected Long doInBackground(URL... urls) {
         ProfileListFragment.this.loadProtocolConfig(ProfileListFragment.regularServer, ProfileListFragment.useVipFallback);
         return 0L;
      }

      protected void onPostExecute(Long result) {
         // It reconnects only for regular servers or after a type switch flagged by
         // serverTypeChanged, and it adds one to retryCount first.
         if (ProfileListFragment.this.serverTypeChanged || ProfileListFragment.regularServer) {
            MainActivity.statusView.setText("Please wait...");
            ProfileListFragment.this.connectButton.setBackground(MainActivity.instance.getResources().getDrawable(R.drawable.disconnect));
            ProfileListFragment.this.retryCount++;
            ProfileListFragment.this.retryConnect();
         }

      }
   }

   /**
    * Hands one profile to LaunchVPN in the background and does nothing before or after.
    */
   public class ConnectTask extends AsyncTask<Void, Void, Void> {
      Activity activity;
      VpnProfile profile;

      public ConnectTask(VpnProfile vpnProfile, Activity activityLocal) {
         this.profile = vpnProfile;
         this.activity = activityLocal;
      }

      protected Void doInBackground(Void... params) {
         // The profile is saved before launching so LaunchVPN can find it by UUID.
         ProfileListFragment.this.getProfileManager().saveProfile(MainActivity.instance, this.profile);
         ProfileListFragment.connectInProgress = true;
         ProfileListFragment.shortcutProfile = "";
         Intent launchIntent = new Intent(MainActivity.instance, LaunchVPN.class);
         String uuid = this.profile.getUuid().toString();
         // LaunchVPN receives only the UUID and the MAIN action, and looks the profile up itself.
         launchIntent.putExtra("com.zalvedor.shortcutProfileUUID", uuid);
         launchIntent.setAction("android.intent.action.MAIN");
         ProfileListFragment.this.startActivity(launchIntent);
         return null;
      }

      /**
       * The pre and post hooks are left empty.
       */
      protected void onPostExecute(Void result) {
      }

      protected void onPreExecute() {
      }
   }
}
