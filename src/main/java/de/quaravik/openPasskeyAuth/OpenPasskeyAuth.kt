/*
 * Sets up the process when it starts: it configures the security key manager, binds Locator to
 * this Application and clears the secret, so every new process starts without a key in memory.
 */
package de.quaravik.openPasskeyAuth

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import de.dranonor.hw.SecurityKeyManager
import de.dranonor.hw.SecurityKeyManagerConfig

class OpenPasskeyAuth: Application(){

	override fun onCreate() {
		super.onCreate()

		SecurityKeyManager
			.getInstance()
			.init(
				this,
				SecurityKeyManagerConfig
					.Builder()
					.setSentryCaptureExceptionOnInternalError(true)
					.setAllowUntestedUsbDevices(true)
					.build())


		if (!Locator.isLoaded()) Locator.initWith(this)
		Locator.setAppSecret(null)
	}

	override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? {
		// Apps that target Android 14 or later must pass an explicit export flag when registering
		// receivers at runtime, so this branch passes RECEIVER_EXPORTED.
		return if (applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			super.registerReceiver(receiver, filter, RECEIVER_EXPORTED)
		else
			super.registerReceiver(receiver, filter)
	}
}
