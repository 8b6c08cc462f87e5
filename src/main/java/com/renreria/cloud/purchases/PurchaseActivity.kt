/*
 * Hosts the purchase screen, locked to portrait, and owns a PurchaseController. The controller is
 * created in onCreate and receives the activity's onResume and onDestroy calls. The activity also
 * opens plan detail pages: createMoreItemsFragment, called from InkspaceFeatureAdapter rows,
 * builds a FragmentMoreInfo carrying the plan id. showFragment then adds it with animations and a
 * back stack entry. Error lists the failure kinds reported through ClientPurchaseFinishedListener.
 */
package com.renreria.cloud.purchases

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AppCompatActivity
import com.renreria.cloud.R

class PurchaseActivity : AppCompatActivity() {

  /**
   * Created in onCreate; the later lifecycle calls dereference it with !!, relying on onCreate
   * running first.
   */
  private var mPurchaseController: PurchaseController? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    PurchaseLogger.debug(TAG, "onCreate() called with: savedInstanceState = [$savedInstanceState]")
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_purchase)
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    mPurchaseController = PurchaseController(this)
  }

  override fun onResume() {
    super.onResume()
    mPurchaseController!!.onResume()
  }

  public override fun onDestroy() {
    // The controller is torn down before the activity's own onDestroy runs.
    mPurchaseController!!.onDestroy()
    super.onDestroy()
  }

  internal fun createMoreItemsFragment(planName: String) {
    val arg = Bundle()
    val moreInfoFragment = Fragment.instantiate(this, FragmentMoreInfo::class.java.name)
    arg.putString(FragmentMoreInfo.PLAN_TO_SHOW, planName)
    moreInfoFragment.arguments = arg

    showFragment(moreInfoFragment, FragmentMoreInfo.TAG)
  }

  private fun showFragment(createdFragment: Fragment, tag: String) {
    val fragmentTransaction = supportFragmentManager.beginTransaction()

    fragmentTransaction.setCustomAnimations(TRANSITION_ANIMATIONS[0], TRANSITION_ANIMATIONS[1], TRANSITION_ANIMATIONS[2], TRANSITION_ANIMATIONS[3])

    // Uses add rather than replace, so the purchase content stays underneath; FragmentMoreInfo
    // consumes touches so they don't reach it.
    fragmentTransaction.add(R.id.fragment_container, createdFragment, tag)

    // Lets the system back key, or FragmentMoreInfo's back button, pop this page off again.
    fragmentTransaction.addToBackStack(tag)

    fragmentTransaction.commit()

  }

  enum class Error {
    INITIALIZING_BILLING_SERVICE,
    REMOTE_OPERATION,
    ILLEGAL_PRODUCT_CHARACTERISTICS,
    ILLEGAL_USER_MANAGER,
    NO_ACTIVE_USER,
    REGISTER_ASSET
  }

  companion object {
    private val TAG = PurchaseActivity::class.java.simpleName

    /**
     * Passed in setCustomAnimations order: enter, exit, pop enter, pop exit.
     */
    private val TRANSITION_ANIMATIONS = intArrayOf(R.anim.enter_from_right, R.anim.exit_to_right,
        R.anim.enter_from_left, R.anim.exit_to_right)
  }
}
