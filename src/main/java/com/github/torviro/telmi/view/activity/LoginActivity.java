/*
 * Login screen: a click reads both fields, rejects empty ones locally, then posts them through
 * RESTClient. The answer arrives on OkHttp's thread, so every toast there goes through
 * showToastOnUiThread; on success the body is stored as the key and MainActivity replaces this
 * screen.
 */
package com.github.torviro.telmi.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.rest.RESTClient;
import com.github.torviro.telmi.util.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Logs in and stores the key that the server returns under "ACTIVATION_KEY", which every other
 * request sends.
 */
public class LoginActivity extends Activity {

    private EditText loginEditText;
    private EditText passwordEditText;
    private RESTClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        client = new RESTClient();
        loginEditText = findViewById(R.id.login);
        passwordEditText = findViewById(R.id.password);
        findViewById(R.id.logIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLogInClick();
            }
        });
    }

    private void onLogInClick() {
        String login = loginEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        // Empty fields never reach the server, and the toast is shown directly because click
        // handlers run on the UI thread.
        if (login.isEmpty() || password.isEmpty()) {
            Utils.showToast(this, R.string.loginOrPasswordEmpty);
            return;
        }
        client.login(login, password, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures such as no connection get the same message as an unexpected
                // status.
                Utils.showToastOnUiThread(LoginActivity.this, R.string.errorLoggingIn);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                processResponse(response);
                // close releases the connection once processResponse has read what it needs.
                response.close();
            }
        });
    }

    private void processResponse(Response response) throws IOException {
        // 401 is checked before isSuccessful so wrong credentials get their own message; any other
        // non-2xx status gets the general one.
        if (response.code() == 401) {
            Utils.showToastOnUiThread(this, R.string.errorWrongCredentials);
        } else if (!response.isSuccessful()) {
            Utils.showToastOnUiThread(this, R.string.errorLoggingIn);
        } else {
            // string reads the whole body, which is the key itself rather than JSON.
            Utils.saveToSharedPreferences(this, "ACTIVATION_KEY", response.body().string());
            startActivity(new Intent(this, MainActivity.class));
            // finish takes the login screen off the back stack, so back from MainActivity does not
            // return to it.
            finish();
        }
    }
}
