/*
 * Hosts one fragment, named by class in the launch intent, full screen in the window's content
 * view with no layout or toolbar of its own, and gives it the application's Volley queue and image
 * loader. createIntent builds the extras onCreate reads, and the FragmentManager restores the
 * fragment on re-creation.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.volley.VolleyProvider;

public class FullscreenFragmentContainerActivity extends FragmentActivity implements VolleyProvider {

    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;

    /**
     * Unlike the toolbar container's intent, this one never gets a config bundle added.
     */
    public static Intent createIntent(Context context, String fragmentClassName, Bundle bundle) {
        Intent intent = new Intent(context, FullscreenFragmentContainerActivity.class);
        intent.putExtra("com.quavaren.wallaby.fragmentClass", fragmentClassName);
        intent.putExtra("com.quavaren.wallaby.fragmentArgs", bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeVolley();

        // Only a fresh start creates the fragment; a restored one comes back from saved state.
        if (savedInstanceState == null) {
            if (!getIntent().hasExtra("com.quavaren.wallaby.fragmentClass")) {
                throw new RuntimeException("Missing fragment class name.");
            }

            try {
                // asSubclass throws an uncaught ClassCastException for a non-Fragment class;
                // newInstance needs a public no-argument constructor.
                Class<? extends Fragment> clazz = Class.forName(getIntent().getStringExtra("com.quavaren.wallaby.fragmentClass"))
                        .asSubclass(Fragment.class);
                Fragment fragment = clazz.newInstance();

                // Only a non-null argument bundle is marked with fragmentInContainer true; without
                // one the fragment gets no arguments.
                if (getIntent().getParcelableExtra("com.quavaren.wallaby.fragmentArgs") != null) {
                    Bundle args = getIntent().getParcelableExtra("com.quavaren.wallaby.fragmentArgs");
                    args.putBoolean("com.quavaren.wallaby.fragmentInContainer", true);
                    fragment.setArguments(args);
                }
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // android.R.id.content is the window's root content view, so the fragment fills
                // the screen without setContentView.
                ft.add(android.R.id.content, fragment);
                ft.commit();

            } catch (InstantiationException e) {
                throw new RuntimeException("Failed to instantiate fragment", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Default constructor not public", e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Could not find fragment class: "
                        + getIntent().getStringExtra("com.quavaren.wallaby.fragmentClass"), e);
            }
        }
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Lazy, because fragments restored inside super.onCreate may call this before onCreate's
        // own initializeVolley.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    private void initializeVolley() {
        if (_requestQueue == null) {
            _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
        }

        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
        }
    }
}
