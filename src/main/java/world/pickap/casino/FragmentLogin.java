/*
 * Shows the login form, prefilled from the stored "username" and "password" settings, and wires
 * its three buttons. The register button replaces the main fragment with FragmentRegister. The
 * password button opens a dialog, and the mail address typed there goes to
 * FragmentSync.doPasswordAnfordern on a background thread; the outcome is shown as a toast. The
 * action button saves the typed credentials as settings and then runs FragmentSync.doLogin on a
 * worker thread. Its result comes back through mHandler, and a return of 0 opens FragmentSync and
 * starts its sync on the UI thread.
 */
package world.pickap.casino;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

/*
 * The login, register and password requst mask
 */
public class FragmentLogin extends Fragment {
    /*
     * some dom fields
     */
    View view;
    EditText username, password;
    Button register, passwordAnfordern, butAction;
    protected Handler mHandler;

    /*
     * Inflates the view and presets all fields
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.login, container, false);

        // Created on the UI thread while the view is built, so runnables the login thread posts to
        // it run on the UI thread, where fragments are switched.
        mHandler = new Handler();

        username = view.findViewById(R.id.username);
        // The empty default leaves the field blank until a login or registration has stored a
        // value.
        username.setText(Helper.getSetting("username", ""));

        password = view.findViewById(R.id.password);
        password.setText(Helper.getSetting("password", ""));


        register = view.findViewById(R.id.buttonRegister);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.showFragmentMain(FragmentRegister.class);
            }

        });

        passwordAnfordern = view.findViewById(R.id.buttonPass);
        passwordAnfordern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.login_dialogtitle_requestpass)
                        .setMessage(R.string.login_dialogtext_requestpass)
                        .setView(input)
                        .setPositiveButton(R.string.login_dialogok_requestpass, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The text is read here on the UI thread and captured in a final
                                // local, so the worker thread never touches the EditText.
                                final String mail = input.getText().toString();
                                (new Thread() {
                                    @Override
                                    public void run() {
                                        // A return of 0 counts as success and any other value
                                        // shows the error toast; Helper.toast posts to the main
                                        // handler, so calling it from this worker thread works.
                                        if (FragmentSync.doPasswordAnfordern(mail ) == 0) {
                                            Helper.toast(getString(R.string.login_dialogrequestpass_success));
                                        } else {
                                            Helper.toast(getString(R.string.login_dialogrequestpass_error));
                                        }

                                    }
                                }).start();
                            }
                        })
                        .setNegativeButton(R.string.login_dialogcancle_requestpass, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });

        butAction = view.findViewById(R.id.button);
        butAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                butAction.onEditorAction(EditorInfo.IME_ACTION_DONE);
                // Needs at least 2 characters of username and 4 of password; e.g. "ab" with "1234"
                // passes, while "a" or "123" shows the toast and nothing is stored or sent.
                if( username.getEditableText().toString().length() > 1 && password.getEditableText().toString().length() > 3 ) {
                    // Both settings are written before the worker thread starts, because
                    // FragmentSync.doLogin is called without arguments.
                    Helper.setSetting("username", username.getEditableText().toString() );
                    Helper.setSetting("password", password.getEditableText().toString() );

                    (new Thread() {
                        @Override
                        public void run() {

                            // The int result is copied into a final local so the runnable posted
                            // back to the UI thread can read it.
                            final int ret = FragmentSync.doLogin();
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if(ret == 0) {
                                        // showFragmentMain returns the fragment it displayed, cast
                                        // here to FragmentSync, and startSync is called only once
                                        // that fragment has been made the main one.
                                        FragmentSync fragment = (FragmentSync) MainActivity.showFragmentMain(FragmentSync.class);
                                        fragment.startSync();
                                    } else {
                                        // Any non-zero code from doLogin is reported as a wrong
                                        // user or password.
                                        Helper.toast(getString(R.string.dialog_server_errorwrongpassoruser));
                                    }
                                }
                            });

                        }
                    }).start();

                } else {
                    Helper.toast(R.string.toast_login_enter_userdata);
                }
            }
        });

        return view;
    }
}
