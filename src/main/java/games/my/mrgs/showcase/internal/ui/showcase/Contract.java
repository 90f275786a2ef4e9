/*
 * Pairs the showcase screen's view with its presenter. The view renders content, empty or error
 * states, and can close itself. The presenter supplies config and the title image, loads content,
 * follows fragment lifecycle calls and receives snap positions.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.internal.config.ShowcaseConfig;

public interface Contract {
    interface View {
        void setPresenter(Contract.Presenter presenter);
        void showContent(RecyclerView.Adapter<?> adapter);
        void onNoAds();
        void onLoadFailedAds();
        void dismiss();
    }

    interface Presenter extends ShowcaseSnapHelper.OnSnapListener {
        ShowcaseConfig getShowCaseConfig();
        Bitmap getTitleBitmap();
        void loadContent();
        void onStart();
        void onResume();
        void onStop();
        void onDetach();
        void onClose();
    }
}
