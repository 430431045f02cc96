package com.ralvotia

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.Toast

import com.google.android.gms.ads.MobileAds
import com.ralvotia.helpers.Migration

import io.realm.ErrorCode
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.SyncManager

class TQApplication : Application() {

    private val application: String = "TQApplication"

    public override fun onCreate() {
        super.onCreate()

        // Initialize Realm (just once per application)
        Realm.init(this)

        // Specify configurations including custom RealmMigration
        Realm.setDefaultConfiguration(RealmConfiguration.Builder()
                .schemaVersion(5)
                .deleteRealmIfMigrationNeeded()
                .migration(Migration())
                .compactOnLaunch()
                .build())

        // Default sync session error handler, reacts to client reset errors
        SyncManager.setDefaultSessionErrorHandler { s, error ->
            if(error.errorCode == ErrorCode.CLIENT_RESET) {
                Log.e(application, "Client Reset Error: Restarting App")

                //Toast message shown on the main thread when a Client Reset Error occurs
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        val toast = Toast.makeText(this@TQApplication, getString(R.string.syncing_error), Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                })
            }
        }

        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000")
    }


}
