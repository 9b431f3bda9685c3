/*
 * Presents a donation dialog sized to 90% of the screen and sells donations through Google Play
 * in-app billing with the anjlab BillingProcessor. onCreate creates and initializes the processor,
 * with this activity as its handler. Each donate button handler starts a purchase for one of seven
 * product IDs. Play returns the outcome through onActivityResult, which the processor turns into
 * an onProductPurchased callback, where the matching product is consumed; the processor is
 * released in onDestroy.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

public class Donate extends AppCompatActivity implements BillingProcessor.IBillingHandler{

    /**
     * Passed with MERCHANT_ID to the BillingProcessor constructor in onCreate.
     */
    private static final String LICENCE_KEY ="YOUR_LICENCE_KEY";
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    /**
     * Product IDs for the seven donation amounts. They serve as case labels in onProductPurchased,
     * so they must stay compile-time string constants, and each donate handler buys the one
     * matching its name.
     */
    public static final String DONATE_50 = "766_kopqowekowe6762iunisdjnfisdnf.koijqowid909_iir";
    public static final String DONATE_100 = "700esfoijwoseifjowie1_kofasoifaof.87yujnkjk_osjdfn";
    public static final String DONATE_150 = "728374yhrhhu_aijsndijaniwuniu.mdianwiuwd_1o2joiasx";
    public static final String DONATE_200 = "783hrhr8uh_foie98w3yhriofn.oiejfosiew90932jrfnnvsk";
    public static final String DONATE_300 = "78nfnsnfjsnf_ijanidfjna.ushef874384798ijosidvn_fji";
    public static final String DONATE_400 = "743_osfnoai.aiw9398wfhoknskldl_oiqjwijija_aiwz44wj";
    public static final String DONATE_500 = "72_anfiweu76743jkjsd.oijroiew98348388uijfnksjenfkw";
    private BillingProcessor bp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate_layout);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        Window window = getWindow();
        // The casts truncate any fraction: on a 1080×1920 display the window becomes
        // (int)(1080*0.9)=972 by (int)(1920*0.9)=1728 pixels.
        window.setLayout((int) (width*0.9), (int) (height*0.9));

        bp = new BillingProcessor(this, LICENCE_KEY, MERCHANT_ID, this);
        bp.initialize();
    }

    public void CloseWindow(View view){

        finish();

    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {

        switch (productId){

            case DONATE_50:
                // Consuming the purchase lets the same donation product be bought again; a product
                // ID outside the seven cases is left unconsumed.
                bp.consumePurchase(productId);
                break;

            case DONATE_100:
                bp.consumePurchase(productId);
                break;

            case DONATE_150:
                bp.consumePurchase(productId);
                break;

            case DONATE_200:
                bp.consumePurchase(productId);
                break;

            case DONATE_300:
                bp.consumePurchase(productId);
                break;

            case DONATE_400:
                bp.consumePurchase(productId);
                break;

            case DONATE_500:
                bp.consumePurchase(productId);
                break;
        }

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }

    /**
     * Only starts the Play purchase flow; the outcome arrives later through onActivityResult and
     * then onProductPurchased.
     */
    public void donate50(View v){

        bp.purchase(this, DONATE_50);
    }

    public void donate150(View v){

        bp.purchase(this, DONATE_150);
    }

    public void donate100(View v){

        bp.purchase(this, DONATE_100);
    }

    public void donate200(View v){

        bp.purchase(this, DONATE_200);
    }

    public void donate300(View v){

        bp.purchase(this, DONATE_300);
    }

    public void donate400(View v){

        bp.purchase(this, DONATE_400);
    }

    public void donate500(View v){

        bp.purchase(this, DONATE_500);
    }

    @Override
    public void onDestroy() {
        // bp is assigned only at the end of onCreate, so the check skips release if that point was
        // never reached.
        if (bp != null)
            bp.release();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belonged to the billing flow; only
        // other results go to the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
}
