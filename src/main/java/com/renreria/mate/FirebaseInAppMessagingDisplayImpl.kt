/*
 * Acts as the Firebase In-App Messaging display and republishes each message through LiveData, so
 * the observers do the rendering. The callbacks argument is not stored.
 */
package com.renreria.mate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplay
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayCallbacks
import com.google.firebase.inappmessaging.model.InAppMessage

class FirebaseInAppMessagingDisplayImpl : FirebaseInAppMessagingDisplay {

    private val _messageLiveData = MutableLiveData<InAppMessage>()

    internal val messageLiveData: LiveData<InAppMessage> = _messageLiveData



    override fun displayMessage(inAppMessage: InAppMessage, callbacks: FirebaseInAppMessagingDisplayCallbacks) {
        // postValue is safe from any thread. If several messages arrive before the main thread
        // dispatches, observers receive only the last one.
        _messageLiveData.postValue(inAppMessage)
    }

    companion object {
        const val INN_APP_MESSAGE_CAMPAIGN_ID = "innAppMessageCampaignId"
    }

}
