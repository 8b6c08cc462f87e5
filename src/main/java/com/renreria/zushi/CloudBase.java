package com.renreria.zushi;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;

import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.HttpRequest;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.classes.RenreriaUser;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.ui.DeviceList;
import com.renreria.zushi.ui.EditProfile;
import com.renreria.zushi.ui.Logout;
import com.renreria.zushi.ui.WebViewFragment;

public class CloudBase{

	/**
	 * Request manager and HTTP setup run before the authentication check. The check's result is
	 * discarded, and any exception from it is printed and swallowed, so construction never fails
	 * because of it.
	 */
	protected CloudBase(String appKey, Context context){
		RequestManager.init();
		HttpRequest.init(appKey, context);

		try{
			// check whether the user is authenticated
			UserDao.getInstance(context).isUserAuthenticated();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Cloud Sign In process
	 */
	public void login(final CloudResponseHandler<RenreriaUser> handler, Activity activity){
		// Defaults to showing the cancel button.
		login(handler, activity, true);
	}

	/**
	 * Cloud Sign In process
	 */
	public void login(final CloudResponseHandler<RenreriaUser> handler, Activity activity, boolean showCancelButton){
		// A null handler is allowed. Failures are reported only when a handler is given, and a
		// null activity never throws.
		if(activity == null){
			if(handler != null){
				handler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
			}
		}else{
			try{
				FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
				// Any fragment already under the login tag is removed in the same transaction that
				// shows the new one, so only one login window with this tag is added.
				Fragment prev = activity.getFragmentManager().findFragmentByTag("web-fragment-login");
				if(prev != null){
					ft.remove(prev);
				}
				WebViewFragment.newLoginInstance(handler, showCancelButton).
						show(ft, "web-fragment-login");
			}catch(Exception e){
				if(handler != null){
					handler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
				}
			}
		}
	}

	/**
	 * Cloud Sign out process
	 */
	public void logout(final CloudResponseHandler<String> handler, Activity activity){
		if(activity == null){
			if(handler != null){
				handler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
			}
		}else{
			try{
				Logout.logout(handler, activity);
			}catch(Exception e){
				if(handler != null){
					handler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
				}
			}
		}
	}

	/**
	 * Cloud Edit profile
	 */
	public void editProfile(final CloudResponseHandler<String> handler, Activity activity){
		if(activity == null){
			if(handler != null){
				handler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
			}
		}else{
			try{
				EditProfile.editProfile(handler, activity);
			}catch(Exception e){
				if(handler != null){
					handler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
				}
			}
		}
	}
	/**
	 * Cloud Device List
	 */
	public void deviceList(final CloudResponseHandler<String> handler, Activity activity){
		if(activity == null){
			if(handler != null){
				handler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
			}
		}else{
			try{
				DeviceList.deviceList(handler, activity);
			}catch(Exception e){
				if(handler != null){
					handler.onFailure(CloudError.INVALID_ACTIVITY_PARAMETER);
				}
			}
		}
	}

	/**
	 * Check if any user is logged in or not
	 *
	 * @return true if a user is authenticated
	 * @throws CloudError
	 *             if the SDK is not initialized yet
	 */
	public boolean isLoggedIn() throws CloudError{
		// Throws SDK_NOT_INITIALIZED_YET until initCloudService has set the instance.
		return UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated();
	}

	/**
	 * Method to set the login window layout
	 *
	 * @param size
	 *            window layout value
	 * @throws CloudError
	 *             if any error occurs while setting window layout
	 */
	public void setWindowLayout(int size) throws CloudError{
		UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setWindowLayout(size);
	}
}
