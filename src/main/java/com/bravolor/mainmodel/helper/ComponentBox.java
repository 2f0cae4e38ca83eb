package com.bravolor.mainmodel.helper;

import android.view.View;

/**
 * The activity that hosts the players: Manager puts a player into its frame.
 */
public interface ComponentBox {
    View getDialogFrameLayout();
    String getDialogFrameLayoutTag();
    void loadInterstitialAd();
}
