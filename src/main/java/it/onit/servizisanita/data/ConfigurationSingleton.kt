package it.onit.servizisanita.data

import android.content.Context
import it.onit.servizisanita.R

object ConfigurationSingleton {
    private val current = AppConfiguration()

    fun getCurrent() = current

    fun interface AppConfigurationReadyListener {
        fun onConfigurationReady()
    }

    class AppConfiguration {
        var menuItems: List<MenuItemDto> = emptyList()

        /**
         * Fetches the menu from the server and calls the listener on the main thread once it is
         * stored; after a failed request the previous menu stays.
         */
        fun getLinkInterniAsynk(context: Context, listener: AppConfigurationReadyListener) {
            VirtualAccessSingleton.WebRequest(Array<MenuItemDto>::class.java,
                    context.getString(R.string.url_get_menu),
                    null) { response ->
                if (response.data != null) {
                    menuItems = response.data.toList()
                }
                listener.onConfigurationReady()
            }.execute()
        }
    }
}
