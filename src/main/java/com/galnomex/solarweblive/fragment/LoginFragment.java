/*
 * Login screen that authenticates through SolarwebRequests and keeps the outcome in the shared
 * AppState singleton. A login click checks the two fields, then asks the user to accept a privacy
 * text; AcceptListener sends the request and DeclineListener reopens the form. When a user is
 * already stored, the password field is hidden, the button shows the logout label, and a click
 * clears the session and authenticates with fixed demo credentials instead. The fragment receives
 * both Volley callbacks: success saves the authentication and leaves through the back action, and
 * failure shows an error and resets the form. onResume picks the layout from the stored user and
 * shows any error queued with setPendingError.
 */
package com.galnomex.solarweblive.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.galnomex.solarweblive.common.DisplayEnums;
import app.state.AppState;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.Authentication;
import com.galnomex.solarweblive.data.DataPacket;
import com.galnomex.solarweblive.data.DeviceInfo;
import com.galnomex.solarweblive.main.ErrorHandler;
import com.galnomex.solarweblive.net.SolarwebRequests;

/**
 * The login page.
 */
public class LoginFragment extends Fragment implements View.OnClickListener,
        Response.Listener, Response.ErrorListener {
    private View rootView;

    /**
     * Package-private so AcceptListener can read the typed credentials.
     */
    EditText usernameField;
    EditText passwordField;
    private Button loginButton;
    private Button forgotPasswordButton;
    private ProgressBar progressBar;
    private Animation spinAnimation;

    /**
     * Progress changes are posted through this handler, so they run on the thread that created the
     * view, whichever thread calls showProgress or hideProgress.
     */
    private Handler handler;

    /**
     * Set true once an attempt finishes or the session is cleared, and set false again by every
     * onResume; read through isReady.
     */
    private boolean ready;
    /**
     * Error queued by setPendingError and shown on the next onResume; NONE means nothing is
     * pending.
     */
    private DisplayEnums.DataChangeType pendingError = DisplayEnums.DataChangeType.NONE;

    /**
     * Swaps the login button for the spinning progress bar; the null check skips the work before
     * the view exists.
     */
    private final Runnable showProgressTask = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null) {
                loginButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setAnimation(spinAnimation);
            }
        }
    };

    /**
     * Only stops and removes the spinner; the login button is made visible again by enableForm,
     * not here.
     */
    private final Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.setAnimation(null);
                progressBar.setVisibility(View.GONE);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        rootView.setDrawingCacheEnabled(false);
        // The background is a drawable built from the icon bitmap held by AppState.
        final BitmapDrawable bmp = new BitmapDrawable(getResources(),
                AppState.getInstance().getIconBitmap());
        rootView.setBackground(bmp);

        // Created here so it binds to the thread that builds the view.
        handler = new Handler();

        loginButton = (Button) rootView.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);

        forgotPasswordButton = (Button) rootView.findViewById(R.id.pwdForgottenButton);
        forgotPasswordButton.setOnClickListener(this);

        // Converts 10 dp to pixels: at density 2.0 each field gets 20 px of padding on every side.
        float scale = getResources().getDisplayMetrics().density;
        int padding = (int) (10 * scale);

        usernameField = (EditText) rootView.findViewById(R.id.username);
        usernameField.setPadding(padding, padding, padding, padding);

        passwordField = (EditText) rootView.findViewById(R.id.password);
        passwordField.setPadding(padding, padding, padding, padding);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The bar draws in a software layer, and its rotation repeats without end until
        // hideProgressTask clears the animation.
        progressBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        spinAnimation = AnimationUtils.loadAnimation
                (getActivity(), R.anim.clockwise_rotation);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        return rootView;
    }

    /**
     * Maps the Volley error to a DataChangeType through ErrorHandler, shows its message when
     * showError has one, and reopens the form for another try.
     */
    @Override
    public void onErrorResponse(VolleyError e) {
        handler.post(hideProgressTask);
        ready = true;

        DisplayEnums.DataChangeType type = ErrorHandler.getInstance().toErrorType(e);
        showError(type);

        enableForm();
    }

    @Override
    public void onResponse(Object response) {
        // Responses that are not Authentication packets fall through and change nothing.
        final DataPacket dataPacket = (DataPacket) response;
        if (dataPacket instanceof Authentication) {
            final Authentication res = (Authentication) dataPacket;
            hideProgress();
            ready = true;
            if (res.Success) {
                AppState.getInstance().saveAuthentication(res.Data, true);
                // The user name is stored only after a typed-password login; the demo path hides
                // the password field, so no user is recorded after it.
                if (passwordField.getVisibility() == View.VISIBLE) {
                    AppState.getInstance().setLoggedInUser(usernameField.getText().toString());
                }
                // getActivity is null once the fragment is detached, and leaving the screen is
                // then skipped.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            } else {
                // An AppNotRegistered code shows no dialog here, but the form is still reset and
                // the session cleared.
                if (!res.Error.Code.equals("AppNotRegistered")) {
                    showError(DisplayEnums.DataChangeType.ERROR_AUTHENTICATION_FAILED);
                }
                enableForm();
                passwordField.getText().clear();
                clearSession();
            }
        }
    }

    /**
     * Shows a cancelable, untitled dialog with the given string and one OK button; nothing is
     * shown when the fragment has no activity.
     */
    private void showMessageDialog(int msgResourceId) {
        AlertDialog.Builder builder = null;
        if (getActivity() != null) {
            builder = new AlertDialog.Builder(getActivity());
        }
        if (builder != null) {
            builder.setMessage(msgResourceId)
                    .setCancelable(true)
                    .setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alert = builder.create();
            // Requested before show so the dialog is drawn without a title bar.
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.show();
        }
    }

    /**
     * Restores the typed-login layout: both fields usable, the button labelled for login and the
     * forgot-password button visible. Called after a failed attempt, a declined dialog or a
     * pending error.
     */
    final void enableForm() {
        usernameField.setEnabled(true);
        passwordField.setVisibility(View.VISIBLE);
        passwordField.setEnabled(true);
        loginButton.setVisibility(View.VISIBLE);
        loginButton.setText(R.string.login_btn_label);
        forgotPasswordButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when the fragment has no activity, so every caller checks before building.
     */
    private AlertDialog.Builder createDialogBuilder() {
        if (getActivity() != null) {
            return new AlertDialog.Builder(getActivity());
        }
        return null;
    }

    public void hideProgress() {
        handler.post(hideProgressTask);
    }

    /**
     * Only records the type; the message and the session reset come in the next onResume.
     */
    public void setPendingError(DisplayEnums.DataChangeType type) {
        pendingError = type;
    }

    /**
     * Wipes AppState's session, the stored user and its tokens, passes null to the token and user
     * change hooks, and marks the fragment ready.
     */
    public void clearSession() {
        AppState.getInstance().reset();
        AppState.getInstance().clearLoggedInUser();
        AppState.getInstance().onTokenChanged(null);
        AppState.getInstance().onUserChanged(null);
        AppState.getInstance().clearTokens();
        ready = true;
    }

    public void showError(DisplayEnums.DataChangeType type) {
        // A value of 0 means no message, so types without a case, such as SERVICE_MESSAGES, show
        // nothing.
        int msgId = 0;
        switch (type) {
            case ERROR_USERNAME_PASSWORD_MISSING:
                msgId = R.string.error_username_password_missing;
                break;

            case ERROR_USERNAME_MISSING:
                msgId = R.string.error_username_missing;
                break;

            case ERROR_PASSWORD_MISSING:
                msgId = R.string.error_password_missing;
                break;

            case ERROR_AUTHENTICATION_FAILED:
                msgId = R.string.error_authentication_failed;
                break;

            case ERROR_NO_DATA:
                msgId = R.string.error_no_data;
                break;

            case ERROR_HOST_UNAVAILABLE:
                msgId = R.string.error_host_unavailable;
                break;

            case ERROR_NO_INTERNET_CONNECTION:
                msgId = R.string.error_no_internet_connection;
                break;

            case ERROR_CONNECTION_TIMEOUT:
                msgId = R.string.error_connection_timeout;
                break;

            case ERROR_UNKNOWN_HOST:
                msgId = R.string.error_unknown_host;
                break;
        }
        // Reached with 0 for any type that has no case above.
        if (msgId != 0) {
            showMessageDialog(msgId);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void showProgress() {
        handler.post(showProgressTask);
    }

    @Override
    public void onClick(View v) {
        // The login button has three outcomes: without an initialized AppState the no-connection
        // error is shown; with the password field visible a typed login starts; otherwise the
        // stored session is ended and a demo login is sent.
        if (v.equals(loginButton)) {

            if (!AppState.getInstance().isInitialized()) {
                showError(DisplayEnums.DataChangeType.ERROR_NO_INTERNET_CONNECTION);
                return;
            }

            if (passwordField.getVisibility() == View.VISIBLE) {
                final String name = usernameField.getText().toString();
                final String password = passwordField.getText().toString();
                boolean passed = true;

                // Each of the three checks matches one empty combination, so at most one message
                // appears; for example name "" and password "x" fails only this check.
                if (name.compareTo("") == 0 && password.compareTo("") != 0) {
                    showError(DisplayEnums.DataChangeType.ERROR_USERNAME_MISSING);
                    passed = false;
                }

                if (name.compareTo("") != 0 && password.compareTo("") == 0) {
                    showError(DisplayEnums.DataChangeType.ERROR_PASSWORD_MISSING);
                    passed = false;
                }

                if (name.compareTo("") == 0 && password.compareTo("") == 0) {
                    showError(DisplayEnums.DataChangeType.ERROR_USERNAME_PASSWORD_MISSING);
                    passed = false;
                }

                // Hides the keyboard and locks both fields; the request itself is sent only when
                // the user accepts the dialog below.
                if (passed) {
                    ((InputMethodManager) getActivity().getSystemService
                            (Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow
                            (passwordField.getWindowToken(), 0);
                    usernameField.setEnabled(false);
                    passwordField.setEnabled(false);

                    AlertDialog.Builder builder = createDialogBuilder();
                    if (builder != null) {
                        // Not cancelable, so the dialog closes only through accept or decline.
                        builder.setMessage(R.string.privacy_policy_text)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept_button_text, new AcceptListener(this))
                                .setNegativeButton(R.string.decline_button_text, new DeclineListener(this));
                        AlertDialog dialog = builder.create();

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.show();
                    }
                }
            } else {
                // Clears the session first, then authenticates with fixed demo credentials;
                // onResponse handles the reply like any other login.
                showProgress();
                clearSession();
                DeviceInfo deviceInfo = AppState.getInstance().getDeviceInfo();
                SolarwebRequests.requestAuthenticationExtended("mobile.demo", "DEMO_PASSWORD", deviceInfo.DeviceId, deviceInfo.Description, deviceInfo.AppVersion, deviceInfo.OSVersion, this, this);
            }
        } else if (v.equals(forgotPasswordButton)) {
            // Opens the password-reset web page in whichever app handles ACTION_VIEW for it.
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://portal.example/Account/PasswordForgotten"));
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // With no stored user, the typed text goes to AppState's token and user change hooks and
        // is then wiped from the fields, so the form comes back empty.
        final String loggedInUser = AppState.getInstance().getLoggedInUser();
        if (loggedInUser == null) {
            AppState.getInstance().onTokenChanged(passwordField.getText().toString());
            AppState.getInstance().onUserChanged(usernameField.getText().toString());

            usernameField.getText().clear();
            passwordField.getText().clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // ready starts false on every resume and turns true only when an attempt ends or the
        // session is cleared.
        final String user = AppState.getInstance().getLoggedInUser();
        ready = false;

        // No stored user gives the editable login form; a stored user shows the name locked, hides
        // the password and forgot-password controls and relabels the button as logout.
        if (user == null) {
            usernameField.setEnabled(true);
            passwordField.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            loginButton.setText(R.string.login_btn_label);
            forgotPasswordButton.setVisibility(View.VISIBLE);
        } else {
            usernameField.setEnabled(false);
            usernameField.setText(user);
            passwordField.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            loginButton.setText(R.string.logout_btn_label);
            forgotPasswordButton.setVisibility(View.GONE);
        }

        // A queued error overrides that layout: the message is shown, the form is reset to login,
        // the session is cleared and the queue is emptied so the error appears once.
        if (pendingError != DisplayEnums.DataChangeType.NONE) {
            showError(pendingError);
            enableForm();
            passwordField.getText().clear();
            loginButton.setText(R.string.login_btn_label);
            pendingError = DisplayEnums.DataChangeType.NONE;
            clearSession();
        }
    }
}
