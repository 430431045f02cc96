package com.ralvotia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.zxing.Result
import com.ralvotia.cruds.SubscribeTournament

import me.dm7.barcodescanner.zxing.ZXingScannerView

/**
 * Fragment that attaches the Scanner as its view and displays it in the Scanner tab.
 * Switches to the NewManagerFragment and subscribes to the scanned tournament.
 */
class QRCodeFragment : Fragment(), ZXingScannerView.ResultHandler {

    private var mScannerView: ZXingScannerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        //Camera Settings
        mScannerView = ZXingScannerView(context)
        return mScannerView
    }

    override fun onResume() {
        super.onResume()
        //Called when the fragment is resumed.
        // Start camera on resume
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera()
    }

    override fun handleResult(rawResult: Result) {
        //get the activity with the fragment

        var fragmentManager: FragmentManager?
        fragmentManager = if (this.activity != null) {
            this.activity!!.supportFragmentManager
        } else {
            this.fragmentManager
        }

        val managerFragment: Fragment?
        managerFragment = try {
            NewManagerFragment::class.java.newInstance()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            null
        } catch (e: InstantiationException) {
            e.printStackTrace()
            null
        }

        //switch to the NewManagerFragment
        fragmentManager!!.beginTransaction().replace(R.id.flContent, managerFragment!!).commit()

        val id: String = rawResult.getText()

        SubscribeTournament.subscribeToTournament(context, id)
    }

    override fun onPause() {
        super.onPause()
        // Stop camera on pause
        mScannerView!!.stopCamera()
    }
}
