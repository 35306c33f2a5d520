/*
 * Callbacks that a registration session makes on its host screen, from session start through login
 * to level changes and web pages it asks the host to open.
 */
package com.quavaren.registration;

/**
 * The screen that runs a registration session: it hears how the session and the login go.
 */
public interface RegistrationFeatureProvider {
    /** showLoginPrompt: the welcome should be shown (RegistrationClient.showWelcome). */
    void onSessionStarted(boolean showLoginPrompt);

    void loginStarted();

    void loginFinished(boolean loggedIn);

    /** The user's level changed (login, logout, new metadata): features may become (un)available. */
    void onUserLevelChanged();

    void showWebsite(String url, Integer foregroundColor, Integer backgroundColor);
}
