/*
 * Shows a share menu for a Shareable and carries out the chosen action: a Facebook share dialog,
 * the Twitter share screen, an email chooser, an SMS, or the item's link in a browser. Labels come
 * from the share_options array, whose order must match the switch indices, with the browser entry
 * last, because that entry is dropped for items that aren't browsable. The second shareItem
 * overload puts a caller's label at index 0 and shifts every other action up by one. Each action
 * builds an Intent or dialog from the item's messages and link plus app strings, and SMS and
 * browser show an alert when no app can handle them.
 */
package com.quavaren.wallaby.util;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.Shareable;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;
import com.jacobsmedia.view.TwitterShareActivity;

public class ShareUtil {
    public interface CustomShareHandler {
        void onShareItem(Shareable shareable);
    }

    private static final String TAG = ShareUtil.class.getSimpleName();

    private final FragmentActivity _activity;
    private final String[] _shareOptions;
    private final String[] _shareOptionsNoBrowser;
    private final Twitter _twitter;

    /**
     * Created on the first Facebook share and reused after that.
     */
    private ShareDialog _facebookShareDialog;

    public ShareUtil(FragmentActivity activity, Twitter twitter) {
        _activity = activity;
        _twitter = twitter;

        _shareOptions = activity.getResources().getStringArray(R.array.share_options);
        // This copies all entries but the last, so share_options needs at least one entry, or the
        // array size goes negative and throws.
        _shareOptionsNoBrowser = new String[_shareOptions.length - 1];
        System.arraycopy(_shareOptions, 0,
                _shareOptionsNoBrowser, 0, _shareOptionsNoBrowser.length);
    }

    public void shareItem(final Shareable item) {
        // With the five actions below, an item that isn't browsable shows four entries, so index 4
        // never arrives.
        String[] options = item.isBrowsable() ? _shareOptions : _shareOptionsNoBrowser;
        ListDialogFragment fragment = ListDialogFragment.newInstance(0, options, true);
        fragment.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {
            @Override
            public void onListItemSelected(ListDialogFragment dialog, int which) {
                switch (which) {
                    case 0:
                        doShareByFacebook(item);
                        break;

                    case 1:
                        doShareByTwitter(item);
                        break;

                    case 2:
                        doShareByEmail(item);
                        break;

                    case 3:
                        doShareByText(item);
                        break;

                    case 4:
                        openInBrowser(item.getLink());
                        break;
                }
            }
        });
        fragment.show(_activity.getSupportFragmentManager(), "list");
    }

    public void shareItem(final Shareable item, String customItemLabel, final CustomShareHandler customShareHandler) {
        String[] baseOptions = item.isBrowsable() ? _shareOptions : _shareOptionsNoBrowser;
        // For a browsable item this makes six entries: the custom label, then the five base
        // actions at indices 1 to 5.
        String[] options = new String[baseOptions.length + 1];
        options[0] = customItemLabel;
        System.arraycopy(baseOptions, 0, options, 1, baseOptions.length);

        ListDialogFragment fragment = ListDialogFragment.newInstance(0, options, true);
        fragment.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {
            @Override
            public void onListItemSelected(ListDialogFragment dialog, int which) {
                switch (which) {
                    case 0:
                        // With a null handler, choosing the custom entry does nothing.
                        if (customShareHandler != null) {
                            customShareHandler.onShareItem(item);
                        }
                        break;

                    case 1:
                        doShareByFacebook(item);
                        break;

                    case 2:
                        doShareByTwitter(item);
                        break;

                    case 3:
                        doShareByEmail(item);
                        break;

                    case 4:
                        doShareByText(item);
                        break;

                    case 5:
                        openInBrowser(item.getLink());
                        break;
                }
            }
        });
        fragment.show(_activity.getSupportFragmentManager(), "list");
    }

    private void doShareByFacebook(Shareable shareable) {
        // The title is the short message and the description is formatted from the app name and
        // the full message.
        ShareContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(shareable.getLink()))
                .setContentTitle(shareable.getShortMessage())
                .setContentDescription(_activity.getString(R.string.share_facebook_subject_format,
                        _activity.getString(R.string.app_name), shareable.getFullMessage()))
                .build();

        // When the dialog can't be shown, the failure is only logged and the user sees nothing.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            if (_facebookShareDialog == null) {
                _facebookShareDialog = new ShareDialog(_activity);
            }
            _facebookShareDialog.show(content);
        }
        else {
            Log.w(TAG, "Unable to show Facebook share dialog.");
        }
    }

    private void doShareByTwitter(Shareable shareable) {
        // Without Twitter configuration this option does nothing.
        if (_twitter == null) {
            return;
        }

        // The formatted message, consumer key, consumer secret and callback URL travel as extras
        // to TwitterShareActivity.
        Intent intent = new Intent(_activity, TwitterShareActivity.class);
        intent.putExtra("message",
                _activity.getString(R.string.share_twitter_message_format,
                        _activity.getString(R.string.app_name),
                        shareable.getShortMessage(),
                        shareable.getLink()));
        intent.putExtra("_consumerKey", _twitter.getConsumerKey());
        intent.putExtra("_consumerSecret", _twitter.getConsumerSecret());
        intent.putExtra("callbackUrl", _twitter.getCallbackUrl());
        _activity.startActivity(intent);
    }

    private void doShareByEmail(Shareable shareable) {
        // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to apps that handle email.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        String subject = shareable.getSubject();
        // Items without their own subject get one built from the app name.
        if (subject == null) {
            subject = _activity.getString(R.string.share_email_subject_format, _activity.getString(R.string.app_name));
        }
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The formatted message is parsed as HTML, so EXTRA_TEXT holds styled text, not raw tags.
        email.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml(_activity.getString(R.string.share_email_message_format,
                        shareable.getFullMessage(),
                        shareable.getLink())));
        _activity.startActivity(Intent.createChooser(email,
                _activity.getString(R.string.share_choose_email)));
    }

    private void doShareByText(Shareable shareable) {
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        sms.putExtra(Intent.EXTRA_TEXT, shareable.getShortMessage() + " - " + shareable.getLink());
        // The same "short message - link" text goes under both EXTRA_TEXT and sms_body, so an app
        // reading either key gets it.
        sms.putExtra("sms_body", shareable.getShortMessage() + " - " + shareable.getLink());

        // startActivity would throw ActivityNotFoundException when nothing handles the intent, so
        // an alert is shown instead.
        if (sms.resolveActivity(_activity.getPackageManager()) != null) {
            _activity.startActivity(sms);
        } else {
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                    R.string.share_sms_not_available, false);
            dialog.show(_activity.getSupportFragmentManager(), "alert");
        }
    }

    private void openInBrowser(String url) {
        // A null or empty link does nothing at all, with no alert.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(_activity.getPackageManager()) != null) {
                _activity.startActivity(intent);
            }
            else {
                AlertDialogFragment dialog =
                        AlertDialogFragment.newInstance(R.string.feature_web_link_no_activity, false);
                dialog.show(_activity.getSupportFragmentManager(), "alert");
            }
        }
    }
}
