/*
 * Hosts the login screens. Every screen change goes through updateCurrentFragment and
 * pushFragment, which inject the model the application holds for the fragment and replace the
 * single container while adding a back stack entry. Each time fragments resume, the authentication
 * state is checked: a signed-up user goes to loginComplete, a user with no phone number is sent to
 * verification, and with no user a one-time update dialog may appear. loginComplete either
 * launches the main activity at once or, when settings are missing, shows the configuration screen
 * and runs AppInitialiser, whose listener launches it.
 */
package com.ralratia.lib.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.init.AppInitialiser;
import com.ralratia.lib.ui.ConfigurationFragment;
import com.ralratia.lib.ui.FeedbackFragment;
import com.ralratia.lib.ui.RalraTiaActivity;
import com.ralratia.lib.ui.RalraTiaFragment;
import com.ralratia.lib.ui.base.PresenterModel;

/**
 * Hosts the login flow fragments in one container. It moves on to RalraTiaActivity once signup is
 * complete and the app settings are loaded.
 */
public class LoginActivity extends AppCompatActivity implements LoginActivityListener {
    /**
     * Intent extra; when true, back on the first screen only finishes this activity instead of the
     * whole task.
     */
    public final static String KEY_SPLASH_SCREEN = "launched_from_splash";
    private boolean launchedFromSplash = false;

    private RalraTiaApp application;
    private AppInitialiser appInitialiser;
    /**
     * Invoked when AppInitialiser finishes its sequence, which opens the main activity.
     */
    private AppInitialiser.Listener appInitListener = () -> launchRalraTiaActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = getRalraTiaApplication();
        setContentView(R.layout.activity_login);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            launchedFromSplash = extras.getBoolean(KEY_SPLASH_SCREEN, false);
        }
        Toolbar toolbar = findViewById(R.id.login_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (findViewById(R.id.login_fragment_container) != null) {
            // After recreation the fragment manager restores the previous stack, so pushing the
            // options screen again would stack a duplicate.
            if (savedInstanceState != null) {
                return;
            }
            // The launching intent's extras are forwarded as the options fragment's arguments.
            updateCurrentFragment(new LoginOptionsFragment(), getIntent().getExtras());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Runs on every resume. The instanceof check stops a second verification screen from being
        // pushed when that screen is already showing.
        if (application.getAuthenticationManager().getUser() != null) {
            String phone = application.getAuthenticationManager().getUser().getPhoneNumber();
            if (application.getAuthenticationManager().isUserSignupCompleted()) {
                loginComplete();
            } else if ((phone == null || phone.isEmpty())
                    && !(getSupportFragmentManager().findFragmentById(R.id.login_fragment_container)
                            instanceof LoginVerifyFragment)) {
                showVerifyFragment(null);
            }
        } else {
            // The flag is cleared before the dialog is shown, so a repeated resume does not open
            // it a second time.
            if (application.getApplicationState().shouldShowAppUpdateMessage()) {
                application.getApplicationState().setShowAppUpdateMessage(false);
                new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                        .setView(R.layout.new_version_dialog)
                        .setNeutralButton(R.string.button_ok, (dialogInterface, i) -> {
                            application.getApplicationState().setShowAppUpdateMessage(false);
                            dialogInterface.dismiss();
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Shows the configuration screen while initialising. It creates the user-specific managers
     * when either is missing, then starts the init sequence at step 0; appInitListener launches
     * the main activity when it ends.
     */
    private void checkConfiguration() {
        pushFragment(new ConfigurationFragment());
        if (application.getDataManager() == null || application.getPaymentManager() == null) {
            application.initUserSpecific(
                    application.getAuthenticationManager().getUser(),
                    application.getAuthenticationManager().isUserSignupCompleted());
        }
        appInitialiser = new AppInitialiser(
                application.getApplicationState(),
                this,
                application.getDatastore(),
                application.getFleetManager(),
                application.getLogManager(),
                appInitListener);
        appInitialiser.startInitSequence(0);
    }

    @Override
    public void onBackPressed() {
        // Every push adds a back stack entry, so a count of 1 means only the first screen remains,
        // and popping it would leave an empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            if (launchedFromSplash) {
                finish();
            } else {
                // Without the splash extra, back on the first screen closes every activity in this
                // task with the same affinity.
                finishAffinity();
            }
        }
    }

    @Override
    public void showVerifyFragment(String phone) {
        Bundle bundle = null;
        // A null phone leaves the fragment with no arguments; otherwise the number is passed under
        // the key "phoneNumber".
        if (phone != null) {
            bundle = new Bundle();
            bundle.putString("phoneNumber", phone);
        }
        updateCurrentFragment(new LoginVerifyFragment(), bundle);
    }

    @Override
    public void showSignupFragment(String phone) {
        Bundle bundle = null;
        if (phone != null) {
            bundle = new Bundle();
            bundle.putString("phoneNumber", phone);
        }
        updateCurrentFragment(new LoginSignupFragment(), bundle);
    }

    @Override
    public void showSigninFragment() {
        updateCurrentFragment(new LoginSigninFragment(), null);
    }

    @Override
    public void showFeedbackFragment() {
        updateCurrentFragment(new FeedbackFragment(), null);
    }

    public void launchRalraTiaActivity() {
        RalraTiaApp.firebaseAnalytics.logEvent("login", null);
        updateCurrentFragment(null, null);
        Intent intent = new Intent(this, RalraTiaActivity.class);
        // REORDER_TO_FRONT brings an existing RalraTiaActivity forward instead of starting a
        // second one. finish() removes login from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    @Override
    public PresenterModel getModel(RalraTiaFragment.FragmentType type) {
        // Looks the model up by the type's toString, while pushFragment looks it up by the
        // fragment's tag string.
        return getRalraTiaApplication().getModel(type.toString());
    }

    private RalraTiaApp getRalraTiaApplication() {
        return (RalraTiaApp)getApplication();
    }

    public void setArrowNavigation(boolean allow) {

    }

    public void lockNavDrawer(boolean lock) {

    }

    @Override
    public void showLoginOptionsFragment() {
        updateCurrentFragment(new LoginOptionsFragment(), null);
    }

    @Override
    public void loginComplete() {
        // Null settings mean the configuration has not been loaded yet, so initialisation must run
        // before the main activity opens.
        if (application.getApplicationState().getAppSettings() == null) {
            checkConfiguration();
        } else {
            launchRalraTiaActivity();
        }
    }

    private void updateCurrentFragment(RalraTiaFragment fragment, Bundle bundle) {
        // A null fragment is ignored, so nothing is pushed.
        if (fragment != null) {
            fragment.setArguments(bundle);
            pushFragment(fragment);
        }
    }

    public void pushFragment(RalraTiaFragment fragment) {
        // Skips the transaction once the activity is finishing or destroyed, since authentication
        // callbacks can arrive late.
        if (!isFinishing() & !isDestroyed()) {
            fragment.injectModel(application.getModel(fragment.getTagString()));
            // commitAllowingStateLoss commits even after state has been saved, instead of
            // throwing; the change may then be lost if the activity is restored.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_fragment_container, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up arrow, acts as the back button.
        onBackPressed();
        return true;
    }
}
