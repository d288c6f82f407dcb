/*
 * Validates the two fields, asks MyRetrofit for a Retrofit instance, posts a LoginBody to
 * RestService.signIn and, when the response carries a token, stores login, password and token
 * through ConnectionManager before leaving by onSignedIn. Every failure path goes through
 * showError, which re-enables the button that signIn disabled, so the button stays disabled while
 * a sign-in is in flight. onResume re-runs the inherited version check each time the screen comes
 * back to the foreground.
 */
package com.landaza.generic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.model.LoginBody;
import com.landaza.generic.model.LoginResponse;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;
import com.landaza.generic.utils.LoggerUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Signs the user in. Opened for a result ("LoginInTheMiddleOfTheApp") it gives back the
 * "ExtraBundle" it got; opened by the splash screen it opens MainActivity, forwarding
 * "ExtraBundleFromLogin".
 */
public class LoginActivity extends BaseActivity {

    private EditText mLogin;
    private EditText mPassword;
    private TextView mError;
    private View mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLogin = findViewById(R.id.login);
        mPassword = findViewById(R.id.password);
        mError = findViewById(R.id.login_error);
        mButton = findViewById(R.id.login_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so a minimum version raised while the app
        // was in the background is still checked.
        checkAppVersion();
    }

    private void signIn() {
        // The login is trimmed but the password is not, so spaces typed around a password are kept
        // and sent as they are.
        final String login = mLogin.getText().toString().trim();
        final String password = mPassword.getText().toString();
        mError.setVisibility(View.GONE);
        // Both fields are checked before returning, so an empty login and an empty password each
        // get their own error marker in one tap.
        if (login.isEmpty()) {
            mLogin.setError(getString(R.string.login_emptyField));
        }
        if (password.isEmpty()) {
            mPassword.setError(getString(R.string.login_emptyField));
        }
        if (login.isEmpty() || password.isEmpty()) {
            return;
        }

        // Stays disabled until showError or finish, so a second tap cannot start a parallel
        // sign-in.
        mButton.setEnabled(false);
        MyRetrofit.getInstance(this, true, new GetRetrofitCallback() {
            @Override
            public void onSuccess(@NonNull Retrofit retrofit) {
                retrofit.create(RestService.class).signIn(new LoginBody(login, password)).enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        LoggerUtils.logCallAndResponse(call, response);
                        // A successful status with no body or with a null token is handled like an
                        // error response.
                        if (response.isSuccessful() && response.body() != null && response.body().getToken() != null) {
                            ConnectionManager.saveConnection(LoginActivity.this, login, password, response.body().getToken());
                            onSignedIn();
                        } else {
                            // A 401 shows the wrong-credentials message; any other code, or a
                            // missing token, shows the other message.
                            showError(getString(response.code() == 401 ? R.string.login_wrongCredentials : R.string.dns_missing_url_message));
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        LoggerUtils.logCallAndThrowable(call, t);
                        // Reached when no response arrived at all, so it is reported as a
                        // connectivity problem.
                        showError(getString(R.string.networking_noInternet_message));
                    }
                });
            }

            @Override
            public void onFailure(@NonNull String errorString) {
                showError(errorString);
            }
        });
    }

    private void showError(String error) {
        mButton.setEnabled(true);
        mError.setText(error);
        mError.setVisibility(View.VISIBLE);
    }

    private void onSignedIn() {
        // finish runs after both branches, so the login screen does not stay on the back stack
        // after a successful sign-in.
        if (getIntent().hasExtra("LoginInTheMiddleOfTheApp")) {
            Intent data = new Intent();
            if (getIntent().hasExtra("ExtraBundle")) {
                data.putExtra("ExtraBundle", getIntent().getBundleExtra("ExtraBundle"));
            }
            setResult(RESULT_OK, data);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            if (getIntent().hasExtra("ExtraBundleFromLogin")) {
                intent.putExtra("ExtraBundleFromLogin", getIntent().getBundleExtra("ExtraBundleFromLogin"));
            }
            startActivity(intent);
        }
        finish();
    }
}
