/*
 * Holds one process-wide client that builds a user manager and an ink-service manager from a
 * context and configuration. The ink-service manager is built on top of the user manager.
 */
package com.renreria.cloud

import android.content.Context
import com.renreria.cloud.authentication.UserManager
import com.renreria.cloud.authentication.UserManagerImpl
import com.renreria.cloud.config.Configuration
import com.renreria.cloud.inkservice.InkServiceManager
import com.renreria.cloud.inkservice.InkServiceManagerImpl

class RenreriaCloudClient private constructor(context: Context, configuration: Configuration) {
    val userManager: UserManager = UserManagerImpl(context, configuration)
    /**
     * Declared after userManager because it takes that manager as a dependency, and property
     * initializers run in declaration order.
     */
    val inkServiceManager: InkServiceManager = InkServiceManagerImpl(userManager, configuration)

    companion object {

        @Volatile
        private var instance: RenreriaCloudClient? = null
        private val locker = Any()

        @JvmStatic
        @JvmOverloads
        fun getInstance(context: Context, configuration: Configuration = Configuration.CONFIGURATION_PRODUCTION): RenreriaCloudClient {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check stops two racing threads from both constructing.
            if(instance == null) {
                synchronized(locker) {
                    if(instance == null) {
                        // The application context is kept rather than the caller's context, and
                        // arguments passed on later calls are ignored.
                        instance = RenreriaCloudClient(context.applicationContext, configuration)
                    }
                }
            }
            return instance!!
        }
    }
}
