/*
 * Shows an info bottom sheet whose buttons buy or acknowledge the ad-removal item, open store and
 * feedback pages, or close the sheet. Billing works only after setBillingObject supplies a
 * processor. The panel-switching methods call requireView, so they need the sheet's view to exist.
 */
package com.just.justserver

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.anjlab.android.iab.v3.BillingProcessor
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class InfoBottomView : BottomSheetDialogFragment() {

    /**
     * Stays null until setBillingObject runs; every use goes through a safe call, so billing
     * clicks do nothing while it is null.
     */
    var bp : BillingProcessor? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the dialog attaches the inflated view itself.
        return inflater.inflate(R.layout.info_bottom_sheet, container, false)
    }


    /**
     * Replaces the thank-you panel's title and body with the ad-removal strings; it does not
     * change which panel is visible.
     */
    fun showRemoveADPage() {
        requireView().apply {
            this.findViewById<TextView>(R.id.thanksMessageTitle).apply {
                text = getString(R.string.bottom_view_remove_ad_title)
            }
            this.findViewById<TextView>(R.id.thanksMessageContent).apply {
                text = getString(R.string.bottom_view_remove_ad_content)
            }
        }
    }



    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Listeners are wired here because the view already exists once onCreateView has returned.
        requireView().apply {

            this.findViewById<ImageView>(R.id.info_button_1).apply {
                setOnClickListener{
                    // 1. 무료사용시, Click 유료아이템 구입하기
                    // 2. 구입여부 검사해서, 사용자에게 판매한 (유료) 아이템이 있으면 사용한적이 있다.
                    //    2-1. 유료상품 구매처리가 되면, 사용자에게 감사인사를 띄운다.

                    bp?.loadOwnedPurchasesFromGoogle()
                    // Owned purchases are reloaded first so the check reflects the store.
                    // Comparing with true sends a null processor to the else branch, where
                    // purchase is also skipped.
                    if ( bp?.isPurchased(MainActivity.purchasedID) == true ) {
                        showRemoveADPage()

                        // Same panel swap as moveToPayComplete, done after the text change.
                        requireView().findViewById<LinearLayout>(R.id.info_wrapper).apply {
                            visibility = View.GONE
                        }
                        requireView().findViewById<LinearLayout>(R.id.thanksMessage).apply {
                            visibility = View.VISIBLE
                        }
                    } else {
                        // Starts the purchase flow, with this fragment's activity as host.
                        bp?.purchase(activity, MainActivity.purchasedID)
                    }

                }
            }
            this.findViewById<ImageView>(R.id.info_button_2).apply {
                setOnClickListener{
                    // Opens this app's own store listing through an untitled chooser.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.just.justserver"))
                    startActivity(Intent.createChooser(intent, ""))

                }
            }

            this.findViewById<ImageView>(R.id.info_button_3).apply {
                setOnClickListener{
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper&hl=en_US"))
                    startActivity(Intent.createChooser(intent, ""))
                }
            }

            this.findViewById<ImageView>(R.id.q_button).apply {
                setOnClickListener{
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://feedback.example/form"))
                    startActivity(Intent.createChooser(intent, ""))
                }
            }

            this.findViewById<ImageView>(R.id.ok_button).apply {
                setOnClickListener{
                    dismiss()
                }
            }
        }
    }

    /**
     * Swaps panels without setting the thank-you text, so it shows whatever text the panel
     * currently holds.
     */
    fun moveToPayComplete() {
        requireView().findViewById<LinearLayout>(R.id.info_wrapper).apply {
            visibility = View.GONE
        }
        requireView().findViewById<LinearLayout>(R.id.thanksMessage).apply {
            visibility = View.VISIBLE
        }
    }

    /**
     * Call before the first button is used, or buying and the owned check stay inactive.
     */
    fun setBillingObject(bp: BillingProcessor){
        this.bp = bp
    }


    override fun getTheme() = R.style.Theme_NoWiredStrapInNavigationBar

}
