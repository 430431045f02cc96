package com.ralvotia.cruds

import android.app.ActivityManager
import android.content.Context
import android.os.AsyncTask
import android.util.Log

import com.google.firebase.auth.FirebaseAuth
import com.ralvotia.Constants

import io.realm.SyncUser

import kotlin.io.use

import java.lang.ref.WeakReference

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Runs as soon as it is constructed. It deletes the user on the sync server and, once the server
 * has done so, logs out, deletes the Firebase user and, when isClear is set, wipes the app's data.
 */
class DeleteRealmUser(
    private val isClear: Boolean,
    private val mAuth: FirebaseAuth,
    private var weakActivity: WeakReference<Context>
) : AsyncTask<Void, Void, String>() {

    init {
        execute()
    }

    override fun doInBackground(vararg params: Void?): String?
    {
        val user = SyncUser.current()

        val url = Constants.AUTH_URL + "/user/" + user.identity
        val client = OkHttpClient()
        val userJson = JSONObject(SyncUser.current().toJson())
        // The raw token from the current SyncUser is sent as the authorization header. That is why
        // logout only happens after the request.
        val token = userJson.getJSONObject("userToken").getString("token")
        val request = Request.Builder()
            .url(url)
            .addHeader("authorization", token)
            .delete()
            .build()
        client.newCall(request).execute().use { response ->
            Log.e("LoginActivity", "DeleteRealmUser:" + response.body!!.string())
            // A refused deletion keeps the user signed in, so the server account is not orphaned.
            if (!response.isSuccessful) return null
        }

        SyncUser.current().logOut()

        val firebaseUser = mAuth.currentUser!!
        firebaseUser.delete()
        if (isClear) {
            // Throws if the context has already been collected.
            val context: Context = weakActivity.get()!!
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData()
        }
        return null
    }
}
