/*
 * Logs in against the auth service and publishes the outcome as a Boolean in loggedIn, which the
 * floating panel observes. On a successful response it installs the returned token in the Api
 * singleton and stores token and email through LoginManager. It then fetches the current user to
 * store the id and register the device's Firebase messaging token with the backend. Failures of
 * those later steps go to setFailureData and leave loggedIn unchanged.
 */
package mobi.almerex.driver.ui.login;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.firebase.messaging.FirebaseMessaging;

import mobi.almerex.driver.R;
import mobi.almerex.driver.api.Api;
import mobi.almerex.driver.api.ApiCall;
import mobi.almerex.driver.model.LoginFormData;
import mobi.almerex.driver.model.User;
import mobi.almerex.driver.util.BaseViewModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginViewModel extends BaseViewModel {

	private static final String TAG = "LoginViewModel";

	/**
	 * Empty until the first response arrives, then true or false for each response.
	 */
	private MutableLiveData<Boolean> loggedIn;

	public LoginViewModel() {
		loggedIn = new MutableLiveData<>();
	}

	// Public

	public MutableLiveData<Boolean> getLoggedIn() {
		return loggedIn;
	}

	public void login(Context context, final String username, String password) {

		// Sent asynchronously; the outcome arrives in the callback below.
		retrofit2.Call<String> call = Api.instance().getAuthService().login(new LoginFormData(username, password));
		call.enqueue(new retrofit2.Callback<String>() {
			// Listeners
			@Override
			public void onResponse(retrofit2.Call<String> call, retrofit2.Response<String> response) {
				// Any status outside 2xx, for example 401, counts as a failed login and posts
				// false.
				boolean loggedIn = response.isSuccessful();
				if (loggedIn) {
					Log.d(TAG, "Auth token received");
					Api.instance().setJwtToken(response.body());

					LoginManager loginManager = new LoginManager(context);
					loginManager.setToken(response.body());
					loginManager.setUserEmail(username);

					// Started before loggedIn is posted; its callbacks run on their own, whatever
					// observers do with the result.
					getLoggedUser(loginManager);
				}
				// Posted for both outcomes after the token is stored, so an observer that reacts
				// to true finds the session saved.
				LoginViewModel.this.loggedIn.setValue(loggedIn);
			}

			@Override
			public void onFailure(retrofit2.Call<String> call, Throwable t) {
				// Network failure reports an error through the base class but never sets loggedIn,
				// so observers see no result.
				setFailureData(R.string.login_failed);
			}

		});
	}

	public void getLoggedUser(LoginManager loginManager) {
		Call<User> call = Api.instance().getUserService().getUser();
		call.enqueue(new Callback<User>() {
			@Override
			public void onResponse(Call<User> call, Response<User> response) {
				if (!response.isSuccessful()) {
					Log.e(TAG, "Could not load user data. Http status: " + response.code());
					setFailureData(R.string.login_failed);
					return;
				}
				User user = response.body();
				Log.d(TAG, "Got user: " + user);
				// The same id is stored locally and used as the key for the device-token
				// registration.
				loginManager.setUserId(user.getId());
				setDeviceTokenFcm(user.getId());
			}

			@Override
			public void onFailure(Call<User> call, Throwable t) {
				setFailureData(R.string.login_failed);
			}
		});
	}

	/**
	 * Only a successful token fetch sends anything; no failure listener is attached.
	 */
	public void setDeviceTokenFcm(Long userId)
	{
		// Get the FCM registration token and send it to the backend
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
				ApiCall.setDeviceToken(userId, token);
		});
	}
}
