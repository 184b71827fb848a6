/*
 * Shows the registration form and, once the input passes local length and match checks, sends
 * mail, username and password to FragmentSync.doRegister on a worker thread. The integer result is
 * posted back through mHandler and turned into a toast: 2 means the mail is taken, 3 the username
 * is taken, 4 a validation error, 0 success, and anything else an unknown error. On success the
 * credentials are stored as the login settings, the activity's history is cleared, and
 * FragmentSync is shown and starts syncing. A separate button opens the privacy URL from the
 * resources through an ACTION_VIEW intent.
 */
package world.pickap.casino;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

/**
 * The register fragment
 */
public class FragmentRegister extends Fragment {

    /*
     * fragment fields
     */
    View view;
    EditText username, password, password2, email;
    Button backToAnmeldung, butAction;

    /*
     * handler to post the server result back to the ui thread
     */
    protected Handler mHandler;

    /*
     * Inflates the view and presets all fields
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.register, container, false);

        // Created on the UI thread so the registration result can be handled there.
        mHandler = new Handler();

        email = view.findViewById(R.id.editMail);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        username = view.findViewById(R.id.username);

        password = view.findViewById(R.id.password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        password2 = view.findViewById(R.id.password2);
        password2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        backToAnmeldung = view.findViewById(R.id.buttonBack);
        // The back button starts hidden; if it is shown, its listener returns to FragmentLogin.
        backToAnmeldung.setVisibility(View.GONE);
        backToAnmeldung.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.showFragmentMain(FragmentLogin.class);

            }

        });

        Button privacy = view.findViewById(R.id.goToPrivacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String url = MainActivity.activity.getResources().getString(R.string.privacy_url);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    MainActivity.activity.startActivity(i);
                } catch(Exception e) {
                    // If no app can handle the view intent, startActivity throws and the exception
                    // is logged instead of crashing the fragment.
                    Logger.e(e);
                }
            }
        });

        butAction = view.findViewById(R.id.button);
        butAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // All four inputs are read here on the UI thread into final locals before the
                // worker thread starts.
                final String user = username.getEditableText().toString();
                final String pass1 = password.getEditableText().toString();
                final String pass2 = password2.getEditableText().toString();
                final String mail = email.getEditableText().toString();

                // The password needs at least 6 characters, and the mail and username at least 5
                // each; e.g. the user "anna1" passes, while "anna" shows the too-short toast.
                if (pass1.length() > 5 && email.length() > 4 && user.length() > 4) {
                    // compareTo returns 0 only for identical strings, so any difference, including
                    // letter case, stops the request.
                    if (pass1.compareTo(pass2) != 0) {
                        Helper.toast(getString(R.string.login_passnotcorrect));
                    } else {
                        (new Thread() {
                            @Override
                            public void run() {

                                // The result is copied into a final local and only that value
                                // crosses back to the UI thread through mHandler.
                                final int ret = FragmentSync.doRegister(mail, user, pass1);
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        if (ret == 2) {
                                            Helper.toast(R.string.register_mailexists);
                                        } else if (ret == 3) {
                                            Helper.toast(R.string.register_usernameexists);
                                        } else if (ret == 4) {
                                            Helper.toast(R.string.register_servererrorvalidation);
                                        } else if (ret == 0) {
                                            // Stored only after the server result is 0, so a
                                            // failed attempt leaves earlier login settings
                                            // untouched.
                                            Helper.setSetting("username", user);
                                            Helper.setSetting("password", pass1);

                                            Helper.toast(R.string.register_serversuccess);

                                            MainActivity.activity.clearHistory();

                                            FragmentSync fragment = (FragmentSync) MainActivity.showFragmentMain(FragmentSync.class);
                                            // startSync is called on the fragment that
                                            // showFragmentMain returned, once it is the main
                                            // fragment.
                                            fragment.startSync();
                                        } else {
                                            Helper.toast(R.string.register_serverunkownerror);
                                        }
                                    }
                                });

                            }
                        }).start();

                    }

                } else {
                    Helper.toast(getString(R.string.register_eingabezukurz));
                }
            }
        });

        return view;
    }
}
