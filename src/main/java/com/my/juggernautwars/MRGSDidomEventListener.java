package com.my.juggernautwars;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.HidePreferencesEvent;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.events.ShowPreferencesEvent;

/**
 * Forwards only the ready event to the controller; the other events are just logged.
 */
public class MRGSDidomEventListener extends EventListener {
    private MRGSDidomiController controller;

    /**
     * Without this call, ready is logged but no controller is notified.
     */
    public void onCreate(MRGSDidomiController controller) {
        this.controller = controller;
    }

    @Override
    public void ready(ReadyEvent readyEvent) {
        MRGSDidomiController.Log("#OnReady was called.");

        if (this.controller != null) {
            this.controller.onReady();
        }
    }

    @Override
    public void error(ErrorEvent errorEvent) {
        MRGSDidomiController.Log("#OnError was called: " + errorEvent.getErrorMessage());
    }

    @Override
    public void showNotice(ShowNoticeEvent showNoticeEvent) {
        MRGSDidomiController.Log("#OnShowNotice was called.");
    }

    @Override
    public void hideNotice(HideNoticeEvent hideNoticeEvent) {
        MRGSDidomiController.Log("#OnHideNotice was called.");
    }

    @Override
    public void showPreferences(ShowPreferencesEvent showPreferencesEvent) {
        MRGSDidomiController.Log("#OnShowPreferences was called.");
    }

    @Override
    public void hidePreferences(HidePreferencesEvent hidePreferencesEvent) {
        MRGSDidomiController.Log("#OnHidePreferences was called.");
    }

    @Override
    public void consentChanged(ConsentChangedEvent consentChangedEvent) {
        MRGSDidomiController.Log("#ConsentChanged was called.");
    }
}
