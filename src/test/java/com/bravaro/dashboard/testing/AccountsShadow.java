/*
 * A Robolectric shadow of AccountManager that runs the app's real authenticator service
 * in-process. It looks the service up through the package manager, creates it with setupService
 * and calls its binder with a Result. That Result is both the authenticator's response channel and
 * the future returned to the caller. When the authenticator answers with an intent, Result sets up
 * that activity and stores it in the static started, and the future stays open. A plain bundle or
 * an error finishes the future and posts the callback on the caller's handler. updateCredentials
 * and removeAccount move work onto the main looper when called from another thread.
 */
package com.bravaro.dashboard.testing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part that Robolectric's AccountManager lacks: addAccount and updateCredentials
 * bind the authenticator service that the manifest declares, call it through its binder, start
 * the activity it asks for, and hand the result bundle to the caller's callback.
 */
@Implements(AccountManager.class)
public class AccountsShadow extends ShadowAccountManager {

    /** The sign-in activity that the last call started, if any. */
    public static ActivityController<? extends Activity> started;

    /** Binds the authenticator service that the manifest declares for the account type. */
    public static IAccountAuthenticator authenticator() throws Exception {
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA);
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
        return bind(type);
    }

    /** Binds that service as the system does, which holds ACCOUNT_MANAGER. */
    public static IAccountAuthenticator bind(Class<? extends Service> service) {
        // AbstractAccountAuthenticator checks that the caller holds ACCOUNT_MANAGER before each
        // call, so without this grant the binder calls throw SecurityException.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER);
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        // asInterface on a binder in the same process returns the local stub, so calls run
        // directly on the calling thread.
        return IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(service).onBind(intent));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                      Bundle options, Activity activity,
                                                      AccountManagerCallback<Bundle> callback, Handler handler) {
        Result result = new Result(callback, handler);
        try {
            // Unlike updateCredentials, this runs on the calling thread. A null options bundle is
            // replaced by an empty one. The activity argument is not used, because Result starts
            // any returned intent on its own.
            authenticator().addAccount(result, accountType, authTokenType, requiredFeatures, options == null ? new Bundle() : options);
        } catch (Exception e) {
            // The overridden signature declares no checked exceptions, so RemoteException or
            // ClassNotFoundException is wrapped.
            throw new RuntimeException(e);
        }
        return result;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options,
                                                             Activity activity, AccountManagerCallback<Bundle> callback,
                                                             Handler handler) {
        Result result = new Result(callback, handler);
        // Off the main thread, the work is only posted, so the future comes back before the
        // authenticator is even called. An exception then surfaces when the main looper runs the
        // task.
        onMainThread(() -> {
            try {
                authenticator().updateCredentials(result, account, authTokenType, options);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result;
    }

    /** Android tells account listeners on the main thread, whichever thread removes the account. */
    @Implementation
    protected AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback,
                                                         Handler handler) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the call goes straight through; waiting on a task posted to this
            // same looper would never finish.
            return super.removeAccount(account, callback, handler);
        }
        FutureTask<AccountManagerFuture<Boolean>> call = new FutureTask<>(() -> super.removeAccount(account, callback, handler));
        onMainThread(call);
        try {
            // This returns only if something runs the main looper within 15 s, for example waitFor
            // on the test thread. Otherwise the TimeoutException is wrapped and thrown.
            return call.get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Android's AccountManager takes calls on any thread; services are bound on the main one. */
    private static void onMainThread(Runnable call) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }

    /** The authenticator's response channel and the caller's future in one. */
    public static class Result extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> mCallback;
        private final Handler mHandler;
        private Bundle mBundle;
        private boolean mDone;

        Result(AccountManagerCallback<Bundle> callback, Handler handler) {
            mCallback = callback;
            // Without a caller handler, callbacks go to the main looper, as Android's
            // AccountManager does.
            mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        @Override
        public void onResult(Bundle bundle) {
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            // An intent means the authenticator wants user input, so the future stays open. A
            // later onResult without an intent finishes it.
            if (intent != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                    // setup() runs create, start and resume, so the sign-in activity is ready when
                    // addAccount returns.
                    started = Robolectric.buildActivity(type, intent).setup();
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
            finish(bundle);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // The error code and message are dropped. A null bundle makes isCancelled true and
            // makes getResult throw.
            finish(null);
        }

        private void finish(Bundle bundle) {
            mBundle = bundle;
            mDone = true;
            if (mCallback != null) {
                // The callback is posted, not run inline, so it runs only when the handler's
                // looper next runs. It receives this future.
                mHandler.post(() -> mCallback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling is not supported; the future always returns false here.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return mDone && mBundle == null;
        }

        @Override
        public boolean isDone() {
            return mDone;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException {
            // getResult does not block. Before finish it throws OperationCanceledException just as
            // a cancelled future does, so callers must wait for isDone or the callback.
            if (mBundle == null) {
                throw new OperationCanceledException();
            }
            return mBundle;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
            // The timeout is ignored; this answers at once, like the call without arguments.
            return getResult();
        }
    }
}
