/*
 * Shows one of two panels in a single layout, the welcome choices or the e-mail form, and forwards
 * every button press to the client set through setAuth0Client. Which panel appears first comes
 * from a boolean argument stored by the factory methods. On the welcome instance, back returns
 * from the form to the welcome.
 */
package com.quavaren.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.R;

/**
 * The login screen. The welcome instance first offers e-mail login, "remind me later" and "skip";
 * the e-mail form (log in, create account, forgot password) is where the login instance starts.
 */
public class Auth0LoginFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument key for whether this is the welcome instance.
     */
    private static final String WELCOME = "com.quavaren.registration.WELCOME";

    private Auth0Client _client;
    private View _welcome;
    private View _form;
    private EditText _email;
    private EditText _password;

    public static Auth0LoginFragment newWelcomeInstance() {
        return newInstance(true);
    }

    public static Auth0LoginFragment newLoginInstance() {
        return newInstance(false);
    }

    /**
     * Instances must come from here, since isWelcomeInstance reads the argument stored here.
     */
    private static Auth0LoginFragment newInstance(boolean welcome) {
        Bundle args = new Bundle(1);
        args.putBoolean(WELCOME, welcome);
        Auth0LoginFragment fragment = new Auth0LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be set before any button is pressed, since onClick calls the client without a null
     * check.
     */
    public void setAuth0Client(Auth0Client client) {
        _client = client;
    }

    public boolean isWelcomeInstance() {
        return getArguments().getBoolean(WELCOME);
    }

    /** From the welcome's e-mail form, back returns to the welcome. */
    public boolean onBackPressed() {
        // The null check covers a back press that comes before the view exists.
        if (isWelcomeInstance() && _form != null && _form.getVisibility() == View.VISIBLE) {
            showForm(false);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth0_login, container, false);
        _welcome = view.findViewById(R.id.auth0Welcome);
        _form = view.findViewById(R.id.auth0EmailForm);
        _email = view.findViewById(R.id.auth0Email);
        _password = view.findViewById(R.id.auth0Password);
        // All six buttons share this fragment as their listener and are told apart by id in
        // onClick.
        for (int id : new int[] { R.id.auth0WelcomeEmailButton, R.id.auth0RemindLaterButton, R.id.auth0SkipButton,
                R.id.auth0LoginButton, R.id.auth0CreateAccountButton, R.id.auth0ForgotPasswordButton }) {
            view.findViewById(id).setOnClickListener(this);
        }
        // The login instance opens on the form, and the welcome instance opens on the welcome
        // panel.
        showForm(!isWelcomeInstance());
        return view;
    }

    /**
     * Exactly one of the two panels is visible at a time; the other is GONE, so it takes no space.
     */
    private void showForm(boolean form) {
        _welcome.setVisibility(form ? View.GONE : View.VISIBLE);
        _form.setVisibility(form ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Both fields are read on every click; the e-mail is trimmed, but the password is passed
        // as typed.
        final String email = _email.getText().toString().trim();
        final String password = _password.getText().toString();
        final int id = v.getId();
        if (id == R.id.auth0WelcomeEmailButton) {
            showForm(true);
        } else if (id == R.id.auth0RemindLaterButton) {
            _client.remindLater();
        } else if (id == R.id.auth0SkipButton) {
            _client.skipLogin();
        } else if (id == R.id.auth0LoginButton) {
            _client.verifyMemberCredentials(email, password);
        } else if (id == R.id.auth0CreateAccountButton) {
            _client.createMember(email, password);
        } else if (id == R.id.auth0ForgotPasswordButton) {
            // The field itself is passed, not its text.
            _client.showRecoverPassword(_email);
        }
    }
}
