/*
 * Builds a tweet composer whose header shows the user's name, handle and avatar, and whose edit
 * box holds the headline and short URL. onCreateView reads mArticle and mTwitterUser once, so
 * later changes to them do not reach a view that already exists. A tap on send disables the button
 * and hands the current text to PostTweet, which posts it off the main thread. Back on the main
 * thread, success shows a toast, logs a share event under mShareFromScreen and closes the dialog.
 * Failure shows the error and re-enables send so the user can retry.
 */
package com.alsatro.simple.twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsatro.simple.Article;
import com.alsatro.simple.MainActivity;
import com.alsatro.simple.R;
import com.alsatro.simple.utils.GATrackerUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import twitter4j.Twitter;

/**
 * Tweet composer for the logged-in user. The text starts as the headline and the short URL and is
 * posted with the saved access token. The article and user are set right after show(), before
 * the view is created.
 */
public class TwitterShareDialog extends DialogFragment {

    private Article mArticle;
    /**
     * Category for the analytics share event; it stays empty unless setSharingArticle saw the card
     * or detail state.
     */
    private String mShareFromScreen = "";
    private TwitterUser mTwitterUser;

    /**
     * equals is called on the constants, so a null screen is allowed; any other state keeps the
     * previous label, which is empty on a new dialog.
     */
    public void setSharingArticle(Article article, MainActivity.States currentScreen) {
        mArticle = article;

        if (MainActivity.States.ArticleCard.equals(currentScreen)) {
            mShareFromScreen = "Article Snapshot";
        }

        if (MainActivity.States.ArticleDetail.equals(currentScreen)) {
            mShareFromScreen = "Full Article";
        }
    }

    public void setTwitterUser(TwitterUser user) {
        mTwitterUser = user;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be requested before the window gets its content, which happens after onCreateView
        // returns; the layout draws its own header instead.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_twitter_share, container, false);

        // Without a user the header views keep the layout's defaults; the handle is shown only
        // when known, e.g. screen name news becomes @news.
        if (mTwitterUser != null) {
            ((TextView) view.findViewById(android.R.id.title)).setText(mTwitterUser.getName());
            if (mTwitterUser.getScreenName() != null) {
                ((TextView) view.findViewById(android.R.id.summary)).setText("@" + mTwitterUser.getScreenName());
            }
            ImageLoader.getInstance().displayImage(mTwitterUser.getProfileImageUrl(),
                    (ImageView) view.findViewById(android.R.id.icon));
        }

        // final so the send listener can read the box; it reads the text at tap time, so the
        // user's edits are what gets posted.
        final EditText text = (EditText) view.findViewById(android.R.id.edit);
        if (mArticle != null) {
            // Headline and short URL joined by one space; without an article the box starts as the
            // layout leaves it.
            text.setText(mArticle.getHeadline() + " " + mArticle.getShortUrl());
        }

        view.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the task starts so further taps cannot post the same text again;
                // only a failed post turns it back on.
                v.setEnabled(false);
                // The application context still works for toasts and tracking if the dialog or
                // activity is gone when the task ends.
                new PostTweet(getActivity().getApplicationContext()).execute(text.getText().toString());
            }
        });
        return view;
    }

    /**
     * Returns null on success, otherwise the error message.
     */
    private class PostTweet extends AsyncTask<String, Void, String> {
        private final Context mContext;

        PostTweet(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Any exception from building the client, reading the token or posting is caught
                // below and becomes the returned message.
                Twitter twitter = TwitterFunctions.newTwitter();
                twitter.setOAuthAccessToken(TwitterFunctions.getAccessToken(mContext));
                twitter.updateStatus(params[0]);
                return null;
            } catch (Exception e) {
                // Falls back to toString when the exception has no message, so a failure never
                // returns null, which would read as success.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                Toast.makeText(mContext, "Tweet sent", Toast.LENGTH_SHORT).show();
                if (mArticle != null) {
                    GATrackerUtils.trackEvent(mContext, mShareFromScreen, mArticle.getHeadline(),
                            GATrackerUtils.ACTION_SEND, GATrackerUtils.NETWORK_TWITTER);
                }
                // The fragment may have been detached while the post ran; dismiss is only called
                // while it is still added.
                if (isAdded()) {
                    dismiss();
                }
            } else {
                Toast.makeText(mContext, "Tweet failed: " + error, Toast.LENGTH_LONG).show();
                // getView is null once the view is destroyed, so the button is only re-enabled
                // while the view exists.
                View view = getView();
                if (view != null) {
                    view.findViewById(android.R.id.button1).setEnabled(true);
                }
            }
        }
    }
}
