/*
 * Runs the main VPN screen. It copies a Firestore collection of servers into the v2ray config
 * store and lets the user pick one from a bottom sheet. It signs in with the typed credentials,
 * then checks the account end date over Retrofit, and only after that asks for VPN permission and
 * starts the v2ray service. Service state comes back as broadcasts on
 * "com.v2ray.ang.action.activity", which an inner receiver turns into isRunning, button text and
 * input enabling. The selected server's guid, name and flag, plus the credentials and expiry, are
 * kept in LocalCache so they survive restarts.
 */
package com.brilavex.v2rayclient;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brilavex.v2rayclient.Interface.Server;
import com.brilavex.v2rayclient.fragments.BottomSheetFragment;
import com.brilavex.v2rayclient.manager.RetrofitClientManager;
import com.brilavex.v2rayclient.model.DateExpire;
import com.brilavex.v2rayclient.model.Signin;
import com.brilavex.v2rayclient.model.SigninResponse;
import com.brilavex.v2rayclient.model.VpnServer;
import com.brilavex.v2rayclient.preferences.LocalCache;
import com.brilavex.v2rayclient.util.DebugLog;
import com.brilavex.v2rayclient.util.SXUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.v2ray.ang.dto.AngConfig;
import com.v2ray.ang.util.AngConfigManager;
import com.v2ray.ang.util.MessageUtil;
import com.v2ray.ang.util.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements BottomSheetFragment.ClickEvent so the server sheet can hand the chosen VmessBean back
 * through onclick.
 */
public class MainActivity2 extends AppCompatActivity implements BottomSheetFragment.ClickEvent{

    /**
     * Request code for the VpnService consent screen; onActivityResult matches on it before
     * starting the service.
     */
    private final int REQUEST_CODE_VPN_PREPARE = 0;
    /**
     * Registered in onStart and cleared in onStop, so status broadcasts only reach this screen
     * while it is visible; null means no receiver is registered.
     */
    private BroadcastReceiver mMsgReceive = null;
    /**
     * Set true by the running and start-success broadcasts and false by the not-running,
     * start-failure and stop-success ones; it stays false until the first such broadcast arrives,
     * and it decides what the connect button and server picker do.
     */
    private boolean isRunning;
    private TextView serverName;
    private ConstraintLayout server_cl;
    private TextView expiryDate;
    private TextView connection_status_tv;
    private TextInputLayout passwordInputLayout;
    private TextInputLayout userInputLayout;
    private ProgressBar progressBar;
    private Button connectButton;
    private BottomSheetFragment bottomSheetFragment;
    private AdView homeBannerAdView;
    /**
     * Snapshot listener on the server collection; loadServers replaces it and onDestroy removes
     * it.
     */
    private ListenerRegistration serversListener;
    Utils utils;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // Utils is a Kotlin object, so its single INSTANCE is held here for the service start,
        // stop and connection-test calls.
        utils = Utils.INSTANCE;
        initViews();
        // Blocks the screen with a non-cancelable progress dialog until the first snapshot or
        // error arrives.
        loadServers();
        // Restores the label of a server chosen in an earlier session.
        if (LocalCache.getSelectedServer() != null){
            serverName.setText(LocalCache.getSelectedServerName());
        }
        // One fragment instance is reused for every show call from the picker and from
        // connectV2RayVPN.
        bottomSheetFragment = new BottomSheetFragment();
        bottomSheetFragment.setClickEventListener(this);

    }

    private void initViews() {
        serverName = findViewById(R.id.serverName);
        server_cl = findViewById(R.id.server_cl);
        expiryDate = findViewById(R.id.expiryDate);
        connection_status_tv = findViewById(R.id.connection_status_tv);
        passwordInputLayout = findViewById(R.id.passwordInputLayout);
        userInputLayout = findViewById(R.id.userInputLayout);
        progressBar = findViewById(R.id.progressBar);
        connectButton = findViewById(R.id.button);
        homeBannerAdView = findViewById(R.id.homeBannerAdView);
        // Prefills the inputs with credentials that an earlier successful response stored.
        String user = LocalCache.getUserName();
        String password = LocalCache.getPassword();
        if (user != null){
            userInputLayout.getEditText().setText(user);
        }
        if (password != null){
            passwordInputLayout.getEditText().setText(password);
        }
        // Mobile Ads is initialized before the banner request in initBannerAdView.
        MobileAds.initialize(this);
        initBannerAdView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.console("[MainActivity] inside onStart() ");
        mMsgReceive = new ReceiveMessageHandler();
        // The receiver is registered before the message below is sent, so any broadcast the
        // service sends in reply already has a listener.
        registerReceiver(mMsgReceive, new IntentFilter("com.v2ray.ang.action.activity"));
        // Sends message code 1 with an empty payload to the service through MessageUtil.
        MessageUtil.INSTANCE.sendMsg2Service(this, 1, "");
    }
    @Override
    protected void onStop() {
        DebugLog.console("[MainActivity] inside onStop() ");
        super.onStop();
        if (mMsgReceive != null) {
            // Unregistering and then nulling the field keeps a second onStop from unregistering
            // the same receiver twice.
            unregisterReceiver(mMsgReceive);
            mMsgReceive = null;
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops Firestore from delivering snapshots to a destroyed activity.
        serversListener.remove();
    }

    private class ReceiveMessageHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Reads the status from the "key" extra; a missing extra yields 0 and falls through to
            // default.
            int status = intent.getIntExtra("key", 0);

            // Each code matches the state named in its log line. 11 and 31 put the screen in the
            // connected state, and 12, 32 and 41 reset it to idle.
            switch (status) {
                case 11:
                    DebugLog.console("onReceive: AppConfig.MSG_STATE_RUNNING");
                    connectButton.setText(R.string.disconnect);
                    updateUI(View.GONE, false);
                    connection_status_tv.setText(R.string.connected_check_status);
                    isRunning = true;
                    break;
                case 12:
                    DebugLog.console("onReceive: AppConfig.MSG_STATE_NOT_RUNNING");
                    connectButton.setText(R.string.connect);
                    // The session start time is cleared on every not-running state. Only start
                    // success (31) stamps it, so a plain running report (11) keeps whatever time
                    // was stored before.
                    SXUtil.startVPNSessionTime = 0;
                    connection_status_tv.setText(R.string.connection_not_connected);
                    expiryDate.setVisibility(View.GONE);
                    updateUI(View.GONE, true);
                    isRunning = false;
                    break;
                case 31:
                    DebugLog.console("onReceive: AppConfig.MSG_STATE_START_SUCCESS");
                    connectButton.setText(R.string.disconnect);
                    SXUtil.startVPNSessionTime = System.currentTimeMillis();
                    connection_status_tv.setText(R.string.connected_check_status);
                    isRunning = true;
                    updateUI(View.GONE, false);
                    // Check connection status after connecting VPN.
                    connectionStatus(null);
                    break;
                case 32:
                    DebugLog.console("onReceive: AppConfig.MSG_STATE_START_FAILURE");
                    connectButton.setText(R.string.connect);
                    SXUtil.startVPNSessionTime = 0;
                    updateUI(View.GONE, true);
                    connection_status_tv.setText(R.string.connection_not_connected);
                    expiryDate.setVisibility(View.GONE);
                    isRunning = false;
                    break;
                case 41:
                    DebugLog.console("onReceive: AppConfig.MSG_STATE_STOP_SUCCESS");
                    connectButton.setText(R.string.connect);
                    SXUtil.startVPNSessionTime = 0;
                    isRunning = false;
                    updateUI(View.GONE, true);
                    expiryDate.setVisibility(View.GONE);
                    connection_status_tv.setText(R.string.connection_not_connected);
                    break;
                default:
                    break;
            }

        }
    }

    private void loadServers(){

        // The first listener callback cancels the dialog, whether it brings data or an error.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading servers");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Removes the previous listener on refresh, so listeners don't stack up and each rebuild
        // the config list.
        if (serversListener != null) serversListener.remove();
        serversListener = FirebaseFirestore.getInstance().collection("serverListSXLite")
                .addSnapshotListener((value, error) -> {
                    progressDialog.cancel();
                    if (error != null){
                        DebugLog.console("[MainActivity] inside loadServers() " + error.toString());
                        return;
                    }
                    // Every snapshot, the first one and each later change, replaces the whole
                    // server list in the config store.
                    List<VpnServer> vpnServers = value.toObjects(VpnServer.class);
                    ArrayList<AngConfig.VmessBean> configs = AngConfigManager.INSTANCE.getConfigs().getVmess();
                    DebugLog.console("[MainActivity] inside loadServers() configs.size : " + configs.size());
                    // Removes by index from the end so the indices still to visit stay valid: with
                    // 3 configs, the loop removes index 2, then 1, then 0.
                    for (int i = configs.size()-1; i>=0; i--){
                        AngConfigManager.INSTANCE.removeServer(i);
                    }
                    DebugLog.console("[MainActivity] inside loadServers() vpnServers.size() : " + vpnServers.size());
                    for (VpnServer vpnServer : vpnServers){
                        importBatchConfig(vpnServer);
                    }
                    for (AngConfig.VmessBean vmessBean : AngConfigManager.INSTANCE.getConfigs().getVmess()){
                        DebugLog.console("[MainActivity] inside loadServers() guid : " + vmessBean.getGuid() + " | Remarks : " + vmessBean.getRemarks());
                    }
                });
    }
    public void importBatchConfig(VpnServer vpnServer) {
        // Imports the server's vmess string with an empty second argument, the flag and the server
        // name.
        AngConfigManager.INSTANCE.importBatchConfig(vpnServer.getVmess(), "", vpnServer.getFlag(), vpnServer.getServerName());
    }

    @Override
    public void onclick(AngConfig.VmessBean vmessBean, int position) {
        // Stores the guid, name and flag of the chosen server. The guid is what startV2Ray later
        // passes to startVService.
        bottomSheetFragment.dismiss();
        String guid = vmessBean.getGuid();
        DebugLog.console("[MainActivity] inside onclick() " + guid);
        LocalCache.setSelectedServer(guid);
        LocalCache.setSelectedServerName(vmessBean.getRemarks());
        LocalCache.setSelectedServerFlag(vmessBean.getFlag());
        serverName.setText(vmessBean.getRemarks());
    }

    public void openServerBottomDialog(View view) {
        // The picker opens only while disconnected, so the server can't change during a session.
        if (!isRunning)
            bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

    /**
     * Runs after sign-in. It takes the end date from the first DateExpire in the response body,
     * connects only if that date is non-empty and not expired, and otherwise leaves the screen
     * idle.
     */
    private void checkExpiryDate(final Signin signin){
        Retrofit retrofit = RetrofitClientManager.getClient();
        Server server = retrofit.create(Server.class);
        Call<ArrayList<DateExpire>> call = server.date(signin);
        call.enqueue(new Callback<ArrayList<DateExpire>>() {
            @Override
            public void onResponse(Call<ArrayList<DateExpire>> call, Response<ArrayList<DateExpire>> response) {
                DebugLog.console("[MainActivity] inside onResponse() ");
                updateUI(View.GONE, true);
                // The credentials are saved on any response, including one with a null body.
                LocalCache.setUserName(userInputLayout.getEditText().getText().toString());
                LocalCache.setPassword(passwordInputLayout.getEditText().getText().toString());
                // A null or empty list gives null, so nothing else happens. A list whose first
                // item has an end date gives that string.
                String expiry = response.body() == null || response.body().isEmpty() ? null : response.body().get(0).getEnd_date();
                if (expiry != null && !expiry.isEmpty()) {
                    expiryDate.setVisibility(View.VISIBLE);
                    expiryDate.setText(response.body().get(0).getEnd_date());
                    LocalCache.setExpireDate(response.body().get(0).getEnd_date());
                    // An expired user gets a dialog instead of a connection attempt.
                    if (SXUtil.isUserExpired()) {
                        showExpireUserDialog();
                    }else{
                        connectV2RayVPN();
                    }
                }
            }

            @Override
            public void onFailure(Call<ArrayList<DateExpire>> call, Throwable t) {
                DebugLog.console("[MainActivity] inside onFailure() " + t.toString());
                updateUI(View.GONE, true);
            }
        });
    }

    private void connectV2RayVPN() {
        // A negative index means the config store has no active server, so the picker opens
        // instead of connecting.
        if (AngConfigManager.INSTANCE.getConfigs().getIndex() < 0)
            bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
        else {
            // prepare returns null once VPN permission is granted. Otherwise it returns the
            // consent intent, and onActivityResult then starts the service.
            Intent intent = VpnService.prepare(this);
            if (intent == null) {
                startV2Ray();
            } else {
                startActivityForResult(intent, REQUEST_CODE_VPN_PREPARE);
            }
        }

    }

    /**
     * Needs a stored server guid. While connected it offers to disconnect; otherwise it starts the
     * sign-in, expiry check and connect chain.
     */
    public void connectVpn(View view) {
        if (LocalCache.getSelectedServer() != null){
            DebugLog.console("[MainActivity] inside connectVpn() Selected GUID " + LocalCache.getSelectedServer());
            if (isRunning) {
                showDisconnectDialog();
            }else {
                login();
            }
        }else {
            Toast.makeText(this, "Please select server", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkExp() {
        if (userInputLayout.getEditText().getText().toString().isEmpty()) {
            userInputLayout.setError("Username should not be empty.");
            return;
        }else if (passwordInputLayout.getEditText().getText().toString().isEmpty()) {
            passwordInputLayout.setError("Password should not be empty.");
            return;
        }
        updateUI(View.VISIBLE, false);
        Signin signin = new Signin(userInputLayout.getEditText().getText().toString(), passwordInputLayout.getEditText().getText().toString());
        checkExpiryDate(signin);
    }

    private void login() {
        // Only the first empty field gets an error. Once both are filled, both errors are cleared
        // and the screen goes busy before the request.
        if (userInputLayout.getEditText().getText().toString().isEmpty()) {
            userInputLayout.setError("Username should not be empty.");
            return;
        }else if (passwordInputLayout.getEditText().getText().toString().isEmpty()) {
            passwordInputLayout.setError("Password should not be empty.");
            return;
        }
        userInputLayout.setError(null);
        passwordInputLayout.setError(null);
        updateUI(View.VISIBLE, false);
        Signin signin = new Signin(userInputLayout.getEditText().getText().toString(), passwordInputLayout.getEditText().getText().toString());
        login(signin);
    }

    /**
     * Busy is (VISIBLE, false), which shows the spinner and locks both inputs; idle is (GONE,
     * true).
     */
    private void updateUI(int visible, boolean enabled){
        progressBar.setVisibility(visible);
        userInputLayout.setEnabled(enabled);
        passwordInputLayout.setEnabled(enabled);
    }


    private void showDisconnectDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage("Do you want to disconnect?");
        builder.setPositiveButton(getString(R.string.disconnect), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugLog.console("[MainActivity] inside showDisconnectDialog onClick() OK");
                // Only stops the service. isRunning and the button change later, in the receiver.
                utils.stopVService(MainActivity2.this);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugLog.console("[MainActivity] inside showDisconnectDialog onClick() cancel");
            }
        });
        //This will set the dialog box not cancelable if anywhere clicked on screen
        builder.setCancelable(false);
        //At last display the dialog box on screen
        builder.show();
    }



    private void startV2Ray() {
        // This check is repeated here because onActivityResult also calls startV2Ray, and that
        // path skips connectV2RayVPN's check.
        if (AngConfigManager.INSTANCE.getConfigs().getIndex() < 0) {
            return;
        }
        utils.startVService(this, LocalCache.getSelectedServer());

    }



    /**
     * Sends the sign-in. A non-null success value, or the specific error text, leads on to
     * checkExpiryDate. Any other error shows as a toast, and an unsuccessful HTTP status is only
     * logged.
     */
    private void login(final Signin signin){
        Retrofit retrofit = RetrofitClientManager.getClient();
        Server server = retrofit.create(Server.class);
        Call<SigninResponse> call = server.signin(signin);
        call.enqueue(new Callback<SigninResponse>() {
            @Override
            public void onResponse(Call<SigninResponse> call, Response<SigninResponse> response) {
                DebugLog.console("[LoginScreen] inside onResponse() ");
                // Makes the screen idle before any branch runs; checkExpiryDate does not set it
                // busy again.
                updateUI(View.GONE, true);
                if (response.isSuccessful()){
                    DebugLog.console("[LoginScreen] inside onResponse() " + response.body());
                    if (response.body().getSuccess() != null) {
                        // The login flag and credentials are stored here before the expiry check.
                        LocalCache.setLoginStatus(true);
                        LocalCache.setUserName(userInputLayout.getEditText().getText().toString());
                        LocalCache.setPassword(passwordInputLayout.getEditText().getText().toString());
                        checkExpiryDate(signin);
                    }else if (response.body().getError().equalsIgnoreCase("Invalid username or password or already logged in")){
                        // go for expire date
                        checkExpiryDate(signin);
                    }else if (response.body().getError().equalsIgnoreCase("Invalid username or password or already logged in")){
                        showInvalidUserDialog();
                    }else {
                        updateUI(View.GONE, true);
                        Toast.makeText(MainActivity2.this, response.body().getError(), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    DebugLog.console("[LoginScreen] inside onResponse() response is unsuccessful");
                }

            }

            @Override
            public void onFailure(Call<SigninResponse> call, Throwable t) {
                DebugLog.console("[LoginScreen] inside onFailure() " + t);
                updateUI(View.GONE, true);
            }
        });
    }


    /**
     * Informational only: the button just logs, and no connection is started.
     */
    private void showExpireUserDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage("Your user is expired, upgrade or login with new user.");
        builder.setPositiveButton(getString(R.string.disconnect), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugLog.console("[MainActivity] inside showDisconnectDialog onClick() OK");
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void showInvalidUserDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage("Invalid Username or Password");
        builder.setPositiveButton(getString(R.string.disconnect), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugLog.console("[MainActivity] inside showDisconnectDialog onClick() OK");
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 主界面连接状态显示点按
     */
    public void connectionStatus(View v) {
        // A tap does nothing while disconnected; only a running session is tested.
        if (isRunning) {
            new ConnectAsync().execute("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu handled below, which has a settings entry and a refresh entry.
        getMenuInflater().inflate(R.menu.main_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_menu:
                startActivity(new Intent(this, SettingScreen.class));
                return true;
            case R.id.refresh_menu:
                DebugLog.console("[MainActivity2] inside onOptionsItemSelected() ");
                // Refresh removes the current listener and attaches a new one, which rebuilds the
                // whole server list.
                loadServers();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initBannerAdView(){
        // Loads an ad with a default request into the banner found in initViews.
        AdRequest adRequest = new AdRequest.Builder().build();
        homeBannerAdView.loadAd(adRequest);
    }


    /**
     * onPreExecute shows the testing text on the UI thread. doInBackground runs
     * utils.testConnection off the main thread, and onPostExecute shows its result string through
     * utils.getEditable.
     */
    private class ConnectAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            connection_status_tv.setText(getString(R.string.connection_test_testing));
        }

        @Override
        protected String doInBackground(String... params) {
            return utils.testConnection(MainActivity2.this, 10808);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            connection_status_tv.setText(utils.getEditable(result));
        }
    }
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_VPN_PREPARE) {
            // Only an approved consent starts the service; a denial leaves the idle screen set by
            // the earlier callbacks.
            if (resultCode == RESULT_OK) {
                startV2Ray();
            }
        }
    }

}
