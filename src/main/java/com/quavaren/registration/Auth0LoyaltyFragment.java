/*
 * Shows the login state from the client and toggles it with one button: log out when logged in,
 * e-mail login otherwise. The client pushes later changes through onUserLoggedIn and
 * onUserLoggedOut, and it is told when the fragment is destroyed.
 */
package com.quavaren.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.R;

/**
 * The Registration feature's screen: the logged-in e-mail with a log-out button, or a log-in
 * button when nobody is logged in.
 */
public class Auth0LoyaltyFragment extends Fragment {
    private Auth0Client _client;
    private TextView _status;
    private Button _button;

    /**
     * Must be set before onCreateView, which reads the current e-mail from the client.
     */
    public void setAuth0Client(Auth0Client client) {
        _client = client;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth0_loyalty, container, false);
        _status = view.findViewById(R.id.auth0LoyaltyStatus);
        _button = view.findViewById(R.id.auth0LoyaltyButton);
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_client.isLoggedIn()) {
                    _client.logout();
                } else {
                    _client.showEmailLogin();
                }
            }
        });
        show(_client.getEmail());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _client.onLoyaltyFragmentClosed(this);
    }

    public void onUserLoggedIn(String email) {
        show(email);
    }

    public void onUserLoggedOut() {
        show(null);
    }

    private void show(String email) {
        // Updates that come before onCreateView are dropped; onCreateView then shows the client's
        // current e-mail.
        if (_status != null) {
            // A null e-mail means logged out, and the button label follows the same state.
            _status.setText(email != null ? getString(R.string.auth0_logged_in_format, email)
                    : getString(R.string.auth0_logged_out));
            _button.setText(email != null ? R.string.auth0_log_out : R.string.auth0_log_in);
        }
    }
}
