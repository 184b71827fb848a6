/*
 * Hosts the app's screens as fragments in the container R.id.activity_main and wires in in-app
 * billing and notification extras. onCreate publishes the instance and a main-thread Handler as
 * statics. On a fresh start it picks the login or sync screen, then starts billing setup and shows
 * any notification text passed in the launching intent. showFragment moves forward with animations
 * and puts only Player and Register screens on the back stack, which onBackPressed pops. doBuyItem
 * runs a purchase through launch, consume and a background report, and onActivityResult passes the
 * purchase result back to the helper.
 */
package world.pickap.casino;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

import org.json.JSONObject;

import world.pickap.casino.payment.IabHelper;
import world.pickap.casino.payment.IabResult;
import world.pickap.casino.payment.Purchase;

public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and again in onResume, so static callers such as showFragmentMain reach the
     * current instance. It is null until the first onCreate.
     */
    public static MainActivity activity;
    /**
     * Created in onCreate, which Android runs on the main thread, so posts through it run on that
     * thread.
     */
    public static Handler handler;

    /**
     * goBackFragment treats the last entry as the current screen and the entry before it as the
     * target. Entries are Fragment classes, not instances.
     */
    ArrayList<Class> history = new ArrayList<Class>();
    /**
     * Request code under which the purchase flow's activity result comes back to onActivityResult.
     */
    private static final int PAY_RES_CODE = 1001;
    /**
     * Created in onCreate, then disposed and cleared in onDestroy. It stays null if construction
     * throws.
     */
    IabHelper mHelper;

    /**
     * Fragment currently attached by goBackFragment. showFragment does not update it.
     */
    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("Activity oncreate");

        activity = this;
        handler = new Handler();
        // requestWindowFeature must run before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // Runs only on a fresh start. After recreation the fragment manager restores the earlier
        // fragments itself, so adding here would stack a duplicate.
        if (savedInstanceState == null) {
            // Login is shown when no username is stored or the stored password is empty. For
            // example, a stored username with password "" has length 0 and still goes to login.
            if (Helper.getSetting("username", null) == null || Helper.getSetting("password", "").length() <= 0)
                showFragment(FragmentLogin.class);
            else {
                ((FragmentSync)showFragment(FragmentSync.class)).startSync();
            }
        }
       try {
           // Any exception from construction or setup is only logged. If the constructor throws,
           // mHelper stays null and billing is unavailable.
           mHelper = new IabHelper(this, getResources().getString(R.string.base64keyPaymentVerification));
           mHelper.startSetup(new
                            IabHelper.OnIabSetupFinishedListener() {
               public void onIabSetupFinished(IabResult result) {
                   // A failed setup is only logged. mHelper stays set, so later purchases still
                   // call into the helper.
                   if (!result.isSuccess()) {
                       Logger.d("Problem setting up In-app Billing: " + result);
                   }
               }
           });
       }
       catch (Exception ex)
       {
           Logger.e(ex);
       }

        // A tapped notification from the messaging service starts this activity with the extras
        // notification and notificationTitle.
        String data =null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            data = extras.getString("notification", null);
        }
        // The title falls back to "Info" when absent. The extra is removed so the same intent does
        // not show the dialog a second time.
        if (data != null) {
            Helper.showInfoDialog(extras.getString("notificationTitle", "Info"), data);
            getIntent().removeExtra("notification");
        }
    }


    public void clearHistory() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public boolean goBackFragment() {
        return goBackFragment(1);
    }
    /**
     * Steps back subframes entries in history and shows the class then on top, reattaching a
     * fragment found by tag or adding a new instance. When history holds no more than subframes
     * entries, the activity finishes instead. For example, size 2 with subframes 1 removes one
     * entry and shows entry 0, while size 1 finishes. Every path returns false, and exceptions
     * such as a failing newInstance are logged.
     */
    public boolean goBackFragment(int subframes) {
        if (history.size() <= subframes) {
            finish();
            return false;
        }
        for (int i=0;i<subframes;i++)
            history.remove(history.size()-1);
        try {
            Class val = history.get(history.size()-1);
            boolean alreadyExist = true;
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Backward animations, the mirror of the in-from-right pair used by showFragment.
            ft.setCustomAnimations(R.animator.infromleft, R.animator.outtoright);
            Fragment toActiveFragment = getFragmentManager().findFragmentByTag(val.getName());
            // Tags are class names, the same tags showFragment uses, so a fragment added by either
            // method is found here.
            if (toActiveFragment==null) {
                toActiveFragment = (Fragment) val.newInstance();
                alreadyExist = false;
            }
            if (mFragment!=null) {
                // When the target is already current, the empty transaction is committed and
                // nothing changes.
                if (toActiveFragment == mFragment) {
                    ft.commit();
                    return false;
                }
                // Detach keeps the old fragment in the manager, so a later findFragmentByTag can
                // reattach it instead of recreating it.
                ft.detach(mFragment);
            }
            mFragment = toActiveFragment;
            if (alreadyExist)
                ft.attach(toActiveFragment);
            else
                ft.add(R.id.activity_main, mFragment, val.getName());
            ft.commit();
        }
        catch (Exception ex)
        {
            Logger.e(ex);
        }
        return false;
    }

    /**
     * Static entry point for code without an activity reference. It needs activity to have been
     * set by onCreate.
     */
    public static Fragment showFragmentMain(Class val)
    {
        return activity.showFragment(val);
    }
    /**
     * Replaces the container's content with the fragment for val and returns it, or returns null
     * if anything throws. The fragment is reused by tag when present, otherwise created through
     * its no-arg constructor. synchronized serializes callers on this instance.
     */
    public synchronized Fragment showFragment(Class val)
    {
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.infromright, R.animator.outtoleft);

            // Going to sync removes any list and player fragments from the manager. The next
            // showFragment for those classes therefore builds fresh instances instead of reusing
            // old ones by tag.
            if (val==FragmentSync.class) {
                Fragment toActiveFragment = getFragmentManager().findFragmentByTag(FragmentList.class.getName());
                if (toActiveFragment!=null)
                    ft.remove(toActiveFragment);
                toActiveFragment = getFragmentManager().findFragmentByTag(FragmentPlayer.class.getName());
                if (toActiveFragment!=null)
                    ft.remove(toActiveFragment);
            }

            Fragment toActiveFragment = getFragmentManager().findFragmentByTag(val.getName());
            if (toActiveFragment==null)
                toActiveFragment = (Fragment) val.newInstance();

            ft.replace(R.id.activity_main, toActiveFragment, val.getName());
            // Only class names containing Player or Register go on the back stack, so Back returns
            // from those screens while other screens replace without history. getName is fully
            // qualified and starts with the package, so a match is never at index 0.
            if (val.getName().indexOf("Player")>0)
                ft.addToBackStack(null);
            if (val.getName().indexOf("Register")>0)
                ft.addToBackStack(null);
            ft.commit();
            return toActiveFragment;
        }
        catch (Exception ex)
        {
            Logger.e(ex);
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed here too, so the static points at the instance in the foreground.
        activity = this;
        Logger.d("Activity onResume");
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragManager = getFragmentManager();
        // With back-stack entries, Back first calls destroyWeb on a visible player, then pops one
        // entry synchronously. With none, default handling runs.
        int count = fragManager.getBackStackEntryCount();
        if (count > 0)
        {
            FragmentPlayer fPlayer = ((FragmentPlayer)fragManager.findFragmentByTag(FragmentPlayer.class.getName()));
            if (fPlayer!=null && fPlayer.isVisible())
                fPlayer.destroyWeb();
            fragManager.popBackStackImmediate();
        } else
            super.onBackPressed();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposal errors are logged, and the field is cleared either way so no later call reuses
        // the helper.
        try {
            if (mHelper!=null)
                mHelper.dispose();
        }
        catch (Exception ex) {
            Logger.e(ex);
        }
        mHelper = null;
    }

    /**
     * Keeps the display on while this window is shown. stopScreenStayOn clears the same flag.
     */
    public void startScreenStayOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    public void stopScreenStayOn()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Holds the callback of the latest doBuyItem call. The completion code reads this field rather
     * than the argument, so it reports to whichever call came last.
     */
    private FragmentList.PaymentResult paymentCallback;
    /**
     * Starts a purchase for item. On success the purchase is consumed, then a new thread passes
     * the SKU to FragmentSync.setPaymentSuccess and hands the returned guthaben to the callback.
     * Any failure along the way shows a toast or is logged.
     */
    public void doBuyItem(String item, FragmentList.PaymentResult callback)
    {
        try {
            try {
                paymentCallback = callback;
                paymentCallback.item = item;
                // The flow's result returns through onActivityResult with PAY_RES_CODE and is
                // forwarded to mHelper.
                mHelper.launchPurchaseFlow(this, item, PAY_RES_CODE,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            public void onIabPurchaseFinished(IabResult result,
                                                              Purchase purchase) {
                                if (result.isSuccess()) {
                                    final String item = purchase.getSku();
                                    try {
                                        // Consuming the purchase lets the same item be bought
                                        // again.
                                        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                            @Override
                                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                if (result.isSuccess()) {
                                                    // setPaymentSuccess and success both run on this
                                                    // separate thread, off the main thread. A callback
                                                    // that touches views must switch to the UI thread
                                                    // itself.
                                                    final Thread async = new Thread() {
                                                        @Override
                                                        public void run() {
                                                            paymentCallback.item = item;
                                                            JSONObject data = FragmentSync.setPaymentSuccess(item);
                                                            // optInt yields -1 when guthaben is missing or not a
                                                            // number.
                                                            paymentCallback.success(data.optInt("guthaben", -1));
                                                        }
                                                    };
                                                    async.start();
                                                } else {
                                                    Helper.toast(getString(R.string.buyaction_error));
                                                }
                                            }
                                        });
                                    }
                                    catch (Exception ex) {
                                        Logger.e(ex);
                                        Helper.toast(getString(R.string.buyaction_unkownerror));
                                    }
                                } else {
                                    Helper.toast(getString(R.string.buyaction_unkownerror));
                                }
                            }
                        });
                }
            catch (Exception e) {
                Logger.e(e);
            }
        }
        finally {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs only when a helper exists and reports it did not handle the result. With no
        // helper, nothing is forwarded.
        if ((mHelper!=null && !mHelper.handleActivityResult(requestCode, resultCode, data))) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
